package telbedor.lang.ai.image;

import org.xmeta.Thing;

/**
 * An image service configured by a thing; its answers are CreateImageResponse,
 * EditImageResponse or ImageError.
 */
public abstract class ImageService {
	protected final Thing config;

	public ImageService(Thing config) {
		this.config = config;
	}

	/** The icon path of the config thing's icon attribute, else null. */
	public String getIcon() {
		// A blank icon attribute counts as none, so callers only need to check for null.
		return config.getStringBlankAsNull("icon");
	}

	public String getLabel() {
		return config.getMetadata().getLabel();
	}
}
