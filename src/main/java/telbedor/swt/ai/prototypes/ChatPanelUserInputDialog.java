package telbedor.swt.ai.prototypes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.util.UtilString;

import telbedor.swt.ai.chat.ChatPanel;

/**
 * Builds the float input window of ChatPanel: a Shell on parent with floatUserText and
 * floatSendButton, put into the context's globals. The button starts with the label and state of
 * the main send button and calls floatSendButtonSelection.
 */
public class ChatPanelUserInputDialog {
	public static Shell create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		ChatPanel chatPanel = ChatPanel.getInstance(actionContext);
		// The window is a dialog owned by the shell under "parent" in the context, so it stays
		// above that shell.
		Shell shell = new Shell((Shell) actionContext.getObject("parent"), SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(UtilString.getString(self.getMetadata().getLabel(), actionContext));
		shell.setLayout(new GridLayout(2, false));

		Text floatUserText = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		floatUserText.setLayoutData(new GridData(GridData.FILL_BOTH));
		Button floatSendButton = new Button(shell, SWT.PUSH);
		// Label and enabled state are copied once here; later changes to the main send button are
		// not mirrored by this code.
		floatSendButton.setText(chatPanel.sendButton.getText());
		floatSendButton.setEnabled(chatPanel.sendButton.getEnabled());
		floatSendButton.addListener(SWT.Selection, e -> chatPanel.floatSendButtonSelection());
		shell.setSize(500, 140);

		// Building a second window replaces both entries, so readers of these globals see the last
		// window built.
		actionContext.g().put("floatUserText", floatUserText);
		actionContext.g().put("floatSendButton", floatSendButton);
		return shell;
	}
}
