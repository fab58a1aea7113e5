/*
 * Exercises ChatPanel end to end. Each UI test builds the panel from a thing in a fresh shell and
 * waits for its browser-based chat view to load. It then drives the panel by firing Selection
 * events on its buttons and reads the shown bubbles back with jQuery run in the page. A chat
 * server installed once for the class by SwtTest.useChatServer answers by echoing text, calling a
 * tool or rejecting a wrong key. The Runnable it returns puts the earlier setup back after all
 * tests. The static methods session, messages and answer are reached from the test XML by class
 * and method name. Two tests call ChatPanel code directly on panels that have no UI.
 */
package telbedor.swt.ai.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telbedor.SwtTest.waitUntil;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;
import org.xmeta.util.UtilString;

import telbedor.SwtTest;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.lang.ai.chat.Chatter;
import telbedor.swt.util.SwtTextUtils;
import telbedor.swt.xwidgets.ChatTextMessage;

/** ChatPanel made by its thing's create action, chatting with the stand-in chat server. */
public class ChatPanelTest {
	/**
	 * The expected labels of the send button, read through UtilString from language-keyed strings.
	 * While a chat runs the button shows STOP, otherwise SEND.
	 */
	static final String SEND = UtilString.getString("lang:d=发送(&amp;S)&en=Send(&amp;S)", null);
	static final String STOP = UtilString.getString("lang:d=停止(&amp;S)&en=Stop(&amp;S)", null);
	/**
	 * Set in start and run in stop; static because all tests share the server setup.
	 */
	static Runnable restore;
	Shell shell;

	/** The default chat service config's entry is pointed at the stand-in server. */
	@BeforeAll
	static void start() throws Exception {
		restore = SwtTest.useChatServer();
	}

	@AfterAll
	static void stop() {
		restore.run();
	}

	@AfterEach
	void close() {
		// JUnit makes a new instance for each test, so shell stays null in tests that never call
		// open.
		if (shell != null) {
			shell.dispose();
		}
	}

	/**
	 * Splices the extra attributes and child XML into a ChatPanel thing, creates it in a fresh
	 * shell and looks it up by its name 'panel' in the returned context. It waits up to 30 s for
	 * the page, because texts evaluates jQuery there and cannot run before the page loads.
	 */
	ChatPanel open(String attributes, String childs) throws Exception {
		shell = SwtTest.shell();
		ChatPanel panel = (ChatPanel) SwtTest.create(shell, SwtTest.thing("<ChatPanel name='panel' descriptors='telbedor.swt.ai.chat.ChatPanel' "
				+ attributes + ">" + childs + "</ChatPanel>")).get("panel");
		assertTrue(SwtTest.waitFor(panel.chatText::isLoaded, 30000), "page loaded");
		return panel;
	}

	/** The texts of the shown bubbles of one side (local or remote), joined by '|'. */
	static String texts(ChatPanel panel, String side, String part) {
		// Picks elements of class part inside chat-message elements of class side under #chatBody,
		// so an empty string means there is no such element. Two remote answers, for example, give
		// 'Echo: a|Echo: b'.
		return (String) panel.chatText.getBrowser().evaluate("return $('#chatBody .chat-message." + side + " ." + part
				+ "').map(function(){return $(this).text().trim();}).get().join('|');");
	}

	/**
	 * Fires Selection directly, so no real click or focus is needed. The parameter is Object
	 * because buttons read from actionContext come back untyped.
	 */
	static void click(Object button) {
		((Button) button).notifyListeners(SWT.Selection, new Event());
	}

	static void send(ChatPanel panel, String text) {
		SwtTextUtils.setText(panel.userText, text);
		click(panel.sendButton);
	}

