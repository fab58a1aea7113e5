package telbedor.lang.ai.utils;

import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatServiceUtil;

public class AIUtils {
	/** The default chat service config; its create action gives the selected chat service. */
	public static Thing getDefaultChatServiceThing() {
		// The same thing as ChatServiceUtil.getDefaultChatService(); the services are made and
		// cached there.
		return ChatServiceUtil.getDefaultChatService();
	}
}
