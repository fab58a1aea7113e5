package telbedor.lang.ai.agent.assistant;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.ChatAssistant;
import telbedor.lang.ai.chat.ChatRequest;

/** Changes the structure of a thing (the edit thing) as a requirement says. */
public class EditAssistant extends ChatAssistant {
	/** The action context is not used. */
	public EditAssistant(Agent agent, Thing thing, ActionContext actionContext) {
		// The edit thing is the target, so the answers are applied to it.
		super(agent, World.getInstance().getThing(Agent.REGISTRY + "/@EditAssistant"), thing);
	}

	/** A request holding the thing's XML and the requirement; send it with Agent.request. */
	public ChatRequest createChatRequest(String requirement) {
		// A null or blank requirement sends only the thing's XML.
		return createRequest(requirement);
	}
}
