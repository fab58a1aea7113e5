/*
 * Builds and drives an SWT chat panel: a transcript widget, an input box, an optional floating
 * input shell, and a send button that turns into a stop button while a reply streams. create
 * builds the widgets from a prototype, binds a chat service, tools, prompt and saved session, then
 * returns the composite. Sends go through the chatter as streaming requests. The chatter's
 * callbacks (onStreamResult, onToolCalls, onToolCallExecuted, onResult, onError, onException,
 * onStreamRequestFinished) post widget updates to the display thread and forward a same-named
 * event to the configuring thing. The chatting flag and the current message bubble are shared
 * between the send handlers and these callbacks.
 */
package telbedor.swt.ai.chat;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;
import org.xmeta.annotation.ActionClass;
import org.xmeta.annotation.ActionField;
import org.xmeta.util.ExceptionUtil;
import org.xmeta.util.UtilString;

import telbedor.lang.ai.app.ChatAgent;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.lang.ai.chat.Chatter;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.ai.completion.CompletionChatService;
import telbedor.lang.ai.completion.CompletionService;
import telbedor.lang.ai.utils.AIUtils;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.TelbeDorUtils;
import telbedor.swt.util.SwtTextUtils;
import telbedor.swt.util.ThingCompositeCreator;
import telbedor.swt.xwidgets.ChatText;
import telbedor.swt.xwidgets.ChatTextListener;
import telbedor.swt.xwidgets.ChatTextMessage;

/**
 * AI聊天组件的Swt实现
 */
@ActionClass(creator = "getInstance")
public class ChatPanel implements ChatTextListener{
	/**
	 * Used as the log tag when a forwarded event action fails.
	 */
	private static final String TAG = ChatPanel.class.getName();
	@ActionField
	public Composite mainComposite;
	
	@ActionField
	public ActionContext actionContext;
	
	@ActionField
	public Chatter chatter;

	/** 配置按钮  */
	@ActionField
	public Button configButton;
	
	/** 聊天窗口  */
	@ActionField
	public ChatText chatText;
	
	/** 上下文按钮  */
	@ActionField
	public Button contextButton;
	
	/** 发送按钮  */
	@ActionField
	public Button sendButton;
	
	/** 用户输入框  */
	@ActionField
	public Object userText;

	/**
	 * The configuring thing; icons, names, default tools and the forwarded events are all looked
	 * up as actions on it.
	 */
	Thing thing;
	
	/**
	 * Bubble that streamed text is currently appended to; newChatTextMessage replaces it and
	 * onStreamRequestFinished clears it, so the next reply opens a new bubble.
	 */
	ChatTextMessage chatTextMessage;
	
	/**
	 * True while a request is in flight; the send handlers read it to decide between sending and
	 * stopping.
	 */
	boolean chatting = false;
	
	/**
	 * When true, the dispose listener added in create aborts the chatter's pending request.
	 */
	boolean autoStop = true;
	
	/**
	 * The floating input shell and its widgets; once created, label, enabled state and text are
	 * mirrored to them whenever they are not disposed.
	 */
	Shell floatInputShell;
	Text floatUserText;
	Button floatSendButton;
	ChatAgent chatAgent;
	
	/**
	 * Tool sets keyed by an arbitrary name; putting a set under an existing name replaces it, and
	 * getTools merges all values.
	 */
	Map<String, Thing> toolSet = new HashMap<String, Thing>();
	
	/**
	 * Tool calls from the latest onToolCalls, kept so onToolCallExecuted can redraw the same list
	 * with a different bullet icon.
	 */
	private List<ToolCall> currentToolCalls;

	/**
	 * When not null, appended on a new line to every message sent from either input box.
	 */
	String addOnContent;

	public ChatPanel(Thing thing) {
		this.thing = thing;
	}
	
	/** 组件销毁时是否自动中止未结束的请求  */
	public boolean isAutoStop() {
		return autoStop;
	}
	
	public void setAutoStop(boolean autoStop) {
		this.autoStop = autoStop;
	}
	
	/** 获取工具集 */
	public Thing getTools() {
		// A new ToolSet thing is built on every call, so it never returns null. Null entries in
		// the map are skipped, and the child order follows HashMap iteration, which is
		// unspecified.
		Thing tools = new Thing("telbedor.lang.ai.chat.ToolSet");
		for(String name : toolSet.keySet()) {
			Thing tool = toolSet.get(name);
			if(tool != null) {
				tools.addChild(tool, false);
			}
		}
		return tools;
	}
	
	/** 设置工具集 */
	public void setTools(Thing tools) {
		setTools("default", tools);
	}
	
