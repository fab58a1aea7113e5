package telbedor;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** The one Display of the test suite, and a loop that runs it until a condition holds. */
public class SwtTest {
	public static Display display() {
		return Display.getDefault();
	}

	public static Shell shell() {
		Shell shell = new Shell(display());
		shell.setSize(800, 600);
		return shell;
	}

	/** Dispatches events until the condition holds; false when timeoutMs passes first. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		Display display = display();
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
		return true;
	}
}
