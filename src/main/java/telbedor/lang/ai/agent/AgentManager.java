/*
 * Returns one shared agent per thing, built with a fresh action context on first request and
 * reused afterwards.
 */
package telbedor.lang.ai.agent;

import java.util.HashMap;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/** Keeps one agent per edit thing. */
public class AgentManager {
	private static final Map<Thing, Agent> agents = new HashMap<Thing, Agent>();

	/**
	 * Synchronized because the static HashMap is shared by all callers.
	 */
	public static synchronized Agent getAgent(Thing thing) {
		return agents.computeIfAbsent(thing, t -> new Agent(t, new ActionContext()));
	}
}
