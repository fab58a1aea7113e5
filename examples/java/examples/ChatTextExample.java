// The host's part of the ChatText example: creates the view and adds messages through ChatText's public calls.
package examples;

import java.io.ByteArrayOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.TokenUsage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.lang.ai.utils.AIUtils;
import telbedor.swt.xwidgets.ChatText;

public class ChatTextExample {
	static final String[] CHUNKS = { "Sure.", " Here is a **streamed** answer", " with a list:\n\n- one\n- two\n",
			"\n```java\nSystem.out.println(\"hi\");\n```\n" };

	/**
	 * Runs the ChatText@0 child's create in this same context, which must leave the widget under
	 * "chatText"; then it plays back a canned answer with timers on the UI thread. The chat
	 * service is only created, as the source of the responses and for the image's label, and no
	 * request is sent.
	 */
	public static void create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.get("self");
		self.getThing("ChatText@0").doAction("create", actionContext);
		ChatText chatText = (ChatText) actionContext.get("chatText");
		// Text the user sends from the view is shown again as user content under the name "page".
		chatText.setListener(message -> chatText.addUserContent("page", message, true));

		chatText.addSystemMessage("Welcome. This is the **ChatText** example.");
		chatText.addUserContent("You", "Show me a streamed answer and an image.", true);

		ChatService service = ChatServiceUtil.createChatService(AIUtils.getDefaultChatServiceThing(), actionContext);
		ChatRequest request = new ChatRequest();
		Display display = Display.getCurrent();
		// Chunk i is shown 400 × (i + 1) ms after create, so the four chunks arrive at 400, 800,
		// 1200 and 1600 ms in order, like a stream; each gets its own final ChatResponse because
		// the lambda runs later.
		for (int i = 0; i < CHUNKS.length; i++) {
			final ChatResponse chunk = new ChatResponse(service, request);
			chunk.setContent(CHUNKS[i]);
			// Only the last chunk carries token usage: 12 prompt, 30 completion, 42 total.
			if (i == CHUNKS.length - 1) {
				chunk.setUsage(new TokenUsage(12, 30, 42));
			}
			display.timerExec(400 * (i + 1), () -> chatText.addChatResponse(false, chunk));
		}
		// The image comes 400 ms after the last chunk, at 2000 ms with four chunks.
		display.timerExec(400 * (CHUNKS.length + 1), () -> chatText.addImage(false, null, service.getLabel(), picture(display)));
	}

	/** A small PNG drawn here: a gradient with a circle. */
	static byte[] picture(Display display) {
		Image image = new Image(display, 240, 120);
		GC gc = new GC(image);
		gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_BLUE));
		gc.setBackground(display.getSystemColor(SWT.COLOR_CYAN));
		// With vertical false the gradient runs left to right from dark blue to cyan over the
		// whole 240×120 image.
		gc.fillGradientRectangle(0, 0, 240, 120, false);
		gc.setBackground(display.getSystemColor(SWT.COLOR_YELLOW));
		// A 60-pixel circle at (90, 30) has its centre at (120, 60), the middle of the image.
		gc.fillOval(90, 30, 60, 60);
		gc.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		// The pixels are taken into ImageData before the image is disposed, and the PNG is encoded
		// from that data.
		image.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		loader.save(out, SWT.IMAGE_PNG);
		return out.toByteArray();
	}
}
