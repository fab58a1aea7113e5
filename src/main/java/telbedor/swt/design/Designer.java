package telbedor.swt.design;

import org.eclipse.swt.widgets.Control;
import org.xmeta.ActionContext;

/**
 * Links a control to the thing that created it, so a designer can find the thing from the control.
 */
public class Designer {
	private static final String DATA_THING_PATH = "__designer_thingPath";
	private static final String DATA_ACTION_CONTEXT = "__designer_actionContext";

	/**
	 * Stores both values under fixed keys in the control's data; a later attach overwrites them.
	 */
	public static void attach(Control control, String thingPath, ActionContext actionContext) {
		control.setData(DATA_THING_PATH, thingPath);
		control.setData(DATA_ACTION_CONTEXT, actionContext);
	}
}
