/*
 * Shows a chat transcript inside an SWT Browser page by inserting, replacing or running script
 * against page selectors. Until the page's own script reports ready, each such call is queued in
 * htmlList. completed() replays the queue in order, sets loaded, scrolls, and runs the tasks
 * deferred by runAfterLoaded. The add* methods construct ChatTextMessage or ChatImageMessage
 * objects bound to this instance, and addChatTextContent keeps at most maxChatTextMessage entries.
 * The htmlList monitor guards loaded, scrolling and the page calls, while the instance monitor
 * serializes the add* methods.
 */
package telbedor.swt.xwidgets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;
import org.xmeta.util.ExceptionUtil;
import org.xmeta.util.UtilString;

import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.image.CreateImageResponse;
import telbedor.lang.ai.image.EditImageResponse;
import telbedor.lang.ai.image.ImageError;
import telbedor.lang.ai.image.ImageService;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.TelbeDorUtils;
import telbedor.swt.browser.BrowserCallback;
import telbedor.swt.browser.BrowserUtils;
import telbedor.swt.util.ThingCompositeCreator;

public class ChatText implements ProgressListener{
	private static final String TAG = ChatText.class.getName();
	Browser browser;
	/**
	 * Counter behind getNextId; starting at 0 makes the first id 1.
	 */
	int maxId = 0;
	Thing thing;
	ActionContext actionContext;
	/**
	 * Stays false until completed() finds the page script ready; it decides whether each page call
	 * is queued in htmlList or sent to the page at once.
	 */
	boolean loaded = false;
	/**
	 * Pending page operations, replayed in insertion order by completed(); the list object is also
	 * the lock for loaded, scrolling and the page calls.
	 */
	final List<Html> htmlList = new CopyOnWriteArrayList<>();
	/**
	 * Tasks held by runAfterLoaded while the page is loading, run once by completed() and then
	 * cleared.
	 */
	final List<Runnable> afterLoadedList = new ArrayList<>();
	String userName;
	/**
	 * True while a scrollToBottom evaluation is in flight; further scroll requests are dropped
	 * until scrollToBottomCallback clears it.
	 */
	boolean scrolling = false;
	/**
	 * Held chat entries, oldest first, trimmed from the front by addChatTextContent.
	 */
	final List<ChatTextContent> chatTextContents = new ArrayList<ChatTextContent>();
	int maxChatTextMessage = 20;
	private ChatRequest lastChatRequest;
	ChatTextListener listener;
	/**
	 * Appended to the request data key so each ChatText keeps its own message on a ChatRequest
	 * that several views may share.
	 */
	String uuid = UUID.randomUUID().toString();
	
	public ChatText(Browser browser, Thing thing, ActionContext actionContext) {
		this.browser = browser;
		this.thing = thing;
		this.actionContext = actionContext;
	}
	
	public void setListener(ChatTextListener listener) {
		this.listener = listener;
	}
	
