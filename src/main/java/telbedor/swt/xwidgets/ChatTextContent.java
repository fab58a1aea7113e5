/*
 * Chat entry that ChatText can reset after clearing, or remove when trimmed.
 */
package telbedor.swt.xwidgets;

public interface ChatTextContent {
	void reset();
	void remove();
}
