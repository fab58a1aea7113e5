/*
 * Holds named values in insertion order. put returns the object so calls chain, and getString
 * gives the value's text, or null when the name is absent or holds null.
 */
package telbedor.dataObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of data: named values.
 */
public class DataObject {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public DataObject put(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public String getString(String name) {
		Object value = values.get(name);
		return value == null ? null : String.valueOf(value);
	}
}
