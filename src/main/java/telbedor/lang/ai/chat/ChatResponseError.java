package telbedor.lang.ai.chat;

/**
 * An error answered by the chat service's server: its code (id) and message.
 */
public class ChatResponseError {
	final ChatService chatService;
	final String id;
	final String message;

	public ChatResponseError(ChatService chatService, String id, String message) {
		this.chatService = chatService;
		this.id = id;
		this.message = message;
	}

	public ChatService getChatService() {
		return chatService;
	}

	/** The error code. */
	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Id "x" and message "y" give "x: y"; without an id, the message alone.
		return id != null ? id + ": " + message : message;
	}
}
