package telbedor.swt.lang.ai.app.prototypes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.xmeta.ActionContext;

/**
 * Builds the widgets of the view ChatAgentPreviewerPrototype.
 */
public class ChatAgentPreviewerPrototype {
	/** The @browser child: a Browser on parent. */
	public static Object createBrowser(ActionContext actionContext) {
		// The context's parent must be a Composite, or the cast throws.
		return new Browser((Composite) actionContext.getObject("parent"), SWT.NONE);
	}
}