	@Test
	void sendStreamsIntoOneBubbleAndStopEndsIt() throws Exception {
		ChatPanel panel = open("", "");
		send(panel, "hello there");
		// STOP right after the click shows that the listener starts the chat before any answer
		// arrives.
		assertEquals(STOP, panel.sendButton.getText());
		waitUntil(() -> "Echo: hello there".equals(texts(panel, "remote", "chat-content")) && SEND.equals(panel.sendButton.getText()));
		assertEquals("hello there", texts(panel, "local", "chat-content"));

		// Forty-one words make a long streamed answer, so the stop click lands while the second
		// bubble is still growing.
		send(panel, String.join(" ", Collections.nCopies(40, "word")) + " end");
		waitUntil(() -> texts(panel, "remote", "chat-content").contains("|Echo:"));
		click(panel.sendButton);
		assertEquals(SEND, panel.sendButton.getText());
		// The condition is never true, so this only pumps events for 800 ms, which lets any chunks
		// still in flight after the stop show up.
		SwtTest.waitFor(() -> false, 800);
		String answers = texts(panel, "remote", "chat-content");
		// Only two remote bubbles, and the second lacks the last word, so streaming ended at the
		// stop.
		assertEquals(2, answers.split("\\|").length);
		assertFalse(answers.endsWith("end"), answers);
		assertFalse(panel.chatting);
	}

	@Test
	void floatInputSendsAndItsButtonFollowsTheMainOne() throws Exception {
		ChatPanel panel = open("", "");
		// The float input button is reached through the action context, not through a field.
		click(panel.actionContext.get("floatInputButton"));
		assertTrue(panel.floatInputShell.isVisible());
		panel.floatUserText.setText("from float");
		click(panel.floatSendButton);
		assertEquals(STOP, panel.floatSendButton.getText());
		assertEquals(STOP, panel.sendButton.getText());
		waitUntil(() -> "Echo: from float".equals(texts(panel, "remote", "chat-content")) && SEND.equals(panel.floatSendButton.getText()));
		assertEquals("from float", texts(panel, "local", "chat-content"));
		assertEquals(SEND, panel.sendButton.getText());
	}

	/**
	 * Target of the panel's getChatSession action. It returns a Session thing whose getMessages
	 * action calls messages.
	 */
	public static Thing session(ActionContext ac) throws Exception {
		return SwtTest.thing("<Session><actions><JavaAction name='getMessages' className='" + ChatPanelTest.class.getName() + "' methodName='messages'/></actions></Session>");
	}

	/**
	 * Returns one system message followed by four user and assistant pairs, nine messages in all;
	 * the ActionContext is not used.
	 */
	public static List<ChatMessage> messages(ActionContext ac) {
		List<ChatMessage> list = new ArrayList<ChatMessage>(List.of(ChatMessage.newSystemMessage("be kind")));
		for (int i = 1; i <= 4; i++) {
			list.add(ChatMessage.newUserMessage("u" + i));
			list.add(ChatMessage.newAssistantMessage("a" + i));
		}
		return list;
	}

	@Test
	void sessionShowsTheRecentVisibleMessages() throws Exception {
		ChatPanel panel = open("", "<actions><JavaAction name='getChatSession' className='" + ChatPanelTest.class.getName() + "' methodName='session'/></actions>");
		// Only the last three pairs are shown, while the chatter still holds all nine messages as
		// prompts, with the system message kept invisible.
		waitUntil(() -> "a2|a3|a4".equals(texts(panel, "remote", "chat-content")));
		assertEquals("u2|u3|u4", texts(panel, "local", "chat-content"));
		assertEquals(9, panel.chatter.getPrompts().size());
		assertFalse(panel.chatter.getPrompts().get(0).getVisible());
	}

	/**
	 * Run action of the answer tool; the server's reply then reports its result, 42.
	 */
	public static Object answer(ActionContext ac) {
		return "42";
	}

