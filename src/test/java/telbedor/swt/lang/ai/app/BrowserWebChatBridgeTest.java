/*
 * Tests the bridge between the chat web page and the agents. The page's `_telbedorChat(action,
 * params)` function reaches BrowserWebChatBridge, and agent activity shows up in the page's
 * `events` array. In the setup, both test agents get the same previewer and the test waits until
 * the chat UI page is shown. chat() calls an action and turns JSON replies into maps and lists.
 * waitEvents polls the page's events until enough of them match. The tests cover the
 * ready/send/reset flow, stopping an answer, chat-service configs, several agents, and prompts,
 * tools, frame calls and UI actions.
 */
package telbedor.swt.lang.ai.app;

import static org.junit.jupiter.api.Assertions.*;
import static telbedor.swt.lang.ai.app.BrowserChatAgentPreviewerTest.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.SwtTest;
import telbedor.lang.ai.app.ChatAgent;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.lang.util.JacksonFormator;

@SuppressWarnings("unchecked")
public class BrowserWebChatBridgeTest {
	Shell shell;
	BrowserChatAgentPreviewer previewer;
	ChatAgent agent;
	ChatAgent agent2;

	@BeforeEach
	void open() throws Exception {
		shell = SwtTest.shell();
		shell.setLayout(new FillLayout());
		previewer = (BrowserChatAgentPreviewer) new BrowserChatAgentPreviewerFactory().createPreviewer(shell, new ActionContext());
		shell.open();
		agent = agent("tests.TestAgent");
		agent2 = agent("tests.TestAgent2");
		// the previewer gets the first agent and shows its edit thing, tests.AgentTestPage
		agent.setPreviewer(previewer);
		// With both agents on one previewer, the page offers two agents to choose from, as the
		// ready test counts.
		agent2.setPreviewer(previewer);
		assertTrue(SwtTest.waitFor(() -> onChat(previewer.browser), 10000));
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	Object chat(String action, String params) {
		// Both arguments are placed inside single-quoted JS strings, so params may hold double
		// quotes but no unescaped single quotes or backslashes.
		Object r = previewer.browser.evaluate("return _telbedorChat('" + action + "', '" + params + "')");
		// Only strings starting with [ or { are parsed. Other results, such as a plain string or a
		// number, come back unchanged.
		return r instanceof String && ((String) r).matches("[\\[{].*") ? JacksonFormator.parseObject((String) r) : r;
	}

	Map<String, Object> map(String action, String params) {
		return (Map<String, Object>) chat(action, params);
	}

	List<Map<String, Object>> events() {
		// The events are stringified because SWT's evaluate cannot return JS objects, only
		// strings, numbers, booleans and arrays of them.
		return (List<Map<String, Object>>) JacksonFormator.parseObject((String) previewer.browser.evaluate("return JSON.stringify(events)"));
	}

	/** Waits for the n-th event (from 1) that passes the test, and gives the events up to it. */
	List<Map<String, Object>> waitEvents(Predicate<Map<String, Object>> test, int n) {
		List<Map<String, Object>> got = new ArrayList<Map<String, Object>>();
		assertTrue(SwtTest.waitFor(() -> {
			// Each poll rebuilds the list from a fresh snapshot of the page's events. For example,
			// with type end and n=2 it returns every event up to the second turn's end.
			got.clear();
			int found = 0;
			for (Map<String, Object> e : events()) {
				got.add(e);
				if (test.test(e) && ++found == n) {
					return true;
				}
			}
			return false;
		}, 10000));
		return got;
	}

	static Predicate<Map<String, Object>> type(String type) {
		return e -> type.equals(e.get("type"));
	}

	static String lastContent(List<Map<String, Object>> events) {
		String content = null;
		for (Map<String, Object> e : events) {
			// Keeps the content of the last message event, or null when there is none.
			content = "message".equals(e.get("type")) ? (String) e.get("content") : content;
		}
		return content;
	}

	@Test
	void readySendResetAndMessages() {
		// ready returns the protocol version, the session, the current service, the agents and the
		// tools.
		Map<String, Object> ready = map("ready", "{}");
		assertEquals("1.0", ready.get("protocol"));
		assertEquals("tests.TestAgent", ((Map<String, Object>) ready.get("session")).get("path"));
		assertNotNull(ready.get("service"));
		assertEquals(2, ((List<Object>) ready.get("agents")).size());
		assertTrue(ready.get("tools").toString().contains("name=loadUrl"));
		// ready also registers the bridge as a listener on the agent's chat service, which is how
		// events reach the page.
		assertTrue(agent.getChatService().getChatListeners().stream().anyMatch(l -> l instanceof BrowserWebChatBridge));

		// send answers ok at once; the reply itself arrives only as events.
		assertEquals(Map.of("ok", true), map("send", "{\"content\":\"hello\"}"));
		List<Map<String, Object>> events = waitEvents(type("end"), 1);
		assertEquals("userMessage", events.get(0).get("type"));
		assertEquals("Echo: hello", lastContent(events));
		map("send", "{\"content\":\"again\"}");
		events = waitEvents(type("end"), 2);
		// only this turn's text, though the request's response holds both turns
		assertEquals("Echo: again", lastContent(events));
		// The request's response holds both turns joined together, while each turn's events carry
		// only their own text.
		assertEquals("Echo: helloEcho: again", agent.getChatRequest().getResponse().getContent());
		long seq = 0;
		for (Map<String, Object> e : events) {
			assertEquals("tests.TestAgent", e.get("agent"));
			// Every event is tagged with its agent and has a seq strictly greater than the one
			// before it.
			assertTrue(((Number) e.get("seq")).longValue() > seq);
			seq = ((Number) e.get("seq")).longValue();
		}

		List<Map<String, Object>> messages = (List<Map<String, Object>>) chat("getMessages", "{}");
		// The system message is left out of the list, so two turns give four roles.
		assertEquals(List.of("user", "assistant", "user", "assistant"), messages.stream().map(m -> m.get("role")).toList());
		// Content that is only whitespace is refused with an error.
		assertNotNull(map("send", "{\"content\":\" \"}").get("error"));

		assertEquals(Map.of("ok", true), map("reset", "{}"));
		waitEvents(type("reset"), 1);
		assertEquals(List.of(), chat("getMessages", "{}"));
		// Reset sends a reset event and empties the page's messages, but the request keeps its
		// system message.
		assertEquals(1, agent.getChatRequest().getMessages().size());
	}

	@Test
	void stopEndsARunningAnswer() {
		// A 200-word echo takes long enough to stream that stop can arrive while it is still
		// running.
		String text = "word ".repeat(200).trim();
		map("send", "{\"content\":\"" + text + "\"}");
		waitEvents(type("message"), 1);
		assertEquals(Map.of("ok", true), map("stop", "{}"));
		List<Map<String, Object>> events = waitEvents(type("end"), 1);
		// A shorter last content shows the answer was cut off before the full echo.
		assertTrue(lastContent(events).length() < ("Echo: " + text).length());
	}

	@Test
	void chatServiceSetup() {
		List<Map<String, Object>> services = (List<Map<String, Object>>) chat("getChatServices", "{}");
		// Exactly one service is marked current, and without a path getChatServiceConfig describes
		// that current service.
		assertEquals(1, services.stream().filter(s -> Boolean.TRUE.equals(s.get("current"))).count());
		String local = (String) services.get(0).get("path");
		assertEquals("sk-local", map("getChatServiceConfig", "{}").get("apiKey"));

		String added = (String) map("addChatServiceConfig", "{\"name\":\"my model!\",\"model\":\"x\"}").get("path");
		// A name becomes a path id with non-word characters turned into '-', so "my model!" gives
		// "my-model-". A repeated name adds "-2".
		assertTrue(added.endsWith("/@my-model-"), added);
		String added2 = (String) map("addChatServiceConfig", "{\"name\":\"my model!\"}").get("path");
		assertTrue(added2.endsWith("/@my-model--2"), added2);
		assertEquals(true, map("setChatServiceConfig", "{\"path\":\"" + added + "\",\"model\":\"y\"}").get("changed"));
		Map<String, Object> config = map("getChatServiceConfig", "{\"path\":\"" + added + "\"}");
		assertEquals("y", config.get("model"));
		// The label is taken from the id, not from the given name.
		assertEquals("my-model-", config.get("label"));
		// After two additions there are three services: the original one and the two added here.
		assertEquals(4, ((List<Object>) chat("getChatServices", "{}")).size() + 1);
		// A path that is not an added service config cannot be removed.
		assertNotNull(map("removeChatServiceConfig", "{\"path\":\"tests.TestAgent/@askConfirm\"}").get("error"));
		assertEquals(true, map("removeChatServiceConfig", "{\"path\":\"" + added + "\"}").get("ok"));
		assertEquals(true, map("removeChatServiceConfig", "{\"path\":\"" + added2 + "\"}").get("ok"));
		assertEquals(1, ((List<Object>) chat("getChatServices", "{}")).size());

		Thing session = agent.getSessionThing();
		try {
			// setChatService stores the path on the session thing and switches the agent to the
			// default "local" service.
			assertEquals(true, map("setChatService", "{\"path\":\"" + local + "\"}").get("ok"));
			assertEquals(local, session.getString("chatService"));
			assertSame(ChatServiceUtil.getDefaultChatService("local", null, null), agent.getChatService());
		} finally {
			// The finally block removes the attribute and saves the session, so later runs start
			// without a stored service.
			session.getAttributes().remove("chatService");
			session.save();
		}
	}

	@Test
	void severalAgents() {
		List<Map<String, Object>> agents = (List<Map<String, Object>>) chat("getAgents", "{}");
		assertEquals(List.of("tests.TestAgent", "tests.TestAgent2"), agents.stream().map(a -> a.get("id")).toList());
		// ready registers the bridge before the send to the second agent.
		map("ready", "{}");
		// The agent field routes the message to TestAgent2. Its events carry that id, and the
		// first agent's request stays at the system message alone.
		map("send", "{\"content\":\"hi two\",\"agent\":\"tests.TestAgent2\"}");
		List<Map<String, Object>> events = waitEvents(type("end"), 1);
		assertTrue(events.stream().allMatch(e -> "tests.TestAgent2".equals(e.get("agent"))));
		assertEquals("Echo: hi two", lastContent(events));
		assertEquals(2, agent2.getChatRequest().getMessages().size());
		assertEquals(1, agent.getChatRequest().getMessages().size());
	}

	@Test
	void promptUsageToolsFramesAndUiAction() {
		assertEquals("Be brief.", map("getSystemPrompt", "{}").get("content"));
		map("setSystemPrompt", "{\"content\":\"Be kind.\"}");
		assertEquals("Be kind.", agent.getChatRequest().getMessages().get(0).getContent());
		// The old prompt is restored on the agent so that later tests see "Be brief." again.
		agent.setSystemPrompt("Be brief.");
		assertTrue(chat("getTools", "{}").toString().contains("name=askConfirm"));
		// from Java: on WebKitGTK the page waits for its own call, so that call can't run scripts in it
		BrowserWebChatBridge bridge = new BrowserWebChatBridge(previewer.browser, new ActionContext(), previewer, null);
		// An argument that is not JSON gives null.
		assertNull(bridge.handle(new Object[] { "frameGetUrl" }));
		previewer.browser.evaluate("window.TelbeDorFrame = { getUrl: function () { return 'u'; } };");
		// frameGetUrl calls the page's TelbeDorFrame.getUrl and returns what that function
		// returns.
		assertEquals("u", bridge.handle(new Object[] { "{\"action\":\"frameGetUrl\"}" }));

		map("ready", "{}");
		// In Java, \\\\\" is \\" in the JS literal, which JS reads as \". The JSON content is
		// therefore call askConfirm {"question":"Go?"}.
		map("send", "{\"content\":\"call askConfirm {\\\\\"question\\\\\":\\\\\"Go?\\\\\"}\"}");
		// The tool's question reaches the page as a ui event with op confirm, the question as its
		// arguments and a uiId to answer with.
		Map<String, Object> ui = waitEvents(type("ui"), 1).stream().filter(type("ui")).findFirst().get();
		assertEquals("confirm", ui.get("op"));
		assertEquals(List.of("Go?"), ui.get("args"));
		// An unknown uiId is refused with ok false.
		assertEquals(false, map("uiAction", "{\"uiId\":\"nope\"}").get("ok"));
		// Answering the right uiId with true lets the waiting tool finish and the agent reply with
		// its result.
		assertEquals(true, map("uiAction", "{\"uiId\":\"" + ui.get("uiId") + "\",\"value\":true}").get("ok"));
		assertEquals("askConfirm returned: The user said yes", lastContent(waitEvents(type("end"), 1)));
		List<Map<String, Object>> messages = (List<Map<String, Object>>) chat("getMessages", "{}");
		// The UI events are kept on the assistant message at index 1, after the user's message.
		assertEquals("confirm", ((List<Map<String, Object>>) messages.get(1).get("uiEvents")).get(0).get("op"));
		assertTrue(((Number) map("getUsage", "{}").get("totalTokens")).intValue() > 0);
	}
}
