package telbedor.lang.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a form component, in the order they are shown.
 */
public class FormConfig {
	private final List<FormField> fields = new ArrayList<>();

	public List<FormField> getFields() {
		return fields;
	}

	/**
	 * Returns this so fields can be added in a chain. Fields keep the order in which they were
	 * added.
	 */
	public FormConfig addField(FormField field) {
		fields.add(field);
		return this;
	}
}