	/** 设置一个名称的工具集，这里工具集的名称主要用于区分工具集，不参与特别的处理  */
	public void setTools(String name, Thing tools) {
		// Pushes the merged set to the current service right away; a service bound later receives
		// it in setChatService.
		toolSet.put(name, tools);
		if(chatter.getChatService() != null) {
			chatter.getChatService().setTools(getTools());
		}
	}
	
	public void setChatAgent(ChatAgent chatAgent) {
		this.chatAgent = chatAgent;
	}
	
	public ChatAgent getChatAgent() {
		return chatAgent;
	}
	
	public ChatRequest getChatRequest() {
		return chatter.getChatRequest();
	}
	
	public Chatter getChatter() {
		return chatter;
	}
	
	/** 设置聊天接口  */
	public void setChatService(ChatService chatService) {
		// A null service disables sending and the context button instead of clearing the chatter's
		// service.
		if(chatService != null) {
			Thing tools = getTools();
			if(tools != null) {
				chatService.setTools(tools);
			}else {
				Thing defaultTools = (Thing) thing.doAction("getTools", actionContext);
				if(defaultTools != null) {
					chatService.setTools(defaultTools);
				}
			}
			chatter.setChatService(chatService);
			// Sending becomes possible only once a service is bound.
			this.setSendButtonStatus(true);
			if(contextButton != null && !contextButton.isDisposed()) {
				contextButton.setEnabled(true);
			}
		}else {
			this.setSendButtonStatus(false);
			if(contextButton != null && !contextButton.isDisposed()) {
				contextButton.setEnabled(false);				
			}
		}
	}

	/** 根据指定的聊天服务Thing设置聊天服务 */
	public void setChatService(Thing chatServiceThing) {
		// The service thing's create action may return a ChatService, used as is, or a
		// CompletionService, which is wrapped so it can chat. Any other result leaves service null
		// and disables sending.
		Object obj = chatServiceThing.doAction("create", actionContext);
		ChatService service = null;
		if(obj instanceof ChatService) {
			service = (ChatService) obj;
		}else if(obj instanceof CompletionService){
			service = new CompletionChatService((CompletionService) obj);
		}

		if(service != null){
			Thing tools = getTools();
			if(tools != null) {
				service.setTools(tools);
			}else {
				Thing defaultTools = (Thing) thing.doAction("getTools", actionContext);
				if(defaultTools != null) {
					service.setTools(defaultTools);
				}
			}
			chatter.setChatService(service);
			this.setSendButtonStatus(true);
			if(contextButton != null && !contextButton.isDisposed()) {
				contextButton.setEnabled(true);
			}
			try {
				// Stores the chosen service's path in config under this panel's shortened path; a
				// failure is only logged and does not undo the binding.
				String path = TelbeDorUtils.getShortenPath(thing);
				TelbeDorUtils.setConfigValue(path, "chatService", chatServiceThing.getMetadata().getPath());
			} catch (Exception e) {
				Executor.warn(thing.getMetadata().getPath(), "Save config error", e);
			}	
			
			// Keeps an attached agent on the same service as the panel.
			if(chatAgent != null) {
				chatAgent.setChatService(chatServiceThing, service);
			}
		}else {
			this.setSendButtonStatus(false);
			if(contextButton != null && !contextButton.isDisposed()) {
				contextButton.setEnabled(false);				
			}
		}
	}
	
	/** 设置用户输入 */
	public void setUserText(String content) {
		// Null becomes an empty string, and the floating input, when open, receives the same text.
		if(content == null) {
			content = "";
		}
		SwtTextUtils.setText(userText, content);
		if(floatUserText != null && !floatUserText.isDisposed()) {
			floatUserText.setText(content);
		}
	}
	
	/** 获取用户输入 */
	public String getUserText() {
		return SwtTextUtils.getText(userText);
	}
	
	public void setPrompt(Thing prompt, Map<String, Object> values) {
		@SuppressWarnings("unchecked")
		List<ChatMessage> chatMessages = (List<ChatMessage>) prompt.doAction("toMessages", actionContext, new Object[] {"values", values});
		this.setPrompts(chatMessages);
	}
	
	private void showMessage(ChatMessage chatMessage) {
		String content = chatMessage.getContent();
		String reasoningContentString = chatMessage.getReasoningContent();
		List<Map<String, Object>> uiEvents = chatMessage.getUiEvents();
		// Skips a message when content and reasoning are both blank and it has no UI events, so
		// tool-only or empty turns leave no empty bubble.
		if((content == null || content.trim().isEmpty()) && 
				(reasoningContentString == null || reasoningContentString.trim().isEmpty()) &&
				(uiEvents == null || uiEvents.isEmpty())){
			return;
		}
		String role = chatMessage.getRole();
		// Always opens a new bubble, which also becomes the current one; the usage on the next
		// lines is therefore attached to it.
		ChatTextMessage chatTextMessage = this.newChatTextMessage(role);
		chatTextMessage.appendText(content);
		if(chatMessage.getReasoningContent() != null) {
			chatTextMessage.appendReasoningContent(chatMessage.getReasoningContent());
		}
		if(chatMessage.getUsage() != null) {
			this.chatTextMessage.addUsage(chatMessage.getUsage());
		}
		//重放 UI 事件
		chatTextMessage.replayUiEvents(uiEvents);
	}
	
