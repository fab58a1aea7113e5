package telbedor.lang.ui;

import telbedor.lang.ai.chat.ChatRequest;

/**
 * Makes the UI components a tool shows while a chat request is answered.
 */
public interface UIComponentFactory {
	/** A new, empty component for the request (which may be null). */
	UIComponent createUIComponent(ChatRequest request);
}
