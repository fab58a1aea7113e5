package telbedor.lang.util.monitoring;

/**
 * What a Monitorable tells its listeners. The firing code names the monitorable, and the item and
 * log entry concerned (either may be null); the listener method called says what happened, and
 * no listener reads more, so the event keeps nothing.
 */
public class MonitorEvent {
	public MonitorEvent(Monitorable monitorable, MonitorItem item, LogEntry logEntry) {
	}
}
