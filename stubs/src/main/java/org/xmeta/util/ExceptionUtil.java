// Stand-in for the thing engine: exception text.
package org.xmeta.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
	/** The stack trace of t as text. */
	public static String toString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