	@Test
	void toolCallsShowWrongKeyShowsTheErrorEmptySendsNothing() throws Exception {
		ChatPanel panel = open("", "");
		Thing tools = SwtTest.thing("<ToolSet><Tool name='answer' function='{\"name\":\"answer\",\"parameters\":{\"type\":\"object\"}}'><actions>"
				+ "<JavaAction name='run' className='" + ChatPanelTest.class.getName() + "' methodName='answer'/></actions></Tool></ToolSet>");
		// Once the ToolSet is set, the reply names the tool that was called in a chat-tool
		// element.
		panel.setTools(tools);
		send(panel, "call answer {}");
		waitUntil(() -> "answer returned: 42".equals(texts(panel, "remote", "chat-content")) && SEND.equals(panel.sendButton.getText()));
		assertEquals("Tools: answer", texts(panel, "remote", "chat-tool"));

		// An entry with the key 'wrong' makes the server reject the request. The error lands in a
		// new remote bubble after the earlier one, hence the leading '|'.
		panel.setChatService(SwtTest.chatServiceEntry("wrong"));
		send(panel, "hi");
		waitUntil(() -> texts(panel, "remote", "chat-content").contains("|invalid_api_key - ") && SEND.equals(panel.sendButton.getText()));

		// Text of blanks only: the button never turns to STOP, and after a 300 ms pump no third
		// local bubble has appeared.
		send(panel, "  ");
		assertEquals(SEND, panel.sendButton.getText());
		SwtTest.waitFor(() -> false, 300);
		assertEquals("call answer {}|hi", texts(panel, "local", "chat-content"));
	}

