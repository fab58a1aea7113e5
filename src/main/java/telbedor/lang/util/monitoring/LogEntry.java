package telbedor.lang.util.monitoring;

/**
 * One log line of a monitored item: when it was written, who wrote it and what it says.
 */
public class LogEntry {
	/**
	 * Stamped when the entry is created, in milliseconds since the epoch.
	 */
	private final long time = System.currentTimeMillis();
	private final String source;
	private final String message;

	public LogEntry(String source, String message) {
		this.source = source;
		this.message = message;
	}

	public long getTime() {
		return time;
	}

	public String getSource() {
		return source;
	}

	public String getMessage() {
		return message;
	}
}
