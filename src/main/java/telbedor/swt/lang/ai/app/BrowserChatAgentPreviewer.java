/*
 * Wraps an SWT Browser as a chat-agent previewer with a two-way bridge. Page scripts call the
 * global _agent_action function with a JSON string; it is parsed into an action name and params,
 * checked against the page's host, and run as an action on the edit thing. Java calls page
 * functions through doPreviewerAction and executeBrowserScript. A progress listener re-checks both
 * JS bridges after every completed load and records the chat page's URL in a field and in World
 * data. backToChat uses that URL to reload the chat after other content has replaced it, and is
 * reachable through a display-wide Ctrl+Alt+H filter and a context-menu item.
 */
package telbedor.swt.lang.ai.app;

import java.net.InetAddress;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;
import org.xmeta.util.UtilString;

import telbedor.lang.ai.app.ChatAgent;
import telbedor.lang.ai.app.ChatAgentPreviewer;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.TelbeDorUtils;
import telbedor.swt.browser.BrowserUtils;
import telbedor.swt.util.ThingCompositeCreator;

/**
 * Browser 实现的预览器，通过 JS 桥（BrowserFunction）在 JS 端调用本地 Java 方法。
 *
 * <p>
 * 注意：当 URL 为本地（file:/localhost/127.0.0.1/::1/内网 IP）时，允许执行本地方法；
 * 当来自外部站点（非本机 host）时，首次调用前会弹窗向用户确认，确认后在当前会话内该域名一律放行。
 */
public class BrowserChatAgentPreviewer extends ChatAgentPreviewer {
	
	private static final String TAG = BrowserChatAgentPreviewer.class.getName();
	/**
	 * Global JS function name that pages call; ensureBridgeFunction tests window._agent_action
	 * under this name before re-registering it.
	 */
	private static final String JS_BRIDGE_NAME = "_agent_action";
	private static final String JS_WEBCHAT_NAME = "_telbedorChat";
	private static final String WEBCHAT_SESSION_DEFAULT = null;
	/**
	 * World data key holding the last seen chat-page URL, so a previewer whose own chatUrl is
	 * still null can fall back to it in backToChat.
	 */
	public static final String CHAT_URL_KEY = "telbedor.previewer.chatUrl";
	/**
	 * Compared with the uppercased key code or character; 72 is the character code of 'H'.
	 */
	private static final int BACK_TO_CHAT_KEY = 72; // H 键
	/**
	 * Also serves as the menu item's identity: the context-menu hook looks for this exact text to
	 * avoid adding a duplicate item.
	 */
	private static final String BACK_TO_CHAT_MENU_TEXT = "返回聊天 (Ctrl+Alt+H)";
	private BrowserWebChatBridge webChatBridge;
	/**
	 * Set only by rememberChatUrlIfChatPage; backToChat prefers it over the shared World value.
	 */
	private String chatUrl;

	/**
	 * Kept so cleanupBackToChatEscape can remove the filter from the Display when the browser is
	 * disposed.
	 */
	private Listener backToChatKeyFilter;
	private MenuDetectListener contextMenuHook;

	Browser browser;
	Thing editThing;
	/**
	 * Current JS bridge; it is disposed and replaced whenever the page no longer exposes the
	 * function.
	 */
	private BrowserFunction bridgeFunction;

	/*
	 * 记住用户在当前会话中已确认允许的外部域（默认不允许，首次调用会弹窗）。 本地访问不需要确认。
	 */
	private final Set<String> confirmedDomains = new HashSet<String>();
  
	public BrowserChatAgentPreviewer(Browser browser, ActionContext actionContext) {
		super(actionContext);
		//在新窗口打开网页时，使用当前预览器的容器
		this.browser = browser;
		this.browser.addOpenWindowListener(new OpenWindowListener() {
			// Pointing the new-window event at this same browser makes pop-ups and new-window
			// links load here, replacing the current content rather than opening a separate
			// window.
			public void open(WindowEvent windowEvent) {
				windowEvent.browser = browser;
			}
		});
		// 自动注册桥方法
		ensureBridgeFunction();

		// The web-chat bridge receives this previewer and a null session; its function is
		// registered now and checked again after each load.
		webChatBridge = new BrowserWebChatBridge(browser, actionContext, this, WEBCHAT_SESSION_DEFAULT);
		webChatBridge.ensureFunction();

		// 页面加载/刷新完成后确保 Java 回调已注册。
		browser.addProgressListener(new ProgressListener() {
			public void changed(ProgressEvent event) {
			}

			// Runs after every completed load, including the loads started by loadUrl and
			// backToChat.
			public void completed(ProgressEvent event) {
				ensureBridgeFunction();
				if (webChatBridge != null) {
					webChatBridge.ensureFunction();
				}
				// 回到聊天页本身刷新后，刷新保存的地址
				rememberChatUrlIfChatPage();
			}
		});
		//安装返回聊天的快捷键和右键菜单
		installBackToChatEscape();
	}
	
