package telbedor.lang.ai.agent;

import java.util.ArrayList;
import java.util.List;

import telbedor.lang.ai.chat.ChatMessage;

/** The conversation a finished chat task left: its system message and the other messages. */
public class ChatContext {
	final String name;
	ChatMessage systemMessage;
	final List<ChatMessage> messageList = new ArrayList<ChatMessage>();

	public ChatContext(String name, List<ChatMessage> messages) {
		this.name = name;
		for (ChatMessage message : messages) {
			// Only the first system message is kept apart. Any later ones stay in the list, in
			// order.
			if (systemMessage == null && message.isSystemMessage()) {
				systemMessage = message;
			} else {
				messageList.add(message);
			}
		}
	}

	public String getName() {
		return name;
	}

	public ChatMessage getSystemMessage() {
		return systemMessage;
	}

	/** A copy of the messages after the system message. */
	public List<ChatMessage> getMessageList() {
		// A copy, so callers can change the returned list without changing the context.
		return new ArrayList<ChatMessage>(messageList);
	}
}
