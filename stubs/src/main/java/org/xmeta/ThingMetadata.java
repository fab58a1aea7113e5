// Stand-in for the thing engine: name, label and path of a thing.
package org.xmeta;

public class ThingMetadata {
	private final Thing thing;

	ThingMetadata(Thing thing) {
		this.thing = thing;
	}

	public String getName() {
		return thing.getString("name");
	}

	public String getLabel() {
		String label = thing.getStringBlankAsNull("label");
		return label != null ? label : getName();
	}

	/** A root thing's path is the one it was loaded under; a child's is its parent's path plus "/@name". */
	public String getPath() {
		Thing parent = thing.getParent();
		if (parent == null) {
			return thing.path;
		}
		String name = getName();
		return parent.getMetadata().getPath() + "/@" + (name != null ? name : thing.getThingName());
	}
}
