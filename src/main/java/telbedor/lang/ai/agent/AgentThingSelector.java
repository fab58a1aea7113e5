package telbedor.lang.ai.agent;

import java.util.List;

import org.xmeta.Thing;

/** Holds which things of the edit thing the user has selected for generation (e.g. a checked tree). */
public interface AgentThingSelector {
	List<Thing> getSelectThings();

	void addSelectThings(List<Thing> things);

	void addSelectThing(Thing thing);

	void removeSelectThing(Thing thing);

	/**
	 * After this, getSelectThings gives no things.
	 */
	void clearSelection();

	/**
	 * True when the selector can no longer be used.
	 */
	boolean isDisposed();

	/** The thing's state changed; its view should show it. */
	void updateItem(Thing thing);
}
