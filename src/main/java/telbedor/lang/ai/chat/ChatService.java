package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.util.JacksonFormator;

/**
 * A chat service configured by a thing. A request runs turn after turn: each turn asks the
 * server (doRequest), appends the assistant message to the request, and when the answer asks
 * for tool calls, runs them as the tool things' run actions, appends the tool messages and goes
 * on, until an answer has no tool calls. Events go to the given listener and to the added ones.
 */
public abstract class ChatService {
	protected final Thing config;
	protected final ActionContext actionContext;
	/**
	 * Volatile: the agent may set the tools while a run's thread reads them.
	 */
	protected volatile Thing tools;
	/**
	 * Copy-on-write, as listeners are added and removed while a run's thread fires events.
	 */
	final List<ChatListener> listeners = new CopyOnWriteArrayList<ChatListener>();

	public ChatService(Thing config, ActionContext actionContext) {
		this.config = config;
		// A null context is replaced, so tools always run in some context.
		this.actionContext = actionContext != null ? actionContext : new ActionContext();
	}

	public Thing getConfig() {
		return config;
	}

	public ActionContext getActionContext() {
		return actionContext;
	}

	/** The icon path of the config thing's icon attribute, else null. */
	public String getIcon() {
		return config.getStringBlankAsNull("icon");
	}

	public String getLabel() {
		return config.getMetadata().getLabel();
	}

	/** The tool set: its descendants with a function attribute are the tools. */
	public Thing getTools() {
		return tools;
	}

	public void setTools(Thing tools) {
		this.tools = tools;
	}

