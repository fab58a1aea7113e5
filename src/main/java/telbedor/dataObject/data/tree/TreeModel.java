package telbedor.dataObject.data.tree;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.xmeta.Thing;

/**
 * A thing and its descendants as the rows of an SWT Tree. Each row's data is a TreeModelItem whose
 * source is the thing. The checked states are kept by source (checking a row keeps it at once), so
 * they survive reload().
 */
public class TreeModel {
	private final Tree tree;
	private Thing root;
	private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<TreeModelListener>();
	/**
	 * Keyed by identity: a thing replaced by another object, even an equal one, starts unchecked.
	 */
	private final Map<Object, Boolean> status = new IdentityHashMap<Object, Boolean>();

	public TreeModel(Tree tree) {
		this.tree = tree;
		tree.addListener(SWT.Selection, event -> {
			// Only check-box clicks change the state; plain selection does not.
			if (event.detail == SWT.CHECK && event.item != null) {
				TreeItem item = (TreeItem) event.item;
				TreeModelItem data = (TreeModelItem) item.getData();
				data.setChecked(item.getChecked());
				data.cacheStatus();
			}
		});
	}

	public void setRoot(Thing root) {
		this.root = root;
	}

	public void addListener(TreeModelListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(TreeModelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The cache is read under the same lock in initItem.
	 */
	synchronized void cacheStatus(Object source, boolean checked) {
		status.put(source, checked);
	}

	/** Rebuilds the rows from the root. */
	public void reload() {
		// Listeners run before the rows are removed, so a root set in beforeReload is used by this
		// reload.
		for (TreeModelListener listener : listeners) {
			listener.beforeReload(this);
		}
		tree.removeAll();
		// Without a root the tree is left empty.
		if (root != null) {
			TreeItem item = new TreeItem(tree, SWT.NONE);
			initItem(item, root);
		}
		for (TreeModelListener listener : listeners) {
			listener.afterReload(this);
		}
	}

	private void initItem(TreeItem item, Thing thing) {
		String label = thing.getMetadata().getLabel();
		// A thing without a label shows its name.
		item.setText(label != null ? label : thing.getThingName());
		boolean checked;
		synchronized (this) {
			// A thing never checked before starts unchecked.
			checked = Boolean.TRUE.equals(status.get(thing));
		}
		item.setData(new TreeModelItem(this, thing, checked));
		item.setChecked(checked);
		// Builds rows for every descendant, depth first.
		for (Thing child : thing.getChilds()) {
			initItem(new TreeItem(item, SWT.NONE), child);
		}
	}
}
