package telbedor.lang.ai.chat;

/**
 * A call of a tool (a function) that the assistant asks for. The arguments are a JSON text.
 */
public class ToolCall {
	String id;
	/**
	 * Always "function"; no other tool type is made here.
	 */
	final String type = "function";
	/**
	 * Made along with the call, so getFunction never returns null.
	 */
	final Function function = new Function();

	public ToolCall(String id, String name, String arguments) {
		this.id = id;
		function.name = name;
		function.arguments = arguments;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public Function getFunction() {
		return function;
	}

	/** The called function: its name and its arguments as JSON. */
	public static class Function {
		String name;
		/**
		 * Kept as unparsed JSON text, e.g. {"city":"Paris"}.
		 */
		String arguments;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getArguments() {
			return arguments;
		}

		public void setArguments(String arguments) {
			this.arguments = arguments;
		}
	}
}