	public String getUserName() {
		// Without an explicit name, a localized default label is returned.
		if(userName == null) {
			return UtilString.getString("lang:d=系统&en=System", actionContext);
		}
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Control getControl() {
		return browser;
	}
	
	public Browser getBrowser() {
		return browser;
	}
	
	/**
	 * Runs on the calling thread, unlike the two-argument overload. Before load it queues an
	 * append to #chatBody; after load it appends directly and scrolls.
	 */
	public void appendHtml(String html) {
		synchronized (htmlList) {
			if(loaded == false) {
				htmlList.add(new Html("#chatBody",html));
			}else {
				BrowserUtils.append(browser, "#chatBody", html, null);
				scrollToBottom();
			}			
		}
	}
	
	/** 滚动到页面底部 */
	public void scrollToBottom() {
		synchronized (htmlList) {
			// Before load scrolling is never set, so each pre-load call queues its own scroll
			// script.
			if(scrolling) {
				return;
			}
			
			if(loaded == false) {
				htmlList.add(new Html("scrollToBottom()"));
			}else{
				scrolling = true;
				BrowserUtils.evaluate(browser, "scrollToBottom()", scrollToBottomCallback);
			}				
		}
	}
	
	void addChatTextContent(ChatTextContent chatTextContent) {
		synchronized (chatTextContents) {
			chatTextContents.add(chatTextContent);
			// A while loop, so lowering the cap trims several at once. Example: with the cap at
			// 20, the 21st add removes index 0 and calls its remove().
			while(chatTextContents.size() > maxChatTextMessage) {
				//超过最大的消息数量,移除最老的消息
				ChatTextContent message = chatTextContents.remove(0);
				message.remove();
			}
		}
	}
	
	/**
	 * Posted to the UI thread with no loaded check, so it acts on the page whenever the runnable
	 * runs.
	 */
	public void removeHtml(final String selector) {
		browser.getDisplay().asyncExec(new Runnable() {
			public void run() {
				synchronized (htmlList) {
					BrowserUtils.remove(browser, selector, null);
				}
			}
		});
	}
	
	public int getMaxChatTextMessage() {
		return maxChatTextMessage;
	}

	public void setMaxChatTextMessage(int maxChatTextMessage) {
		this.maxChatTextMessage = maxChatTextMessage;
	}

	public void setAutoScroll(final boolean autoScroll) {
		browser.getDisplay().asyncExec(new Runnable() {
			public void run() {
				synchronized (htmlList) {
					// The boolean concatenates as true or false into a call to the page's
					// setAutoScroll function.
					BrowserUtils.evaluate(browser, "setAutoScroll(" + autoScroll + ")");
				}
			}
		});
	}
	
	public void appendHtml(final String selector, final String html) {
		// Can be called from any thread; whether the HTML is queued or appended is decided when
		// the runnable runs, not at call time.
		browser.getDisplay().asyncExec(new Runnable() {
			public void run() {
				synchronized (htmlList) {
					if(loaded == false) {
						htmlList.add(new Html(selector,html));
					}else{
						BrowserUtils.append(browser, selector, html, null);
						scrollToBottom();
					}	
				}
			}
		});
	}
	
	/** 在SWT线程中运行 */
	public void asyncExec(Runnable runnable) {
		// On a disposed browser the runnable is dropped without running.
		if(browser.isDisposed()) {
			return;
		}
		browser.getDisplay().asyncExec(runnable);
	}

	public boolean isLoaded() {
		synchronized (htmlList) {
			return loaded;
		}
	}

	public void setChatHtml(final String selector, final String html, final BrowserCallback callback) {
		//设置聊天消息的内容
		synchronized (htmlList) {
			// Before load the callback is not kept, so it never fires for a queued replace.
			if(loaded == false) {
				htmlList.add(new Html(selector, html, "replace"));
			}else{
				// The HTML is escaped with escapeEcmaScript to fit inside a JS string literal,
				// then passed to the page's setHtmlContent. The selector is inserted as is.
				BrowserUtils.evaluate(browser, 
						"var str = \"" +  StringEscapeUtils.escapeEcmaScript(html) + "\";\n"
								+ "setHtmlContent(\"" + selector + "\", str);", callback);
				scrollToBottom();
			}				
		}
	}
	
	public void setHtml(String selector, String html) {
		synchronized (htmlList) {
			if(loaded == false) {
				htmlList.add(new Html(selector, html, "replace"));
			}else{
				// Unlike setChatHtml, this replaces content through BrowserUtils.html, not through
				// the page's setHtmlContent.
				BrowserUtils.html(browser, selector, html, null);
				scrollToBottom();
			}			
		}
	}
	
	public int getNextId() {
		maxId++;
		return maxId;
	}

	/**
	 * 获取ChatRequest上绑定的聊天消息，没有绑定时返回null。
	 * 
	 * @param request ChatRequest
	 * @return ChatTextMessage
	 */
	public ChatTextMessage getChatTextMessage(ChatRequest request) {
		// Same key that addChatResponse writes, so this finds the message that method bound to the
		// request.
		String key = "__chat_text_message__" + uuid;
		return (ChatTextMessage) request.getData(key);
	}

	/**
	 * 添加图像服务异常消息
	 * 
	 * @param error  ImageError
	 * @return ChatTextMessage
	 */
	public synchronized ChatTextMessage addImageResponseError(ImageError error) {
		// Null when disposed, like every add* method here, so callers must allow for null. With a
		// code, the text reads "code:message".
		if (isDisposed()) {
			return null;
		}
		ImageService imageService = error.getImageService();
		String icon = imageService.getIcon();
		String userName = imageService.getLabel(); 
		ChatTextMessage message = new ChatTextMessage(this, icon, userName, false);
		if(error.getCode() != null) {
			message.appendText(error.getCode() + ":" + error.getMessage());
		}else {
			message.appendText(error.getMessage());
		}
		return message;
	}
	
	/**
	 * 添加异常消息
	 *
	 * @param t  异常
	 * @return ChatTextMessage
	 */
	public synchronized ChatTextMessage addThrowable(Throwable t) {
		// The trace is wrapped in a fenced text block so markdown rendering shows it verbatim.
		return addSystemMessage("```text\n" + ExceptionUtil.toString(t) + "```");
	}
	
	/**
	 * 添加系统消息
	 *
	 * @param content  内容
	 * @return ChatTextMessage
	 */
	public synchronized ChatTextMessage addSystemMessage(String content) {
		if (isDisposed()) {
			return null;
		}
		ChatTextMessage message = new ChatTextMessage(this, "icons/head/profesor_farsnworth.png", getUserName(), true);
		message.appendText(content);
		return message;
	}
	
	/**
	 * 添加系统消息，是html格式的消息，不按照Makedown格式编译
	 *
	 * @param content  内容
	 * @return ChatTextMessage
	 */
	public synchronized ChatTextMessage addSystemHtml(String content) {
		if (isDisposed()) {
			return null;
		}
		ChatTextMessage message = new ChatTextMessage(this, "icons/head/profesor_farsnworth.png", getUserName(), true);
		// With markdown off, the content is shown as HTML rather than compiled from markdown.
		message.setMarkdown(false);
		message.appendText(content);
		return message;
	}
	
	/**
	 * 用户发送消息
	 *
	 * @return ChatTextMessage
	 */
	public synchronized ChatTextMessage addUserContent(String userName, String content, boolean markdown) {
		if (isDisposed()) {
			return null;
		}
		// Uses the given userName, not getUserName().
		ChatTextMessage message = new ChatTextMessage(this, "icons/head/profesor_farsnworth.png", userName, true);
		message.setMarkdown(markdown);
		message.appendText(content);
		return message;
	}

	/**
	 * 添加聊天服务异常消息
	 * 
	 * @param error  ChatResponseError
	 * @return ChatTextMessage
	 */
	public synchronized ChatTextMessage addChatResponseError(ChatResponseError error) {
		if (isDisposed()) {
			return null;
		}
		ChatService chatService = error.getChatService();
		String icon = null;
		String userName = null; 
		// With no chat service there is no icon, and a fixed error label is used instead.
		if(chatService == null) {
			userName = "系统-错误";
		}else {
			icon = chatService.getIcon();
			userName = chatService.getLabel();
		}
		ChatTextMessage message = new ChatTextMessage(this, icon, userName, false);
		if(error.getId() != null) {
			message.appendText(error.getId() + ":" + error.getMessage());
		}else {
			message.appendText(error.getMessage());
		}
		return message;
	}

	private synchronized void clearRequestCache(ChatRequest request) {
		request.setData("__chat_text_message__", null);
	}

	/**
	 * 根据聊天响应的分片信息添加聊天的内容，同一个请求的分片追加到同一个ChatTextMessage中。
	 * 
	 * @param local 是否是本地用户的消息
	 * @param chatResponse 聊天响应的分片信息
	 * @return ChatTextMessage
	 */
	public synchronized ChatTextMessage addChatResponse(boolean local, ChatResponse chatResponse) {
		if (isDisposed()) {
			return null;
		}
		ChatRequest request = chatResponse.getRequest();
		String key = "__chat_text_message__" + uuid;
		// The first fragment of a request creates the message and stores it on the request; later
		// fragments find it and append. Example: three streamed chunks give one message, created
		// once, with appendResponse called three times. The synchronized method keeps two first
		// fragments from each creating a message.
		ChatTextMessage message = (ChatTextMessage) request.getData(key);
		if (message == null) {
			ChatService chatService = chatResponse.getChatService();
			String icon = chatService.getIcon(); 
			String userName = chatService.getLabel();
			message = new ChatTextMessage(this, icon, userName, local);
			request.setData(key, message);
		}
		message.appendResponse(chatResponse);
		return message;
	}
	
	/**
	 * 添加聊天消息
	 * @param local 是否是本地
	 * @param icon 图标
	 * @param userName 用户名
	 * @param content 内容
	 * @return ChatTextMessage
	 */
	public synchronized ChatTextMessage addChatResponse(boolean local, String icon, String userName, String content) {
		if (isDisposed()) {
			return null;
		}
		
		ChatTextMessage message = new ChatTextMessage(this, icon, userName, local);
		// Null content still creates an empty message.
		if(content != null) {
			message.appendText(content);
		}
		return message;
	}

	/**
	 * 添加图像创建响应结果
	 * 
	 * @param response 图像创建响应结果
	 * @return ChatImageMessage
	 */
	public synchronized ChatImageMessage addCreateImageResponse(CreateImageResponse response) {
		if (isDisposed()) {
			return null;
		}
		ImageService imageService = response.getImageService();
		String icon = imageService.getIcon();
		String userName = imageService.getLabel();

		ChatImageMessage message = new ChatImageMessage(this, icon, userName, false);
		// Raw image bytes are preferred; the URL is used only when there are no bytes.
		if(response.getImage() != null) {
			message.setImage(response.getImage());
		}else {
			message.setImage(response.getUrl());
		}
		return message;
	}

	/**
	 * 添加图像编辑响应结果
	 * 
	 * @param response 图像编辑响应结果
	 * @return ChatImageMessage
	 */
	public synchronized ChatImageMessage addEditImageResponse(EditImageResponse response) {
		if (isDisposed()) {
			return null;
		}
		ImageService imageService = response.getImageService();
		String icon = imageService.getIcon();
		String userName = imageService.getLabel();

		ChatImageMessage message = new ChatImageMessage(this, icon, userName, false);
		if(response.getImage() != null) {
			message.setImage(response.getImage());
		}else {
			message.setImage(response.getUrl());
		}
		return message;
	}

	/**
	 * 添加图像消息
	 * @param local 是否是本地
	 * @param icon 图标的路径
	 * @param userName 用户名称
	 * @param url 图片的地址
	 * @return ChatImageMessage
	 */
	public synchronized ChatImageMessage addImage(boolean local, String icon, String userName, final String url) {
		if (isDisposed()) {
			return null;
		}
		
		ChatImageMessage message = new ChatImageMessage(this, icon, userName, local);
		if(url != null) {
			message.setImage(url);
		}
		return message;
	}
	
	/**
	 * 添加图像消息
	 * @param local 是否是本地
	 * @param icon 图标的路径
	 * @param userName 用户名称
	 * @param image 图片图片的内容
	 * @return ChatImageMessage
	 */
	public synchronized ChatImageMessage addImage(boolean local, String icon, String userName, final byte[] image) {
		if (isDisposed()) {
			return null;
		}
		
		ChatImageMessage message = new ChatImageMessage(this, icon, userName, local);
		if(image != null) {
			message.setImage(image);
		}
		return message;
	}
	
	public void clearMessages() {
		if (isDisposed()) {
			return;
		}
		
		synchronized (htmlList) {
			// The held entries are dropped without calling their remove().
			chatTextContents.clear();
			if(loaded == false) {
				// Replayed in order, this empty replace wipes whatever the earlier queued appends
				// put into #chatBody.
				htmlList.add(new Html("#chatBody", "", "replace"));
			}else{
				// Success and failure both lead to resetContents.
				BrowserUtils.call(browser, "#chatBody", "empty", null, new BrowserCallback() {
					
					@Override
					public void evaluationSucceeded(Object result) {
						resetContents();
					}
					
					@Override
					public void evaluationFailed(Exception exception) {
						resetContents();
					}
				});	
			}	
		}
	}
	
	/**
	 * Calls reset() on each currently held entry under the list's lock.
	 */
	void resetContents() {
		synchronized (chatTextContents) {
			for(ChatTextContent content : chatTextContents) {
				content.reset();
			}
		}
	}
	
	public static Composite create(ActionContext actionContext){
		Thing self = (Thing) actionContext.get("self");
		ThingCompositeCreator cc = new ThingCompositeCreator(self, actionContext);
		
		// The browser is built from a fixed prototype thing through ThingCompositeCreator.
		Thing thing = World.getInstance().getThing("telbedor.swt.xwidgets.prototypes.ChatTextShell/@browser");
		cc.setCompositeThing(thing);
		Browser browser = (Browser) cc.create();
		
		ChatText chatText = new ChatText(browser, self, actionContext);
		// Stored as "chatText" in the new context's globals; onBrowserMessage looks up the same
		// name.
		cc.getNewActionContext().g().put("chatText", chatText);
		//监听页面加载
		browser.addProgressListener(chatText);
		browser.setUrl(TelbeDorUtils.getWebControlUrl(World.getInstance().getThing("telbedor.swt.xwidgets.prototypes.ChatWeb")));
		// Also published in the caller's globals under the thing's metadata name.
		actionContext.g().put(self.getMetadata().getName(), chatText);
		
		return browser;
	}

	@Override
	public void changed(ProgressEvent progressEvent) {
	}

	@Override
	public void completed(ProgressEvent progressEvent) {
		//监听控件加载成功
		synchronized (htmlList) {
			// While the page script is not ready, this reschedules itself every 200 ms as long as
			// the browser is alive and not disposed.
			if (!isPageJsReady()) {
				if (browser != null && !browser.isDisposed() && browser.getDisplay() != null) {
					browser.getDisplay().timerExec(200, () -> completed(progressEvent));
				}
				return;
			}
			// Entries whose type is not append, replace or script are skipped.
			for(Html html : htmlList) {
				if(html.type.equals("append")) {
					BrowserUtils.append(browser, html.selector, html.html, null);
				}else if(html.type.equals("replace")) {
					 BrowserUtils.html(browser, html.selector, html.html, null);
				}else if(html.type.equals("script")) {
					BrowserUtils.evaluate(browser, html.script);
				}
			}
			
			htmlList.clear();
			// Set only after the replay, so calls made under the same lock cannot overtake queued
			// entries; the scrollToBottom that follows goes straight to the page.
			loaded = true;
			scrollToBottom();
		}
		
		//执行加载完成之后的回调
		synchronized (afterLoadedList) {
			for(Runnable runnable : afterLoadedList) {
				try {
					runnable.run();
				}catch(Exception t) {
					Executor.warn(TAG, "Execute afterLoaded task exception", t);
				}
			}
			afterLoadedList.clear();
		}
	}
	
	/**
	 * <p>
	 * 判断页面的脚本已经加载完成.<br/>
	 * setHtmlContent 是页面内部脚本 <br/>
	 * @return true - ready, suggest to complete the load
	 */
	protected boolean isPageJsReady() {
		// Synchronous check with a 500 ms timeout; any exception, including a timeout, counts as
		// not ready.
		try {
			Object result = BrowserUtils.evaluateSync(browser,
					"return typeof window.setHtmlContent !== 'undefined'",
					500L, new ActionContext());
			return Boolean.TRUE.equals(result);
		} catch (Exception e) {
			return false;
		}
	}
	
	public void runAfterLoaded(Runnable runnable) {
		synchronized (afterLoadedList) {
			// Once loaded, the task runs at once on the calling thread; otherwise it waits for
			// completed().
			if(loaded) {
				if(runnable != null) {
					try {
						runnable.run();
					}catch(Exception t) {
						Executor.warn(TAG, "Execute afterLoaded task exception", t);
					}
				}
			}else {
				afterLoadedList.add(runnable);
			}
		}
	}
	
	/** 根据对象类型自动添加聊天内容 */
	public void addMessage(Object message) {
		// Dispatches by runtime type. A ChatResponse is always added as a remote message. From a
		// List, only ChatTextMessage items are re-added, each as a system message. Null and
		// unsupported types are only logged.
		if(message instanceof ChatResponse) {
			addChatResponse(false, (ChatResponse) message);
		}else if(message instanceof ChatResponseError) {
			addChatResponseError((ChatResponseError) message);
		}else if(message instanceof CreateImageResponse){
			addCreateImageResponse((CreateImageResponse) message);
		}else if(message instanceof EditImageResponse){
			addEditImageResponse((EditImageResponse) message);
		}else if(message instanceof ImageError){
			addImageResponseError((ImageError) message);
		}else if(message instanceof String) {
			addSystemMessage((String) message);
		}else if(message instanceof List) {
			for(Object obj : (List<?>) message) {
				if(obj instanceof ChatTextMessage) {
					addSystemMessage(((ChatTextMessage) obj).getContent());
				}
			}
		}else if(message instanceof Throwable) {
			addSystemMessage(ExceptionUtil.toString((Throwable) message));
		}else {
			Executor.warn(TAG, "can not add message, unsupported message: " + message);
		}
	}
	
	/**
	 * One queued page operation: append or replace of HTML at a selector, or a script, in which
	 * case selector and html stay null.
	 */
	static public class Html{
		String selector;
		String html;
		String script;
		String type;
		
		public Html(String selector, String html, String type) {
			this.selector = selector;
			this.html = html;
			this.type = type;
		}
		
		public Html(String selector,String html) {
			this(selector, html, "append");
		}
		
		public Html(String script) {
			this.script = script;
			this.type = "script";
		}
	}
	
	/**
	 * Clears scrolling on both success and failure, so a failed scroll does not block later ones.
	 */
	BrowserCallback scrollToBottomCallback = new BrowserCallback() {
		@Override
		public void evaluationFailed(Exception exception) {
			scrolling = false;
		}
		@Override
		public void evaluationSucceeded(Object result) {
			scrolling = false;
		}
	};
	
	public boolean isDisposed() {
		return browser == null || browser.isDisposed();
	}
	
	/**
	 * Static entry point for messages from the page; it reads "message" and "chatText" from the
	 * context and does nothing without a chat text or listener.
	 */
	public static void onBrowserMessage(ActionContext actionContext) {
		String message = (String) actionContext.getObject("message");
		ChatText chatText = (ChatText) actionContext.getObject("chatText");
		if(chatText != null && chatText.listener != null) {
			chatText.listener.onBrowserMessage(message);
		}
	}

}
