package telbedor.swt.lang.ai.app;

import org.eclipse.swt.widgets.Composite;
import org.xmeta.ActionContext;

import telbedor.lang.ai.app.ChatAgentPreviewer;

/**
 * Creates a chat agent previewer made of SWT widgets on a parent composite.
 */
public interface SwtChatAgentPreviewerFactory {
	/**
	 * Builds widgets under parent, so it must run on parent's UI thread.
	 */
	ChatAgentPreviewer createPreviewer(Composite parent, ActionContext actionContext);
}
