/*
 * Immutable value carrying an image service's error code and message, plus the service that
 * answered; it stands beside CreateImageResponse and EditImageResponse as a possible answer.
 */
package telbedor.lang.ai.image;

/** An error answered by an image service. */
public class ImageError {
	final ImageService imageService;
	final String code;
	final String message;

	public ImageError(ImageService imageService, String code, String message) {
		this.imageService = imageService;
		this.code = code;
		this.message = message;
	}

	public ImageService getImageService() {
		return imageService;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