	public void addChatListener(ChatListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeChatListener(ChatListener listener) {
		listeners.remove(listener);
	}

	/** The added listeners (a copy). */
	public List<ChatListener> getChatListeners() {
		return new ArrayList<ChatListener>(listeners);
	}

	/** Runs the request without streaming; returns request.getResponse(), or null on an error. */
	public ChatResponse request(ChatRequest request, ChatListener listener) {
		// Runs on the calling thread; it does not abort an earlier run of the request.
		return run(request, request.begin(), listener, false);
	}

	/** Runs the request streaming; returns request.getResponse(), or null on an error. Blocks until done. */
	public ChatResponse requestStream(ChatRequest request, ChatListener listener) {
		return run(request, request.begin(), listener, true);
	}

	/**
	 * Adds content as a user message to request and runs it, streaming or not, on a daemon
	 * thread of its own; each answer binds its own UI component factory. One answer at a time:
	 * a run of the request that is still going is ended first, as abort() ends it.
	 */
	public void start(ChatRequest request, String content, boolean stream, ChatListener listener) {
		// Aborting before adding the user message answers the old run's open tool calls while they
		// are still last; the user message after them would hide them from abort.
		request.abort();
		request.addMessage(ChatMessage.newUserMessage(content));
		// Cleared so the new answer's tools never use the previous answer's factory.
		request.setUiComponentFactory(null);
		// Begun here, before the thread starts, so an abort right after start() already ends this
		// run.
		ChatRequest.Run run = request.begin();
		Thread thread = new Thread(() -> run(request, run, listener, stream), "ChatService");
		// A daemon thread does not keep the program alive while an answer streams.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Asks the server once. While streaming, reports each chunk with fireStreamResult.
	 *
	 * @return the turn's ChatResponse (its first choice the whole assistant message), a
	 *         ChatResponseError, or null when the request was aborted
	 */
	protected abstract Object doRequest(ChatRequest request, boolean stream, ChatListener listener) throws Exception;

	/**
	 * Runs the turns of one run of the request. Once the run is aborted it adds and reports
	 * nothing more but the end of its stream, and that only while no newer run has begun. A run
	 * that ends in onError or onException reports no onStreamRequestFinished.
	 */
	ChatResponse run(ChatRequest request, ChatRequest.Run run, ChatListener listener, boolean stream) {
		// Binds this thread to its run, so isAborted, setAbortAction and fire refer to it even
		// after a newer run has begun.
		request.threadRun.set(run);
		// One accumulated response per request, kept over runs until reset clears it.
		if (request.getResponse() == null) {
			request.setResponse(new ChatResponse(this, request));
		}
		ChatResponse all = request.getResponse();
		boolean failed = false;
		try {
			while (!run.aborted) {
				// each turn's usage is its own
				all.setUsage(null);
				Object result = doRequest(request, stream, listener);
				if (result == null || run.aborted) {
					break;
				}
				if (result instanceof ChatResponseError) {
					failed = true;
					fire(request, listener, l -> l.onError(this, request, (ChatResponseError) result));
					// The finally block still runs; failed keeps it from reporting the stream's
					// end.
					return null;
				}
				ChatResponse turn = (ChatResponse) result;
				ChatMessage message = turn.getChoices().get(0);
				// False when the run was aborted after doRequest returned.
				if (!request.addMessage(run, message)) {
					break;
				}
				// When streaming, fireStreamResult has already added every chunk; appending here
				// too would double the text.
				if (!stream) {
					all.append(message.getContent(), message.getReasoningContent());
				}
				all.setChoices(turn.getChoices());
				if (turn.getUsage() != null) {
					all.setUsage(turn.getUsage());
				}
				List<ToolCall> toolCalls = message.getToolCalls();
				// No tool calls: this is the final answer. A streamed one was already reported
				// chunk by chunk.
				if (toolCalls == null || toolCalls.isEmpty()) {
					if (!stream) {
						fire(request, listener, l -> l.onResult(this, request, all));
					}
					break;
				}
				if (!fireToolCalls(listener, request, turn)) {
					break;
				}
				for (ToolCall toolCall : toolCalls) {
					ChatMessage toolMessage = ChatMessage.newToolMessage(toolCall.getId(), callTool(request, toolCall));
					// Leaves only the for loop; the while condition then sees the abort.
					if (!request.addMessage(run, toolMessage)) {
						break;
					}
					fire(request, listener, l -> l.onToolCallExecuted(this, request, turn, toolCall, toolMessage));
				}
			}
		} catch (Exception e) {
			// An exception after an abort, such as a wait ended by the abort action, is no
			// failure, so the stream's end is still reported.
			failed = !run.aborted;
			fire(request, listener, l -> l.onException(this, request, e));
			return null;
		} finally {
			run.running = false;
			// An aborted run reports its end only while it is still the latest run, so a newer
			// run's listeners get no stale end.
			if (stream && !failed && (!run.aborted || request.run == run)) {
				all(listener).forEach(l -> l.onStreamRequestFinished(this, request));
			}
			// Unbinds the thread so that nothing it does later counts as this run.
			request.threadRun.remove();
		}
		return all;
	}

	/**
	 * Reports an empty assistant chunk at the start of a streamed turn: a listener such as
	 * ChatPanel opens the answer's bubble on it.
	 */
	protected void fireStreamStart(ChatRequest request, ChatListener listener) {
		fireStreamResult(request, listener, new ChatResponse(this, request, ChatMessage.newAssistantMessage(null)), false);
	}

	/** Reports a chunk: its text is added to request.getResponse() first. Nothing once the run is aborted. */
	protected void fireStreamResult(ChatRequest request, ChatListener listener, ChatResponse chunk, boolean end) {
		// isAborted goes by the calling thread's run, so chunks of an aborted run are dropped even
		// after a newer run has begun.
		if (request.isAborted()) {
			return;
		}
		ChatResponse all = request.getResponse();
		if (all != null) {
			// Added before the listeners hear of it, so getResponse already holds the chunk when
			// they read it.
			all.append(chunk.getContent(), chunk.getReasoningContent());
			if (chunk.getUsage() != null) {
				all.setUsage(chunk.getUsage());
			}
		}
		fire(request, listener, l -> l.onStreamResult(this, request, chunk, end));
	}

	boolean fireToolCalls(ChatListener listener, ChatRequest request, ChatResponse turn) {
		// No early exit: every listener hears of the tool calls.
		boolean go = true;
		for (ChatListener l : all(listener)) {
			if (!l.onToolCalls(this, request, turn)) {
				go = false;
			}
		}
		return go;
	}

	/**
	 * The given listener first, then the added ones, with none of them twice.
	 */
	private List<ChatListener> all(ChatListener listener) {
		List<ChatListener> list = new ArrayList<ChatListener>();
		if (listener != null) {
			list.add(listener);
		}
		for (ChatListener l : listeners) {
			if (l != listener) {
				list.add(l);
			}
		}
		return list;
	}

	/** Reports the event unless the calling thread's run is aborted. */
	private void fire(ChatRequest request, ChatListener listener, java.util.function.Consumer<ChatListener> event) {
		if (!request.isAborted()) {
			all(listener).forEach(event);
		}
	}

	/**
	 * Runs the tool's run action with the call's arguments plus request and uiComponentFactory.
	 * A string result is the answer as it is, another one its JSON; a failure is its message.
	 */
	@SuppressWarnings("unchecked")
	String callTool(ChatRequest request, ToolCall toolCall) {
		String name = toolCall.getFunction().getName();
		Thing tool = getToolThings().get(name);
		if (tool == null) {
			return "Error: no tool named " + name;
		}
		try {
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			String arguments = toolCall.getFunction().getArguments();
			// Blank arguments give no parameters; JSON that is not an object, such as an array, is
			// ignored.
			if (arguments != null && !arguments.trim().isEmpty()) {
				Object args = JacksonFormator.parseObject(arguments);
				if (args instanceof Map) {
					params.putAll((Map<String, Object>) args);
				}
			}
			// Put after the arguments, so an argument named request or uiComponentFactory is
			// overwritten.
			params.put("request", request);
			params.put("uiComponentFactory", request.getUiComponentFactory());
			Object result = tool.doAction("run", actionContext, params);
			if (result == null || result instanceof String) {
				// A null result is the tool message's content as null.
				return (String) result;
			}
			return JacksonFormator.formatObject(result);
		} catch (Exception e) {
			// The exception's toString: its class name and message.
			return "Error: " + e;
		}
	}

	/** The tools by function name: descendants of the tool set with a function JSON object. */
	public Map<String, Thing> getToolThings() {
		// On a name clash the first tool found wins.
		Map<String, Thing> map = new LinkedHashMap<String, Thing>();
		collectTools().forEach((name, tool) -> map.put(name, tool.thing()));
		return map;
	}

	/** The function JSON of each tool, for the request body. */
	public List<Map<String, Object>> getToolFunctions() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Tool> entry : collectTools().entrySet()) {
			Map<String, Object> function = entry.getValue().function();
			// The map was parsed on this call, so writing the name into it changes no stored
			// value; it also names a function whose JSON has no name.
			function.put("name", entry.getKey());
			Map<String, Object> tool = new LinkedHashMap<String, Object>();
			tool.put("type", "function");
			tool.put("function", function);
			list.add(tool);
		}
		return list;
	}

