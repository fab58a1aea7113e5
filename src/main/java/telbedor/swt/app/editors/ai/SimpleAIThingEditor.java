/*
 * Provides an SWT editor that drives an AI agent over a tree of things: it shows the agent's
 * progress, lets the user confirm or correct generated content, chats about results and edits
 * per-thing task settings. The editor registers itself with an Agent as both listener and thing
 * selector, so the agent's callbacks update the chat console, tool items, status label and tree
 * colours, while its selection queries read the tree's check marks. Many widgets and shared values
 * live in the ActionContext under fixed keys such as "configThing", "availableTasks",
 * "settingComposite" and "modelComposite", which these methods read and write. init sets up the
 * result and chat handlers, setAgent binds an agent, and onOutlineCreated must run before
 * doSetContent because it creates switchUIListener. Most callbacks post widget changes through
 * Display.asyncExec, while the selector methods use syncExec so callers get the checked things
 * back.
 */
package telbedor.swt.app.editors.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;
import org.xmeta.annotation.ActionField;
import org.xmeta.util.ActionContainer;
import org.xmeta.util.UtilString;
import org.xml.sax.SAXParseException;

import telbedor.dataObject.DataObject;
import telbedor.dataObject.DataStore;
import telbedor.dataObject.data.tree.TreeModel;
import telbedor.dataObject.data.tree.TreeModelItem;
import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.AgentListener;
import telbedor.lang.ai.agent.AgentManager;
import telbedor.lang.ai.agent.AgentThingSelector;
import telbedor.lang.ai.agent.ChatAssistant;
import telbedor.lang.ai.agent.ChatContext;
import telbedor.lang.ai.agent.ChatTask;
import telbedor.lang.ai.agent.ChatTaskExecutor;
import telbedor.lang.ai.agent.assistant.ChatResultAssistant;
import telbedor.lang.ai.agent.assistant.EditAssistant;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.executor.Executor;
import telbedor.lang.security.SecurityUtils;
import telbedor.lang.util.JacksonFormator;
import telbedor.swt.app.editors.AbstractThingEditor;
import telbedor.swt.events.SwtListener;
import telbedor.swt.lang.executor.SwtExecutorService;
import telbedor.swt.util.MessageUtil;
import telbedor.swt.util.SwtTextUtils;
import telbedor.swt.util.TelbeDorTreeUtil;
import telbedor.swt.xwidgets.ChatText;
import telbedor.swt.xwidgets.ChatTextMessage;
import telbedor.swt.xwidgets.MonacoEditor;
import telbedor.swt.xwidgets.ai.AIThingPreviewer;

/**
 * Implements the agent's listener callbacks and its selector interface, which maps agent things to
 * the checked rows of thingTree.
 */
public class SimpleAIThingEditor extends AbstractThingEditor implements AgentListener, AgentThingSelector{
	/**
	 * Used as the tag for Executor.warn when resetting the context or parsing form JSON fails.
	 */
	private static final String TAG = SimpleAIThingEditor.class.getName();
	private static final Log log = LogFactory.getLog(SimpleAIThingEditor.class);
	@ActionField
	ActionContainer actions;
	
	@ActionField
	ChatText chatText;
	
	@ActionField
	Button updateConfirmButton;
	
	@ActionField
	ToolItem updateConfirmToolItem;
	
	@ActionField
	CTabItem consoleItem;
	
	@ActionField
	CTabFolder mainTabFolder;

	@ActionField
	CTabItem modelItem;
	
	@ActionField
	Composite EditorComposite;

	@ActionField
	ToolItem rootTaskToolItem;
	
	@ActionField
	ToolItem startToolItem;
	
	@ActionField
	ToolItem stopToolItem;
	
	@ActionField
	ToolItem breadthFirstToolItem;
	
	@ActionField
	ToolItem deepFirstToolItem;
	
	@ActionField
	ToolItem autoCorrectXMLToolItem;
	
	@ActionField
	ToolItem refreshToolItem;
	
	@ActionField
	ToolItem settingUIToolItem;
	
	@ActionField
	ToolItem runningUIToolItem;
	
	@ActionField
	ToolItem modelUIToolITem;
	
	@ActionField
	ToolItem agentToolItem;
	
	
	@ActionField
	ActionContainer thingEditor;
	
	@ActionField
	MonacoEditor resultMonacoEditor;
	
	@ActionField
	MonacoEditor requestMonacoEditor;
	
	@ActionField
	CTabItem chatResultItem;
	
	@ActionField
	Tree thingTree;
	
	@ActionField
	TreeModel thingTreeModel;
	
	@ActionField
	Image startImage;
	
	@ActionField
	Image stopImage;
	
	@ActionField
	Button correctXMLButton;
	
	@ActionField
	Button resultChatButton;
	
	@ActionField
	Button compressContextButton;
	
	@ActionField
	Object resultChatText;
	
	@ActionField
	Table promptsPreviewTable;
	
	@ActionField
	DataStore promptsPreviewDataStore;
	@ActionField
	Object promptPreviewText;
	
	@ActionField
	AIThingPreviewer previewer;
	
	@ActionField
	CCombo taskCombo;
	
	@ActionField
	Button selectChatServiceButton;
	
	@ActionField
	Label chatServiceText;
	
	@ActionField
	SwtExecutorService logService;
	
	@ActionField
	Combo chatTaskCombo;
	
	@ActionField
	Combo contextCombo;
	
	/**
	 * The agent being edited; setAgent replaces it, detaching this editor from the previous one
	 * first.
	 */
	Agent agent;
	
	@ActionField
	ActionContext actionContext;
	@ActionField
	Composite OutlineComposite;
	
	@ActionField
	Composite previewComposite;
	
	@ActionField
	Composite configComposite;
	
	@ActionField
	StackLayout editorStackLayout;
	
	@ActionField
	Button saveConfigButton;
	
	@ActionField
	Button saveModelButton;
	
	@ActionField
	Label assistantText;
	
	@ActionField
	Label roleProfileText;
	
	@ActionField
	CLabel statusLabel;
	
	
	/**
	 * Dirty flag returned by isDirty; setModified only changes it while saveConfigButton is
	 * enabled, and doSave clears it before calling a save listener.
	 */
	boolean modified;
	
	ThingTreeModelListener thingTreeModelListener;
	
	/**
	 * lastEditThing and lastResponse are recorded by beforeAutoUpdate each time the agent is about
	 * to apply a response.
	 */
	Thing lastEditThing;
	ChatResponse lastResponse;
	
