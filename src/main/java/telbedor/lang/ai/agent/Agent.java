package telbedor.lang.ai.agent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;
import org.xml.sax.SAXParseException;

import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.lang.executor.Executor;

/**
 * Generates the things of an edit thing with a chat service. A run walks the selected things
 * that need generation (attribute ai_needGenerate), breadth-first (mode 0) or depth-first
 * (mode 1), asks the chat service with each thing's prompt and XML and applies the XML of the
 * answer to the thing. Settings are kept on the edit thing: ai_chatService (the chat service
 * thing's path), ai_roleProfile (the role profile thing's path); a thing's chosen executor is
 * its attribute ai_chatTaskExecutor (the executor's name in the registry).
 */
public class Agent {
	private static final String TAG = Agent.class.getName();
	/** The registry thing of the ChatTaskExecutor things and the assistants' things. */
	public static final String REGISTRY = "telbedor.lang.ai.agent.ChatTaskExecutors";
	public static final String NEED_GENERATE = "ai_needGenerate";
	/**
	 * Counted per thing, and reset when the thing's XML is parsed.
	 */
	static final int MAX_CORRECT_TRIES = 3;
	/**
	 * An opening fence with an optional language tag, such as "```xml", then a newline. DOTALL
	 * lets the body span lines, and the reluctant match stops at the first closing fence.
	 * "```xml\n<a/>\n```" gives "<a/>\n".
	 */
	static final Pattern CODE_BLOCK = Pattern.compile("```[\\w-]*[ \\t]*\\r?\\n(.*?)```", Pattern.DOTALL);

