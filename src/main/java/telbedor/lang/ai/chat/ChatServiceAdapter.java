package telbedor.lang.ai.chat;

import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

/**
 * Actions of the ChatServiceAdapter thing: groups (ChatService children) of chat service entries,
 * one of which is selected.
 */
public class ChatServiceAdapter {
	/** The chat service of the selected entry. */
	public static Object create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.get("self");
		Thing entry = getChatService(self);
		// Null when the adapter selects no entry.
		return entry == null ? null : ChatServiceUtil.createChatService(entry, actionContext);
	}

	/** The selected entry's thing. */
	public static Thing getChatService(ActionContext actionContext) {
		return getChatService((Thing) actionContext.get("self"));
	}

	/** The adapter's chatService attribute if set, else the first entry of the first group not marked disable. */
	public static Thing getChatService(Thing adapter) {
		// The chatService attribute overrides the entries.
		String path = adapter.getStringBlankAsNull("chatService");
		if (path != null) {
			return World.getInstance().getThing(path);
		}
		List<Thing> entries = ChatServiceUtil.getChatServiceEntries(adapter);
		// With no entries there is no service.
		return entries.isEmpty() ? null : entries.get(0);
	}
}
