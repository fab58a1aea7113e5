package telbedor.swt.browser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.xmeta.ActionContext;

/**
 * Runs scripts in an SWT Browser from any thread. A script that does not start with "return" is
 * run as return eval(script), so its last expression is the result. The page helpers (append,
 * html, remove, call) use jQuery.
 */
public class BrowserUtils {
	/** A script that starts with the word return (not returnValue(), say). */
	private static final Pattern RETURN = Pattern.compile("^\\s*return(?![\\w$])");

	public static void evaluate(Browser browser, String script) {
		// Without a callback, both the result and any failure are dropped.
		evaluate(browser, script, null);
	}

	/** Runs the script now when on the UI thread, else posts it to the UI thread. */
	public static void evaluate(final Browser browser, final String script, final BrowserCallback callback) {
		run(browser, toReturnScript(script), callback);
	}

	/**
	 * Runs the script on the UI thread and waits for its result at most timeoutMs; a failure or a
	 * time-out throws.
	 */
	public static Object evaluateSync(final Browser browser, String script, long timeoutMs, ActionContext actionContext) {
		final String js = toReturnScript(script);
		Display display = browser.getDisplay();
		// On the UI thread, waiting on the latch would block the very thread that must run the
		// script, so the script is evaluated directly.
		if (display.getThread() == Thread.currentThread()) {
			return browser.evaluate(js);
		}
		// One-element arrays let the lambda hand its result and its error back to the waiting
		// thread.
		final Object[] result = new Object[1];
		final RuntimeException[] error = new RuntimeException[1];
		final CountDownLatch latch = new CountDownLatch(1);
		display.asyncExec(() -> {
			try {
				// A browser disposed before the task runs gives null rather than an SWT exception.
				result[0] = browser.isDisposed() ? null : browser.evaluate(js);
			} catch (RuntimeException e) {
				error[0] = e;
			} finally {
				// Counted down in finally, so a failing script never leaves the caller waiting out
				// the whole timeout.
				latch.countDown();
			}
		});
		try {
			// After a time-out the posted task still runs later, and its result is dropped.
			if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
				throw new RuntimeException("Browser script timed out after " + timeoutMs + " ms");
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which await cleared when it threw.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
		if (error[0] != null) {
			// The script's own exception is rethrown on the calling thread.
			throw error[0];
		}
		return result[0];
	}

	/** Appends html to the elements of the selector. */
	public static void append(Browser browser, String selector, String html, BrowserCallback callback) {
		run(browser, jquery(selector) + ".append(" + quote(html) + ");return true;", callback);
	}

	/** Replaces the content of the elements of the selector by html. */
	public static void html(Browser browser, String selector, String html, BrowserCallback callback) {
		run(browser, jquery(selector) + ".html(" + quote(html) + ");return true;", callback);
	}

	public static void remove(Browser browser, String selector, BrowserCallback callback) {
		run(browser, jquery(selector) + ".remove();return true;", callback);
	}

	/** Calls the jQuery method on the elements of the selector; arguments is JavaScript argument text or null. */
	public static void call(Browser browser, String selector, String method, String arguments, BrowserCallback callback) {
		// method and arguments go into the script as raw text; only the selector is quoted.
		run(browser, jquery(selector) + "." + method + "(" + (arguments == null ? "" : arguments) + ");return true;", callback);
	}

	private static String jquery(String selector) {
		return "$(" + quote(selector) + ")";
	}

	private static String quote(String text) {
		// null becomes the empty string literal.
		return "\"" + StringEscapeUtils.escapeEcmaScript(text == null ? "" : text) + "\"";
	}

	/**
	 * A script that can't be parsed as a program because it returns at its top level (a parse
	 * error comes before the flag is set) runs as a function body instead. A value that SWT can't
	 * hand back (an object that is not an array, such as a jQuery object) comes back as null.
	 */
	static String toReturnScript(String script) {
		// A leading return is kept as is. For example, "return 1+1" passes through, while "1+1" is
		// wrapped.
		if (RETURN.matcher(script).find()) {
			return script;
		}
		// The script travels as a quoted string and is eval'd, so its last expression ends up in
		// __v. started is set only once eval begins to run, so a SyntaxError without it means
		// parsing failed.
		return "var __s = " + quote(script) + ", __run = {}, __v;"
				+ "try { __v = eval('__run.started = true;' + __s); }"
				+ " catch (e) { if (!__run.started && e instanceof SyntaxError) __v = new Function(__s)(); else throw e; }"
				+ " return Object(__v) === __v && !Array.isArray(__v) ? null : __v;";
	}

	private static void run(final Browser browser, final String js, final BrowserCallback callback) {
		// A null or disposed browser does nothing, and the callback is never called.
		if (browser == null || browser.isDisposed()) {
			return;
		}
		Runnable task = () -> {
			// Checked again because the browser may be disposed between posting and running.
			if (browser.isDisposed()) {
				return;
			}
			Object result;
			try {
				result = browser.evaluate(js);
			} catch (Exception e) {
				if (callback != null) {
					callback.evaluationFailed(e);
				}
				return;
			}
			if (callback != null) {
				callback.evaluationSucceeded(result);
			}
		};
		Display display = browser.getDisplay();
		// On the UI thread the task runs at once, so the callback is called before this method
		// returns.
		if (display.getThread() == Thread.currentThread()) {
			task.run();
		} else {
			display.asyncExec(task);
		}
	}
}
