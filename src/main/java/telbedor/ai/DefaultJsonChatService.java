/*
 * Talks to an OpenAI-compatible chat completions endpoint over HTTP. create picks this service or
 * a JsonCompletionService from the thing's type; body turns a ChatRequest into the JSON body, and
 * send POSTs it with the shared HttpClient. doRequest reads the reply: a non-200 status becomes a
 * ChatResponseError through parseError, a plain answer goes to parseAnswer, and a streamed one
 * goes to readStream, which reports text chunks as they come and then builds the whole message.
 * The request's abort action first cancels the HTTP future and, once the body arrives, closes its
 * stream, so an abort at either stage gives null. JsonCompletionService reuses send, parseError
 * and parseUsage.
 */
package telbedor.ai;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.TokenUsage;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.util.JacksonFormator;

/**
 * A chat service that speaks the OpenAI-compatible chat completions API over HTTP. Its config
 * thing gives url, apiKey (sent as a bearer token) and model; they are read at each request.
 * Streaming uses server-sent events.
 */
public class DefaultJsonChatService extends ChatService {
	/**
	 * One client is shared by every instance and by JsonCompletionService.
	 */
	static final HttpClient client = HttpClient.newHttpClient();

	public DefaultJsonChatService(Thing config, ActionContext actionContext) {
		super(config, actionContext);
	}

