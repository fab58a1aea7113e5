/*
 * Sends one prompt to an OpenAI-compatible completions endpoint through
 * DefaultJsonChatService.send, with the same url, apiKey and model settings and the same abort
 * handling, and turns the first choice's text and the usage into an assistant ChatMessage.
 */
package telbedor.ai;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.completion.CompletionService;
import telbedor.lang.util.JacksonFormator;

/**
 * A completion service that speaks the OpenAI-compatible completions API (POST of model and
 * prompt to the config's url, e.g. .../v1/completions), configured like DefaultJsonChatService.
 */
public class JsonCompletionService extends CompletionService {
	public JsonCompletionService(Thing config, ActionContext actionContext) {
		super(config, actionContext);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ChatMessage complete(String prompt, ChatRequest request) throws Exception {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("model", config.getString("model"));
		body.put("prompt", prompt);
		HttpResponse<InputStream> response = DefaultJsonChatService.send(config, body, request);
		// A null response means the request was aborted.
		if (response == null) {
			return null;
		}
		String json;
		// The whole body is read, and the stream closed, before the status is looked at.
		try (InputStream in = response.body()) {
			json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// An error status is thrown, with the code and message that parseError finds.
		if (response.statusCode() != 200) {
			String[] error = DefaultJsonChatService.parseError(response.statusCode(), json);
			throw new CompletionException(error[0], error[1]);
		}
		Map<String, Object> answer = (Map<String, Object>) JacksonFormator.parseObject(json);
		// Only the first choice's text is used.
		Map<String, Object> choice = (Map<String, Object>) ((List<Object>) answer.get("choices")).get(0);
		ChatMessage message = ChatMessage.newAssistantMessage((String) choice.get("text"));
		message.setUsage(DefaultJsonChatService.parseUsage(answer.get("usage")));
		return message;
	}
}
