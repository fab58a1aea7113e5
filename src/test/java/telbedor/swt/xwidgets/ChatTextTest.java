package telbedor.swt.xwidgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.SwtTest;

public class ChatTextTest {
	Shell shell;
	ChatText chatText;

	/** Creates a ChatText through its thing, as a user's view would. */
	static ChatText open(Shell shell) {
		Thing thing = new Thing("telbedor.swt.xwidgets.ChatText");
		thing.set("name", "chat");
		ActionContext ac = new ActionContext();
		ac.put("parent", shell);
		thing.doAction("create", ac);
		shell.setLayout(new FillLayout());
		shell.layout();
		shell.open();
		return (ChatText) ac.get("chat");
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

	static void waitUntil(BooleanSupplier condition) {
		assertTrue(SwtTest.waitFor(condition, 10000));
	}

	static String texts(ChatText chatText) {
		return (String) js(chatText, "return $('#chatBody .chat-content').map(function(){return $(this).text().trim();}).get().join('|');");
	}

	@AfterEach
	void close() {
		if (shell != null) {
			shell.dispose();
		}
	}

	@Test
	void messagesBeforeReadyShowInOrder() {
		shell = SwtTest.shell();
		chatText = open(shell);
		assertFalse(chatText.isLoaded());
		chatText.addSystemMessage("one");
		chatText.addUserContent("me", "two", true);
		chatText.addChatResponse(false, null, "bot", "three");
		waitUntil(chatText::isLoaded);
		waitUntil(() -> "one|two|three".equals(texts(chatText)));
	}

	@Test
	void queuedReplayKeepsAppendReplaceScriptOrder() {
		shell = SwtTest.shell();
		chatText = open(shell);
		chatText.addSystemMessage("old");
		chatText.clearMessages();
		chatText.addSystemMessage("new");
		chatText.htmlList.add(new ChatText.Html("window.replayed = $('#chatBody .chat-message').length"));
		waitUntil(chatText::isLoaded);
		waitUntil(() -> "new".equals(texts(chatText)));
		assertEquals(1.0, js(chatText, "return window.replayed"));
	}
}
