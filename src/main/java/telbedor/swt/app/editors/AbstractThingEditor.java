package telbedor.swt.app.editors;

import org.xmeta.Thing;
import org.xmeta.World;

/**
 * The base of an editor of a thing. The host creates the editor's view, gives it its container,
 * then calls init(), onOutlineCreated() and doSetContent(thing); it calls doSave() to save,
 * isDirty() and getSimpleTitle() to show the state, and onActive()/onUnActive() when the editor
 * gains or loses the front.
 */
public abstract class AbstractThingEditor {
	/** The thing being edited, set by doSetContent. */
	protected Thing thing;
	protected World world = World.getInstance();
	/** The host's container of this editor. */
	protected ThingEditorContainer editor;

	public void setEditor(ThingEditorContainer editor) {
		this.editor = editor;
	}

	public abstract void init();

	public abstract void onOutlineCreated();

	public abstract void doSetContent(Thing thing);

	public abstract void doSave();

	public abstract void doDispose();

	public abstract boolean isDirty();

	public abstract String getSimpleTitle();

	public abstract void onActive();

	public abstract void onUnActive();

	/** The control the host shows as the outline of the editor. */
	public abstract Object getOutline();
}
