package telbedor.swt.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Tree;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * Helpers for trees of things.
 */
public class TelbeDorTreeUtil {
	/**
	 * The row colour a thing asks for with its treeColor attribute (#RRGGBB), else null. Colours are
	 * kept on the tree and disposed with it.
	 */
	@SuppressWarnings("unchecked")
	public static Color getColor(Thing thing, Tree tree, ActionContext actionContext) {
		String value = thing.getStringBlankAsNull("treeColor");
		// Only the exact #RRGGBB form counts; a short form such as #fff gives null.
		if (value == null || !value.matches("#[0-9a-fA-F]{6}")) {
			return null;
		}
		Map<String, Color> colors = (Map<String, Color>) tree.getData("__treeColors__");
		if (colors == null) {
			Map<String, Color> map = new HashMap<String, Color>();
			tree.setData("__treeColors__", map);
			// The listener is added only once, together with the map, so each Color is disposed
			// exactly once.
			tree.addDisposeListener(e -> map.values().forEach(Color::dispose));
			colors = map;
		}
		// Keyed in lower case, so #FFAA00 and #ffaa00 share one Color. #ffaa00 gives RGB(255, 170,
		// 0).
		return colors.computeIfAbsent(value.toLowerCase(), v -> {
			int rgb = Integer.parseInt(v.substring(1), 16);
			return new Color(tree.getDisplay(), new RGB(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff));
		});
	}
}
