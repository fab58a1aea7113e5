package telbedor.lang.ai.chat;

/**
 * Receives the events of a chat request. When streaming, a response given to onStreamResult
 * is the chunk; request.getResponse() holds all the text so far.
 */
public interface ChatListener {
	/** A non-streamed request has its final answer; response is request.getResponse(). */
	default void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
	}

	/** A chunk; end is true for the last chunk of the final answer. */
	default void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end) {
	}

	/** A streamed request is over (answered, failed or aborted). */
	default void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
	}

	/**
	 * A failure thrown while running; the run ends and returns null, with no
	 * onStreamRequestFinished.
	 */
	default void onException(ChatService chatService, ChatRequest request, Exception e) {
	}

	/**
	 * The server answered with an error; the run ends and returns null, with no
	 * onStreamRequestFinished.
	 */
	default void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
	}

	/** The answer asks for tool calls; returning false stops the request before they run. */
	default boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
		// Every listener is asked, even after one said false; any false stops the run.
		return true;
	}

	/**
	 * Called after the tool message was added to the request.
	 */
	default void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {
	}

	default String getName() {
		return getClass().getSimpleName();
	}
}
