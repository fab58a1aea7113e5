// Stand-in for the thing engine: texts in several languages.
package org.xmeta.util;

import java.util.Locale;

import org.xmeta.ActionContext;

public class UtilString {
	/**
	 * A text "lang:d=默认&en=English" gives the entry of the default locale's language, else the
	 * "d" entry. "&amp;" stands for a literal '&'. Other texts are returned as they are.
	 */
	public static String getString(String text, ActionContext actionContext) {
		if (text == null || !text.startsWith("lang:")) {
			return text;
		}
		String lang = Locale.getDefault().getLanguage();
		String def = null;
		for (String part : text.substring(5).split("&(?!amp;)")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = part.substring(0, eq).trim();
			String value = part.substring(eq + 1).replace("&amp;", "&");
			if (key.equals(lang)) {
				return value;
			}
			if (key.equals("d")) {
				def = value;
			}
		}
		return def;
	}
}
