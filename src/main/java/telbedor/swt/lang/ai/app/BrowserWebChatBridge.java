/*
 * Connects ChatAgent instances to a chat web page in an SWT Browser: the page calls one registered
 * JavaScript function, and replies come back as pushed events. handle parses each call into an
 * action and its parameters. doAction answers configuration and frame actions directly; for chat
 * actions it first activates the AgentBinding named by the message's agent id. activate copies
 * per-agent state between the bindings and the active fields, so other methods read only those
 * fields. ChatListener callbacks route to the binding that owns the request, then push JSON events
 * tagged with the agent id and seq onto the UI thread. ensureFunction must run before the page can
 * call in.
 */
package telbedor.swt.lang.ai.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.TokenUsage;
import telbedor.lang.ai.app.ChatAgent;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.JacksonFormator;
import telbedor.swt.browser.BrowserUtils;

/**
 * 把一个 {@link ChatAgent} 同时暴露给浏览器中的聊天网页：
 *
 * <ol>
 *   <li>带序号/类型的事件流 —— 经由 {@code window.TelbeDorChat.onEvent} 推到浏览器；</li>
 *   <li>{@code BrowserFunction}（{@code window._telbedorChat}）动作表 —— 供网页拉取数据并反向发起请求。</li>
 * </ol>
 *
 * <p>本类实现 {@link ChatListener}，挂到 ChatAgent 的聊天服务上接收回调，并按智能体绑定分发事件。</p>
 */
public class BrowserWebChatBridge implements ChatListener {
	private static final String TAG = BrowserWebChatBridge.class.getName();

	/** 网页侧固定的函数名；注册前先探测 {@code typeof window._telbedorChat === 'function'}。 */
	public static final String FUNCTION_NAME = "_telbedorChat";

	/**
	 * Target of the registered function and of every pushed script; when it is null or disposed,
	 * ensureFunction, event delivery and frame actions do nothing.
	 */
	private final Browser browser;
	/**
	 * Passed to thing actions such as getChatService and create, and to BrowserUtils.evaluateSync
	 * for frame scripts.
	 */
	private final ActionContext actionContext;
	/** 构造期确定的会话路径；可被 setSessionPath 更新，作为 webChatSession 未配置时的回退。 */
	private String sessionPath;
	/** 预览器引用：getAgent 据其正在编辑的模型解析会话，并把预览器绑定到解析出的 Agent。 */
	private final BrowserChatAgentPreviewer previewer;
	/**
	 * The BrowserFunction registered by ensureFunction; an earlier one is disposed before a
	 * replacement with the same name is created.
	 */
	private BrowserFunction function;
	/**
	 * Active copy of the binding's UI component factory, assigned by getUiFactory; doReset clears
	 * its records and stashActive saves it back into the binding.
	 */
	private BrowserUIComponentFactory uiFactory;

	/**
	 * Active agent; getAgent reuses it only while the target path it computes equals boundPath.
	 */
	private ChatAgent chatAgent;
	/**
	 * Holds the agent's session thing path when the agent has one, otherwise the target path it
	 * was resolved from.
	 */
	private String boundPath;
	/**
	 * True once this bridge has been added as a listener on the active agent's chat service;
	 * getAgent resets it whenever it resolves a different agent, so ensureListenerAttached adds
	 * the listener again.
	 */
	private boolean listenerAttached = false;
	/** 预览器内置工具是否已合并进 Agent 的工具配置。 */
	private boolean previewerToolsMerged = false;
	/** 推送事件的递增序号。 */
	private long seq = 0L;
	/** 当前一轮助手气泡的标识。 */
	private String currentMessageId;

	/**
	 * 按智能体隔离的运行态。每个智能体拥有独立的 ChatAgent（各自会话）、
	 * 独立的交互组件工厂，以及独立的「当前一轮助手气泡」标识。网页在调用后端接口/收事件时以智能体标识区分。
	 */
	public static final class AgentBinding {
		/**
		 * Key in bindings and the agent value stamped on every pushed event; it is "default" when
		 * the binding was created without a target.
		 */
		public final String id;
		/**
		 * Model path that getAgent tries first; null for the default binding, which then follows
		 * resolveSessionPath.
		 */
		public String targetPath;
		/**
		 * Saved copies of the active fields: stashActive writes them and loadActive reads them
		 * back when this binding becomes active again.
		 */
		ChatAgent agent;
		String boundPath;
		boolean listenerAttached;
		long seq = 0;
		String currentMessageId;
		/**
		 * Lengths of the cumulative content and reasoning at the start of the current turn,
		 * consumed by trimToTurn.
		 */
		int turnBaselineLen = 0;
		int turnBaselineReasoningLen = 0;
		/**
		 * Created lazily by getUiFactory; while this binding is inactive, its message id supplier
		 * reads the saved currentMessageId.
		 */
		BrowserUIComponentFactory uiFactory;

		AgentBinding(String id) {
			this.id = id;
		}
	}

	/**
	 * Insertion order matters: the first entry is the default agent returned by defaultBinding and
	 * listed first by getAgents.
	 */
	private final Map<String, AgentBinding> bindings = new LinkedHashMap<String, AgentBinding>();
	/**
	 * Binding whose state is currently loaded in the active fields; null until the first
	 * activation.
	 */
	private AgentBinding activeBinding;

	/** 把当前活动绑定的字段（即当前智能体的运行态）写回 active 绑定。 */
	private void stashActive() {
		// Must run before activeBinding changes, or the seq, message id and turn baselines built
		// up while this binding was active would be lost when the next binding is loaded.
		AgentBinding b = activeBinding;
		if (b == null) return;
		b.agent = chatAgent;
		b.boundPath = boundPath;
		b.listenerAttached = listenerAttached;
		b.seq = seq;
		b.currentMessageId = currentMessageId;
		b.turnBaselineLen = turnBaselineLen;
		b.turnBaselineReasoningLen = turnBaselineReasoningLen;
		b.uiFactory = uiFactory;
	}

	/** 把给定绑定的运行态装入活动字段（切换到该智能体）。 */
	private void loadActive() {
		// A null binding loads empty state: no agent, seq 0, no message id and zero baselines.
		AgentBinding b = activeBinding;
		chatAgent = (b == null) ? null : b.agent;
		boundPath = (b == null) ? null : b.boundPath;
		listenerAttached = (b == null) ? false : b.listenerAttached;
		seq = (b == null) ? 0 : b.seq;
		currentMessageId = (b == null) ? null : b.currentMessageId;
		turnBaselineLen = (b == null) ? 0 : b.turnBaselineLen;
		turnBaselineReasoningLen = (b == null) ? 0 : b.turnBaselineReasoningLen;
		uiFactory = (b == null) ? null : b.uiFactory;
	}

	/** 切换「活动智能体」为 {@code b}（若非当前）；之后所有动作与事件默认作用于它。 */
	private AgentBinding activate(AgentBinding b) {
		// Activating the binding that is already active does nothing, so live fields are never
		// replaced by older saved copies; a null argument keeps the current binding.
		if (b == null || b == activeBinding) return activeBinding;
		stashActive();
		activeBinding = b;
		loadActive();
		return activeBinding;
	}

	/**
	 * 按消息的 {@code agent} 标识解析目标绑定并激活它（直接的聊天动作路由）；
	 * 缺省时落到默认智能体。未知标识会创建一个以该模型路径为目标的绑定。
	 */
	private AgentBinding bindingFor(Map<String, Object> params) {
		// Example: agent " a.B " trims to "a.B"; if no binding has that key, createBinding makes
		// one with targetPath "a.B" and it becomes active. A blank or missing agent selects the
		// default binding.
		String agent = strParam(params, "agent");
		String id = (agent == null) ? null : agent.trim();
		if (id == null || id.isEmpty()) {
			return activate(defaultBinding());
		}
		AgentBinding b = bindings.get(id);
		if (b == null) b = createBinding(id);
		return activate(b);
	}

	/**
	 * 智能体回调归属：按本次请求持有的 {@link ChatRequest} / {@link ChatService}
	 * 反查它属于哪个智能体绑定并激活。多智能体并行收发时桥接是单实例，若不据此归属，
	 * 事件会串写到「最后一个被请求的智能体」。按 ChatRequest 找不到时按 Service 兜底。
	 */
	private synchronized AgentBinding bindingForRequest(ChatRequest request, ChatService chatService) {
		// First pass matches by identity against each bound agent's current request; exceptions
		// from one agent are swallowed so the search continues with the others.
		for (AgentBinding b : bindings.values()) {
			try {
				if (b.agent == null) continue;
				if (request != null && b.agent.getChatRequest() == request) return activate(b);
			} catch (Exception ignore) {
			}
		}
		// Second pass matches the chat service by identity; it is used when no agent's current
		// request is the callback's request.
		if (chatService != null) {
			for (AgentBinding b : bindings.values()) {
				try {
					if (b.agent == null) continue;
					if (b.agent.getChatService() == chatService) return activate(b);
				} catch (Exception ignore) {
				}
			}
		}
		// A single binding is activated even without a match; otherwise the active binding stays,
		// and if none is active the default binding is returned without being activated.
		if (bindings.size() == 1) return activate(bindings.values().iterator().next());
		return (activeBinding != null) ? activeBinding : defaultBinding();
	}

