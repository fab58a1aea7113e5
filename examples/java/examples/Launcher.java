// The host's part for the examples: opens a Shell and runs a thing's create action in it.
package examples;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.swt.app.editors.ai.SimpleAIThingEditor;
import telbedor.swt.util.ThingCompositeCreator;

public class Launcher {
	/** An argument editor:PATH opens the AI thing editor on the thing at PATH. */
	static final String EDITOR = "editor:";

	/**
	 * Creates the editor's view in the shell, calls init(), onOutlineCreated() and doSetContent(model),
	 * and is the editor's container: the shell title is marked with * while the editor is dirty.
	 */
	public static SimpleAIThingEditor openEditor(Shell shell, Thing model, ActionContext actionContext) {
		SimpleAIThingEditor editor = new SimpleAIThingEditor();
		Thing view = World.getInstance().getThing("telbedor.swt.app.editors.ai.SimpleAIThingEditor");
		new ThingCompositeCreator(view, actionContext).create(editor);
		// The shell title gets a leading * while the editor is dirty.
		editor.setEditor(() -> shell.setText((editor.isDirty() ? "*" : "") + editor.getSimpleTitle()));
		editor.init();
		editor.onOutlineCreated();
		editor.doSetContent(model);
		// Sets the title once the content is in place, without the dirty marker.
		shell.setText(editor.getSimpleTitle());
		return editor;
	}

	public static void main(String[] args) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		// Until openEditor sets the editor's title, the title is the argument as given, prefix
		// included.
		shell.setText(args[0]);
		shell.setSize(900, 700);

		// For "editor:a.b.C" the path is "a.b.C"; any other argument is the path itself.
		String path = args[0].startsWith(EDITOR) ? args[0].substring(EDITOR.length()) : args[0];
		Thing thing = World.getInstance().getThing(path);
		if (thing == null) {
			throw new IllegalArgumentException("No thing " + path);
		}
		ActionContext actionContext = new ActionContext();
		// A create action finds the shell as "parent".
		actionContext.put("parent", shell);
		if (args[0].startsWith(EDITOR)) {
			openEditor(shell, thing, actionContext);
		} else {
			thing.doAction("create", actionContext);
		}

		shell.open();
		// Runs the SWT event loop until the shell is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		// Ends the JVM even if other threads are still alive.
		System.exit(0);
	}
}
