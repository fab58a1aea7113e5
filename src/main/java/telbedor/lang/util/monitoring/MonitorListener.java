package telbedor.lang.util.monitoring;

/**
 * Listens to a Monitorable. The events may come from any thread.
 */
public interface MonitorListener {
	void onStarted(MonitorEvent event);

	void onStopped(MonitorEvent event);

	void monitorItemCreated(MonitorEvent event);

	void monitorItemUpdated(MonitorEvent event);

	void monitorItemRemoved(MonitorEvent event);

	/**
	 * These calls may come from any thread, so an SWT listener must move to the display thread
	 * before it touches widgets.
	 */
	void logEntryAdded(MonitorEvent event);
}