	private record Tool(Thing thing, Map<String, Object> function) {
	}

	/**
	 * The tools by name (the function's name, else the thing's), each function parsed once: a
	 * thing whose function (or its descriptor's) isn't a JSON object is no tool.
	 */
	private Map<String, Tool> collectTools() {
		Map<String, Tool> map = new LinkedHashMap<String, Tool>();
		if (tools != null) {
			collectTools(tools, map);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static void collectTools(Thing thing, Map<String, Tool> map) {
		for (Thing child : thing.getChilds()) {
			String function = child.getStringBlankAsNull("function");
			// A child without a function of its own takes its descriptor's.
			if (function == null && child.getDescriptor() != null) {
				function = child.getDescriptor().getStringBlankAsNull("function");
			}
			Object json = null;
			try {
				json = function == null ? null : JacksonFormator.parseObject(function);
			} catch (Exception e) {
				// not JSON: no tool
			}
			if (json instanceof Map) {
				Object name = ((Map<String, Object>) json).get("name");
				// Depth first, a parent before its children; putIfAbsent keeps the first tool of a
				// name.
				map.putIfAbsent(name != null ? name.toString() : child.getMetadata().getName(), new Tool(child, (Map<String, Object>) json));
			}
			// Descends into every child, tool or not.
			collectTools(child, map);
		}
	}
}
