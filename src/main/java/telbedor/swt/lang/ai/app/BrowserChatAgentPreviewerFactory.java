/*
 * Creates a Browser previewer inside a given SWT parent: the prototype's create action builds the
 * widget, which is then wrapped in a BrowserChatAgentPreviewer.
 */
package telbedor.swt.lang.ai.app;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.app.ChatAgentPreviewer;

/**
 * 创建一个SWT Browser的预览器
 *
 */
public class BrowserChatAgentPreviewerFactory implements SwtChatAgentPreviewerFactory{

	@Override
	public ChatAgentPreviewer createPreviewer(Composite parent, ActionContext actionContext) {
		Thing prototype = World.getInstance().getThing("telbedor.swt.lang.ai.app.prototypes.ChatAgentPreviewerPrototype/@browser");
		// The parent is placed in the current context frame so that the prototype's create action
		// finds it.
		actionContext.peek().put("parent", parent);
		Browser browser = (Browser) prototype.doAction("create", actionContext);
		return new BrowserChatAgentPreviewer(browser, actionContext);
	}
}
