package telbedor.lang.ui;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * A part of a user interface that code (a chat tool, say) renders into and asks the user through.
 * Calls return the component, so they can be chained. The asking calls (confirm, prompt, form,
 * select, multiSelect, selectFile(s), selectDirectory) return at once; the callback gets the
 * user's answer later.
 */
public interface UIComponent {
	String getId();

	String getName();

	UIComponent getParent();

	List<UIComponent> getChildren();

	/** A new child element of the named tag (div, p, span, ...) inside this component. */
	UIComponent createChild(String name);

	/** The direct child with the id, or null. */
	UIComponent findById(String id);

	void destroy();

	/**
	 * The set calls replace the content and the append calls add to it. Every call returns the
	 * component, so calls can be chained.
	 */
	UIComponent setText(String text);

	UIComponent appendText(String text);

	UIComponent setHtml(String html);

	UIComponent appendHtml(String html);

	UIComponent setMarkdown(String markdown);

	UIComponent appendMarkdown(String markdown);

	UIComponent setCode(String code, String language);

	UIComponent appendCode(String code, String language);

	UIComponent setImage(String url, String alt);

	UIComponent appendImage(String url, String alt);

	UIComponent setVideo(String url, String poster);

	UIComponent appendVideo(String url, String poster);

	UIComponent setAudio(String url);

	UIComponent appendAudio(String url);

	/**
	 * Progress is reported together with a message shown next to it.
	 */
	UIComponent setProgress(double percent, String message);

	boolean isEnabled();

	UIComponent setEnabled(boolean enabled);

	boolean isVisible();

	UIComponent setVisible(boolean visible);

	/**
	 * Returns before the user answers. The answer arrives only through the callback.
	 */
	UIComponent confirm(String message, Consumer<Boolean> callback);

	UIComponent alert(String message);

	UIComponent prompt(String label, String defaultValue, Consumer<String> callback);

	/**
	 * The callback gets the form's values as a map keyed by String.
	 */
	UIComponent form(FormConfig formConfig, Consumer<Map<String, Object>> callback);

	UIComponent select(List<SelectOption> options, Consumer<SelectOption> callback);

	UIComponent multiSelect(List<SelectOption> options, Consumer<List<SelectOption>> callback);

	UIComponent selectFile(String title, String[] filterNames, String[] extensions, Consumer<String> callback);

	/**
	 * The same as the filtered selectFile, but with no file filters.
	 */
	UIComponent selectFile(String title, Consumer<String> callback);

	UIComponent selectFiles(String title, String[] filterNames, String[] extensions, Consumer<List<String>> callback);

	UIComponent selectFiles(String title, Consumer<List<String>> callback);

	UIComponent selectDirectory(String title, Consumer<String> callback);

	UIComponent setLoading(String message);

	UIComponent clearLoading();

	UIComponent clear();

	UIComponent scrollToBottom();

	/**
	 * The value can be read back with getData and the same key.
	 */
	UIComponent setData(String key, Object value);

	Object getData(String key);

	/**
	 * The thing and context that code rendering into this component can use.
	 */
	UIComponent setThing(Thing thing);

	Thing getThing();

	UIComponent setActionContext(ActionContext actionContext);

	ActionContext getActionContext();
}