	/** 获取当前正在聊天的聊天消息，如果没有与当前角色对应的聊天消息则新建一个  */
	public ChatTextMessage getChatTextMessage(String role) {
		// The role match ignores case, so the running bubble is reused for consecutive output from
		// one role; any change of role starts a new bubble.
		if(chatTextMessage != null && chatTextMessage.getRole().equalsIgnoreCase(role)) {
			return chatTextMessage;
		}
		return newChatTextMessage(role);
	}
	
	public ChatTextMessage newChatTextMessage(String role) {
		boolean local = false;
		String userName = null;
		//默认头像
		String icon = null;
		// Only the role "user" is drawn as local with the user name and icon; every other role,
		// including system, gets the assistant name and icon.
		if("user".equals(role)) {
			local = true;
			userName = getUserLabel();
			icon = (String) thing.doAction("getUserIcon", actionContext);
		}else {
			userName = getAssistantLabel();
			icon = (String) thing.doAction("getAssistantIcon", actionContext);
		}
		
		chatTextMessage = chatText.addChatResponse(local, icon, userName, null);
		chatTextMessage.setRole(role);
		return chatTextMessage;
	}
	
	public ActionContext getActionContext() {
		return actionContext;
	}
	
	/** 显示思考中提示信息 */
	public ChatTextMessage showReasoningMessage(String role, String reasoningContent) {
		String content = "";
		// Reuse appends an empty string, so only the reasoning text below is added to an existing
		// bubble of this role.
		if(chatTextMessage != null && chatTextMessage.getRole().equalsIgnoreCase(role)) {
			chatTextMessage.appendText(content);
		}else {
			boolean local = false;
			String userName = null;
			//默认头像
			String icon = null;
			if(role.equals("user")) {
				local = true;
				userName = getUserLabel();
				icon = (String) thing.doAction("getUserIcon", actionContext);
			}else {
				userName = getAssistantLabel();
				icon = (String) thing.doAction("getAssistantIcon", actionContext);
			}
			
			chatTextMessage = chatText.addChatResponse(local, icon, userName, content);
			chatTextMessage.setRole(role);
		}
		
		chatTextMessage.appendReasoningContent(reasoningContent);
		return chatTextMessage;
	}
	
	/** 显示一个角色的消息内容，角色取值为user，assistant或system */
	public void showMessage(String role, String content) {
		// Null content becomes an empty string, and a new bubble is always opened even when the
		// role matches the current one.
		if(content == null) {
			content = "";
		}
		ChatTextMessage chatTextMessage = this.newChatTextMessage(role);
		chatTextMessage.appendText(content);
	}
	
	public String getAddOnContent() {
		return addOnContent;
	}
	
	public void setAddOnContent(String addOnContent) {
		this.addOnContent = addOnContent;
	}
	
	/** 清空聊天窗口，并重新显示可见的提示消息 */
	public void reset() {
		// Takes the prompts from the chatter, so what reappears is the chatter's current history,
		// not only the last list passed to setPrompts.
		List<ChatMessage> prompts = this.chatter.getPrompts();
		this.chatText.clearMessages();
		if(prompts != null) {
			for(ChatMessage chatMessage : prompts) {
				if(chatMessage.getVisible()) {
					this.showMessage(chatMessage);
				}
			}
		}
	}
	
	/** 设置当前会话消息集 */
	public void setPrompts(List<ChatMessage> prompts) {
		// Uses the default of at least 6 visible messages; see the three-argument overload.
		this.setPrompts(prompts, true);
	}
	
	/** 设置当前会话消息集  */
	public void setPrompts(List<ChatMessage> inputMessages, boolean showMessage) {
		this.setPrompts(inputMessages, showMessage, 6);
	}
	
