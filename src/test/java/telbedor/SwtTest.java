package telbedor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

import stubs.ChatServer;
import telbedor.lang.ai.chat.ChatServiceUtil;

/** The one Display of the test suite, a loop that runs it until a condition holds, and the suite's stand-in chat server. */
public class SwtTest {
	static ChatServer chatServer;

	public static Display display() {
		// Display.getDefault binds to the first thread that calls it, so all SWT work of the tests
		// must stay on that thread.
		return Display.getDefault();
	}

	public static Shell shell() {
		Shell shell = new Shell(display());
		shell.setSize(800, 600);
		return shell;
	}

	/** Dispatches events until the condition holds; false when timeoutMs passes first. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		Display display = display();
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// readAndDispatch gives false when no event was waiting; the short sleep keeps the
			// loop from spinning.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// An interrupt ends the wait as a timeout does.
					return false;
				}
			}
		}
		return true;
	}

	public static void waitUntil(BooleanSupplier condition) {
		assertTrue(waitFor(condition, 10000));
	}

	public static Thing thing(String xml) throws Exception {
		Thing thing = new Thing();
		thing.parseXML(xml);
		return thing;
	}

	/** Runs the thing's create action in the shell, lays the shell out and opens it; gives the action's context. */
	public static ActionContext create(Shell shell, Thing thing) {
		ActionContext ac = new ActionContext();
		ac.put("parent", shell);
		thing.doAction("create", ac);
		// The layout is set after create, so the control made by the action fills the shell.
		shell.setLayout(new FillLayout());
		shell.layout(true, true);
		shell.open();
		return ac;
	}

	/** The stand-in chat server of the suite, started on first use; its key is the default config's, sk-local. */
	public static synchronized ChatServer chatServer() throws IOException {
		if (chatServer == null) {
			// chatServiceEntry reads the port from getPort, so no fixed port is relied on here.
			chatServer = new ChatServer(0, "sk-local");
		}
		return chatServer;
	}

	/** A chat service entry of the stand-in server. */
	public static Thing chatServiceEntry(String apiKey) throws IOException {
		Thing entry = new Thing("telbedor.ai.DefaultJsonChatService");
		entry.set("url", "http://localhost:" + chatServer().getPort() + "/v1/chat/completions");
		entry.set("apiKey", apiKey);
		entry.set("model", "m");
		return entry;
	}

	/** Points the default config's first entry at the stand-in server; the Runnable points it back. */
	public static Runnable useChatServer() throws IOException {
		Thing entry = ChatServiceUtil.getDefaultChatService().getChilds().get(0).getChilds().get(0);
		// Kept so the returned Runnable can put it back.
		String url = entry.getString("url");
		// Only the url changes; the entry keeps its own key, which must be the server's sk-local.
		entry.set("url", chatServiceEntry("").getString("url"));
		// Reloaded so the services built from the config see the new url.
		ChatServiceUtil.reloadChatServices();
		return () -> {
			entry.set("url", url);
			ChatServiceUtil.reloadChatServices();
		};
	}
}
