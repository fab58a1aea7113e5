/*
 * Builds the editor's interface inside the parent composite: a toolbar row, a status row, and a
 * sash with a checkable thing tree beside three stacked views (running preview, settings tabs,
 * model form). Each widget and data store is stored in the context's globals under a fixed name.
 * The static action methods below read these back from the same context. So create must run before
 * any of them, and the editor object they reach is whatever sits under agentShell. Tree selection
 * reaches the editor, which fills the forms. Typing in a Form field marks the editor modified, and
 * the save actions write the fields back to the thing and clear that mark.
 */
package telbedor.swt.app.editors.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.xmeta.ActionContext;
import org.xmeta.Bindings;
import org.xmeta.Thing;
import org.xmeta.util.ActionContainer;
import org.xmeta.util.UtilString;

import telbedor.dataObject.DataObject;
import telbedor.dataObject.DataStore;
import telbedor.dataObject.data.tree.TreeModel;
import telbedor.dataObject.data.tree.TreeModelItem;
import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.util.JacksonFormator;
import telbedor.swt.events.SwtListener;
import telbedor.swt.lang.executor.SwtExecutorService;
import telbedor.swt.util.MessageUtil;
import telbedor.swt.xwidgets.MonacoEditor;
import telbedor.swt.xwidgets.ai.AIThingPreviewer;

/**
 * Builds the view of SimpleAIThingEditor (the thing telbedor.swt.app.editors.ai.SimpleAIThingEditor)
 * and runs its actions. Every widget goes into the view context's globals under the name the editor
 * reads. The two forms (configForm, modelForm) are things whose actions are here; their widgets are
 * kept in the context as configFormWidget and modelFormWidget.
 */
