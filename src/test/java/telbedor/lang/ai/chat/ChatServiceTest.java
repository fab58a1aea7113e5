/*
 * Tests ChatService, its JSON and completion services, Chatter and ChatServiceAdapter against the
 * SwtTest chat server. That server answers "Echo: " plus the last user message, streamed word by
 * word, and turns "call weather {json}" into a call of the weather tool. Three pieces of static
 * state are shared across tests. toolRuns lists the cities the weather tool ran for, events keeps
 * the variables of each Chatter action under the action's name, and toolGate holds back a tool
 * call for the city "wait". The nested Recorder is a ChatListener that records chunks and event
 * names. Most tests call request or requestStream synchronously and then check the messages the
 * ChatRequest has gathered.
 */
package telbedor.lang.ai.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telbedor.SwtTest.chatServiceEntry;
import static telbedor.SwtTest.thing;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.ai.DefaultJsonChatService;

/** The chat services, Chatter and the adapter against the stand-in chat server. */
public class ChatServiceTest {
	/**
	 * Written by the tool's run action, which may be on a request thread rather than the test
	 * thread.
	 */
	static final List<String> toolRuns = new CopyOnWriteArrayList<String>();
	/**
	 * Keyed by action name, so a later event of the same name replaces the earlier map. Tests
	 * clear the map before relying on it.
	 */
	static final Map<String, Map<String, Object>> events = new ConcurrentHashMap<String, Map<String, Object>>();
	/** The weather tool for the city "wait" waits on it. */
	static final CountDownLatch toolGate = new CountDownLatch(1);

	static ChatService service(String key) throws Exception {
		// The entry points at the SwtTest chat server. The key "wrong" makes the server answer
		// invalid_api_key.
		return new DefaultJsonChatService(chatServiceEntry(key), new ActionContext());
	}

	static Thing tools() throws Exception {
		// One tool, weather, whose JSON schema takes a string city. Its run action is the static
		// weather method of this class, reached through className and methodName.
		return thing("<ToolSet><Group><Tool name='weather' function='{\"name\":\"weather\",\"description\":\"Weather of a city\","
				+ "\"parameters\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}'>"
				+ "<actions><JavaAction name='run' className='" + ChatServiceTest.class.getName() + "' methodName='weather'/></actions>"
				+ "</Tool></Group></ToolSet>");
	}

	/** The weather tool's run action. */
	public static Object weather(ActionContext ac) throws InterruptedException {
		// The action context carries the request and each argument from the call's JSON, so city
		// comes straight from the model's arguments.
		assertNotNull(ac.get("request"));
		toolRuns.add((String) ac.get("city"));
		// Only the city "wait" blocks. toolGate opens once, in
		// aStopWhileAToolWaitsLeavesTheNextRequestValid, and stays open, so any later "wait" call
		// returns at once.
		if ("wait".equals(ac.get("city"))) {
			toolGate.await();
		}
		// This list becomes the tool message's content: for Oslo it is ["Oslo","sunny"].
		return List.of(ac.get("city"), "sunny");
	}

	/** Chatter event actions: each records its variables under its name. */
	public static void onStreamResult(ActionContext ac) {
		// Only the final call is recorded, so the map holds the finished response rather than a
		// partial chunk.
		if (Boolean.TRUE.equals(ac.get("end"))) {
			record("onStreamResult", ac, "request", "result", "end", "response");
		}
	}

	public static void onStreamRequestFinished(ActionContext ac) {
		record("onStreamRequestFinished", ac, "request");
	}

	public static void onError(ActionContext ac) {
		record("onError", ac, "code", "msg");
	}

