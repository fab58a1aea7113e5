/*
 * Tests the previewer that shows a page in an SWT Browser and lets the page run actions through
 * the `_agent_action` browser function. Each test gets a fresh shell holding a previewer made by
 * the factory. The static helpers poll until a page has really loaded before they script it. The
 * agent helper gives an agent a new chat service built from SwtTest.chatServiceEntry, so its
 * replies come from that service's configuration. Tests cover edit-thing actions, host
 * confirmation, agent tools, going back to the chat page, address rules, the timestamp parameter
 * and handing an agent to a second previewer.
 */
package telbedor.swt.lang.ai.app;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;
import org.xmeta.util.UtilString;

import telbedor.SwtTest;
import telbedor.lang.ai.app.ChatAgent;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.lang.util.TelbeDorUtils;

public class BrowserChatAgentPreviewerTest {
	Shell shell;
	BrowserChatAgentPreviewer previewer;

	/** The test page's actions. */
	public static Object greet(ActionContext ac) {
		// For a name of Ann this gives "Hello Ann", which pageCallsEditThingActions reads back
		// through the page.
		return "Hello " + ac.get("name");
	}

	public static Object info(ActionContext ac) {
		// Map.of throws on a null value, so a call with no n fails here instead of giving a map.
		// The page receives the map as JSON text such as {"n":3}.
		return Map.of("n", ac.get("n"));
	}

