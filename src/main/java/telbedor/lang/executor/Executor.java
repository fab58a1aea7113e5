package telbedor.lang.executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logging for the project's code: each message goes to the log named by its tag.
 */
public class Executor {
	public static void debug(String tag, String message) {
		// The log is looked up by tag on every call. Callers here pass their class name as the
		// tag.
		LogFactory.getLog(tag).debug(message);
	}

	public static void debug(String tag, String message, Throwable t) {
		LogFactory.getLog(tag).debug(message, t);
	}

	public static void info(String tag, String message) {
		LogFactory.getLog(tag).info(message);
	}

	public static void warn(String tag, String message) {
		LogFactory.getLog(tag).warn(message);
	}

	public static void warn(String tag, String message, Throwable t) {
		// The throwable goes to the log together with the message.
		Log log = LogFactory.getLog(tag);
		log.warn(message, t);
	}
}
