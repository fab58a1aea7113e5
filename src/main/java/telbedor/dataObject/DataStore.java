package telbedor.dataObject;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The rows of a table, got from a loader. reload() asks the loader again and rewrites the table:
 * one row per data object, with the values of the given columns, and the object as the row's data.
 */
public class DataStore {
	private final Table table;
	private final String[] columns;
	private final Supplier<List<DataObject>> loader;

	public DataStore(Table table, String[] columns, Supplier<List<DataObject>> loader) {
		this.table = table;
		this.columns = columns;
		this.loader = loader;
	}

	public void reload() {
		// Reloading after the table is disposed does nothing.
		if (table.isDisposed()) {
			return;
		}
		// The rows are removed before the loader runs, so a null result leaves the table empty.
		table.removeAll();
		List<DataObject> datas = loader.get();
		if (datas == null) {
			return;
		}
		for (DataObject data : datas) {
			TableItem item = new TableItem(table, 0);
			for (int i = 0; i < columns.length; i++) {
				String value = data.getString(columns[i]);
				// Column i shows the value named columns[i]; a missing value shows an empty cell.
				item.setText(i, value == null ? "" : value);
			}
			item.setData(data);
		}
	}
}
