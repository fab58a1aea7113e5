package telbedor.lang.ai.agent.assistant;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.World;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.ChatAssistant;
import telbedor.lang.ai.agent.ChatTaskExecutor;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;

/**
 * Chats about a result (an answer shown to the user). Its answer goes through the agent's
 * beforeAutoUpdate and update path to the thing the result was about.
 */
public class ChatResultAssistant extends ChatAssistant {
	final String resultText;

	/** The action context is not used. */
	public ChatResultAssistant(Agent agent, String resultText, ActionContext actionContext) {
		// Aimed at the agent's answer thing until setLastChatAssistant points it elsewhere.
		super(agent, World.getInstance().getThing(Agent.REGISTRY + "/@ChatResultAssistant"), agent.getAnswerThing());
		this.resultText = resultText != null ? resultText : "";
	}

	/** Not kept: the conversation sent is the request's own (the editor passes the request's messages). */
	public void setChatMessageList(List<ChatMessage> chatMessageList) {
	}

	/** The assistant that made the result (else the executor): the answer goes to its thing. */
	public void setLastChatAssistant(ChatAssistant assistant, ChatTaskExecutor executor) {
		// An assistant with no target falls back to the executor's config thing. When both are
		// null, the target is kept.
		if (assistant != null && assistant.getTargetThing() != null) {
			targetThing = assistant.getTargetThing();
		} else if (executor != null) {
			targetThing = executor.getConfigThing();
		}
	}

	/**
	 * Sends the request's messages: with this assistant's system message first when it has none,
	 * and the result as an assistant message before the last one when they do not hold it yet.
	 */
	public void chat(ChatRequest request) {
		List<ChatMessage> messages = new ArrayList<ChatMessage>(request.getMessages());
		boolean hasResult = false;
		for (ChatMessage message : messages) {
			// Compared trimmed, so whitespace around the result does not make it go in twice. Null
			// content never matches.
			hasResult = hasResult || resultText.trim().equals(message.getContent() != null ? message.getContent().trim() : null);
		}
		if (!hasResult && !resultText.trim().isEmpty()) {
			// Goes before the last message, e.g. [user1, user2] becomes [user1, result, user2]. On
			// an empty list it is the only message.
			messages.add(Math.max(0, messages.size() - 1), ChatMessage.newAssistantMessage(resultText));
		}
		ChatMessage system = createSystemMessage();
		// Checked after the result is inserted, so the system message ends first even when the
		// result went in at index 0.
		if (system != null && (messages.isEmpty() || !messages.get(0).isSystemMessage())) {
			messages.add(0, system);
		}
		request.setMessages(messages);
		agent.request(this, request, null);
	}
}