	/**
	 * 
	 * @param inputMessages 原始消息列表
	 * @param showMessage 是否加载到聊天窗口，设置为false则只设置chatter的消息对象。
	 * @param maxCount 至少显示的可见消息数，小于等于0时为全部消息
	 */
	public void setPrompts(List<ChatMessage> inputMessages, boolean showMessage, int maxCount) {
		//复制一份，避免影响原始消息
		List<ChatMessage> prompts = new ArrayList<ChatMessage>(inputMessages);
		//检查是否有系统消息
		ChatMessage systemMessage = null;
		// Only the first system message is found and hidden. The list copy is shallow, so
		// setVisible(false) changes the caller's message object too.
		for(ChatMessage chatMessage : prompts) {
			if(chatMessage.isSystemMessage()) {
				systemMessage = chatMessage;
				break;
			}
		}
		
		if(systemMessage == null) {
			// With no system message, a hidden one is put at index 0, so the chatter always
			// receives a system message first.
			systemMessage = ChatMessage.newSystemMessage("markdown支持Mermaid和katex");
			systemMessage.setVisible(false);
			prompts.add(0, systemMessage);
		}else {
			//可见性为false
			systemMessage.setVisible(false);
		}
		
		this.chatter.setPrompts(prompts);
		if(showMessage) {
			// maxCount <= 0 becomes the list size, meaning every visible message up to the
			// collector's cap of 200.
			if(maxCount <= 0) {
				maxCount = prompts.size();
			}
			List<ChatMessage> messages = this.collectRecentMessages(prompts, maxCount);
			
			for(ChatMessage chatMessage : messages) {
				this.showMessage(chatMessage);
			}		
		}
	}
	
	/**
	 * 从后到前收集可见消息，直到至少有 minCount 条且遇到一条UserMessage为止，最多200条。
	 * 如果结果中不包含UserMessage，继续向前搜索到前面的第一个可见UserMessage为止。
	 */
	private List<ChatMessage> collectRecentMessages(List<ChatMessage> prompts, int minCount) {
		int maxShowLimit = 200;
		List<ChatMessage> messages = new ArrayList<>();
		
		// Walks back from the newest message, prepending visible ones, and stops at a user message
		// once minCount is reached. Example: visible [u1, a1, u2, a2] with minCount 2 gives a2,
		// then u2 at size 2, so [u2, a2]; with minCount 6 the start is reached and all four
		// return.
		for(int i=prompts.size()-1; i>=0; i--) {
			ChatMessage chatMessage = prompts.get(i);
			if(chatMessage.getVisible()) {
				messages.add(0, chatMessage);
				if(chatMessage.isUserMessage() && messages.size() >= minCount) {
					break;
				}
			}
			// The cap is checked after every index, hidden ones included, so this pass returns at
			// most 200 messages.
			if(messages.size() >= maxShowLimit) {
				break;
			}
		}
		
		boolean hasUserMessage = false;
		for(ChatMessage chatMessage : messages) {
			if(chatMessage.isUserMessage()) {
				hasUserMessage = true;
				break;
			}
		}
		// When the window has no user message, for example 200 assistant messages in a row, the
		// latest visible user message is prepended, so the result can reach 201.
		if(!hasUserMessage) {
			for(int i=prompts.size()-1; i>=0; i--) {
				ChatMessage chatMessage = prompts.get(i);
				if(chatMessage.isUserMessage() && chatMessage.getVisible()) {
					messages.add(0, chatMessage);
					break;
				}
			}
		}
		return messages;
	}

	/**
	 * 显示最近的消息
	 * @param inputMessages 原始消息列表
	 * @param maxCount 至少显示的可见消息数，小于等于0时为全部消息
	 */
	public void showMessages(List<ChatMessage> inputMessages, int maxCount) {
		// Display only: the chatter's prompts are not changed and no system message is added, but
		// a system message found in the list is still hidden in place.
		List<ChatMessage> prompts = new ArrayList<ChatMessage>(inputMessages);
		//检查是否有系统消息
		ChatMessage systemMessage = null;
		for(ChatMessage chatMessage : prompts) {
			if(chatMessage.isSystemMessage()) {
				systemMessage = chatMessage;
				break;
			}
		}
		
		if(systemMessage != null) {
			//可见性为false
			systemMessage.setVisible(false);
		}
		
		if(maxCount <= 0) {
			maxCount = prompts.size();
		}
		List<ChatMessage> messages = this.collectRecentMessages(prompts, maxCount);
	
		for(ChatMessage chatMessage : messages) {
			this.showMessage(chatMessage);
		}		
	}

	
	/** 发送一个聊天内容  */
	public void sendChatMessage(String content) {
		// The main input is filled and sent through the same path as a button press, so the text,
		// the add-on and the service fallback are handled there.
		SwtTextUtils.setText(userText, content);
		this.sendButtonSelection();
		if(floatUserText != null && !floatUserText.isDisposed()) {
			floatUserText.setText(content);
		}
	}
	
