package telbedor.lang.util.monitoring;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One monitored unit of work: a name, a status, an optional progress and its own logs.
 */
public class MonitorItem {
	public enum Status {
		WAITING, RUNNING, COMPLETED, FAILED
	}

	private final String name;
	/**
	 * volatile, so a status set on one thread is seen on the others.
	 */
	private volatile Status status = Status.WAITING;
	/** A fraction from 0 to 1; a negative value means the item has no progress. */
	private volatile double progress = -1;
	/**
	 * Copy-on-write, so the logs can be iterated while another thread adds one.
	 */
	private final List<LogEntry> logs = new CopyOnWriteArrayList<>();

	public MonitorItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public boolean hasProgress() {
		// Zero counts as progress; only a negative value means there is none.
		return progress >= 0;
	}

	/** The progress as a fraction from 0 to 1. */
	public double getProgress() {
		// Never below 0, so an item with no progress reads as 0.
		return Math.max(0, progress);
	}

	public void setProgress(double progress) {
		// Values above 1 are cut to 1, e.g. 1.5 gives 1. A negative value removes the progress.
		this.progress = Math.min(1, progress);
	}

	public List<LogEntry> getLogs() {
		return logs;
	}

	public void addLog(LogEntry logEntry) {
		logs.add(logEntry);
	}
}
