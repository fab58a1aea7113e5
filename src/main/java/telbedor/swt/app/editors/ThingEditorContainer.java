package telbedor.swt.app.editors;

/**
 * The host's side of an editor: the container (a tab or window) that shows it. The editor calls
 * fireStateChanged() when its dirty state changes, so the host can mark it.
 */
public interface ThingEditorContainer {
	/**
	 * Called by the editor after each change of its dirty state.
	 */
	void fireStateChanged();
}
