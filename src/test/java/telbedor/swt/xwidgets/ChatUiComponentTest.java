/*
 * Drives real chat bubbles in a browser inside an SWT shell, checking how each UIComponent made by
 * a ChatTextMessage renders and how its answers come back. Each test gets a fresh shell, a loaded
 * chat page and one bot response to hang components on, and the shell is disposed after the test.
 * Java calls render asynchronously, so every check first polls the page through small jQuery
 * scripts run by js. Clicks go through the DOM so the page's own handlers fire, and callbacks are
 * read through AtomicReferences once they are set.
 */
package telbedor.swt.xwidgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telbedor.SwtTest;
import telbedor.lang.ui.FormConfig;
import telbedor.lang.ui.FormField;
import telbedor.lang.ui.SelectOption;
import telbedor.lang.ui.UIComponent;
import telbedor.swt.browser.BrowserCallback;
import telbedor.swt.browser.BrowserUtils;

/** SwtBrowserComponents created through a ChatTextMessage as their factory. */
public class ChatUiComponentTest {
	Shell shell;
	ChatText chatText;
	ChatTextMessage message;

	@BeforeEach
	void open() {
		shell = SwtTest.shell();
		chatText = ChatTextTest.open(shell);
		// Components are only created after the page reports loaded, because they are rendered
		// into the bubble's element; the wait gives up after 30000.
		assertTrue(SwtTest.waitFor(chatText::isLoaded, 30000), "page loaded");
		message = chatText.addChatResponse(false, null, "bot", "answer");
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	Object js(String script) {
		return ChatTextTest.js(chatText, script);
	}

	String html(UIComponent c) {
		// A missing element makes html() return undefined, so the fallback to an empty string
		// keeps the cast and later contains calls working while the test polls.
		return (String) js("return $('#" + c.getId() + "').html() || ''");
	}

	void waitFor(String condition) {
		// The double negation turns any truthy value, such as a nonzero jQuery length, into true;
		// a length of 0 gives false and the poll goes on.
		SwtTest.waitUntil(() -> Boolean.TRUE.equals(js("return !!(" + condition + ")")));
	}

	/** Waits until the selector exists, then clicks it as a user would. */
	void click(String selector) {
		waitFor("$('" + selector + "').length");
		js("$('" + selector + "')[0].click(); return true;");
	}

	static <T> T answer(AtomicReference<T> ref) {
		// Blocks until the callback has stored its answer, so a callback that never fires shows up
		// as a hang in waitUntil rather than a null.
		SwtTest.waitUntil(() -> ref.get() != null);
		return ref.get();
	}

	@Test
	void renderCallsShowInTheBubble() {
		UIComponent c = message.createUIComponent(null);
		// New components appear inside the message's element whose id is the message id plus
		// "_ui".
		waitFor("$('#" + message.id + "_ui #" + c.getId() + "').length");
		c.setText("a<b");
		c.appendMarkdown("**bold**");
		c.appendCode("int x;", "java");
		c.appendImage("icons/bullet_go.png", "go");
		c.appendVideo("v.mp4", null);
		c.appendAudio("a.mp3");
		// The audio is appended last, so the test waits for it before reading the whole html.
		SwtTest.waitUntil(() -> html(c).contains("<audio"));
		String html = html(c);
		// setText escapes "<" as &lt; and each text or markdown call becomes its own paragraph.
		assertTrue(html.startsWith("<p>a&lt;b</p><p><strong>bold</strong></p>"), html);
		assertTrue(html.contains("<code class=\"java\">int x;</code>") && html.contains("<img src=\"icons/bullet_go.png\""), html);
		c.setProgress(42.6, "half");
		// A progress of 42.6 is shown as "43%", so the value is rounded, not cut off.
		SwtTest.waitUntil(() -> html(c).contains("43%"));
		c.alert("note");
		waitFor("$('#swtAlert_" + c.getId() + "').text() == 'note'");
		// the page's Bootstrap closes the alert on its button
		click("#swtAlert_" + c.getId() + " [data-bs-dismiss]");
		waitFor("!$('#swtAlert_" + c.getId() + "').length");
	}

	@Test
	void askingComponentsAnswerTheirCallbacks() {
		AtomicReference<Boolean> confirmed = new AtomicReference<>();
		UIComponent confirm = message.createUIComponent(null).confirm("Go?", confirmed::set);
		click("#swtConfirmForm_" + confirm.getId() + "_okBtn");
		// OK on a confirm answers true.
		assertEquals(true, answer(confirmed));

		AtomicReference<String> prompted = new AtomicReference<>();
		UIComponent prompt = message.createUIComponent(null).prompt("Name?", "x", prompted::set);
		String form = "#swtPromptForm_" + prompt.getId();
		waitFor("$('" + form + "_input').length");
		// The value is set directly, replacing the default "x", before OK is clicked.
		js("$('" + form + "_input').val('Ann'); return true;");
		click(form + "_okBtn");
		assertEquals("Ann", answer(prompted));

		AtomicReference<Map<String, Object>> submitted = new AtomicReference<>();
		FormConfig config = new FormConfig().addField(new FormField("city", "City", "text").setDefaultValue("Oslo"))
				.addField(new FormField("ok", "OK", "checkbox"));
		UIComponent f = message.createUIComponent(null).form(config, submitted::set);
		click("#dynamicForm_" + f.getId() + " button");
		// Submitting untouched fields gives the default "Oslo" and false for the unchecked
		// checkbox.
		assertEquals(Map.of("city", "Oslo", "ok", false), answer(submitted));

		List<SelectOption> options = List.of(new SelectOption("A", "a"), new SelectOption("B", "b"), new SelectOption("C", "c"));
		AtomicReference<SelectOption> selected = new AtomicReference<>();
		UIComponent s = message.createUIComponent(null).select(options, selected::set);
		// The :eq index is zero-based, so 1 picks the second option, B with value b.
		click("#" + s.getId() + " button.telbedor-select-option:eq(1)");
		assertEquals("b", answer(selected).getValue());
		assertEquals("B", selected.get().getLabel());

		AtomicReference<List<SelectOption>> multi = new AtomicReference<>();
		UIComponent m = message.createUIComponent(null).multiSelect(options, multi::set);
		waitFor("$('#" + m.getId() + " input').length == 3");
		js("$('#" + m.getId() + " #chk_c, #" + m.getId() + " #chk_a').prop('checked', true); return true;");
		click("#" + m.getId() + " button");
		// c is checked before a, yet the answer lists a then c, in the order of the options.
		assertEquals(List.of("a", "c"), answer(multi).stream().map(SelectOption::getValue).toList());
	}

	@Test
	void callbacksAreRoutedByUiId() {
		AtomicReference<Boolean> first = new AtomicReference<>();
		AtomicReference<Boolean> second = new AtomicReference<>();
		UIComponent c1 = message.createUIComponent(null).confirm("first", first::set);
		UIComponent c2 = message.createUIComponent(null).confirm("second", second::set);
		click("#swtConfirmForm_" + c2.getId() + "_cancelBtn");
		assertEquals(false, answer(second));
		// Cancel on the second confirm answers false and leaves the first callback untouched, so
		// answers are routed by component id.
		assertNull(first.get());
		click("#swtConfirmForm_" + c1.getId() + "_okBtn");
		assertEquals(true, answer(first));
	}

	@Test
	void createChildNestsAndFindByIdFindsDirectChildren() {
		UIComponent root = message.createUIComponent(null);
		UIComponent child = root.createChild("SPAN");
		UIComponent grandChild = child.createChild("em");
		grandChild.setText("deep");
		// The child was created as "SPAN" but matches the lowercase span selector, since HTML tag
		// names ignore case.
		waitFor("$('#" + root.getId() + " > span#" + child.getId() + " > em#" + grandChild.getId() + "').text() == 'deep'");
		assertSame(child, root.findById(child.getId()));
		// findById looks only at direct children, so the grandchild gives null.
		assertNull(root.findById(grandChild.getId()));
		assertSame(root, child.getParent());
	}

	@Test
	void aScriptWhoseValueSwtCannotConvertReportsSuccess() {
		List<Object> heard = new ArrayList<Object>();
		BrowserCallback callback = new BrowserCallback() {
			@Override
			public void evaluationSucceeded(Object result) {
				// String.valueOf records a null result as "null" instead of failing.
				heard.add(String.valueOf(result));
			}

			@Override
			public void evaluationFailed(Exception exception) {
				heard.add(exception);
			}
		};
		// a jQuery object: the css is applied, and the script reports success
		BrowserUtils.evaluate(chatText.getBrowser(), "$('#chatBody').css('opacity', '0.5')", callback);
		BrowserUtils.evaluate(chatText.getBrowser(), "1 + 1", callback);
		// Asserted right after the calls, so both callbacks are expected to have run before
		// evaluate returns: the jQuery object succeeds with null and 1 + 1 with the Double 2.0.
		assertEquals(List.of("null", "2.0"), heard);
		assertEquals("0.5", js("return $('#chatBody').css('opacity')"));
	}

	@Test
	void appendedHtmlKeepsQuotesAndNewlines() {
		// Holds single and double quotes, a newline and a backslash, which all have to reach the
		// page unchanged.
		String html = "<p title='say \"hi\"'>line1\nline2 \\ end</p>";
		chatText.addSystemHtml(html);
		UIComponent c = message.createUIComponent(null);
		c.appendHtml("<b title='x\"y'>1\n2</b>");
		SwtTest.waitUntil(() -> html(c).length() > 0);
		// The browser writes the attribute back in double quotes, with the inner quote as &quot;,
		// and keeps the newline.
		assertEquals("<b title=\"x&quot;y\">1\n2</b>", html(c));
		waitFor("$('#chatBody p[title]').length");
		assertEquals("say \"hi\"", js("return $('#chatBody p[title]').attr('title')"));
		assertEquals("line1\nline2 \\ end", js("return $('#chatBody p[title]').text()"));
	}

	@Test
	void replayUiEventsRendersRecordedCalls() {
		ChatTextMessage replayed = chatText.addChatResponse(false, null, "bot", "again");
		// The recorded messageId "m" is not this message's id, and the last event, of type
		// "other", must be skipped; createChild's second argument becomes the child's id, which
		// the next event addresses.
		replayed.replayUiEvents(List.of(
				Map.of("type", "ui", "uiId", "u1", "messageId", "m", "op", "setText", "args", List.of("hello")),
				Map.of("type", "ui", "uiId", "u1", "messageId", "m", "op", "appendMarkdown", "args", List.of("*it*")),
				Map.of("type", "ui", "uiId", "u1", "messageId", "m", "op", "createChild", "args", List.of("span", "c1")),
				Map.of("type", "ui", "uiId", "c1", "messageId", "m", "op", "setText", "args", List.of("inner")),
				Map.of("type", "ui", "uiId", "u2", "messageId", "m", "op", "confirm", "args", List.of("Sure?")),
				Map.of("type", "ui", "uiId", "u3", "messageId", "m", "op", "select",
						"args", List.of(List.of(Map.of("label", "L", "value", "v")))),
				Map.of("type", "other", "uiId", "u4", "op", "setText", "args", List.of("skipped"))));
		String ui = "#" + replayed.id + "_ui";
		// Three top-level divs, one each for u1, u2 and u3, show that the u4 event was not
		// rendered.
		waitFor("$('" + ui + " > div').length == 3 && $('" + ui + " button.telbedor-select-option').text() == 'L'");
		waitFor("$('" + ui + " > div:eq(0)').html().indexOf('<p>hello</p><p><em>it</em></p>') == 0");
		waitFor("$('" + ui + " > div:eq(1) .card-text').text() == 'Sure?'");
		waitFor("$('" + ui + " > div:eq(0) > span').text() == 'inner'");
		click(ui + " > div:eq(1) .btn-primary");
		// The replayed confirm was given no Java callback, yet clicking its primary button still
		// shows a success alert.
		waitFor("$('" + ui + " > div:eq(1) .alert-success').length");
	}
}