public class SimpleAIThingEditorBuilder {
	/**
	 * Reads self and parent from the context and returns the root composite. Everything else it
	 * makes reaches callers only through the globals.
	 */
	public static Object create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.get("self");
		Composite parent = (Composite) actionContext.get("parent");
		Bindings g = actionContext.g();
		Display display = parent.getDisplay();

		Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new GridLayout(1, false));
		// These two images are OS resources that garbage collection does not free, so the dispose
		// listener ties their life to root.
		Image startImage = icon(display, SWT.COLOR_DARK_GREEN);
		Image stopImage = icon(display, SWT.COLOR_DARK_RED);
		root.addListener(SWT.Dispose, e -> {
			startImage.dispose();
			stopImage.dispose();
		});
		g.put("startImage", startImage);
		g.put("stopImage", stopImage);

		// Two toolbars stacked in a one-column grid: the first holds run controls and options, the
		// second the view switches and help.
		Composite toolBars = new Composite(root, SWT.NONE);
		toolBars.setLayout(new GridLayout(1, false));
		ToolBar toolBar = new ToolBar(toolBars, SWT.FLAT | SWT.RIGHT);
		toolItem(g, toolBar, SWT.PUSH, "rootTaskToolItem", "lang:d=根任务&en=Root task", actionContext);
		toolItem(g, toolBar, SWT.PUSH, "startToolItem", "lang:d=开始&en=Start", actionContext).setImage(startImage);
		toolItem(g, toolBar, SWT.PUSH, "stopToolItem", "lang:d=停止&en=Stop", actionContext).setImage(stopImage);
		new ToolItem(toolBar, SWT.SEPARATOR);
		// Adjacent radio tool items between separators form one group, so selecting depth first
		// clears breadth first; breadth first starts selected.
		toolItem(g, toolBar, SWT.RADIO, "breadthFirstToolItem", "lang:d=广度优先&en=Breadth first", actionContext).setSelection(true);
		toolItem(g, toolBar, SWT.RADIO, "deepFirstToolItem", "lang:d=深度优先&en=Depth first", actionContext);
		new ToolItem(toolBar, SWT.SEPARATOR);
		toolItem(g, toolBar, SWT.CHECK, "updateConfirmToolItem", "lang:d=确认更新&en=Confirm updates", actionContext);
		toolItem(g, toolBar, SWT.CHECK, "autoCorrectXMLToolItem", "lang:d=自动修正XML&en=Auto-correct XML", actionContext);
		toolItem(g, toolBar, SWT.PUSH, "refreshToolItem", "lang:d=重置&en=Refresh", actionContext);
		toolBar = new ToolBar(toolBars, SWT.FLAT | SWT.RIGHT);
		// These three radios form their own group in the second toolbar, one per view stacked in
		// editorComposite.
		toolItem(g, toolBar, SWT.RADIO, "settingUIToolItem", "lang:d=设置&en=Settings", actionContext);
		toolItem(g, toolBar, SWT.RADIO, "runningUIToolItem", "lang:d=运行&en=Running", actionContext);
		toolItem(g, toolBar, SWT.RADIO, "modelUIToolITem", "lang:d=模型&en=Model", actionContext);
		new ToolItem(toolBar, SWT.SEPARATOR);
		toolItem(g, toolBar, SWT.PUSH, "agentToolItem", "lang:d=帮助&en=Help", actionContext);

		Composite statusComposite = new Composite(root, SWT.NONE);
		statusComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Eight columns hold one row: three caption/value label pairs (six cells), the ... button
		// and statusLabel, which grabs the remaining width.
		statusComposite.setLayout(new GridLayout(8, false));
		label(statusComposite, "lang:d=助手：&en=Assistant:", actionContext);
		// NA is shown until other code writes the assistant name into this label.
		g.put("assistantText", label(statusComposite, "NA", actionContext));
		label(statusComposite, "lang:d=角色：&en=Role:", actionContext);
		g.put("roleProfileText", label(statusComposite, "NA", actionContext));
		label(statusComposite, "lang:d=聊天服务：&en=Chat service:", actionContext);
		g.put("chatServiceText", label(statusComposite, "NA", actionContext));
		g.put("selectChatServiceButton", button(statusComposite, SWT.PUSH, "...", actionContext));
		CLabel statusLabel = new CLabel(statusComposite, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		g.put("statusLabel", statusLabel);

		SashForm sash = new SashForm(root, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite outlineComposite = new Composite(sash, SWT.NONE);
		outlineComposite.setLayout(new FillLayout());
		g.put("OutlineComposite", outlineComposite);
		// With SWT.CHECK, toggling a box also fires Selection with detail CHECK, which
		// thingTreeSelection filters out.
		Tree thingTree = new Tree(outlineComposite, SWT.CHECK | SWT.BORDER | SWT.SINGLE);
		g.put("thingTree", thingTree);
		g.put("thingTreeModel", new TreeModel(thingTree));

		Composite editorComposite = new Composite(sash, SWT.NONE);
		// SashForm needs as many weights as it has children, so this comes after both panes exist;
		// 1:3 gives the tree a quarter of the width.
		sash.setWeights(new int[] { 1, 3 });
		// A StackLayout shows only topControl. The three views below are all children of
		// editorComposite, and switching views means changing topControl and laying out again.
		StackLayout editorStackLayout = new StackLayout();
		editorComposite.setLayout(editorStackLayout);
		g.put("EditorComposite", editorComposite);
		g.put("editorStackLayout", editorStackLayout);

		// The running view: the preview.
		Composite previewComposite = new Composite(editorComposite, SWT.NONE);
		previewComposite.setLayout(new FillLayout());
		g.put("previewComposite", previewComposite);
		g.put("previewer", new AIThingPreviewer(previewComposite));
		// The running view is the one shown first.
		editorStackLayout.topControl = previewComposite;

		// The settings view: settings, console, result and request tabs.
		Composite settingComposite = new Composite(editorComposite, SWT.NONE);
		settingComposite.setLayout(new FillLayout());
		g.put("settingComposite", settingComposite);
		CTabFolder mainTabFolder = new CTabFolder(settingComposite, SWT.BORDER);
		g.put("mainTabFolder", mainTabFolder);
		createConfigItem(self, actionContext, mainTabFolder);
		createConsoleItem(self, actionContext, mainTabFolder);
		createResultItem(actionContext, mainTabFolder);
		createRequestItem(actionContext, mainTabFolder);
		// Index 0 is the settings tab, made first. A programmatic setSelection fires no Selection
		// event, so the request tab listener does not reload here.
		mainTabFolder.setSelection(0);

		// The model view: the selected thing's attributes.
		Composite modelComposite = new Composite(editorComposite, SWT.NONE);
		modelComposite.setLayout(new GridLayout(1, false));
		g.put("modelComposite", modelComposite);
		// The form thing is found by walking self's child things by name, along the same names the
		// widgets carry here; it becomes the descriptor source for this form.
		Thing modelForm = self.getThing("EditorComposite").getThing("modelComposite").getThing("modelForm");
		g.put("modelForm", modelForm);
		// The form starts with no fields; they appear once setDescriptor is called through
		// formSetDescriptor or formSetThing.
		Form modelFormWidget = new Form(modelComposite, actionContext);
		g.put("modelFormWidget", modelFormWidget);
		// The agent may have changed the thing since it was selected: the view shows it as it is now.
		modelComposite.addListener(SWT.Show, e -> {
			// Skipped while the editor is dirty, so unsaved edits in the form are not overwritten;
			// a form with no thing yet has nothing to refresh.
			if (modelFormWidget.thing != null && !editor(actionContext).isDirty()) {
				// setValues raises the form's filling flag, so these programmatic writes do not
				// mark the editor modified.
				modelFormWidget.setValues(modelFormWidget.thing.getAttributes());
			}
		});
		Button saveModelButton = button(modelComposite, SWT.PUSH, "lang:d=保存&en=Save", actionContext);
		// Starts disabled; nothing in create enables it.
		saveModelButton.setEnabled(false);
		g.put("saveModelButton", saveModelButton);
		// The listener runs the thing saveModelButtonSelection with this context. It is also
		// stored under that name so other actions can find it.
		SwtListener saveModel = new SwtListener(self.getThing("saveModelButtonSelection"), actionContext);
		g.put("saveModelButtonSelection", saveModel);
		saveModelButton.addListener(SWT.Selection, saveModel);

		SwtListener treeSelection = new SwtListener(self.getThing("thingTreeSelection"), actionContext);
		g.put("thingTreeSelection", treeSelection);
		thingTree.addListener(SWT.Selection, treeSelection);

		// The actions child thing is wrapped so its actions can be called by name from the
		// globals.
		g.put("actions", new ActionContainer(self.getThing("actions")));
		return root;
	}

	/**
	 * Builds the settings tab. Its stack starts on a hint label; configComposite is built beneath
	 * it and shows only when something makes it topControl.
	 */
	private static void createConfigItem(Thing self, ActionContext actionContext, CTabFolder mainTabFolder) {
		Bindings g = actionContext.g();
		CTabItem configItem = new CTabItem(mainTabFolder, SWT.NONE);
		configItem.setText(UtilString.getString("lang:d=设置&en=Settings", actionContext));
		Composite configMainComposite = new Composite(mainTabFolder, SWT.NONE);
		StackLayout configStackLayout = new StackLayout();
		configMainComposite.setLayout(configStackLayout);
		configItem.setControl(configMainComposite);
		g.put("configMainComposite", configMainComposite);
		g.put("configStackLayout", configStackLayout);
		configStackLayout.topControl = label(configMainComposite, "lang:d=请在树中选择一个节点。&en=Select a thing in the tree.", actionContext);

		Composite configComposite = new Composite(configMainComposite, SWT.NONE);
		// Two columns: the task caption and combo share a row, the form spans both, and the table
		// below spans both.
		configComposite.setLayout(new GridLayout(2, false));
		g.put("configComposite", configComposite);
		label(configComposite, "lang:d=任务：&en=Task:", actionContext);
		CCombo taskCombo = new CCombo(configComposite, SWT.READ_ONLY | SWT.BORDER);
		taskCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		g.put("taskCombo", taskCombo);
		Composite formComposite = new Composite(configComposite, SWT.NONE);
		formComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		formComposite.setLayout(new GridLayout(1, false));
		Thing configForm = self.getThing("EditorComposite").getThing("configComposite").getThing("mainTabFolder")
				.getThing("configItem").getThing("configMainComposite").getThing("configComposite").getThing("configForm");
		g.put("configForm", configForm);
		// Stored as configForm plus Widget, the name form() builds when the action thing self is
		// named configForm.
		g.put("configFormWidget", new Form(formComposite, actionContext));
		Button saveConfigButton = button(configComposite, SWT.PUSH, "lang:d=保存&en=Save", actionContext);
		saveConfigButton.setEnabled(false);
		g.put("saveConfigButton", saveConfigButton);
		SwtListener saveConfig = new SwtListener(self.getThing("saveConfigButtonSelection"), actionContext);
		g.put("saveConfigButtonSelection", saveConfig);
		saveConfigButton.addListener(SWT.Selection, saveConfig);
		// An empty label fills the cell beside the save button, so the tasks table starts on a new
		// row.
		new Label(configComposite, SWT.NONE);

		Table tasksTable = table(configComposite, actionContext, "lang:d=可用任务&en=Available tasks", "lang:d=提示属性&en=Prompt attribute");
		GridData tasksData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		// A fixed 80-pixel height; the table takes no extra vertical space, leaving that to the
		// form above.
		tasksData.heightHint = 80;
		tasksTable.setLayoutData(tasksData);
		// The supplier reads availableTasks from the context at each load, so the table follows
		// whatever list is there then; with no list it gets zero rows.
		g.put("availableTasksDataStore", new DataStore(tasksTable, new String[] { "label", "promptName" }, () -> {
			List<DataObject> datas = new ArrayList<DataObject>();
			@SuppressWarnings("unchecked")
			List<Thing> tasks = (List<Thing>) actionContext.get("availableTasks");
			if (tasks != null) {
				for (Thing task : tasks) {
					// One row per task: its label and the attribute named by its promptName.
					datas.add(new DataObject().put("label", task.getMetadata().getLabel()).put("promptName", task.getString("promptName")));
				}
			}
			return datas;
		}));
	}

	/**
	 * Builds the console tab: a vertical sash with the chat text on top and a read-only log below.
	 */
	private static void createConsoleItem(Thing self, ActionContext actionContext, CTabFolder mainTabFolder) {
		Bindings g = actionContext.g();
		CTabItem consoleItem = new CTabItem(mainTabFolder, SWT.NONE);
		consoleItem.setText(UtilString.getString("lang:d=控制台&en=Console", actionContext));
		g.put("consoleItem", consoleItem);
		SashForm consoleSash = new SashForm(mainTabFolder, SWT.VERTICAL);
		consoleItem.setControl(consoleSash);
		// ChatText.create puts the ChatText into the globals under the thing's name, chatText.
		self.getThing("chatText").doAction("create", actionContext, "parent", consoleSash);
		// Made after the chat text, so the log is the sash's second child and gets weight 1
		// against the chat's 3.
		Text logText = new Text(consoleSash, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
		// Output given to logService ends up in logText.
		g.put("logService", new SwtExecutorService(logText));
		consoleSash.setWeights(new int[] { 3, 1 });
	}

	/**
	 * Five columns: the Monaco editor spans all five; the three buttons and two combos fill the
	 * next row; the chat text spans four cells with the send button in the fifth.
	 */
	private static void createResultItem(ActionContext actionContext, CTabFolder mainTabFolder) {
		Bindings g = actionContext.g();
		CTabItem chatResultItem = new CTabItem(mainTabFolder, SWT.NONE);
		chatResultItem.setText(UtilString.getString("lang:d=结果&en=Result", actionContext));
		g.put("chatResultItem", chatResultItem);
		Composite composite = new Composite(mainTabFolder, SWT.NONE);
		composite.setLayout(new GridLayout(5, false));
		chatResultItem.setControl(composite);
		MonacoEditor resultMonacoEditor = new MonacoEditor(composite);
		resultMonacoEditor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		g.put("resultMonacoEditor", resultMonacoEditor);
		g.put("updateConfirmButton", button(composite, SWT.PUSH, "lang:d=确认&en=Confirm", actionContext));
		g.put("correctXMLButton", button(composite, SWT.PUSH, "lang:d=修正XML&en=Correct XML", actionContext));
		g.put("compressContextButton", button(composite, SWT.PUSH, "lang:d=压缩上下文&en=Compress context", actionContext));
		Combo chatTaskCombo = new Combo(composite, SWT.READ_ONLY);
		g.put("chatTaskCombo", chatTaskCombo);
		Combo contextCombo = new Combo(composite, SWT.READ_ONLY);
		g.put("contextCombo", contextCombo);
		Text resultChatText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1);
		// The chat input is held to 60 pixels high and does not grow vertically, so the result
		// editor takes the spare height.
		data.heightHint = 60;
		resultChatText.setLayoutData(data);
		g.put("resultChatText", resultChatText);
		g.put("resultChatButton", button(composite, SWT.PUSH, "lang:d=发送&en=Send", actionContext));
	}

	/**
	 * Builds the model request tab: a vertical sash with the request editor, the prompts table and
	 * a preview text, top to bottom.
	 */
	private static void createRequestItem(ActionContext actionContext, CTabFolder mainTabFolder) {
		Bindings g = actionContext.g();
		CTabItem modelItem = new CTabItem(mainTabFolder, SWT.NONE);
		modelItem.setText(UtilString.getString("lang:d=模型请求&en=Model request", actionContext));
		g.put("modelItem", modelItem);
		SashForm sash = new SashForm(mainTabFolder, SWT.VERTICAL);
		modelItem.setControl(sash);
		g.put("requestMonacoEditor", new MonacoEditor(sash));
		Table promptsPreviewTable = table(sash, actionContext, "lang:d=角色&en=Role");
		g.put("promptsPreviewTable", promptsPreviewTable);
		g.put("promptPreviewText", new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER));
		// The prompts of the agent's last task, one row per message.
		DataStore promptsPreviewDataStore = new DataStore(promptsPreviewTable, new String[] { "role" }, () -> {
			List<DataObject> datas = new ArrayList<DataObject>();
			Agent agent = (Agent) actionContext.get("agent");
			// With no agent in the context, or no last messages, the table loads empty.
			List<ChatMessage> messages = agent != null ? agent.getLastChatMessages() : null;
			if (messages != null) {
				for (ChatMessage message : messages) {
					datas.add(new DataObject().put("role", message.getRole()).put("content", message.getContent()));
				}
			}
			return datas;
		});
		g.put("promptsPreviewDataStore", promptsPreviewDataStore);
		// The prompts are reloaded each time the user opens this tab, so the table shows the
		// agent's latest messages rather than those from build time.
		mainTabFolder.addListener(SWT.Selection, e -> {
			if (mainTabFolder.getSelection() == modelItem) {
				promptsPreviewDataStore.reload();
			}
		});
	}

	/**
	 * Draws a 12x12 square filled with a system colour. The GC is disposed at once; system colours
	 * belong to the display and are not disposed.
	 */
	private static Image icon(Display display, int color) {
		Image image = new Image(display, 12, 12);
		GC gc = new GC(image);
		gc.setBackground(display.getSystemColor(color));
		gc.fillRectangle(0, 0, 12, 12);
		gc.dispose();
		return image;
	}

	/**
	 * Localizes the text through UtilString and stores the item in the globals under name.
	 */
	private static ToolItem toolItem(Bindings g, ToolBar toolBar, int style, String name, String text, ActionContext actionContext) {
		ToolItem item = new ToolItem(toolBar, style);
		item.setText(UtilString.getString(text, actionContext));
		g.put(name, item);
		return item;
	}

	private static Label label(Composite parent, String text, ActionContext actionContext) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(UtilString.getString(text, actionContext));
		return label;
	}

	private static Button button(Composite parent, int style, String text, ActionContext actionContext) {
		Button button = new Button(parent, style);
		button.setText(UtilString.getString(text, actionContext));
		return button;
	}

	/**
	 * One 200-pixel column per caption, with headers shown.
	 */
	private static Table table(Composite parent, ActionContext actionContext, String... columns) {
		Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		for (String column : columns) {
			TableColumn tableColumn = new TableColumn(table, SWT.NONE);
			tableColumn.setText(UtilString.getString(column, actionContext));
			tableColumn.setWidth(200);
		}
		return table;
	}

	/**
	 * The editor object is looked up under the key agentShell.
	 */
	private static SimpleAIThingEditor editor(ActionContext actionContext) {
		return (SimpleAIThingEditor) actionContext.get("agentShell");
	}

	/** The tree selection (not a check): shows the selected row's thing in the settings and model views. */
	public static void thingTreeSelection(ActionContext actionContext) {
		// The event may be absent when the action runs without one. A check toggle is ignored, so
		// ticking a box does not change the thing shown.
		Event event = (Event) actionContext.get("event");
		if (event != null && event.detail == SWT.CHECK) {
			return;
		}
		Tree thingTree = (Tree) actionContext.get("thingTree");
		TreeItem[] items = thingTree.getSelection();
		if (items.length > 0) {
			// The tree is single-selection, so the first item is the selection; its data is a
			// TreeModelItem whose source is the thing.
			editor(actionContext).selectThing((Thing) ((TreeModelItem) items[0].getData()).getSource(), items[0]);
		}
	}

	/**
	 * Saves the config form: into the task's value attribute as JSON when the task names one, else
	 * into the thing's attributes. The chosen task is kept on the thing.
	 */
	public static void saveConfig(ActionContext actionContext) throws Exception {
		// With no thing chosen for the settings view, nothing is saved.
		Thing thing = (Thing) actionContext.get("configThing");
		if (thing == null) {
			return;
		}
		Thing task = (Thing) actionContext.get("configTask");
		Map<String, Object> values = ((Form) actionContext.get("configFormWidget")).getValues();
		// With no task, no values are written, but the agent is still given the thing with a null
		// task and the modified mark is cleared.
		if (task != null) {
			// For example, if the task answers taskValues, the form map {a=1} is stored as a JSON
			// string in taskValues; a null or empty answer merges the fields into the attributes
			// instead.
			String attributeName = (String) task.doAction("getFormValueAttribute", actionContext);
			if (attributeName != null && !attributeName.isEmpty()) {
				thing.put(attributeName, JacksonFormator.formatObject(values));
			} else {
				thing.getAttributes().putAll(values);
			}
		}
		Agent agent = (Agent) actionContext.get("agent");
		agent.setChatTaskExecutorThing(thing, task);
		editor(actionContext).setModified(false);
		editor(actionContext).updateTreeStatus();
	}

	/** Saves the model form into the thing's attributes. */
	public static void saveModel(ActionContext actionContext) {
		Form form = (Form) actionContext.get("modelFormWidget");
		// thing is null until formSetThing runs, and setDescriptor clears it again.
		if (form.thing == null) {
			return;
		}
		// The values are the fields' strings. Attributes with the same names are overwritten,
		// others are kept, and an empty field stores an empty string.
		form.thing.getAttributes().putAll(form.getValues());
		form.thing.save();
		editor(actionContext).setModified(false);
		// The tree row is relabelled because the save may have changed the thing's label.
		TreeItem item = (TreeItem) actionContext.get("configTreeItem");
		if (item != null && !item.isDisposed()) {
			item.setText(form.thing.getMetadata().getLabel());
		}
		editor(actionContext).updateTreeStatus();
	}

	/**
	 * A prompt for a task is sent while the result editor holds a result: asks first, then keeps the
	 * prompt on the thing, saves it and starts the agent.
	 */
	public static void chatStartTaskConfirm(ActionContext actionContext) {
		// Reads editThing, attributeName and request from the context; if the user declines,
		// nothing is stored and the agent is not started.
		Thing editThing = (Thing) actionContext.get("editThing");
		Agent agent = (Agent) actionContext.get("agent");
		Tree thingTree = (Tree) actionContext.get("thingTree");
		if (MessageUtil.confirm(thingTree.getShell(), UtilString.getString(
				"lang:d=已有结果，新任务将替换它，继续吗？&en=A result exists; the new task replaces it. Go on?", actionContext))) {
			editThing.put((String) actionContext.get("attributeName"), actionContext.get("request"));
			editThing.save();
			agent.execute();
		}
	}

	/**
	 * Like formSetValues, this acts on the form that form() resolves from the action thing's name.
	 */
	public static void formSetDescriptor(ActionContext actionContext) {
		form(actionContext).setDescriptor((Thing) actionContext.get("descriptor"));
	}

	@SuppressWarnings("unchecked")
	public static void formSetValues(ActionContext actionContext) {
		form(actionContext).setValues((Map<String, Object>) actionContext.get("values"));
	}

	/** Shows the thing's attributes, by its descriptor's attributes or else by the default form. */
	public static void formSetThing(ActionContext actionContext) {
		Thing thing = (Thing) actionContext.get("thing");
		Form form = form(actionContext);
		Thing descriptor = thing.getDescriptor();
		// When the thing has no descriptor, or its descriptor has no attribute children, the form
		// falls back to the child named Thing of configForm.
		if (descriptor == null || descriptor.getChilds("attribute").isEmpty()) {
			descriptor = ((Thing) actionContext.get("configForm")).getThing("Thing");
		}
		form.setDescriptor(descriptor);
		form.setValues(thing.getAttributes());
		// Set last, because setDescriptor clears thing.
		form.thing = thing;
	}

	private static Form form(ActionContext actionContext) {
		Thing self = (Thing) actionContext.get("self");
		// The widget key is the action thing's name plus Widget: modelForm gives modelFormWidget.
		return (Form) actionContext.get(self.getMetadata().getName() + "Widget");
	}

	/** A form: a text field per attribute child of a descriptor thing. */
	static class Form {
		final Composite composite;
		final ActionContext actionContext;
		final Map<String, Text> fields = new LinkedHashMap<String, Text>();
		Thing thing;
		boolean filling;

		Form(Composite parent, ActionContext actionContext) {
			this.actionContext = actionContext;
			composite = new Composite(parent, SWT.NONE);
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			composite.setLayout(new GridLayout(2, false));
		}

		void setDescriptor(Thing descriptor) {
			// Each call rebuilds from scratch: old labels and texts are disposed, and the bound
			// thing is dropped.
			for (Control control : composite.getChildren()) {
				control.dispose();
			}
			fields.clear();
			thing = null;
			for (Thing attribute : descriptor.getChilds("attribute")) {
				Label label = new Label(composite, SWT.NONE);
				label.setText(attribute.getMetadata().getLabel());
				// An inputtype of textarea gives a wrapping, scrolling 80-pixel text; any other
				// value gives a single-line field.
				boolean area = "textarea".equals(attribute.getString("inputtype"));
				Text text = new Text(composite, SWT.BORDER | (area ? SWT.MULTI | SWT.WRAP | SWT.V_SCROLL : SWT.SINGLE));
				GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
				if (area) {
					data.heightHint = 80;
				}
				text.setLayoutData(data);
				text.addListener(SWT.Modify, e -> {
					if (!filling) {
						editor(actionContext).setModified(true);
					}
				});
				// Keyed by attribute name; with duplicate names the later text replaces the
				// earlier one in the map, though both widgets stay on screen.
				fields.put(attribute.getMetadata().getName(), text);
			}
			// Lays out from the parent so the new children get sizes and the container makes room
			// for them.
			composite.getParent().layout(true, true);
		}

		void setValues(Map<String, Object> values) {
			// The finally block resets the flag even if setText throws, so later user edits still
			// mark the editor modified.
			filling = true;
			try {
				for (Map.Entry<String, Text> field : fields.entrySet()) {
					// A field with no entry in values is cleared; entries with no field are
					// ignored.
					Object value = values.get(field.getKey());
					field.getValue().setText(value == null ? "" : String.valueOf(value));
				}
			} finally {
				filling = false;
			}
		}

		/**
		 * Returns every field's current text, as strings, in field order.
		 */
		Map<String, Object> getValues() {
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Text> field : fields.entrySet()) {
				values.put(field.getKey(), field.getValue().getText());
			}
			return values;
		}
	}
}
