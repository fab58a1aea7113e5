package telbedor.lang.ai.agent;

import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;

/**
 * Asks the chat service for the agent; its answer is applied to its target thing. Its own thing
 * (an entry of the agent's registry) gives its label and system prompt.
 */
public class ChatAssistant {
	protected final Agent agent;
	protected final Thing thing;
	/**
	 * Volatile because ChatResultAssistant.setLastChatAssistant may change it while the agent's
	 * thread builds a request from it.
	 */
	protected volatile Thing targetThing;

	public ChatAssistant(Agent agent, Thing thing, Thing targetThing) {
		this.agent = agent;
		this.thing = thing;
		this.targetThing = targetThing;
	}

	public String getLabel() {
		// Without a thing, the class's simple name is the label, e.g. "ChatAssistant".
		return thing != null ? thing.getMetadata().getLabel() : getClass().getSimpleName();
	}

	/** The assistant's own thing. */
	public Thing getThing() {
		return thing;
	}

	/** The thing the answers are applied to. */
	public Thing getTargetThing() {
		return targetThing;
	}

	/** The name of the chat task, and so of the context, of this assistant's requests. */
	protected String getTaskName() {
		return getLabel();
	}

	/** The role profile's system prompt and then this assistant's, or null when both are blank. */
	protected ChatMessage createSystemMessage() {
		StringBuilder sb = new StringBuilder();
		RoleProfile role = agent.getRoleProfile();
		if (role != null && role.getSystemPrompt() != null) {
			// The blank line keeps the two prompts apart. Trim drops it when the assistant adds
			// none.
			sb.append(role.getSystemPrompt()).append("\n\n");
		}
		if (thing != null && thing.valueExists("systemPrompt")) {
			sb.append(thing.getString("systemPrompt"));
		}
		String text = sb.toString().trim();
		// An empty text gives no system message, so the request starts with the user message.
		return text.isEmpty() ? null : ChatMessage.newSystemMessage(text);
	}

	/** A request of the system message and one user message: the text, then the target's XML. */
	protected ChatRequest createRequest(String text) {
		ChatRequest request = new ChatRequest();
		ChatMessage system = createSystemMessage();
		if (system != null) {
			request.addMessage(system);
		}
		String xml = "The thing:\n```xml\n" + Agent.toPromptXML(targetThing) + "\n```";
		// A null or blank text sends only the XML, with no leading blank lines.
		request.addMessage(ChatMessage.newUserMessage(text == null || text.trim().isEmpty() ? xml : text + "\n\n" + xml));
		return request;
	}
}
