/*
 * Wraps one element of a page shown in an SWT Browser, found by its id, and turns Java calls into
 * JavaScript that the page evaluates on the SWT UI thread. Content writes pass through execute and
 * buildJs. These escape the payload into a JS string literal and hand it to the page's
 * setHtmlContent function in replace, append or prepend mode. While loaded is false, writes are
 * queued in pendingOps and flushPendingOps replays them in order. Interactive widgets (confirm,
 * prompt, form, select, file and directory pickers) register a Consumer under a type key and embed
 * JS that calls back through a BrowserFunction named after the id; that function looks up the key
 * and passes on the remaining arguments. Children are new instances that share the same Browser
 * and ChatText and sit inside this element's markup.
 */
package telbedor.swt.lang.ui;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.util.UtilFile;

import telbedor.html.markdown.MarkdownUtils;
import telbedor.lang.executor.Executor;
import telbedor.lang.ui.FormConfig;
import telbedor.lang.ui.FormField;
import telbedor.lang.ui.SelectOption;
import telbedor.lang.ui.UIComponent;
import telbedor.lang.util.JacksonFormator;
import telbedor.swt.browser.BrowserCallback;
import telbedor.swt.browser.BrowserUtils;
import telbedor.swt.xwidgets.ChatText;

/**
 * Most public mutators return this, so calls can be chained. Work that touches the Browser is
 * posted to the display thread, so these methods may be called from background threads.
 */
public class SwtBrowserComponent implements UIComponent{
	/**
	 * Log tag passed to every Executor.info and Executor.warn call in this class.
	 */
	private static final String TAG = SwtBrowserComponent.class.getName();
	
	/**
	 * May be null. The constructor then leaves display null and every UI-posting helper becomes a
	 * no-op.
	 */
	private Browser browser;
	/**
	 * Captured once in the constructor from the browser. All asyncExec, syncExec and timerExec
	 * calls go through this reference.
	 */
	private Display display;
	private String id;
	/**
	 * CSS id selector for this element. For example, id "out" gives "#out". buildSelector scopes
	 * relative selectors under it.
	 */
	private String fullSelector;
	private ActionContext actionContext;
	private Thing thing;
	/**
	 * Set for children made by createChild. A top-level component gets whatever the caller passes,
	 * which can be null.
	 */
	private SwtBrowserComponent parent;
	/**
	 * Guarded by synchronized(this) in createChild and findById. getChildren hands out this same
	 * list.
	 */
	private List<UIComponent> children = new ArrayList<UIComponent>();
	/**
	 * Next suffix for child ids, starting at 1. It is read and incremented under
	 * synchronized(this), so concurrent createChild calls get distinct ids.
	 */
	private int seq = 1;
	
	// 页面加载状态：true=页面已完全加载并完成初始化，可安全执行JS操作
	// 初始为 true，与 ChatText 的实时可用性语义一致。
	private volatile boolean loaded = true;
	
	// 初始检测完成标记：完成初始就绪确认后设 true 停止轮询
	private volatile boolean initialCheckDone = false;
	
	// 页面就绪前缓存的操作（线程安全）
	private final List<PendingOperation> pendingOps = new ArrayList<>();
	/**
	 * Guards every read and write of pendingOps. flushPendingOps holds it only while it copies and
	 * clears the queue.
	 */
	private final Object pendingLock = new Object();
	
	// 内容缓存（线程安全）
	private final Map<String, String> contentCache = new HashMap<>();
	/**
	 * Guards contentCache. clear and destroy take it before they empty the map.
	 */
	private final Object contentCacheLock = new Object();
	
	/**
	 * One consumer per type key; putting a key again replaces the previous consumer. The keys are
	 * the first argument the page passes to the BrowserFunction.
	 */
	private Map<String, Consumer<Object[]>> callbackListeners = new HashMap<>();
	/**
	 * Guards callbackListeners, because page callbacks arrive through the BrowserFunction while
	 * registrations can come from any thread.
	 */
	private final Object callbackLock = new Object();
	/**
	 * Computed synchronously in registerBrowserFunction, before the asynchronous registration
	 * runs. JS strings built right after construction can therefore embed the function name.
	 */
	private String callFunctionName;
	/**
	 * Assigned on the UI thread by the task that registerBrowserFunction posts. It stays null if
	 * that task never ran, which destroy checks.
	 */
	private BrowserFunction browserFunction;
	
	/**
	 * Single optional observer. createChild notifies it after each child has been added.
	 */
	private Listener listener;
	/**
	 * Used only by createChild, to insert the child's element markup into this element.
	 */
	private ChatText chatText;
	
	/**
	 * 默认的回调，用于错误日志记录
	 */
	private BrowserCallback defaultCallback = new BrowserCallback() {
		@Override
		public void evaluationSucceeded(Object result) {
			// 执行成功时不做任何处理，保持静默
		}
		
		@Override
		public void evaluationFailed(Exception exception) {
			Executor.warn(TAG, "Browser evaluation failed", exception);
		}
	};
	
	/**
	 * The order matters: the JS bridge is scheduled first, then the ready flags are set. With both
	 * flags true, the flush and the load check that follow return without posting any work.
	 */
	public SwtBrowserComponent(Browser browser, String id, SwtBrowserComponent parent, ChatText chatText) {
		this.browser = browser;
		this.display = (browser != null && !browser.isDisposed()) ? browser.getDisplay() : null;
		this.id = id;
		this.parent = parent;
		this.fullSelector = "#" + id;
		this.chatText = chatText;
		
		// Registration is posted with asyncExec. window.swtComponentCallback_<id> only exists once
		// the UI thread has run that task, so page scripts that call it must run after it.
		registerBrowserFunction();
		
		// 初始状态为 loaded=true，与 ChatText 的实时可用性语义一致
		loaded = true;
		initialCheckDone = true;
		
		// flush 已缓冲的操作
		flushPendingOps();
		
		// 验证实际加载状态（initialCheckDone 已为 true 时直接返回）
		if (browser != null && !browser.isDisposed() && display != null && !display.isDisposed()) {
			checkAndFlushIfLoaded();
		}
	}
	
	/**
	 * Replaces any previous listener; passing null stops notifications.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * 主动检查页面加载状态，如果已加载则自动设置 loaded=true 并 flush 队列。
	 * 内部有 initialCheckDone 保护，只有初始就绪确认完成前才会执行 JS 探测和轮询。
	 */
	private void checkAndFlushIfLoaded() {
		// Ends the polling chain. Every retry scheduled by timerExec re-enters here, so it stops
		// as soon as initialCheckDone is true.
		if (initialCheckDone) {
			return;
		}
		
		// Probes for window.setHtmlContent, the page function buildJs relies on. A true result
		// marks the page ready and replays the queue. A false result or a failed evaluation
		// schedules another probe 500 ms later.
		safeAsyncExec(() -> {
			// Checked again on the UI thread, because the component may have been disposed or
			// confirmed ready between posting and running.
			if (browser.isDisposed() || initialCheckDone) {
				return;
			}
			
			BrowserUtils.evaluate(browser, "typeof window.setHtmlContent !== 'undefined'", new BrowserCallback() {
				@Override
				public void evaluationFailed(Exception exception) {
					// JS 检测失败时轮询等待
					Executor.info(TAG, "Page not loaded yet for component: " + id + ", waiting for ProgressListener");
					if (display != null && !display.isDisposed()) {
						// A failed probe, for example while the page is still navigating, retries
						// after 500 ms through the same guarded entry point.
						display.timerExec(500, () -> checkAndFlushIfLoaded());
					}
				}
				
				@Override
				public void evaluationSucceeded(Object result) {
					// Boolean.TRUE.equals treats null or a non-Boolean result as not ready. The
					// initialCheckDone test keeps a late second probe from flushing twice.
					if (Boolean.TRUE.equals(result) && !initialCheckDone) {
						loaded = true;
						initialCheckDone = true;  // 确认就绪，停止轮询
						flushPendingOps();
						Executor.info(TAG, "Page already loaded, flushed pending ops for component: " + id);
					} else if (!initialCheckDone && display != null && !display.isDisposed()) {
						// The function exists but is not yet defined as expected, so polling
						// continues at the same 500 ms interval.
						display.timerExec(500, () -> checkAndFlushIfLoaded());
					}
				}
			});
		});
	}
	
