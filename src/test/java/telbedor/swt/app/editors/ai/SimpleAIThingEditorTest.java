/*
 * Drives SimpleAIThingEditor as Launcher.openEditor opens it, each time on a model file that is
 * newly written. The default chat service points at a test chat server for the whole class. Tests
 * press tool items and buttons by firing Selection events, setting check and radio state first as
 * a real click would. Tree rows are checked through Selection events that carry SWT.CHECK.
 * Dialogs, which may be modal, are found by a display timer that polls for new child shells. Agent
 * runs are awaited through idle, and close waits for the run and drains late updates before and
 * after disposing the shell.
 */
package telbedor.swt.app.editors.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import examples.Launcher;
import telbedor.SwtTest;
import telbedor.dataObject.data.tree.TreeModelItem;

class SimpleAIThingEditorTest {
	/**
	 * Entity-escaped so it can sit inside an XML attribute: a newline, then an xml fenced block
	 * holding an email Field labelled E-mail. After a run the tests expect the email field to
	 * carry that label.
	 */
	static final String BLOCK = "&#10;```xml&#10;&lt;Field name=&quot;email&quot; label=&quot;E-mail&quot; descriptors=&quot;examples.ai.Form/@Field&quot;/&gt;&#10;```";
	/**
	 * Each open writes and loads its model under a new path: tests.ai.Model1, Model2 and so on.
	 */
	static int count;
	Shell shell;
	SimpleAIThingEditor editor;
	Thing model;

	static Runnable restore;

	/** The default chat service entry goes to the stand-in server. */
	@BeforeAll
	static void startServer() throws Exception {
		restore = SwtTest.useChatServer();
	}

	@AfterAll
	static void stopServer() {
		restore.run();
	}

