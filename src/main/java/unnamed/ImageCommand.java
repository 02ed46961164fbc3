package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A soft-key command drawn as an image, with an optional focused image. With an interval, the
 * focused command alternates between its two images every interval milliseconds.
 */
public class ImageCommand extends SoftKeyCommand {
	private Image image;
	private Image focusedImage;
	private long interval;
	private long timestamp = -1L;

	public ImageCommand(Image image, byte type) {
		this(image, image, type, 0L);
	}

	public ImageCommand(Image image, Image focusedImage, byte type) {
		this(image, focusedImage, type, 0L);
	}

	public ImageCommand(Image image, Image focusedImage, byte type, long interval) {
		super(type);
		this.image = image;
		this.focusedImage = focusedImage;
		this.interval = interval;
	}

	public Object getLabel() {
		return image;
	}

	/**
	 * The focused image; with an interval and a timestamp (not -1), the focused and the plain
	 * image take turns, each shown for one interval.
	 */
	public Object getDisplayLabel() {
		if (interval > 0 && timestamp >= 0 && (timestamp / interval) % 2 == 1) {
			return image;
		}
		return focusedImage;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int labelWidth(Font font) {
		return image.getWidth();
	}

	public int labelHeight(Font font) {
		return image.getHeight();
	}
}
