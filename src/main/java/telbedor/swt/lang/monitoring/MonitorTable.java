package telbedor.swt.lang.monitoring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import telbedor.lang.util.monitoring.MonitorItem;
import telbedor.lang.util.monitoring.Monitorable;

/**
 * A table of a Monitorable's items: name, status and progress. Each row holds its MonitorItem as
 * data; the progress column (the third) is painted by ProgressRenderer.
 */
public class MonitorTable {
	/** Told the selected items when the user changes the selection, or a selected row goes away. */
	public interface SelectionListener {
		void selectionChanged(MonitorItem[] selectedItems);
	}

	private final Table table;
	private final ProgressRenderer progressRenderer;
	private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
	private Monitorable monitorable;

	public MonitorTable(Composite parent) {
		table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// The order must match the texts set in refresh: name, status, then the progress column
		// that ProgressRenderer paints.
		String[] names = { "名称", "状态", "进度" };
		int[] widths = { 240, 110, 110 };
		for (int i = 0; i < names.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(names[i]);
			column.setWidth(widths[i]);
		}
		// This fires only for user changes, since SWT sends no Selection event for setSelection;
		// refresh fires on its own below.
		table.addListener(SWT.Selection, event -> fireSelectionChanged());
		progressRenderer = new ProgressRenderer(table);
	}

	public Table getControl() {
		return table;
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void setMonitorable(Monitorable monitorable) {
		this.monitorable = monitorable;
	}

	/**
	 * Shows the monitorable's current items, one row each, in its order. Rows are reused; the
	 * selected items that are still there stay selected. Must run in the UI thread.
	 */
	public void refresh() {
		if (table.isDisposed()) {
			return;
		}
		// A copy, so a list that changes during the loop can't shift rows mid-way.
		List<MonitorItem> items = monitorable != null && monitorable.getMonitorItems() != null
				? new ArrayList<>(monitorable.getMonitorItems()) : new ArrayList<>();
		List<Object> selected = new ArrayList<>();
		// Selection is remembered by item, not by index, because rows are reassigned below.
		for (TableItem row : table.getSelection()) {
			selected.add(row.getData());
		}
		// Grows or cuts the row count; rows past the new size go away.
		table.setItemCount(items.size());
		List<Integer> keep = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			MonitorItem item = items.get(i);
			TableItem row = table.getItem(i);
			row.setData(item);
			// The progress text is left blank because the renderer draws that cell.
			row.setText(new String[] { item.getName(), String.valueOf(item.getStatus()), "" });
			if (selected.contains(item)) {
				keep.add(i);
			}
		}
		table.setSelection(keep.stream().mapToInt(Integer::intValue).toArray());
		// Listeners are told only when a selected item vanished. For example, 3 selected with 2
		// kept fires once, with the 2.
		if (keep.size() != selected.size()) {
			fireSelectionChanged();
		}
	}

	private void fireSelectionChanged() {
		MonitorItem[] selected = Arrays.stream(table.getSelection()).map(row -> (MonitorItem) row.getData())
				.toArray(MonitorItem[]::new);
		for (SelectionListener listener : selectionListeners) {
			listener.selectionChanged(selected);
		}
	}

	public void dispose() {
		// The renderer is disposed even when the table is already gone.
		progressRenderer.dispose();
		if (!table.isDisposed()) {
			table.dispose();
		}
	}
}
