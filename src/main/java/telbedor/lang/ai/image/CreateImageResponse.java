package telbedor.lang.ai.image;

/** An image created by an image service: its bytes, or else its url. */
public class CreateImageResponse extends ImageResponse {
	/**
	 * Keeps whichever of url and image the service filled in.
	 */
	public CreateImageResponse(ImageService imageService, String url, byte[] image) {
		super(imageService, url, image);
	}
}
