/*
 * Holds the prompt, completion and total token counts of one answer; each can be set after
 * construction.
 */
package telbedor.lang.ai;

/**
 * Token counts of one answer, as the chat service reports them.
 */
public class TokenUsage {
	int promptTokens;
	int completionTokens;
	int totalTokens;

	/**
	 * Leaves all three counts at 0.
	 */
	public TokenUsage() {
	}

	public TokenUsage(int promptTokens, int completionTokens, int totalTokens) {
		this.promptTokens = promptTokens;
		this.completionTokens = completionTokens;
		this.totalTokens = totalTokens;
	}

	public int getPromptTokens() {
		return promptTokens;
	}

	public void setPromptTokens(int promptTokens) {
		this.promptTokens = promptTokens;
	}

	public int getCompletionTokens() {
		return completionTokens;
	}

	public void setCompletionTokens(int completionTokens) {
		this.completionTokens = completionTokens;
	}

	public int getTotalTokens() {
		return totalTokens;
	}

	public void setTotalTokens(int totalTokens) {
		this.totalTokens = totalTokens;
	}

	@Override
	public String toString() {
		// new TokenUsage(12, 30, 42) prints "prompt=12, completion=30, total=42".
		return "prompt=" + promptTokens + ", completion=" + completionTokens + ", total=" + totalTokens;
	}
}