	/** 打开浮动输入界面  */
	public void floatInputButtonSelection(ActionContext actionContext) {
		// Only one floating input shell exists at a time; a second press while it is open does
		// nothing.
		if(this.floatInputShell != null && !this.floatInputShell.isDisposed()) {
			return;
		}

		// The prototype's create reads chatPanel and parent from this context and leaves
		// floatUserText and floatSendButton in it, which are read back after creation.
		ActionContext ac = new ActionContext();
		ac.put("chatPanel", this);
		ac.put("parent", this.sendButton.getShell());
		
		Thing prototype = World.getInstance().getThing("telbedor.swt.ai.prototypes.ChatPanelUserInputDialog");
		this.floatInputShell = (Shell) prototype.doAction("create", ac);
		this.floatUserText = (Text) ac.getObject("floatUserText");
		this.floatSendButton = (Button) ac.getObject("floatSendButton");
		
		this.floatInputShell.setVisible(true);
	}

	/** 浮动发送按钮  */
	public void floatSendButtonSelection() {
		// While chatting the button acts as Stop: the flag is cleared first, and the label and
		// state are restored only if stopStream reports success.
		if(this.chatting) {
			this.chatting = false;
			if(this.chatter.stopStream()) {
				String label = UtilString.getString("lang:d=发送(&amp;S)&en=Send(&amp;S)", this.actionContext);
				this.setSendButtonLabel(label);
				this.setSendButtonStatus(true);
			}
			return;
		}
		
		// With no service bound, the default service thing is tried; a failure there still leaves
		// the send disabled.
		if(this.chatter.getChatService() == null){
			Thing chatService = ChatServiceUtil.getDefaultChatService();
			if(chatService != null) {
				this.setChatService(chatService);
			}
		}
		// Same flow as sendButtonSelection, reading from and clearing the floating input instead
		// of the main one.
		String content = SwtTextUtils.getText(this.floatUserText).trim();
		if(!content.isEmpty()) {
			if(addOnContent != null) {
				content = content + "\n" + addOnContent;
			}
			this.showMessage("user", content);
			SwtTextUtils.setText(this.floatUserText, "");
			this.chatting = true;
			this.chatter.requestStream(content);
			floatUserText.setFocus();
			
			String label = UtilString.getString("lang:d=停止(&amp;S)&en=Stop(&amp;S)", this.actionContext);
			setSendButtonLabel(label);
		}
	}
	
	/** 发送按钮  */
	public void sendButtonSelection() {
		// Pressing during a request stops it rather than sending; see floatSendButtonSelection for
		// the shared flow.
		if(this.chatting) {
			this.chatting = false;
			if(this.chatter.stopStream()) {
				String label = UtilString.getString("lang:d=发送(&amp;S)&en=Send(&amp;S)", this.actionContext);
				this.setSendButtonLabel(label);
				this.setSendButtonStatus(true);
			}
			return;
		}
		
		if(this.chatter.getChatService() == null){
			Thing chatService = ChatServiceUtil.getDefaultChatService();
			if(chatService != null) {
				this.setChatService(chatService);
			}
		}
		
		// Input is trimmed, so whitespace-only text sends nothing and the label stays Send.
		// Example: "hi " with add-on "ctx" is sent as "hi\nctx".
		String content = SwtTextUtils.getText(this.userText).trim();
		if(!content.isEmpty()) {
			if(addOnContent != null) {
				content = content + "\n" + addOnContent;
			}
			this.showMessage("user", content);
			SwtTextUtils.setText(this.userText, "");
			// The flag is set before the stream starts so that a second press in the meantime is
			// handled as Stop.
			this.chatting = true;
			this.chatter.requestStream(content);
			
			((Control) userText).setFocus();
			
			String label = UtilString.getString("lang:d=停止(&amp;S)&en=Stop(&amp;S)", this.actionContext);
			setSendButtonLabel(label);
		}
	}
	
	/** 配置按钮	 */
	public void configButtonSelection(ActionContext actionContext) {
	}
	
	public void contextButtonSelection(ActionContext actionContext) {
		
	}
	
	/**
	 * 流请求结束时被调用。
	 * @param actionContext
	 */
	public void onStreamRequestFinished(ActionContext actionContext) {
		// After disposal nothing runs, including the forwarded events.
		if(sendButton.isDisposed()) {
			return;
		}
		
		// asyncExec defers the reset, so the forwarded events below can run before the label is
		// back to Send. Clearing the current bubble makes the next reply start a new one.
		this.sendButton.getDisplay().asyncExec(() -> {
			this.chatTextMessage = null;
			String label = UtilString.getString("lang:d=发送(&amp;S)&en=Send(&amp;S)", actionContext);
			setSendButtonLabel(label);
			this.setSendButtonStatus(true);
			chatting = false;
		});
		ChatRequest request = (ChatRequest) actionContext.getObject("request");
		ChatResponse response = request.getResponse();
		if(response != null) {
			// Only the first choice is forwarded, both as onStreamRequestFinished and as onResult.
			if(response.getChoices() != null && !response.getChoices().isEmpty()) {
				ChatMessage result = response.getChoices().get(0);
				this.onEvent("onStreamRequestFinished", "request", request, "response", response, "result", result);
				this.onEvent("onResult", "result", result);
			}			
		}
	}
	
