package telbedor.lang.ai.image;

/** An image edited by an image service: its bytes, or else its url. */
public class EditImageResponse {
	final ImageService imageService;
	final String url;
	final byte[] image;

	public EditImageResponse(ImageService imageService, String url, byte[] image) {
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
