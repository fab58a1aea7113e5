/*
 * open builds a modal shell with a wrapping label above a row of equal-width buttons. It spins the
 * display's event loop until the shell is disposed, then returns the index of the pressed button.
 * showMessage and confirm just wrap that index.
 */
package telbedor.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal message dialogs: the call returns when the dialog is closed.
 */
public class MessageUtil {
	public static void showMessage(Shell parent, String message) {
		open(parent, message, "OK");
	}

	/** True when the user answers with the first button (OK). */
	public static boolean confirm(Shell parent, String message) {
		return open(parent, message, "OK", "Cancel") == 0;
	}

	private static int open(Shell parent, String message, String... buttons) {
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(parent.getText());
		shell.setLayout(new GridLayout(buttons.length, true));
		Label label = new Label(shell, SWT.WRAP);
		label.setText(message);
		// The label spans all button columns, so it sits above the row of buttons.
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, buttons.length, 1));
		// Stays -1 when the shell is closed from its title bar instead of a button, so confirm
		// then returns false.
		int[] answer = { -1 };
		for (int i = 0; i < buttons.length; i++) {
			final int index = i;
			Button button = new Button(shell, SWT.PUSH);
			button.setText(buttons[i]);
			button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			button.addListener(SWT.Selection, e -> {
				answer[0] = index;
				shell.dispose();
			});
		}
		shell.pack();
		shell.open();
		Display display = shell.getDisplay();
		// A nested event loop keeps other events dispatched while it waits; it must run on the
		// display's UI thread.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return answer[0];
	}
}
