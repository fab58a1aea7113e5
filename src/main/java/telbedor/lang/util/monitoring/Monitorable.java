package telbedor.lang.util.monitoring;

import java.util.List;

/**
 * Something whose work can be watched: its items, all their logs, and listeners told of changes.
 */
public interface Monitorable {
	void addMonitorListener(MonitorListener listener);

	void removeMonitorListener(MonitorListener listener);

	/**
	 * Each item keeps its own logs; getAllLogs gathers them across all items.
	 */
	List<MonitorItem> getMonitorItems();

	/** Every log of the monitorable, in the order written. */
	List<LogEntry> getAllLogs();
}
