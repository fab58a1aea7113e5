/*
 * Receives messages from the chat page, forwarded by ChatText.onBrowserMessage.
 */
package telbedor.swt.xwidgets;

public interface ChatTextListener {
	void onBrowserMessage(String message);
}
