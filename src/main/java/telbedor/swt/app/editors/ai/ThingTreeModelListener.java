package telbedor.swt.app.editors.ai;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import telbedor.dataObject.data.tree.TreeModel;
import telbedor.dataObject.data.tree.TreeModelListener;
import telbedor.lang.ai.agent.Agent;

/**
 * Binds the editor's thing tree to an agent: each reload shows the agent's edit thing, with every
 * row expanded.
 */
public class ThingTreeModelListener implements TreeModelListener {
	private final Agent agent;
	private final Tree tree;

	public ThingTreeModelListener(Agent agent, Tree tree) {
		this.agent = agent;
		this.tree = tree;
	}

	@Override
	public void beforeReload(TreeModel treeModel) {
		// With no agent, the root is left as it was.
		if (agent != null) {
			treeModel.setRoot(agent.getEditThing());
		}
	}

	@Override
	public void afterReload(TreeModel treeModel) {
		for (TreeItem item : tree.getItems()) {
			expand(item);
		}
	}

	private void expand(TreeItem item) {
		item.setExpanded(true);
		for (TreeItem child : item.getItems()) {
			expand(child);
		}
	}
}
