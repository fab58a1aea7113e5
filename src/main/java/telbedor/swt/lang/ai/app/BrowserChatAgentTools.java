/*
 * Each static action finds the previewer through getPreviewer: the request in the context, then
 * its chatAgent data, then that agent's previewer. It hands the tool's parameter to that previewer
 * and returns a status or error string for the model to read. loadUrl needs the SWT browser
 * previewer and runs on the UI thread; the other actions call the previewer directly.
 */
package telbedor.swt.lang.ai.app;

import java.util.Map;

import org.xmeta.ActionContext;

import telbedor.lang.ai.app.ChatAgent;
import telbedor.lang.ai.app.ChatAgentPreviewer;
import telbedor.lang.ai.chat.ChatRequest;

/**
 * The run actions of the tools in BrowserChatAgentTools: they drive the previewer of the agent
 * whose conversation called them (the request's chatAgent data).
 */
public class BrowserChatAgentTools {
	public static Object loadUrl(ActionContext actionContext) {
		final ChatAgentPreviewer previewer = getPreviewer(actionContext);
		final String url = (String) actionContext.get("url");
		// instanceof is also false for null, so a missing previewer gives this error too.
		if (!(previewer instanceof BrowserChatAgentPreviewer)) {
			return "Error: no browser previewer";
		}
		final BrowserChatAgentPreviewer browserPreviewer = (BrowserChatAgentPreviewer) previewer;
		// syncExec blocks the tool's thread until loadUrl has returned on the UI thread, so the
		// status string comes back only after that call ran.
		browserPreviewer.browser.getDisplay().syncExec(() -> browserPreviewer.loadUrl(url));
		return "Loading " + url;
	}

	public static Object refresh(ActionContext actionContext) {
		ChatAgentPreviewer previewer = getPreviewer(actionContext);
		if (previewer == null) {
			return "Error: no previewer";
		}
		previewer.refresh();
		return "Refreshed";
	}

	public static Object executeBrowserScript(ActionContext actionContext) {
		ChatAgentPreviewer previewer = getPreviewer(actionContext);
		if (previewer == null) {
			return "Error: no previewer";
		}
		return previewer.executeBrowserScript((String) actionContext.get("script"));
	}

	@SuppressWarnings("unchecked")
	public static Object doPreviewerAction(ActionContext actionContext) {
		ChatAgentPreviewer previewer = getPreviewer(actionContext);
		if (previewer == null) {
			return "Error: no previewer";
		}
		return previewer.doPreviewerAction((String) actionContext.get("name"), (Map<String, Object>) actionContext.get("params"));
	}

	/**
	 * A null at any step (no request, no agent data, no previewer) gives null, and each caller
	 * turns that into its error string.
	 */
	private static ChatAgentPreviewer getPreviewer(ActionContext actionContext) {
		ChatRequest request = (ChatRequest) actionContext.get("request");
		ChatAgent agent = request == null ? null : (ChatAgent) request.getData(ChatAgent.DATA_KEY);
		return agent == null ? null : agent.getPreviewer();
	}
}
