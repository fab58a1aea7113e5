// The example's own Monitorable: a few jobs that wait, run (two at a time) and complete or fail, on a timer.
package examples;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import telbedor.lang.util.monitoring.LogEntry;
import telbedor.lang.util.monitoring.MonitorEvent;
import telbedor.lang.util.monitoring.MonitorItem;
import telbedor.lang.util.monitoring.MonitorItem.Status;
import telbedor.lang.util.monitoring.MonitorListener;
import telbedor.lang.util.monitoring.Monitorable;

public class ExampleJobs implements Monitorable {
	/** Name, ticks of work, whether it shows a progress bar, the tick it fails at (-1: never). */
	private static final Object[][] JOBS = { { "Download data", 10, true, -1 }, { "Parse files", 8, false, -1 },
			{ "Build index", 12, true, 7 }, { "Upload results", 7, true, -1 }, { "Send report", 6, false, 5 } };

	/**
	 * items, ticks and JOBS share one index: item i and ticks[i] belong to job i.
	 */
	private final List<MonitorItem> items = new CopyOnWriteArrayList<>();
	private final List<LogEntry> allLogs = new CopyOnWriteArrayList<>();
	private final List<MonitorListener> listeners = new CopyOnWriteArrayList<>();
	private final int[] ticks = new int[JOBS.length];
	/**
	 * A single daemon thread, so ticks never overlap and the timer does not keep the JVM alive.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "example-jobs");
		t.setDaemon(true);
		return t;
	});

	/** The getMonitorable action of examples.MonitoringExample. */
	public static Monitorable create() {
		ExampleJobs jobs = new ExampleJobs();
		for (Object[] job : JOBS) {
			MonitorItem item = new MonitorItem((String) job[0]);
			jobs.items.add(item);
			jobs.log(item, "waiting");
		}
		// The first tick is 1000 ms after create, then one every 600 ms.
		jobs.timer.scheduleAtFixedRate(jobs::tick, 1000, 600, TimeUnit.MILLISECONDS);
		return jobs;
	}

	private void tick() {
		// Job 0 always starts on the first tick and its count rises at once, so onStarted fires
		// only once.
		if (ticks[0] == 0) {
			fire(null, null, MonitorListener::onStarted);
		}
		// Counts the running jobs in index order, and a job that completes in this tick still
		// counts. For example, Parse files completes at tick 8 and nothing new starts then; at
		// tick 9 only Download data runs, so Build index starts and Upload results waits.
		int running = 0;
		for (int i = 0; i < JOBS.length; i++) {
			MonitorItem item = items.get(i);
			if (item.getStatus() == Status.WAITING && running < 2) {
				item.setStatus(Status.RUNNING);
				log(item, "started");
			}
			if (item.getStatus() != Status.RUNNING) {
				continue;
			}
			running++;
			int work = (Integer) JOBS[i][1];
			ticks[i]++;
			// Only jobs with a progress bar report progress; Build index at tick 6 of 12 shows
			// 0.5.
			if ((Boolean) JOBS[i][2]) {
				item.setProgress((double) ticks[i] / work);
			}
			// The failure test comes first: Build index fails at tick 7 of 12. A -1 never matches,
			// since counts start at 1.
			if (ticks[i] == (Integer) JOBS[i][3]) {
				item.setStatus(Status.FAILED);
				log(item, "failed at step " + ticks[i] + " of " + work);
			} else if (ticks[i] >= work) {
				item.setStatus(Status.COMPLETED);
				log(item, "completed");
			} else if (ticks[i] % 3 == 0) {
				log(item, "step " + ticks[i] + " of " + work);
			}
			// Each running job sends one update per tick, after its log events.
			fire(item, null, MonitorListener::monitorItemUpdated);
		}
		// Once every job has completed or failed, listeners hear onStopped and the timer is shut
		// down, which ends the ticks.
		if (items.stream().allMatch(it -> it.getStatus() == Status.COMPLETED || it.getStatus() == Status.FAILED)) {
			fire(null, null, MonitorListener::onStopped);
			timer.shutdown();
		}
	}

	/**
	 * The entry goes to the job's own log and to the shared log before listeners hear of it.
	 */
	private void log(MonitorItem item, String message) {
		LogEntry entry = new LogEntry(item.getName(), message);
		item.addLog(entry);
		allLogs.add(entry);
		fire(item, entry, MonitorListener::logEntryAdded);
	}

	/**
	 * One event is built and handed to every listener; the copy-on-write list lets listeners be
	 * added or removed from other threads during the loop.
	 */
	private void fire(MonitorItem item, LogEntry entry, java.util.function.BiConsumer<MonitorListener, MonitorEvent> call) {
		MonitorEvent event = new MonitorEvent(this, item, entry);
		for (MonitorListener listener : listeners) {
			call.accept(listener, event);
		}
	}

	public void addMonitorListener(MonitorListener listener) {
		listeners.add(listener);
	}

	public void removeMonitorListener(MonitorListener listener) {
		listeners.remove(listener);
	}

	public List<MonitorItem> getMonitorItems() {
		// The live list is returned, not a copy.
		return items;
	}

	public List<LogEntry> getAllLogs() {
		return allLogs;
	}
}
