package telbedor.swt.app.editors;

import org.xmeta.Thing;
import org.xmeta.World;

/**
 * The base of an editor of a thing. The host gives it its container, calls getSimpleTitle() to
 * show it, getOutline() for its outline, and onActive()/onUnActive() when the editor gains or
 * loses the front.
 */
public abstract class AbstractThingEditor {
	/** The thing being edited, set by doSetContent. */
	protected Thing thing;
	/**
	 * Taken once, when the editor object is constructed.
	 */
	protected World world = World.getInstance();
	/** The host's container of this editor. */
	protected ThingEditorContainer editor;

	/**
	 * Until the host calls this, editor is null.
	 */
	public void setEditor(ThingEditorContainer editor) {
		this.editor = editor;
	}

	public abstract String getSimpleTitle();

	public abstract void onActive();

	public abstract void onUnActive();

	/** The control the host shows as the outline of the editor. */
	public abstract Object getOutline();
}
