package telbedor.swt.xwidgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.text.StringEscapeUtils;

import telbedor.html.markdown.MarkdownUtils;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.TokenUsage;
import telbedor.lang.executor.Executor;
import telbedor.lang.ui.FormConfig;
import telbedor.lang.ui.FormField;
import telbedor.lang.ui.SelectOption;
import telbedor.lang.ui.UIComponent;
import telbedor.lang.ui.UIComponentFactory;
import telbedor.swt.lang.ui.SwtBrowserComponent;

/**
 * One message bubble in a ChatText: icon, user name, and the parts reasoning, content, UI
 * components, tool text and usage. The bubble is appended to #chatBody when created and tracked by
 * the ChatText, so it is trimmed at maxChatTextMessage and written back by reset(). Content is
 * markdown unless setMarkdown(false), then it is HTML. As a UIComponentFactory, it gives
 * SwtBrowserComponents inside the bubble.
 */
public class ChatTextMessage implements ChatTextContent, UIComponentFactory {
	private static final String TAG = ChatTextMessage.class.getName();
	static final String DEFAULT_ICON = "icons/head/profesor_farsnworth.png";

	protected final ChatText chatText;
	/** The bubble's element id; its parts are id_reasoning, id_content, id_ui, id_tool, id_usage. */
	final String id;
	private final String icon;
	private final String userName;
	private final boolean local;
	private final StringBuilder content = new StringBuilder();
	private final StringBuilder reasoning = new StringBuilder();
	private String toolText = "";
	/** The summed usage; null while none came. */
	private TokenUsage usage;
	private boolean markdown = true;
	private String role;
	/**
	 * Numbers the UI components: id_ui1, id_ui2, and so on.
	 */
	private int uiSeq = 0;

	public ChatTextMessage(ChatText chatText, String icon, String userName, boolean local) {
		this.chatText = chatText;
		this.icon = icon != null ? icon : DEFAULT_ICON;
		this.userName = userName != null ? userName : "";
		this.local = local;
		this.role = local ? "user" : "assistant";
		this.id = "chatMsg" + chatText.getNextId();
		// The element goes into the page before the message is tracked, so every part exists by
		// the first setPart.
		chatText.appendHtml(toHtml());
		chatText.addChatTextContent(this);
	}

	/**
	 * Synchronized, so a concurrent append can't change the text mid-render.
	 */
	private synchronized String toHtml() {
		return "<div id=\"" + id + "\" class=\"chat-message " + (local ? "local" : "remote") + "\">"
				+ "<img class=\"chat-icon\" src=\"" + StringEscapeUtils.escapeHtml4(icon) + "\">"
				+ "<div class=\"chat-main\"><div class=\"chat-user\">" + StringEscapeUtils.escapeHtml4(userName) + "</div>"
				+ "<div class=\"chat-bubble\">"
				+ "<div id=\"" + id + "_reasoning\" class=\"chat-reasoning\">" + reasoningHtml() + "</div>"
				+ "<div id=\"" + id + "_content\" class=\"chat-content\">" + contentHtml() + "</div>"
				+ "<div id=\"" + id + "_ui\" class=\"chat-ui\"></div>"
				+ "<div id=\"" + id + "_tool\" class=\"chat-tool\">" + toolText + "</div>"
				+ "<div id=\"" + id + "_usage\" class=\"chat-usage\">" + usageHtml() + "</div>"
				+ "</div></div></div>";
	}

	private String contentHtml() {
		// Markdown is rendered again over the whole text, so a chunk that closes an earlier
		// construct corrects how it shows.
		return markdown ? MarkdownUtils.process(content.toString()) : content.toString();
	}

	private String reasoningHtml() {
		return reasoning.length() == 0 ? "" : MarkdownUtils.process(reasoning.toString());
	}

	private String usageHtml() {
		if (usage == null) {
			return "";
		}
		return "Tokens: prompt " + usage.getPromptTokens() + ", completion " + usage.getCompletionTokens() + ", total "
				+ usage.getTotalTokens();
	}

	private void setPart(String part, String html) {
		// Replaces the HTML of one part; the rest of the bubble is untouched.
		chatText.setHtml("#" + id + "_" + part, html);
	}

	/** Appends text to the content; the whole content is rendered again. */
	public synchronized void appendText(String text) {
		if (text == null) {
			return;
		}
		content.append(text);
		// The whole content is rendered again for each chunk, so the cost grows with its length.
		setPart("content", contentHtml());
	}

