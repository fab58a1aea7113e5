package telbedor.lang.ai.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ChatServiceUtil;

/**
 * A chat agent made from a thing of type telbedor.lang.ai.app.ChatAgent: one conversation with
 * the chat service its chatService attribute names (else the default chat services), started by
 * the system prompt (systemPrompt attribute). The agent works on its edit thing (editThing
 * attribute), which its previewer shows; its tools are the agent thing's descendants with a
 * function attribute, plus the previewer's tools. The agent thing is also its session thing.
 */
public class ChatAgent {
	/**
	 * The descriptor a thing must be of for getChatAgent to make an agent of it.
	 */
	public static final String DESCRIPTOR = "telbedor.lang.ai.app.ChatAgent";
	/** The request data key under which tools find the agent. */
	public static final String DATA_KEY = "chatAgent";
	/** One agent per thing, kept as long as the program runs (as in AgentManager). */
	private static final Map<Thing, ChatAgent> agents = new HashMap<Thing, ChatAgent>();

	private final Thing thing;
	/**
	 * The agent's own context: its chat services are made with it and run their tools in it.
	 */
	private final ActionContext actionContext = new ActionContext();
	private final ChatRequest chatRequest = new ChatRequest();
	private String systemPrompt;
	private ChatService chatService;
	private Thing tools;
	private Thing mergedPreviewerTools;
	private ChatAgentPreviewer previewer;

	public ChatAgent(Thing thing) {
		this.thing = thing;
		this.systemPrompt = thing.getStringBlankAsNull("systemPrompt");
		// reset() changes only the messages and the response, never the data, so tools find the
		// agent under this key after any reset.
		chatRequest.setData(DATA_KEY, this);
		// No answer runs yet, so this only seeds the system message; the first start() begins a
		// new run anyway.
		reset();
	}

	/** The agent of the thing (made once), or null when the thing is not a ChatAgent. */
	public static ChatAgent getChatAgent(Thing thing) {
		if (thing == null || !thing.isThing(DESCRIPTOR)) {
			return null;
		}
		// Locked so that two callers asking for one thing at once get the same agent.
		synchronized (agents) {
			ChatAgent agent = agents.get(thing);
			if (agent == null) {
				agent = new ChatAgent(thing);
				agents.put(thing, agent);
			}
			return agent;
		}
	}

	public Thing getThing() {
		return thing;
	}

	/** The thing that keeps the session's settings (the chosen chat service): the agent thing. */
	public Thing getSessionThing() {
		return thing;
	}

	public Thing getEditThing() {
		// Looked up on every call rather than kept, so a changed editThing attribute takes effect
		// at once.
		return World.getInstance().getThing(thing.getStringBlankAsNull("editThing"));
	}

	/** The chat service of the chatService attribute's thing, else of the default chat services; made once. */
	public synchronized ChatService getChatService() {
		// Made once and then kept, so a later change of the chatService attribute is not seen
		// here. A failed creation leaves the field null, so the next call tries again.
		if (chatService == null) {
			Thing serviceThing = World.getInstance().getThing(thing.getStringBlankAsNull("chatService"));
			if (serviceThing == null) {
				serviceThing = ChatServiceUtil.getDefaultChatService();
			}
			if (serviceThing != null) {
				chatService = ChatServiceUtil.createChatService(serviceThing, actionContext);
				if (chatService != null) {
					chatService.setTools(getTools());
				}
			}
		}
		return chatService;
	}

	/** Switches to service (made from serviceThing); the listeners of the old service move to it. */
	public synchronized void setChatService(Thing serviceThing, ChatService service) {
		ChatService old = chatService;
		chatService = service;
		// With null the agent is left without a service until getChatService makes one anew; the
		// old service keeps its listeners.
		if (service == null) {
			return;
		}
		service.setTools(getTools());
		// Moving the listeners lets a view watching the agent keep getting events after a switch;
		// getChatListeners is a copy, so removing while looping is allowed.
		if (old != null && old != service) {
			for (ChatListener listener : old.getChatListeners()) {
				old.removeChatListener(listener);
				service.addChatListener(listener);
			}
		}
	}

