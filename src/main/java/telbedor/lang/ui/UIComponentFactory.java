package telbedor.lang.ui;

/**
 * Makes the UI components a tool shows while a chat request is answered.
 * Members added by issue 4.
 */
public interface UIComponentFactory {
}
