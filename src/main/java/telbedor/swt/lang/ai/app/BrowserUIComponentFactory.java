/*
 * Each UIComponent is a dynamic proxy whose Component handler answers accessors from its own
 * fields and turns every other method call into an event. fire copies the event onto the request's
 * newest assistant message and pushes it through the bridge while the browser lives. The waiting
 * map is shared by all components of one factory and keyed by uiId. completeAction removes the
 * entry and runs it, and the entry converts the page's value according to the op.
 */
package telbedor.swt.lang.ai.app;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.browser.Browser;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ui.SelectOption;
import telbedor.lang.ui.UIComponent;
import telbedor.lang.ui.UIComponentFactory;
import telbedor.lang.util.JacksonFormator;

/**
 * UI components for a chat page in a browser, driven by a BrowserWebChatBridge. Each call on a
 * component becomes a UI event {type:"ui", uiId, messageId, op, args} (callbacks left out of
 * args): it is pushed to the page and kept on the request's newest assistant message, so the
 * history can replay it. A call that waits for the user keeps its callback under the uiId until
 * completeAction({uiId, value}) answers it.
 */
public class BrowserUIComponentFactory implements UIComponentFactory {
	private final BrowserWebChatBridge bridge;
	private final Browser browser;
	private final Supplier<String> messageId;
	/**
	 * Holds one entry per uiId, so a new waiting call on the same component replaces the earlier
	 * callback, and that earlier one is never answered.
	 */
	private final Map<String, Consumer<Object>> waiting = new ConcurrentHashMap<String, Consumer<Object>>();
	/**
	 * Keeps ids unique within a factory even when two components are made in the same millisecond,
	 * e.g. ui_<millis>_1 and ui_<millis>_2.
	 */
	private final AtomicLong seq = new AtomicLong();

	public BrowserUIComponentFactory(BrowserWebChatBridge bridge, Browser browser, Supplier<String> messageId) {
		this.bridge = bridge;
		this.browser = browser;
		this.messageId = messageId;
	}

	@Override
	public UIComponent createUIComponent(ChatRequest request) {
		return newComponent(request, null);
	}

	/** Answers the waiting call of params' uiId with its value; false when none waits. */
	public boolean completeAction(Map<String, Object> params) {
		Object uiId = params == null ? null : params.get("uiId");
		// remove makes each answer one-shot: a second completeAction for the same uiId finds
		// nothing and returns false. String.valueOf lets a non-String id from the page match the
		// String key.
		Consumer<Object> callback = uiId == null ? null : waiting.remove(String.valueOf(uiId));
		if (callback == null) {
			return false;
		}
		callback.accept(params.get("value"));
		return true;
	}

	/** Forgets all waiting calls. */
	public void clearAll() {
		waiting.clear();
	}

	private UIComponent newComponent(ChatRequest request, UIComponent parent) {
		return (UIComponent) Proxy.newProxyInstance(UIComponent.class.getClassLoader(), new Class<?>[] { UIComponent.class },
				new Component("ui_" + System.currentTimeMillis() + "_" + seq.incrementAndGet(), request, parent));
	}

	private void fire(ChatRequest request, String uiId, String op, List<Object> args) {
		Map<String, Object> event = new LinkedHashMap<String, Object>();
		event.put("type", "ui");
		event.put("uiId", uiId);
		event.put("messageId", messageId != null ? messageId.get() : null);
		event.put("op", op);
		// Formatting and parsing again with JacksonFormator turns args into plain JSON-like values
		// (maps, lists, strings), so the event holds no live objects.
		event.put("args", JacksonFormator.parseObject(JacksonFormator.formatObject(args)));
		if (request != null) {
			List<ChatMessage> messages = request.getMessages();
			// Searches from the newest message backwards and stops at the first assistant message;
			// with no assistant message nothing is recorded.
			for (int i = messages.size() - 1; i >= 0; i--) {
				if (messages.get(i).isAssistantMessage()) {
					messages.get(i).addUiEvent(new LinkedHashMap<String, Object>(event));
					break;
				}
			}
		}
		// The event is still recorded on the message when the browser is gone, so the history
		// keeps it for replay.
		if (browser != null && !browser.isDisposed()) {
			bridge.pushUiEvent(event);
		}
	}

