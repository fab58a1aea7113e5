package telbedor.lang.ai;

/**
 * Token counts of one answer, as the chat service reports them.
 */
public class TokenUsage {
	final int promptTokens;
	final int completionTokens;
	final int totalTokens;

	public TokenUsage(int promptTokens, int completionTokens, int totalTokens) {
		this.promptTokens = promptTokens;
		this.completionTokens = completionTokens;
		this.totalTokens = totalTokens;
	}

	public int getPromptTokens() {
		return promptTokens;
	}

	public int getCompletionTokens() {
		return completionTokens;
	}

	public int getTotalTokens() {
		return totalTokens;
	}

	@Override
	public String toString() {
		return "prompt=" + promptTokens + ", completion=" + completionTokens + ", total=" + totalTokens;
	}
}