	/** 默认智能体：取首个绑定；不存在则按解析出的会话路径创建。 */
	private AgentBinding defaultBinding() {
		// On first use the default binding is keyed by the resolved session path, or by "default"
		// when there is none; configured agents are added after it, so it stays first.
		if (bindings.isEmpty()) {
			String target = resolveSessionPath();
			createBinding((target == null) ? "" : target);
		}
		// Runs on every call, so paths added to webChatAgents later are picked up; ids that
		// already exist are skipped.
		registerConfiguredAgents();
		return bindings.values().iterator().next();
	}

	/**
	 * 读取预览器正在编辑的模型上的属性 {@code webChatAgents}（逗号分隔的模型路径），
	 * 为每个尚未注册的条目创建独立的智能体绑定。
	 */
	private void registerConfiguredAgents() {
		// Example: webChatAgents = "a.B, ,c.D" yields bindings "a.B" and "c.D", and the blank
		// entry is skipped. A failure is only logged and leaves the existing bindings untouched.
		try {
			Thing editThing = (previewer != null) ? previewer.getEditThing() : null;
			if (editThing == null) return;
			String v = editThing.getStringBlankAsNull("webChatAgents");
			if (v == null) return;
			for (String p : v.split(",")) {
				String path = p.trim();
				if (path.isEmpty() || bindings.containsKey(path)) continue;
				createBinding(path);
			}
		} catch (Exception e) {
			Executor.debug(TAG, "读取 webChatAgents 失败：" + e.getMessage());
		}
	}

	/** 注册一个智能体绑定（同 id 已存在则复用）。id 即智能体标识。 */
	private synchronized AgentBinding createBinding(String target) {
		// A null or blank target maps to id "default" with no targetPath; otherwise id and
		// targetPath are both the trimmed target, so the same path always returns the same
		// binding.
		String id = (target == null || target.trim().isEmpty()) ? "default" : target.trim();
		AgentBinding b = bindings.get(id);
		if (b != null) return b;
		b = new AgentBinding(id);
		b.targetPath = (target == null || target.trim().isEmpty()) ? null : target.trim();
		bindings.put(id, b);
		Executor.debug(TAG, "已注册网页聊天 agent 绑定：" + id);
		return b;
	}

	/** 当前活动智能体标识；事件总在它名下推送，便于前端按智能体分发/区分来路。 */
	private String activeAgentId() {
		// Null only before any binding has been activated; push then sends events without an agent
		// field.
		AgentBinding b = activeBinding;
		return (b == null) ? null : b.id;
	}

	public BrowserWebChatBridge(Browser browser, ActionContext actionContext,
			BrowserChatAgentPreviewer previewer, String sessionPath) {
		// Nothing is registered or resolved here; ensureFunction must be called before the page
		// can reach the bridge.
		this.browser = browser;
		this.actionContext = actionContext;
		this.previewer = previewer;
		this.sessionPath = sessionPath;
	}

	public void setSessionPath(String sessionPath) {
		this.sessionPath = sessionPath;
		// 会话路径变了：清掉当前激活智能体的 Agent 缓存，下次重解析
		AgentBinding b = activeBinding;
		// The binding's saved copy and the active fields are cleared together so they agree;
		// bindings that are not active keep their cached agents.
		if (b != null) {
			b.agent = null;
			b.boundPath = null;
			b.listenerAttached = false;
		}
		this.chatAgent = null;
		this.boundPath = null;
		this.listenerAttached = false;
	}

	/** 幂等注册 {@code window._telbedorChat}；若同名函数已存在则保留。 */
	public synchronized void ensureFunction() {
		if (browser == null || browser.isDisposed()) return;
		// 避免重复覆盖：先查 window 上是否已注册
		try {
			// The typeof probe makes repeated calls cheap: if the page already has the function,
			// the existing registration is kept.
			Object exists = browser.evaluate("return typeof window." + FUNCTION_NAME + " === 'function';");
			if (Boolean.TRUE.equals(exists)) return;
		} catch (Exception e) {
			// 评估失败也继续尝试注册
		}
		try {
			// Reached only when the page lacks the function; the old BrowserFunction object is
			// disposed first so two objects are not registered under one name.
			if (function != null && !function.isDisposed()) function.dispose();
		} catch (Exception e) {
		}
		function = new BrowserFunction(browser, FUNCTION_NAME) {
			@Override
			public Object function(Object[] arguments) {
				// Every page call goes through handle, which is synchronized on this bridge
				// together with the listener callbacks.
				return handle(arguments);
			}
		};
		Executor.debug(TAG, "已注册浏览器函数：" + FUNCTION_NAME);
	}

	/**
	 * 入口：接收网页侧的 {@code (action, params)} 或包装后的单个 JSON 字符串。返回值：
	 * <ul>
	 *   <li>{@code null} → 无返回数据的动作；</li>
	 *   <li>字符串原样返回，其他值序列化为 JSON 字符串后作为函数返回值回传给 JS。</li>
	 * </ul>
	 */
	protected synchronized Object handle(Object[] arguments) {
		// A call with no arguments returns null to the page.
		if (arguments == null || arguments.length == 0) return null;
		String action;
		Map<String, Object> params = null;
		try {
			// The split form is used when there are two or more arguments, the first is not a
			// string, or it does not start with "{". Example: ("send", "{\"content\":\"hi\"}")
			// gives action send with content hi, and a lone "ready" gives action ready with null
			// params.
			if (arguments.length >= 2 || !String.class.isInstance(arguments[0])
					|| !((String) arguments[0]).trim().startsWith("{")) {
				action = String.valueOf(arguments[0]);
				if (arguments.length >= 2 && arguments[1] != null) {
					params = parseMap(String.valueOf(arguments[1]));
				}
			} else {
				// Wrapped format: ("{\"action\":\"getMessages\", \"params\":{...}}")
				Map<String, Object> map = parseMap((String) arguments[0]);
				// In the wrapped form, unparsable JSON or a missing action returns null rather
				// than an error; a params value that is not an object is dropped.
				if (map == null) return null;
				Object actionObj = map.get("action");
				if (actionObj == null) return null;
				action = actionObj.toString();
				Object p = map.get("params");
				if (p instanceof Map) {
					params = (Map<String, Object>) p;
				}
			}
		} catch (Exception e) {
			// Failures while parsing arguments come back as an error JSON string instead of an
			// exception thrown into the browser.
			return errorJson(e.getMessage());
		}

		try {
			// Strings, including error JSON from errorJson, pass through unchanged; maps and lists
			// are serialized, so the page always receives a string or null.
			Object result = doAction(action, params);
			if (result == null) return null;
			if (String.class.isInstance(result)) return result;
			return JacksonFormator.formatObject(result);
		} catch (Exception e) {
			Executor.warn(TAG, "处理动作失败：" + action, e);
			return errorJson(e.getMessage());
		}
	}

	/* ---------------- 动作分发 ---------------- */

	private Map<String, Object> parseMap(String json) {
		// Blank input, parse failures and JSON that is not an object, such as an array, all give
		// null; callers treat that as no parameters.
		if (json == null || json.trim().isEmpty()) return null;
		try {
			Object o = JacksonFormator.parseObject(json);
			return (o instanceof Map) ? (Map<String, Object>) o : null;
		} catch (Exception e) {
			return null;
		}
	}

	private Object doAction(String action, Map<String, Object> params) {
		if (action == null) return null;
		// Actions in this outer switch run against whichever binding is already active; only chat
		// actions in the default branch select a binding from the message.
		switch (action) {
		case "ready":
			return doReady();
		case "getChatServices":
			return doGetChatServices();
		case "getChatServiceConfig":
			return doGetChatServiceConfig(params);
		case "setChatServiceConfig":
			return doSetChatServiceConfig(params);
		case "addChatServiceConfig":
			return doAddChatServiceConfig(params);
		case "removeChatServiceConfig":
			return doRemoveChatServiceConfig(params);
		case "getAgents":
			return doGetAgents();
		case "frameNavigate":
		case "frameOpen":
			// The url is turned into a quoted JavaScript string literal by jsonString before it is
			// spliced into the script; frameNavigate and frameOpen share this call.
			return frameScript("window.TelbeDorFrame.navigate(" + jsonString(strParam(params, "url")) + ")");
		case "frameClose":
			return frameScript("window.TelbeDorFrame.close()");
		case "frameReload":
			return frameScript("window.TelbeDorFrame.reload()");
		case "frameBack":
			return frameScript("window.TelbeDorFrame.back()");
		case "frameStatus":
			// status() is stringified inside the page, so the frame status comes back as a single
			// JSON string.
			return frameScript("JSON.stringify(window.TelbeDorFrame.status())");
		case "frameGetUrl":
			return frameScript("window.TelbeDorFrame.getUrl()");
		case "frameGetHtml":
			return frameScript("window.TelbeDorFrame.getHtml()");
		case "frameGetText":
			return frameScript("window.TelbeDorFrame.getText()");
		case "frameQuery":
			return frameScript("window.TelbeDorFrame.query(" + jsonString(strParam(params, "selector")) + ")");
		case "frameExecuteJs":
			// The exec result is wrapped in JSON.stringify so that structured values come back as
			// a string.
			return frameScript("JSON.stringify(window.TelbeDorFrame.exec(" + jsonString(strParam(params, "js")) + "))");
		case "openThing":
		case "previewerAction":
		case "upload":
			// 不处理，返回 null
			return null;
		default:
			// 聊天类动作消息里可带 agent 标识；先解析并激活目标智能体，再分发
			bindingFor(params);
			switch (action) {
			case "getMessages":
				return doGetMessages();
			case "send":
				return doSend(params);
			case "stop":
				return doStop();
			case "reset":
				return doReset();
			case "getTools":
				return doGetTools();
			case "getSystemPrompt":
				return doGetSystemPrompt();
			case "setSystemPrompt":
				return doSetSystemPrompt(params);
			case "getUsage":
				return doGetUsage();
			case "setChatService":
				return doSetChatService(params);
			case "uiAction":
				return doUiAction(params);
			default:
				// By this point the unknown action has already activated a binding, and may have
				// created one.
				Executor.debug(TAG, "未知动作：" + action);
				return null;
			}
		}
	}

