package telbedor.lang.util.monitoring;

/**
 * What a Monitorable tells its listeners: the monitorable, and the item and log entry concerned
 * (either may be null).
 */
public class MonitorEvent {
	private final Monitorable monitorable;
	private final MonitorItem item;
	private final LogEntry logEntry;

	/**
	 * All fields are final, so an event can be handed to listeners on other threads once it is
	 * built.
	 */
	public MonitorEvent(Monitorable monitorable, MonitorItem item, LogEntry logEntry) {
		this.monitorable = monitorable;
		this.item = item;
		this.logEntry = logEntry;
	}

	public Monitorable getMonitorable() {
		return monitorable;
	}

	public MonitorItem getItem() {
		return item;
	}

	public LogEntry getLogEntry() {
		return logEntry;
	}
}
