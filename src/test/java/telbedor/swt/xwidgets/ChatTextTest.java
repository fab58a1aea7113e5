/*
 * Tests ChatText, a browser-based chat view. Messages written before the page loads wait in
 * htmlList and replay in order once it is ready. Chunks of one streamed request merge into a
 * single bubble. The tests also cover the message limit, clearing, errors, images, page-to-Java
 * sendMessage, and how getWebControlUrl serves pages. The helpers open the widget through its
 * thing, evaluate scripts, and join each message's text with "|".
 */
package telbedor.swt.xwidgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telbedor.SwtTest.waitUntil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.SwtTest;
import telbedor.lang.ai.TokenUsage;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.util.TelbeDorUtils;

public class ChatTextTest {
	Shell shell;
	ChatText chatText;

	/** Creates a ChatText through its thing, as a user's view would. */
	static ChatText open(Shell shell) {
		Thing thing = new Thing("telbedor.swt.xwidgets.ChatText");
		thing.set("name", "chat");
		// The thing's name is the key under which the created widget is returned.
		return (ChatText) SwtTest.create(shell, thing).get("chat");
	}

	ChatText openLoaded() {
		shell = SwtTest.shell();
		chatText = open(shell);
		assertTrue(SwtTest.waitFor(chatText::isLoaded, 30000), "page loaded");
		return chatText;
	}

	/** Runs a script that returns a value, on the UI thread. */
	static Object js(ChatText chatText, String script) {
		return chatText.getBrowser().evaluate(script);
	}

	static String texts(ChatText chatText) {
		// Gives the trimmed text of each message joined with "|", for example "one|two|three", or
		// "" when the page shows none.
		return (String) js(chatText, "return $('#chatBody .chat-content').map(function(){return $(this).text().trim();}).get().join('|');");
	}

	@AfterEach
	void close() {
		// The URL test opens no shell, so shell can be null here.
		if (shell != null) {
			shell.dispose();
		}
	}

	@Test
	void messagesBeforeReadyShowInOrder() {
		shell = SwtTest.shell();
		chatText = open(shell);
		// A small shell makes three messages overflow, so the scroll made on load becomes visible
		// as scrollY > 0.
		shell.setSize(300, 150);
		// The page is not loaded yet, so the three writes below are queued.
		assertFalse(chatText.isLoaded());
		chatText.addSystemMessage("one");
		chatText.addUserContent("me", "two", true);
		chatText.addChatResponse(false, null, "bot", "three");
		waitUntil(chatText::isLoaded);
		waitUntil(() -> "one|two|three".equals(texts(chatText)));
		// the load's scroll runs, and no write stays queued
		waitUntil(() -> ((Number) js(chatText, "return window.scrollY")).intValue() > 0);
		// No write is left in htmlList once the replay is done.
		assertTrue(chatText.htmlList.isEmpty());
	}

	@Test
	void queuedReplayKeepsAppendReplaceScriptOrder() {
		shell = SwtTest.shell();
		chatText = open(shell);
		chatText.addSystemMessage("old");
		chatText.clearMessages();
		chatText.addSystemMessage("new");
		// A queued script after the appends and the clear must see only "new", so it stores a
		// count of 1. JS numbers come back as Double.
		chatText.htmlList.add(new ChatText.Html("window.replayed = $('#chatBody .chat-message').length"));
		waitUntil(chatText::isLoaded);
		waitUntil(() -> "new".equals(texts(chatText)));
		assertEquals(1.0, js(chatText, "return window.replayed"));
	}

	static ChatService service(String label) {
		Thing config = new Thing();
		config.set("label", label);
		return new ChatService(config, new ActionContext()) {
			@Override
			protected Object doRequest(ChatRequest request, boolean stream, ChatListener listener) {
				// No request is ever sent; the service only gives the bubble its label "Bot".
				return null;
			}
		};
	}

	static ChatResponse chunk(ChatService service, ChatRequest request, String content, String reasoning) {
		ChatResponse response = new ChatResponse(service, request);
		response.setContent(content);
		response.setReasoningContent(reasoning);
		return response;
	}

	@Test
	void streamedChunksGoIntoOneBubble() {
		openLoaded();
		ChatService service = service("Bot");
		ChatRequest request = new ChatRequest();
		// The first chunk has reasoning only. Later chunks of the same request add to the same
		// ChatTextMessage: "Hel" and "lo **you**" become "Hello **you**".
		ChatTextMessage first = chatText.addChatResponse(false, chunk(service, request, null, "thinking"));
		chatText.addChatResponse(false, chunk(service, request, "Hel", null));
		ChatResponse last = chunk(service, request, "lo **you**", null);
		last.setUsage(new TokenUsage(3, 4, 7));
		assertSame(first, chatText.addChatResponse(false, last));
		assertSame(first, chatText.getChatTextMessage(request));
		// The markdown is rendered on the page, so the visible text is "Hello you".
		waitUntil(() -> "Hello you".equals(texts(chatText)));
		assertEquals(1.0, js(chatText, "return $('#chatBody .chat-message').length"));
		assertEquals("Bot", js(chatText, "return $('#chatBody .chat-user').text()"));
		assertEquals("thinking", js(chatText, "return $('#chatBody .chat-reasoning').text().trim()"));
		assertEquals("Tokens: prompt 3, completion 4, total 7", js(chatText, "return $('#chatBody .chat-usage').text()"));
		// The stored content keeps the markdown source, not the rendered text.
		assertEquals("Hello **you**", first.getContent());
	}

