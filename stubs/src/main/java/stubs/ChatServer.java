// Stand-in for an OpenAI-compatible chat service's server (chat completions and completions):
// it can't be a model, so its answers are computed from the request.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /v1/chat/completions (JSON, or server-sent events with stream:true) and
 * POST /v1/completions on localhost. Answers: a tool message last gives
 * "&lt;tool&gt; returned: &lt;content&gt;"; a last user message "call &lt;tool&gt; &lt;json&gt;" for a tool of
 * the request gives that tool call; a last user message with a fenced code block gives the block;
 * else "Echo: &lt;last user text&gt;". Usage counts are characters / 4. A wrong Authorization gives
 * 401, an empty model 400 and a tool call with no tool message answering it right after its
 * assistant message 400, with the API's error JSON.
 */
public class ChatServer {
	static final ObjectMapper mapper = new ObjectMapper();
	final HttpServer server;
	final String apiKey;
	final AtomicInteger callId = new AtomicInteger();

	/** Arguments: port (default 8765), API key (default sk-local). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		ChatServer server = new ChatServer(port, args.length > 1 ? args[1] : "sk-local");
		System.out.println("Chat server on http://localhost:" + server.getPort() + "/v1/chat/completions");
	}

	/** Starts the server; port 0 picks a free one. */
	public ChatServer(int port, String apiKey) throws IOException {
		this.apiKey = apiKey;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ChatServer");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/v1/chat/completions", e -> handle(e, true));
		server.createContext("/v1/completions", e -> handle(e, false));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	void handle(HttpExchange exchange, boolean chat) throws IOException {
		try {
			Map<String, Object> body = mapper.readValue(exchange.getRequestBody(), Map.class);
			if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				error(exchange, 401, "Incorrect API key provided.", "invalid_api_key");
			} else if (body.get("model") == null || body.get("model").toString().isEmpty()) {
				error(exchange, 400, "You must provide a model parameter.", "missing_model");
			} else if (!chat) {
				String prompt = String.valueOf(body.get("prompt"));
				int user = prompt.lastIndexOf("user: ");
				String text = user < 0 ? prompt : prompt.substring(user + 6);
				text = "Echo: " + text.replaceAll("\\s*assistant:\\s*$", "").trim();
				Map<String, Object> choice = map("text", text, "index", 0, "finish_reason", "stop");
				// Unlike the real service, this completions reply has no id, created or model
				// field.
				send(exchange, 200, map("object", "text_completion", "choices", List.of(choice), "usage", usage(prompt.length(), text.length())));
			} else {
				chat(exchange, body);
			}
		} catch (Exception e) {
			error(exchange, 500, String.valueOf(e), "server_error");
		} finally {
			exchange.close();
		}
	}

	@SuppressWarnings("unchecked")
	void chat(HttpExchange exchange, Map<String, Object> body) throws Exception {
		// A missing messages field or an empty list ends in a 500 here, where the real service
		// answers 400.
		List<Map<String, Object>> messages = (List<Map<String, Object>>) body.get("messages");
		Object open = unansweredCall(messages);
		if (open != null) {
			error(exchange, 400, "Tool call " + open + " is not answered by a tool message right after it.", "unanswered_tool_call");
			return;
		}
		int promptChars = 0;
		for (Map<String, Object> m : messages) {
			promptChars += m.get("content") == null ? 0 : m.get("content").toString().length();
		}
		Map<String, Object> last = messages.get(messages.size() - 1);
		String content = null;
		Map<String, Object> toolCall = null;
		if ("tool".equals(last.get("role"))) {
			content = toolName(messages, last.get("tool_call_id")) + " returned: " + last.get("content");
		} else {
			String text = "";
			for (Map<String, Object> m : messages) {
				if ("user".equals(m.get("role"))) {
					text = String.valueOf(m.get("content"));
				}
			}
			int fence = text.indexOf("```");
			int end = fence < 0 ? -1 : text.indexOf("```", fence + 3);
			String[] call = text.startsWith("call ") ? text.substring(5).trim().split("\\s+", 2) : null;
			if (call != null && hasTool(body, call[0])) {
				toolCall = map("id", "call_" + callId.incrementAndGet(), "type", "function",
						"function", map("name", call[0], "arguments", call.length > 1 ? call[1] : "{}"));
			} else if (end > 0) {
				content = text.substring(fence, end + 3);
			} else {
				content = "Echo: " + text;
			}
		}
		int answerChars = content != null ? content.length() : ((Map<String, Object>) toolCall.get("function")).get("arguments").toString().length();
		Map<String, Object> usage = usage(promptChars, answerChars);
		String finish = toolCall != null ? "tool_calls" : "stop";
		if (!Boolean.TRUE.equals(body.get("stream"))) {
			Map<String, Object> message = map("role", "assistant", "content", content);
			if (toolCall != null) {
				message.put("tool_calls", List.of(toolCall));
			}
			// Unlike the real service, this chat reply has no id or created field.
			send(exchange, 200, map("object", "chat.completion", "model", body.get("model"),
					"choices", List.of(map("index", 0, "message", message, "finish_reason", finish)), "usage", usage));
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		event(out, delta(map("role", "assistant"), null));
		if (toolCall != null) {
			// the arguments come in two parts, as real servers split them
			Map<String, Object> function = (Map<String, Object>) toolCall.get("function");
			String args = function.get("arguments").toString();
			int half = args.length() / 2;
			event(out, delta(map("tool_calls", List.of(map("index", 0, "id", toolCall.get("id"), "type", "function",
					"function", map("name", function.get("name"), "arguments", args.substring(0, half))))), null));
			event(out, delta(map("tool_calls", List.of(map("index", 0, "function", map("arguments", args.substring(half))))), null));
		} else {
			for (String piece : content.split("(?<= )")) {
				event(out, delta(map("content", piece), null));
				Thread.sleep(20);
			}
		}
		event(out, delta(map(), finish));
		// This stub always sends the usage chunk, while the real service sends it only when
		// stream_options.include_usage is true.
		event(out, map("object", "chat.completion.chunk", "choices", List.of(), "usage", usage));
		out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** The id of a tool call that no tool message right after its assistant message answers, else null. */
	@SuppressWarnings("unchecked")
	static Object unansweredCall(List<Map<String, Object>> messages) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).get("tool_calls") instanceof List) {
				Set<Object> answered = new HashSet<Object>();
				for (int j = i + 1; j < messages.size() && "tool".equals(messages.get(j).get("role")); j++) {
					answered.add(messages.get(j).get("tool_call_id"));
				}
				for (Map<String, Object> call : (List<Map<String, Object>>) messages.get(i).get("tool_calls")) {
					if (!answered.contains(call.get("id"))) {
						return call.get("id");
					}
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static String toolName(List<Map<String, Object>> messages, Object toolCallId) {
		for (Map<String, Object> m : messages) {
			if (m.get("tool_calls") instanceof List) {
				for (Map<String, Object> call : (List<Map<String, Object>>) m.get("tool_calls")) {
					if (call.get("id") != null && call.get("id").equals(toolCallId)) {
						return String.valueOf(((Map<String, Object>) call.get("function")).get("name"));
					}
				}
			}
		}
		return "tool";
	}

	@SuppressWarnings("unchecked")
	static boolean hasTool(Map<String, Object> body, String name) {
		if (body.get("tools") instanceof List) {
			for (Map<String, Object> tool : (List<Map<String, Object>>) body.get("tools")) {
				if (name.equals(((Map<String, Object>) tool.get("function")).get("name"))) {
					return true;
				}
			}
		}
		return false;
	}

	static Map<String, Object> delta(Map<String, Object> delta, String finish) {
		return map("object", "chat.completion.chunk", "choices", List.of(map("index", 0, "delta", delta, "finish_reason", finish)));
	}

	/**
	 * Token counts here are characters divided by 4, rounded down, while the real service counts
	 * tokens with the model's tokenizer.
	 */
	static Map<String, Object> usage(int promptChars, int answerChars) {
		return map("prompt_tokens", promptChars / 4, "completion_tokens", answerChars / 4, "total_tokens", promptChars / 4 + answerChars / 4);
	}

	static void event(OutputStream out, Map<String, Object> data) throws IOException {
		out.write(("data: " + mapper.writeValueAsString(data) + "\n\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static void error(HttpExchange exchange, int status, String message, String code) throws IOException {
		send(exchange, status, map("error", map("message", message, "type", "invalid_request_error", "code", code)));
	}

	static void send(HttpExchange exchange, int status, Object json) throws IOException {
		byte[] bytes = mapper.writeValueAsBytes(json);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** A map of the key-value pairs that keeps nulls and order. */
	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

}
