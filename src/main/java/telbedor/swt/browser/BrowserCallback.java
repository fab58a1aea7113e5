package telbedor.swt.browser;

/**
 * Receives the outcome of a script run by BrowserUtils.
 */
public interface BrowserCallback {
	void evaluationSucceeded(Object result);

	/**
	 * Called on the UI thread, in place of evaluationSucceeded, when evaluate throws.
	 */
	void evaluationFailed(Exception exception);
}
