package telbedor.swt.xwidgets.prototypes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Composite;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * Builds the ChatTextShell view: a Browser on parent. The page function telbedorSendMessage(text)
 * runs the browser thing's onBrowserMessage action with message = text, in this context (where
 * ChatText.create puts "chatText"), posted to the UI thread: a listener that writes to the view
 * can't evaluate in the page while the page waits on its own call.
 */
public class ChatTextShellView {
	public static Object createBrowser(ActionContext actionContext) {
		// Read once here and captured, so later changes to "self" in the context do not reach the
		// page function.
		final Thing self = (Thing) actionContext.get("self");
		Browser browser = new Browser((Composite) actionContext.get("parent"), SWT.NONE);
		new BrowserFunction(browser, "telbedorSendMessage") {
			@Override
			public Object function(Object[] arguments) {
				// A call with no arguments gives a null message; any other value is passed in its
				// String form.
				Object message = arguments.length > 0 ? arguments[0] : null;
				// asyncExec returns at once, so the page call ends before the action runs on the
				// UI thread.
				browser.getDisplay().asyncExec(() -> self.doAction("onBrowserMessage", actionContext, "message", message == null ? null : String.valueOf(message)));
				return null;
			}
		};
		return browser;
	}
}
