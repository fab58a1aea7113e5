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

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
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
	static final String BLOCK = "&#10;```xml&#10;&lt;Field name=&quot;email&quot; label=&quot;E-mail&quot; descriptors=&quot;examples.ai.Form/@Field&quot;/&gt;&#10;```";
	static int count;
	Shell shell;
	SimpleAIThingEditor editor;
	Thing model;

	@BeforeAll
	static void startServer() throws Exception {
		ChatServerStub.start(8765);
	}

	@AfterEach
	void close() {
		if (shell != null) {
			shell.dispose();
		}
	}

	/** Opens the editor, as the launcher does, on a fresh copy of a small model. */
	void open(String emailAttributes) throws Exception {
		String path = "tests.ai.Model" + (++count);
		File file = new File(World.getInstance().getPath(), path.replace('.', '/') + ".xml");
		file.getParentFile().mkdirs();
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
		assertTrue(SwtTest.waitFor(() -> editor.thingTree.getItemCount() == 1, 5000));
		SwtTest.waitFor(() -> false, 300);
	}

	Thing email() {
		return model.getChilds().get(1);
	}

	TreeItem row(int i) {
		return i < 0 ? editor.thingTree.getItem(0) : editor.thingTree.getItem(0).getItem(i);
	}

	static void press(Widget widget) {
		if (widget instanceof Button && (widget.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			((Button) widget).setSelection(!((Button) widget).getSelection());
		} else if (widget instanceof ToolItem && (widget.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			((ToolItem) widget).setSelection(true);
		}
		widget.notifyListeners(SWT.Selection, new Event());
	}

	void check(int i) {
		TreeItem item = row(i);
		item.setChecked(true);
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		editor.thingTree.notifyListeners(SWT.Selection, e);
	}

	void select(int i) {
		editor.thingTree.setSelection(row(i));
		editor.thingTree.notifyListeners(SWT.Selection, new Event());
	}

	boolean idle() {
		return editor.startToolItem.isEnabled() && !editor.agent.isExecuting();
	}

	/** Presses a button of the dialog opened by the action, once the dialog shows. */
	Shell dialog(Runnable action, String buttonText, java.util.function.Consumer<Shell> fill) {
		Shell[] found = new Shell[1];
		List<Shell> before = List.of(shell.getShells());
		action.run();
		assertTrue(SwtTest.waitFor(() -> {
			for (Shell s : shell.getShells()) {
				if (!before.contains(s) && s.isVisible()) {
					found[0] = s;
					return true;
				}
			}
			return false;
		}, 3000));
		fill.accept(found[0]);
		pressText(found[0], buttonText);
		return found[0];
	}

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
}
