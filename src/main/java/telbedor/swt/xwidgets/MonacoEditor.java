package telbedor.swt.xwidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A code editor: an editable multi-line text. The language of setCode is a hint only.
 */
public class MonacoEditor {
	/**
	 * The one widget of this editor, made on the parent's thread.
	 */
	private final Text text;

	public MonacoEditor(Composite parent) {
		text = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public Control getControl() {
		return text;
	}

	public String getCode() {
		return text.getText();
	}

	public void setCode(String code) {
		// Null shows as an empty editor, since SWT's Text does not take null text.
		text.setText(code == null ? "" : code);
	}

	/**
	 * The language is not used; the text is set as with setCode(code).
	 */
	public void setCode(String code, String language) {
		setCode(code);
	}
}
