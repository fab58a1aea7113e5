package telbedor.lang.ai.app;

import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * Shows what a chat agent works on (its edit thing) and lets the agent drive the view through
 * the previewer's tools. An agent has one previewer in use at a time.
 */
public abstract class ChatAgentPreviewer {
	private final ActionContext actionContext;
	/**
	 * Given by ChatAgent.setPreviewer only while it is null, so a previewer stays with the first
	 * agent it got unless set here again.
	 */
	private ChatAgent chatAgent;

	public ChatAgentPreviewer(ActionContext actionContext) {
		this.actionContext = actionContext;
	}

	public ActionContext getActionContext() {
		return actionContext;
	}

	public ChatAgent getChatAgent() {
		return chatAgent;
	}

	public void setChatAgent(ChatAgent chatAgent) {
		this.chatAgent = chatAgent;
	}

	/** The agent's edit thing changed (or this previewer was just set on the agent): show it. */
	public abstract void onEditThingChanged();

	/** Another previewer took this one's place on the agent. */
	public abstract void onNotUse();

	/**
	 * When true, ChatAgent.getPreviewer reports no previewer and setPreviewer does not call
	 * onNotUse on it.
	 */
	public abstract boolean isDisposed();

	/** Shows the current content again. */
	public abstract void refresh();

	/** Calls the view's function name with params and returns its result. */
	public abstract Object doPreviewerAction(String name, Map<String, Object> params);

	public abstract Object executeBrowserScript(String script);

	public abstract void selectThing(Thing thing);

	/** The tool set the agent gets for driving this previewer, or null. */
	public abstract Thing getTools();
}
