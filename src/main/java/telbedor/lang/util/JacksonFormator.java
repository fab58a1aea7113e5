package telbedor.lang.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON text to objects (maps, lists, strings, numbers) and back, with Jackson.
 */
public class JacksonFormator {
	/**
	 * A single shared mapper. Jackson's ObjectMapper is thread-safe once configured, and this one
	 * is never reconfigured.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/** Parses any JSON value; a malformed text throws IllegalArgumentException. */
	public static Object parseObject(String json) {
		try {
			// Per Jackson's defaults, JSON objects come back as LinkedHashMap and arrays as
			// ArrayList.
			return mapper.readValue(json, Object.class);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getOriginalMessage(), e);
		}
	}

	/** The JSON text of obj. */
	public static String formatObject(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getOriginalMessage(), e);
		}
	}

	/**
	 * Unlike the other two methods, this one throws Jackson's checked exception.
	 */
	public static <T> T parse(String json, Class<T> type) throws JsonProcessingException {
		return mapper.readValue(json, type);
	}
}
