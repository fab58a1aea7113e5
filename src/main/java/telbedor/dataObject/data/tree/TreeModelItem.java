package telbedor.dataObject.data.tree;

/**
 * The data of one tree row: its source object and its checked state.
 */
public class TreeModelItem {
	private final TreeModel treeModel;
	private final Object source;
	private boolean checked;

	public TreeModelItem(TreeModel treeModel, Object source, boolean checked) {
		this.treeModel = treeModel;
		this.source = source;
		// The starting state comes from the model's cache.
		this.checked = checked;
	}

	public Object getSource() {
		return source;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		// The state is kept in the model only after cacheStatus; without it, the state is lost at
		// the next reload.
		this.checked = checked;
	}

	/** Keeps the checked state in the model, so the row's next version after a reload has it too. */
	public void cacheStatus() {
		treeModel.cacheStatus(source, checked);
	}
}
