/*
 * Builds the editor's three dialogs from values in the context. Each one is a resizable 480x320
 * shell with a one-column grid, parented on the context's parent shell. The buttons run their
 * action and then dispose the shell, so a choice takes effect only through a button. The service
 * selector keeps a list of things parallel to its rows; the root task editor writes the prompt and
 * a generation flag to the edit thing and saves it.
 */
package telbedor.swt.app.editors.ai.prototypes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.util.UtilString;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.swt.app.editors.ai.SimpleAIThingEditor;

/**
 * Builds the dialogs of SimpleAIThingEditor (the things ChatServiceSelector, AIRootTaskEditor and
 * AgentHelpShell beside this class). Each returns its Shell, not yet visible.
 */
public class EditorDialogs {
	/** Lists Auto and the default config's chat services; OK gives the choice to the agent. */
	public static Shell createChatServiceSelector(ActionContext actionContext) {
		Agent agent = (Agent) actionContext.get("agent");
		SimpleAIThingEditor editor = (SimpleAIThingEditor) actionContext.get("editor");
		Shell shell = shell(actionContext, "lang:d=选择聊天服务&en=Select chat service", 1);
		org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(shell, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		List<Thing> services = new ArrayList<Thing>();
		// services matches the list rows one-to-one; null at index 0 stands for Auto, so choosing
		// Auto hands the agent a null service.
		services.add(null);
		list.add(UtilString.getString("lang:d=自动&en=Auto", actionContext));
		for (Thing service : ChatServiceUtil.getChatServiceEntries(ChatServiceUtil.getDefaultChatService())) {
			services.add(service);
			list.add(service.getParent().getMetadata().getLabel() + " / " + service.getMetadata().getLabel());
		}
		// indexOf gives -1 when the current service is not listed, and Math.max turns that into 0,
		// Auto; a null current service also matches index 0.
		list.select(Math.max(0, services.indexOf(agent.getChatServiceThing())));
		button(shell, "OK", () -> {
			// With no row selected nothing changes, but the shell still closes.
			if (list.getSelectionIndex() >= 0) {
				agent.setChatServiceThing(services.get(list.getSelectionIndex()));
				// The label is refreshed and the parent laid out again, since the new name may
				// need a different width.
				editor.initChatServiceLabel();
				((Shell) actionContext.get("parent")).layout(true, true);
			}
		});
		return shell;
	}

	/** Edits the prompt of the agent's edit thing and marks it for generation. */
	public static Shell createAIRootTaskEditor(ActionContext actionContext) {
		Agent agent = (Agent) actionContext.get("agent");
		SimpleAIThingEditor editor = (SimpleAIThingEditor) actionContext.get("agentShell");
		Thing root = agent.getEditThing();
		// With a task whose promptName is question, the dialog reads and writes root's question
		// attribute; with no such task it uses prompt.
		String promptName = promptName(agent, root);
		Shell shell = shell(actionContext, "lang:d=根任务&en=Root task", 1);
		new Label(shell, SWT.NONE).setText(root.getMetadata().getLabel() + " / " + promptName);
		Text text = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		String prompt = root.getString(promptName);
		text.setText(prompt == null ? "" : prompt);
		button(shell, "OK", () -> {
			root.put(promptName, text.getText());
			// The flag is stored as the string true and saved with the prompt; the tree is then
			// refreshed so the row shows its new state.
			root.put(Agent.NEED_GENERATE, "true");
			root.save();
			editor.updateTreeStatus();
		});
		return shell;
	}

	/** A short help text. */
	public static Shell createAgentHelpShell(ActionContext actionContext) {
		Shell shell = shell(actionContext, "lang:d=帮助&en=Help", 1);
		Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		text.setText(UtilString.getString("lang:d=勾选需要生成的节点（青色），然后点击开始。"
				+ "Agent把节点的提示和XML发送给聊天服务，并用回答中的XML更新节点。"
				+ "打开确认更新后，结果先显示在结果页，点击确认才应用。"
				+ "&en=Check the things to generate (cyan rows), then press Start. "
				+ "The agent sends each thing's prompt and XML to the chat service and updates the thing "
				+ "with the XML of the answer. With Confirm updates on, the answer waits in the Result tab "
				+ "until Confirm applies it; Correct XML asks the service to mend malformed XML. "
				+ "Settings picks a thing's task and edits its values; Model edits its attributes.", actionContext));
		// The empty action leaves Close only disposing the shell.
		button(shell, "Close", () -> {
		});
		return shell;
	}

	/** The attribute that holds the prompt of the thing: the promptName of the task the agent runs for it, else prompt. */
	static String promptName(Agent agent, Thing thing) {
		Thing task = agent.getChatTaskExecutorThingOrFirst(thing);
		// The promptName is used only when the task has a value for it.
		return task != null && task.valueExists("promptName") ? task.getString("promptName") : "prompt";
	}

	private static Shell shell(ActionContext actionContext, String title, int columns) {
		Shell shell = new Shell((Shell) actionContext.get("parent"), SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(UtilString.getString(title, actionContext));
		shell.setLayout(new GridLayout(columns, false));
		shell.setSize(480, 320);
		return shell;
	}

	/** A button that runs the action and closes the shell; the dialog's close box cancels. */
	private static void button(Shell shell, String text, Runnable action) {
		Button button = new Button(shell, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, e -> {
			action.run();
			// The action runs first because it may read widgets in the shell, such as the prompt
			// text, which are unusable once disposed.
			shell.dispose();
		});
	}
}