	/** Replaces the content. */
	synchronized void setContent(String text) {
		// Cleared first, so a null text leaves the content empty.
		content.setLength(0);
		appendText(text);
	}

	public synchronized void appendReasoningContent(String text) {
		if (text == null) {
			return;
		}
		reasoning.append(text);
		setPart("reasoning", reasoningHtml());
	}

	/** Adds a streamed chunk: its text, its reasoning and its usage. */
	public synchronized void appendResponse(ChatResponse response) {
		if (response.getReasoningContent() != null) {
			appendReasoningContent(response.getReasoningContent());
		}
		if (response.getContent() != null) {
			appendText(response.getContent());
		}
		addUsage(response.getUsage());
	}

	/** Adds the usage to the totals shown under the message. */
	public synchronized void addUsage(TokenUsage added) {
		if (added == null) {
			return;
		}
		if (usage == null) {
			usage = new TokenUsage();
		}
		// Each field is summed across chunks. For example, prompt 10 and then 5 shows 15.
		usage.setPromptTokens(usage.getPromptTokens() + added.getPromptTokens());
		usage.setCompletionTokens(usage.getCompletionTokens() + added.getCompletionTokens());
		usage.setTotalTokens(usage.getTotalTokens() + added.getTotalTokens());
		setPart("usage", usageHtml());
	}

	/** Shows the HTML (the tools being called, say) under the content. */
	public synchronized void setToolText(String html) {
		// Inserted as HTML without escaping; callers pass markup.
		toolText = html != null ? html : "";
		setPart("tool", toolText);
	}

	/** The content as given (markdown or HTML). */
	public synchronized String getContent() {
		return content.toString();
	}