	static void record(String name, ActionContext ac, String... vars) {
		// Each event gets a new map, so variables from an earlier event of the same name never
		// linger.
		Map<String, Object> map = new ConcurrentHashMap<String, Object>();
		for (String var : vars) {
			map.put(var, ac.get(var));
		}
		events.put(name, map);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 10 ms for up to 10 seconds, then asserts once more, so a condition that
		// turns true right at the deadline still passes.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Records the events of a request. */
	static class Recorder implements ChatListener {
		final List<String> chunks = new CopyOnWriteArrayList<String>();
		final List<String> names = new CopyOnWriteArrayList<String>();
		/**
		 * Answer of onToolCalls; false makes the service stop before the tool runs.
		 */
		boolean allowTools = true;
		ChatResponseError error;
		Exception exception;
		/**
		 * Counts onStreamRequestFinished calls; tests expect 0 or 1. error and exception keep only
		 * the latest one.
		 */
		volatile int finished;

		@Override
		public void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end) {
			// Calls whose response has no content add no chunk.
			if (response.getContent() != null) {
				chunks.add(response.getContent());
			}
			// A usage on the request's response before the turn ends would be left over from an
			// earlier turn, so it is logged as a name that tests never expect.
			if (!end && request.getResponse().getUsage() != null) {
				names.add("usage before the turn's end");
			}
			if (end) {
				names.add("end");
			}
		}

		@Override
		public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
			finished++;
		}

		@Override
		public void onException(ChatService chatService, ChatRequest request, Exception e) {
			exception = e;
		}

