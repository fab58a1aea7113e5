package telbedor.swt.lang.executor;

import org.eclipse.swt.widgets.Text;

import telbedor.lang.executor.Executor;

/**
 * Writes log lines into a Text (the console's log), from any thread, and to the project's log.
 */
public class SwtExecutorService {
	private final Text text;

	public SwtExecutorService(Text text) {
		this.text = text;
	}

	public void info(String tag, String message) {
		Executor.info(tag, message);
		final String line = "[" + tag + "] " + message + "\n";
		// Checked twice, since the Text may be disposed before the posted append runs. The project
		// log gets the line either way.
		if (!text.isDisposed()) {
			text.getDisplay().asyncExec(() -> {
				if (!text.isDisposed()) {
					text.append(line);
				}
			});
		}
	}
}
