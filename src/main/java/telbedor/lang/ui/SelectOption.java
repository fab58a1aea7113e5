package telbedor.lang.ui;

/**
 * One choice of a select or multi-select component: the label shown and the value given back.
 */
public class SelectOption {
	private String label;
	private String value;

	/**
	 * The label is shown to the user. The value is given back to the callback along with it.
	 */
	public SelectOption(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
