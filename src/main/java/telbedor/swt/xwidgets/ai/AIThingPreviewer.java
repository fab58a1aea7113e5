package telbedor.swt.xwidgets.ai;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;

/**
 * Shows the XML of the thing an agent generates: the previewed thing, or the thing selected last.
 */
public class AIThingPreviewer {
	private final Text text;
	private Thing previewThing;
	private Thing selectedThing;

	public AIThingPreviewer(Composite parent) {
		text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public Control getControl() {
		return text;
	}

	/** The previewer shows things only; the agent is not kept. */
	public void setAgent(Agent agent) {
	}

	/** Shows the thing; a later selectThing shows the selected one instead. */
	public void setPreviewThing(Thing thing) {
		this.previewThing = thing;
		this.selectedThing = null;
		refresh();
	}

	public void selectThing(Thing thing) {
		this.selectedThing = thing;
		refresh();
	}

	/** Shows the current XML again, after the thing changed. */
	public void refresh() {
		// A selection wins over the previewed thing. setPreviewThing clears it, so a new preview
		// shows at once.
		Thing thing = selectedThing != null ? selectedThing : previewThing;
		// refresh may run after the widget is gone, and setText on a disposed Text would throw.
		if (!text.isDisposed()) {
			text.setText(thing == null ? "" : thing.toXML());
		}
	}
}
