package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;

import telbedor.lang.ai.TokenUsage;

/**
 * An answer of a chat service. When streaming it is one chunk (choices hold the chunk's
 * message); a request's own response accumulates the text of all its turns.
 */
public class ChatResponse {
	ChatRequest request;
	ChatService chatService;
	/**
	 * Starts empty; ChatService.run reads the first choice of each turn, so a turn response must
	 * have one.
	 */
	List<ChatMessage> choices = new ArrayList<ChatMessage>();
	TokenUsage usage;
	String content;
	String reasoningContent;

	public ChatResponse(ChatService chatService, ChatRequest request) {
		this.chatService = chatService;
		this.request = request;
	}

	/** A response whose one choice is message; its content and reasoning are the message's. */
	public ChatResponse(ChatService chatService, ChatRequest request, ChatMessage message) {
		this(chatService, request);
		choices.add(message);
		content = message.getContent();
		reasoningContent = message.getReasoningContent();
		usage = message.getUsage();
	}

	public ChatRequest getRequest() {
		return request;
	}

	public ChatService getChatService() {
		return chatService;
	}

	public List<ChatMessage> getChoices() {
		return choices;
	}

	public void setChoices(List<ChatMessage> choices) {
		this.choices = choices;
	}

	public TokenUsage getUsage() {
		return usage;
	}

	public void setUsage(TokenUsage usage) {
		this.usage = usage;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getReasoningContent() {
		return reasoningContent;
	}

	public void setReasoningContent(String reasoningContent) {
		this.reasoningContent = reasoningContent;
	}

	/**
	 * Used only by the chat service. Null parts are skipped: content null, then "Hel", then "lo",
	 * gives "Hello".
	 */
	synchronized void append(String text, String reasoning) {
		if (text != null) {
			content = content == null ? text : content + text;
		}
		if (reasoning != null) {
			reasoningContent = reasoningContent == null ? reasoning : reasoningContent + reasoning;
		}
	}
}
