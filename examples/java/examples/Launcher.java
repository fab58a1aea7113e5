// The host's part for the examples: opens a Shell and runs a thing's create action in it.
package examples;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

public class Launcher {
	public static void main(String[] args) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setText(args[0]);
		shell.setSize(900, 700);

		Thing thing = World.getInstance().getThing(args[0]);
		if (thing == null) {
			throw new IllegalArgumentException("No thing " + args[0]);
		}
		ActionContext actionContext = new ActionContext();
		actionContext.put("parent", shell);
		thing.doAction("create", actionContext);

		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		System.exit(0);
	}
}