	final Thing editThing;
	final ActionContext actionContext;
	final List<AgentListener> listeners = new CopyOnWriteArrayList<AgentListener>();
	volatile AgentThingSelector agentThingSelector;
	volatile byte mode = 0;
	volatile boolean autoCheck = true;
	volatile boolean autoCreateRole = false;
	/** The agent's thread: runs, requests and updates are done there one after another. */
	final ThreadPoolExecutor worker;
	/** The works queued or at work on the agent's thread. */
	final AtomicInteger works = new AtomicInteger();
	/** A run is on: it goes on after each update, also one that waits for a confirm or a correction. */
	volatile boolean running;
	volatile Thing currentThing;
	volatile ChatAssistant lastAssistant;
	volatile Thing agentAssistant;
	volatile ChatTaskExecutor chatTaskExecutor;
	volatile ChatRequest chatRequest;
	/** The thing and answer of the last answer, which confirmUpdate applies. */
	volatile Thing answerThing;
	volatile ChatResponse answerResponse;
	/** The error of the last answer whose XML could not be parsed, else null. */
	volatile String parseError;
	volatile String parseContent;
	Thing chatServiceThing;
	ChatService chatService;
	final Map<String, ChatContext> chatContexts = Collections.synchronizedMap(new LinkedHashMap<String, ChatContext>());
	volatile List<ChatMessage> lastChatMessages;
	final Map<Thing, Integer> correctTries = Collections.synchronizedMap(new HashMap<Thing, Integer>());
	/**
	 * The new descendants of a selected thing that need generation: selected by the agent itself,
	 * as the selector may have no rows for them yet.
	 */
	final Set<Thing> autoSelected = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Thing, Boolean>()));

	public Agent(Thing editThing, ActionContext actionContext) {
		this.editThing = editThing;
		this.actionContext = actionContext;
		// One thread with an unbounded queue: works run one at a time, in the order they were
		// started.
		worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
			Thread thread = new Thread(r, "Agent " + editThing.getMetadata().getLabel());
			thread.setDaemon(true);
			return thread;
		});
		// The thread ends after 30 s with no work; the next work starts a new one.
		worker.allowCoreThreadTimeOut(true);
	}

	public Thing getEditThing() {
		return editThing;
	}

	public ActionContext getActionContext() {
		return actionContext;
	}

	public void addListener(AgentListener listener) {
		// A listener already added is not added twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(AgentListener listener) {
		listeners.remove(listener);
	}

	void fire(Consumer<AgentListener> event) {
		for (AgentListener l : listeners) {
			event.accept(l);
		}
	}

	/** Asks every listener; true when none says false. */
	boolean ask(Predicate<AgentListener> question) {
		boolean yes = true;
		for (AgentListener l : listeners) {
			// The test comes before &&, so every listener is asked, even after one has said no.
			yes = question.test(l) && yes;
		}
		return yes;
	}

	public void setAgentThingSelector(AgentThingSelector agentThingSelector) {
		this.agentThingSelector = agentThingSelector;
	}

	/** The selector's selected things; empty without a live selector. */
	public List<Thing> getSelectThings() {
		AgentThingSelector selector = agentThingSelector;
		if (selector == null || selector.isDisposed()) {
			// A new list, so callers may change it.
			return new ArrayList<Thing>();
		}
		return selector.getSelectThings();
	}

	public boolean isNeedGenerate(Thing thing) {
		return thing != null && thing.getBoolean(NEED_GENERATE);
	}

	/** 0 = breadth first, 1 = depth first. */
	public byte getMode() {
		return mode;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public boolean isAutoCheck() {
		return autoCheck;
	}

	public void setAutoCheck(boolean autoCheck) {
		this.autoCheck = autoCheck;
	}

	public boolean isAutoCreateRole() {
		return autoCreateRole;
	}

	public void setAutoCreateRole(boolean autoCreateRole) {
		this.autoCreateRole = autoCreateRole;
	}

	/** True while a run, request or update is queued or at work. */
	public boolean isExecuting() {
		return works.get() > 0;
	}

	public Thing getCurrentThing() {
		return currentThing;
	}

	/** The thing of the last answer (the one confirmUpdate applies to), else the current or the edit thing. */
	public Thing getAnswerThing() {
		Thing thing = answerThing != null ? answerThing : currentThing;
		return thing != null ? thing : editThing;
	}

	public ChatAssistant getLastAssistant() {
		return lastAssistant;
	}

	public void setLastAssistant(ChatAssistant assistant) {
		// Listeners hear only a change to another assistant object.
		if (assistant != lastAssistant) {
			lastAssistant = assistant;
			fire(l -> l.onAssistantChanged(this, assistant));
		}
	}

	/** The thing of the assistant at work (or last at work). */
	public Thing getAgentAssistant() {
		return agentAssistant;
	}

	/** The executor of the thing being generated (or last generated). */
	public ChatTaskExecutor getChatTaskExecutor() {
		return chatTaskExecutor;
	}

	/** The role profile: the thing the edit thing's ai_roleProfile names, else null. */
	public RoleProfile getRoleProfile() {
		Thing thing = World.getInstance().getThing(editThing.getStringBlankAsNull("ai_roleProfile"));
		// A new RoleProfile on each call.
		return thing != null ? new RoleProfile(thing) : null;
	}

	/** The chat service thing set for the edit thing, or null for the default service. */
	public synchronized Thing getChatServiceThing() {
		// Kept after the first lookup that finds a thing; a null result is looked up again next
		// time.
		if (chatServiceThing == null) {
			chatServiceThing = World.getInstance().getThing(editThing.getStringBlankAsNull("ai_chatService"));
		}
		return chatServiceThing;
	}

	/** Sets (null: the default) and keeps on the edit thing the chat service thing. */
	public synchronized void setChatServiceThing(Thing thing) {
		chatServiceThing = thing;
		// Drops the built service, so the next getChatService builds one from the new thing.
		chatService = null;
		String path = thing != null ? thing.getMetadata().getPath() : null;
		if (path != null) {
			editThing.put("ai_chatService", path);
		} else {
			editThing.getAttributes().remove("ai_chatService");
		}
		// The edit thing is saved at once.
		editThing.save();
	}

	synchronized ChatService getChatService() {
		if (chatService == null) {
			Thing thing = getChatServiceThing();
			if (thing == null) {
				thing = ChatServiceUtil.getDefaultChatService();
			}
			// Built once and kept; null when there is no default service either.
			chatService = thing != null ? ChatServiceUtil.createChatService(thing, actionContext) : null;
		}
		return chatService;
	}

	/** The ChatTaskExecutor things of the registry, which serve every thing. */
	public List<Thing> getAvailableChatTaskExecutors(Thing thing) {
		Thing registry = World.getInstance().getThing(REGISTRY);
		return registry != null ? registry.getChilds("ChatTaskExecutor") : new ArrayList<Thing>();
	}

	/**
	 * The executor chosen for the thing (ai_chatTaskExecutor), else the one whose generateType is
	 * the thing's ai_generateType, else null.
	 */
	public Thing getChatTaskExecutorThing(Thing thing) {
		String name = thing.getStringBlankAsNull("ai_chatTaskExecutor");
		String type = thing.getStringBlankAsNull("ai_generateType");
		for (Thing executor : getAvailableChatTaskExecutors(thing)) {
			// When a name is set, only the name is matched. The type is then ignored, even if no
			// executor has that name.
			if (name != null ? name.equals(executor.getMetadata().getName()) : type != null && type.equals(executor.getString("generateType"))) {
				return executor;
			}
		}
		return null;
	}

	/** The executor of the thing (getChatTaskExecutorThing), else the first available one, else null. */
	public Thing getChatTaskExecutorThingOrFirst(Thing thing) {
		Thing executor = getChatTaskExecutorThing(thing);
		if (executor == null) {
			List<Thing> executors = getAvailableChatTaskExecutors(thing);
			executor = executors.isEmpty() ? null : executors.get(0);
		}
		return executor;
	}

	/** Chooses the thing's executor (null: none). */
	public void setChatTaskExecutorThing(Thing thing, Thing executor) {
		if (executor != null) {
			thing.put("ai_chatTaskExecutor", executor.getMetadata().getName());
		} else {
			thing.getAttributes().remove("ai_chatTaskExecutor");
		}
		thing.save();
	}

	public List<String> getChatContextNames() {
		// The map is locked while its keys are copied, as iterating a synchronized map requires.
		synchronized (chatContexts) {
			return new ArrayList<String>(chatContexts.keySet());
		}
	}

	public ChatContext getChatContext(String name) {
		return chatContexts.get(name);
	}

	/** A copy of the messages of the last chat up to its answer, or null before any. */
	public List<ChatMessage> getLastChatMessages() {
		List<ChatMessage> messages = lastChatMessages;
		// A copy, so callers cannot change the kept list.
		return messages != null ? new ArrayList<ChatMessage>(messages) : null;
	}

	/** Forgets the chat contexts, the correction tries and the things the agent selected; listeners reload. */
	public void clearContext() {
		chatContexts.clear();
		lastChatMessages = null;
		correctTries.clear();
		autoSelected.clear();
		fire(l -> l.onRefreshShell(this));
	}

	/** Starts a run on the agent's thread, unless the agent is at work. */
	public synchronized void execute() {
		// Under the agent's lock, so two execute calls at once start only one run.
		if (!isExecuting()) {
			running = true;
			start(this::run);
		}
	}

	/** Aborts the request at work and ends the run. */
	public void stopChatRequest() {
		// running is cleared first, so the run ends once the aborted request returns.
		running = false;
		ChatRequest request = chatRequest;
		if (request != null) {
			request.abort();
		}
	}

	/**
	 * Sends the assistant's request on the agent's thread, after the work before it; its answer
	 * goes through beforeAutoUpdate and update, and a run goes on after it. The agent's listeners
	 * hear the chat; the listener is not used (every caller passes null).
	 */
	public void request(ChatAssistant assistant, ChatRequest request, ChatListener listener) {
		start(() -> {
			ChatTask task = new ChatTask(assistant.getTaskName(), assistant.getTargetThing());
			ChatResponse response = chat(assistant, task, request);
			// When the answer is not applied (held for confirm, or its XML failed to parse), the
			// run waits. confirmUpdate or a correction resumes it.
			if (response != null && answer(task.getThing(), response)) {
				afterUpdate();
			} else if (response == null && request.isAborted()) {
				fireFinished(false);
			}
		});
	}

	/** Applies the content (the answer's, maybe edited) to the thing of the last answer; a run goes on after it. */
	public void confirmUpdate(String content) {
		// Read on the caller's thread before queueing, so a later answer cannot change what is
		// applied.
		Thing thing = getAnswerThing();
		ChatResponse response = answerResponse;
		start(() -> {
			if (update(thing, response, content)) {
				afterUpdate();
			}
		});
	}

	/**
	 * Asks the assistant (null: an edit assistant) to mend the XML of the last answer's thing.
	 * After three tries that failed on one thing it gives up, says so and finishes.
	 */
	public void correctXML(ChatAssistant assistant, String xml, String error) {
		Thing thing = getAnswerThing();
		int tries = correctTries.getOrDefault(thing, 0);
		if (tries >= MAX_CORRECT_TRIES) {
			fire(l -> l.onSystemContent(this, "The XML of " + thing.getMetadata().getLabel() + " still has errors after "
					+ MAX_CORRECT_TRIES + " corrections, the agent gives up."));
			running = false;
			fireFinished(false);
			return;
		}
		// Counted before the request goes out: tries 0, 1 and 2 send a request, and the call that
		// finds 3 gives up.
		correctTries.put(thing, tries + 1);
		ChatAssistant helper = new ChatAssistant(this, assistant != null ? assistant.getThing() : null, thing);
		// A blank error falls back to the error of the last parse.
		String why = error != null && !error.trim().isEmpty() ? error : parseError;
		ChatRequest request = new ChatRequest();
		ChatMessage system = helper.createSystemMessage();
		if (system != null) {
			request.addMessage(system);
		}
		request.addMessage(ChatMessage.newUserMessage("This XML can not be parsed" + (why != null ? " (" + why + ")" : "")
				+ ". Give back the whole corrected XML in one xml code block.\n```xml\n" + Agent.getXML(xml) + "\n```"));
		// The given assistant is used only when it targets the same thing; otherwise the helper
		// is.
		request(assistant != null && assistant.getTargetThing() == thing ? assistant : helper, request, null);
	}

	/**
	 * Ends a run. With check and auto check on, an answer whose XML could not be parsed is sent
	 * for correction first; else the listeners hear onFinished.
	 */
	public void fireFinished(boolean check) {
		if (check && autoCheck && parseError != null) {
			correctXML(lastAssistant, parseContent, parseError);
			return;
		}
		fire(l -> l.onFinished(this));
	}

	void start(Runnable work) {
		// Counted before queueing, so isExecuting is true as soon as start returns.
		works.incrementAndGet();
		worker.execute(() -> {
			try {
				work.run();
			} catch (Throwable e) {
				Executor.warn(TAG, "Agent error", e);
				// A failed work goes to the listeners; the agent's thread goes on with the next
				// work.
				fire(l -> l.onException(this, e));
			} finally {
				// The request is cleared after every work, so stopChatRequest does not abort a
				// finished one.
				chatRequest = null;
				works.decrementAndGet();
			}
		});
	}

	/** Goes on with the run after an update, or finishes. Runs on the agent's thread. */
	void afterUpdate() {
		if (running) {
			// Runs inside the current work on the agent's thread, so the run goes on without
			// queueing.
			run();
		} else {
			fireFinished(false);
		}
	}

	/** Generates the next selected thing that needs it until none is left or the run stops. */
	void run() {
		while (running) {
			Thing thing = nextThing();
			if (thing == null) {
				running = false;
				fireFinished(false);
				return;
			}
			currentThing = thing;
			fire(l -> l.onSetCurrentThing(this, thing));
			updateItem(thing);
			// One listener saying no stops the run.
			if (!ask(l -> l.beforeAutoExecute(this, thing))) {
				running = false;
				fireFinished(false);
				return;
			}
			fire(l -> l.onExecuting(this, thing));
			Thing executorThing = getChatTaskExecutorThingOrFirst(thing);
			// Without an executor the run ends with onException and no onFinished.
			if (executorThing == null) {
				running = false;
				fire(l -> l.onException(this, new IllegalStateException("No chat task executor for " + thing.getMetadata().getLabel())));
				return;
			}
			ChatTaskExecutor executor = new ChatTaskExecutor(this, executorThing, thing);
			chatTaskExecutor = executor;
			fire(l -> l.onStartExecutor(this, executor));
			ChatResponse response = executor.execute();
			// onExecuted is asked even when there is no response.
			boolean go = ask(l -> l.onExecuted(this, thing, response));
			// A stop wins over every other outcome.
			if (!running) {
				// stopped
				fireFinished(false);
				return;
			}
			if (response == null) {
				// the error was reported
				running = false;
				return;
			}
			if (!go) {
				running = false;
				fireFinished(false);
				return;
			}
			// When the answer is not applied, running stays true, so confirmUpdate or a correction
			// resumes the run.
			if (!answer(thing, response)) {
				return;
			}
		}
	}

	/** The first selected (or auto-selected) thing that needs generation, breadth-first (mode 0) or depth-first. */
	Thing nextThing() {
		// The selection is read once per call.
		List<Thing> selected = getSelectThings();
		Deque<Thing> deque = new ArrayDeque<Thing>();
		deque.add(editThing);
		while (!deque.isEmpty()) {
			Thing thing = deque.pollFirst();
			// A thing must both need generation and be selected, by the selector or by the agent.
			if (isNeedGenerate(thing) && (selected.contains(thing) || autoSelected.contains(thing))) {
				return thing;
			}
			List<Thing> childs = thing.getChilds();
			// Say the root has children A and B, and A has A1. Mode 0 appends children and visits
			// root, A, B, A1. Mode 1 pushes them in reverse to the front and visits root, A, A1,
			// B.
			if (mode == 0) {
				deque.addAll(childs);
			} else {
				for (int i = childs.size() - 1; i >= 0; i--) {
					deque.addFirst(childs.get(i));
				}
			}
		}
		return null;
	}

	void updateItem(Thing thing) {
		AgentThingSelector selector = agentThingSelector;
		if (selector != null && !selector.isDisposed()) {
			selector.updateItem(thing);
		}
	}

	/**
	 * Sends the request for the assistant on the calling thread and reports it; a finished
	 * chat leaves its context under the task's name. Returns the answer, or null.
	 */
	ChatResponse chat(ChatAssistant assistant, ChatTask task, ChatRequest request) {
		Thing thing = task.getThing();
		setLastAssistant(assistant);
		// Listeners hear only when the assistant's thing is non-null and differs from the last
		// one.
		if (assistant.getThing() != agentAssistant && assistant.getThing() != null) {
			agentAssistant = assistant.getThing();
			fire(l -> l.onAssistantThingChanged(this, assistant.getThing()));
		}
		// Set before the request, so stopChatRequest can abort it.
		chatRequest = request;
		fire(l -> l.onChatStart(this, thing, request));
		ChatService service = getChatService();
		if (service == null) {
			fire(l -> l.onChatException(this, thing, new IllegalStateException("No chat service")));
			return null;
		}
		// A holder the anonymous listener can write to.
		Object[] failure = new Object[1];
		ChatResponse response = service.requestStream(request, new ChatListener() {
			@Override
			public void onStreamResult(ChatService s, ChatRequest r, ChatResponse chunk, boolean end) {
				fire(l -> l.onChatStreamResult(Agent.this, thing, chunk));
			}

			@Override
			public boolean onToolCalls(ChatService s, ChatRequest r, ChatResponse turn) {
				return ask(l -> l.onToolCalls(Agent.this, r, turn));
			}

			@Override
			public void onError(ChatService s, ChatRequest r, ChatResponseError error) {
				failure[0] = error;
			}

			@Override
			public void onException(ChatService s, ChatRequest r, Exception e) {
				failure[0] = e;
			}
		});
		// An error reported through the listener wins over any response returned.
		if (failure[0] instanceof ChatResponseError) {
			fire(l -> l.onChatError(this, thing, (ChatResponseError) failure[0]));
			return null;
		} else if (failure[0] != null) {
			fire(l -> l.onChatException(this, thing, (Throwable) failure[0]));
			return null;
		} else if (response == null || request.isAborted()) {
			return null;
		}
		List<ChatMessage> messages = request.getMessages();
		// All but the last message of the request.
		lastChatMessages = new ArrayList<ChatMessage>(messages.subList(0, messages.size() - 1));
		// A context under the same task name is replaced.
		chatContexts.put(task.getName(), new ChatContext(task.getName(), messages));
		fire(l -> l.onChatFinished(this, thing, response));
		return response;
	}

	/** Applies the answer when the listeners allow it (true when applied), else keeps it for confirmUpdate. */
	boolean answer(Thing thing, ChatResponse response) {
		// Kept before the listeners are asked, so confirmUpdate finds them even when a listener
		// says no.
		answerThing = thing;
		answerResponse = response;
		if (ask(l -> l.beforeAutoUpdate(this, thing, response))) {
			return update(thing, response, response.getContent());
		}
		return false;
	}

	/**
	 * Parses the XML of the content into the thing, keeping the thing's own ai_ attributes but
	 * ai_needGenerate, and saves it. Selected, the thing's new descendants that need generation
	 * are selected too. A parse error goes to onException with the SAXParseException as cause.
	 */
	boolean update(Thing thing, ChatResponse response, String content) {
		// The XML before the update, passed to onUpdated.
		String before = thing.toXML();
		Map<String, Object> kept = new LinkedHashMap<String, Object>();
		// The thing's ai_ attributes are put back after parsing, so the answer cannot drop or
		// change them. ai_needGenerate is left out, so the thing is not generated again.
		for (Map.Entry<String, Object> entry : thing.getAttributes().entrySet()) {
			if (entry.getKey().startsWith("ai_") && !entry.getKey().equals(NEED_GENERATE)) {
				kept.put(entry.getKey(), entry.getValue());
			}
		}
		// The children and the selected state are read before parsing, for the events and
		// selection below.
		List<Thing> oldChilds = thing.getChilds();
		boolean selected = autoSelected.contains(thing) || getSelectThings().contains(thing);
		try {
			thing.parseXML(getXML(content));
		} catch (SAXParseException e) {
			// Kept for fireFinished(true), which sends the XML for correction. On this path the
			// thing is not saved and still needs generation.
			parseError = e.getMessage();
			parseContent = content;
			fire(l -> l.onException(this, new Exception("Can not parse the XML for " + thing.getMetadata().getLabel() + ": " + e.getMessage(), e)));
			return false;
		}
		parseError = null;
		parseContent = null;
		correctTries.remove(thing);
		thing.getAttributes().remove(NEED_GENERATE);
		thing.getAttributes().putAll(kept);
		thing.save();
		AgentThingSelector selector = agentThingSelector;
		List<Thing> toSelect = new ArrayList<Thing>();
		for (Thing child : thing.getChilds()) {
			collectNeedGenerate(child, toSelect);
		}
		// Only when the thing itself was selected do its new descendants join the run.
		if (selected) {
			autoSelected.addAll(toSelect);
		}
		if (selector != null && !selector.isDisposed() && selected) {
			for (Thing child : oldChilds) {
				selector.removeSelectThing(child);
			}
			selector.addSelectThings(toSelect);
		}
		for (Thing child : oldChilds) {
			fire(l -> l.onThingRemoved(this, child));
		}
		for (Thing child : thing.getChilds()) {
			fire(l -> l.onThingAdded(this, child));
		}
		fire(l -> l.onUpdated(this, thing, response, before));
		fire(l -> l.onThingUpdated(this, thing));
		updateItem(thing);
		return true;
	}

	void collectNeedGenerate(Thing thing, List<Thing> list) {
		if (isNeedGenerate(thing)) {
			list.add(thing);
		}
		for (Thing child : thing.getChilds()) {
			collectNeedGenerate(child, list);
		}
	}

	/** The XML of a text: its first code block, else from its first '<' to its last '>'. */
	static String getXML(String content) {
		// No content gives an empty string.
		if (content == null) {
			return "";
		}
		Matcher m = CODE_BLOCK.matcher(content);
		if (m.find()) {
			return m.group(1).trim();
		}
		int start = content.indexOf('<');
		int end = content.lastIndexOf('>');
		// "Here: <a><b/></a> done" gives "<a><b/></a>"; text with no tags gives the whole text,
		// trimmed.
		return start >= 0 && end > start ? content.substring(start, end + 1) : content.trim();
	}

	/** The thing's XML for a prompt, without the agent's own attributes (ai_*) of the thing itself. */
	static String toPromptXML(Thing thing) {
		String xml = thing.toXML();
		// Only the first tag, up to its first '>', is edited, so the children keep their ai_
		// attributes. <t name="x" ai_needGenerate="true"> becomes <t name="x">.
		int end = xml.indexOf('>');
		return xml.substring(0, end).replaceAll("\\s+ai_[\\w.-]*=\"[^\"]*\"", "") + xml.substring(end);
	}
}