	/** Lets the run end and the posted updates run, then closes; updates still posted find the view gone. */
	@AfterEach
	void close() {
		// editor is null when open failed before the editor was made; otherwise this waits up to
		// 10 s for the agent to stop.
		SwtTest.waitFor(() -> editor == null || !editor.agent.isExecuting(), 10000);
		SwtTest.waitFor(() -> false, 200);
		shell.dispose();
		// Pumps in 50 ms slices so that an SWTException from one update does not end the drain
		// early.
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			try {
				SwtTest.waitFor(() -> false, 50);
			} catch (SWTException e) {
				// an update posted for the closed view
			}
		}
	}

	/** Opens the editor, as the launcher does, on a fresh copy of a small model. */
	void open(String emailAttributes) throws Exception {
		// For example, tests.ai.Model1 becomes tests/ai/Model1.xml under the world's path.
		String path = "tests.ai.Model" + (++count);
		File file = new File(World.getInstance().getPath(), path.replace('.', '/') + ".xml");
		file.getParentFile().mkdirs();
		// Only the email field takes the extra attributes; NEED, for example, marks it as needing
		// generation and gives it a prompt.
		Files.writeString(file.toPath(), "<Form name=\"Model\" label=\"Model\" descriptors=\"examples.ai.Form\">"
				+ "<Field name=\"name\" label=\"Name\" descriptors=\"examples.ai.Form/@Field\"/>"
				+ "<Field name=\"email\" label=\"Email\" descriptors=\"examples.ai.Form/@Field\" " + emailAttributes + "/></Form>");
		model = World.getInstance().getThing(path);
		shell = SwtTest.shell();
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		ActionContext ac = new ActionContext();
		ac.put("parent", shell);
		editor = Launcher.openEditor(shell, model, ac);
		shell.open();
		// A single root row shows the tree is filled, and the short pump lets the updates still
		// queued run.
		assertTrue(SwtTest.waitFor(() -> editor.thingTree.getItemCount() == 1, 5000));
		SwtTest.waitFor(() -> false, 300);
	}

	Thing email() {
		// The model's second child, the email field; its tree row is row(1).
		return model.getChilds().get(1);
	}

	TreeItem row(int i) {
		// A negative index picks the root row, the model itself; any other index picks a child row
		// of it.
		return i < 0 ? editor.thingTree.getItem(0) : editor.thingTree.getItem(0).getItem(i);
	}

	static void press(Widget widget) {
		// Check and radio buttons flip their state before the event, as SWT does on a real click,
		// because listeners read getSelection.
		if (widget instanceof Button && (widget.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			((Button) widget).setSelection(!((Button) widget).getSelection());
		} else if (widget instanceof ToolItem && (widget.getStyle() & SWT.CHECK) != 0) {
			((ToolItem) widget).setSelection(!((ToolItem) widget).getSelection());
		} else if (widget instanceof ToolItem && (widget.getStyle() & SWT.RADIO) != 0) {
			// As a click does: the item's radio group (its radio neighbours) is cleared first.
			ToolItem[] items = ((ToolItem) widget).getParent().getItems();
			int i = List.of(items).indexOf(widget);
			// The group is taken to be the run of adjacent RADIO items, so the loops walk forward
			// and then backward from the item until a non-radio item.
			for (int j = i; j < items.length && (items[j].getStyle() & SWT.RADIO) != 0; j++) {
				items[j].setSelection(false);
			}
			for (int j = i; j >= 0 && (items[j].getStyle() & SWT.RADIO) != 0; j--) {
				items[j].setSelection(false);
			}
			((ToolItem) widget).setSelection(true);
		}
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Checks the item, then sends the tree a Selection with detail CHECK and the item, as a
	 * checkbox click does.
	 */
	void check(int i) {
		TreeItem item = row(i);
		item.setChecked(true);
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		editor.thingTree.notifyListeners(SWT.Selection, e);
	}

	void select(int i) {
		// In SWT, setSelection fires no event, so one is sent for the editor's listener.
		editor.thingTree.setSelection(row(i));
		editor.thingTree.notifyListeners(SWT.Selection, new Event());
	}

	boolean idle() {
		// Both must hold: the start item is enabled again and the agent is no longer running.
		return editor.startToolItem.isEnabled() && !editor.agent.isExecuting();
	}

	/** Runs the action that opens a dialog (maybe modal); fills the dialog, then presses its button. */
	void dialog(Runnable action, String buttonText, Consumer<Shell> fill) {
		// Shells open before the action are ignored, so only the dialog the action opens gets
		// filled.
		List<Shell> before = List.of(shell.getShells());
		boolean[] done = { false };
		// Reschedules itself every 50 ms. timerExec runs inside a modal dialog's event loop too,
		// so the dialog is filled and closed while action.run is still blocked.
		Runnable finder = new Runnable() {
			public void run() {
				for (Shell s : shell.getShells()) {
					if (!before.contains(s) && !s.isDisposed() && s.isVisible()) {
						fill.accept(s);
						pressText(s, buttonText);
						done[0] = true;
						return;
					}
				}
				shell.getDisplay().timerExec(50, this);
			}
		};
		shell.getDisplay().timerExec(50, finder);
		action.run();
		// Fails unless a new visible shell was found within 5 s.
		assertTrue(SwtTest.waitFor(() -> done[0], 5000));
	}

	/**
	 * Presses the first direct child Button whose text matches, and does nothing when none
	 * matches.
	 */
	static void pressText(org.eclipse.swt.widgets.Composite composite, String text) {
		for (Control c : composite.getChildren()) {
			if (c instanceof Button && text.equals(((Button) c).getText())) {
				press(c);
				return;
			}
		}
	}

	static Text firstText(Shell dialog) {
		for (Control c : dialog.getChildren()) {
			if (c instanceof Text) {
				return (Text) c;
			}
		}
		return null;
	}

	Text logText() {
		// The log text is the second child of the console tab's composite.
		return (Text) ((org.eclipse.swt.widgets.Composite) editor.consoleItem.getControl()).getChildren()[1];
	}

	SimpleAIThingEditorBuilder.Form form(String name) {
		// Forms are stored in the action context under the form's name plus 'Widget'.
		return (SimpleAIThingEditorBuilder.Form) editor.actionContext.get(name + "Widget");
	}

	/**
	 * Attributes for the email field: generation is needed and the prompt ends with BLOCK.
	 */
	static final String NEED = "ai_needGenerate=\"true\" ai_generatePrompt=\"Rename it." + BLOCK + "\"";

	@Test
	void opensOnTheModel() throws Exception {
		open(NEED);
		assertEquals("Model", row(-1).getText());
		Color cyan = shell.getDisplay().getSystemColor(SWT.COLOR_CYAN);
		// Cyan marks the field that still needs generation; the name row does not get it.
		assertTrue(SwtTest.waitFor(() -> cyan.equals(row(1).getBackground()), 3000));
		assertNotEquals(cyan, row(0).getBackground());
		// When the editor opens, the preview is on top and shows the model's XML.
		assertEquals(editor.previewComposite, editor.editorStackLayout.topControl);
		assertTrue(((Text) editor.previewer.getControl()).getText().contains("<Form"));
	}

	@Test
	void startUpdatesCheckedThingsAndStops() throws Exception {
		open(NEED);
		check(1);
		press(editor.startToolItem);
		// On failure, the message shows the log and the field's XML.
		assertTrue(SwtTest.waitFor(() -> "E-mail".equals(email().getString("label")) && idle(), 10000), () -> logText().getText() + email().toXML());
		assertFalse(editor.agent.isNeedGenerate(email()));
		assertTrue(SwtTest.waitFor(() -> logText().getText().contains("agent all task finished"), 3000));
		assertEquals(editor.consoleItem, editor.mainTabFolder.getSelection());
		assertTrue(SwtTest.waitFor(() -> editor.chatText.isLoaded()
				&& String.valueOf(editor.chatText.getBrowser().evaluate("return $('#chatBody').text();")).contains("E-mail"), 30000));

		// Marks the field again so the second run has work; a stop pressed at once must leave the
		// editor idle with stop disabled.
		email().put("ai_needGenerate", "true");
		press(editor.startToolItem);
		press(editor.stopToolItem);
		assertTrue(SwtTest.waitFor(this::idle, 10000));
		assertFalse(editor.stopToolItem.isEnabled());
	}

	@Test
	void confirmCorrectAndChatAboutTheResult() throws Exception {
		open(NEED);
		// In confirm mode the run ends with the proposed XML in the result editor while the model
		// keeps the label Email.
		press(editor.updateConfirmToolItem);
		check(1);
		press(editor.startToolItem);
		assertTrue(SwtTest.waitFor(() -> editor.resultMonacoEditor.getCode().contains("E-mail") && idle(), 10000));
		assertEquals("Email", email().getString("label"));
		assertEquals(editor.chatResultItem, editor.mainTabFolder.getSelection());
		assertEquals(editor.actionContext.get("settingComposite"), editor.editorStackLayout.topControl);
		// The thing that waits for the confirmation is the current one: green.
		editor.updateTreeItemStatus(row(-1), model);
		assertEquals(shell.getDisplay().getSystemColor(SWT.COLOR_GREEN), row(1).getBackground());

		String xml = editor.resultMonacoEditor.getCode();
		// The XML is cut off before its tag closes, so confirming it logs an exception, puts a
		// 'can not be parsed' message in the request editor and leaves the editor idle.
		editor.resultMonacoEditor.setCode("<Field name=\"email\"");
		press(editor.updateConfirmButton);
		assertTrue(SwtTest.waitFor(() -> logText().getText().contains("on exception"), 10000));
		assertTrue(SwtTest.waitFor(() -> editor.requestMonacoEditor.getCode().contains("can not be parsed"), 10000));
		assertTrue(SwtTest.waitFor(this::idle, 10000));

		// Confirming the original proposal then applies the new label.
		editor.resultMonacoEditor.setCode(xml);
		press(editor.updateConfirmButton);
		assertTrue(SwtTest.waitFor(() -> "E-mail".equals(email().getString("label")) && idle(), 10000), () -> logText().getText() + email().toXML());

		((Text) editor.resultChatText).setText("What is it?");
		press(editor.resultChatButton);
		assertTrue(SwtTest.waitFor(() -> editor.resultMonacoEditor.getCode().contains("Echo: What is it?"), 10000));
	}

	@Test
	void refreshWithNoRowSelectedReloadsTheTree() throws Exception {
		open("");
		// The field is added to the model, not to the tree; refresh with no row selected reloads
		// the tree, giving three child rows.
		Thing field = new Thing("examples.ai.Form/@Field");
		field.put("name", "phone");
		model.addChild(field);
		editor.refresh();
		assertTrue(SwtTest.waitFor(() -> row(-1).getItemCount() == 3, 3000));
	}

	@Test
	void settingsModelAndDialogs() throws Exception {
		open("");
		press(editor.settingUIToolItem);
		assertEquals(editor.actionContext.get("settingComposite"), editor.editorStackLayout.topControl);
		select(1);
		// For the email row the combo lists three task executors; saving the third one stores
		// 'modify'.
		assertEquals(3, editor.taskCombo.getItemCount());
		editor.taskCombo.select(2);
		editor.taskCombo.notifyListeners(SWT.Selection, new Event());
		assertTrue(editor.isDirty());
		press(editor.saveConfigButton);
		assertEquals("modify", email().getString("ai_chatTaskExecutor"));
		assertFalse(editor.isDirty());

		press(editor.modelUIToolITem);
		assertEquals(editor.actionContext.get("modelComposite"), editor.editorStackLayout.topControl);
		form("modelForm").fields.get("label").setText("Mail");
		press(editor.saveModelButton);
		assertEquals("Mail", email().getString("label"));

		// Picks the second entry of the chat service list, whose label then shows in the text
		// field.
		dialog(() -> press(editor.selectChatServiceButton), "OK", s -> ((org.eclipse.swt.widgets.List) s.getChildren()[0]).select(1));
		assertEquals("Local chat server", editor.chatServiceText.getText());
		// The root task dialog stores its text as the model's prompt and marks the model for
		// generation.
		dialog(() -> press(editor.rootTaskToolItem), "OK", s -> firstText(s).setText("Make a form"));
		assertEquals("Make a form", model.getString("ai_generatePrompt"));
		assertTrue(editor.agent.isNeedGenerate(model));
		// Confirming the refresh dialog empties the agent's chat context names.
		dialog(() -> press(editor.refreshToolItem), "OK", s -> {
		});
		assertTrue(editor.agent.getChatContextNames().isEmpty());
	}

	@Test
	void rowColoursAndChecks() throws Exception {
		open(NEED);
		// A treeColor attribute on the name field colours its row: #ff0000 gives red 255 and green
		// 0.
		email().getParent().getChilds().get(0).put("treeColor", "#ff0000");
		editor.updateTreeItemStatus(row(-1), model);
		assertEquals(255, row(0).getBackground().getRed());
		assertEquals(0, row(0).getBackground().getGreen());
		assertEquals(shell.getDisplay().getSystemColor(SWT.COLOR_CYAN), row(1).getBackground());

		// A thing parsed from the same XML is a different thing, and its row stays unchecked, so
		// matching does not go by XML.
		Thing twin = SwtTest.thing(email().toXML());
		editor.checkSelection(twin, row(-1), true);
		assertFalse(row(1).getChecked());
		editor.checkSelection(email(), row(-1), true);
		assertTrue(row(1).getChecked());
		// Checking a row also marks its TreeModelItem data.
		assertTrue(((TreeModelItem) row(1).getData()).isChecked());
		editor.addSelectThings(List.of(model.getChilds().get(0), email()));
		assertTrue(row(0).getChecked() && row(1).getChecked());
		assertTrue(((TreeModelItem) row(0).getData()).isChecked());

		List<Thing> things = new ArrayList<Thing>();
		// With both rows checked, collecting from the root row gives the model's children in
		// order.
		editor.initSelectedThings(row(-1), true, things);
		assertEquals(model.getChilds(), things);
	}

	/**
	 * Target of getFormValueAttribute: the config form reads its values from the ai_config
	 * attribute.
	 */
	public static String valueAttribute() {
		return "ai_config";
	}

	@Test
	void taskValuesAreJsonAndBadJsonGivesAnEmptyForm() throws Exception {
		open("");
		Thing task = SwtTest.thing("<ChatTaskExecutor name=\"t\"><actions><JavaAction name=\"getFormValueAttribute\" className=\""
				+ getClass().getName() + "\" methodName=\"valueAttribute\"/></actions></ChatTaskExecutor>");
		// JSON in the attribute fills the form; '{bad' cannot be parsed, so every form field comes
		// back empty.
		email().put("ai_config", "{\"name\": \"n1\"}");
		editor.setChatTaskExecutorThing(email(), task);
		assertEquals("n1", form("configForm").getValues().get("name"));
		email().put("ai_config", "{bad");
		editor.setChatTaskExecutorThing(email(), task);
		assertEquals(Map.of("name", "", "label", "", "description", ""), form("configForm").getValues());
	}

	@Test
	void doSaveSavesOnlyTheViewOnTop() throws Exception {
		open("");
		// With the settings view on top, doSave leaves the model form's edit unsaved. With the
		// model view on top it saves the label, and the settings stay unset.
		select(1);
		form("modelForm").fields.get("label").setText("Mail");
		editor.doSave();
		assertEquals("Email", email().getString("label"));
		editor.editorStackLayout.topControl = (Control) editor.actionContext.get("modelComposite");
		editor.doSave();
		assertEquals("Mail", email().getString("label"));
		assertNull(email().getString("ai_chatTaskExecutor"));
	}
}
