// Stand-in for the thing engine: runs the actions of the thing it wraps.
package org.xmeta.util;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class ActionContainer {
	private final Thing thing;

	public ActionContainer(Thing thing) {
		this.thing = thing;
	}

	public Object doAction(String name, ActionContext actionContext, Object... params) {
		return thing.doAction(name, actionContext, params);
	}
}
