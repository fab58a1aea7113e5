package telbedor.lang.ai.image;

/** An image edited by an image service: its bytes, or else its url. */
public class EditImageResponse extends ImageResponse {
	/**
	 * Keeps whichever of url and image the service filled in.
	 */
	public EditImageResponse(ImageService imageService, String url, byte[] image) {
		super(imageService, url, image);
	}
}
