package telbedor.lang.ai.agent;

import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;

/**
 * Hears what an {@link Agent} does. The agent calls these from its own thread. The methods
 * returning boolean are questions: false stops (before*, onExecuted, onToolCalls) or, for
 * beforeAutoUpdate, makes the agent wait for {@link Agent#confirmUpdate(String)}.
 */
public interface AgentListener {
	/** The run has moved to the thing to generate next. */
	default void onSetCurrentThing(Agent agent, Thing thing) {
	}

	/** Asked before the current thing is generated; false ends the run. */
	default boolean beforeAutoExecute(Agent agent, Thing currentThing) {
		// Defaults to true, so a listener that does not override it never ends a run.
		return true;
	}

	default void onExecuting(Agent agent, Thing currentThing) {
	}

	/** The thing's executor is done; result is its answer or null. False ends the run. */
	default boolean onExecuted(Agent agent, Thing thing, Object result) {
		// The default keeps the run going whatever the result, null included.
		return true;
	}

	default void onStartExecutor(Agent agent, ChatTaskExecutor chatTaskExecutor) {
	}

	/**
	 * ChatTaskExecutor.execute fires this after the task becomes its current task and before the
	 * request is built.
	 */
	default void onStartChatTask(Agent agent, ChatTaskExecutor chatTaskExecutor, ChatTask chatTask) {
	}

	default void onChatStart(Agent agent, Thing currentThing, ChatRequest request) {
	}

	/** A streamed chunk of the answer. */
	default void onChatStreamResult(Agent agent, Thing currentThing, ChatResponse response) {
	}

	/** The answer asks for tool calls; false stops the request before they run. */
	default boolean onToolCalls(Agent agent, ChatRequest request, ChatResponse response) {
		// By default the tool calls are let run.
		return true;
	}

	default void onChatFinished(Agent agent, Thing currentThing, ChatResponse response) {
	}

	default void onChatError(Agent agent, Thing currentThing, ChatResponseError error) {
	}

	default void onChatException(Agent agent, Thing currentThing, Throwable e) {
	}

	/** Any other failure; an answer whose XML can not be parsed has its SAXParseException as cause. */
	default void onException(Agent agent, Throwable e) {
	}

	/** True applies the answer at once; false keeps it until confirmUpdate is called. */
	default boolean beforeAutoUpdate(Agent agent, Thing currentThing, ChatResponse response) {
		// By default answers are applied at once, without waiting for confirmUpdate.
		return true;
	}

	/** The answer was applied to the thing; beforeUpdateContent is the thing's XML before. */
	default void onUpdated(Agent agent, Thing currentThing, ChatResponse response, String beforeUpdateContent) {
	}

	default void onThingUpdated(Agent agent, Thing thing) {
	}

	default void onThingAdded(Agent agent, Thing thing) {
	}

	default void onThingRemoved(Agent agent, Thing thing) {
	}

	/** The agent was reset; views of it should reload. */
	default void onRefreshShell(Agent agent) {
	}

	default void onAssistantChanged(Agent agent, ChatAssistant chatAssistant) {
	}

	default void onAssistantThingChanged(Agent agent, Thing assistant) {
	}

	/** A message of the agent itself, for the user. */
	default void onSystemContent(Agent agent, String content) {
	}

	/** Nothing is left to do. */
	default void onFinished(Agent agent) {
	}
}
