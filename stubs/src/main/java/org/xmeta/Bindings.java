// Stand-in for the thing engine: one frame of variables in an ActionContext.
package org.xmeta;

import java.util.HashMap;

public class Bindings extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