	/**
	 * 处理聊天过程中的异常
	 * @param actionContext
	 */
	public void onException(ActionContext actionContext) {
		Exception e = (Exception) actionContext.getObject("e");
		if(sendButton.isDisposed()) {
			return;
		}
		
		// Most errors are shown as the full exception text inside a text code block; a
		// SocketException shows only its message.
		String text = "```text\n" + ExceptionUtil.toString(e) + "```";
		this.sendButton.getDisplay().asyncExec(() -> {
			this.setSendButtonStatus(true);
			chatting = false;
			String label = UtilString.getString("lang:d=发送(&amp;S)&en=Send(&amp;S)", actionContext);
			setSendButtonLabel(label);
			if(!(e instanceof SocketException)) {
				this.showMessage("assistant", text);
			}else {
				this.showMessage("assistant", e.getMessage());
			}
		});
		
		this.onEvent("onException", "e", e);
	}
	
	/** 获取助手标签名  */
	public String getAssistantLabel() {
		String label = (String) thing.doAction("getAssistantName", actionContext);
		if(label == null || label.trim().isEmpty()) {
			if(this.chatter.getChatService() != null) {
				// With no name configured, the bound service's config label is used, and "AI" when
				// no service is bound.
				label = this.chatter.getChatService().getConfig().getMetadata().getLabel();
			}else {
				label = "AI";
			}
		}
		return label;
	}
	
	/** 获取用户标签名  */
	public String getUserLabel() {
		String label = (String) thing.doAction("getUserName", actionContext);
		if(label == null || label.trim().isEmpty()) {
			// A blank or missing user name becomes a localized default.
			label = UtilString.getString("lang:d=用户&en=User", this.actionContext);
		}
		return label;
	}
	
	/**
	 * 结果返回时触发
	 * @param actionContext
	 */
	public void onResult(ActionContext actionContext) {
		if(sendButton.isDisposed()) {
			return;
		}
		
		ChatMessage result = (ChatMessage) actionContext.getObject("result");
		// Used for non-streamed replies: the whole message is shown as one bubble on the UI
		// thread, and the send button is enabled again.
		this.sendButton.getDisplay().asyncExec(() -> {
			this.showMessage(result);
			this.setSendButtonStatus(true);
			chatting = false;
		});
		this.onEvent("onResult", "result", result);
	}
	
	/**设置发送按钮状态，同步到悬浮按钮 */
	private void setSendButtonStatus(boolean enabled) {
		// Both buttons always share one state, so the floating dialog can't send while the main
		// panel is busy.
		this.sendButton.setEnabled(enabled);
		if(floatSendButton != null && !floatSendButton.isDisposed()) {
			floatSendButton.setEnabled(enabled);
		}
	}
	
	private void setSendButtonLabel(String label) {
		sendButton.setText(label);
		if(floatSendButton != null && !floatSendButton.isDisposed()) {
			floatSendButton.setText(label);
		}
	}
	
	
	
	/**
	 * 流返回结果时被调用
	 * @param actionContext
	 */
	public void onStreamResult(ActionContext actionContext) {
		if(sendButton.isDisposed()) {
			return;
		}
		
		ChatRequest request = (ChatRequest) actionContext.getObject("request");
		ChatMessage result = (ChatMessage) actionContext.getObject("result");
		// An absent "end" value would fail unboxing here, outside the posted block.
		boolean end = (Boolean) actionContext.getObject("end");
		ChatResponse response = (ChatResponse) actionContext.getObject("response");
		this.sendButton.getDisplay().asyncExec(() -> {
			// Called for its side effect of making sure the current bubble belongs to the
			// assistant; the result is read back through the field.
			this.getChatTextMessage("assistant");
			
			// Every chunk, the first after a send too, appends to the assistant bubble made above.
			if(result.getReasoningContent() != null) {
				this.chatTextMessage.appendReasoningContent(result.getReasoningContent());
			}
			if(result.getContent() != null) {
				this.chatTextMessage.appendText(result.getContent());
			}
			if(response.getUsage() != null) {
				this.chatTextMessage.addUsage(response.getUsage());
			}

			// Only the first chunk of a request registers the bubble; later chunks keep the
			// factory already set.
			if(request.getUiComponentFactory() == null) {
				//当一个 AI 的回答出现多个 content 或者 reasonContent 或者 tool_calls 时
				//我们统一使用同一个 ChatTextMessage
				//并且将 ChatTextMessage 变成 ChatRequest 的 UiComponentFactory
				request.setUiComponentFactory(this.chatTextMessage);
			}

			// A non-final chunk that arrives while the flag is clear, such as a stream not started
			// from the send button, switches the label to Stop.
			if(end) {
				this.setSendButtonStatus(true);
				chatting = false;
			}else {
				if(!this.chatting) {
					this.chatting = true;
					String label = UtilString.getString("lang:d=停止(&amp;S)&en=Stop(&amp;S)", actionContext);
					setSendButtonLabel(label);
				}
			}
		});
		
		this.onEvent("onStreamResult", "result", result, "end", end);
	}
	
