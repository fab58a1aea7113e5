package telbedor.lang.ai.completion;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;

/**
 * A text completion service configured by a thing: it continues a prompt.
 */
public abstract class CompletionService {
	protected final Thing config;
	protected final ActionContext actionContext;

	public CompletionService(Thing config, ActionContext actionContext) {
		this.config = config;
		// Never null, so subclasses and CompletionChatService can use it without checking.
		this.actionContext = actionContext != null ? actionContext : new ActionContext();
	}

	public Thing getConfig() {
		return config;
	}

	public ActionContext getActionContext() {
		return actionContext;
	}

	/**
	 * Completes the prompt. The answer is an assistant message (text and usage); a server error
	 * throws CompletionException. request.abort() ends the wait, then null is returned.
	 */
	public abstract ChatMessage complete(String prompt, ChatRequest request) throws Exception;

	/** A server's error answer. */
	public static class CompletionException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * The server's error code, kept as given, which may be null.
		 */
		final String code;

		public CompletionException(String code, String message) {
			super(message);
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}
}
