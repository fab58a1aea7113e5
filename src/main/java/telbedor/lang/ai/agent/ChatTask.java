package telbedor.lang.ai.agent;

import org.xmeta.Thing;

/** One chat of the agent about a thing; its name names the chat context it leaves. */
public class ChatTask {
	final String name;
	final Thing thing;

	/**
	 * The thing is what the task is about. For an executor it is the config thing.
	 */
	public ChatTask(String name, Thing thing) {
		this.name = name;
		this.thing = thing;
	}

	public String getName() {
		return name;
	}

	public Thing getThing() {
		return thing;
	}
}
