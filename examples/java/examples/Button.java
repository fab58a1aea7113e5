// The host's part for the examples: a plain button thing whose create makes an SWT Button on parent.
package examples;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class Button {
	/** The button shows the thing's label; a click runs the thing's onSelection action in the caller's context. */
	public static Object create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		org.eclipse.swt.widgets.Button button = new org.eclipse.swt.widgets.Button((Composite) actionContext.getObject("parent"), SWT.PUSH);
		button.setText(self.getMetadata().getLabel());
		// The listener keeps the caller's action context, so onSelection sees the variables of
		// this create call, plus the SWT event as "event".
		button.addListener(SWT.Selection, e -> self.doAction("onSelection", actionContext, "event", e));
		// Published under the thing's name so later things in the context can find the widget.
		actionContext.g().put(self.getMetadata().getName(), button);
		return button;
	}
}
