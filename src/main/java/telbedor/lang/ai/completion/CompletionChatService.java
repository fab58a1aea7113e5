package telbedor.lang.ai.completion;

import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;

/**
 * A chat service over a completion service: the conversation becomes one prompt of
 * "role: content" lines that ends with "assistant:", and the completion is the answer.
 * No tools; a streamed request gets the whole answer as one chunk.
 */
public class CompletionChatService extends ChatService {
	final CompletionService completionService;

	public CompletionChatService(CompletionService completionService) {
		super(completionService.getConfig(), completionService.getActionContext());
		this.completionService = completionService;
	}

	@Override
	protected Object doRequest(ChatRequest request, boolean stream, ChatListener listener) throws Exception {
		StringBuilder prompt = new StringBuilder();
		for (ChatMessage message : request.getMessages()) {
			// Messages without content, and tool messages, are left out of the prompt.
			if (message.getContent() != null && !message.isToolMessage()) {
				prompt.append(message.getRole()).append(": ").append(message.getContent()).append("\n");
			}
		}
		// E.g. two messages give "r1: c1\nr2: c2\nassistant:", so the completion continues as the
		// assistant.
		prompt.append("assistant:");
		ChatMessage answer;
		try {
			answer = completionService.complete(prompt.toString(), request);
		} catch (CompletionService.CompletionException e) {
			// A server error comes back as a ChatResponseError instead of being thrown; other
			// exceptions pass to the caller.
			return new ChatResponseError(this, e.getCode(), e.getMessage());
		}
		if (answer == null) {
			// Null after request.abort(), per complete's contract.
			return null;
		}
		ChatResponse turn = new ChatResponse(this, request, answer);
		if (stream) {
			// A streamed request gets the start event and then one chunk marked as the end, before
			// the same response is returned.
			fireStreamStart(request, listener);
			fireStreamResult(request, listener, turn, true);
		}
		return turn;
	}
}