	@Test
	void resetShowsThePromptsAgainAndAChosenServiceIsUsedAndSaved() throws Exception {
		// serviceButton='true' gives the panel a button for choosing the chat service.
		ChatPanel panel = open("serviceButton='true'", "");
		// The assistant prompt is shown as the first remote bubble and is shown again after reset.
		panel.setPrompts(List.of(ChatMessage.newAssistantMessage("Welcome")));
		send(panel, "hi");
		waitUntil(() -> "Welcome|Echo: hi".equals(texts(panel, "remote", "chat-content")) && SEND.equals(panel.sendButton.getText()));
		click(panel.actionContext.get("resetButton"));
		waitUntil(() -> "Welcome".equals(texts(panel, "remote", "chat-content")) && texts(panel, "local", "chat-content").isEmpty());

		Thing other = SwtTest.chatServiceEntry("sk-local");
		other.set("name", "other");
		other.set("label", "Other");
		// The new entry goes under the first group of the default chat service config. The finally
		// block removes it so that later tests see the group as it was.
		Thing group = ChatServiceUtil.getDefaultChatService().getChilds().get(0);
		group.addChild(other);
		try {
			Button serviceButton = (Button) panel.actionContext.get("serviceButton");
			// The click brings up the button's menu, whose items are then matched by label.
			click(serviceButton);
			for (MenuItem item : serviceButton.getMenu().getItems()) {
				if (item.getText().equals("Other")) {
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
			serviceButton.getMenu().setVisible(false);
			assertSame(other, panel.chatter.getChatService().getConfig());
			// Choosing a service is saved: the world's config.json must now hold the entry's path.
			String config = Files.readString(new File(World.getInstance().getPath(), "config.json").toPath());
			assertTrue(config.contains(other.getMetadata().getPath()), config);
			send(panel, "who");
			// The chat-user part of the new answer shows the label of the chosen service.
			waitUntil(() -> texts(panel, "remote", "chat-user").endsWith("|Other") && SEND.equals(panel.sendButton.getText()));
		} finally {
			group.removeChild(other);
		}
	}

	@SuppressWarnings("unchecked")
	static List<ChatMessage> collect(List<ChatMessage> messages, int minCount) throws Exception {
		Method method = ChatPanel.class.getDeclaredMethod("collectRecentMessages", List.class, int.class);
		method.setAccessible(true);
		return (List<ChatMessage>) method.invoke(new ChatPanel(null), messages, minCount);
	}

	@Test
	void recentMessagesGoBackToAUserMessageUpTo200() throws Exception {
		List<ChatMessage> list = messages(null);
		ChatMessage hidden = ChatMessage.newAssistantMessage("hidden");
		hidden.setVisible(false);
		// Inserted at index 6, before a3, so the list is s,u1,a1,u2,a2,u3,hidden,a3,u4,a4 and
		// indexes 5, 7, 8 and 9 are u3, a3, u4 and a4.
		list.add(6, hidden);
		// a4, u4 and a3 make 3; the hidden one is skipped and it goes on back to the user message u3
		assertEquals(List.of(list.get(5), list.get(7), list.get(8), list.get(9)), collect(list, 3));

		List<ChatMessage> many = new ArrayList<ChatMessage>(List.of(ChatMessage.newUserMessage("first")));
		for (int i = 0; i < 250; i++) {
			many.add(ChatMessage.newAssistantMessage("m" + i));
		}
		// A single user message followed by 250 assistant ones, with no other user message to stop
		// at. The result is 201 messages: the first user message, then the last 200, m50 to m249,
		// which start at many.get(51).
		List<ChatMessage> shown = collect(many, 6);
		assertEquals(201, shown.size());
		assertSame(many.get(0), shown.get(0));
		assertSame(many.get(51), shown.get(1));
	}

	@Test
	void setPromptsAddsAHiddenSystemMessageOnlyWhenThereIsNone() {
		// A panel with no UI and a Chatter set by hand, which is enough for setPrompts.
		ChatPanel panel = new ChatPanel(new Thing());
		panel.chatter = new Chatter(new Thing(), new ActionContext());
		List<ChatMessage> prompts = List.of(ChatMessage.newUserMessage("q"));
		// A single user prompt and no system message: a hidden system message is put in front,
		// which makes two.
		panel.setPrompts(prompts, false);
		assertEquals(2, panel.chatter.getPrompts().size());
		assertTrue(panel.chatter.getPrompts().get(0).isSystemMessage());
		assertFalse(panel.chatter.getPrompts().get(0).getVisible());

		ChatMessage system = ChatMessage.newSystemMessage("rules");
		// A list that already starts with a system message is kept as given, and that message
		// itself is made invisible.
		panel.setPrompts(List.of(system, prompts.get(0)), false);
		assertEquals(List.of(system, prompts.get(0)), panel.chatter.getPrompts());
		assertFalse(system.getVisible());
	}

	@Test
	void theCurrentBubbleIsReusedOnlyForTheSameRole() throws Exception {
		ChatPanel panel = open("", "");
		// showMessage leaves its bubble in chatTextMessage. getChatTextMessage returns that bubble
		// while the role matches, with case ignored ('USER' against 'user'), and makes a new one
		// when the role differs.
		panel.showMessage("user", "q");
		ChatTextMessage user = panel.chatTextMessage;
		assertSame(user, panel.getChatTextMessage("USER"));
		ChatTextMessage assistant = panel.getChatTextMessage("assistant");
		assertNotSame(user, assistant);
		assertEquals("assistant", assistant.getRole());
		assertSame(assistant, panel.getChatTextMessage("Assistant"));
		// Going back to user after assistant gives a new bubble, so only the current bubble is
		// reused.
		assertNotSame(user, panel.getChatTextMessage("user"));

		// the first streamed chunk after a send goes into one new assistant bubble
		ChatRequest request = new ChatRequest();
		// Feeds a chunk straight into the chatter's stream callback without any server call.
		panel.chatter.onStreamResult(null, request, new ChatResponse(null, request, ChatMessage.newAssistantMessage("Hi")), true);
		waitUntil(() -> texts(panel, "remote", "chat-content").endsWith("Hi"));
		// The empty assistant bubble made earlier stays empty and 'Hi' lands in a second remote
		// bubble, because the current bubble before the chunk was the user's.
		assertEquals("|Hi", texts(panel, "remote", "chat-content"));
	}
}