	/**
	 * {@code getAgents} 动作：列出已绑定的可对话智能体（含默认标记）。每个条目带标识
	 * {@code id}、目标模型与会话信息，网页发消息时把 {@code id} 带到消息里。默认智能体是首个条目。
	 */
	private Object doGetAgents() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		AgentBinding def;
		try {
			// If the default binding cannot be obtained, an empty list is returned and no agent is
			// probed.
			def = defaultBinding();
		} catch (Exception e) {
			return list;
		}
		Set<String> seenEditPath = new HashSet<String>();
		// Works on a snapshot list rather than iterating bindings directly while each binding is
		// activated in turn.
		for (AgentBinding b : new ArrayList<AgentBinding>(bindings.values())) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("id", b.id);
			if (b.targetPath != null) m.put("target", b.targetPath);
			// Compared by identity with the binding from defaultBinding, so at most one entry is
			// marked default.
			m.put("default", b == def);
			try {
				// Probing activates the binding for a moment, and getAgent may resolve and cache
				// that binding's ChatAgent.
				ChatAgent a = resolveAgentFor(b);
				if (a != null) {
					Thing editThing = a.getEditThing();
					// Agents without an edit thing are never deduplicated and are always listed.
					if (editThing != null) {
						String editPath = editThing.getMetadata().getPath();
						// 同一模型实质是一个对话管理器，按真实 editThing 去重，避免重复
						if (!seenEditPath.add(editPath)) continue;
						m.put("editThing", editPath);
						m.put("label", editThing.getMetadata().getLabel());
						m.put("name", editThing.getMetadata().getName());
					}
					Thing session = a.getSessionThing();
					if (session != null) {
						Map<String, Object> sess = new HashMap<String, Object>();
						sess.put("name", session.getMetadata().getName());
						sess.put("label", session.getMetadata().getLabel());
						sess.put("path", session.getMetadata().getPath());
						m.put("sessionInfo", sess);
					}
					m.put("hasChatService", a.getChatService() != null);
				}
			} catch (Exception e) {
				// A probing failure still lists the binding, with the error message in place of
				// agent details.
				m.put("error", e.getMessage());
			}
			list.add(m);
		}
		activate(def); // 枚举会逐个激活探测，这里恢复到默认智能体，避免干扰
		return list;
	}

	/** 探测某绑定对应的 ChatAgent，结束后恢复之前的活动绑定。 */
	private ChatAgent resolveAgentFor(AgentBinding b) {
		// The previous binding is restored in finally, so a failing getAgent does not leave the
		// probed binding active; if nothing was active before, the probed binding stays active.
		AgentBinding prev = activeBinding;
		activate(b);
		ChatAgent a = null;
		try {
			a = getAgent();
		} finally {
			if (prev != null && prev != b) activate(prev);
		}
		return a;
	}

	private Object doReady() {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("protocol", "1.0");
		// 多智能体：就绪时带上智能体列表（含 id 标识）与当前默认智能体
		AgentBinding def = defaultBinding();
		// ready always switches to the default binding, so later chat actions without an agent id
		// target it.
		activate(def);
		info.put("agent", def.id);
		// doGetAgents probes every binding and then activates the default again, so the getAgent
		// below resolves the default agent.
		info.put("agents", doGetAgents());
		ChatAgent agent = getAgent();
		// 会话信息：从 ChatAgent.getSessionThing() 取得，和后续的 send/getAgent 共用同一个 agent 变量以保证进入同一 session
		Thing sessionThing = (agent != null) ? agent.getSessionThing() : null;
		Map<String, Object> session = new HashMap<String, Object>();
		if (sessionThing != null) {
			session.put("name", sessionThing.getMetadata().getName());
			session.put("label", sessionThing.getMetadata().getLabel());
			session.put("path", sessionThing.getMetadata().getPath());
		} else {
			// 未连接会话：保持占位
			session.put("name", "ChatSession");
			session.put("label", (sessionPath != null) ? sessionPath : "未连接的会话");
			session.put("path", sessionPath);
		}
		info.put("session", session);
		// 当前使用的聊天服务信息；名称取 ChatAgent 底层服务的类名
		Map<String, Object> service = new HashMap<String, Object>();
		try {
			ChatService cs = (agent != null) ? agent.getChatService() : null;
			if (cs != null) {
				// Name and label are both the simple class name of the ChatService implementation.
				service.put("name", cs.getClass().getSimpleName());
				service.put("label", cs.getClass().getSimpleName());
			}
		} catch (Exception e) {
			// ignore
		}

		// 额外补一份「当前模型」概览：路径/配置名/模型，和 getChatServiceConfig / getChatServices 同源
		try {
			// 与 getChatServices().current 同口径，直接取当前模型路径
			String currentPath = currentChatServicePath();
			if (currentPath != null) {
				service.put("path", currentPath);
				Thing serviceThing = World.getInstance().getThing(currentPath);
				if (serviceThing != null) {
					// configLabel falls back to the name attribute when label is blank; model is
					// added only when it is set.
					String configName = serviceThing.getString("name");
					service.put("configName", configName);
					String configLabel = serviceThing.getStringBlankAsNull("label");
					service.put("configLabel", (configLabel != null) ? configLabel : configName);
					String model = serviceThing.getStringBlankAsNull("model");
					if (model != null) service.put("model", model);
				}
			}
		} catch (Exception e) {
			Executor.debug(TAG, "读取当前聊天服务配置失败：" + e.getMessage());
		}
		// The service entry is left out when neither the class name nor the configured path could
		// be read.
		if (!service.isEmpty()) info.put("service", service);
		info.put("userName", "我");
		info.put("assistantName", "AI");
		// 附带已注册工具列表
		info.put("tools", doGetTools());
		// 就绪前挂好 ChatListener，以便后续回调进入统一的事件推送入口
		ensureListenerAttached();
		return info;
	}

	/** 把 ChatRequest 当前消息列表投影为 UI 事件可直接合并的简化结构。 */
	private Object doGetMessages() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ChatAgent agent = getAgent();
		ChatRequest request = (agent != null) ? agent.getChatRequest() : null;
		// Having no agent, no request or no message list yields an empty list, not an error.
		if (request == null || request.getMessages() == null) return list;
		int index = 0;
		for (ChatMessage message : request.getMessages()) {
			// System and tool messages are hidden, and so are messages with no text, tool calls or
			// UI events; skipped messages do not use up an index.
			if (message == null || message.isSystemMessage() || message.isToolMessage()) continue;
			String content = message.getContent();
			List<ToolCall> toolCalls = message.getToolCalls();
			// 交互组件按事件回放（与实时 pushUiEvent 同形）
			List<Map<String, Object>> uiEvents = message.getUiEvents();
			boolean hasContent = content != null && !content.trim().isEmpty();
			boolean hasTools = toolCalls != null && !toolCalls.isEmpty();
			boolean hasUi = uiEvents != null && !uiEvents.isEmpty();
			if (!hasContent && !hasTools && !hasUi) continue;

			Map<String, Object> m = new HashMap<String, Object>();
			// Ids are positional among visible messages; for example, the third visible message
			// gets hist_2.
			m.put("id", "hist_" + (index++));
			// Any message that is not a user message is reported with the role assistant.
			m.put("role", message.isUserMessage() ? "user" : "assistant");
			m.put("content", (content == null) ? "" : content);
			// 深度思考回传：让网页刷新/重进后历史助手消息仍能渲染深度思考内容
			// （流式阶段由 onStreamResult 推送；历史消息由此回传）。
			String rc = message.getReasoningContent();
			if (rc != null && !rc.isEmpty()) m.put("reasoningContent", rc);
			if (hasTools) {
				List<Map<String, Object>> tcs = toolCallsToMaps(toolCalls);
				m.put("toolCalls", tcs);
				// The same converted tool call list is sent under both keys.
				m.put("toolExecuted", tcs);
			}
			if (hasUi) {
				m.put("uiEvents", uiEvents);
			}
			list.add(m);
		}
		return list;
	}

	/**
	 * 网页发送入口。推送用户消息事件后触发 agent.request(content)，
	 * 后续由 ChatListener 的回调推送助手事件。
	 */
	private Object doSend(Map<String, Object> params) {
		if (params == null) params = new HashMap<String, Object>();
		Object contentObj = params.get("content");
		String content = (contentObj == null) ? null : contentObj.toString();
		// Content is checked before any agent is resolved, so an empty message causes neither
		// agent resolution nor events.
		if (content == null || content.trim().isEmpty()) {
			return errorJson("消息内容为空");
		}
		ChatAgent agent = getAgent();
		if (agent == null) {
			return errorJson("没有可用的 ChatAgent，sessionPath=" + sessionPath);
		}
		ensureListenerAttached();

		long now = System.currentTimeMillis();
		// The user event id and the assistant bubble id share one timestamp; for example, now =
		// 1000 gives u_1000 and a_1000. Later callbacks of this turn use currentMessageId as their
		// event id.
		currentMessageId = "a_" + now;

		// 用户消息作为一条事件立即推送，网页侧先渲染出来
		Map<String, Object> userEvent = new HashMap<String, Object>();
		userEvent.put("type", "userMessage");
		userEvent.put("id", "u_" + now);
		userEvent.put("role", "user");
		userEvent.put("content", content);
		push(userEvent);
		pushStatus("AI 正在处理请求…");

		try {
			// The baselines record the cumulative content and reasoning lengths before this turn's
			// request, so trimToTurn later pushes only the text this turn produces.
			turnBaselineLen = currentResponseLength(agent, false);
			turnBaselineReasoningLen = currentResponseLength(agent, true);

			agent.request(content);
		} catch (Exception e) {
			// A failing request pushes an error event under the bubble id and also returns error
			// JSON to the caller.
			Map<String, Object> errEvent = new HashMap<String, Object>();
			errEvent.put("type", "error");
			errEvent.put("id", currentMessageId);
			errEvent.put("message", e.getMessage());
			push(errEvent);
			return errorJson(e.getMessage());
		}
		Map<String, Object> ok = new HashMap<String, Object>();
		ok.put("ok", true);
		return ok;
	}

	private Object doStop() {
		// Returns ok even when no agent could be resolved and nothing was stopped.
		ChatAgent agent = getAgent();
		try {
			if (agent != null) agent.stopChat();
		} catch (Exception e) {
			return errorJson(e.getMessage());
		}
		Map<String, Object> ok = new HashMap<String, Object>();
		ok.put("ok", true);
		return ok;
	}

	private Object doReset() {
		// 清空本智能体的交互组件记录
		if (uiFactory != null) uiFactory.clearAll();
		ChatAgent agent = getAgent();
		try {
			if (agent != null) agent.reset();
			// 清空后重置各分量起点，后续助手消息按全量处理
			turnBaselineLen = 0;
			turnBaselineReasoningLen = 0;
		} catch (Exception e) {
			return errorJson(e.getMessage());
		}
		Map<String, Object> evt = new HashMap<String, Object>();
		// The reset event is pushed only after the agent reset succeeded; a failure returns error
		// JSON without notifying the page.
		evt.put("type", "reset");
		push(evt);
		Map<String, Object> ok = new HashMap<String, Object>();
		ok.put("ok", true);
		return ok;
	}

	/**
	 * 列出已注册工具：遍历 {@code ChatAgent.getTools()} 下的所有节点，
	 * 只收集自身或其 descriptor 带 {@code function} 属性的节点。
	 */
	private List<Map<String, Object>> doGetTools() {
		// Failures are logged, and the entries collected before the failure are still returned.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			ChatAgent agent = getAgent();
			if (agent == null) return list;
			Thing tools = agent.getTools();
			collectTools(tools, list);
		} catch (Exception e) {
			Executor.debug(TAG, "读取工具列表失败：" + e.getMessage());
		}
		return list;
	}

	/**
	 * 若 {@code thing} 本身是工具（自身或其直接 descriptor 带 {@code function}）则加入 {@code list}，并递归其子节点。
	 */
	private void collectTools(Thing thing, List<Map<String, Object>> list) {
		if (thing == null) return;
		// 1) 定位 function：自身优先，再取其 descriptor
		String function = thing.getStringBlankAsNull("function");
		// source records where function was found, so label and description can fall back to that
		// node.
		Thing source = thing;
		if (function == null) {
			Thing descriptor = thing.getDescriptor();
			// A descriptor is used only when it is a different thing, and only its own function
			// attribute is read; its descriptors are not followed further.
			if (descriptor != null && descriptor != thing) {
				String inherited = descriptor.getStringBlankAsNull("function");
				if (inherited != null) {
					function = inherited;
					source = descriptor;
				}
			}
		}
		if (function != null) {
			// name 取自身；label 自身优先，回退取 function 所在节点
			String name = thing.getMetadata().getName();
			Map<String, Object> t = new HashMap<String, Object>();
			t.put("name", name);
			String label = thing.getMetadata().getLabel();
			// Example: a node with no label of its own whose descriptor supplied the function gets
			// the descriptor's label.
			if (label == null || label.isEmpty()) label = source.getMetadata().getLabel();

			t.put("label", label);

			// 描述：自身 → 回退 function 所在节点 → 回退 function JSON 中的 description
			String desc = thing.getStringBlankAsNull("description");
			if (desc == null) desc = source.getStringBlankAsNull("description");
			if (desc == null) {
				try {
					// The last fallback parses the function text as JSON and reads its top-level
					// description.
					Map<String, Object> fn = (Map<String, Object>) JacksonFormator.parse(function, Map.class);
					Object d = (fn == null) ? null : fn.get("description");
					if (d != null) desc = String.valueOf(d);
				} catch (Exception e) {
					// function 非合法 JSON，跳过
				}
			}

			if (desc != null) t.put("description", desc.trim());

			// 按 name 去重
			boolean exists = false;
			// De-duplication is by name, and the first node reached depth-first wins; tools with a
			// null name are never treated as duplicates.
			for (Map<String, Object> e : list) {
				if (name != null && name.equals(e.get("name"))) { exists = true; break; }
			}
			if (!exists) list.add(t);
		}
		// Children are visited whether or not this node is a tool, so tools nested under plain
		// grouping nodes are still found.
		for (Thing child : thing.getChilds()) collectTools(child, list);
	}

	/* ---------------- 聊天服务切换 ---------------- */

	/**
	 * 列出默认聊天服务配置下的聊天服务。
	 *
	 * <p>返回 JSON 数组，每项形如：</p>
	 * <pre>{@code
	 * { path, name, label, group, groupLabel, description, type, model, current }
	 * }</pre>
	 *
	 * <p>{@code current} 为 true 表示该项即当前使用的聊天服务路径。</p>
	 *
	 * <p>来源：{@code ChatServiceUtil.getDefaultChatService()} 的子组（分组）及其子项。
	 * 仅展示未禁用的组。</p>
	 */
	private Object doGetChatServices() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			Thing root = ChatServiceUtil.getDefaultChatService();
			// Only two levels are read: groups are direct children of the default chat service
			// thing, and services are direct children of groups.
			if (root == null) return list;
			// 当前模型的路径，用于高亮
			String current = currentChatServicePath();
			for (Thing group : root.getChilds()) {
				// 跳过被禁用的组
				if (group == null || group.getBoolean("disable")) continue;
				for (Thing service : group.getChilds()) {
					if (service == null) continue;
					Map<String, Object> m = new HashMap<String, Object>();
					String path = service.getMetadata().getPath();
					String name = service.getMetadata().getName();
					String label = service.getMetadata().getLabel();
					m.put("path", path);
					m.put("name", name);
					// A blank label is replaced by the name.
					m.put("label", (label == null || label.isEmpty()) ? name : label);
					m.put("group", group.getStringBlankAsNull("name"));
					String groupLabel = group.getMetadata().getLabel();
					if (groupLabel != null && !groupLabel.isEmpty()) m.put("groupLabel", groupLabel);
					String desc = service.getStringBlankAsNull("description");
					if (desc != null) m.put("description", desc);
					String type = service.getStringBlankAsNull("type");
					if (type != null) m.put("type", type);
					String model = service.getStringBlankAsNull("model");
					if (model != null) m.put("model", model);
					// current is set only on the entry whose path exactly equals
					// currentChatServicePath; the other entries omit the key.
					if (current != null && current.equals(path)) m.put("current", true);
					list.add(m);
				}
			}
		} catch (Exception e) {
			Executor.debug(TAG, "读取聊天服务列表失败：" + e.getMessage());
		}
		return list;
	}

	/**
	 * 解析当前使用的聊天服务模型路径。
	 * 选路：
	 * <ol>
	 *   <li>当前会话 Thing 上的 {@code chatService} 属性；</li>
	 *   <li>默认聊天服务的 {@code getChatService} 动作返回的模型路径。</li>
	 * </ol>
	 * 若都拿不到则返回 {@code null}。
	 */
	private String currentChatServicePath() {
		try {
			// Calls getAgent, so reading the current path may resolve and cache the active agent.
			ChatAgent agent = getAgent();
			Thing session = (agent != null) ? agent.getSessionThing() : null;
			// 优先取会话 Thing 上显式配置的 chatService
			if (session != null) {
				String p = session.getStringBlankAsNull("chatService");
				if (p != null) return p;
			}
			// 回退到默认聊天服务 adapter 持有的服务
			Thing adapter = ChatServiceUtil.getDefaultChatService();
			if (adapter == null) return null;
			// A result that is not a Thing raises a ClassCastException, which the catch below
			// turns into null.
			Thing service = (Thing) adapter.doAction("getChatService", actionContext);
			if (service == null) return null;
			return service.getMetadata().getPath();
		} catch (Exception e) {
			Executor.debug(TAG, "读取当前聊天服务失败：" + e.getMessage());
			return null;
		}
	}

	/**
	 * 切换当前聊天服务。
	 *
	 * <p>参数 {@code path} 是聊天服务模型自身的路径。先按其 name/type 取默认聊天服务实例，
	 * 取不到时调用模型的 {@code create} 动作创建；然后设置到 ChatAgent，
	 * 并把路径写入会话 Thing 的 {@code chatService} 属性后保存。</p>
	 */
	private Object doSetChatService(Map<String, Object> params) {
		String value = strParam(params, "path");
		String path = (value == null) ? null : value.trim();
		if (path == null || path.isEmpty()) {
			return errorJson("path 不能为空");
		}
		ChatAgent agent = getAgent();
		if (agent == null) return errorJson("没有可用的 ChatAgent");
		Thing serviceThing = World.getInstance().getThing(path);
		if (serviceThing == null) return errorJson("聊天服务不存在：" + path);
		try {
			// The running service is looked up by the model's name and type; the model's create
			// action is tried only when that lookup gives null, and a result that is not a
			// ChatService counts as failure.
			ChatService service = ChatServiceUtil.getDefaultChatService(
					serviceThing.getString("name"), serviceThing.getString("type"), actionContext);
			if (service == null){ // 默认聊天服务中取不到时，由模型自身创建
				Object created = serviceThing.doAction("create",actionContext);
				if (created instanceof ChatService){
					service = (ChatService) created;
				}
			}
			if (service == null) {
				return errorJson("不是有效的聊天服务：" + path);
			}
			// The agent receives both the model thing and the service instance.
			agent.setChatService(serviceThing, service);

			// 在会话 Thing 上持久化 chatService 属性，页面刷新后仍使用切换后的模型
			Thing session = agent.getSessionThing();
			if (session != null) {
				// Storing the path in the session's chatService attribute makes
				// currentChatServicePath report it, because that method checks the session first.
				session.set("chatService", path);
				session.save();
			}

			Map<String, Object> ok = new HashMap<String, Object>();
			ok.put("ok", true);
			ok.put("path", path);
			ok.put("name", serviceThing.getString("name"));
			String model = serviceThing.getStringBlankAsNull("model");
			if (model != null) ok.put("model", model);
			return ok;
		} catch (Exception e) {
			Executor.warn(TAG, "切换聊天服务失败：" + e.getMessage(), e);
			return errorJson(e.getMessage());
		}
	}

	/**
	 * 读取某个模型（配置项）的详细配置，返回路径 / 名称 / 标签 / 类型 / 接口地址 / API Key / 模型 / 描述者路径。
	 *
	 * <p>参数 {@code path} 缺省时取当前模型的路径。</p>
	 */
	private Object doGetChatServiceConfig(Map<String, Object> params) {
		// Without a path parameter, this reads the model currently in use.
		Thing service = resolveChatServiceThing(params);
		if (service == null) return errorJson("找不到聊天服务");
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("ok", true);
		m.put("path", service.getMetadata().getPath());
		m.put("name", service.getMetadata().getName());
		m.put("label", service.getString("label"));
		m.put("type", service.getString("type"));
		m.put("url", service.getString("url"));
		m.put("apiKey", service.getString("apiKey"));
		m.put("model", service.getString("model"));
		// descriptor is the path of the model's descriptor thing, or null when it has none.
		m.put("descriptor", service.getDescriptor() != null ? service.getDescriptor().getMetadata().getPath() : null);
		return m;
	}

	/**
	 * 保存某个模型的详细配置：可改的是标签 / 接口地址 / API Key / 模型 / 类型 / 描述，
	 * 有变更时保存该模型并重新载入聊天服务。
	 *
	 * <p>参数 {@code path} 缺省时作用于当前模型。返回 {@code changed} 表示是否写入了字段（未写入就不保存）。</p>
	 */
	private Object doSetChatServiceConfig(Map<String, Object> params) {
		// 与 getChatServiceConfig 解析同一个节点
		Thing service = resolveChatServiceThing(params);
		// With null params, resolveChatServiceThing falls back to the current model and the next
		// check then rejects the call.
		if (service == null) return errorJson("找不到聊天服务");
		if (params == null) return errorJson("参数不能为空");
		try {
			String[] names = {"label", "url", "apiKey", "model", "type", "description"};
			boolean changed = false;
			// 只写 params 中**出现了**的字段（未出现即不动），避免保存时把未编辑的字段清空。
			for (String n : names) {
				if (!params.containsKey(n)) continue;
				Object v = params.get(n);
				// A key present with a null value clears the field; for example, {url: null} sets
				// url to "" and counts as a change.
				service.set(n, (v == null) ? "" : String.valueOf(v));
				changed = true;
			}
			// Saving and reloading happen only when at least one field was written, so a call with
			// only path returns changed false and leaves storage untouched.
			if (changed) {
				service.save();
				// 重新载入聊天服务，使修改生效
				ChatServiceUtil.reloadChatServices();
			}
			Map<String, Object> ok = new HashMap<String, Object>();
			ok.put("ok", true);
			ok.put("changed", changed);
			ok.put("path", service.getMetadata().getPath());
			return ok;
		} catch (Exception e) {
			Executor.warn(TAG, "保存聊天服务配置失败：" + e.getMessage(), e);
			return errorJson(e.getMessage());
		}
	}

	/**
	 * 新增一个配置模型到默认聊天服务下，成功后重载聊天服务。
	 *
	 * <p>参数：{@code group}（可选，目标分组名）、{@code name}（可选，缺省取 model 或按时间生成）、
	 * {@code label} / {@code url} / {@code apiKey} / {@code model} / {@code type}（可选）。
	 * 名称已被占用时自动追加序号。</p>
	 */
	private Object doAddChatServiceConfig(Map<String, Object> params) {
		if (params == null) return errorJson("参数不能为空");
		try {
			Thing root = ChatServiceUtil.getDefaultChatService();
			if (root == null) return errorJson("默认聊天服务不存在");
			// 取分组：有指定则按名称精确匹配；未命中回退到 ChatServices@0
			String groupName = strParam(params, "group");
			Thing group = null;
			// The trimmed group name is compared with each child's name attribute, and the first
			// match wins.
			if (groupName != null && !groupName.trim().isEmpty()) {
				for (Thing g : root.getChilds()) {
					if (groupName.trim().equals(g.getString("name"))) {
						group = g;
						break;
					}
				}
			}
			if (group == null){
				// Without a name match, the fixed child ChatServices@0 is tried next.
				group = root.getThing("ChatServices@0");
			}
			if (group == null) {
				// 兜底：新建分组，名称取指定的分组名，缺省为 Default
				group = new Thing("telbedor.lang.ai.chat.ChatServiceAdapter/@ChatService");
				group.set("name", (groupName != null && !groupName.trim().isEmpty()) ? groupName.trim() : "Default");
				root.addChild(group);
			}
			// name 作子项的唯一标识：未指定按模型名派生，并清洗 + 防重
			String name = strParam(params, "name");
			// Name precedence is explicit name, then model, then model- plus the current
			// milliseconds; the result is sanitized and made unique within the group.
			if (name == null || name.trim().isEmpty()) name = strParam(params, "model");
			if (name == null || name.trim().isEmpty()) name = "model-" + System.currentTimeMillis();
			name = uniqueChildName(group, sanitizeName(name.trim()));
			Thing svc = new Thing("telbedor.ai.DefaultJsonChatService");
			svc.set("name", name);
			String label = strParam(params, "label");
			// The label defaults to the final, de-duplicated name.
			svc.set("label", (label != null && !label.trim().isEmpty()) ? label : name);
			// url, apiKey and model are always written, as empty strings when absent; type is
			// written only when given.
			svc.set("url", nvl(strParam(params, "url")));
			svc.set("apiKey", nvl(strParam(params, "apiKey")));
			svc.set("model", nvl(strParam(params, "model")));
			String type = strParam(params, "type");
			if (type != null && !type.trim().isEmpty()) svc.set("type", type.trim());
			group.addChild(svc);
			// The whole default chat service tree is saved, and then services are reloaded so the
			// new model can be selected.
			root.save();
			// 重载聊天服务，新模型即可选用
			ChatServiceUtil.reloadChatServices();
			Map<String, Object> ok = new HashMap<String, Object>();
			ok.put("ok", true);
			ok.put("path", svc.getMetadata().getPath());
			ok.put("name", name);
			ok.put("group", group.getString("name"));
			return ok;
		} catch (Exception e) {
			Executor.warn(TAG, "新增聊天服务失败：" + e.getMessage(), e);
			return errorJson(e.getMessage());
		}
	}

	/**
	 * 删除一个默认配置模型，再重载聊天服务。
	 *
	 * <p>参数 {@code path}（必填，模型自身 thing 路径）。仅允许删除默认聊天服务分组下的模型。</p>
	 */
	private Object doRemoveChatServiceConfig(Map<String, Object> params) {
		// path is required; the thing must exist, have a parent, and that parent must be one of
		// the default service's groups.
		String path = strParam(params, "path");
		if (path == null || path.trim().isEmpty()) return errorJson("path 不能为空");
		try {
			Thing root = ChatServiceUtil.getDefaultChatService();
			Thing service = World.getInstance().getThing(path.trim());
			if (service == null) return errorJson("聊天服务不存在：" + path);
			Thing parent = service.getParent();
			if (parent == null) return errorJson("该服务没有父分组，无法删除");
			// 只允许删除默认聊天服务分组下的模型
			boolean inDefault = false;
			if (root != null) {
				for (Thing g : root.getChilds()) {
					// A group matches by identity or by equal path.
					if (g == parent || g.getMetadata().getPath().equals(parent.getMetadata().getPath())) {
						inDefault = true;
						break;
					}
				}
			}
			if (!inDefault) return errorJson("只能删除默认聊天服务配置中的模型");
			// inDefault can only be true when root is non-null, so root.save below always has a
			// root to save.
			parent.removeChild(service);
			root.save();
			// 重载聊天服务
			ChatServiceUtil.reloadChatServices();
			Map<String, Object> ok = new HashMap<String, Object>();
			ok.put("ok", true);
			ok.put("path", path.trim());
			return ok;
		} catch (Exception e) {
			Executor.warn(TAG, "删除聊天服务失败：" + e.getMessage(), e);
			return errorJson(e.getMessage());
		}
	}

	/** 把模型名清洗为安全的名称：非 [A-Za-z0-9._-] 替换为 -，合并连续的 -，最长 60 个字符。 */
	private String sanitizeName(String s) {
		// Example: "gpt 4o / mini" first becomes "gpt-4o---mini", and the run of dashes then
		// collapses to give "gpt-4o-mini".
		String v = s.replaceAll("[^0-9A-Za-z._\\-]", "-").replaceAll("-{2,}", "-");
		// Truncation happens after collapsing, so the 60-character limit applies to the final
		// text.
		if (v.length() > 60) v = v.substring(0, 60);
		// A name that reduces to a single dash, such as "!!" becoming "--" and then "-", is
		// replaced by a time-based model- name.
		if (v.isEmpty() || v.equals("-")) v = "model-" + System.currentTimeMillis();
		return v;
	}

	/** 保证 base@0 在 group 下未被占用：冲突则在 base 后追加 -2、-3…。 */
	private String uniqueChildName(Thing group, String base) {
		String name = base;
		int i = 2;
		// Example: if qwen@0 and qwen-2@0 already exist in the group, the loop tries qwen, qwen-2
		// and qwen-3, and returns qwen-3.
		while (group.getThing(name + "@0") != null) {
			name = base + "-" + i;
			i++;
		}
		return name;
	}

	private String nvl(String s) {
		// Turns null into an empty string for attributes that are always written.
		return (s == null) ? "" : s;
	}

	/**
	 * 为聊天服务配置相关命令解析要操作的聊天服务模型节点。
	 *
	 * <p>优先使用参数 {@code path}；未传时取 {@code currentChatServicePath()} 即当前模型。</p>
	 */
	private Thing resolveChatServiceThing(Map<String, Object> params) {
		// A blank path counts as absent; the fallback through currentChatServicePath may resolve
		// the active agent.
		String path = strParam(params, "path");
		if (path == null || path.trim().isEmpty()) path = currentChatServicePath();
		if (path == null || path.trim().isEmpty()) return null;
		try {
			return World.getInstance().getThing(path.trim());
		} catch (Exception e) {
			Executor.debug(TAG, "解析聊天服务模型失败：" + e.getMessage());
			return null;
		}
	}

	/**
	 * 返回当前会话的 token 使用量（总数 / 提示 / 完成）。
	 *
	 * <p>优先取当前 ChatResponse 的用量；没有时取会话中最新一条携带 usage 的消息。</p>
	 */
	private Object doGetUsage() {
		Map<String, Object> m = new HashMap<String, Object>();
		try {
			ChatAgent agent = getAgent();
			ChatRequest request = (agent != null) ? agent.getChatRequest() : null;
			TokenUsage usage = null;
			if (request != null) {
				// The current response's usage takes precedence; the scan from the newest message
				// backwards runs only when that usage is absent.
				ChatResponse resp = request.getResponse();
				if (resp != null) usage = resp.getUsage();
				// 响应未携带用量时，回退扫描会话最新一条携带 usage 的消息
				if (usage == null && request.getMessages() != null) {
					List<ChatMessage> messages = request.getMessages();
					for (int i = messages.size() - 1; i >= 0; i--) {
						ChatMessage msg = messages.get(i);
						if (msg != null && msg.getUsage() != null) {
							usage = msg.getUsage();
							break;
						}
					}
				}
			}
			// When no usage is found, an empty map is returned and the page receives {}.
			if (usage != null) {
				m.put("totalTokens", usage.getTotalTokens());
				m.put("promptTokens", usage.getPromptTokens());
				m.put("completionTokens", usage.getCompletionTokens());
			}
		} catch (Exception e) {
			Executor.debug(TAG, "读取 token 用量失败：" + e.getMessage());
		}
		return m;
	}

	/** 返回当前会话 ChatAgent 的系统提示词。 */
	private Object doGetSystemPrompt() {
		ChatAgent agent = getAgent();
		Map<String, Object> result = new HashMap<String, Object>();
		if (agent != null) {
			// A failing getter gives a null content entry; with no agent the map has no content
			// key at all.
			try { result.put("content", agent.getSystemPrompt()); } catch (Exception e) { result.put("content", null); }
		}
		return result;
	}

	/**
	 * 修改当前会话 ChatAgent 的系统提示词。
	 *
	 * <p>示例：setSystemPrompt({content: "你是一名友好的助手……"})</p>
	 */
	private Object doSetSystemPrompt(Map<String, Object> params) {
		ChatAgent agent = getAgent();
		if (agent == null || params == null || params.get("content") == null) {
			return errorJson("参数或Agent无效");
		}
		try {
			// String.valueOf is used, so a non-string JSON value such as a number is stored as its
			// text.
			agent.setSystemPrompt(String.valueOf(params.get("content")));
		} catch (Exception e) {
			return errorJson(e.getMessage());
		}
		Map<String, Object> ok = new HashMap<String, Object>();
		ok.put("ok", true);
		return ok;
	}

	/* ---------------- ChatAgent / 监听器挂载 ---------------- */

	/**
	 * 解析本桥接的 ChatAgent（带缓存与路径刷新）。目标路径取当前激活智能体的 {@code targetPath}，
	 * 否则取 {@link #resolveSessionPath()}。解析顺序：目标模型 thing → {@link ChatAgent#getChatAgent}；
	 * 取不到时回退到预览器正在编辑的模型；再取不到时用预览器自身的 ChatAgent。
	 */
	private ChatAgent getAgent() {
		// 当前活动智能体的目标路径
		AgentBinding binding = activeBinding;
		// A binding without a targetPath, such as the default one, follows resolveSessionPath on
		// every call, so a changed webChatSession or sessionPath takes effect on the next call.
		String path = (binding == null || binding.targetPath == null || binding.targetPath.isEmpty())
				? resolveSessionPath() : binding.targetPath;
		// 缓存：当前已加载的智能体就是目标且路径命中才复用
		if (chatAgent != null && path != null && path.equals(boundPath)) {
			// Even on a cache hit, the previewer binding and the tool merge are checked again.
			ensurePreviewerBound(chatAgent);
			return chatAgent;
		}
		ChatAgent resolved = null;
		// 首选：目标模型 → getChatAgent
		try {
			// Resolution order is the target thing, then the previewer's edit thing, then the
			// previewer's own agent; each step runs only if the previous one produced no agent.
			Thing targetThing = (path == null) ? null : World.getInstance().getThing(path);
			if (targetThing != null) {
				resolved = ChatAgent.getChatAgent(targetThing);
			} else if (path != null) {
				// 目标模型不存在：告警后回退
				Executor.warn(TAG, "找不到目标模型：" + path
						+ "，将回退到预览器正在编辑的模型");
			}
		} catch (Exception e) {
			Executor.warn(TAG, "获取 ChatAgent 失败：" + e.getMessage(), e);
		}
		// 回退：预览器正在编辑的模型
		if (resolved == null && previewer != null) {
			try {
				Thing editThing = previewer.getEditThing();
				if (editThing != null) {
					resolved = ChatAgent.getChatAgent(editThing);
				}
			} catch (Exception e) {
				Executor.debug(TAG, "从预览器正在编辑的模型获取 ChatAgent 失败：" + e.getMessage());
			}
		}
		if (resolved == null && previewer != null) {
			// 兜底：预览器自身的 ChatAgent
			resolved = previewer.getChatAgent();
		}
		// 命中新 agent → 刷新缓存并重置监听器
		if (resolved != chatAgent) {
			// boundPath becomes the agent's session thing path when the agent has one, otherwise
			// the target path; the next call reuses the cached agent only if its target path
			// equals this value.
			chatAgent = resolved;
			try {
				boundPath = (resolved != null && resolved.getSessionThing() != null)
						? resolved.getSessionThing().getMetadata().getPath()
						: path;
			} catch (Exception e) {
				boundPath = path;
			}
			// A different agent means this bridge must be added as a listener to its service
			// again.
			listenerAttached = false;
		}
		// 绑定预览器、把预览器内置工具注册进这条会话的可调用工具
		if (chatAgent != null) ensurePreviewerBound(chatAgent);
		return chatAgent;
	}

	/**
	 * 解析会话路径：优先使用预览器正在编辑的模型上的 {@code webChatSession} 属性；
	 * 未配置则使用 {@code sessionPath}；再无则 null。
	 */
	public String resolveSessionPath() {
		// Example: a blank webChatSession falls through to sessionPath, and "  s.x  " in either
		// place is returned trimmed as "s.x".
		try {
			Thing editThing = (previewer != null) ? previewer.getEditThing() : null;
			if (editThing != null) {
				String p = editThing.getStringBlankAsNull("webChatSession");
				if (p != null && !p.trim().isEmpty()) return p.trim();
			}
		} catch (Exception e) {
			Executor.debug(TAG, "读取 webChatSession 属性失败：" + e.getMessage());
		}
		if (sessionPath != null && !sessionPath.trim().isEmpty()) return sessionPath.trim();
		return null;
	}

	/** 当前实际生效的会话路径；以已解析到的智能体会话为准，否则回落到缓存的绑定路径。 */
	public String getEffectiveSessionPath() {
		// Calls getAgent, so reading the path may resolve and cache the active agent; without a
		// session thing, or on failure, the cached boundPath is returned.
		ChatAgent a = getAgent();
		try {
			if (a != null && a.getSessionThing() != null) {
				return a.getSessionThing().getMetadata().getPath();
			}
		} catch (Exception e) {
		}
		return boundPath;
	}

	/** 把预览器绑定到 Agent，并把预览器内置工具合并进 Agent。 */
	private void ensurePreviewerBound(ChatAgent agent) {
		try {
			// A disposed previewer is never bound to an agent.
			if (previewer == null || previewer.isDisposed() || agent == null) return;
			boolean justBound = false;
			// An agent that already holds a previewer keeps it, even when that previewer is a
			// different one.
			if (agent.getPreviewer() == null) {
				agent.setPreviewer(previewer);
				justBound = true;
				Executor.debug(TAG, "已把预览器绑定到会话 Agent："
						+ agent.getThing().getMetadata().getPath());
			}
			// 刚绑定时或尚未合并成功时执行工具合并
			if (justBound || !previewerToolsMerged) {
				// previewerToolsMerged is a single flag for the whole bridge, not per binding;
				// after one successful merge, later agents are merged only when they are freshly
				// bound here.
				previewerToolsMerged = agent.mergePreviewerTools();
			}
		} catch (Exception e) {
			Executor.debug(TAG, "绑定预览器到 Agent 失败：" + e.getMessage());
		}
	}

	private synchronized void ensureListenerAttached() {
		// The flag belongs to the active binding, so each agent's service gets this bridge once;
		// when the service is null nothing is attached, and the next call tries again.
		if (listenerAttached) return;
		ChatAgent agent = getAgent();
		if (agent == null) return;
		try {
			ChatService cs = agent.getChatService();
			if (cs != null) {
				cs.addChatListener(this);
				listenerAttached = true;
				Executor.debug(TAG, "已挂载 ChatListener");
			}
		} catch (Exception e) {
			Executor.warn(TAG, "挂载 ChatListener 失败：" + e.getMessage(), e);
		}
	}

	/* ---------------- 事件推送 ---------------- */

	private void pushStatus(String status) {
		// Status texts travel as ordinary events, so they also get an agent id and seq.
		Map<String, Object> evt = new HashMap<String, Object>();
		evt.put("type", "status");
		evt.put("status", status);
		push(evt);
	}

	/** 统一推流：补 agent 标识 + seq，序列化后异步在 UI 线程评估调用 {@code window.TelbeDorChat.onEvent}。 */
	private void push(Map<String, Object> event) {
		if (event == null) return;
		// 每条事件都带上发出它的智能体标识，前端按它归属到对应面板
		String agentId = activeAgentId();
		// An agent value already present in the event is kept.
		if (agentId != null && !event.containsKey("agent")) event.put("agent", agentId);
		// seq is incremented before use, so the first event of a binding gets 1; every binding
		// counts separately because seq is saved and restored with it.
		event.put("seq", ++seq);
		String json;
		try {
			json = JacksonFormator.formatObject(event);
		} catch (Exception e) {
			return;
		}
		// The guard makes the script evaluate to 0 instead of throwing when the page has not yet
		// defined TelbeDorChat.onEvent.
		String script = "window.TelbeDorChat&&window.TelbeDorChat.onEvent?window.TelbeDorChat.onEvent(" + json + "):0;";
		// Delivery is asynchronous: push returns before the page sees the event, and events are
		// run in the order they were scheduled.
		evaluateAsync(script);
	}

	/**
	 * 推送交互组件事件：把 {@link BrowserUIComponentFactory} 产出的
	 * UIEvent Map 推到网页 {@code window.TelbeDorChat.onEvent}。
	 *
	 * @param event UIEvent Map
	 */
	public synchronized void pushUiEvent(Map<String, Object> event) {
		// Synchronized on the bridge, so factory events take their seq and agent id without
		// interleaving with listener callbacks or page calls.
		push(event);
	}

	/**
	 * 取当前活动智能体的浏览器交互组件工厂。每个智能体绑定各有一个；没有活动绑定时使用共享工厂。
	 *
	 * @return 与当前活动智能体绑定的工厂
	 */
	public synchronized BrowserUIComponentFactory getUiFactory() {
		AgentBinding binding = activeBinding;
		if (binding != null) {
			// 按绑定懒创建；消息 id 在该绑定活动时取活动字段，否则取绑定中保存的值
			if (binding.uiFactory == null) {
				// The supplier lets a factory created for one binding read the right message id
				// later: the live field while its binding is active, otherwise the saved copy.
				binding.uiFactory = new BrowserUIComponentFactory(this, browser, new Supplier<String>() {
					public String get() {
						return (activeBinding == binding) ? currentMessageId : binding.currentMessageId;
					}
				});
			}
			// Also stored in the active field, so doReset and stashActive work on the same
			// factory.
			uiFactory = binding.uiFactory;
			return binding.uiFactory;
		}
		// 无活动 binding：回退单份共享工厂
		if (uiFactory == null) {
			// Shared factory used only while no binding is active; it reads currentMessageId
			// directly.
			uiFactory = new BrowserUIComponentFactory(this, browser, new Supplier<String>() {
				public String get() {
					return currentMessageId;
				}
			});
		}
		return uiFactory;
	}

	/**
	 * 处理网页侧交互组件回馈：{@code uiAction({uiId, value})}。
	 * 交给当前智能体的组件工厂完成对应的等待，返回是否已完成。
	 *
	 * @param params 含 uiId（+value）
	 * @return {@code {"ok":bool}}
	 */
	private Object doUiAction(Map<String, Object> params) {
		// getUiFactory may create the factory at this point, in which case the new factory handles
		// the completion for the active binding.
		boolean ok = getUiFactory().completeAction(params);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("ok", ok);
		return result;
	}

	/* ---------------- TelbeDorFrame 预览区控制（代理到 window.TelbeDorFrame） ---------------- */

	/**
	 * 把 frame* 命令翻译为对预览区 {@code window.TelbeDorFrame.*} 的求值，经由
	 * {@link BrowserUtils#evaluateSync} 同步取回结果。{@code TelbeDorFrame} 不存在时返回 null。
	 */
	private Object frameScript(String expr) {
		if (browser == null || browser.isDisposed()) return null;
		// The wrapper returns null when TelbeDorFrame is absent; for example, frameGetUrl on a
		// page without it yields null rather than a script error.
		String script = "(function(){ if(!window.TelbeDorFrame){ return null; } return " + expr + "; })()";
		try {
			// Waits up to 3000 ms for the result; a failure comes back as an error JSON string
			// with its message passed through safe.
			return BrowserUtils.evaluateSync(browser, script, 3000L, actionContext);
		} catch (Exception e) {
			Executor.debug(TAG, "执行预览区脚本失败：" + e.getMessage());
			return "{\"error\":\"" + safe(e.getMessage()) + "\"}";
		}
	}

	private static String strParam(Map<String, Object> params, String key) {
		// Any non-null value is converted with toString, so numbers and booleans arrive as their
		// text.
		if (params == null) return null;
		Object v = params.get(key);
		return (v == null) ? null : v.toString();
	}

	/** 把任意字符串安全地编码为 JS 字符串字面量（复用 Jackson，正确转义）。 */
	private static String jsonString(String value) {
		try {
			// Null becomes an empty string literal; the result is a quoted, escaped string ready
			// to splice into script text.
			return JacksonFormator.formatObject((value == null) ? "" : value);
		} catch (Exception e) {
			return "\"\"";
		}
	}

	/** 把任意字符串压成安全的错误片段（去引号/换行）。 */
	private static String safe(String s) {
		// Backslashes are doubled, double quotes become single quotes and line breaks become
		// spaces, so the message fits inside the hand-built JSON string in frameScript.
		return (s == null) ? "" : s.replace("\\", "\\\\").replace("\"", "'").replace("\n", " ").replace("\r", " ");
	}

	private void evaluateAsync(final String script) {
		if (browser == null || browser.isDisposed()) return;
		try {
			// Browser.evaluate must run on the SWT UI thread; asyncExec posts the script there
			// from whatever thread is pushing.
			browser.getDisplay().asyncExec(new Runnable() {
				public void run() {
					try {
						// Disposal is checked again because the browser can be disposed between
						// scheduling and running.
						if (browser != null && !browser.isDisposed()) browser.evaluate(script);
					} catch (Exception e) {
						Executor.debug(TAG, "推送事件到网页失败：" + e.getMessage());
					}
				}
			});
		} catch (Exception e) {
			Executor.debug(TAG, "调度事件推送失败：" + e.getMessage());
		}
	}

	private String errorJson(String message) {
		Map<String, Object> m = new HashMap<String, Object>();
		// A null message is replaced by a generic text, so the page always receives an error
		// string.
		m.put("error", (message == null) ? "未知错误" : message);
		try {
			return JacksonFormator.formatObject(m);
		} catch (Exception e) {
			return "{\"error\":\"unknown\"}";
		}
	}

	/* ---------------- ChatListener 回调骨架 ---------------- */

	@Override
	public synchronized void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
		// 非流式：把结果投影为气泡消息事件推出。按智能体归属路由
		bindingForRequest(request, chatService);
		// Routing must come first, because pushStatus and pushAssistantMessage use the active
		// binding's seq, bubble id and baselines.
		pushStatus("AI 正在处理…");
		// The callback's response is preferred here, with the request's stored response as the
		// fallback.
		ChatResponse full = (response != null) ? response : ((request != null) ? request.getResponse() : null);
		pushAssistantMessage(full, false);
	}

	@Override
	public synchronized void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end) {
		// 按智能体归属路由；优先使用 request 上的完整响应
		bindingForRequest(request, chatService);
		// Here the request's response is preferred and the callback's response is the fallback,
		// the reverse of onResult.
		ChatResponse full = (request != null) ? request.getResponse() : null;
		// 请求上尚未设置交互组件工厂时在此设置
		if (request != null && request.getUiComponentFactory() == null) {
			// The active binding's factory is set only when the request has none, so a factory set
			// earlier by onToolCalls is kept.
			request.setUiComponentFactory(getUiFactory());
		}
		if (full == null) full = response;
		pushStatus("AI 正在流式输出…");
		// Each partial update re-sends this turn's text so far, marked streaming, under the same
		// bubble id.
		pushAssistantMessage(full, true);
	}

	@Override
	public synchronized void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
		bindingForRequest(request, chatService);
		Map<String, Object> evt = new HashMap<String, Object>();
		// The end event and idle status close the turn; clearing currentMessageId makes later
		// assistant messages use the id assistant until the next send.
		evt.put("type", "end");
		push(evt);
		pushStatus("空闲");
		currentMessageId = null;
	}

	@Override
	public synchronized void onException(ChatService chatService, ChatRequest request, Exception e) {
		bindingForRequest(request, chatService);
		Map<String, Object> evt = new HashMap<String, Object>();
		evt.put("type", "error");
		// The error is tied to the current bubble id, and end plus idle status then follow, as
		// when a stream finishes.
		evt.put("id", currentMessageId);
		evt.put("message", (e == null) ? "未知异常" : e.getMessage());
		push(evt);
		Map<String, Object> end = new HashMap<String, Object>();
		end.put("type", "end");
		push(end);
		pushStatus("空闲");
		currentMessageId = null;
	}

	@Override
	public synchronized void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
		bindingForRequest(request, chatService);
		Map<String, Object> evt = new HashMap<String, Object>();
		evt.put("type", "error");
		evt.put("id", currentMessageId);
		// A null error gets a generic message; otherwise the message goes through String.valueOf,
		// so a null message appears as "null".
		evt.put("message", (error == null) ? "服务器返回错误" : String.valueOf(error.getMessage()));
		push(evt);
		Map<String, Object> end = new HashMap<String, Object>();
		end.put("type", "end");
		push(end);
		pushStatus("空闲");
		currentMessageId = null;
	}

	@Override
	public synchronized boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
		// 按智能体归属路由，并把该智能体的交互组件工厂设置到请求上，供工具调用使用
		bindingForRequest(request, chatService);
		if (request != null) {
			// The factory is always set here, replacing any factory already on the request.
			request.setUiComponentFactory(getUiFactory());
		}
		try {
			// Tool calls from every choice are flattened into one list; an empty list pushes
			// nothing.
			List<ToolCall> toolCalls = collectToolCalls(response);
			if (!toolCalls.isEmpty()) {
				Map<String, Object> evt = new HashMap<String, Object>();
				evt.put("type", "toolCalls");
				evt.put("id", currentMessageId);
				evt.put("role", "assistant");
				evt.put("toolCalls", toolCallsToMaps(toolCalls));
				push(evt);
			}
		} catch (Exception e) {
			Executor.debug(TAG, "推送 toolCalls 失败：" + e.getMessage());
		}
		// Returns true in every case, including when pushing the event failed.
		return true;
	}

	@Override
	public synchronized void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {
		// 按智能体归属路由后推送工具执行结果
		bindingForRequest(request, chatService);
		try {
			Map<String, Object> evt = new HashMap<String, Object>();
			evt.put("type", "toolCallExecuted");
			evt.put("id", currentMessageId);
			evt.put("role", "assistant");
			Map<String, Object> tc = new HashMap<String, Object>();
			// With a null toolCall, the event still carries an empty toolCall object.
			if (toolCall != null) {
				tc.put("id", toolCall.getId());
				String name = null;
				try {
					if (toolCall.getFunction() != null) name = toolCall.getFunction().getName();
				} catch (Exception e) {
					// ignore
				}
				tc.put("name", name);
			}
			evt.put("toolCall", tc);
			if (toolMessage != null) {
				Map<String, Object> tm = new HashMap<String, Object>();
				// Only the tool message's content is forwarded to the page.
				tm.put("content", toolMessage.getContent());
				evt.put("toolMessage", tm);
			}
			push(evt);
		} catch (Exception e) {
			Executor.debug(TAG, "推送 toolCallExecuted 失败：" + e.getMessage());
		}
	}

	/** 显示用名称：与底层 ChatListener 区分，便于排查。 */
	@Override
	public String getName() {
		return "BrowserWebChatBridge";
	}

	/* ---------------- 辅助 ---------------- */

	/** 每轮定界的基线长度：分量从会话开头累计，轮次提取时用本轮起始长度截掉之前内容。 */
	private int turnBaselineLen = 0;
	/**
	 * Both baselines start at 0, so the first turn is pushed in full; doSend sets them, while
	 * doReset and trimToTurn clear them.
	 */
	private int turnBaselineReasoningLen = 0;

	private void pushAssistantMessage(ChatResponse response, boolean streaming) {
		// Both parts are trimmed to the current turn before the emptiness check, so a callback
		// that adds nothing new pushes no event.
		String content = trimToTurn(response != null ? response.getContent() : null, false);
		String reasoning = trimToTurn(response != null ? response.getReasoningContent() : null, true);
		// 正文与深度思考任一非空即推送
		if ((content == null || content.isEmpty()) && (reasoning == null || reasoning.isEmpty())) return;

		Map<String, Object> evt = new HashMap<String, Object>();
		evt.put("type", "message");
		// Falls back to the id assistant when no send has started this turn, for example after
		// onStreamRequestFinished cleared the id.
		evt.put("id", (currentMessageId != null) ? currentMessageId : "assistant");
		evt.put("role", "assistant");
		if (content != null) evt.put("content", content);
		if (reasoning != null) evt.put("reasoningContent", reasoning);
		// The streaming flag marks partial updates from onStreamResult; onResult sends messages
		// without it.
		if (streaming) evt.put("streaming", true);
		// 随消息事件携带本轮用量
		try {
			if (response != null && response.getUsage() != null) {
				Map<String, Object> usage = new HashMap<String, Object>();
				usage.put("totalTokens", response.getUsage().getTotalTokens());
				usage.put("promptTokens", response.getUsage().getPromptTokens());
				usage.put("completionTokens", response.getUsage().getCompletionTokens());
				evt.put("usage", usage);
			}
		} catch (Exception e) {
			// ignore —— 用量为可选增强，取不到不影响消息渲染
		}
		push(evt);
	}

	/**
	 * 按对话轮次定界：底层回调给的是会话级累计分量（含本轮之前的内容），每轮开始时记录基线长度，
	 * 提取本轮时截掉基线之前的部分，只把**本轮**助手输出推给前端。本轮尚无新内容时得到空串，不推送消息。
	 */
	private String trimToTurn(String text, boolean reasoning) {
		if (text == null) return null;
		int base = reasoning ? turnBaselineReasoningLen : turnBaselineLen;
		// A zero baseline passes the text through whole.
		if (base <= 0) return text; // 首轮无基线
		// Example with base 120: a 150-character text yields its last 30 characters, while an
		// 80-character text is shorter than the base, so the baseline is cleared and all 80
		// characters are returned.
		if (text.length() < base) {
			// 底层内容被重置，前缀已不再有效 → 按全量处理并清零基线
			if (reasoning) turnBaselineReasoningLen = 0; else turnBaselineLen = 0;
			return text;
		}
		// Text exactly as long as the base yields an empty string, which pushAssistantMessage
		// skips.
		return text.substring(base);
	}

	/** 取当前会话分量的绝对长度（即本轮提取的基线）；读不到返回 0（等同首轮全量）。 */
	private int currentResponseLength(ChatAgent agent, boolean reasoning) {
		try {
			// Reads the request's current response before the new turn; for example, 120
			// characters of content make 120 the content baseline.
			ChatRequest req = (agent != null) ? agent.getChatRequest() : null;
			if (req == null || req.getResponse() == null) return 0;
			String s = reasoning ? req.getResponse().getReasoningContent() : req.getResponse().getContent();
			return (s == null) ? 0 : s.length();
		} catch (Exception e) {
			return 0;
		}
	}

	private List<ToolCall> collectToolCalls(ChatResponse response) {
		List<ToolCall> result = new ArrayList<ToolCall>();
		// A null response or null choices give an empty list, so onToolCalls pushes nothing.
		if (response == null || response.getChoices() == null) return result;
		for (ChatMessage message : response.getChoices()) {
			if (message == null || message.getToolCalls() == null) continue;
			result.addAll(message.getToolCalls());
		}
		return result;
	}

	private List<Map<String, Object>> toolCallsToMaps(List<ToolCall> toolCalls) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Each entry keeps only the id and function name; a failing name lookup leaves the name
		// out.
		for (ToolCall tc : toolCalls) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("id", tc.getId());
			try {
				if (tc.getFunction() != null) m.put("name", tc.getFunction().getName());
			} catch (Exception e) {
				// ignore
			}
			list.add(m);
		}
		return list;
	}

	/* ---------------- 生命周期 ---------------- */

	public boolean isDisposed() {
		// The bridge counts as disposed when it has no browser or its browser is disposed.
		return browser == null || browser.isDisposed();
	}
}