	@BeforeEach
	void open() {
		shell = SwtTest.shell();
		shell.setLayout(new FillLayout());
		// The cast gives access to the browser field and the helper methods that the tests call
		// directly.
		previewer = (BrowserChatAgentPreviewer) new BrowserChatAgentPreviewerFactory().createPreviewer(shell, new ActionContext());
		shell.open();
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/** A fresh service of the stand-in server for the agent, with no listeners of earlier tests. */
	static ChatAgent agent(String path) throws Exception {
		ChatAgent agent = ChatAgent.getChatAgent(World.getInstance().getThing(path));
		Thing config = SwtTest.chatServiceEntry("sk-local");
		// Listeners left on the agent's old service by earlier tests are removed before the
		// service is replaced.
		ChatService old = agent.getChatService();
		old.getChatListeners().forEach(old::removeChatListener);
		agent.setChatService(config, ChatServiceUtil.createChatService(config, null));
		// After reset the request holds only the system message, which the bridge tests count as
		// one message.
		agent.reset();
		return agent;
	}

	static String pageUrl(String path) {
		return TelbeDorUtils.getWebControlUrl(World.getInstance().getThing(path));
	}

	static void load(BrowserChatAgentPreviewer p, String url) {
		p.loadUrl(url);
		// loadUrl appends a `_t=<digits>` parameter, so it is stripped before comparing. For
		// example, ".../AgentTestPage.html?a=1&_t=123" compares as ".../AgentTestPage.html?a=1".
		// The wait allows 10000 ms.
		assertTrue(SwtTest.waitFor(() -> url.equals(p.browser.getUrl().replaceAll("[?&]_t=\\d+$", "")) && ready(p.browser), 10000));
	}

	static boolean ready(Browser b) {
		try {
			// Comparing getUrl with location.href makes sure the script runs in the new page and
			// not in the one being left. Script errors during navigation land in the catch and
			// count as not ready, so waitFor keeps polling.
			return "complete".equals(b.evaluate("return document.readyState")) && b.getUrl().equals(b.evaluate("return location.href")) && Boolean.TRUE.equals(b.evaluate("return typeof window._agent_action === 'function'"));
		} catch (Exception e) {
			return false;
		}
	}

	static boolean onChat(Browser b) {
		// indexOf > 0 is enough because the name always follows the scheme and host, so it never
		// starts the URL.
		return ready(b) && Boolean.TRUE.equals(b.evaluate("return !!window.TelbeDorChatUI && location.href.indexOf('AgentTestPage') > 0"));
	}

	static String lastAnswer(ChatAgent agent) {
		var m = agent.getChatRequest().getMessages();
		ChatMessage last = m.get(m.size() - 1);
		// Null while the agent is still calling tools or has not answered yet, so
		// waitFor(lastAnswer != null) waits for the final text.
		return last.isAssistantMessage() && last.getToolCalls() == null ? last.getContent() : null;
	}

	@Test
	void pageCallsEditThingActions() {
		// The edit thing is set before loading because the page's actions are looked up on it.
		previewer.setEditThing(World.getInstance().getThing("tests.AgentTestPage"));
		load(previewer, pageUrl("tests.AgentTestPage"));
		assertEquals("Hello Ann", previewer.browser.evaluate("return _agent_action(JSON.stringify({action:'greet', params:{name:'Ann'}}))"));
		// A map result reaches the page as JSON text, while the string from greet comes back
		// unchanged.
		assertEquals("{\"n\":3}", previewer.browser.evaluate("return _agent_action(JSON.stringify({action:'info', params:{n:3}}))"));
	}

	@Test
	void pageOfAnotherHostAsksTheUserFirst() {
		// One-element arrays let the anonymous subclass count the questions and read an answer
		// that the test changes later.
		int[] asked = new int[1];
		boolean[] answer = { true };
		BrowserChatAgentPreviewer p = new BrowserChatAgentPreviewer(new Browser(shell, SWT.NONE), new ActionContext()) {
			protected boolean confirmUrlAllowed(String host, String actionName) {
				asked[0]++;
				return answer[0];
			}
		};
		p.setEditThing(World.getInstance().getThing("tests.AgentTestPage"));
		// 0.0.0.0 reaches this machine, but is neither loopback nor private
		// "localhost." reaches this machine, but is not a name of it that the rule knows
		load(p, pageUrl("tests.AgentTestPage").replace("127.0.0.1", "localhost."));
		assertEquals("Test page", p.browser.evaluate("return document.title"));
		String call = "return _agent_action(JSON.stringify({action:'greet', params:{name:'Bo'}}))";
		assertEquals("Hello Bo", p.browser.evaluate(call));
		// The second call gives the same result, yet asked stays at 1: the host is allowed after
		// the first yes and not asked about again.
		assertEquals("Hello Bo", p.browser.evaluate(call));
		assertEquals(1, asked[0]);

		answer[0] = false;
		// The new previewer wraps the same browser but has no remembered allowance, so it asks
		// again and gets no.
		p = new BrowserChatAgentPreviewer(p.browser, new ActionContext()) {
			protected boolean confirmUrlAllowed(String host, String actionName) {
				return answer[0];
			}
		};
		// Called straight from Java, a refused action comes back as a JSON object with an error
		// field rather than as an exception.
		assertTrue(String.valueOf(p.handleBrowserFunction(new Object[] { "{\"action\":\"greet\"}" })).startsWith("{\"error\":"));
	}

	@Test
	void agentDrivesThePreviewerWithItsTools() throws Exception {
		ChatAgent agent = agent("tests.TestAgent");
		// the factory's previewer gets the agent from setPreviewer and shows its edit thing
		agent.setPreviewer(previewer);
		assertSame(agent, previewer.getChatAgent());
		// setPreviewer loads the agent's edit-thing page; startsWith allows for the added
		// timestamp.
		assertTrue(SwtTest.waitFor(() -> previewer.browser.getUrl().startsWith(pageUrl("tests.AgentTestPage")) && ready(previewer.browser), 10000));
		// The request text names a tool and its JSON arguments; the final answer is the tool's
		// result after "<tool> returned: ".
		agent.request("call doPreviewerAction {\"name\":\"info\",\"params\":{\"x\":5}}");
		assertTrue(SwtTest.waitFor(() -> lastAnswer(agent) != null, 10000));
		// The page's own info action answers here, with got taken from x and n of 2, as
		// previewerActionResults also shows.
		assertEquals("doPreviewerAction returned: {\"got\":5,\"n\":2}", lastAnswer(agent));
		agent.request("call executeBrowserScript {\"script\":\"document.title\"}");
		assertTrue(SwtTest.waitFor(() -> "executeBrowserScript returned: Test page".equals(lastAnswer(agent)), 10000));
		String other = pageUrl("tests.AgentTestPage").replace("AgentTestPage", "OtherPage");
		agent.request("call loadUrl {\"url\":\"" + other + "\"}");
		assertTrue(SwtTest.waitFor(() -> previewer.browser.getUrl().startsWith(other + "?_t="), 10000));
		// The answer names the URL without the `_t` parameter that the browser's URL carries.
		assertTrue(SwtTest.waitFor(() -> ("loadUrl returned: Loading " + other).equals(lastAnswer(agent)), 10000));
	}

	@Test
	void backToChatByKeyAndMenu() {
		String chat = pageUrl("tests.AgentTestPage");
		load(previewer, chat);
		String other = chat.replace("AgentTestPage", "OtherPage");
		// Leave the chat page, so the key and the menu have somewhere to go back to.
		load(previewer, other);
		Event key = new Event();
		key.keyCode = 'h';
		key.character = 8;
		// Ctrl+Alt with keyCode 'h' is the key combination that sends the previewer back to the
		// chat page.
		key.stateMask = SWT.CTRL | SWT.ALT;
		previewer.browser.notifyListeners(SWT.KeyDown, key);
		assertTrue(SwtTest.waitFor(() -> onChat(previewer.browser), 10000));

		load(previewer, other);
		// MenuDetect builds the browser's context menu, which holds exactly one item on a non-chat
		// page.
		previewer.browser.notifyListeners(SWT.MenuDetect, new Event());
		MenuItem[] items = previewer.browser.getMenu().getItems();
		assertEquals(1, items.length);
		items[0].notifyListeners(SWT.Selection, new Event());
		assertTrue(SwtTest.waitFor(() -> onChat(previewer.browser), 10000));
		// Already on the chat page, backToChat reports false.
		assertFalse(previewer.backToChat());
	}

	@Test
	void localAndPrivateAddresses() {
		// File URLs, localhost, loopback addresses and the 10.x, 172.16–172.31 and 192.168.x
		// ranges all count as local.
		for (String url : new String[] { "file:/tmp/a.html", "http://localhost:8080/x", "http://127.0.0.1/", "http://[::1]:80/", "http://10.1.2.3/",
				"http://172.20.0.1/", "http://192.168.1.9:8080/" }) {
			assertTrue(previewer.isLocalUrl(url, previewer.extractHost(url)), url);
		}
		for (String url : new String[] { "https://example.com/", "http://8.8.8.8/", "http://172.32.0.1/", "http://10.example.com/" }) {
			assertFalse(previewer.isLocalUrl(url, previewer.extractHost(url)), url);
		}
		// A port after the address is ignored, while an octet above 255 makes the text no IP at
		// all.
		assertTrue(previewer.isPrivateIp("192.168.0.1:8080"));
		assertFalse(previewer.isPrivateIp("999.1.1.1"));
		// The host comes back without its port; the space later in the path does not stop the
		// parse.
		assertEquals("a.b", previewer.extractHost("http://a.b:81/x y"));
		assertNull(previewer.extractHost("not a url"));
		assertNull(previewer.extractHost(""));
	}

	@Test
	void loadUrlAddsTheTimestampOnce() {
		String url = pageUrl("tests.AgentTestPage") + "?a=1";
		load(previewer, url);
		String loaded = previewer.browser.getUrl();
		// The URL already has a query, so the timestamp is joined with & rather than ?.
		assertTrue(loaded.matches(".*\\?a=1&_t=\\d+$"), loaded);
		// Reloading a URL that already ends in `_t=<digits>` leaves it exactly as it is, with no
		// second timestamp.
		previewer.loadUrl(loaded);
		assertTrue(SwtTest.waitFor(() -> loaded.equals(previewer.browser.getUrl()) && ready(previewer.browser), 10000));
	}

	@Test
	void previewerActionResults() {
		load(previewer, pageUrl("tests.AgentTestPage"));
		assertEquals(Map.of("got", 7, "n", 2), previewer.doPreviewerAction("info", Map.of("x", 7)));
		// A non-map result such as "plain" passes through, and an action the page lacks gives
		// null.
		assertEquals("plain", previewer.doPreviewerAction("plain", null));
		assertNull(previewer.doPreviewerAction("missing", null));
	}

	@Test
	void aSecondPreviewerTakesTheAgent() {
		// TestAgent2 keeps its current service here, since only the previewer hand-over is
		// checked.
		ChatAgent agent = ChatAgent.getChatAgent(World.getInstance().getThing("tests.TestAgent2"));
		agent.setPreviewer(previewer);
		Shell shell2 = SwtTest.shell();
		shell2.setLayout(new FillLayout());
		try {
			// Giving the agent a second previewer makes the first one show the disabled text
			// checked below.
			agent.setPreviewer(new BrowserChatAgentPreviewerFactory().createPreviewer(shell2, new ActionContext()));
			// UtilString picks the text for the current language out of the lang: string.
			String text = UtilString.getString("lang:d=未启用&en=Not enabled", null);
			assertTrue(SwtTest.waitFor(() -> String.valueOf(previewer.browser.evaluate("return document.body ? document.body.innerText : ''")).startsWith(text), 10000));
			// The agent can still merge the previewer tools, and loadUrl is among the service's
			// tools afterwards.
			assertTrue(agent.mergePreviewerTools());
			assertNotNull(agent.getChatService().getToolThings().get("loadUrl"));
		} finally {
			// AfterEach disposes only the first shell, so the second one is disposed here.
			shell2.dispose();
		}
	}
}
