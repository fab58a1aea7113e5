package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telbedor.lang.ai.TokenUsage;

/**
 * One message of a chat: its role (system, user, assistant or tool), its text, and for an
 * assistant the reasoning text, the tool calls and the token usage. Invisible messages are sent
 * to the service but not shown. UI events are the recorded calls of UI components made while
 * this message was answered, so a view can replay them.
 */
public class ChatMessage {
	public static final String ROLE_SYSTEM = "system";
	public static final String ROLE_USER = "user";
	public static final String ROLE_ASSISTANT = "assistant";
	public static final String ROLE_TOOL = "tool";

	/**
	 * Fields are package-visible so the chat classes can fill them in directly.
	 */
	String role;
	String content;
	String reasoningContent;
	List<ToolCall> toolCalls;
	/**
	 * Set only by newToolMessage; there is no setter.
	 */
	String toolCallId;
	/**
	 * Messages are shown unless set otherwise.
	 */
	boolean visible = true;
	TokenUsage usage;
	/**
	 * Null until the first addUiEvent, so getUiEvents may return null.
	 */
	List<Map<String, Object>> uiEvents;

	public ChatMessage(String role, String content) {
		this.role = role;
		this.content = content;
	}

	public static ChatMessage newSystemMessage(String content) {
		return new ChatMessage(ROLE_SYSTEM, content);
	}

	public static ChatMessage newUserMessage(String content) {
		return new ChatMessage(ROLE_USER, content);
	}

	public static ChatMessage newAssistantMessage(String content) {
		return new ChatMessage(ROLE_ASSISTANT, content);
	}

	/** The answer of the tool call toolCallId. */
	public static ChatMessage newToolMessage(String toolCallId, String content) {
		ChatMessage message = new ChatMessage(ROLE_TOOL, content);
		message.toolCallId = toolCallId;
		return message;
	}

	public boolean isSystemMessage() {
		// Comparing on the constant makes a null role no role at all rather than an exception.
		return ROLE_SYSTEM.equals(role);
	}

	public boolean isUserMessage() {
		return ROLE_USER.equals(role);
	}

	public boolean isAssistantMessage() {
		return ROLE_ASSISTANT.equals(role);
	}

	public boolean isToolMessage() {
		return ROLE_TOOL.equals(role);
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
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

	public List<ToolCall> getToolCalls() {
		return toolCalls;
	}

	public void setToolCalls(List<ToolCall> toolCalls) {
		this.toolCalls = toolCalls;
	}

	public String getToolCallId() {
		return toolCallId;
	}

	public boolean getVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public TokenUsage getUsage() {
		return usage;
	}

	public void setUsage(TokenUsage usage) {
		this.usage = usage;
	}

	public List<Map<String, Object>> getUiEvents() {
		return uiEvents;
	}

	/** Records one UI event on this message. */
	public synchronized void addUiEvent(Map<String, Object> uiEvent) {
		if (uiEvents == null) {
			uiEvents = new ArrayList<Map<String, Object>>();
		}
		uiEvents.add(uiEvent);
	}

	@Override
	public String toString() {
		// A message with tool calls but no text prints as "assistant: null".
		return role + ": " + content;
	}
}