	/** Turns the page's answer into what the op's callback takes. */
	@SuppressWarnings("unchecked")
	private static Object convert(String op, List<Object> args, Object value) {
		switch (op) {
		case "confirm":
			// Boolean.valueOf is true only for the text "true" in any case; any other value, null
			// included, gives false.
			return Boolean.valueOf(String.valueOf(value));
		case "select":
		case "multiSelect":
			List<Object> values = new ArrayList<Object>();
			// A list is taken as is; anything else is split on commas, e.g. "a,b" gives [a, b]. A
			// map element contributes its value entry.
			for (Object v : value instanceof List ? (List<Object>) value : List.of(String.valueOf(value).split(","))) {
				values.add(v instanceof Map ? ((Map<String, Object>) v).get("value") : v);
			}
			List<SelectOption> selected = new ArrayList<SelectOption>();
			// args.get(0) is the options list of the original call, matched on value with equals
			// and kept in option order. E.g. values [b] with options a, b, c selects [b]; select
			// returns b, or null when nothing matched.
			for (SelectOption option : (List<SelectOption>) args.get(0)) {
				if (values.contains(option.getValue())) {
					selected.add(option);
				}
			}
			return "multiSelect".equals(op) ? selected : (selected.isEmpty() ? null : selected.get(0));
		case "selectFiles":
			// A single value becomes a one-element list and null becomes an empty list.
			return value instanceof List ? value : (value == null ? new ArrayList<Object>() : List.of(String.valueOf(value)));
		case "form":
			return value instanceof Map ? value : new HashMap<String, Object>();
		default:
			// Remaining ops, e.g. prompt, get the value as text, or null.
			return value == null ? null : String.valueOf(value);
		}
	}

	private class Component implements InvocationHandler {
		final String uiId;
		final ChatRequest request;
		final UIComponent parent;
		final List<UIComponent> children = new CopyOnWriteArrayList<UIComponent>();
		final Map<String, Object> data = new ConcurrentHashMap<String, Object>();
		final Map<String, Object> state = new ConcurrentHashMap<String, Object>();

		Component(String uiId, ChatRequest request, UIComponent parent) {
			this.uiId = uiId;
			this.request = request;
			this.parent = parent;
			state.put("enabled", true);
			state.put("visible", true);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object invoke(Object proxy, Method method, Object[] a) {
			String op = method.getName();
			switch (op) {
			case "getId":
				return uiId;
			case "getName":
				return "BrowserUIComponent_" + uiId;
			case "getParent":
				return parent;
			case "getChildren":
				return children;
			case "findById":
				// Only direct children are searched, not grandchildren.
				return children.stream().filter(c -> c.getId().equals(a[0])).findFirst().orElse(null);
			case "isEnabled":
			case "isVisible":
				// "isEnabled" becomes the key "enabled"; both keys start as true in the
				// constructor.
				return state.get(op.substring(2).toLowerCase());
			case "getData":
				return data.get(a[0]);
			case "getThing":
			case "getActionContext":
				// getThing reads the key "Thing", which is null until setThing stores a value.
				return state.get(op.substring(3));
			case "setData":
				// ConcurrentHashMap rejects null values, so a null value removes the key instead.
				if (a[1] == null) {
					data.remove(a[0]);
				} else {
					data.put((String) a[0], a[1]);
				}
				return proxy;
			case "setThing":
			case "setActionContext":
				// A null is ignored for the same reason, and the earlier value stays.
				if (a[0] != null) {
					state.put(op.substring(3), a[0]);
				}
				return proxy;
			case "equals":
				// Identity equality and hash, since a proxy has nothing else to compare by.
				return proxy == a[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "BrowserUIComponent_" + uiId;
			default:
			}
			List<Object> args = new ArrayList<Object>();
			Consumer<Object> callback = null;
			// Consumers are taken out of the event's args; if several are passed, the last one is
			// kept.
			for (Object arg : a == null ? new Object[0] : a) {
				if (arg instanceof Consumer) {
					callback = (Consumer<Object>) arg;
				} else {
					args.add(arg);
				}
			}
			Object result = proxy;
			if ("createChild".equals(op)) {
				// The child shares this request, and its id is appended to createChild's args so a
				// replay can map later events to the child.
				UIComponent child = newComponent(request, (UIComponent) proxy);
				children.add(child);
				args.add(child.getId());
				result = child;
			} else if ("setEnabled".equals(op) || "setVisible".equals(op)) {
				// The value is stored as passed, and the event is still fired below.
				state.put(op.substring(3).toLowerCase(), a[0]);
			}
			if (callback != null) {
				final Consumer<Object> cb = callback;
				// callArgs keeps this call's own arguments, such as the options list that convert
				// reads when the answer comes.
				final List<Object> callArgs = new ArrayList<Object>(args);
				// Registered before fire pushes the event, so an answer that comes back from the
				// page at once finds its callback.
				waiting.put(uiId, value -> cb.accept(convert(op, callArgs, value)));
			}
			fire(request, uiId, op, args);
			// createChild returns the child; other non-void methods return the proxy, so calls can
			// chain.
			return method.getReturnType() == void.class ? null : result;
		}
	}
}
