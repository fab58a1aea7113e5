package telbedor.lang.ai.image;

/** An image answered by an image service: its bytes, or else its url. */
public abstract class ImageResponse {
	final ImageService imageService;
	final String url;
	final byte[] image;

	public ImageResponse(ImageService imageService, String url, byte[] image) {
		this.imageService = imageService;
		this.url = url;
		// The byte array is stored as given, not copied, so later changes to it show through
		// getImage.
		this.image = image;
	}

	public ImageService getImageService() {
		return imageService;
	}

	public String getUrl() {
		return url;
	}

	public byte[] getImage() {
		return image;
	}
}
