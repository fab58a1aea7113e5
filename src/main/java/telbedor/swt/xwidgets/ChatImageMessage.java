package telbedor.swt.xwidgets;

import java.util.Base64;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A message bubble that shows an image, from a url or from its bytes (as a data URI).
 */
public class ChatImageMessage extends ChatTextMessage {
	public ChatImageMessage(ChatText chatText, String icon, String userName, boolean local) {
		super(chatText, icon, userName, local);
		// The content is an img tag, so it must not go through markdown.
		setMarkdown(false);
	}

	public void setImage(String url) {
		// Escaped, so quotes in the url can't end the src attribute.
		setContent("<img src=\"" + StringEscapeUtils.escapeHtml4(url) + "\">");
	}

	public void setImage(byte[] image) {
		setImage("data:" + mimeType(image) + ";base64," + Base64.getEncoder().encodeToString(image));
	}

	/** The image type from the first bytes: JPEG, GIF, WebP, else PNG. */
	static String mimeType(byte[] b) {
		// Only leading signature bytes are checked: FF D8 for JPEG, "GIF", and "RI" at 0 with "WE"
		// at 8 for WebP. Empty or unknown bytes fall back to PNG.
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
			return "image/gif";
		}
		if (b.length > 11 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E') {
			return "image/webp";
		}
		return "image/png";
	}
}
