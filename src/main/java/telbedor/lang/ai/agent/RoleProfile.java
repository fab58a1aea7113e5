package telbedor.lang.ai.agent;

import org.xmeta.Thing;

/** The role the agent plays, from a thing: its label, and its systemPrompt opens every request. */
public class RoleProfile {
	final Thing thing;

	public RoleProfile(Thing thing) {
		this.thing = thing;
	}

	public Thing getThing() {
		return thing;
	}

	public String getSystemPrompt() {
		// Blank counts as none, so ChatAssistant then adds no role prompt.
		return thing.getStringBlankAsNull("systemPrompt");
	}
}
