package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import telbedor.lang.ui.UIComponentFactory;

/**
 * A conversation sent to a chat service: its messages, free data of the callers, the response
 * accumulated over all its turns, and the UI component factory that tools use to show things.
 * The service appends the assistant and tool messages of each turn, so one request can carry a
 * whole conversation.
 */
public class ChatRequest {
	final List<ChatMessage> messages;
	/**
	 * A ConcurrentHashMap takes no null values, which is why setData removes the key on null.
	 */
	final Map<String, Object> data = new ConcurrentHashMap<String, Object>();
	volatile ChatResponse response;
	volatile UIComponentFactory uiComponentFactory;
	/** The latest run: begin() starts one, abort() ends it. */
	volatile Run run = new Run();
	/** The run that the calling thread works for, while it runs one. */
	final ThreadLocal<Run> threadRun = new ThreadLocal<Run>();

	/** One run of the conversation: once aborted, it adds nothing more (see ChatService.run). */
	static final class Run {
		volatile boolean running;
		volatile boolean aborted;
		volatile Runnable abortAction;
	}

	public ChatRequest() {
		this(new ArrayList<ChatMessage>());
	}

	public ChatRequest(List<ChatMessage> messages) {
		// Copied into a copy-on-write list: the run's thread appends while views iterate, and the
		// caller's list does not become the live one.
		this.messages = new java.util.concurrent.CopyOnWriteArrayList<ChatMessage>(messages);
	}

	/** The live message list. */
	public List<ChatMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<ChatMessage> messages) {
		this.messages.clear();
		if (messages != null) {
			this.messages.addAll(messages);
		}
	}

	public void addMessage(ChatMessage message) {
		messages.add(message);
	}

	public void addMessages(List<ChatMessage> messages) {
		if (messages != null) {
			this.messages.addAll(messages);
		}
	}

	public Object getData(String key) {
		return data.get(key);
	}

	/** A null value removes the key. */
	public void setData(String key, Object value) {
		if (value == null) {
			data.remove(key);
		} else {
			data.put(key, value);
		}
	}

	/**
	 * The response of this request: its content and reasoning are all the assistant text of all
	 * the turns so far, its choices the newest assistant message. Null before the first answer.
	 */
	public ChatResponse getResponse() {
		return response;
	}

	public void setResponse(ChatResponse response) {
		this.response = response;
	}

	public UIComponentFactory getUiComponentFactory() {
		return uiComponentFactory;
	}

	public void setUiComponentFactory(UIComponentFactory uiComponentFactory) {
		this.uiComponentFactory = uiComponentFactory;
	}

	/**
	 * Ends the latest run for good, whenever it wakes: it adds nothing more, and reports at most
	 * its stream's end. Each tool call of the last assistant message that no tool message answers
	 * yet is answered as stopped, as a server refuses a request with a call left unanswered.
	 */
	public void abort() {
		Run r;
		// Under the same lock as addMessage(Run, ...), so once the flag is set the run cannot add
		// a message after the stopped answers.
		synchronized (this) {
			r = run;
			r.aborted = true;
			answerOpenToolCalls();
		}
		// Run outside the lock, so an action that blocks while ending a wait does not hold up the
		// run's own adds.
		Runnable action = r.abortAction;
		if (action != null) {
			action.run();
		}
	}

	/** Answers as stopped each tool call of the last assistant message that no tool message after it answers. */
	private void answerOpenToolCalls() {
		// Messages [..., assistant(calls a, b, c), tool(a)] give answered {a} and i at the
		// assistant; b and c then get "Error: stopped".
		int i = messages.size() - 1;
		Set<String> answered = new HashSet<String>();
		while (i >= 0 && messages.get(i).isToolMessage()) {
			answered.add(messages.get(i--).getToolCallId());
		}
		if (i >= 0 && messages.get(i).getToolCalls() != null) {
			for (ToolCall call : messages.get(i).getToolCalls()) {
				// add is false for an id already answered, and for a repeated id within the calls.
				if (answered.add(call.getId())) {
					messages.add(ChatMessage.newToolMessage(call.getId(), "Error: stopped"));
				}
			}
		}
	}

	/** Whether the run of the calling thread (else the latest run) is aborted. */
	public boolean isAborted() {
		return own().aborted;
	}

	/** Set by a chat service while it waits on the server: run by abort() to end the wait. */
	public void setAbortAction(Runnable abortAction) {
		own().abortAction = abortAction;
	}

	Run own() {
		Run r = threadRun.get();
		// A thread working on no run, such as a view's, sees the latest run.
		return r != null ? r : run;
	}

	/** Whether the latest run is still going. */
	boolean isRunning() {
		return run.running;
	}

	/** Starts a new run of this conversation: an abort from now on ends it, not an earlier one. */
	synchronized Run begin() {
		// The replaced Run keeps its own flags, so a thread still working on it stays aborted.
		run = new Run();
		run.running = true;
		return run;
	}

	/** Adds the message of the run unless the run is aborted; false when it is. */
	synchronized boolean addMessage(Run run, ChatMessage message) {
		if (run.aborted) {
			return false;
		}
		messages.add(message);
		return true;
	}
}