	/**
	 * 如果当前加载的是聊天页本身，记录地址，便于整页覆盖后返回。
	 */
	private void rememberChatUrlIfChatPage() {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		try {
			// The script returns location.href only when the page defines window.TelbeDorChatUI,
			// otherwise an empty string, so a non-chat page leaves the stored URL untouched.
			Object isChat = browser.evaluate("return (typeof window.TelbeDorChatUI !== 'undefined') ? location.href : '';");
			if (isChat == null) {
				return;
			}
			String u = String.valueOf(isChat);
			// An empty result means this is not the chat page; the text "null" is rejected too, so
			// it is never stored as a URL.
			if (u.isEmpty() || "null".equals(u)) {
				return;
			}
			this.chatUrl = u;
			// Also written to World data, so a previewer that has not seen the chat page itself
			// can still return to it through backToChat.
			World.getInstance().setData(CHAT_URL_KEY, u);
			Executor.debug(TAG, "记录聊天页地址: " + u);
		} catch (Exception e) {
			Executor.debug(TAG, "记录聊天页地址失败: " + e.getMessage());
		}
	}

	/**
	 * 安装返回聊天的 Ctrl+Alt+H 兜底方案：
	 * 1. 全局键盘过滤器。
	 * 2. 预览器右键菜单新增“返回聊天”项。
	 */
	private void installBackToChatEscape() {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		Display display = browser.getDisplay();
		if (display == null || display.isDisposed()) {
			return;
		}

		// Registered on the Display, so it sees KeyDown events for every widget on that display,
		// not only for the browser.
		backToChatKeyFilter = new Listener() {
			public void handleEvent(Event event) {
				if (event.type != SWT.KeyDown) {
					return;
				}
				// When keyCode is 0, the typed character is used instead; both are uppercased, so
				// 'h' (104) becomes 'H' (72) and matches.
				int keyCode = event.keyCode != 0 ? event.keyCode : event.character;
				boolean hKey = Character.toUpperCase(keyCode) == BACK_TO_CHAT_KEY || Character.toUpperCase(event.character) == 'H';
				if (!hKey) {
					return;
				}
				boolean ctrlDown = (event.stateMask & SWT.CTRL) != 0;
				boolean altDown = (event.stateMask & SWT.ALT) != 0;
				// Both modifiers are required; Ctrl+H or Alt+H alone does nothing.
				if (ctrlDown && altDown) {
					backToChat();
				}
			}
		};
		display.addFilter(SWT.KeyDown, backToChatKeyFilter);

		// Runs before each context menu opens: it adds the item only while the page is not the
		// chat page, and returns early once the item exists.
		contextMenuHook = new MenuDetectListener() {
			public void menuDetected(MenuDetectEvent event) {
				if (browser == null || browser.isDisposed()) {
					return;
				}
				if (isChatCovered()) {
					return;
				}
				try {
					// 获取浏览器的右键菜单，不存在时新建
					Menu menu = browser.getMenu();
					if (menu == null || menu.isDisposed()) {
						// When the browser has no menu, a pop-up menu owned by its shell is
						// created and attached to it.
						menu = new Menu(browser.getShell(), SWT.POP_UP);
						browser.setMenu(menu);
					}
					// 检查是否已有这个菜单项
					for (MenuItem it : menu.getItems()) {
						if (BACK_TO_CHAT_MENU_TEXT.equals(it.getText())) {
							return;
						}
					}
					MenuItem item = new MenuItem(menu, SWT.PUSH);
					item.setText(BACK_TO_CHAT_MENU_TEXT);
					item.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event e) {
							backToChat();
						}
					});
				} catch (Exception ex) {
					Executor.debug(TAG, "添加返回聊天菜单失败: " + ex.getMessage());
				}
			}
		};
		browser.addMenuDetectListener(contextMenuHook);

		// The menu hook is attached to the browser itself, so only the display filter needs
		// explicit removal here.
		browser.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				cleanupBackToChatEscape();
			}
		});
	}

	private void cleanupBackToChatEscape() {
		try {
			if (backToChatKeyFilter != null && browser != null) {
				Display display = browser.getDisplay();
				if (display != null && !display.isDisposed()) {
					display.removeFilter(SWT.KeyDown, backToChatKeyFilter);
				}
				// Cleared so a repeated cleanup call skips the removal.
				backToChatKeyFilter = null;
			}
		} catch (Exception e) {
			Executor.debug(TAG, "移除返回聊天快捷键失败: " + e.getMessage());
		}
	}

	/**
	 * 检查当前预览器内容是否由聊天页整页覆盖。
	 */
	private boolean isChatCovered() {
		if (browser == null || browser.isDisposed()) {
			return false;
		}
		try {
			// Uses the same marker as rememberChatUrlIfChatPage. A script error yields false, so a
			// page that cannot be evaluated is treated as covered and backToChat proceeds.
			Object isChat = browser.evaluate("return (typeof window.TelbeDorChatUI !== 'undefined') ? 'yes' : '';");
			return "yes".equals(String.valueOf(isChat));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 从任意被整页覆盖的预览内容（网页、文件、空白页等）返回聊天。
	 *
	 * @return true 表示已触发返回流程，false 表示当前已经在聊天页或未存储聊天地址。
	 */
	public boolean backToChat() {
		if (browser == null || browser.isDisposed()) {
			return false;
		}
		if (isChatCovered()) {
			return false;
		}
		// This instance's field is checked first, then the shared World value; a fresh previewer
		// whose field is null still returns if another instance stored a URL.
		String target = chatUrl;
		if (target == null) {
			Object shared = World.getInstance().getData(CHAT_URL_KEY);
			if (shared != null) {
				target = String.valueOf(shared);
			}
		}
		// The "null" text check mirrors the guard used when storing, and covers a shared value
		// whose string form is "null".
		if (target == null || target.trim().isEmpty() || "null".equals(target)) {
			Executor.warn(TAG, "需要返回聊天，但没有记录到聊天页地址");
			return false;
		}
		Executor.info(TAG, "从整页覆盖返回聊天页: " + target);
		// setUrl is called directly rather than loadUrl, so no _t parameter is appended to the
		// stored chat address.
		browser.setUrl(target);
		return true;
	}

	/**
	 * Synchronized on this previewer, so two callers cannot create bridge functions at the same
	 * time.
	 */
	private synchronized void ensureBridgeFunction() {
		if (browser == null || browser.isDisposed()) {
			return;
		}

		try {
			// If the page already exposes the function, nothing is recreated; if this check
			// throws, execution falls through and the function is registered again.
			Object exists = browser.evaluate("return typeof window." + JS_BRIDGE_NAME + " === 'function';");
			if (Boolean.TRUE.equals(exists)) {
				return;
			}
		} catch (Exception e) {
			Executor.debug(TAG, "检测桥函数是否存在失败，将重新注册: " + e.getMessage());
		}

		try {
			// The old function is disposed before a new one with the same name is created; any
			// failure here is swallowed so that registration still goes ahead.
			if (bridgeFunction != null && !bridgeFunction.isDisposed()) {
				bridgeFunction.dispose();
			}
		} catch (Exception e) {
		}

		bridgeFunction = new BrowserFunction(browser, JS_BRIDGE_NAME) {
			@Override
			public Object function(Object[] arguments) {
				return handleBrowserFunction(arguments);
			}
		};
	}

	public void setEditThing(Thing editThing) {
		this.editThing = editThing;
	}

	/**
	 * Delegates to loadUrl, so every URL set on the previewer gets the cache-busting parameter.
	 */
	public void setUrl(String url) {
		loadUrl(url);
	}
	
	/**
	 * 使用无缓存设置访问地址
	 * @param url
	 */
	public void loadUrl(String url) {
		if (url == null || url.trim().isEmpty()) {
			return;
		}
		if (browser == null || browser.isDisposed()) {
			return;
		}
		
		//设置访问地址时增加一个无效的时间戳
		String u = url.trim();
		if (u.isEmpty()) {
			return;
		}
		String sep = (u.indexOf('?') >= 0) ? "&" : "?";
		// A URL that already contains _t= loads as is, so refresh, which reloads the current URL,
		// reuses the existing timestamp instead of adding another one.
		if (u.indexOf("_t=") >= 0) {
            browser.setUrl(u);
        } else {
            browser.setUrl(u + sep + "_t=" + System.currentTimeMillis());
        }
	}

	/**
	 * Receives the bridge arguments, of which only the first is used, as a JSON string such as
	 * {"action":"name","params":{...}}. Returns null when that argument is missing, is not a JSON
	 * object, or has no action.
	 */
	protected Object handleBrowserFunction(Object[] arguments) {
		if (arguments == null || arguments.length == 0) {
			return null;
		}

		Object arg = arguments[0];
		if (arg == null) {
			return null;
		}

		try {
			Object parsed = JacksonFormator.parseObject(arg.toString());
			if (!(parsed instanceof Map)) {
				return null;
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> paramMap = (Map<String, Object>) parsed;
			Object actionObj = paramMap == null ? null : paramMap.get("action");
			if (actionObj == null) {
				return null;
			}

			String actionName = actionObj.toString();
			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>) paramMap.get("params");

			// 检查来源安全性
			if (!checkSecurityForCurrentUrl(actionName)) {
				return "{\"error\":\"用户未确认来源网页的安全，已取消调用本地方法\"}";
			}

			Object result = doAction(actionName, params);
			if (result == null) {
				return null;
			}
			// String results go back to JS unchanged; any other non-null result is serialized to
			// JSON text.
			if (result instanceof String) {
				return result;
			}

			return JacksonFormator.formatObject(result);
		} catch (Exception e) {
			// Any failure, including a params value that is not a map, is returned to the page as
			// an error object.
			return "{\"error\":\"" + e.getMessage() + "\"}";
		}
	}

	public Object doAction(String name, Map<String, Object> params) {
		// Runs the named action on getEditThing() with this previewer's action context.
		return getEditThing().doAction(name, getActionContext(), params);
	}

	/**
	 * An explicitly set thing takes priority; otherwise the chat agent's current edit thing is
	 * used, and the result is null when neither exists.
	 */
	public Thing getEditThing() {
		if (editThing != null) {
			return editThing;
		}
		
		if (this.getChatAgent() != null) {
			return this.getChatAgent().getEditThing();
		}
		return null;
	}

	/**
	 * Loads the web-control URL of the agent's current edit thing; asyncExec queues the load on
	 * the UI thread, whichever thread reports the change.
	 */
	public void onEditThingChanged() {
		if (this.browser == null || this.browser.isDisposed()) {
			return;
		}
		if (this.getChatAgent() == null) {
			return;
		}
		
		final Thing editThing = this.getChatAgent().getEditThing();
		if (editThing == null) {
			return;
		}
		
		this.browser.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// Checked again because the browser can be disposed between queuing and running.
				if (browser == null || browser.isDisposed()) {
					return;
				}
				
				String url = TelbeDorUtils.getWebControlUrl(editThing);
				loadUrl(url);
			}
		});

	}

	@Override
	public boolean isDisposed() {
		return browser == null || browser.isDisposed();
	}

	@Override
	public void refresh() {
		if (!this.isDisposed()) {
			// Reloads the current URL through loadUrl on the UI thread.
			this.browser.getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					loadUrl(browser.getUrl());
				}
				
			});
		}
	}
	@Override
	public Object doPreviewerAction(String name, Map<String, Object> params) {
		// Calls window[name] in the page, with params serialized as a single JSON argument, and
		// waits up to 3000 ms for the result.
		if (name == null || name.trim().isEmpty() || browser == null || browser.isDisposed()) {
			return null;
		}

		try {
			StringBuilder js = new StringBuilder();
			js.append("(function(){");
			js.append("  var fn = window.").append(name).append(";");
			js.append("  if (typeof fn !== 'function') { return null; }");
			if (params == null || params.isEmpty()) {
				js.append("  var result = fn();");
			} else {
				js.append("  var result = fn(").append(JacksonFormator.formatObject(params)).append(");");
			}
			js.append("  if (result === null || result === undefined) { return null; }");
			// Object results are wrapped as {"__json__":...} text so they come back as a string;
			// the Java side below unwraps them. Primitive results return unchanged.
			js.append("  if (typeof result === 'object') { return '{\"__json__\":' + JSON.stringify(result) + '}'; }");
			js.append("  return result;");
			js.append("})()");

			Object result = BrowserUtils.evaluateSync(browser, js.toString(), 3000L, getActionContext());
			if (result instanceof String) {
				String s = (String) result;
				String jsonPrefix = "{\"__json__\":";
				if (s.startsWith(jsonPrefix)) {
					try {
						// Strips the prefix and the final closing brace, so {"__json__":{"a":1}}
						// yields {"a":1} to parse; if parsing fails, the raw string is returned.
						return JacksonFormator.parseObject(s.substring(jsonPrefix.length(), s.length() - 1));
					} catch (Exception ignore) {
						return s;
					}
				}
			}
			return result;
		} catch (Exception e) {
			// Errors come back as an error JSON string instead of being thrown.
			return "{\"error\":\"" + e.getMessage() + "\"}";
		}
	}

	@Override
	public Object executeBrowserScript(String script) {
		if (browser == null || browser.isDisposed()) {
			return null;
		}
		// Uses the same 3000 ms synchronous evaluation as doPreviewerAction, without wrapping the
		// result.
		return BrowserUtils.evaluateSync(browser, script, 3000L, getActionContext());
	}

	public void onNotUse() {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		// Replaces the page content with a localized notice that this previewer is not the agent's
		// active one.
		browser.setText(UtilString.getString("lang:d=未启用，一个Agent同时只有一个可用预览器，参看Agent激活的预览器。&en=Not enabled. An Agent can only have one active previewer at a time — refer to the Agent's activated previewer.",
				new ActionContext()));
	}

	/**
	 * 检查当前浏览器页面来源的安全性。
	 *
	 * @param actionName 将要调用的方法名（用于提示用户）
	 * @return true 允许调用，false 拒绝
	 */
	protected boolean checkSecurityForCurrentUrl(String actionName) {
		// Decision order: no browser, a null host or a local URL is allowed; a host approved
		// earlier in this session is allowed; otherwise the user is asked, and an approval is
		// remembered per host.
		if (browser == null || browser.isDisposed()) {
			return true; // 无法检测，放行
		}

		String url = browser.getUrl();
		String host = extractHost(url);

		if (host == null || isLocalUrl(url, host)) {
			return true; // 本地页面，放行
		}

		// 外部域：检查是否已确认
		if (confirmedDomains.contains(host)) {
			return true;
		}

		// 弹窗确认
		if (confirmUrlAllowed(host, actionName)) {
			// Only approvals are remembered, so after a refusal the next call asks again.
			confirmedDomains.add(host);
			return true;
		}

		Executor.warn(TAG, "用户拒绝来自 " + host + " 的网页调用本地方法: " + actionName);
		return false;
	}

	/**
	 * 判断 URL 是否为本地地址（file:、localhost、127.0.0.1、::1 或内网 IP）。
	 */
	protected boolean isLocalUrl(String url, String host) {
		// file: URLs count as local whatever their host; localhost and the loopback literals match
		// by name, and every other host goes to isPrivateIp.
		if (url != null && url.toLowerCase().startsWith("file:")) {
			return true;
		}
		if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "::1".equals(host)
				|| "[::1]".equals(host)) {
			return true;
		}
		return isPrivateIp(host);
	}

	/**
	 * 判断 host 是否为内网 IP 地址：
	 * 回环地址、10.x.x.x、172.16-31.x.x、192.168.x.x。
	 */
	protected boolean isPrivateIp(String host) {
		if (host == null || host.isEmpty()) {
			return false;
		}
		// 剥离 IPv6 方括号和端口
		String h = host;
		// Example: "[fe80::1]" becomes "fe80::1".
		if (h.startsWith("[")) {
			int end = h.indexOf(']');
			if (end > 0) {
				h = h.substring(1, end);
			}
		}
		if (h.indexOf(':') > 0 && h.indexOf('.') > 0) {
			h = h.substring(0, h.indexOf(':'));
		}
		// 只识别 IP 字面量，域名不做解析
		boolean ipv4Literal = h.matches("\\d{1,3}(\\.\\d{1,3}){3}");
		boolean ipv6Literal = h.indexOf(':') >= 0;
		if (!ipv4Literal && !ipv6Literal) {
			return false;
		}
		try {
			InetAddress addr = InetAddress.getByName(h);
			if (addr.isLoopbackAddress()) {
				return true;
			}
			if (addr.isSiteLocalAddress()) {
				return true;
			}
			if (h.startsWith("10.") || h.startsWith("192.168.")) {
				return true;
			}
			if (h.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")) {
				return true;
			}
		} catch (Exception e) {
			Executor.debug(TAG, "解析host失败: " + host, e);
		}
		return false;
	}

	/**
	 * 从 URL 中提取 host 部分。
	 */
	protected String extractHost(String url) {
		if (url == null || url.trim().isEmpty()) {
			return null;
		}
		try {
			URI uri = new URI(url);
			return uri.getHost();
		} catch (Exception e) {
			// URI 解析失败时手动截取 host
			try {
				String u = url;
				if (u.startsWith("file:") || u.startsWith("http://") || u.startsWith("https://")) {
					int s = u.indexOf("://") + 3;
					int e1 = u.indexOf('/', s);
					int e2 = u.indexOf(':', s);
					int e3 = u.indexOf('?', s);
					int end = u.length();
					if (e1 > 0) end = Math.min(end, e1);
					if (e2 > s && e2 > 0) end = Math.min(end, e2);
					if (e3 > s && e3 > 0) end = Math.min(end, e3);
					String h = u.substring(s, end);
					return h.isEmpty() ? null : h;
				}
			} catch (Exception e2) {
				return null;
			}
		}
		return null;
	}

	/**
	 * 弹出模态对话框向用户确认是否允许来自外部域的请求调用本地方法。
	 *
	 * @return true=用户允许，false=拒绝
	 */
	protected boolean confirmUrlAllowed(String host, String actionName) {
		// Shows a Yes/No box on the UI thread through syncExec and waits for the answer; the
		// one-element array carries the result out of the Runnable.
		try {
			final boolean[] result = new boolean[1];

			Runnable r = new Runnable() {
				public void run() {
					Display display = browser.getDisplay();
					if (display == null || display.isDisposed()) {
						result[0] = false;
						return;
					}
					// The active shell is preferred as parent, then the browser's shell; a new
					// Shell is created only when both are null.
					Shell parent = display.getActiveShell();
					if (parent == null) {
						parent = browser.getShell();
					}
					MessageBox box = new MessageBox(parent != null ? parent : new Shell(display),
							SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.PRIMARY_MODAL);
					box.setText("安全确认 - 调用本地方法");
					box.setMessage("来自以下网页的JavaScript请求调用本地方法 \"" + (actionName == null ? "" : actionName)
							+ "\"。\n\n" + "来源网址: " + (browser.getUrl() == null ? "" : browser.getUrl()) + "\n"
							+ "来源域名: " + host + "\n\n" + "非本地网页调用本地方法可能存在安全风险。\n"
							+ "是否允许执行？（确认后本会话内该域名不再提示）");

					int rc = box.open();
					result[0] = (rc == SWT.YES);
				}
			};

			Display display = browser.getDisplay();
			if (display != null && !display.isDisposed()) {
				display.syncExec(r);
			} else {
				// With no usable display the Runnable runs directly, finds the display null or
				// disposed, and reports false.
				r.run();
			}

			return result[0];
		} catch (Exception e) {
			// Any exception counts as a refusal.
			Executor.warn(TAG, "弹出安全确认框失败，默认拒绝", e);
			return false;
		}
	}

	@Override
	public void selectThing(Thing thing) {
		
	}

	@Override
	public Thing getTools() {
		// The tools come from a fixed thing path in the World.
		return World.getInstance().getThing("telbedor.swt.lang.ai.app.BrowserChatAgentTools");
	}

	/**
	 * Thing action entry point. It builds the browser from the prototype's browser child under
	 * self, wraps it in a previewer, loads self's getUrl result, links the previewer and its
	 * ChatAgent in both directions, and publishes the previewer globally under self's name for
	 * child things. It returns the Browser widget, not the previewer.
	 */
	public static Object create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		ThingCompositeCreator cc = new ThingCompositeCreator(self, actionContext);
		cc.setCompositeThing(World.getInstance().getThing("telbedor.swt.lang.ai.app.prototypes.ChatAgentPreviewerPrototype/@browser"));
		Browser browser = (Browser) cc.create();
		//创建预览器
		BrowserChatAgentPreviewer previewer = new BrowserChatAgentPreviewer(browser, actionContext);
		//提供一个来源为Thing的URL访问地址
		String url = (String) self.doAction("getUrl", actionContext);
		if (url != null) {
			browser.setUrl(url);
		}
		ChatAgent chatAgent = (ChatAgent) self.doAction("getChatAgent", actionContext);
		if (chatAgent != null) {
			chatAgent.setPreviewer(previewer);
			previewer.setChatAgent(chatAgent);
		}
		actionContext.g().put(self.getMetadata().getName(), previewer);//子元素可使用
		return browser;
	}
}
