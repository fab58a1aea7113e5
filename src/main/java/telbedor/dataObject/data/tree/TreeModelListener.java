package telbedor.dataObject.data.tree;

/**
 * Told around each reload of a tree model: before it (to set the root) and after it.
 */
public interface TreeModelListener {
	/**
	 * Called before the rows are removed.
	 */
	void beforeReload(TreeModel treeModel);

	/**
	 * Called once the rows are rebuilt, or left empty when there is no root.
	 */
	void afterReload(TreeModel treeModel);
}