	@Test
	void errorsShowAsMessages() {
		openLoaded();
		chatText.addChatResponseError(new ChatResponseError(null, "401", "bad key"));
		chatText.addThrowable(new IllegalStateException("boom"));
		// An error shows as "code:message", and a throwable as its toString.
		waitUntil(() -> texts(chatText).startsWith("401:bad key|java.lang.IllegalStateException: boom"));
		assertEquals("系统-错误", js(chatText, "return $('#chatBody .chat-user:first').text()"));
	}

	@Test
	void the21stMessageRemovesTheOldest() {
		openLoaded();
		for (int i = 1; i <= 21; i++) {
			chatText.addSystemMessage("m" + i);
		}
		waitUntil(() -> texts(chatText).startsWith("m2|m3|") && texts(chatText).endsWith("|m21"));
		// The limit is 20 messages, so the 21st drops m1.
		assertEquals(20.0, js(chatText, "return $('#chatBody .chat-message').length"));
		// With a limit of 0, adding a message leaves the page empty, the new message included.
		chatText.setMaxChatTextMessage(0);
		chatText.addSystemMessage("gone");
		waitUntil(() -> "".equals(texts(chatText)));
	}

	@Test
	void clearMessagesEmptiesThePage() {
		openLoaded();
		chatText.addSystemMessage("a");
		chatText.addUserContent("me", "b", false);
		waitUntil(() -> "a|b".equals(texts(chatText)));
		chatText.clearMessages();
		waitUntil(() -> "".equals(js(chatText, "return $('#chatBody').html()")));
		chatText.addSystemMessage("c");
		// Messages added after a clear show up as usual.
		waitUntil(() -> "c".equals(texts(chatText)));
	}

	@Test
	void imagesShow() throws Exception {
		openLoaded();
		byte[] png = getClass().getClassLoader().getResourceAsStream("icons/bullet_go.png").readAllBytes();
		// Bytes are shown as a base64 PNG data URL, while a string is taken as a resource path.
		chatText.addImage(false, null, "painter", png);
		chatText.addImage(false, null, "painter", "icons/head/profesor_farsnworth.png");
		// The naturalWidth values of 16 and 32 show that both images actually decoded.
		waitUntil(() -> Boolean.TRUE.equals(js(chatText, "var i = $('#chatBody .chat-content img');"
				+ "return i.length == 2 && i[0].naturalWidth == 16 && i[1].naturalWidth == 32"
				+ " && i[0].src.indexOf('data:image/png;base64,') == 0")));
	}

	@Test
	void pageSendMessageReachesTheListenerAfterThePagesCall() {
		openLoaded();
		// a listener that writes to the view, as the example's does
		chatText.setListener(message -> chatText.addUserContent("page", message, true));
		long time = System.currentTimeMillis();
		js(chatText, "sendMessage('hi'); return true;");
		// sendMessage must return quickly, so the listener runs after the page's call returns
		// instead of blocking inside it.
		assertTrue(System.currentTimeMillis() - time < 5000);
		waitUntil(() -> "hi".equals(texts(chatText)));
	}

	@Test
	void webControlUrlIsTheUrlElseTheServedPage() throws Exception {
		Thing page = new Thing();
		page.set("url", "http://example.org/chat");
		// A url attribute is used as it is.
		assertEquals("http://example.org/chat", TelbeDorUtils.getWebControlUrl(page));
		String url = TelbeDorUtils.getWebControlUrl(World.getInstance().getThing("telbedor.swt.xwidgets.prototypes.ChatWeb"));
		assertTrue(url.matches("http://127\\.0\\.0\\.1:\\d+/telbedor/swt/xwidgets/prototypes/ChatWeb\\.html"), url);
		String root = url.substring(0, url.indexOf("/telbedor"));
		assertEquals(200, status(root + "/webjars/jquery/3.7.1/jquery.min.js"));
		assertEquals(404, status(root + "/no/such.html"));
		// Webjar files are served, while unknown paths and paths leaving the root with .. give
		// 404.
		assertEquals(404, status(root + "/../pom.xml"));
	}

	static int status(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// getResponseCode returns 404 without throwing; only reading the body of an error response
		// throws.
		return connection.getResponseCode();
	}
}
