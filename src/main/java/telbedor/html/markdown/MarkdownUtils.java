package telbedor.html.markdown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Markdown to HTML (CommonMark).
 */
public class MarkdownUtils {
	/**
	 * Built once, with default options, and used by every call.
	 */
	private static final Parser parser = Parser.builder().build();
	private static final HtmlRenderer renderer = HtmlRenderer.builder().build();

	/** Returns the HTML of the markdown text; null gives an empty string. */
	public static String process(String markdown) {
		if (markdown == null) {
			return "";
		}
		return renderer.render(parser.parse(markdown));
	}
}