	/** The one conversation of this agent; its data holds the agent under chatAgent. */
	public ChatRequest getChatRequest() {
		return chatRequest;
	}

	/** Sends content as a user message and streams the answer on a thread of its own. */
	public void request(String content) {
		final ChatService service = getChatService();
		if (service == null) {
			throw new IllegalStateException("No chat service for the agent " + thing.getMetadata().getPath());
		}
		service.start(chatRequest, content, true, null);
	}

	/** Ends the running answer. */
	public void stopChat() {
		chatRequest.abort();
	}

	/** Ends the running answer and starts the conversation again with the system message. */
	public void reset() {
		// Aborting first keeps the old run from adding to the new list. The "stopped" tool answers
		// that abort adds are dropped by setMessages.
		chatRequest.abort();
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		if (systemPrompt != null) {
			messages.add(ChatMessage.newSystemMessage(systemPrompt));
		}
		chatRequest.setMessages(messages);
		// A null response makes the next run start a fresh accumulated response.
		chatRequest.setResponse(null);
	}

	public String getSystemPrompt() {
		return systemPrompt;
	}

	/** Sets the system prompt, also in the conversation's system message. */
	public void setSystemPrompt(String systemPrompt) {
		this.systemPrompt = systemPrompt;
		List<ChatMessage> messages = chatRequest.getMessages();
		// Replaces the system message in place, so the conversation never holds two.
		if (!messages.isEmpty() && messages.get(0).isSystemMessage()) {
			messages.get(0).setContent(systemPrompt);
		} else {
			messages.add(0, ChatMessage.newSystemMessage(systemPrompt));
		}
	}

	/** The agent's tool set: the agent thing's tools and, once merged, the previewer's. */
	public synchronized Thing getTools() {
		if (tools == null) {
			tools = new Thing("telbedor.lang.ai.chat.ToolSet");
			tools.set("name", thing.getMetadata().getName() + "Tools");
			// The agent thing itself is a child of the set, so it and all its descendants are
			// searched for tools.
			tools.addChild(thing, false);
		}
		return tools;
	}

	/** Puts the previewer's tools into the tool set; true when they are in it. */
	public synchronized boolean mergePreviewerTools() {
		Thing previewerTools = previewer != null ? previewer.getTools() : null;
		if (previewerTools == null) {
			return false;
		}
		// Compared by identity: when the previewer hands out another tool set, the old one is
		// taken out, so at most one previewer set is in at a time.
		if (mergedPreviewerTools != previewerTools) {
			if (mergedPreviewerTools != null) {
				getTools().removeChild(mergedPreviewerTools);
			}
			getTools().addChild(previewerTools, false);
			mergedPreviewerTools = previewerTools;
		}
		return true;
	}

	/** The previewer in use; null when there is none or it is disposed. */
	public ChatAgentPreviewer getPreviewer() {
		ChatAgentPreviewer p = previewer;
		// Read once so the check and the result are about the same previewer.
		return p == null || p.isDisposed() ? null : p;
	}

	/**
	 * Sets the previewer in use: the replaced one is told it is not used; the new one is given this
	 * agent when it has none yet and then shows this agent's edit thing. A previewer that shows
	 * another agent keeps showing it.
	 */
	public void setPreviewer(ChatAgentPreviewer previewer) {
		ChatAgentPreviewer old = this.previewer;
		this.previewer = previewer;
		if (old != null && old != previewer && !old.isDisposed()) {
			old.onNotUse();
		}
		if (previewer != null) {
			if (previewer.getChatAgent() == null) {
				previewer.setChatAgent(this);
			}
			// Merged before onEditThingChanged, so the previewer's tools are in the set by the
			// time it shows the edit thing.
			mergePreviewerTools();
			if (previewer.getChatAgent() == this) {
				previewer.onEditThingChanged();
			}
		}
	}
}
