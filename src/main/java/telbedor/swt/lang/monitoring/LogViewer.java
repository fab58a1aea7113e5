/*
 * Each addLog formats the entry's time as HH:mm:ss in the system zone and appends one line to a
 * single read-only, scrolling Text that fills the composite. clearLogs empties that Text.
 */
package telbedor.swt.lang.monitoring;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import telbedor.lang.util.monitoring.LogEntry;

/**
 * A read-only list of log lines: time, source and message, one entry a line.
 */
public class LogViewer extends Composite {
	/**
	 * The zone is needed to format an Instant, which has no hour fields without one.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
	private final Text text;

	public LogViewer(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		text = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
	}

	public void clearLogs() {
		text.setText("");
	}

	public void addLog(LogEntry logEntry) {
		// Like any SWT widget call, this must run on the UI thread; addLog does not switch threads
		// itself.
		String time = TIME.format(Instant.ofEpochMilli(logEntry.getTime()));
		text.append(time + " [" + logEntry.getSource() + "] " + logEntry.getMessage() + "\n");
	}
}