	/**
	 * Takes effect at the next render; content already shown is not rendered again.
	 */
	public void setMarkdown(boolean markdown) {
		this.markdown = markdown;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	@Override
	public void remove() {
		// Removes only the page element. The text stays in this object, so reset() can write it
		// again.
		chatText.removeHtml("#" + id);
	}

	@Override
	public void reset() {
		// Appends at the end of the chat body, so bubbles come back in the order reset is called.
		chatText.appendHtml(toHtml());
	}

	/** A new component: an element at the end of the bubble's UI part. */
	@Override
	public synchronized UIComponent createUIComponent(ChatRequest request) {
		// For example chatMsg3_ui1, chatMsg3_ui2; these ids are unique within the bubble.
		String uiId = id + "_ui" + (++uiSeq);
		// The placeholder div must exist before the component writes into it.
		chatText.appendHtml("#" + id + "_ui", "<div id=\"" + uiId + "\"></div>");
		SwtBrowserComponent component = new SwtBrowserComponent(chatText.getBrowser(), uiId, null, chatText);
		// The component runs its actions with the ChatText's thing and context.
		component.setThing(chatText.thing);
		component.setActionContext(chatText.actionContext);
		return component;
	}

	/**
	 * Replays recorded UI events ({type:"ui", uiId, messageId, op, args}) on new components in this
	 * bubble, one component per uiId (a created child under its childId), once the page is loaded. A waiting op (confirm, prompt, ...)
	 * is shown again; its answer goes nowhere.
	 */
	public void replayUiEvents(List<Map<String, Object>> uiEvents) {
		if (uiEvents == null || uiEvents.isEmpty()) {
			return;
		}
		// Copied, so the caller's list may change before the page loads.
		final List<Map<String, Object>> events = new ArrayList<>(uiEvents);
		chatText.runAfterLoaded(() -> {
			Map<String, UIComponent> components = new HashMap<>();
			for (Map<String, Object> event : events) {
				if (event == null || !"ui".equals(event.get("type"))) {
					continue;
				}
				// The recorded uiId only groups events; the new components get fresh ids.
				UIComponent component = components.computeIfAbsent(String.valueOf(event.get("uiId")), k -> createUIComponent(null));
				String op = String.valueOf(event.get("op"));
				List<Object> args = toList(event.get("args"));
				try {
					if ("createChild".equals(op)) {
						// args are [name, childId]; later calls on the child carry its childId
						components.put(str(args, 1), component.createChild(str(args, 0)));
					} else {
						replay(component, op, args);
					}
				} catch (Exception e) {
					// A bad event is logged and skipped, and the rest still replay.
					Executor.warn(TAG, "Can not replay ui event " + event, e);
				}
			}
		});
	}

	/**
	 * Answers to replayed waiting ops are discarded.
	 */
	private static <T> Consumer<T> nowhere() {
		return v -> {};
	}

	@SuppressWarnings("unchecked")
	static void replay(UIComponent c, String op, List<Object> args) {
		switch (op) {
		case "setText": c.setText(str(args, 0)); break;
		case "appendText": c.appendText(str(args, 0)); break;
		case "setHtml": c.setHtml(str(args, 0)); break;
		case "appendHtml": c.appendHtml(str(args, 0)); break;
		case "setMarkdown": c.setMarkdown(str(args, 0)); break;
		case "appendMarkdown": c.appendMarkdown(str(args, 0)); break;
		case "setCode": c.setCode(str(args, 0), str(args, 1)); break;
		case "appendCode": c.appendCode(str(args, 0), str(args, 1)); break;
		case "setImage": c.setImage(str(args, 0), str(args, 1)); break;
		case "appendImage": c.appendImage(str(args, 0), str(args, 1)); break;
		case "setVideo": c.setVideo(str(args, 0), str(args, 1)); break;
		case "appendVideo": c.appendVideo(str(args, 0), str(args, 1)); break;
		case "setAudio": c.setAudio(str(args, 0)); break;
		case "appendAudio": c.appendAudio(str(args, 0)); break;
		// A non-number here throws, and the caller logs it.
		case "setProgress": c.setProgress(((Number) args.get(0)).doubleValue(), str(args, 1)); break;
		// Only "true" (in any case) enables; setVisible reads the same way.
		case "setEnabled": c.setEnabled(Boolean.parseBoolean(str(args, 0))); break;
		case "setVisible": c.setVisible(Boolean.parseBoolean(str(args, 0))); break;
		case "setLoading": c.setLoading(str(args, 0)); break;
		case "clearLoading": c.clearLoading(); break;
		case "clear": c.clear(); break;
		case "alert": c.alert(str(args, 0)); break;
		case "confirm": c.confirm(str(args, 0), nowhere()); break;
		case "prompt": c.prompt(str(args, 0), str(args, 1), nowhere()); break;
		case "form": c.form(toFormConfig((Map<String, Object>) args.get(0)), nowhere()); break;
		case "select": c.select(toOptions(args.get(0)), nowhere()); break;
		case "multiSelect": c.multiSelect(toOptions(args.get(0)), nowhere()); break;
		case "selectFile": c.selectFile(str(args, 0), nowhere()); break;
		case "selectFiles": c.selectFiles(str(args, 0), nowhere()); break;
		case "selectDirectory": c.selectDirectory(str(args, 0), nowhere()); break;
		// Unknown ops are only logged at debug level.
		default:
			Executor.debug(TAG, "Ui event op not replayed: " + op);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object> toList(Object args) {
		if (args instanceof List) {
			return (List<Object>) args;
		}
		if (args instanceof Object[]) {
			// An array becomes a fixed-size list view.
			return java.util.Arrays.asList((Object[]) args);
		}
		// Anything else, null included, counts as no args.
		return new ArrayList<>();
	}

	private static String str(List<Object> args, int index) {
		// A missing or null entry gives null, not the text "null".
		return index < args.size() && args.get(index) != null ? String.valueOf(args.get(index)) : null;
	}

	@SuppressWarnings("unchecked")
	private static List<SelectOption> toOptions(Object list) {
		List<SelectOption> options = new ArrayList<>();
		for (Object o : toList(list)) {
			Map<String, Object> m = (Map<String, Object>) o;
			// A missing label or value becomes the text "null".
			options.add(new SelectOption(String.valueOf(m.get("label")), String.valueOf(m.get("value"))));
		}
		return options;
	}

	@SuppressWarnings("unchecked")
	private static FormConfig toFormConfig(Map<String, Object> map) {
		FormConfig config = new FormConfig();
		for (Object o : toList(map.get("fields"))) {
			Map<String, Object> m = (Map<String, Object>) o;
			// required counts only when it is the boolean true.
			FormField field = new FormField((String) m.get("name"), (String) m.get("label"), (String) m.get("type"));
			field.setRequired(Boolean.TRUE.equals(m.get("required")));
			// options must be a list of strings or null.
			field.setOptions((List<String>) m.get("options"));
			field.setDefaultValue(m.get("defaultValue"));
			config.addField(field);
		}
		return config;
	}
}
