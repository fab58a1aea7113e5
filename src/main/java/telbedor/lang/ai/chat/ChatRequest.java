package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
	final Map<String, Object> data = new ConcurrentHashMap<String, Object>();
	volatile ChatResponse response;
	volatile UIComponentFactory uiComponentFactory;
	volatile boolean aborted;
	volatile Runnable abortAction;
	volatile boolean started;
	/** The thread of the latest run started by ChatService.start. */
	volatile Thread thread;

	public ChatRequest() {
		this(new ArrayList<ChatMessage>());
	}

	public ChatRequest(List<ChatMessage> messages) {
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

	/** Ends the running request: no more chunks or turns are reported. */
	public void abort() {
		aborted = true;
		Runnable action = abortAction;
		if (action != null) {
			action.run();
		}
	}

	public boolean isAborted() {
		return aborted;
	}

	/** Set by a chat service while it waits on the server: run by abort() to end the wait. */
	public void setAbortAction(Runnable abortAction) {
		this.abortAction = abortAction;
	}

	/**
	 * Marks the start of a new run of this conversation: a stop of an earlier run is forgotten
	 * and an abort from now on ends the new run. A caller that runs the request on another
	 * thread calls it first (ChatService.start does).
	 */
	public synchronized void begin() {
		started = true;
		aborted = false;
		abortAction = null;
	}

	/** Called by the service as a run starts: begins one unless a caller already has. */
	synchronized void enter() {
		if (!started) {
			begin();
		}
	}

	/** Called by the service when a run ends. */
	synchronized void end() {
		started = false;
		abortAction = null;
	}
}