	/**
	 * When true, beforeAutoUpdate returns false so generated content waits in resultMonacoEditor
	 * for updateConfirmButton; it mirrors updateConfirmToolItem, which init sets unselected, so
	 * updates start out automatic.
	 */
	boolean needUpdateConfirm;
	boolean needExecuteConfirm;
	/**
	 * Read by onException: when true, an exception caused by a SAXParseException triggers
	 * correctXMLListener; it is reset from the agent's auto-check flag in setAgent and by
	 * autoCorrectXMLToolItem.
	 */
	boolean autoCorrectXML = true; 
	boolean autoCreateRole = false;
	/**
	 * Follow-up chat assistant reused across result chats; start, correct and confirm actions set
	 * it to null so the next chat builds a new one from the current result text.
	 */
	ChatResultAssistant chatResultAssistant;
	/**
	 * Built in init and also invoked with a null event from onException, so its handler must never
	 * read the event.
	 */
	Listener correctXMLListener;
	/**
	 * Created in onOutlineCreated and called with a null event by doSetContent, so the outline
	 * must exist before content is set.
	 */
	Listener switchUIListener;
	/**
	 * The console message that consecutive onSystemContent chunks are appended to; chat start,
	 * stream, finish, error and exception callbacks set it to null so the next chunk opens a new
	 * message.
	 */
	ChatTextMessage systemMessage = null;
	/**
	 * Executors listed in chatTaskCombo after its first "Chat" entry, so combo index k corresponds
	 * to list index k - 1.
	 */
	List<Thing> chatTaskExecutors = new ArrayList<Thing>();
	