	/**
	 * 安全的 asyncExec：仅在 browser 未 dispose 且 display 可用时执行
	 * 用于后台线程中安全操作 SWT 控件
	 */
	private void safeAsyncExec(Runnable runnable) {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		if (display == null || display.isDisposed()) {
			return;
		}
		// Does not block; the runnable runs later on the UI thread, in the order it was posted
		// relative to other asyncExec calls.
		display.asyncExec(runnable);
	}
	
	/**
	 * 安全的 syncExec：仅在 browser 未 dispose 且 display 可用时执行
	 * 用于从 UI 线程同步获取结果（如 getData）
	 */
	private void safeSyncExec(Runnable runnable) {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		if (display == null || display.isDisposed()) {
			return;
		}
		// Already on the display thread, so the runnable runs inline instead of being handed to
		// syncExec.
		if (Thread.currentThread() == display.getThread()) {
			runnable.run();
		} else {
			display.syncExec(runnable);
		}
	}
	
	@SuppressWarnings("serial")
	private void registerBrowserFunction() {
		// For example, id "out" gives the page function window.swtComponentCallback_out. The
		// widget JS strings embed this exact name.
		callFunctionName = "swtComponentCallback_" + id;
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			
			// The page calls this as window.<name>(type, arg1, ...). The first argument chooses
			// the listener and the rest become its parameters.
			browserFunction = new BrowserFunction(browser, callFunctionName) {
				@Override
				public Object function(Object[] arguments) {
					// A call with no arguments has no type to dispatch on and returns null to the
					// page.
					if (arguments == null || arguments.length == 0) {
						return null;
					}
					
					// For example, the arguments ('confirm_out', 'true') give type "confirm_out"
					// and params ["true"]. A call with only a type gives an empty params array.
					String type = String.valueOf(arguments[0]);
					Object[] params = new Object[arguments.length - 1];
					System.arraycopy(arguments, 1, params, 0, params.length);
					
					Consumer<Object[]> listener;
					// Only the lookup is locked. The listener runs after the lock is released, so
					// a slow listener does not block registrations from other threads, and a
					// listener can remove itself.
					synchronized (callbackLock) {
						listener = callbackListeners.get(type);
					}
					if (listener != null) {
						listener.accept(params);
					} else {
						Executor.warn(TAG, "No listener for callback type: " + type);
					}
					// The page always receives null; answers reach Java code only through the
					// Consumer.
					return null;
				}
			};
		});
	}
	
	/**
	 * Registering the same type again overwrites the earlier consumer. The interactive widgets
	 * rely on this when they are shown again on the same component.
	 */
	public void addCallbackListener(String type, Consumer<Object[]> listener) {
		synchronized (callbackLock) {
			callbackListeners.put(type, listener);
		}
	}
	
	/**
	 * Removing an absent key does nothing.
	 */
	public void removeCallbackListener(String type) {
		synchronized (callbackLock) {
			callbackListeners.remove(type);
		}
	}
	
	/**
	 * Resolves selectors against this element. "" or null gives "#out"; "#x" or ".y" is used as
	 * given; "p" gives the descendant selector "#out p".
	 */
	private String buildSelector(String selector) {
		if (selector == null || selector.isEmpty()) {
			return fullSelector;
		}
		if (selector.startsWith("#") || selector.startsWith(".")) {
			return selector;
		}
		return fullSelector + " " + selector;
	}
	
	/**
	 * 执行JS脚本（父组件内部使用）
	 */
	private void execute(String selector, String content, String mode) {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		String fullSel = buildSelector(selector);
		
		// 未加载完成，缓存操作，不直接执行
		if (!loaded) {
			synchronized (pendingLock) {
				pendingOps.add(new PendingOperation(fullSel, content, mode));
				Executor.info(TAG, "Pending operation queued for component: " + id + ", mode: " + mode + ", pending count: " + pendingOps.size());
			}
			if (!initialCheckDone) {
				checkAndFlushIfLoaded();
			}
			return;
		}
		
		// The ready path posts to the UI thread, because buildJs calls BrowserUtils.evaluate
		// directly.
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			buildJs(fullSel, content, mode);
		});
	}
	
	/**
	 * Must run on the UI thread; every caller reaches it from inside a safeAsyncExec task. Any
	 * mode other than replace, append or prepend evaluates nothing.
	 */
	private void buildJs(String selector, String content, String mode) {
		// Escapes the content so it can sit inside a double-quoted JS literal; for example, a"b
		// becomes a\"b and a newline becomes \n.
		String escapedContent = StringEscapeUtils.escapeEcmaScript(content);
		
		if ("replace".equals(mode)) {
			String js = "var str = \"" + escapedContent + "\";" + "\n" +
					"setHtmlContent(\"" + selector + "\", str);";
			BrowserUtils.evaluate(browser, js, defaultCallback);
		} else if ("append".equals(mode)) {
			// Append reads the element's current HTML with jQuery and writes back old plus new
			// through setHtmlContent. If the selector matches nothing, setHtmlContent is called
			// with the new string alone.
			String js = "var str = \"" + escapedContent + "\";" + "\n" +
					"var $el = $('" + selector + "');\n" +
					"if ($el.length > 0) {\n" +
					"  var currentHtml = $el.html();\n" +
					"  setHtmlContent('" + selector + "', currentHtml + str);\n" +
					"} else {\n" +
					"  setHtmlContent('" + selector + "', str);\n" +
					"}";
			BrowserUtils.evaluate(browser, js, defaultCallback);
		} else if ("prepend".equals(mode)) {
			// Same read-and-rewrite as append, but the new string goes in front of the existing
			// HTML.
			String js = "var str = \"" + escapedContent + "\";" + "\n" +
					"var $el = $('" + selector + "');\n" +
					"if ($el.length > 0) {\n" +
					"  var currentHtml = $el.html();\n" +
					"  setHtmlContent('" + selector + "', str + currentHtml);\n" +
					"} else {\n" +
					"  setHtmlContent('" + selector + "', str);\n" +
					"}";
			BrowserUtils.evaluate(browser, js, defaultCallback);
		}
	}

	/**
	 * 构建JavaScript代码（支持text类型，先转义再包装）
	 */
	private void buildTextJs(String selector, String content, String mode) {
		String escapedText = StringEscapeUtils.escapeHtml4(content);
		String html = "<p>" + escapedText + "</p>";
		
		// 然后使用html类型的逻辑处理
		buildJs(selector, html, mode);
	}
	
	/**
	 * 刷新就绪前缓存的操作
	 */
	private void flushPendingOps() {
		List<PendingOperation> opsCopy;
		synchronized (pendingLock) {
			if (pendingOps.isEmpty()) {
				return;
			}
			// The snapshot is taken and the queue cleared under the lock, so the replay loop runs
			// without holding pendingLock.
			opsCopy = new ArrayList<>(pendingOps);
			pendingOps.clear();
		}
		
		safeAsyncExec(() -> {
			if (browser == null || browser.isDisposed()) {
				return;
			}
			for (PendingOperation op : opsCopy) {
				// A queued entry's mode chooses the builder ("text" goes to buildTextJs, anything
				// else to buildJs), and its subMode supplies replace, append or prepend.
				if ("text".equals(op.mode)) {
					buildTextJs(op.selector, op.content, op.subMode);
				} else {
					buildJs(op.selector, op.content, op.subMode);
				}
			}
		});
	}

	/**
	 * For example, id "out" gives "SwtBrowserComponent_out".
	 */
	public String getName() {
		return "SwtBrowserComponent_" + id;
	}

	public UIComponent getParent() {
		return parent;
	}

	/**
	 * Returns the live list, not a copy. Code that iterates it while createChild may run should
	 * synchronize on this component.
	 */
	public List<UIComponent> getChildren() {
		return children;
	}
	
	/**
	 * 创建子组件
	 * @param name 元素名称，如 "div", "span", "p", "strong", "em" 等
	 */
	@Override
	public UIComponent createChild(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		
		String childId;
		synchronized (this) {
			// For example, id "out" with seq 3 gives "out_child_3". Grandchildren nest the
			// pattern, as in "out_child_3_child_1".
			childId = id + "_child_" + seq;
			seq++;
		}
		
		// 根据 name 参数生成对应的 HTML 标签
		String html;
		// Lowercasing makes "DIV" and "div" produce the same markup.
		String tagName = name.toLowerCase();

		switch (tagName) {
			// 单标签元素（不需要闭合标签）
			case "br":
			case "hr":
			case "img":
			case "input":
			case "link":
			case "meta":
				// Void elements get only an opening tag carrying the id; there is nothing to
				// close.
				html = "<" + tagName + " id=\"" + childId + "\">";
				break;
				
			// 需要闭合标签的元素
			case "div":
			case "p":
			case "span":
			case "section":
			case "article":
			case "header":
			case "footer":
			case "nav":
			case "aside":
			case "main":
			case "ul":
			case "ol":
			case "li":
			case "table":
			case "tr":
			case "td":
			case "th":
			case "thead":
			case "tbody":
			case "tfoot":
			case "h1":
			case "h2":
			case "h3":
			case "h4":
			case "h5":
			case "h6":
			case "a":
			case "button":
			case "form":
			case "textarea":
			case "select":
			case "option":
			case "label":
			case "strong":
			case "em":
			case "b":
			case "i":
			case "u":
			case "s":
			case "pre":
			case "code":
			case "blockquote":
			case "figure":
			case "figcaption":
			case "dl":
			case "dt":
			case "dd":
			case "video":
			case "audio":
			case "canvas":
			case "details":
			case "summary":
				html = "<" + tagName + " id=\"" + childId + "\"></" + tagName + ">";
				break;
				
			// Any name not listed, such as "widget", still produces an element with the child id,
			// so the new component has a target.
			default:
				// 默认使用 div
				html = "<div id=\"" + childId + "\"></div>";
				break;
		}
		
		// An empty selector resolves to this element, so the child's markup is placed inside it
		// through ChatText rather than through execute and the pending queue.
		String fullSel = buildSelector("");
		chatText.appendHtml(fullSel, html);
		
		// The child shares the Browser and ChatText and registers its own BrowserFunction under
		// its own id. It copies thing and actionContext but not the listener.
		SwtBrowserComponent child = new SwtBrowserComponent(browser, childId, this, chatText);
		child.setThing(thing);
		child.setActionContext(actionContext);
		
		// The child is added under the same lock that findById uses, so a lookup sees either no
		// child or the fully built one.
		synchronized (this) {
			children.add(child);
		}
		
		// Called on the caller's thread after the child is in the list.
		if (listener != null) {
			listener.onCreateChild();
		}
		
		return child;
	}
	
	public void destroy() {
		// Callback listeners, the content cache and the browser function are cleared on the UI
		// thread and only while the browser is alive. The pending queue is cleared at once on the
		// calling thread.
		if (browser != null && !browser.isDisposed()) {
			// The UI task checks isDisposed again, because the browser can be disposed between the
			// outer check and the task running.
			safeAsyncExec(() -> {
				if (browser.isDisposed()) {
					return;
				}
				synchronized (callbackLock) {
					callbackListeners.clear();
				}
				synchronized (contentCacheLock) {
					contentCache.clear();
				}
				// The registration task may never have run, in which case there is nothing to
				// dispose.
				if (browserFunction != null) {
					browserFunction.dispose();
				}
			});
		}
		// The queue is cleared synchronously whether or not the browser is alive, so nothing
		// queued earlier is replayed after destroy.
		synchronized (pendingLock) {
			pendingOps.clear();
		}
	}
	
	/**
	 * 设置纯文本内容（自动将特殊字符转义为HTML实体，并用 <p> 标签包裹）
	 * 例如：&lt; → &amp;lt; 显示为 <
	 *       &gt; → &amp;gt; 显示为 >
	 *       &amp; → &amp;amp; 显示为 &
	 *       &quot; → &amp;quot; 显示为 "
	 */
	public UIComponent setText(String text) {
		// Null text becomes an empty string, so setting null shows an empty paragraph, <p></p>.
		if (text == null) {
			text = "";
		}
		
		// 转义特殊字符并用 <p> 标签包裹
		String escapedText = StringEscapeUtils.escapeHtml4(text);
		String html = "<p>" + escapedText + "</p>";
		
		// 未加载完成，缓存操作，不直接执行
		if (!loaded) {
			synchronized (pendingLock) {
				// The queued entry uses mode "text", so flushPendingOps routes it through
				// buildTextJs with subMode "replace".
				pendingOps.add(new PendingOperation(fullSelector, html, "text", "replace"));
			}
			if (!initialCheckDone) {
				checkAndFlushIfLoaded();
			}
			return this;
		}
		
		// On the ready path the raw text, not the escaped html, is passed on, because buildTextJs
		// does its own escaping and wrapping.
		final String content = text;
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			// Replaces the whole content of this element, not a descendant.
			buildTextJs(fullSelector, content, "replace");
		});
		return this;
	}
	
	/**
	 * 追加纯文本内容（自动将特殊字符转义为HTML实体，并用 <p> 标签包裹）
	 * 例如：&lt; → &amp;lt; 显示为 <
	 *       &gt; → &amp;gt; 显示为 >
	 *       &amp; → &amp;amp; 显示为 &
	 *       &quot; → &amp;quot; 显示为 "
	 */
	public UIComponent appendText(String text) {
		if (text == null) {
			text = "";
		}
		
		// 转义特殊字符并用 <p> 标签包裹
		String escapedText = StringEscapeUtils.escapeHtml4(text);
		String html = "<p>" + escapedText + "</p>";
		
		// 未加载完成，缓存操作，不直接执行
		if (!loaded) {
			synchronized (pendingLock) {
				// Queued with mode "text" and subMode "append", so replay keeps the append
				// semantics.
				pendingOps.add(new PendingOperation(fullSelector, html, "text", "append"));
			}
			if (!initialCheckDone) {
				checkAndFlushIfLoaded();
			}
			return this;
		}
		
		final String content = text;
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			buildTextJs(fullSelector, content, "append");
		});
		return this;
	}

	/**
	 * The HTML is inserted as given, with no escaping. The empty selector targets this element
	 * itself.
	 */
	public UIComponent setHtml(String html) {
		if (html == null) {
			html = "";
		}
		// Goes through execute, so the write is queued while loaded is false.
		execute("", html, "replace");
		return this;
	}
	
	/**
	 * 追加HTML内容（直接渲染，不进行数据处理）
	 */
	public UIComponent appendHtml(String html) {
		if (html == null) {
			html = "";
		}
		execute("", html, "append");
		return this;
	}
	
	/**
	 * 设置Markdown内容（直接渲染，不进行数据处理）
	 */
	public UIComponent setMarkdown(String markdown) {
		if (markdown == null) {
			markdown = "";
		}
		String html = MarkdownUtils.process(markdown);
		return setHtml(html);
	}
	
	/**
	 * 追加Markdown内容（直接渲染，不进行数据处理）
	 */
	public UIComponent appendMarkdown(String markdown) {
		if (markdown == null) {
			markdown = "";
		}
		
		// 处理 Markdown 并设置内容
		String html = MarkdownUtils.process(markdown);
		return appendHtml(html);
	}
	
	/**
	 * 设置代码块内容（直接渲染，不进行数据处理）
	 */
	public UIComponent setCode(String code, String language) {
		if (code == null) {
			code = "";
		}
		if (language == null) {
			language = "";
		}
		
		// 转义代码字符，防止 HTML 解析问题
		String escapedCode = StringEscapeUtils.escapeHtml4(code);
		String html;
		if (!language.isEmpty()) {
			html = "<pre><code class=\"" + StringEscapeUtils.escapeHtml4(language) + "\">" + escapedCode + "</code></pre>";
		} else {
			html = "<pre><code>" + escapedCode + "</code></pre>";
		}
		
		return setHtml(html);
	}
	
	/**
	 * 追加代码块内容（直接渲染，不进行数据处理）
	 */
	public UIComponent appendCode(String code, String language) {
		if (code == null) {
			code = "";
		}
		if (language == null) {
			language = "";
		}
		
		// 转义代码字符，防止 HTML 解析问题
		String escapedCode = StringEscapeUtils.escapeHtml4(code);
		String html;
		if (!language.isEmpty()) {
			html = "<pre><code class=\"" + StringEscapeUtils.escapeHtml4(language) + "\">" + escapedCode + "</code></pre>";
		} else {
			html = "<pre><code>" + escapedCode + "</code></pre>";
		}
		
		return appendHtml(html);
	}
	
	/**
	 * 设置图片内容（直接渲染，不进行数据处理）
	 */
	public UIComponent setImage(String url, String alt) {
		if (url == null) {
			url = "";
		}
		if (alt == null) {
			alt = "";
		}
		
		// 生成图片HTML
		String html = "<img src=\"" + StringEscapeUtils.escapeHtml4(url) + 
					  "\" alt=\"" + StringEscapeUtils.escapeHtml4(alt) + 
					  "\" style=\"max-width: 100%;\">";
		
		// 使用 setHtml 设置内容
		return setHtml(html);
	}
	
	/**
	 * 追加图片内容（直接渲染，不进行数据处理）
	 */
	public UIComponent appendImage(String url, String alt) {
		if (url == null) {
			url = "";
		}
		if (alt == null) {
			alt = "";
		}
		
		// 生成图片HTML
		String html = "<img src=\"" + StringEscapeUtils.escapeHtml4(url) + 
					  "\" alt=\"" + StringEscapeUtils.escapeHtml4(alt) + 
					  "\" style=\"max-width: 100%;\">";
		
		// 使用 appendHtml 设置内容
		return appendHtml(html);
	}
	
	/**
	 * 设置视频内容（直接渲染，不进行数据处理）
	 */
	public UIComponent setVideo(String url, String poster) {
		if (url == null) {
			url = "";
		}
		
		StringBuilder html = new StringBuilder();
		html.append("<video controls style=\"max-width: 100%;\"");
		if (poster != null && !poster.isEmpty()) {
			html.append(" poster=\"").append(StringEscapeUtils.escapeHtml4(poster)).append("\"");
		}
		html.append(">");
		html.append("<source src=\"").append(StringEscapeUtils.escapeHtml4(url)).append("\" type=\"video/mp4\">");
		html.append("您的浏览器不支持视频播放。");
		html.append("</video>");
		
		// 使用 setHtml 设置内容
		return setHtml(html.toString());
	}
	
	/**
	 * 追加视频内容（直接渲染，不进行数据处理）
	 */
	public UIComponent appendVideo(String url, String poster) {
		if (url == null) {
			url = "";
		}
		
		StringBuilder html = new StringBuilder();
		html.append("<video controls style=\"max-width: 100%;\"");
		if (poster != null && !poster.isEmpty()) {
			html.append(" poster=\"").append(StringEscapeUtils.escapeHtml4(poster)).append("\"");
		}
		html.append(">");
		html.append("<source src=\"").append(StringEscapeUtils.escapeHtml4(url)).append("\" type=\"video/mp4\">");
		html.append("您的浏览器不支持视频播放。");
		html.append("</video>");
		
		// 使用 appendHtml 设置内容
		return appendHtml(html.toString());
	}
	
	/**
	 * 设置音频内容（直接渲染，不进行数据处理）
	 */
	public UIComponent setAudio(String url) {
		if (url == null) {
			url = "";
		}
		
		String html = "<audio controls style=\"width: 100%;\">" +
					  "<source src=\"" + StringEscapeUtils.escapeHtml4(url) + "\" type=\"audio/mpeg\">" +
					  "您的浏览器不支持音频播放。" +
					  "</audio>";
		
		// 使用 setHtml 设置内容
		return setHtml(html);
	}
	
	/**
	 * 追加音频内容（直接渲染，不进行数据处理）
	 */
	public UIComponent appendAudio(String url) {
		if (url == null) {
			url = "";
		}
		
		String html = "<audio controls style=\"width: 100%;\">" +
					  "<source src=\"" + StringEscapeUtils.escapeHtml4(url) + "\" type=\"audio/mpeg\">" +
					  "您的浏览器不支持音频播放。" +
					  "</audio>";
		
		// 使用 appendHtml 设置内容
		return appendHtml(html);
	}
	
	/**
	 * 设置进度条内容（直接渲染，不进行数据处理）
	 */
	public UIComponent setProgress(double percent, String message) {
		// 确保百分比在0-100之间
		int percentInt = (int) Math.round(Math.max(0, Math.min(100, percent)));
		
		// A null message leaves the label empty; the percentage label is always shown.
		String escapedMessage = message != null ? StringEscapeUtils.escapeHtml4(message) : "";
		String html = "<div style=\"margin: 10px 0;\">" +
					  "  <div style=\"display: flex; justify-content: space-between; margin-bottom: 5px;\">" +
					  "    <span>" + escapedMessage + "</span>" +
					  "    <span>" + percentInt + "%</span>" +
					  "  </div>" +
					  "  <div style=\"background-color: #e9ecef; border-radius: 5px; height: 20px; overflow: hidden;\">" +
					  "    <div style=\"background-color: #007bff; width: " + percentInt + "%; height: 100%; transition: width 0.3s ease;\"></div>" +
					  "  </div>" +
					  "</div>";
		
		// 使用 setHtml 设置内容
		return setHtml(html);
	}
	
	/**
	 * Constant; no enabled state is tracked on the Java side.
	 */
	public boolean isEnabled() {
		return true;
	}

	/**
	 * 设置组件是否可用
	 * 如果不可用则阻止用户交互，可交互则允许用户交互
	 */
	public UIComponent setEnabled(boolean enabled) {
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			String js = "$(\"" + fullSelector + "\").css(\"pointer-events\", \"" + (enabled ? "auto" : "none") + "\");" +
					"$(\"" + fullSelector + "\").css(\"opacity\", \"" + (enabled ? "1" : "0.5") + "\");";
			BrowserUtils.evaluate(browser, js, defaultCallback);
		});
		return this;
	}
	
	/**
	 * Constant; no visibility state is tracked on the Java side.
	 */
	public boolean isVisible() {
		return true;
	}

	/**
	 * 设置组件是否可见
	 */
	public UIComponent setVisible(boolean visible) {
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			String js = "$(\"" + fullSelector + "\").css(\"display\", \"" + (visible ? "block" : "none") + "\");";
			BrowserUtils.evaluate(browser, js, defaultCallback);
		});
		return this;
	}

	
	/**
	 * 确认框组件
	 */
	public UIComponent confirm(String message, Consumer<Boolean> callback) {
		if (callback == null) {
			return this;
		}
		String formId = "swtConfirmForm_" + this.id;
		String callbackName = callFunctionName;
		// The message goes inside a single-quoted JS literal, so both quote kinds are escaped. It
		// is later assigned to textContent, so any markup shows as literal text.
		String escapedMessage = StringEscapeUtils.escapeEcmaScript(message);
		
		addCallbackListener("confirm_" + this.id, args -> {
			if (args.length > 0) {
				// The page sends the strings 'true' or 'false', so only the exact string "true"
				// maps to true.
				callback.accept("true".equals(String.valueOf(args[0])));
			}
			// 移除监听器，防止累积
			removeCallbackListener("confirm_" + this.id);
		});
		
		// Any earlier confirm card on this component (same formId) is removed first, so showing a
		// new confirm replaces the old one. Both buttons disable themselves before calling back,
		// which prevents a second answer.
		String js = 
				// 清除旧表单
				"$('#" + this.id + "').find('#" + formId + "').remove();" +
				// 创建确认框
				"var container = document.createElement('div');" +
				"container.id = '" + formId + "';" +
				"container.className = 'card border-primary mb-3';" +
				"container.style.cssText = 'margin-top: 12px;';" +
				"var cardBody = document.createElement('div');" +
				"cardBody.className = 'card-body';" +
				// 消息标签
				"var msgP = document.createElement('p');" +
				"msgP.className = 'card-text';" +
				"msgP.style.whiteSpace = 'pre-line';" +
				"msgP.style.marginBottom = '0';" +
				"msgP.textContent = '" + escapedMessage + "';" +
				"cardBody.appendChild(msgP);" +
				// 按钮行
				"var btnDiv = document.createElement('div');" +
				"btnDiv.className = 'd-flex gap-2';" +
				"var okBtn = document.createElement('button');" +
				"okBtn.type = 'button';" +
				"okBtn.className = 'btn btn-primary';" +
				"okBtn.id = '" + formId + "_okBtn';" +
				"okBtn.textContent = '确定';" +
				"btnDiv.appendChild(okBtn);" +
				"var cancelBtn = document.createElement('button');" +
				"cancelBtn.type = 'button';" +
				"cancelBtn.className = 'btn btn-secondary';" +
				"cancelBtn.id = '" + formId + "_cancelBtn';" +
				"cancelBtn.textContent = '取消';" +
				"btnDiv.appendChild(cancelBtn);" +
				"cardBody.appendChild(btnDiv);" +
				// 结果区域
				"var resultDiv = document.createElement('div');" +
				"resultDiv.id = '" + formId + "_result';" +
				"resultDiv.className = 'mt-2 d-none';" +
				"cardBody.appendChild(resultDiv);" +
				
				"container.appendChild(cardBody);" +
				"document.getElementById('" + this.id + "').appendChild(container);" +
				// 按钮点击事件
				"document.getElementById('" + formId + "_okBtn').onclick = function() {" +
				"  var rd = document.getElementById('" + formId + "_result');" +
				"  rd.className = 'mt-2 alert alert-success py-2 px-3 mb-0';" +
				"  rd.textContent = '✅ 您已点击：确定';" +
				"  rd.classList.remove('d-none');" +
				"  document.getElementById('" + formId + "_okBtn').disabled = true;" +
				"  document.getElementById('" + formId + "_cancelBtn').disabled = true;" +
				"  window." + callbackName + "('confirm_" + this.id + "', 'true');" +
				"};" +
				"document.getElementById('" + formId + "_cancelBtn').onclick = function() {" +
				"  var rd = document.getElementById('" + formId + "_result');" +
				"  rd.className = 'mt-2 alert alert-danger py-2 px-3 mb-0';" +
				"  rd.textContent = '✖ 您已点击：取消';" +
				"  rd.classList.remove('d-none');" +
				"  document.getElementById('" + formId + "_okBtn').disabled = true;" +
				"  document.getElementById('" + formId + "_cancelBtn').disabled = true;" +
				"  window." + callbackName + "('confirm_" + this.id + "', 'false');" +
				"};" +
				"setTimeout(function() { $('#" + this.id + "').animate({scrollTop: $('#" + this.id + "')[0].scrollHeight}, 200); }, 50);";
		// The script refers to the element by id at run time, so the element must already exist
		// when the UI thread evaluates it.
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			BrowserUtils.evaluate(browser, js, defaultCallback);
		});
		return this;
	}

	/**
	 * 提示信息组件（信息框）
	 */
	public UIComponent alert(String message) {
		String alertId = "swtAlert_" + this.id;
		// Escaped for a single-quoted JS literal and assigned to textContent, so line breaks
		// survive through pre-line and markup is not interpreted.
		String escapedMessage = StringEscapeUtils.escapeEcmaScript(message);
		
		String js = 
				// 清除旧警告框
				"$('#" + this.id + "').find('#" + alertId + "').remove();" +
				// 创建警告框
				"var alertDiv = document.createElement('div');" +
				"alertDiv.id = '" + alertId + "';" +
				"alertDiv.className = 'alert alert-info alert-dismissible fade show mt-2 mb-2';" +
				"alertDiv.setAttribute('role', 'alert');" +
				"var msgSpan = document.createElement('span');" +
				"msgSpan.style.whiteSpace = 'pre-line';" +
				"msgSpan.textContent = '" + escapedMessage + "';" +
				"alertDiv.appendChild(msgSpan);" +
				"var closeBtn = document.createElement('button');" +
				"closeBtn.type = 'button';" +
				"closeBtn.className = 'btn-close';" +
				"closeBtn.setAttribute('data-bs-dismiss', 'alert');" +
				"closeBtn.setAttribute('aria-label', '关闭');" +
				"alertDiv.appendChild(closeBtn);" +
				"document.getElementById('" + this.id + "').appendChild(alertDiv);" +
				"setTimeout(function() { $('#" + this.id + "').animate({scrollTop: $('#" + this.id + "')[0].scrollHeight}, 200); }, 50);";
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			BrowserUtils.evaluate(browser, js, defaultCallback);
		});
		return this;
	}

	/**
	 * 输入对话框组件（输入文本框，支持多行，shift+enter/ctrl+enter提交）
	 */
	public UIComponent prompt(String label, String defaultValue, Consumer<String> callback) {
		if (callback == null) {
			return this;
		}
		String formId = "swtPromptForm_" + this.id;
		String callbackName = callFunctionName;
		String escapedLabel = StringEscapeUtils.escapeEcmaScript(label);
		// A null default leaves the textarea empty; otherwise the value is escaped for the
		// single-quoted assignment.
		String escapedDefault = defaultValue != null ? StringEscapeUtils.escapeEcmaScript(defaultValue) : "";
		
		// One-shot like confirm: the listener removes itself after the first value arrives.
		addCallbackListener("prompt_" + this.id, args -> {
			if (args.length > 0) {
				callback.accept(String.valueOf(args[0]));
			}
			// 移除监听器，防止累积
			removeCallbackListener("prompt_" + this.id);
		});
		
		// The script finds this element, replaces any earlier prompt card, builds a label, a
		// five-row textarea and two buttons, and removes the card after OK, Cancel or a modified
		// Enter key.
		String js = 
				// 获取父容器
				"var parent = document.getElementById('" + this.id + "');" +
				"if (!parent) return;" +
				// 清除旧表单
				"var oldForm = parent.querySelector('#" + formId + "');" +
				"if (oldForm) oldForm.remove();" +
				// 创建输入框卡片
				"var container = document.createElement('div');" +
				"container.id = '" + formId + "';" +
				"container.className = 'card border-info mb-3';" +
				"container.style.cssText = 'margin-top: 12px;';" +
				"var cardBody = document.createElement('div');" +
				"cardBody.className = 'card-body';" +
				// 标签
				"var labelEl = document.createElement('label');" +
				"labelEl.className = 'form-label';" +
				"labelEl.style.whiteSpace = 'pre-line';" +
				"labelEl.id = '" + formId + "_label';" +
				"labelEl.textContent = '" + escapedLabel + "';" +
				"cardBody.appendChild(labelEl);" +
				// 输入框
				"var inputEl = document.createElement('textarea');" +
				"inputEl.className = 'form-control';" +
				"inputEl.id = '" + formId + "_input';" +
				"inputEl.rows = 5;" +
				"inputEl.style.resize = 'vertical';" +
				"inputEl.placeholder = '支持多行输入，Ctrl+Enter 提交';" +
				"inputEl.value = '" + escapedDefault + "';" +
				"cardBody.appendChild(inputEl);" +
				// 按钮组
				"var btnDiv = document.createElement('div');" +
				"btnDiv.className = 'd-flex gap-2 mt-2';" +
				"var okBtn = document.createElement('button');" +
				"okBtn.type = 'button';" +
				"okBtn.className = 'btn btn-primary';" +
				"okBtn.id = '" + formId + "_okBtn';" +
				"okBtn.textContent = '确定';" +
				"btnDiv.appendChild(okBtn);" +
				"var cancelBtn = document.createElement('button');" +
				"cancelBtn.type = 'button';" +
				"cancelBtn.className = 'btn btn-secondary';" +
				"cancelBtn.id = '" + formId + "_cancelBtn';" +
				"cancelBtn.textContent = '取消';" +
				"btnDiv.appendChild(cancelBtn);" +
				"cardBody.appendChild(btnDiv);" +
				
				"container.appendChild(cardBody);" +
				"parent.appendChild(container);" +
				// 确定按钮点击事件
				"document.getElementById('" + formId + "_okBtn').addEventListener('click', function() {" +
				"  var value = document.getElementById('" + formId + "_input').value;" +
				"  window." + callbackName + "('prompt_" + this.id + "', value);" +
				"  var el = document.getElementById('" + formId + "');" +
				"  if (el) el.remove();" +
				"});" +
				// 取消按钮点击事件
				"document.getElementById('" + formId + "_cancelBtn').addEventListener('click', function() {" +
				"  window." + callbackName + "('prompt_" + this.id + "', '');" +
				"  var el = document.getElementById('" + formId + "');" +
				"  if (el) el.remove();" +
				"});" +
				// Ctrl/Shift/Meta+Enter 键盘事件
				"document.getElementById('" + formId + "_input').addEventListener('keydown', function(e) {" +
				"  if (e.key === 'Enter' && (e.ctrlKey || e.metaKey || e.shiftKey)) {" +
				"    e.preventDefault();" +
				"    var value = document.getElementById('" + formId + "_input').value;" +
				"    window." + callbackName + "('prompt_" + this.id + "', value);" +
				"    var el = document.getElementById('" + formId + "');" +
				"    if (el) el.remove();" +
				"  }" +
				"});" +
				"setTimeout(function() { inputEl.focus(); }, 100);" +
				"setTimeout(function() { $(parent).animate({scrollTop: parent.scrollHeight}, 200); }, 50);";
		// Posted directly, not queued, so this element must exist in the page when the script
		// runs.
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			BrowserUtils.evaluate(browser, js, defaultCallback);
		});
		return this;
	}

	/**
	 * 表单组件（根据配置动态创建表单）
	 */
	@SuppressWarnings("unchecked")
	public UIComponent form(FormConfig formConfig, Consumer<Map<String, Object>> callback) {
		if (formConfig == null || callback == null) {
			return this;
		}
		
		StringBuilder html = new StringBuilder();
		html.append("<form id=\"dynamicForm_" + id + "\" style=\"padding: 15px;\">");
		
		for (FormField field : formConfig.getFields()) {
			// For example, id "out" and field "email" give id "field_out_email", which links the
			// label's for attribute to its control.
			String fieldId = StringEscapeUtils.escapeHtml4("field_" + id + "_" + field.getName());
			String fieldName = StringEscapeUtils.escapeHtml4(field.getName());
			html.append("<div style=\"margin-bottom: 15px;\">");
			html.append("  <label for=\"").append(fieldId).append("\" style=\"display: block; margin-bottom: 5px; font-weight: bold;\">")
					.append(StringEscapeUtils.escapeHtml4(field.getLabel())).append("</label>");
			
			// The type chooses the control: "textarea" and "select" get their own elements and
			// every other type becomes an input, with "text" used when the type is null. Only
			// inputs apply the default value.
			if ("textarea".equals(field.getType())) {
				html.append("  <textarea id=\"").append(fieldId).append("\" name=\"").append(fieldName).append("\" style=\"width: 100%; padding: 8px; border: 1px solid #ccc; border-radius: 4px;\"");
				if (field.isRequired()) {
					html.append(" required");
				}
				html.append("></textarea>");
			} else if ("select".equals(field.getType())) {
				html.append("  <select id=\"").append(fieldId).append("\" name=\"").append(fieldName).append("\" style=\"width: 100%; padding: 8px; border: 1px solid #ccc; border-radius: 4px;\"");
				if (field.isRequired()) {
					html.append(" required");
				}
				html.append(">");
				if (field.getOptions() != null) {
					for (String option : field.getOptions()) {
						html.append("    <option value=\"").append(StringEscapeUtils.escapeHtml4(option)).append("\">")
								.append(StringEscapeUtils.escapeHtml4(option)).append("</option>");
					}
				}
				html.append("  </select>");
			} else {
				html.append("  <input type=\"").append(StringEscapeUtils.escapeHtml4(field.getType() != null ? field.getType() : "text")).append("\" id=\"").append(fieldId).append("\" name=\"").append(fieldName).append("\" style=\"width: 100%; padding: 8px; border: 1px solid #ccc; border-radius: 4px;\"");
				if (field.getDefaultValue() != null) {
					html.append(" value=\"").append(StringEscapeUtils.escapeHtml4(String.valueOf(field.getDefaultValue()))).append("\"");
				}
				if (field.isRequired()) {
					html.append(" required");
				}
				html.append(">");
			}
			html.append("</div>");
		}
		
		html.append("<div style=\"text-align: right;\">");
		// On click the button disables itself. It then collects every named input, textarea and
		// select in the form (checkboxes as booleans, radios only when checked, others by value)
		// and sends the JSON string under "formSubmit_<id>".
		html.append("  <button type=\"button\" onclick=\"(function(btn){btn.disabled=true;btn.textContent='已提交';btn.style.backgroundColor='#6c757d';btn.style.cursor='default';var fd={};var f=document.getElementById('dynamicForm_").append(id).append("');if(!f)return;var els=f.querySelectorAll('input,textarea,select');for(var i=0;i<els.length;i++){var el=els[i];if(!el.name)continue;if(el.type==='checkbox'){fd[el.name]=el.checked;}else if(el.type==='radio'){if(el.checked){fd[el.name]=el.value;}}else{fd[el.name]=el.value;}}window.").append(callFunctionName).append("('formSubmit_").append(id).append("', JSON.stringify(fd));})(this)\" style=\"padding: 8px 20px; background-color: #007bff; color: white; border: none; border-radius: 4px; cursor: pointer;\">提交</button>");
		html.append("</form>");
		
		// This listener is not removed after use. It parses the JSON into a Map, and a parse
		// failure is rethrown as RuntimeException inside the BrowserFunction call.
		addCallbackListener("formSubmit_" + id, args -> {
			if (args.length > 0) {
				String jsonStr = String.valueOf(args[0]);
				Map<String, Object> formData = null;
				try {
					formData = (Map<String, Object>) JacksonFormator.parse(jsonStr, Map.class);
				} catch (JsonProcessingException e) {
					throw new RuntimeException(e);
				}
				callback.accept(formData);
			}
		});
		
		// Goes through setHtml, so the form replaces earlier content and is queued while loaded is
		// false.
		setHtml(html.toString());
		
		return this;
	}

	/**
	 * 选择框组件
	 */
	public UIComponent select(List<SelectOption> options, Consumer<SelectOption> callback) {
		if (options == null || callback == null) {
			return this;
		}
		
		StringBuilder html = new StringBuilder();
		html.append("<div style=\"padding: 10px;\">");
		for (SelectOption option : options) {
			String escapedLabel = StringEscapeUtils.escapeHtml4(option.getLabel());
			// onclick 属性中的 JS 字符串：先按 JS 转义，再按 HTML 属性转义
			String jsValue = StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(option.getValue()));
			String jsLabel = StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(option.getLabel()));
			html.append("<button class=\"telbedor-select-option\" onclick=\"(function(btn){")
				.append("var btns=document.querySelectorAll('#").append(id).append(" button.telbedor-select-option');")
				.append("for(var i=0;i<btns.length;i++){btns[i].style.backgroundColor='#f8f9fa';btns[i].style.borderColor='#dee2e6';btns[i].style.fontWeight='normal';}")
				.append("btn.style.backgroundColor='#cce5ff';btn.style.borderColor='#007bff';btn.style.fontWeight='bold';")
				.append("window.").append(callFunctionName).append("('select','").append(jsValue).append("','").append(jsLabel).append("');")
				.append("})(this)\" ")
				.append("style=\"display: block; width: 100%; padding: 10px; margin: 5px 0; ")
				.append("background-color: #f8f9fa; border: 1px solid #dee2e6; border-radius: 5px; cursor: pointer; text-align: left;\">")
				.append(escapedLabel)
				.append("</button>");
		}
		html.append("</div>");
		
		// The key is the plain string "select", so this instance holds one select listener and a
		// later select call replaces it. The listener stays registered and fires on each click.
		addCallbackListener("select", args -> {
			if (args.length >= 2) {
				String value = String.valueOf(args[0]);
				String label = String.valueOf(args[1]);
				// SelectOption takes label first, then value, while the page sends value first;
				// the order is swapped here.
				callback.accept(new SelectOption(label, value));
			}
		});
		
		setHtml(html.toString());
		
		return this;
	}

	/**
	 * 多选框组件
	 */
	public UIComponent multiSelect(List<SelectOption> options, Consumer<List<SelectOption>> callback) {
		if (options == null || callback == null) {
			return this;
		}
		
		StringBuilder html = new StringBuilder();
		html.append("<div style=\"padding: 10px;\">");
		for (SelectOption option : options) {
			String escapedLabel = StringEscapeUtils.escapeHtml4(option.getLabel());
			String escapedValue = StringEscapeUtils.escapeHtml4(option.getValue());
			html.append("<div style=\"margin: 5px 0;\">");
			html.append("  <input type=\"checkbox\" id=\"chk_").append(escapedValue).append("\" value=\"")
				.append(escapedValue).append("\">");
			html.append("  <label for=\"chk_").append(escapedValue).append("\">").append(escapedLabel).append("</label>");
			html.append("</div>");
		}
		html.append("<div style=\"text-align: right; margin-top: 10px;\">");
		// The checkbox query is scoped to this element's id, so checkboxes of other components are
		// not collected.
		html.append("  <button type=\"button\" onclick=\"(function(btn){btn.disabled=true;btn.textContent='已确认';btn.style.backgroundColor='#6c757d';btn.style.cursor='default';var vals=[];var chks=document.querySelectorAll('#").append(id).append(" input[type=checkbox]:checked');for(var i=0;i<chks.length;i++){vals.push(chks[i].value);}window.")
			.append(callFunctionName).append("('multiSelect_").append(id).append("', vals.join(','));})(this)\" ")
			.append("style=\"padding: 8px 20px; background-color: #007bff; color: white; border: none; border-radius: 4px; cursor: pointer;\">确认</button>");
		html.append("</div>");
		html.append("</div>");
		
		addCallbackListener("multiSelect_" + id, args -> {
			if (args.length > 0) {
				String valueStr = String.valueOf(args[0]);
				// 按逗号拆分后逐个精确匹配
				List<String> values = Arrays.asList(valueStr.split(","));
				List<SelectOption> selected = new ArrayList<>();
				for (SelectOption opt : options) {
					if (values.contains(opt.getValue())) {
						selected.add(opt);
					}
				}
				callback.accept(selected);
			}
		});
		setHtml(html.toString());
		
		return this;
	}

	/** 文件选择操作的递增序号（用于生成唯一元素 ID） */
	private int selectSeq = 1;

	/**
	 * 选择文件组件（添加"选择文件"按钮卡片，点击后弹出 SWT 文件选择框）
	 * 选中的绝对路径会展示在卡片内，并作为选中结果传给回调。
	 */
	public UIComponent selectFile(String title, String[] filterNames, String[] extensions, Consumer<String> callback) {
		selectFilesInternal(title, filterNames, extensions, false, paths -> {
			if (callback != null) {
				callback.accept(paths != null && !paths.isEmpty() ? paths.get(0) : null);
			}
		});
		return this;
	}

	/**
	 * 选择文件组件（无过滤）
	 */
	public UIComponent selectFile(String title, Consumer<String> callback) {
		return selectFile(title, null, null, callback);
	}

	/**
	 * 选择多个文件组件
	 */
	public UIComponent selectFiles(String title, String[] filterNames, String[] extensions, Consumer<List<String>> callback) {
		selectFilesInternal(title, filterNames, extensions, true, callback);
		return this;
	}

	/**
	 * 选择多个文件组件（无过滤）
	 */
	public UIComponent selectFiles(String title, Consumer<List<String>> callback) {
		return selectFiles(title, null, null, callback);
	}

	/**
	 * 选择目录组件（添加"选择目录"按钮卡片，点击后弹出 SWT 目录选择框）
	 */
	public UIComponent selectDirectory(String title, Consumer<String> callback) {
		selectDirectoryInternal(title, callback);
		return this;
	}

	/**
	 * 内部实现：添加文件选择卡片
	 * @param multi true 为多选，false 为单选
	 */
	private void selectFilesInternal(String title, String[] filterNames, String[] extensions, boolean multi, Consumer<List<String>> callback) {
		// For example, id "out" with selectSeq 1 gives "out_selectFile_1", with listener keys
		// "selectFile_out_selectFile_1" and "selectFileNone_out_selectFile_1".
		String elementId;
		synchronized (this) {
			elementId = id + "_selectFile_" + (selectSeq++);
		}
		String callbackType = "selectFile_" + elementId;
		String noneType = "selectFileNone_" + elementId;

		// 注册回调监听器
		addCallbackListener(callbackType, args -> showFileDialog(elementId, filterNames, extensions, multi, callback));
		// The "none" path removes both buttons and reports an empty list immediately.
		addCallbackListener(noneType, args -> {
			List<String> empty = new ArrayList<>();
			updateSelectResult(elementId, empty, "已取消，未选择文件", true);
			if (callback != null) {
				callback.accept(empty);
			}
		});

		String label = title != null && !title.isEmpty() ? title : "请选择文件";
		String buttonText = multi ? "选择文件（可多选）..." : "选择文件...";
		// 与 confirm/prompt 风格一致：card border-info + 按钮 + 结果区域
		String html = "<div id=\"" + elementId + "\" class=\"card border-info mb-3\" style=\"margin-top:12px;\">" +
			"  <div class=\"card-body\">" +
			"    <label class=\"form-label\" style=\"white-space:pre-line;\">" + StringEscapeUtils.escapeHtml4(label) + "</label>" +
			"    <div class=\"d-flex gap-2\">" +
			"      <button id=\"" + elementId + "_btn\" type=\"button\" class=\"btn btn-primary\" " +
			"onclick=\"var btn=document.getElementById('" + elementId + "_btn');if(btn){btn.disabled=true;}" +
			"window." + callFunctionName + "('" + callbackType + "');\">" + buttonText + "</button>" +
			"      <button id=\"" + elementId + "_noneBtn\" type=\"button\" class=\"btn btn-secondary\" " +
			"onclick=\"var nb=document.getElementById('" + elementId + "_noneBtn');if(nb)nb.disabled=true;" +
			"window." + callFunctionName + "('" + noneType + "');\">不选择/取消</button>" +
			"    </div>" +
			"    <div id=\"" + elementId + "_result\" class=\"mt-2 text-muted\">尚未选择文件</div>" +
			"  </div>" +
			"</div>";
		// The card is appended, not replacing earlier content, so several pickers can coexist on
		// one component.
		appendHtml(html);
	}

	/**
	 * 内部实现：添加目录选择卡片
	 */
	private void selectDirectoryInternal(String title, Consumer<String> callback) {
		String elementId;
		synchronized (this) {
			elementId = id + "_selectDir_" + (selectSeq++);
		}
		String callbackType = "selectDirectory_" + elementId;
		String noneType = "selectDirectoryNone_" + elementId;

		// Same card flow as the file picker, with a DirectoryDialog and a single path.
		addCallbackListener(callbackType, args -> showDirectoryDialog(elementId, callback));
		addCallbackListener(noneType, args -> {
			updateSelectResult(elementId, new ArrayList<>(), "已取消，未选择目录", true);
			if (callback != null) {
				callback.accept(null);
			}
		});

		String label = title != null && !title.isEmpty() ? title : "请选择目录";
		String html = "<div id=\"" + elementId + "\" class=\"card border-info mb-3\" style=\"margin-top:12px;\">" +
			"  <div class=\"card-body\">" +
			"    <label class=\"form-label\" style=\"white-space:pre-line;\">" + StringEscapeUtils.escapeHtml4(label) + "</label>" +
			"    <div class=\"d-flex gap-2\">" +
			"      <button id=\"" + elementId + "_btn\" type=\"button\" class=\"btn btn-primary\" " +
			"onclick=\"var btn=document.getElementById('" + elementId + "_btn');if(btn){btn.disabled=true;}" +
			"window." + callFunctionName + "('" + callbackType + "');\">选择目录...</button>" +
			"      <button id=\"" + elementId + "_noneBtn\" type=\"button\" class=\"btn btn-secondary\" " +
			"onclick=\"var nb=document.getElementById('" + elementId + "_noneBtn');if(nb)nb.disabled=true;" +
			"window." + callFunctionName + "('" + noneType + "');\">不选择/取消</button>" +
			"    </div>" +
			"    <div id=\"" + elementId + "_result\" class=\"mt-2 text-muted\">尚未选择目录</div>" +
			"  </div>" +
			"</div>";
		// Appended like the file card, through appendHtml and therefore execute.
		appendHtml(html);
	}

	/**
	 * 在 UI 线程弹出 SWT 文件选择框（FileDialog）
	 */
	private void showFileDialog(String elementId, String[] filterNames, String[] extensions, boolean multi, Consumer<List<String>> callback) {
		safeAsyncExec(() -> {
			if (browser == null || browser.isDisposed()) {
				return;
			}
			Shell shell = browser.getShell();
			if (shell == null || shell.isDisposed()) {
				return;
			}
			// SWT.MULTI is added only for multi-select; both styles open an open-file dialog.
			int style = multi ? (SWT.MULTI | SWT.OPEN) : SWT.OPEN;
			FileDialog dialog = new FileDialog(shell, style);
			if (filterNames != null && filterNames.length > 0) {
				dialog.setFilterNames(filterNames);
			}
			if (extensions != null && extensions.length > 0) {
				dialog.setFilterExtensions(extensions);
			}
			List<String> paths = new ArrayList<>();
			// open blocks the UI thread until the dialog closes and returns null when it is
			// dismissed.
			String selected = dialog.open();
			if (selected != null) {
				String filterPath = dialog.getFilterPath();
				// getFileNames holds names relative to getFilterPath. Each name is joined with
				// that path and made absolute before conversion by UtilFile.toTelbeDorFilePath.
				String[] fileNames = dialog.getFileNames();
				for (String fileName : fileNames) {
					File file = (filterPath != null && !filterPath.isEmpty())
						? new File(filterPath, fileName)
						: new File(fileName);
					paths.add(UtilFile.toTelbeDorFilePath(file.getAbsolutePath()));
				}
			}
			// When the dialog is dismissed, paths is empty. clearButtons is false, so the card
			// offers re-selection and the callback is not called.
			updateSelectResult(elementId, paths, "尚未选择文件", false);
			if (!paths.isEmpty() && callback != null) {
				callback.accept(paths);
			}
		});
	}

	/**
	 * 在 UI 线程弹出 SWT 目录选择框（DirectoryDialog）
	 */
	private void showDirectoryDialog(String elementId, Consumer<String> callback) {
		safeAsyncExec(() -> {
			if (browser == null || browser.isDisposed()) {
				return;
			}
			Shell shell = browser.getShell();
			if (shell == null || shell.isDisposed()) {
				return;
			}
			DirectoryDialog dialog = new DirectoryDialog(shell, SWT.OPEN);
			// null means the dialog was dismissed. The card is then reset for another try and the
			// callback is skipped.
			String directory = dialog.open();
			List<String> paths = new ArrayList<>();
			if (directory != null) {
				paths.add(UtilFile.toTelbeDorFilePath(directory));
			}
			updateSelectResult(elementId, paths, "尚未选择目录", false);
			if (!paths.isEmpty() && callback != null) {
				callback.accept(paths.get(0));
			}
		});
	}

	/**
	 * 更新文件/目录选择结果卡片
	 * 选中后将"选择文件"/"选择目录"和"不选择/取消"按钮一并移除。
	 * 未选中时根据 clearButtons 决定是删除按钮还是仅恢复为可重新选择。
	 */
	private void updateSelectResult(String elementId, List<String> paths, String emptyText, boolean clearButtons) {
		// For example, no paths show emptyText in muted style, one path shows it as is, and ["/a",
		// "/b"] shows "2 个：/a；/b" in success style.
		boolean selected = paths != null && !paths.isEmpty();
		String text;
		String cssClass;
		if (!selected) {
			text = emptyText;
			cssClass = "mt-2 text-muted";
		} else if (paths.size() == 1) {
			text = paths.get(0);
			cssClass = "mt-2 text-success";
		} else {
			text = paths.size() + " 个：" + String.join("；", paths);
			cssClass = "mt-2 text-success";
		}
		String removeBtnJs = "var b1=document.getElementById('" + elementId + "_btn');if(b1)b1.remove();" +
			"var b2=document.getElementById('" + elementId + "_noneBtn');if(b2)b2.remove();";
		// 无选择且不清除按钮时，恢复状态供用户重新选择
		String btnJs = (selected || clearButtons)
			? removeBtnJs
			: "var btn = document.getElementById('" + elementId + "_btn');" +
				"if (btn) { btn.disabled = false; btn.textContent = '重新选择...'; }";
		// The text is escaped for a double-quoted JS literal and set through textContent, so paths
		// with quotes or backslashes display literally.
		String js =
			"var el = document.getElementById('" + elementId + "_result');" +
			"if (el) {" +
			"  el.textContent = \"" + StringEscapeUtils.escapeEcmaScript(text) + "\";" +
			"  el.className = \"" + cssClass + "\";" +
			"}" +
			btnJs;
		// Goes through evaluate, which posts to the UI thread; the calls here already run on it
		// and simply queue one more task.
		evaluate(js);
	}

	/**
	 * 加载中提示组件
	 */
	public UIComponent setLoading(String message) {
		if (message == null) {
			message = "加载中...";
		}
		
		String html = "<div style=\"text-align: center; padding: 50px;\">" +
					  "  <div style=\"border: 4px solid #f3f3f3; border-top: 4px solid #3498db; border-radius: 50%; width: 40px; height: 40px; animation: spin 1s linear infinite; margin: 0 auto 15px;\"></div>" +
					  "  <p>" + StringEscapeUtils.escapeHtml4(message) + "</p>" +
					  "</div>" +
					  "<style>@keyframes spin { 0% { transform: rotate(0deg); } 100% { transform: rotate(360deg); } }</style>";
		
		return setHtml(html);
	}
	
	/**
	 * Removes the spinner by clearing all content; anything else in this element is cleared too.
	 */
	public UIComponent clearLoading() {
		return clear();
	}
	
	/**
	 * 清空组件内容
	 */
	public UIComponent clear() {
		// 未加载完成，缓存清空操作，不直接执行
		if (!loaded) {
			synchronized (pendingLock) {
				// Queued as an html replace with empty content, which replays as setHtmlContent
				// with "".
				pendingOps.add(new PendingOperation(fullSelector, "", "replace"));
			}
			if (!initialCheckDone) {
				checkAndFlushIfLoaded();
			}
		} else {
			safeAsyncExec(() -> {
				if (browser.isDisposed()) {
					return;
				}
				// Writes an empty string into this element through the same setHtmlContent
				// function that buildJs uses.
				String js = "var str = \"\";" + "\n" +
						"setHtmlContent(\"" + fullSelector + "\", str);";
				BrowserUtils.evaluate(browser, js, defaultCallback);
			});
		}
		
		// 清除缓存
		synchronized (contentCacheLock) {
			contentCache.clear();
		}
		
		return this;
	}
	
	/**
	 * 滚动到底部
	 */
	public UIComponent scrollToBottom() {
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			String js = "scrollToBottom();";
			BrowserUtils.evaluate(browser, js, defaultCallback);
		});
		return this;
	}

	/**
	 * 设置附加数据（存储到 SWT Browser 的 data 中）
	 * 支持从任意线程（包括后台线程）调用
	 */
	public UIComponent setData(String key, Object value) {
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			browser.setData(key, value);
		});
		return this;
	}
	
	/**
	 * 获取附加数据（返回存储在 SWT Browser 的 data 中的数据）
	 * 支持从任意线程调用
	 */
	public Object getData(String key) {
		if (display == null || display.isDisposed()) {
			return null;
		}
		// On the UI thread the value is read directly, avoiding a round trip through syncExec.
		if (Thread.currentThread() == display.getThread()) {
			return (browser != null && !browser.isDisposed()) ? browser.getData(key) : null;
		}
		// A one-element array carries the value out of the lambda, because locals captured by a
		// lambda cannot be reassigned.
		Object[] result = new Object[1];
		safeSyncExec(() -> {
			if (browser != null && !browser.isDisposed()) {
				result[0] = browser.getData(key);
			}
		});
		return result[0];
	}
	
	/**
	 * 设置 Thing 对象
	 * @param thing Thing 对象
	 */
	public UIComponent setThing(Thing thing) {
		this.thing = thing;
		return this;
	}
	
	/**
	 * 获取 Thing 对象
	 * @return Thing 对象
	 */
	public Thing getThing() {
		return this.thing;
	}
	
	/**
	 * 设置 ActionContext 对象
	 * @param actionContext ActionContext 对象
	 */
	public UIComponent setActionContext(ActionContext actionContext) {
		this.actionContext = actionContext;
		return this;
	}
	
	/**
	 * 获取 ActionContext 对象
	 * @return ActionContext 对象
	 */
	public ActionContext getActionContext() {
		return actionContext;
	}
	
	/**
	 * Notified by createChild on the caller's thread after the new child has been added.
	 */
	public interface Listener{
		void onCreateChild();
	}
	
	/**
	 * 待执行的操作（用于页面就绪前缓存）
	 */
	private static class PendingOperation {
		String selector;
		String content;
		String mode;
		String subMode;  // replace、append 或 prepend
		
		/**
		 * Defaults mode to "html", which execute and clear use.
		 */
		PendingOperation(String selector, String content, String subMode) {
			this(selector, content, "html", subMode);
		}
		
		PendingOperation(String selector, String content, String mode, String subMode) {
			this.selector = selector;
			this.content = content;
			this.mode = mode;
			this.subMode = subMode;
		}
	}

	public Browser getBrowser() {
		return browser;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public UIComponent findById(String id) {
		if (id == null) {
			return null;
		}
		synchronized (this) {
			for (UIComponent child : children) {
				if (id.equals(child.getId())) {
					return child;
				}
			}
		}
		return null;
	}
	
	/**
	 * 检查页面是否已加载完成（可安全执行JS操作）
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * 执行自定义JavaScript脚本
	 * 
	 * @param script JavaScript脚本内容
	 * @param callback 回调接口
	 */
	public void evaluate(String script, BrowserCallback callback) {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		// 使用 asyncExec 确保在 SWT UI 线程中执行
		safeAsyncExec(() -> {
			if (browser.isDisposed()) {
				return;
			}
			BrowserUtils.evaluate(browser, script, callback);
		});
	}
	
	/**
	 * 执行自定义JavaScript脚本（使用默认回调）
	 * 
	 * @param script JavaScript脚本内容
	 */
	public void evaluate(String script) {
		evaluate(script, defaultCallback);
	}
}
