package telbedor.lang.ai.chat;

/**
 * An error answered by the chat service's server: its code (id), message and type.
 */
public class ChatResponseError {
	ChatService chatService;
	ChatRequest request;
	String id;
	String message;
	String type;

	public ChatResponseError(ChatService chatService, ChatRequest request, String id, String message, String type) {
		this.chatService = chatService;
		this.request = request;
		this.id = id;
		this.message = message;
		this.type = type;
	}

	public ChatService getChatService() {
		return chatService;
	}

	public ChatRequest getRequest() {
		return request;
	}

	/** The error code. */
	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return id != null ? id + ": " + message : message;
	}
}
