/*
 * Tests MonitoringPanel against Jobs, an in-memory Monitorable whose listener events the test
 * fires by hand. The panel is built from a thing whose getMonitorable JavaAction calls the static
 * monitorable(). That method returns the static jobs, so each test assigns jobs before calling
 * create. The checks cover table rows following item events, log text following the selection
 * toggle, and progress bars drawn in their status colours, read back through find, rows and
 * barColour.
 */
package telbedor.swt.lang.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import telbedor.SwtTest;
import telbedor.lang.util.monitoring.LogEntry;
import telbedor.lang.util.monitoring.MonitorEvent;
import telbedor.lang.util.monitoring.MonitorItem;
import telbedor.lang.util.monitoring.MonitorItem.Status;
import telbedor.lang.util.monitoring.MonitorListener;
import telbedor.lang.util.monitoring.Monitorable;

class MonitoringPanelTest {
	/**
	 * Static because the panel's JavaAction reaches it through the static monitorable() method,
	 * not through a test instance.
	 */
	static Jobs jobs;
	Shell shell = SwtTest.shell();
	MonitoringPanel panel;

	/** The getMonitorable action of the panel thing. */
	public static Monitorable monitorable() {
		return jobs;
	}

	static class Jobs implements Monitorable {
		/**
		 * Copy-on-write lists give snapshot iteration, so adding or removing items, logs or
		 * listeners cannot break a loop that is already running.
		 */
		final List<MonitorItem> items = new CopyOnWriteArrayList<>();
		final List<LogEntry> logs = new CopyOnWriteArrayList<>();
		final List<MonitorListener> listeners = new CopyOnWriteArrayList<>();

		void fire(BiConsumer<MonitorListener, MonitorEvent> call) {
			// Each listener gets its own event that names no item, so the tests rely on the panel
			// reading the lists again.
			listeners.forEach(l -> call.accept(l, new MonitorEvent(this, null, null)));
		}

		MonitorItem add(String name, Status status, double progress) {
			MonitorItem item = new MonitorItem(name);
			item.setStatus(status);
			item.setProgress(progress);
			// The item is added before the event fires, so a listener that rereads the list finds
			// it.
			items.add(item);
			fire(MonitorListener::monitorItemCreated);
			return item;
		}

		void log(MonitorItem item, String message) {
			LogEntry entry = new LogEntry(item.getName(), message);
			// The entry goes both into the item's own log and into the shared list that getAllLogs
			// returns.
			item.addLog(entry);
			logs.add(entry);
			fire(MonitorListener::logEntryAdded);
		}

		public void addMonitorListener(MonitorListener l) {
			listeners.add(l);
		}

		public void removeMonitorListener(MonitorListener l) {
			listeners.remove(l);
		}

		public List<MonitorItem> getMonitorItems() {
			return items;
		}

		public List<LogEntry> getAllLogs() {
			return logs;
		}
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/** Runs the create action of a MonitoringPanel thing whose getMonitorable gives jobs. */
	Composite create() throws Exception {
		// The descriptors attribute makes the thing a MonitoringPanel, and get("panel") fetches
		// the created widget by its name. The shell is returned so that find can search the whole
		// tree.
		panel = (MonitoringPanel) SwtTest.create(shell, SwtTest.thing("<MonitoringPanel name='panel' descriptors='telbedor.swt.lang.monitoring.MonitoringPanel'>"
				+ "<actions><JavaAction name='getMonitorable' className='" + getClass().getName()
				+ "' methodName='monitorable'/></actions></MonitoringPanel>")).get("panel");
		return shell;
	}

	static <T> T find(Control control, Class<T> type) {
		// Depth-first search in child order, returning the first match, for example the first
		// Button in the panel.
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String rows(Table table) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < table.getItemCount(); i++) {
			// Builds "name:status" from columns 0 and 1, joined with commas, for example
			// "a:WAITING,b:WAITING".
			rows.add(table.getItem(i).getText(0) + ":" + table.getItem(i).getText(1));
		}
		return String.join(",", rows);
	}

	@Test
	void itemsCreatedUpdatedAndRemovedAfterStartShowInTheTable() throws Exception {
		jobs = new Jobs();
		MonitorItem a = jobs.add("a", Status.WAITING, -1);
		Table table = find(create(), Table.class);
		// The table shows an item that existed before the panel started.
		assertTrue(SwtTest.waitFor(() -> rows(table).equals("a:WAITING"), 3000), rows(table));

		jobs.add("b", Status.WAITING, -1);
		assertTrue(SwtTest.waitFor(() -> rows(table).equals("a:WAITING,b:WAITING"), 3000), rows(table));

		// The status is changed first and the update event fired afterwards, so the panel sees
		// RUNNING when it reads again.
		a.setStatus(Status.RUNNING);
		jobs.fire(MonitorListener::monitorItemUpdated);
		assertTrue(SwtTest.waitFor(() -> rows(table).equals("a:RUNNING,b:WAITING"), 3000), rows(table));

		jobs.items.remove(a);
		jobs.fire(MonitorListener::monitorItemRemoved);
		assertTrue(SwtTest.waitFor(() -> rows(table).equals("b:WAITING"), 3000), rows(table));

		// Clearing the monitorable empties the table and removes the panel's listener from jobs.
		panel.setMonitorable(null);
		assertTrue(SwtTest.waitFor(() -> table.getItemCount() == 0, 3000), rows(table));
		assertTrue(jobs.listeners.isEmpty());
	}

