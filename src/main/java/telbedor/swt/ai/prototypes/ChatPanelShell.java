package telbedor.swt.ai.prototypes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.xmeta.ActionContext;
import org.xmeta.Bindings;
import org.xmeta.Thing;
import org.xmeta.util.UtilString;

import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.swt.ai.chat.ChatPanel;

/**
 * Builds the view of ChatPanel on parent: the ChatText, the input box and the buttons, each put
 * into the context's globals under the name ChatPanel reads. Buttons call the ChatPanel found in
 * the context (chatPanel).
 */
public class ChatPanelShell {
	public static Composite createMainComposite(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Bindings g = actionContext.g();
		Composite mainComposite = new Composite((Composite) actionContext.getObject("parent"), SWT.NONE);
		mainComposite.setLayout(new GridLayout());
		// Put under the thing's name so that other code can find the composite in the globals.
		g.put(self.getMetadata().getName(), mainComposite);

		// The ChatText thing puts chatText into the globals under its name.
		Control browser = (Control) self.getThing("chatText").doAction("create", actionContext, "parent", mainComposite);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The Chatter thing puts chatter into the globals the same way.
		self.getThing("chatter").doAction("create", actionContext);

		Text userText = new Text(mainComposite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// 60 pixels high; only the width grows with the panel.
		data.heightHint = 60;
		userText.setLayoutData(data);
		g.put("userText", userText);

		Composite buttonsComposite = new Composite(mainComposite, SWT.NONE);
		buttonsComposite.setLayout(new RowLayout());
		g.put("buttonsComposite", buttonsComposite);
		// Each handler looks up the panel at click time rather than now, so a ChatPanel made after
		// this view is still found.
		button(buttonsComposite, "sendButton", "lang:d=发送(&amp;S)&en=Send(&amp;S)", actionContext).addListener(SWT.Selection,
				e -> panel(actionContext).sendButtonSelection());
		button(buttonsComposite, "floatInputButton", "lang:d=浮动输入&en=Float input", actionContext).addListener(SWT.Selection,
				e -> panel(actionContext).floatInputButtonSelection(actionContext));
		button(buttonsComposite, "contextButton", "lang:d=上下文&en=Context", actionContext).addListener(SWT.Selection,
				e -> panel(actionContext).contextButtonSelection(actionContext));
		Button serviceButton = button(buttonsComposite, "serviceButton", "lang:d=聊天服务&en=Service", actionContext);
		// The menu is rebuilt on each click, so changes to the config show up.
		serviceButton.addListener(SWT.Selection, e -> showServiceMenu(serviceButton, actionContext));
		button(buttonsComposite, "resetButton", "lang:d=重置&en=Reset", actionContext).addListener(SWT.Selection,
				e -> panel(actionContext).reset());
		button(buttonsComposite, "configButton", "lang:d=配置&en=Config", actionContext).addListener(SWT.Selection,
				e -> panel(actionContext).configButtonSelection(actionContext));
		return mainComposite;
	}

	private static Button button(Composite parent, String name, String label, ActionContext actionContext) {
		Button button = new Button(parent, SWT.PUSH);
		// The label string is resolved through UtilString.getString in this context.
		button.setText(UtilString.getString(label, actionContext));
		// Also put into the globals under its name, where ChatPanel reads it.
		actionContext.g().put(name, button);
		return button;
	}

	private static ChatPanel panel(ActionContext actionContext) {
		return ChatPanel.getInstance(actionContext);
	}

	/** A menu of the services of the default chat service config (groups not disabled); a choice sets it on the panel. */
	private static void showServiceMenu(Button serviceButton, ActionContext actionContext) {
		if (serviceButton.getMenu() != null) {
			// The previous menu is disposed first, so repeated clicks don't pile up menus.
			serviceButton.getMenu().dispose();
		}
		Menu menu = new Menu(serviceButton);
		// Entries of disabled groups are left out, the same as in getDefaultChatService(name,
		// type, ...).
		for (Thing service : ChatServiceUtil.getChatServiceEntries(ChatServiceUtil.getDefaultChatService())) {
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(service.getMetadata().getLabel());
			// The entry thing itself is passed to the panel, not a ChatService made from it.
			item.addListener(SWT.Selection, e -> panel(actionContext).setChatService(service));
		}
		serviceButton.setMenu(menu);
		// Shown at once, on the button's click.
		menu.setVisible(true);
	}
}
