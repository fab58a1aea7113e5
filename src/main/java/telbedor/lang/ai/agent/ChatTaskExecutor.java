package telbedor.lang.ai.agent;

import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatResponse;

/**
 * Generates one thing: asks with the thing's prompt, which is its attribute named by the
 * executor thing's promptName, and the thing's XML.
 */
public class ChatTaskExecutor extends ChatAssistant {
	volatile ChatTask currentTask;

	public ChatTaskExecutor(Agent agent, Thing executorThing, Thing configThing) {
		super(agent, executorThing, configThing);
	}

	/** The thing the executor generates. */
	public Thing getConfigThing() {
		return targetThing;
	}

	public ChatTask getCurrentTask() {
		return currentTask;
	}

	@Override
	protected String getTaskName() {
		// The config thing's label, not the executor's, so each generated thing gets a context of
		// its own.
		return targetThing.getMetadata().getLabel();
	}

	/** Runs the chat task; returns the answer, or null when the request failed or was stopped. */
	ChatResponse execute() {
		ChatTask task = new ChatTask(getTaskName(), targetThing);
		// Set before the listeners hear onStartChatTask, so getCurrentTask already returns this
		// task to them.
		currentTask = task;
		agent.fire(l -> l.onStartChatTask(agent, this, task));
		String promptName = thing.getStringBlankAsNull("promptName");
		String prompt = promptName != null ? targetThing.getStringBlankAsNull(promptName) : null;
		// With no promptName, or a blank prompt, the request carries only the thing's XML.
		return agent.chat(this, task, createRequest(prompt != null ? prompt : ""));
	}
}
