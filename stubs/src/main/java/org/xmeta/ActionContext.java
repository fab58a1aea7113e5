// Stand-in for the thing engine's action context: a stack of variable frames.
package org.xmeta;

import java.util.ArrayList;
import java.util.List;

public class ActionContext {
	private final List<Bindings> stack = new ArrayList<>();

	public ActionContext() {
		stack.add(new Bindings());
	}

	/** Searches the frames from the top down. */
	public synchronized Object get(String name) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Bindings b = stack.get(i);
			if (b.containsKey(name)) {
				return b.get(name);
			}
		}
		return null;
	}

	public Object getObject(String name) {
		return get(name);
	}

	/** Returns true when some frame holds the name. */
	public synchronized boolean containsKey(String name) {
		for (Bindings b : stack) {
			if (b.containsKey(name)) {
				return true;
			}
		}
		return false;
	}

	public synchronized Object put(String name, Object value) {
		return peek().put(name, value);
	}

	public synchronized Bindings peek() {
		return stack.get(stack.size() - 1);
	}

	/** The bottom (global) frame. */
	public synchronized Bindings g() {
		return stack.get(0);
	}

	public synchronized Bindings push() {
		Bindings b = new Bindings();
		stack.add(b);
		return b;
	}

	public synchronized Bindings pop() {
		return stack.size() > 1 ? stack.remove(stack.size() - 1) : null;
	}
}
