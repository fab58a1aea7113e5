package telbedor.swt.events;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * An SWT listener defined by a thing: each event runs the thing's handleEvent action with the
 * event as the parameter event (null when called directly).
 */
public class SwtListener implements Listener {
	private final Thing thing;
	private final ActionContext actionContext;

	public SwtListener(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
	}

	@Override
	public void handleEvent(Event event) {
		// The action gets the event under the name event, in the context given at construction;
		// its return value is dropped.
		thing.doAction("handleEvent", actionContext, "event", event);
	}
}
