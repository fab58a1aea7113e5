package telbedor.lang.ui;

import java.util.List;

/**
 * One field of a form component. The type is "textarea", "select" (choices from options) or an
 * input type such as "text", "number", "checkbox".
 */
public class FormField {
	private String name;
	private String label;
	private String type;
	/**
	 * False until setRequired is called.
	 */
	private boolean required;
	/**
	 * The choices of a select field; null until setOptions is called.
	 */
	private List<String> options;
	private Object defaultValue;

	public FormField(String name, String label, String type) {
		this.name = name;
		this.label = label;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

	/**
	 * The setters return this, so a field can be built in one chain, e.g. new FormField("age",
	 * "Age", "number").setRequired(true).
	 */
	public FormField setRequired(boolean required) {
		this.required = required;
		return this;
	}

	public List<String> getOptions() {
		return options;
	}

	public FormField setOptions(List<String> options) {
		this.options = options;
		return this;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public FormField setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}
}
