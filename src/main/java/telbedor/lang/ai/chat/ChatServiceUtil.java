package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.completion.CompletionChatService;
import telbedor.lang.ai.completion.CompletionService;

/**
 * The default chat service config (a ChatServiceAdapter thing with groups of service entries)
 * and the chat services made from its entries.
 */
public class ChatServiceUtil {
	/** The path of the default config; a changed copy is saved to the world home. */
	private static final String DEFAULT_CHAT_SERVICES = "telbedor.lang.ai.chat.DefaultChatServices";
	/**
	 * Made services are keyed by the entry's path, not its name, so entries with the same name in
	 * different groups never share one.
	 */
	private static final Map<String, ChatService> services = new ConcurrentHashMap<String, ChatService>();

	/** The default chat service config thing. */
	public static Thing getDefaultChatService() {
		return World.getInstance().getThing(DEFAULT_CHAT_SERVICES);
	}

	/**
	 * The chat service of the default config's entry with that name (and that type, when type is
	 * not null) in a group not marked disable, made once and kept until reloadChatServices();
	 * null when there is no such entry.
	 */
	public static ChatService getDefaultChatService(String name, String type, ActionContext actionContext) {
		if (name == null) {
			return null;
		}
		for (Thing entry : getChatServiceEntries(getDefaultChatService())) {
			// The first match in group and entry order wins. A null type matches an entry of any
			// type.
			if (name.equals(entry.getMetadata().getName()) && (type == null || type.equals(entry.getString("type")))) {
				String path = entry.getMetadata().getPath();
				ChatService service = services.get(path);
				if (service == null) {
					service = createChatService(entry, actionContext);
					// A create action that gives neither kind of service is not cached, so it runs
					// again on the next call.
					if (service != null) {
						services.put(path, service);
					}
				}
				return service;
			}
		}
		return null;
	}

	/** The entries of the adapter's groups not marked disable (none for a null adapter). */
	public static List<Thing> getChatServiceEntries(Thing adapter) {
		List<Thing> entries = new ArrayList<Thing>();
		if (adapter == null) {
			return entries;
		}
		for (Thing group : adapter.getChilds()) {
			if (!group.getBoolean("disable")) {
				entries.addAll(group.getChilds());
			}
		}
		return entries;
	}

	/** Forgets the services made so far, so changed entries take effect. */
	public static void reloadChatServices() {
		services.clear();
	}

	/** Runs the thing's create action; a CompletionService is wrapped in a CompletionChatService. */
	public static ChatService createChatService(Thing thing, ActionContext actionContext) {
		// A fresh context when none is given, so the create action always gets one.
		Object obj = thing.doAction("create", actionContext != null ? actionContext : new ActionContext());
		if (obj instanceof ChatService) {
			return (ChatService) obj;
		} else if (obj instanceof CompletionService) {
			return new CompletionChatService((CompletionService) obj);
		}
		// Any other result, null included, gives null.
		return null;
	}
}
