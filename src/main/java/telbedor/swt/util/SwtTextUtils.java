/*
 * Dispatches on the runtime type, Text or StyledText. For any other object, null included, getText
 * gives null and setText does nothing.
 */
package telbedor.swt.util;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Text;

/**
 * Text access for a Text or a StyledText given as Object.
 */
public class SwtTextUtils {
	public static String getText(Object text) {
		if (text instanceof Text) {
			return ((Text) text).getText();
		} else if (text instanceof StyledText) {
			return ((StyledText) text).getText();
		}
		return null;
	}

	public static void setText(Object text, String content) {
		if (text instanceof Text) {
			((Text) text).setText(content);
		} else if (text instanceof StyledText) {
			((StyledText) text).setText(content);
		}
	}
}