	/**
	 * The thing's create action: the chat service, or for type "completion" a
	 * JsonCompletionService.
	 */
	public static Object create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.get("self");
		// A blank or missing type, or any value other than "completion", gives the chat service.
		if ("completion".equals(self.getStringBlankAsNull("type"))) {
			return new JsonCompletionService(self, actionContext);
		}
		return new DefaultJsonChatService(self, actionContext);
	}

	/**
	 * POSTs body (as JSON) to the config's url with its apiKey and waits for the answer;
	 * request.abort() cancels the wait. Null when the request was aborted. A failure throws the
	 * exception that happened (a connect failure, which HttpClient leaves without a message, names the url).
	 */
	static HttpResponse<InputStream> send(Thing config, Map<String, Object> body, ChatRequest request) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(config.getString("url")))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(JacksonFormator.formatObject(body), StandardCharsets.UTF_8));
		// With a blank or missing apiKey, no Authorization header is sent.
		String apiKey = config.getStringBlankAsNull("apiKey");
		if (apiKey != null) {
			builder.header("Authorization", "Bearer " + apiKey);
		}
		CompletableFuture<HttpResponse<InputStream>> future = client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
		// The abort action is set before isAborted is checked. An abort that came earlier returns
		// null here, and one that comes later cancels the future, so future.get throws
		// CancellationException and null is returned.
		request.setAbortAction(() -> future.cancel(true));
		if (request.isAborted()) {
			return null;
		}
		try {
			return future.get();
		} catch (CancellationException e) {
			return null;
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// The cause is rethrown instead of the ExecutionException wrapper. A ConnectException
			// without a message is replaced by one that names the url and keeps the original as
			// its cause.
			if (cause instanceof ConnectException && cause.getMessage() == null) {
				cause = new ConnectException("Cannot connect to " + config.getString("url")).initCause(cause);
			}
			throw cause instanceof Exception ? (Exception) cause : e;
		}
	}

	/** The code and message of an API error JSON, or the status and body when it isn't one. */
	@SuppressWarnings("unchecked")
	static String[] parseError(int status, String body) {
		// Any failure falls to the catch, such as a body that isn't JSON or has no error object.
		// Status 401 with {"error":{"message":"bad key"}} gives {"401", "bad key"}; status 502
		// with body "Bad Gateway" gives {"502", "Bad Gateway"}.
		try {
			Map<String, Object> error = (Map<String, Object>) ((Map<String, Object>) JacksonFormator.parseObject(body)).get("error");
			Object code = error.get("code");
			return new String[] { code != null ? code.toString() : String.valueOf(status), String.valueOf(error.get("message")) };
		} catch (Exception e) {
			return new String[] { String.valueOf(status), body };
		}
	}

	@SuppressWarnings("unchecked")
	static TokenUsage parseUsage(Object obj) {
		// Null or a value that isn't a map gives no usage at all.
		if (!(obj instanceof Map)) {
			return null;
		}
		Map<String, Object> usage = (Map<String, Object>) obj;
		return new TokenUsage(toInt(usage.get("prompt_tokens")), toInt(usage.get("completion_tokens")), toInt(usage.get("total_tokens")));
	}

	/**
	 * A missing or non-numeric count becomes 0.
	 */
	static int toInt(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/**
	 * Messages keep the request's order. content is put even when null, tool_calls only when the
	 * list is not empty, and tool_call_id only when set. In stream mode include_usage asks the
	 * server to send the usage in the stream.
	 */
	Map<String, Object> body(ChatRequest request, boolean stream) {
		List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
		for (ChatMessage message : request.getMessages()) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("role", message.getRole());
			m.put("content", message.getContent());
			if (message.getToolCalls() != null && !message.getToolCalls().isEmpty()) {
				List<Map<String, Object>> calls = new ArrayList<Map<String, Object>>();
				for (ToolCall call : message.getToolCalls()) {
					Map<String, Object> function = new LinkedHashMap<String, Object>();
					function.put("name", call.getFunction().getName());
					function.put("arguments", call.getFunction().getArguments());
					Map<String, Object> c = new LinkedHashMap<String, Object>();
					c.put("id", call.getId());
					c.put("type", call.getType());
					c.put("function", function);
					calls.add(c);
				}
				m.put("tool_calls", calls);
			}
			if (message.getToolCallId() != null) {
				m.put("tool_call_id", message.getToolCallId());
			}
			messages.add(m);
		}
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("model", config.getString("model"));
		body.put("messages", messages);
		List<Map<String, Object>> tools = getToolFunctions();
		// The tools key is left out when no tool functions are given.
		if (!tools.isEmpty()) {
			body.put("tools", tools);
		}
		if (stream) {
			body.put("stream", true);
			body.put("stream_options", Map.of("include_usage", true));
		}
		return body;
	}

	@Override
	protected Object doRequest(ChatRequest request, boolean stream, ChatListener listener) throws Exception {
		HttpResponse<InputStream> response = send(config, body(request, stream), request);
		// send gives null only when the request was aborted.
		if (response == null) {
			return null;
		}
		try (InputStream in = response.body()) {
			// From here on an abort closes the body stream, so a blocked read fails instead of
			// waiting; a failure to close is ignored.
			request.setAbortAction(() -> {
				try {
					in.close();
				} catch (Exception e) {
					// the reader sees the abort
				}
			});
			// An error status is read whole and returned as a ChatResponseError, not thrown.
			if (response.statusCode() != 200) {
				String[] error = parseError(response.statusCode(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
				return new ChatResponseError(this, error[0], error[1]);
			}
			if (!stream) {
				return parseAnswer(request, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			fireStreamStart(request, listener);
			return readStream(request, listener, new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
		} catch (Exception e) {
			if (request.isAborted()) {
				return null;
			}
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	ChatResponse parseAnswer(ChatRequest request, String json) {
		Map<String, Object> answer = (Map<String, Object>) JacksonFormator.parseObject(json);
		Map<String, Object> m = (Map<String, Object>) ((Map<String, Object>) ((List<Object>) answer.get("choices")).get(0)).get("message");
		ChatMessage message = ChatMessage.newAssistantMessage((String) m.get("content"));
		message.setReasoningContent((String) m.get("reasoning_content"));
		if (m.get("tool_calls") instanceof List) {
			List<ToolCall> calls = new ArrayList<ToolCall>();
			for (Object obj : (List<Object>) m.get("tool_calls")) {
				Map<String, Object> c = (Map<String, Object>) obj;
				Map<String, Object> f = (Map<String, Object>) c.get("function");
				calls.add(new ToolCall((String) c.get("id"), (String) f.get("name"), (String) f.get("arguments")));
			}
			message.setToolCalls(calls);
		}
		message.setUsage(parseUsage(answer.get("usage")));
		return new ChatResponse(this, request, message);
	}

	/** Reads the events of one streamed answer; each text chunk is reported as it comes. */
	@SuppressWarnings("unchecked")
	Object readStream(ChatRequest request, ChatListener listener, BufferedReader reader) throws Exception {
		StringBuilder content = new StringBuilder();
		StringBuilder reasoning = new StringBuilder();
		// Tool calls are keyed by the index in their fragments; the TreeMap keeps them in index
		// order whatever order the fragments come in.
		Map<Integer, ToolCall> calls = new TreeMap<Integer, ToolCall>();
		TokenUsage usage = null;
		String line;
		while ((line = reader.readLine()) != null) {
			// The abort is checked before each line, so a stopped request gives null instead of a
			// partial answer.
			if (request.isAborted()) {
				return null;
			}
			// Lines without the "data:" prefix are skipped, such as blank separators. The rest
			// after the 5-character prefix is trimmed, and [DONE] ends the stream.
			if (!line.startsWith("data:")) {
				continue;
			}
			String data = line.substring(5).trim();
			if (data.equals("[DONE]")) {
				break;
			}
			Map<String, Object> event = (Map<String, Object>) JacksonFormator.parseObject(data);
			// Usage is read before choices because, with include_usage, it can come in an event
			// whose choices are empty.
			if (event.get("usage") != null) {
				usage = parseUsage(event.get("usage"));
			}
			List<Object> choices = (List<Object>) event.get("choices");
			if (choices == null || choices.isEmpty()) {
				continue;
			}
			Map<String, Object> delta = (Map<String, Object>) ((Map<String, Object>) choices.get(0)).get("delta");
			if (delta == null) {
				continue;
			}
			if (delta.get("tool_calls") instanceof List) {
				for (Object obj : (List<Object>) delta.get("tool_calls")) {
					Map<String, Object> c = (Map<String, Object>) obj;
					// The first fragment of an index creates the call with empty arguments; a
					// missing index counts as 0. id and name are set when present, and arguments
					// are appended, so the fragments {"a" and :1} give {"a":1}.
					ToolCall call = calls.computeIfAbsent(toInt(c.get("index")), i -> new ToolCall(null, null, ""));
					if (c.get("id") != null) {
						call.setId((String) c.get("id"));
					}
					Map<String, Object> f = (Map<String, Object>) c.get("function");
					if (f != null && f.get("name") != null) {
						call.getFunction().setName((String) f.get("name"));
					}
					if (f != null && f.get("arguments") != null) {
						call.getFunction().setArguments(call.getFunction().getArguments() + f.get("arguments"));
					}
				}
			}
			String text = (String) delta.get("content");
			String think = (String) delta.get("reasoning_content");
			// A chunk is reported only when it has text or reasoning. It carries only this
			// fragment, whose text may be null when it has only reasoning.
			if ((text != null && !text.isEmpty()) || (think != null && !think.isEmpty())) {
				content.append(text == null ? "" : text);
				reasoning.append(think == null ? "" : think);
				ChatMessage chunk = ChatMessage.newAssistantMessage(text);
				chunk.setReasoningContent(think);
				fireStreamResult(request, listener, new ChatResponse(this, request, chunk), false);
			}
		}
		// Checked again after the loop, so a stream that ended after an abort gives null, not a
		// partial message.
		if (request.isAborted()) {
			return null;
		}
		ChatMessage message = ChatMessage.newAssistantMessage(content.toString());
		// No reasoning at all gives null, not an empty string.
		message.setReasoningContent(reasoning.length() == 0 ? null : reasoning.toString());
		message.setUsage(usage);
		// With tool calls, no end chunk is fired. Without them, an empty end chunk carrying the
		// usage is fired with end set to true. The whole message is returned in both cases.
		if (!calls.isEmpty()) {
			message.setToolCalls(new ArrayList<ToolCall>(calls.values()));
		} else {
			ChatMessage last = ChatMessage.newAssistantMessage(null);
			last.setUsage(usage);
			fireStreamResult(request, listener, new ChatResponse(this, request, last), true);
		}
		return new ChatResponse(this, request, message);
	}
}
