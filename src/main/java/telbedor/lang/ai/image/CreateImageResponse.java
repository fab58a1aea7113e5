package telbedor.lang.ai.image;

/** An image created by an image service: its bytes, or else its url. */
public class CreateImageResponse {
	final ImageService imageService;
	final String url;
	final byte[] image;

	public CreateImageResponse(ImageService imageService, String url, byte[] image) {
		this.imageService = imageService;
		this.url = url;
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
