package telbedor.lang.ai.image;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * An image service configured by a thing; its answers are CreateImageResponse,
 * EditImageResponse or ImageError.
 */
public abstract class ImageService {
	protected final Thing config;
	protected final ActionContext actionContext;

	public ImageService(Thing config, ActionContext actionContext) {
		this.config = config;
		this.actionContext = actionContext;
	}

	public Thing getConfig() {
		return config;
	}

	/** The icon path of the config thing's icon attribute, else null. */
	public String getIcon() {
		return config.getStringBlankAsNull("icon");
	}

	public String getLabel() {
		return config.getMetadata().getLabel();
	}
}
