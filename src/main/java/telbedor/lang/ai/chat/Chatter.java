package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.executor.Executor;

/**
 * Holds the prompts and one conversation ChatRequest, sends user texts with its chat service,
 * and reports each event by running its thing's action of the same name in the context it was
 * created with.
 */
public class Chatter implements ChatListener {
	private static final String TAG = Chatter.class.getName();
	final Thing thing;
	final ActionContext actionContext;
	volatile ChatService chatService;
	List<ChatMessage> prompts = new ArrayList<ChatMessage>();
	volatile ChatRequest chatRequest = new ChatRequest();
	/**
	 * The request last handed to a service. It is not cleared when that request ends, so
	 * stopStream also checks isRunning.
	 */
	volatile ChatRequest running;

	public Chatter(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
	}

	/** The thing's create action: a Chatter, also put into the global context under the thing's name. */
	public static Chatter create(ActionContext actionContext) {
		// self is the Chatter thing whose action is running, and its events go back to that same
		// thing.
		Thing self = (Thing) actionContext.get("self");
		Chatter chatter = new Chatter(self, actionContext);
		// Putting it under the thing's name lets other code, such as ChatPanelShell, find it in
		// the globals.
		actionContext.g().put(self.getMetadata().getName(), chatter);
		return chatter;
	}

	public ChatService getChatService() {
		return chatService;
	}

	public void setChatService(ChatService chatService) {
		this.chatService = chatService;
	}

	public ChatRequest getChatRequest() {
		return chatRequest;
	}

	public List<ChatMessage> getPrompts() {
		return prompts;
	}

	/** Sets the prompts and starts a new conversation with them. */
	public void setPrompts(List<ChatMessage> prompts) {
		// A null list becomes an empty one, so getPrompts never returns null.
		this.prompts = prompts != null ? prompts : new ArrayList<ChatMessage>();
		// The earlier conversation is dropped here. A request already running goes on, and
		// stopStream still reaches it through running.
		this.chatRequest = new ChatRequest(this.prompts);
	}

	/** Sends content as a user message, streaming, on a thread of its own. */
	public void requestStream(String content) {
		send(content, true);
	}

	/** Sends content as a user message, not streaming, on a thread of its own. */
	public void request(String content) {
		send(content, false);
	}

	/** Aborts the running request; true when there was one. */
	public boolean stopStream() {
		ChatRequest request = running;
		if (request != null && request.isRunning()) {
			request.abort();
			return true;
		}
		return false;
	}

	void send(String content, boolean stream) {
		// Both fields are read once, so a setChatService or setPrompts during this call can't pair
		// a new service with an old request.
		ChatService service = chatService;
		ChatRequest request = chatRequest;
		if (service == null) {
			// With no service, the error event gets a null service and a null code, and running is
			// left unchanged.
			onError(null, request, new ChatResponseError(null, null, "No chat service"));
			return;
		}
		// Set before start, so stopStream can abort the request as soon as the service has it.
		running = request;
		service.start(request, content, stream, this);
	}

	Object event(String name, Object... params) {
		try {
			// Events run in the creation context. A failing action is logged and counts as
			// returning null.
			return thing.doAction(name, actionContext, params);
		} catch (Exception e) {
			Executor.warn(TAG, "invoke " + name + " exception", e);
			return null;
		}
	}

	@Override
	public void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
		// Expects at least one choice; only the first is passed as result.
		event("onResult", "result", response.getChoices().get(0), "request", request, "response", response);
	}

	@Override
	public void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end) {
		event("onStreamResult", "request", request, "result", response.getChoices().get(0), "end", end, "response", response);
	}

	@Override
	public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
		event("onStreamRequestFinished", "request", request);
	}

	@Override
	public void onException(ChatService chatService, ChatRequest request, Exception e) {
		event("onException", "e", e);
	}

	@Override
	public void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
		// The error's id is passed to the action as its code.
		event("onError", "code", error.getId(), "msg", error.getMessage());
	}

	@Override
	public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
		// Tool calls go ahead unless the action returns Boolean.FALSE. Null, or a failed action,
		// means go ahead.
		return !Boolean.FALSE.equals(event("onToolCalls", "request", request, "response", response));
	}

	@Override
	public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {
		event("onToolCallExecuted", "request", request, "response", response, "toolCall", toolCall, "toolMessage", toolMessage);
	}
}