		@Override
		public void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
			this.error = error;
		}

		@Override
		public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
			// Logs the function name of the first tool call only.
			names.add("toolCalls:" + response.getChoices().get(0).getToolCalls().get(0).getFunction().getName());
			return allowTools;
		}

		@Override
		public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {
			// The tool message's content is the tool's result as JSON.
			names.add("executed:" + toolMessage.getContent());
		}
	}

	@Test
	void streamedAnswerArrivesInChunksAndTheResponseHoldsBothTurns() throws Exception {
		ChatService service = service("sk-local");
		ChatRequest request = new ChatRequest();
		request.addMessage(ChatMessage.newSystemMessage("be brief"));
		request.addMessage(ChatMessage.newUserMessage("hello there world"));
		Recorder recorder = new Recorder();
		ChatResponse response = service.requestStream(request, recorder);
		// The server streams the echo a word at a time, with the trailing space kept on each word.
		assertEquals(List.of("Echo: ", "hello ", "there ", "world"), recorder.chunks);
		assertEquals(List.of("end"), recorder.names);
		assertEquals(1, recorder.finished);
		// requestStream returns the same response that the request keeps.
		assertEquals(request.getResponse(), response);
		assertEquals("Echo: hello there world", response.getChoices().get(0).getContent());
		assertNotNull(response.getUsage());

		request.addMessage(ChatMessage.newUserMessage("again"));
		recorder.names.clear();
		service.requestStream(request, recorder);
		// the first turn's usage is not the second's
		assertEquals(List.of("end"), recorder.names);
		// The request's response content joins both turns, "Echo: hello there world" and then
		// "Echo: again", while choices[0] holds only the latest turn.
		assertEquals("Echo: hello there worldEcho: again", request.getResponse().getContent());
		assertEquals("Echo: again", request.getResponse().getChoices().get(0).getContent());
		// system, user, assistant, user, assistant: the request carries the whole conversation
		assertEquals(5, request.getMessages().size());
		assertTrue(request.getMessages().get(4).isAssistantMessage());
		// The usage lands on the stored assistant message.
		assertNotNull(request.getMessages().get(4).getUsage());
	}

	@Test
	void toolCallRunsTheToolThingAndTheAnswerUsesItsResult() throws Exception {
		// The same tool round trip is checked once streamed and once not.
		for (boolean stream : new boolean[] { true, false }) {
			toolRuns.clear();
			ChatService service = service("sk-local");
			service.setTools(tools());
			ChatRequest request = new ChatRequest();
			request.addMessage(ChatMessage.newUserMessage("call weather {\"city\":\"Oslo\"}"));
			Recorder recorder = new Recorder();
			ChatResponse response = stream ? service.requestStream(request, recorder) : service.request(request, recorder);
			assertEquals(List.of("Oslo"), toolRuns);
			String result = "[\"Oslo\",\"sunny\"]";
			assertEquals("weather returned: " + result, response.getChoices().get(0).getContent());
			assertEquals("toolCalls:weather", recorder.names.get(0));
			assertEquals("executed:" + result, recorder.names.get(1));
			// user, assistant with the tool call, tool, assistant
			List<ChatMessage> messages = request.getMessages();
			assertEquals(4, messages.size());
			assertEquals("{\"city\":\"Oslo\"}", messages.get(1).getToolCalls().get(0).getFunction().getArguments());
			// The tool message answers the call by its id.
			assertEquals(messages.get(1).getToolCalls().get(0).getId(), messages.get(2).getToolCallId());
			assertTrue(messages.get(2).isToolMessage());
		}
	}

	@Test
	void onToolCallsFalseStopsBeforeTheToolRuns() throws Exception {
		toolRuns.clear();
		ChatService service = service("sk-local");
		service.setTools(tools());
		ChatRequest request = new ChatRequest();
		request.addMessage(ChatMessage.newUserMessage("call weather {\"city\":\"Rome\"}"));
		Recorder recorder = new Recorder();
		recorder.allowTools = false;
		Recorder added = new Recorder();
		service.addChatListener(added);
		service.requestStream(request, recorder);
		assertTrue(toolRuns.isEmpty());
		assertEquals(List.of("toolCalls:weather"), recorder.names);
		// A listener added to the service sees the tool call as well as the one passed to the
		// request.
		assertEquals(List.of("toolCalls:weather"), added.names);
		// Only the user message and the assistant's tool call remain; no tool message is added.
		assertEquals(2, request.getMessages().size());
	}

	@Test
	void errorsOfTheServerReachOnError() throws Exception {
		Recorder recorder = new Recorder();
		ChatRequest request = new ChatRequest();
		request.addMessage(ChatMessage.newUserMessage("hi"));
		// On a server error, request returns null and the error reaches the listener.
		assertNull(service("wrong").request(request, recorder));
		assertEquals("invalid_api_key", recorder.error.getId());
		assertEquals("Incorrect API key provided.", recorder.error.getMessage());

		Thing noModel = chatServiceEntry("sk-local");
		// An empty model makes the server answer missing_model.
		noModel.set("model", "");
		new DefaultJsonChatService(noModel, null).requestStream(request, recorder);
		assertEquals("missing_model", recorder.error.getId());
		// onError ends the turn: no onStreamRequestFinished after it
		assertEquals(0, recorder.finished);
		// Failed turns add no message, so only the first "hi" remains.
		assertEquals(1, request.getMessages().size());

		// a socket error reaches onException as itself, with a message
		Thing noServer = chatServiceEntry("sk-local");
		noServer.set("url", "http://localhost:1/v1/chat/completions");
		new DefaultJsonChatService(noServer, null).requestStream(request, recorder);
		// Nothing answers on that port, so the connection is refused.
		assertTrue(recorder.exception instanceof java.net.ConnectException, String.valueOf(recorder.exception));
		assertTrue(recorder.exception.getMessage().contains("localhost:1"));
		assertEquals(0, recorder.finished);
	}

	@Test
	void abortEndsAStreamWithNoFurtherChunks() throws Exception {
		ChatService service = service("sk-local");
		ChatRequest request = new ChatRequest();
		// About 200 words give a long stream, leaving time to abort partway through.
		request.addMessage(ChatMessage.newUserMessage("word ".repeat(200)));
		Recorder recorder = new Recorder();
		Thread thread = new Thread(() -> service.requestStream(request, recorder));
		thread.start();
		waitFor(() -> recorder.chunks.size() >= 3);
		// Aborted from the test thread while the request thread streams.
		request.abort();
		thread.join(5000);
		assertFalse(thread.isAlive());
		int count = recorder.chunks.size();
		Thread.sleep(200);
		assertEquals(count, recorder.chunks.size());
		// The chunk count stays frozen after the abort, at well under the roughly 200 chunks of a
		// full answer.
		assertTrue(count < 50);
		// An aborted stream still reports its finish once but never an end chunk.
		assertEquals(1, recorder.finished);
		assertFalse(recorder.names.contains("end"));

		// the same conversation goes on after an abort
		request.addMessage(ChatMessage.newUserMessage("next"));
		// A null listener is allowed.
		service.request(request, null);
		assertEquals("Echo: next", request.getResponse().getChoices().get(0).getContent());

		// a stop right after a start, before its thread asks the server, ends that run
		service.start(request, "later", false, null);
		request.abort();
		Thread.sleep(300);
		// After the abort, no answer follows "later" even 300 ms on.
		assertEquals("later", request.getMessages().get(request.getMessages().size() - 1).getContent());
	}

	@Test
	void aStopIsFinalAndANewSendFirstEndsTheRunningAnswer() throws Exception {
		CountDownLatch answered = new CountDownLatch(1);
		List<Thread> slowRuns = new CopyOnWriteArrayList<Thread>();
		// The service answers "Re: " plus the last message without any server. Runs for messages
		// starting with "slow" block until the first answer arrives.
		ChatService service = new ChatService(new Thing(), null) {
			@Override
			protected Object doRequest(ChatRequest request, boolean stream, ChatListener listener) throws Exception {
				String last = request.getMessages().get(request.getMessages().size() - 1).getContent();
				if (last.startsWith("slow")) {
					// an ended run wakes only after the next answer, and answers late
					slowRuns.add(Thread.currentThread());
					answered.await();
				}
				ChatResponse answer = new ChatResponse(this, request, ChatMessage.newAssistantMessage("Re: " + last));
				// Reports the whole answer as one final chunk.
				fireStreamResult(request, listener, answer, true);
				// The first answer opens the latch once for every blocked slow run.
				answered.countDown();
				return answer;
			}
		};
		Recorder recorder = new Recorder();
		service.addChatListener(recorder);
		Chatter chatter = new Chatter(new Thing(), new ActionContext());
		chatter.setChatService(service);
		chatter.requestStream("slow 1");
		waitFor(() -> slowRuns.size() == 1);
		// True because a run is still going. In chatterReportsToItsThingsActions, the same call
		// gives false once the run has ended.
		assertTrue(chatter.stopStream());
		long time = System.currentTimeMillis();
		// Sending ends the running answer before starting a new one.
		chatter.requestStream("slow 2");
		// the send does not wait for the stopped run
		assertTrue(System.currentTimeMillis() - time < 1000);
		waitFor(() -> slowRuns.size() == 2);
		// This answer releases both slow runs, which then answer late.
		chatter.requestStream("next");
		for (Thread thread : slowRuns) {
			thread.join(5000);
		}
		// the ended runs report nothing, not even their end, as newer runs have begun
		waitFor(() -> recorder.finished == 1);
		List<String> contents = chatter.getChatRequest().getMessages().stream().map(ChatMessage::getContent).toList();
		// The late answers of the two ended runs are never added; only "next" gets its reply.
		assertEquals(List.of("slow 1", "slow 2", "next", "Re: next"), contents);
		assertEquals(List.of("Re: next"), recorder.chunks);
	}

	@Test
	void aStopWhileAToolWaitsLeavesTheNextRequestValid() throws Exception {
		ChatService service = service("sk-local");
		service.setTools(tools());
		ChatRequest request = new ChatRequest();
		// Streams a tool call whose tool blocks on toolGate.
		service.start(request, "call weather {\"city\":\"wait\"}", true, null);
		waitFor(() -> toolRuns.contains("wait"));
		request.abort();
		// the tool still waits while the next message goes out
		request.addMessage(ChatMessage.newUserMessage("Next"));
		Recorder recorder = new Recorder();
		service.request(request, recorder);
		toolGate.countDown();
		assertNull(recorder.error);
		assertEquals("Echo: Next", request.getResponse().getChoices().get(0).getContent());
		// The tool call at index 1 already has its reply at index 2, although the tool had not
		// returned, so the server sees every call answered and accepts "Next".
		assertEquals(request.getMessages().get(1).getToolCalls().get(0).getId(), request.getMessages().get(2).getToolCallId());
	}

	@Test
	void chatterReportsToItsThingsActions() throws Exception {
		String cls = ChatServiceTest.class.getName();
		// Each action names only this class; the static methods of the same names here fill
		// events.
		Thing thing = thing("<Chatter name='chatter' descriptors='telbedor.lang.ai.chat.Chatter'><actions>"
				+ "<JavaAction name='onStreamResult' className='" + cls + "'/>"
				+ "<JavaAction name='onStreamRequestFinished' className='" + cls + "'/>"
				+ "<JavaAction name='onError' className='" + cls + "'/></actions></Chatter>");
		ActionContext ac = new ActionContext();
		Chatter chatter = (Chatter) thing.doAction("create", ac);
		// create returns the Chatter and also puts it into the context under the thing's name.
		assertEquals(chatter, ac.get("chatter"));
		// The system prompt is sent but not echoed, so the answer below is "Echo: hi".
		chatter.setPrompts(List.of(ChatMessage.newSystemMessage("hidden")));
		chatter.setChatService(service("sk-local"));
		events.clear();
		chatter.requestStream("hi");
		waitFor(() -> events.containsKey("onStreamRequestFinished"));
		Map<String, Object> result = events.get("onStreamResult");
		assertEquals(chatter.getChatRequest(), result.get("request"));
		assertEquals(true, result.get("end"));
		assertTrue(result.get("result") instanceof ChatMessage);
		assertTrue(result.get("response") instanceof ChatResponse);
		assertEquals(chatter.getChatRequest(), events.get("onStreamRequestFinished").get("request"));
		assertEquals("Echo: hi", chatter.getChatRequest().getResponse().getContent());
		assertFalse(chatter.stopStream());

		chatter.setChatService(service("wrong"));
		// request reports the server error to the onError action as code and msg.
		chatter.request("hi");
		waitFor(() -> events.containsKey("onError"));
		assertEquals("invalid_api_key", events.get("onError").get("code"));
		assertEquals("Incorrect API key provided.", events.get("onError").get("msg"));
	}

	@Test
	void adapterPicksItsChatServiceElseTheFirstEnabledGroupsFirstEntry() throws Exception {
		// Groups: "off" is disabled, "empty" has no entries, and "on" lists b, then c.
		Thing adapter = thing("<ChatServiceAdapter descriptors='telbedor.lang.ai.chat.ChatServiceAdapter'>"
				+ "<ChatService name='off' disable='true'><DefaultJsonChatService name='a'/></ChatService>"
				+ "<ChatService name='empty'/>"
				+ "<ChatService name='on'><DefaultJsonChatService name='b' descriptors='telbedor.ai.DefaultJsonChatService'/>"
				+ "<DefaultJsonChatService name='c'/></ChatService></ChatServiceAdapter>");
		ActionContext ac = new ActionContext();
		// The disabled and empty groups are skipped, so b, the first entry of "on", is chosen.
		assertEquals("b", ((Thing) adapter.doAction("getChatService", ac)).getMetadata().getName());
		ChatService service = (ChatService) adapter.doAction("create", ac);
		assertEquals("b", service.getConfig().getMetadata().getName());

		String local = "telbedor.lang.ai.chat.DefaultChatServices/@ChatServices/@local";
		// An explicit chatService path overrides the search through the groups.
		adapter.set("chatService", local);
		assertEquals(World.getInstance().getThing(local), adapter.doAction("getChatService", ac));
		// the default config points at the stand-in server's default address
		Thing root = ChatServiceUtil.getDefaultChatService();
		assertEquals(World.getInstance().getThing(local), root.doAction("getChatService", ac));
		assertEquals("http://localhost:8765/v1/chat/completions", World.getInstance().getThing(local).getString("url"));
		// The service made for "local" is cached, so a second call gives the same object.
		ChatService cached = ChatServiceUtil.getDefaultChatService("local", null, ac);
		assertEquals(cached, ChatServiceUtil.getDefaultChatService("local", null, ac));
		// Asking for type completion gives null for this entry.
		assertNull(ChatServiceUtil.getDefaultChatService("local", "completion", ac));
	}

	@Test
	void completionChatServiceAnswersThroughCompletions() throws Exception {
		Thing entry = chatServiceEntry("sk-local");
		// Removing "/chat" from the path turns the chat completions address into the plain
		// completions one.
		entry.set("url", entry.getString("url").replace("/chat", ""));
		entry.set("type", "completion");
		// createChatService uses the entry's type to build a completion service.
		ChatService service = ChatServiceUtil.createChatService(entry, new ActionContext());
		ChatRequest request = new ChatRequest();
		request.addMessage(ChatMessage.newSystemMessage("be brief"));
		request.addMessage(ChatMessage.newUserMessage("what is up"));
		Recorder recorder = new Recorder();
		ChatResponse response = service.requestStream(request, recorder);
		assertEquals("Echo: what is up", response.getContent());
		// The answer arrives as a single chunk.
		assertEquals(List.of("Echo: what is up"), recorder.chunks);
		assertEquals(List.of("end"), recorder.names);
		// The assistant's answer is appended after the system and user messages.
		assertEquals(3, request.getMessages().size());

		entry.set("apiKey", "wrong");
		service.request(request, recorder);
		assertEquals("invalid_api_key", recorder.error.getId());
	}
}