	public void init() {
		// Publishes the editor under "agentShell" so actions run with this context can reach it.
		this.actionContext.g().put("agentShell", this);
		
		promptsPreviewTable.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Each row's data is a DataObject; a null "content" is shown as an empty preview
				// rather than left at the previous row's text.
				DataObject data = (DataObject) event.item.getData();
				String content = data.getString("content");
				if(content != null){
					SwtTextUtils.setText(promptPreviewText, content);
				}else{
					SwtTextUtils.setText(promptPreviewText, "");
				}
			}
		});
		
		// Sends the text currently in the result editor back to the agent for XML correction,
		// using the agent's last assistant and an empty third argument.
		correctXMLListener =  new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!SecurityUtils.isEditThingPermitted(actionContext, true)) {
					return;
				}
				
				String text = resultMonacoEditor.getCode();
				if (text.trim().isEmpty()) {
					chatText.addSystemMessage(UtilString.getString("lang:d=XML为空。&en=XML is blank.", actionContext));
					mainTabFolder.setSelection(consoleItem);
					return;
				}
				
				// A blank result or an agent without a current thing stops here with a console
				// message instead of starting a correction.
				if(agent != null && agent.getCurrentThing() == null) {
					chatText.addSystemMessage(UtilString.getString("lang:d=当前生成节点为null。&en=Current generate node is null.", actionContext));
					mainTabFolder.setSelection(consoleItem);
					return;
				}
				
				chatResultAssistant = null;

				// Buttons are switched to the running state before the request so the user cannot
				// start a second run; onFinished or enableButtonsOnError restore them.
				startToolItem.setEnabled(false);
				stopToolItem.setEnabled(true);
				updateConfirmButton.setEnabled(false);
				correctXMLButton.setEnabled(false);
				
				if(agent != null) {
					agent.correctXML(agent.getLastAssistant() , text, "");
				}
				
				mainTabFolder.setSelection(consoleItem);
			}
		};
		// correctXMLButton starts selected because autoCorrectXML is initialised to true.
		correctXMLButton.setSelection(autoCorrectXML);
		correctXMLButton.addListener(SWT.Selection, correctXMLListener);
		
		updateConfirmToolItem.setSelection(false);
		needUpdateConfirm = updateConfirmToolItem.getSelection();
		updateConfirmToolItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				needUpdateConfirm = updateConfirmToolItem.getSelection();
			}
		});
		
		// With no agent bound yet the tool item starts unselected; setAgent later copies the
		// agent's own auto-check flag into it.
		autoCorrectXMLToolItem.setSelection(agent != null ? agent.isAutoCheck() : false);
		autoCorrectXMLToolItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				autoCorrectXML = autoCorrectXMLToolItem.getSelection();
				agent.setAutoCheck(autoCorrectXMLToolItem.getSelection());
					
				// Turning auto-check on while the agent is idle and has an assistant makes the
				// agent fire its finish event again with true.
				if(agent.isAutoCheck() && !agent.isExecuting() && agent.getAgentAssistant() != null) {
					agent.fireFinished(true);
				}
			}
		});
		
		// Applies the edited result to the agent by confirmUpdate; this is the manual path used
		// when needUpdateConfirm made beforeAutoUpdate return false.
		updateConfirmButton.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				if (!SecurityUtils.isEditThingPermitted(actionContext, true)) {
					return;
				}
				String text = resultMonacoEditor.getCode();
				if (text.trim().isEmpty()) {
					chatText.addSystemMessage(UtilString.getString("lang:d=结果为空。&en=Content is blank.", actionContext));
					mainTabFolder.setSelection(consoleItem);
					return;
				}
				
				chatResultAssistant = null;
				startToolItem.setEnabled(false);
				updateConfirmButton.setEnabled(false);
				correctXMLButton.setEnabled(false);
				resultChatButton.setEnabled(false);
				compressContextButton.setEnabled(false);
				try {
					// text is already known to be non-blank here, so the else branch never runs
					// in practice. It only re-enables start.
					if(!text.isEmpty()){
						agent.confirmUpdate(text);
						mainTabFolder.setSelection(consoleItem);
					}else{
						startToolItem.setEnabled(true);
					}
				}catch (Exception e) {
					// A failing confirmUpdate would leave every action disabled, so all buttons
					// are re-enabled and the throwable is shown in the console.
					startToolItem.setEnabled(true);
					updateConfirmButton.setEnabled(true);
					correctXMLButton.setEnabled(true);
					resultChatButton.setEnabled(true);
					compressContextButton.setEnabled(true);
					chatText.addThrowable(e);
					mainTabFolder.setSelection(consoleItem);
				}
			}
		});
		
		// Sends a follow-up chat about the result, or starts a prompt-driven task when
		// chatTaskCombo selects something other than its first "Chat" entry.
		resultChatButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!SecurityUtils.isEditThingPermitted(actionContext, true)) {
					return;
				}
				String resultText = resultMonacoEditor.getCode().trim();
				String request = SwtTextUtils.getText(resultChatText);
				ChatRequest chatRequest = new ChatRequest();
				
				// Index 0 of contextCombo is "Last Task": the agent's last messages are reused,
				// the current result is appended as the assistant reply only when there was a last
				// assistant, earlier messages exist and the result is non-blank, then the new
				// request is added as the user message.
				if(contextCombo.getSelectionIndex() == 0) {
					List<ChatMessage> messageList = agent.getLastChatMessages();
					if(messageList == null) {
						messageList = new ArrayList<ChatMessage>();
					}
					if(agent.getLastAssistant() != null && !messageList.isEmpty() && !resultText.trim().isEmpty()) {
						messageList.add(ChatMessage.newAssistantMessage(resultText));
					}
					messageList.add(ChatMessage.newUserMessage(request));
					chatRequest.setMessages(messageList);
				}else {
					// Any other entry names a saved chat context; its system message, if any,
					// comes first, then its message list, then the new user message. An unknown
					// name yields a request holding only the user message.
					ChatContext chatContext = agent.getChatContext(contextCombo.getText());
					if(chatContext != null) {
						if(chatContext.getSystemMessage() != null) {
							chatRequest.addMessage(chatContext.getSystemMessage());
						}
						
						chatRequest.addMessages(chatContext.getMessageList());
					}
					chatRequest.addMessage(ChatMessage.newUserMessage(request));
				}
				
				chatText.addSystemMessage(request);
				SwtTextUtils.setText(resultChatText, "");
				// Example: with chatTaskCombo at index 2 the executor is chatTaskExecutors.get(1);
				// its "promptName" attribute names where the request is stored and its
				// "generateType" is copied onto the edit thing, which is flagged with
				// ai_needGenerate.
				if(chatTaskCombo.getSelectionIndex() > 0) {
					Thing executor = chatTaskExecutors.get(chatTaskCombo.getSelectionIndex() - 1);
					String attributeName = executor.getStringBlankAsNull("promptName");
					Thing editThing = agent.getEditThing();
					editThing.put("ai_needGenerate", "true");
					editThing.put("ai_generateType", executor.getStringBlankAsNull("generateType"));
					// The combo is reset to "Chat" so the next send is an ordinary chat unless a
					// task is picked again.
					chatTaskCombo.select(0);
					
					// With an existing result the decision is handed to the chatStartTaskConfirm
					// action along with all values; without one the request is saved into the
					// prompt attribute and the agent runs straight away.
					if(!resultText.isEmpty()) {
						actions.doAction("chatStartTaskConfirm", actionContext, 
								new Object[] {"editThing", editThing, "request", request, "resultText", resultText, "agent", agent, "attributeName", attributeName});
					}else {
						editThing.put(attributeName, request);
						editThing.save();
						agent.execute();
					}
				}else {
					if(request.trim().isEmpty()) {
						MessageUtil.showMessage(contextCombo.getShell(), UtilString.getString("lang:d=请先输入发发送的内容。&en=Please input text.", actionContext));
						return;
					}
					
					// The same assistant is kept across follow-ups, but its message list is
					// replaced by this request's messages every time.
					if(chatResultAssistant == null) {
						chatResultAssistant = new ChatResultAssistant(agent, resultText, actionContext);
					}
					
					chatResultAssistant.setChatMessageList(chatRequest.getMessages());
					// Links the chat assistant to the agent's previous assistant and task executor
					// unless it already is the last assistant.
					if(agent.getLastAssistant() != chatResultAssistant) {
						chatResultAssistant.setLastChatAssistant(agent.getLastAssistant(), agent.getChatTaskExecutor());
					}
					chatResultAssistant.chat(chatRequest);
				}
				
			}
		});
		
		Listener modeListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!SecurityUtils.isEditThingPermitted(actionContext, true)) {
					return;
				}
				// 0 = breadth first, 1 = deep first
				if(breadthFirstToolItem.getSelection()) {
					agent.setMode((byte) 0);
				}else {
					agent.setMode((byte) 1);
				}
			}
		};
		breadthFirstToolItem.addListener(SWT.Selection, modeListener);
		deepFirstToolItem.addListener(SWT.Selection, modeListener);
		
		// Removing the editor from the agent when the editor composite is disposed stops later
		// callbacks from touching disposed widgets.
		EditorComposite.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				agent.removeListener(SimpleAIThingEditor.this);
			}
		});
		
		// Deferred through asyncExec so the tree colours are applied after the current UI work has
		// run.
		EditorComposite.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				updateTreeStatus();
			}
		});
		
		refreshToolItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					if (!SecurityUtils.isEditThingPermitted(actionContext, true)) {
						return;
					}
					// Clearing the agent context also changes which chat contexts exist, so both
					// combos are rebuilt afterwards.
					agent.clearContext();
					
					initChatExecutors();
					MessageUtil.showMessage(thingTree.getShell(), UtilString.getString("lang:d=Agent已重置。&en=Agent has reset.", actionContext));
				}catch (Exception e) {
					Executor.warn(TAG, "reset context exception", e);
				}
			}
		});
		
		taskCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				setModified(true);
				List<Thing> availableTasks = (List<Thing>) actionContext.getObject("availableTasks");
				if(availableTasks != null) {
					// Item 0 of taskCombo is "NA", so the task index is one less; e.g. selection 3
					// picks availableTasks.get(2). "NA", a missing list or an index outside the
					// list all fall through and clear the task.
					int index = taskCombo.getSelectionIndex() -1;
					if(index > -1 && index < availableTasks.size()) {
						actionContext.g().put("configTask", availableTasks.get(index));
						setChatTaskExecutorThing((Thing) actionContext.getObject("configThing"), availableTasks.get(index));
						return;
					}
				}
				
				actionContext.g().put("configTask", null);
				setChatTaskExecutorThing((Thing) actionContext.getObject("configThing"), null);
			}
		});
		
		selectChatServiceButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The chat service selector dialog gets the parent shell, the agent and this
				// editor in a fresh context, so it can change the service and refresh the label.
				ActionContext ac = new ActionContext();
				ac.put("parent", selectChatServiceButton.getShell());
				ac.put("agent", agent);
				ac.put("editor", SimpleAIThingEditor.this);
				Thing prototype = World.getInstance().getThing("telbedor.swt.app.editors.ai.prototypes.ChatServiceSelector");
				Shell dialog = (Shell) prototype.doAction("create", ac);
				dialog.setVisible(true);
			}
		});
		
		initChatServiceLabel();
		
	}
	
	/**
	 * Refreshes the first selected row's thing, if a row is selected, and reloads the model on the
	 * UI thread.
	 */
	public void refresh() {
		if(!this.thingTree.isDisposed()) {
			this.thingTree.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if(thingTree.getSelectionCount() > 0) {
						// Only the first selected row is refreshed; the model is reloaded in
						// either case.
						Thing thing = (Thing) ((TreeModelItem) thingTree.getSelection()[0].getData()).getSource();
						thing.doAction("refresh", actionContext);
					}
					thingTreeModel.reload();
				}
			});
		}
	}
	
	public ChatResultAssistant getChatResultAssistant() {
		return chatResultAssistant;
	}
	
	/**
	 * Rebuilds both chat combos for the current edit thing; only executors with a "promptName"
	 * value are offered, because the result chat stores the request in that attribute.
	 */
	public void initChatExecutors() {
		chatTaskExecutors.clear();
		chatTaskCombo.removeAll();
		chatTaskCombo.add(UtilString.getString("lang:d=聊天&en=Chat", actionContext));
		for(Thing thing : agent.getAvailableChatTaskExecutors(agent.getEditThing())) {
			if(thing.valueExists("promptName")) {
				chatTaskExecutors.add(thing);
				chatTaskCombo.add(thing.getMetadata().getLabel());
			}
		}
		
		// Both combos are set to their first entry, "Chat" and "Last Task", which the result chat
		// handler treats as the defaults.
		chatTaskCombo.select(0);
		
		contextCombo.removeAll();
		contextCombo.add(UtilString.getString("lang:d=上次任务&en=Last Task", actionContext));
		for(String contextName : agent.getChatContextNames()) {
			contextCombo.add(contextName);
		}
		contextCombo.select(0);
	}
	
	public void initChatServiceLabel() {
		// Without an agent the label is left as it is; with no chat service thing the label reads
		// "Auto".
		if (agent == null) {
			return;
		}
		
		Thing chatServiceThing = this.agent.getChatServiceThing();
		if (chatServiceThing == null) {
			this.chatServiceText.setText(UtilString.getString("lang:d=自动&en=Auto", actionContext));
		} else {
			this.chatServiceText.setText(chatServiceThing.getMetadata().getLabel());
		}
	}
	
	/**
	 * Binds a new agent: detaches the old one, clears the console and tree listener, mirrors the
	 * agent's flags into the tool items, then sets button state, labels and context values from
	 * it.
	 */
	public void setAgent(Agent agent){
		if(this.agent != null){
			this.agent.removeListener(this);
		}
		
		this.chatText.clearMessages();
		
		if(this.thingTreeModelListener != null){
			if(this.thingTreeModel != null){
				this.thingTreeModel.removeListener(this.thingTreeModelListener);
			}
			this.thingTreeModelListener = null;
		}
		
		// Automatic role creation is always switched off on the agent before its value is copied
		// into autoCreateRole.
		agent.setAutoCreateRole(false);
		this.autoCreateRole = agent.isAutoCreateRole();
		this.autoCorrectXML = agent.isAutoCheck();
		// Mode 0 selects the breadth-first item and any other mode selects deep-first, so exactly
		// one of the two is selected.
		this.breadthFirstToolItem.setSelection(agent.getMode() == 0);
		this.deepFirstToolItem.setSelection(agent.getMode() != 0);
		this.autoCorrectXMLToolItem.setSelection(this.autoCorrectXML);
		this.agent = agent;
		this.agent.addListener(this);
		this.agent.setAgentThingSelector(this);
		
		// While the agent is running all result actions stay disabled; when idle only chat and
		// context compression are enabled, since there is no pending result to confirm or correct
		// yet.
		if(agent.isExecuting()){
			updateConfirmButton.setEnabled(false);
			correctXMLButton.setEnabled(false);
			resultChatButton.setEnabled(false);
			compressContextButton.setEnabled(false);
			if(stopToolItem != null && !stopToolItem.isDisposed()) {
				startToolItem.setEnabled(false);
				stopToolItem.setEnabled(true);
			}
			
		}else {
			updateConfirmButton.setEnabled(false);
			correctXMLButton.setEnabled(false);
			resultChatButton.setEnabled(true);
			compressContextButton.setEnabled(true);
			if(stopToolItem != null && !stopToolItem.isDisposed()) {
				startToolItem.setEnabled(true);
				stopToolItem.setEnabled(false);
			}
		}
		
		// Publishes the edit thing and agent under "currentThing" and "agent" for actions sharing
		// this context.
		this.actionContext.g().put("currentThing", agent.getEditThing());
		this.actionContext.g().put("agent", agent);
		if(this.thingTreeModel != null){
			this.thingTreeModel.removeListener(this.thingTreeModelListener);
			// A new tree listener is made for the new agent; without the reload and status update
			// the tree would keep the previous agent's rows and colours.
			this.thingTreeModelListener = new ThingTreeModelListener(agent, thingTree);
			this.thingTreeModel.addListener(this.thingTreeModelListener);
			this.thingTreeModel.reload();
			
			this.updateTreeStatus();
		}
		
		if(agent.getAgentAssistant() != null){
			this.assistantText.setText(agent.getAgentAssistant().getMetadata().getLabel());
		}else{
			this.assistantText.setText("NA");
		}
		
		if(agent.getRoleProfile() != null) {
			this.roleProfileText.setText(agent.getRoleProfile().getThing().getMetadata().getLabel());
		}else {
			this.roleProfileText.setText("NA");
		}
		
		DataStore feedbakDataStore = (DataStore) this.actionContext.getObject("feedbakDataStore");
		if(feedbakDataStore != null){
			feedbakDataStore.reload();
		}
		
		// Shows the chat service's path here, or "NA", whereas initChatServiceLabel shows its
		// label or "Auto".
		Thing chatServiceThing = agent.getChatServiceThing();
		if(chatServiceThing != null) {
			this.chatServiceText.setText(chatServiceThing.getMetadata().getPath());
		}else {
			this.chatServiceText.setText("NA");
		}
		
		// Runs last because it reads the agent that was just assigned.
		initChatExecutors();
	}
	
	void updateControlStatus() {
		
		
	}
	
	public Agent getAgent(){
		return agent;
	}

	@Override
	public void onSetCurrentThing(Agent agent, final Thing thing) {
		// The status label is rebuilt before logging so it names the new current thing's task
		// path.
		updateStatusLabel();
		
		logService.info("Agent", "current thing is " + thing.getMetadata().getLabel());
		
		updateTreeStatus();
	}

	@Override
	public void onChatStart(Agent agent, final Thing currentThing, final ChatRequest request) {
		updateStatusLabel();
		
		if(currentThing != null) {
			logService.info("Agent", "on chat start " + currentThing.getMetadata().getLabel());
		}else {
			logService.info("Agent", "on chat start");
		}
		
		
		// A new chat starts a new system message in the console instead of appending to the
		// previous one.
		systemMessage = null;
		
		if (request != null) {
			this.mainTabFolder.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					// Each message is rendered as "role=<role>", a newline, its content and a
					// blank line; e.g. one user message "hi" becomes "role=user\nhi\n\n".
					StringBuilder sb = new StringBuilder();
					for (ChatMessage message : request.getMessages()) {
						sb.append("role=").append(message.getRole()).append("\n").append(message.getContent());
						sb.append("\n\n");
					}

					requestMonacoEditor.setCode(sb.toString(), "txt");
					updateConfirmButton.setEnabled(false);
					correctXMLButton.setEnabled(false);
					resultChatButton.setEnabled(false);
					compressContextButton.setEnabled(false);
					startToolItem.setEnabled(false);
					stopToolItem.setEnabled(true);
				}
			});
		}
		
		updateTreeStatus();
	}
	
	public void onExecuting(Agent agent, Thing currentThing) {
		logService.info("Agent", "ont executing " + (currentThing != null ? currentThing.getMetadata().getLabel() : ""));
		stopToolItem.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				startToolItem.setEnabled(false);
				updateConfirmButton.setEnabled(false);
				correctXMLButton.setEnabled(false);
				resultChatButton.setEnabled(false);
				compressContextButton.setEnabled(false);
			}
		});
	}
	
	public boolean onExecuted(Agent agent, Thing thing, Object result) {
		logService.info("Agent", "on executed " + thing.getMetadata().getLabel());
		return true;
	}
	
	@Override
	public void onChatFinished(Agent agent, final Thing currentThing, final ChatResponse response) {
		systemMessage = null;
	}
	
	@Override
	public void onChatStreamResult(Agent agent, final Thing currentThing, final ChatResponse response) {
		systemMessage = null;
		chatText.addChatResponse(false, response);
	}
	
	@Override
	public boolean onToolCalls(Agent agent, ChatRequest request, ChatResponse response) {
		// Links the request to its console message so tool-call UI is created there; an existing
		// factory on the request is kept.
		ChatTextMessage message = chatText.getChatTextMessage(request);
		if(message != null) {
			if(request.getUiComponentFactory() == null) {
				request.setUiComponentFactory(message);
			}
			
			// Tool names come from the first choice only and are joined by ", "; e.g. calls to a
			// and b show "Call tools: a, b". The method returns true in every case.
			List<ToolCall> toolCalls = response.getChoices().get(0).getToolCalls();
			if(toolCalls != null) {
				StringBuilder sb = new StringBuilder(UtilString.getString("lang:d=调用工具：&en=Call tools: ", actionContext));
				for(int i=0; i < toolCalls.size(); i++) {
					ToolCall toolCall = toolCalls.get(i);
					sb.append(toolCall.getFunction().getName());
					if(i < (toolCalls.size() - 1)) {
						sb.append(", ");
					}
				}
				message.setToolText(sb.toString());
			}
		}
		
		return true;
	}
	
	/**
	 * Errors and exceptions all clear the current system message, show the problem in the console
	 * and restore the idle button state.
	 */
	public void onChatError(Agent agent, Thing currentThing, ChatResponseError error){
		logService.info("Agent", "ont chat error: " + error);
		systemMessage = null;
		chatText.addChatResponseError(error);
		enableButtonsOnError();
	}
	
	public void onChatException(Agent agent, Thing currentThing, Throwable e){
		logService.info("Agent", "on chat exception " + e.getMessage());
		systemMessage = null;
		chatText.addThrowable(e);
		enableButtonsOnError();
	}
	
	public void onException(Agent agent, Throwable e) {
		logService.info("Agent", "on exception " + e.getMessage());
		systemMessage = null;
		chatText.addThrowable(e);
		enableButtonsOnError();
		
		// An XML parse failure with auto-correction on schedules the correct-XML handler, which
		// resends the result editor's text for correction.
		if(e.getCause() instanceof SAXParseException && autoCorrectXML) {
			correctXMLButton.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					correctXMLListener.handleEvent(null);
				}
			});
		}
	
	}
	
	/**
	 * Restores the idle state: start and all result actions enabled, stop disabled.
	 */
	void enableButtonsOnError() {
		this.stopToolItem.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				startToolItem.setEnabled(true);
				stopToolItem.setEnabled(false);
				updateConfirmButton.setEnabled(true);
				correctXMLButton.setEnabled(true);
				resultChatButton.setEnabled(true);
				compressContextButton.setEnabled(true);
			}
		});
	}

	@Override
	public void onFinished(Agent agent) {
		logService.info("Agent", "agent all task finished");
		// Besides restoring the buttons, the tree colours are recomputed because generation flags
		// and the current thing change during a run.
		this.stopToolItem.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				startToolItem.setEnabled(true);
				stopToolItem.setEnabled(false);
				updateConfirmButton.setEnabled(true);
				correctXMLButton.setEnabled(true);
				resultChatButton.setEnabled(true);
				compressContextButton.setEnabled(true);
				updateTreeStatus();
			}
		});
	}
	
	@Override
	public void onAssistantChanged(Agent agent, ChatAssistant chatAssistant) {
		updateStatusLabel();
	}

	@Override
	public void onAssistantThingChanged(Agent agent, Thing assistant) {
		if(this.assistantText != null && !this.assistantText.isDisposed()) {
			this.assistantText.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					assistantText.setText(assistant.getMetadata().getLabel());
				}
			});
		}
	}

	@Override
	public void onSystemContent(Agent agent, String content) {
		// Consecutive system chunks are appended to one message until another callback resets
		// systemMessage; e.g. "Loading" then "..." show as one "Loading..." entry.
		if(systemMessage == null) {
			systemMessage = chatText.addSystemMessage(content);
		}else {
			systemMessage.appendText(content);
		}
	}

	@Override
	public boolean beforeAutoUpdate(Agent agent, Thing currentThing, ChatResponse response) {
		logService.info("Agent", "before auto update " + (currentThing != null ? currentThing.getMetadata().getLabel() : ""));
		// Returning false tells the agent not to apply the response itself; the content is then
		// left in resultMonacoEditor and the setting view and result tab are shown for review and
		// confirmation.
		boolean auto = !needUpdateConfirm;
		lastEditThing = currentThing;
		lastResponse = response;
		if(!auto){
			stopToolItem.getDisplay().asyncExec(new Runnable(){
				@Override
				public void run() {
					resultMonacoEditor.setCode(response.getContent());
					
					startToolItem.setEnabled(true);
					updateConfirmButton.setEnabled(true);
					correctXMLButton.setEnabled(true);
					resultChatButton.setEnabled(true);
					compressContextButton.setEnabled(true);
					
					mainTabFolder.setSelection(chatResultItem);
					settingUIToolItem.setSelection(true);
					editorStackLayout.topControl = (Control) actionContext.getObject("settingComposite");
					EditorComposite.layout();
				}
			});
		}else{
			// In automatic mode the content is still copied into the result editor for viewing,
			// with null shown as an empty editor.
			String content = response.getContent();
			stopToolItem.getDisplay().asyncExec(new Runnable(){
				@Override
				public void run() {
					resultMonacoEditor.setCode(content == null ? "" : content);
				}
			});
		}
		
		return auto;
	}

	@Override
	public boolean beforeAutoExecute(Agent agent, Thing currentThing) {
		logService.info("Agent", "before execute " + currentThing.getMetadata().getLabel());
		return true;
	}

	@Override
	public void onUpdated(Agent agent, final Thing currentThing, final ChatResponse response, final String beforeUpdateContent) {
		logService.info("Agent", currentThing.getMetadata().getLabel() + " updated on chat response");
		// Without a previewer no refresh is posted; otherwise the updated thing's row and the
		// preview are redrawn on the UI thread.
		if(previewer != null) {
			EditorComposite.getDisplay().asyncExec(new Runnable() {
				public void run() {
					try {
						updateItem(currentThing);
						previewer.refresh();
					}catch (Exception e) {
					}
				}
			});
		}
	}
	
	/**
	 * Builds "assistant -> config -> task" with "NA" for missing parts; e.g. an assistant labelled
	 * A with executor config B and no current task yields "A -> B". The text is computed on the
	 * calling thread and only set on the UI thread.
	 */
	private void updateStatusLabel() {
		String label = "";
		if(agent.getLastAssistant() != null) {
			label = agent.getLastAssistant().getLabel();
		}else {
			label = "NA";
		}
		
		if(agent.getChatTaskExecutor() != null) {
			ChatTaskExecutor executor = agent.getChatTaskExecutor();
			label = label + " -> " + (executor.getConfigThing() != null ? executor.getConfigThing().getMetadata().getLabel() : "NA");
			
			ChatTask chatTask = executor.getCurrentTask();
			if(chatTask != null) {
				label = label + " -> " + (chatTask.getThing() != null ? chatTask.getThing().getMetadata().getLabel() : "NA");
			}
		}
		
		final String finalLabel = label;
		statusLabel.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				statusLabel.setText(finalLabel);
				statusLabel.getParent().layout();
			}
		});
	}

	@Override
	public void onStartExecutor(Agent agent, final ChatTaskExecutor chatTaskExecutor) {
		updateStatusLabel();
		
		logService.info("Agent","start chat task executor: " + chatTaskExecutor.getThing().getMetadata().getLabel());
	}

	@Override
	public void onStartChatTask(Agent agent, ChatTaskExecutor chatTaskExecutor, ChatTask chatTask) {
		updateStatusLabel();
		
		logService.info("Agent", "start chat task: " + chatTaskExecutor.getThing().getMetadata().getLabel() + " -> " + chatTask.getName());
	}
	
	/**
	 * The worker thread only posts the work; the tree walk itself runs through asyncExec on the
	 * display thread, starting from every top-level row.
	 */
	public void updateTreeStatus(){
		if(this.thingTree != null && !thingTree.isDisposed()){
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						thingTree.getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								for(TreeItem item : thingTree.getItems()){
									TreeModelItem treeModelItem = (TreeModelItem) item.getData();
									Thing thing = (Thing) treeModelItem.getSource();
									updateTreeItemStatus(item, thing);
								}
							}
						});
					}catch (Exception e) {
					}
				}
			}).start();
			
		}
	}
	
	public void modifyStructure(String requirement) {
		// The edit assistant becomes the agent's last assistant before the request is sent, so
		// later corrections and follow-up chats use it.
		EditAssistant assistant = new EditAssistant(agent, agent.getEditThing(), agent.getActionContext());
		ChatRequest request = assistant.createChatRequest(requirement);
		agent.setLastAssistant(assistant);
		agent.request(assistant, request, null);
	}
	
	/**
	 * Sets a row's check mark from the agent's selected things and its background from generation
	 * status, then repeats for every descendant row.
	 */
	public void updateTreeItemStatus(TreeItem item, Thing thing){
		item.setExpanded(true);
		if(agent.getSelectThings().contains(thing)){
			item.setChecked(true);
		}else{
			item.setChecked(false);
		}
		
		// The row's first background is stored under this key once, so it can be restored when a
		// thing no longer needs generating and has no colour of its own.
		String key = "__old_background__";
		Color oldBackground = (Color) item.getData(key);
		if(oldBackground == null){
			oldBackground = item.getBackground();
			item.setData(key, oldBackground);
		}
		
		// Green marks the current thing when it still needs generating, cyan any other thing
		// needing generation; otherwise the thing's configured colour or the stored background is
		// used.
		if(thing == agent.getCurrentThing() && agent.isNeedGenerate(thing)){
			item.setBackground(item.getDisplay().getSystemColor(SWT.COLOR_GREEN));
		}else if(agent.isNeedGenerate(thing)){
			item.setBackground(item.getDisplay().getSystemColor(SWT.COLOR_CYAN));
		}else{
			Color color = TelbeDorTreeUtil.getColor(thing, thingTree, this.actionContext);
			if(color != null) {
				item.setBackground(color);
			}else {
				item.setBackground(oldBackground);
			}
		}
		
		for(TreeItem childItem : item.getItems()){
			TreeModelItem treeModelItem = (TreeModelItem) childItem.getData();
			Thing childThing = (Thing) treeModelItem.getSource();
			updateTreeItemStatus(childItem, childThing);
		}
	}

	public void doSetContent(Thing thing) {
		// The previewer is always pointed at the thing, but the agent is only rebound and the view
		// switched when the thing maps to a different agent.
		Agent agent = AgentManager.getAgent(thing);
		previewer.setAgent(agent);
		previewer.setPreviewThing(thing);
		
		if(agent == this.agent){
			return;
		}
		
		setAgent(agent);
		this.thing = thing;
		
		// Forces the running view; switchUIListener picks the view from the selected tool item, so
		// the other two are deselected first.
		if(runningUIToolItem != null && !runningUIToolItem.isDisposed() && !runningUIToolItem.getSelection()) {
			runningUIToolItem.setSelection(true);
			settingUIToolItem.setSelection(false);
			modelUIToolITem.setSelection(false);
			this.switchUIListener.handleEvent(null);
		}
		
		updateStatusLabel();
	}
	
	public String getEditorIDPrefix() {
		return "";
	}

	public void doSave() {
		if (!SecurityUtils.isEditThingPermitted(actionContext, true)) {
			return;
		}
		// Saves whichever editor view is on top by calling the listener stored under
		// "saveConfigButtonSelection" or "saveModelButtonSelection" with a null event; the running
		// view saves nothing.
		if(editorStackLayout.topControl == actionContext.getObject("settingComposite")) {
			if(this.saveConfigButton.isEnabled()) {
				modified = false;
				Listener listener = (Listener) actionContext.getObject("saveConfigButtonSelection");
				listener.handleEvent(null);
			}
		}else if(editorStackLayout.topControl == actionContext.getObject("modelComposite")) {
			if(this.saveModelButton.isEnabled()) {
				modified = false;
				Listener listener = (Listener) actionContext.getObject("saveModelButtonSelection");
				listener.handleEvent(null);
			}
		}
	}

	public void doDispose() {
		
	}

	public boolean isDirty() {
		return modified;
	}
	
	public void setModified(boolean modified) {
		// saveConfigButton is enabled by setChatTaskExecutorThing, so changes before any thing is
		// selected do not mark the editor dirty.
		if(this.saveConfigButton.isEnabled()) {
			this.modified = modified;
			editor.fireStateChanged();
		}
		
	}

	@Override
	public void onActive() {
		
	}

	@Override
	public void onUnActive() {
		
	}

	@Override
	public Object getOutline() {
		return this.OutlineComposite;
	}

	public void onOutlineCreated() {
		if(this.agent != null) {
			if(agent.isExecuting()) {
				this.startToolItem.setEnabled(false);
				this.stopToolItem.setEnabled(true);
			}else {
				this.startToolItem.setEnabled(true);
				this.stopToolItem.setEnabled(false);
			}
		}
		
		// Switches the stacked editor view; a dirty editor is saved first and the tree selection
		// handler re-run so forms show saved values.
		switchUIListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if(isDirty()) {
					doSave();
					SwtListener thingTreeSelection = (SwtListener) actionContext.getObject("thingTreeSelection");
					thingTreeSelection.handleEvent(null);
				}
				
				if(settingUIToolItem.getSelection()) {
					// Setting and model views need a selected thing, so the first top-level row is
					// selected and its selection handler run when nothing is selected.
					if(thingTree.getSelectionCount() == 0) {
						thingTree.setSelection(thingTree.getItems()[0]);
						SwtListener thingTreeSelection = (SwtListener) actionContext.getObject("thingTreeSelection");
						thingTreeSelection.handleEvent(null);
					}
					
					mainTabFolder.setSelection(0); 
					editorStackLayout.topControl = (Control) actionContext.getObject("settingComposite");
					EditorComposite.layout();
				}else if(runningUIToolItem.getSelection()) {
					editorStackLayout.topControl = previewComposite;
					EditorComposite.layout();
				}else if(modelUIToolITem.getSelection()) {
					if(thingTree.getSelectionCount() == 0) {
						thingTree.setSelection(thingTree.getItems()[0]);
						SwtListener thingTreeSelection = (SwtListener) actionContext.getObject("thingTreeSelection");
						thingTreeSelection.handleEvent(null);
					}
					
					editorStackLayout.topControl = (Control) actionContext.getObject("modelComposite");
					EditorComposite.layout();
				}
			}
		};
		runningUIToolItem.setSelection(true);
		this.settingUIToolItem.addListener(SWT.Selection, switchUIListener);
		this.runningUIToolItem.addListener(SWT.Selection, switchUIListener);
		this.modelUIToolITem.addListener(SWT.Selection, switchUIListener);
		
		
		rootTaskToolItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				ActionContext ac = new ActionContext();
				ac.put("parent", rootTaskToolItem.getParent().getShell());
				ac.put("agent", agent);
				ac.put("agentShell", SimpleAIThingEditor.this);
				// The root task editor is given the first top-level tree row as its configuration
				// item.
				ac.put("configTreeItem", thingTree.getItems()[0]);
				Thing thing = World.getInstance().getThing("telbedor.swt.app.editors.ai.prototypes.AIRootTaskEditor");
				Shell dialog = (Shell) thing.doAction("create", ac);
				dialog.setVisible(true);
			}
			
		});
		
		startToolItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!SecurityUtils.isEditThingPermitted(actionContext, true)) {
					return;
				}
				
				chatResultAssistant = null;

				startToolItem.setEnabled(false);
				stopToolItem.setEnabled(true);
				updateConfirmButton.setEnabled(false);
				correctXMLButton.setEnabled(false);
				
				if(agent != null) {
					// agent.execute is posted through asyncExec so the button handler finishes and
					// the console tab is shown first.
					startToolItem.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							agent.execute();
						}
					});
				}
				
				mainTabFolder.setSelection(consoleItem);
			}
		});
		
		stopToolItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!SecurityUtils.isEditThingPermitted(actionContext, true)) {
					return;
				}
				agent.stopChatRequest();
			}
		});
		
		agentToolItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				ActionContext ac = new ActionContext();
				ac.put("parent", agentToolItem.getParent().getShell());
				Thing thing = World.getInstance().getThing("telbedor.swt.app.editors.ai.prototypes.AgentHelpShell");
				Shell dialog = (Shell) thing.doAction("create", ac);
				dialog.setVisible(true);
			}
		});
		
		
		
		// setAgent may already have created the tree listener; one is only created here when none
		// exists.
		if(thingTreeModelListener == null){
			thingTreeModelListener = new ThingTreeModelListener(agent, thingTree);
		}
		this.thingTreeModel.addListener(this.thingTreeModelListener);
		this.updateTreeStatus();
	}
	
	public void startTask() {
		if(!SecurityUtils.isEditThingPermitted(actionContext, true)) {
			return;
		}
		
		// Unlike the start button, calls made while the agent is running are ignored.
		if(this.agent.isExecuting()) {
			return;
		}
		
		chatResultAssistant = null;
		stopToolItem.setEnabled(true);
		updateConfirmButton.setEnabled(false);
		correctXMLButton.setEnabled(false);
		if(agent != null) {
			agent.execute();
		}
		mainTabFolder.setSelection(consoleItem);
	}
	
	/**
	 * Loads the configuration form for a thing and its selected task, then binds the model form to
	 * the thing; a null task shows a blank form.
	 */
	public void setChatTaskExecutorThing(Thing editThing, Thing task) {
		Thing configForm = (Thing) actionContext.getObject("configForm");
		actionContext.g().put("currentTaskThing", task);
		StackLayout configStackLayout = (StackLayout) actionContext.getObject("configStackLayout");
		Composite configMainComposite = (Composite) actionContext.getObject("configMainComposite");
		Thing formThing = null;
		if(task == null) {
			formThing = world.getThing("telbedor.swt.app.editors.ai.SimpleAIThingEditor/@EditorComposite/@configComposite/@mainTabFolder/@configItem/@configMainComposite/@configComposite/@configForm/@BlankTHing");
		}else {
			formThing = (Thing) task.doAction("getFormThing", actionContext);
		}
		
		// Falls back to the default form when the task gives no form thing.
		if(formThing == null) {
			formThing = world.getThing("telbedor.swt.app.editors.ai.SimpleAIThingEditor/@EditorComposite/@configComposite/@mainTabFolder/@configItem/@configMainComposite/@configComposite/@configForm/@Thing");
		}
		
		configForm.doAction("setDescriptor", actionContext, new Object[] {"descriptor", formThing});

		if(task != null) {
			// By default the form is filled from the thing's attributes; a task naming a value
			// attribute gets the JSON map stored there, an empty map when that attribute is blank,
			// and an empty map plus a warning when parsing fails.
			Map<String, Object> configValues = editThing.getAttributes();
			String attributeName = (String) task.doAction("getFormValueAttribute", actionContext);
			if(attributeName != null && !attributeName.isEmpty()) {
				String json = editThing.getStringBlankAsNull(attributeName);
				if(json == null) {
					configValues = new HashMap<String, Object>();
				}else {
					try {
						configValues = (Map<String, Object>)JacksonFormator.parse(json, Map.class);
					}catch (Exception e) {
						Executor.warn(TAG, "Parse attribute '" + attributeName + "' as map json error", e);
						configValues = new HashMap<String, Object>();
					}
				}
			}
			
			configForm.doAction("setValues", actionContext, new Object[] {"values", configValues});
		}
		
		saveConfigButton.setEnabled(true);
		configStackLayout.topControl = configComposite;
		configMainComposite.layout();
		
		Thing modelForm = (Thing) actionContext.getObject("modelForm");
		modelForm.doAction("setThing", actionContext, new Object[] {"thing", editThing});
		
		saveModelButton.setEnabled(true);
	}
	
	/**
	 * Saves pending edits, then publishes the thing and its tree row under "configThing" and
	 * "configTreeItem" for the handlers that read them.
	 */
	public void selectThing(Thing thing, TreeItem item) {
		if(this.isDirty()) {
			this.doSave();
		}
		this.actionContext.g().put("configThing", thing);
		this.actionContext.g().put("configTreeItem", item);
		
		Thing modelForm = (Thing) actionContext.getObject("modelForm");
		modelForm.doAction("setThing", actionContext, new Object[] {"thing", thing});
		
		List<Thing> availableTasks = this.agent.getAvailableChatTaskExecutors(thing);
		
		// removeAll leaves no selection, and the current task is matched by identity, so "NA" is
		// selected when the thing has no task or its task is hidden.
		taskCombo.removeAll();
		taskCombo.add("NA");
		Thing currentTask = this.agent.getChatTaskExecutorThing(thing);
		actionContext.g().put("configTask", currentTask);
		List<Thing> tasks = new ArrayList<Thing>();
		for(Thing task : availableTasks) {
			if(task.getBoolean("hide")) {
				continue;
			}
			
			tasks.add(task);
			taskCombo.add(task.getMetadata().getLabel());
			if(currentTask == task) {
				taskCombo.select(taskCombo.getItemCount() -1);
			}
		}
		
		// Only the visible tasks are stored, keeping their order aligned with taskCombo entries
		// after "NA".
		actionContext.g().put("availableTasks", tasks);
		
		if(taskCombo.getSelectionIndex() == -1) {
			taskCombo.select(0);
		}
		
		setChatTaskExecutorThing(thing, currentTask);
		
		DataStore availableTasksDataStore = (DataStore) actionContext.getObject("availableTasksDataStore");
		availableTasksDataStore.reload();
		
		// Agent things run their own onSelection action; other things are shown in the previewer.
		if(thing.isThing("telbedor.lang.ai.agent.AgentThing")) {
			thing.doAction("onSelection", actionContext, new Object[]{"parent", taskCombo.getShell()});
		}else {
			this.previewer.selectThing(thing);
		}
	}
	
	@Override
	public List<Thing> getSelectThings() {
		final List<Thing> thingList = new ArrayList<Thing>();
		// syncExec blocks the caller until the UI thread has collected every checked row, parents
		// before children.
		this.thingTree.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				for(TreeItem treeItem : thingTree.getItems()){
					initSelectedThings(treeItem, true, thingList);
				}
			}
		});
		
		return thingList;
	}

	@Override
	public void addSelectThings(List<Thing> things) {
		if(this.thingTree == null || this.thingTree.isDisposed()) {
			return;
		}
		
		this.thingTree.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				for(TreeItem treeItem : thingTree.getItems()){
					// The list version visits every row, so each row whose source is in the list
					// is changed.
					checkSelection(things, treeItem, true);
				}
			}
		});
	}

	@Override
	public void clearSelection() {
		this.thingTree.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				for(TreeItem treeItem : thingTree.getItems()){
					uncheckTreeItem(treeItem);
				}
			}
		});
	}
	
	private void uncheckTreeItem(TreeItem item) {
		item.setChecked(false);
		
		for(TreeItem childItem : item.getItems()) {
			uncheckTreeItem(childItem);
		}
	}

	@Override
	public void addSelectThing(final Thing thing) {
		this.thingTree.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				for(TreeItem treeItem : thingTree.getItems()){
					checkSelection(thing, treeItem, true);
				}
			}
		});
	}

	@Override
	public void removeSelectThing(final Thing thing) {
		this.thingTree.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				for(TreeItem treeItem : thingTree.getItems()){
					checkSelection(thing, treeItem, false);
				}
			}
		});
	}
	
	/**
	 * Every row is visited recursively. A row whose source is one of the things in the list is set
	 * to check, in the SWT row and the model item; other rows, and all rows for an empty list, are
	 * left untouched.
	 */
	void checkSelection(List<Thing> thingList, TreeItem treeItem, boolean check){
		TreeModelItem data = (TreeModelItem) treeItem.getData();
		for(Thing thing : thingList) {
			if(data.getSource() == thing) {
				treeItem.setChecked(check);
				data.setChecked(check);
				data.cacheStatus();
			}
		}
		
		for(TreeItem childItem : treeItem.getItems()){
			checkSelection(thingList, childItem, check);
		}
	}
	
	/**
	 * Once a row matches, its descendants are not searched, unlike the list version of this
	 * method.
	 */
	void checkSelection(Thing thing, TreeItem treeItem, boolean check){
		TreeModelItem data = (TreeModelItem) treeItem.getData();
		if(data.getSource() == thing){
			treeItem.setChecked(check);
			data.setChecked(check);
			data.cacheStatus();
		}else{
			for(TreeItem childItem : treeItem.getItems()){
				checkSelection(thing, childItem, check);
			}
		}
	}

	/**
	 * With check true only checked rows are added; with false every row is added; both walk
	 * parents before children.
	 */
	void initSelectedThings(TreeItem treeItem, boolean check, List<Thing> thingList){
		if(check){
			if(treeItem.getChecked()){
				TreeModelItem treeModelItem = (TreeModelItem) treeItem.getData();
				Thing thing = (Thing) treeModelItem.getSource();
				thingList.add(thing);
			}
		}else{
			TreeModelItem treeModelItem = (TreeModelItem) treeItem.getData();
			Thing thing = (Thing) treeModelItem.getSource();
			thingList.add(thing);
		}
		
		for(TreeItem childItem : treeItem.getItems()){
			initSelectedThings(childItem, check, thingList);
		}
	}
	
	@Override
	public boolean isDisposed() {
		return this.thingTree == null || this.thingTree.isDisposed();
	}
	
	@Override
	public void updateItem(final Thing thing) {
		if(!this.isDisposed()) {
			this.thingTree.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					for (TreeItem childItem : thingTree.getItems()) {
						if (updateItem(childItem, thing)) {
							break;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Returns true at the first row whose source is the thing, so the search stops there;
	 * updateTreeItemStatus then also refreshes that row's descendants.
	 */
	boolean updateItem(TreeItem item, Thing thing){
		TreeModelItem treeModelItem = (TreeModelItem) item.getData();
		if(treeModelItem.getSource() == thing){
			updateTreeItemStatus(item, thing);
			return true;
		}
		
		for(TreeItem childItem : item.getItems()){
			if(updateItem(childItem, thing)){
				return true;
			}
		}
		return false;
	}

	@Override
	public String getSimpleTitle() {
		// Blank until doSetContent has assigned a thing; otherwise the thing's label followed by "
		// - AI".
		if(thing == null) {
			return "";
		}
		
		return thing.getMetadata().getLabel() + " - AI";
	}
	
	private TreeItem findTreeItem(Thing thing){
		for(TreeItem treeItem : this.thingTree.getItems()){
			TreeItem findItem = findTreeItem(treeItem, thing);
			if(findItem != null){
				return findItem;
			}
		}
		
		return null;
	}
	
	/**
	 * Depth-first search by identity that returns the first matching row, or null when no row
	 * shows the thing.
	 */
	private TreeItem findTreeItem(TreeItem parentItem, Thing thing){
		TreeModelItem treeModelItem = (TreeModelItem) parentItem.getData();
		if(treeModelItem.getSource() == thing){
			return parentItem;
		}
		
		for(TreeItem treeItem : parentItem.getItems()){
			TreeItem findItem = findTreeItem(treeItem, thing);
			if(findItem != null){
				return findItem;
			}
		}
		
		return null;
	}
	
	@Override
	public void onThingUpdated(Agent agent, final Thing thing) {
		if(this.isDisposed()) {
			return;
		}
		
		this.thingTree.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				TreeItem treeItem = findTreeItem(thing);
				if(treeItem != null){
					updateTreeItemStatus(treeItem, thing);
				}
			}
		});
	}

	@Override
	public void onThingRemoved(Agent agent, final Thing thing) {
		if(this.isDisposed()) {
			return;
		}
		this.thingTree.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Only the row is disposed; the tree model is not reloaded here.
				TreeItem treeItem = findTreeItem(thing);
				if(treeItem != null){
					treeItem.dispose();
				}
			}
		});
	}
	
	@Override
	public void onRefreshShell(Agent agent) {
		refresh();
	}
	
	@Override
	public void onThingAdded(Agent agent, final Thing thing) {
		if(this.isDisposed()) {
			return;
		}
		this.thingTree.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// A new thing needs a full refresh because its row does not exist yet; refresh
				// itself posts the reload through another asyncExec.
				refresh();
			}
		});
	}
}