	public void onToolCalls(ActionContext actionContext) {
		if(sendButton.isDisposed()) {
			return;
		}
		
		try {
			ChatRequest request = (ChatRequest) actionContext.getObject("request");
			ChatResponse response = (ChatResponse) actionContext.getObject("response");
			
			//打印工具信息
			currentToolCalls  = response.getChoices().get(0).getToolCalls();
			if(currentToolCalls != null) {
				// syncExec blocks until the bubble is updated and set as the request's UI factory,
				// so tool execution that follows sees it. Example text: "Tools: " then each name
				// with a bullet icon, comma-separated.
				this.sendButton.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						StringBuilder sb = new StringBuilder();
						sb.append(UtilString.getString("lang:d=调用工具：&en=Tools: ", actionContext));
						for(int i=0; i<currentToolCalls.size(); i++) {
							ToolCall toolCall = currentToolCalls.get(i);
							sb.append("<img src=\"icons/bullet_go.png\"/>");
							sb.append(toolCall.getFunction().getName());
							if(i < currentToolCalls.size() - 1) {
								sb.append(", ");
							}
						}
						
						ChatTextMessage chatTextMessage  = ChatPanel.this.getChatTextMessage("assistant");
						chatTextMessage.setToolText(sb.toString());
						request.setUiComponentFactory(chatTextMessage);
					}
				});
			}
		}catch(Exception e) {
			//显示错误信息
			this.sendButton.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					showMessage("assistant", ExceptionUtil.toString(e));
				}
			});
		}
	}
	
	public void onToolCallExecuted(ActionContext actionContext) {
		if(sendButton.isDisposed()) {
			return;
		}
		
		try {
			//打印工具信息
			if(currentToolCalls != null) {
				// Redraws the list saved by onToolCalls with the bullet_black icon to show the
				// calls have run; errors are ignored.
				this.sendButton.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						StringBuilder sb = new StringBuilder();
						sb.append(UtilString.getString("lang:d=调用工具：&en=Tools: ", actionContext));
						for(int i=0; i<currentToolCalls.size(); i++) {
							ToolCall toolCall = currentToolCalls.get(i);
							sb.append("<img src=\"icons/bullet_black.png\"/>");
							sb.append(toolCall.getFunction().getName());
							if(i < currentToolCalls.size() - 1) {
								sb.append(", ");
							}
						}
						ChatTextMessage chatTextMessage  = ChatPanel.this.getChatTextMessage("assistant");
						chatTextMessage.setToolText(sb.toString());
					}
				});
			}
		}catch(Exception e) {
			//忽略错误
		}
	}
	
	/**
	 * 请求失败时的错误回调
	 * @param actionContext
	 */
	public void onError(ActionContext actionContext) {
		if(sendButton.isDisposed()) {
			return;
		}
		
		// With a code the text reads "code - msg", for example code "E1" and msg "busy" give "E1 -
		// busy"; with no code only msg is shown.
		String code = (String) actionContext.getObject("code");
		String msg = (String) actionContext.getObject("msg");
		this.sendButton.getDisplay().asyncExec(() -> {
			String content = msg;
			if(code != null) {
				content = code + " - " + msg;
			}
			this.showMessage("assistant", content);
			this.setSendButtonStatus(true);
			chatting = false;
			String label = UtilString.getString("lang:d=发送(&amp;S)&en=Send(&amp;S)", actionContext);
			setSendButtonLabel(label);
		});
		this.onEvent("onError", "code", code, "msg", msg);
	}
	
	private void onEvent(String name, Object... params) {
		//调用事物上定义的同名事件
		try {
			// The event runs in the parentContext stored in this panel's context. Any exception is
			// logged as a warning and never reaches the caller, so a broken handler can't stop the
			// chat flow.
			ActionContext parentContext = (ActionContext) this.actionContext.getObject("parentContext");
			this.thing.doAction(name, parentContext, params);
		}catch(Exception e) {
			Executor.warn(TAG, "invoke " + name + " exception" , e);
		}
	}
	
	public static Object create(ActionContext actionContext) {
		// Order matters: the service thing is resolved first and falls back to the configured
		// default, with a failure only logged.
		Thing self = (Thing) actionContext.getObject("self");
		
		//设置聊天服务
		Thing chatService = (Thing) self.doAction("getChatService", actionContext);
		if(chatService == null) {
			try {
				chatService = AIUtils.getDefaultChatServiceThing();
			}catch(Exception e) {
				Executor.warn(self.getMetadata().getPath(), "Get config error", e);
			}
		}
		
		//设置提示词
		Thing prompt = (Thing) self.doAction("getPrompt", actionContext);
		Map<String, Object> promptValues = (Map<String, Object>) self.doAction("getPromptValues", actionContext);
		
		Thing prototype = World.getInstance().getThing("telbedor.swt.ai.prototypes.ChatPanelShell/@mainComposite");
		ThingCompositeCreator cc = new ThingCompositeCreator(self, actionContext);
		cc.setCompositeThing(prototype);
		
		//在创建对话框之前就把对象放入到acitonContext中，以便创建对话框时使用
		ChatPanel chatPanel = new ChatPanel(self);
		ActionContext ac = cc.getNewActionContext();
		ac.put("chatPanel", chatPanel);

		Composite composite = (Composite) cc.create(chatPanel);
		ChatText chatText = (ChatText) ac.getObject("chatText");
		chatText.setListener(chatPanel);
		
		// setChatService uses the chatter and buttons, so it runs only after the composite is
		// created; with no service, send and context start disabled.
		if(chatService != null) {
			try {
				chatPanel.setChatService(chatService);
			}catch(Exception e) {
				Executor.warn(TAG, "set chart service exception", e);
			}
		}else {
			Button sendButton = (Button) ac.get("sendButton");
			sendButton.setEnabled(false);
			Button contextButton = (Button) ac.get("contextButton");
			contextButton.setEnabled(false);
		}
		

		
		// When the composite is disposed, an unfinished request is aborted if autoStop is set.
		composite.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				//关闭时结束上一次未结束的连接
				if(chatPanel.getChatRequest() != null && chatPanel.autoStop) {
					chatPanel.getChatRequest().abort();
				}
			}
		});
		
		//设置提示词
		if(prompt != null) {
			chatPanel.setPrompt(prompt, promptValues);
		}
		
		//加载会话
		Thing chatSession = (Thing) self.doAction("getChatSession", actionContext);
		if(chatSession != null) {
			@SuppressWarnings("unchecked")
			List<ChatMessage> messages = (List<ChatMessage>) chatSession.doAction("getMessages", actionContext);
			if(messages != null) {
				chatPanel.setPrompts(messages);
			}
			
			Thing tools = chatSession.getThing("Tools@0");
			if(tools != null) {
				chatPanel.setTools(tools);
			}
		}
		
		// Optional buttons are disposed according to the thing's flags after setup, which is why
		// setChatService checks contextButton for disposal.
		if(!self.getBoolean("contextButton")) {
			Button contextButton = (Button) ac.get("contextButton");
			contextButton.dispose();
		}
		
		if(!self.getBoolean("serviceButton")) {
			Button serviceButton  = (Button) ac.get("serviceButton");
			serviceButton.dispose();
		}
		if(self.getBoolean("disableResetButton")) {
			Button resetButton  = (Button) ac.get("resetButton");
			resetButton.dispose();
		}
	
		Composite buttonsComposite  = (Composite) ac.getObject("buttonsComposite");
		// Custom button things are created with this context, whose top scope now names the
		// buttons composite as parent.
		actionContext.peek().put("parent", buttonsComposite);
		//按钮定义，可以添加自定义按钮
		for(Thing buttons : self.getChilds("Buttons")) {
			for(Thing button : buttons.getChilds()) {
				button.doAction("create", actionContext);
			}
		}
		
		// The panel is published in the global scope under the thing's name so other code can
		// reach it.
		actionContext.g().put(self.getMetadata().getName(), chatPanel);
		return composite;
	}
	
	public static ChatPanel getInstance(ActionContext actionContext) {
		return (ChatPanel) actionContext.getObject("chatPanel");
	}

	@Override
	public void onBrowserMessage(String message) {
		// Messages from the browser go to the chatter as a plain request, without a user bubble or
		// any change to the send button.
		if(message != null && !message.isEmpty()) {
			chatter.request(message);
		}
	}
	
	public void clearRequest() {
		// Clears the message list of the chatter's current request in place; a panel with no
		// request is left untouched.
		if(chatter.getChatRequest() != null) {
			chatter.getChatRequest().getMessages().clear();
		}
	}
}