	@Test
	void logsShowAllOrOnlyTheSelectedItems() throws Exception {
		jobs = new Jobs();
		MonitorItem a = jobs.add("a", Status.RUNNING, -1);
		MonitorItem b = jobs.add("b", Status.RUNNING, -1);
		jobs.log(a, "a1");
		jobs.log(b, "b1");
		Composite panel = create();
		Table table = find(panel, Table.class);
		Text logs = find(panel, Text.class);
		Button toggle = find(panel, Button.class);
		assertTrue(SwtTest.waitFor(() -> logs.getText().contains("a1") && logs.getText().contains("b1"), 3000));

		// With no row selected, the selected-only view shows nothing, and the button's label
		// changes.
		toggle.notifyListeners(SWT.Selection, new Event());
		assertTrue(SwtTest.waitFor(() -> logs.getText().isEmpty(), 3000), logs.getText());
		assertEquals("显示全部日志", toggle.getText());

		table.setSelection(1);
		// setSelection sends no Selection event in SWT, so the event is sent by hand.
		table.notifyListeners(SWT.Selection, new Event());
		assertTrue(SwtTest.waitFor(() -> logs.getText().contains("b1"), 3000));
		jobs.log(a, "a2");
		jobs.log(b, "b2");
		assertTrue(SwtTest.waitFor(() -> logs.getText().contains("b2"), 3000));
		// New logs of the unselected item a stay hidden while item b is selected.
		assertFalse(logs.getText().contains("a1") || logs.getText().contains("a2"), logs.getText());

		toggle.notifyListeners(SWT.Selection, new Event());
		assertTrue(SwtTest.waitFor(() -> logs.getText().contains("a1") && logs.getText().contains("a2"), 3000));
	}

	/** The colour at the left part of a row's progress bar, read back from the table with a GC. */
	static RGB barColour(Table table, int row) {
		// Column 2 holds the bar. The sample is taken 12 px inside its left edge and halfway down
		// the row.
		Rectangle bounds = table.getItem(row).getBounds(2);
		Image image = new Image(table.getDisplay(), 1, 1);
		GC gc = new GC(table);
		gc.copyArea(image, bounds.x + 12, bounds.y + bounds.height / 2);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		// The palette turns the pixel value into an RGB, whether the palette is direct or indexed.
		return data.palette.getRGB(data.getPixel(0, 0));
	}

	@Test
	void progressBarsArePaintedInTheirStatusColours() throws Exception {
		jobs = new Jobs();
		jobs.add("running", Status.RUNNING, 0.5);
		jobs.add("completed", Status.COMPLETED, 1);
		jobs.add("failed", Status.FAILED, 0.5);
		Table table = find(create(), Table.class);
		// The expected colours are blue for running, green for completed and red for failed.
		RGB[] expected = { colour(SWT.COLOR_BLUE), colour(SWT.COLOR_GREEN), colour(SWT.COLOR_RED) };
		assertTrue(SwtTest.waitFor(() -> table.getItemCount() == 3 && barColour(table, 0).equals(expected[0])
				&& barColour(table, 1).equals(expected[1]) && barColour(table, 2).equals(expected[2]), 3000),
				() -> barColour(table, 0) + " " + barColour(table, 1) + " " + barColour(table, 2));

		// the spinner turns again after a stop and a start
		ProgressRenderer renderer = new ProgressRenderer(table);
		// animationFrame is private, so reflection is used to read it.
		Field frame = ProgressRenderer.class.getDeclaredField("animationFrame");
		frame.setAccessible(true);
		renderer.stopAnimation();
		// A condition that never holds makes waitFor run the event loop for the whole time; its
		// result is ignored.
		SwtTest.waitFor(() -> false, 250);
		renderer.startAnimation();
		Object stopped = frame.get(renderer);
		SwtTest.waitFor(() -> false, 350);
		// A frame that differs 350 ms after the restart shows the animation runs again.
		assertNotEquals(stopped, frame.get(renderer));
	}

	static RGB colour(int id) {
		return SwtTest.display().getSystemColor(id).getRGB();
	}
}
