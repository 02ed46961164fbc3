/*
 * Vertical scrollbar view drawn from four optional images: a top cap, a bottom cap, a fill tile
 * for the track and a centre thumb, whose names come from the attributes in bindModel. applySize
 * works out in mode 1 how far the thumb can travel and resets the scroll to 0 of 100. setScroll
 * turns a position into the thumb's pixel offset, which paintChildren uses. The hit tests and
 * scrollFraction compare touch points against x, y, width and height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scrollbar extends UiView {
	private int scrollRange;
	private int scrollPos;
	/**
	 * 1 moves the thumb with the scroll position; 0 keeps it at the track top.
	 */
	int mode;

	private int trackLength;
	/**
	 * Pixels the thumb can move, which is the track height minus the thumb height.
	 */
	private int thumbTravel;
	private int thumbOffset;
	private int barWidth;

	private Image topImage;
	private Image bottomImage;
	private Image fillImage;
	private Image centerImage;

	/**
	 * Width of the widest loaded image, 0 when none is set; applySize uses it as the track width.
	 */
	public final int maxImageWidth() {
		int width = Math.max(0, topImage == null ? 0 : topImage.getWidth());
		width = Math.max(width, bottomImage == null ? 0 : bottomImage.getWidth());
		width = Math.max(width, fillImage == null ? 0 : fillImage.getWidth());
		width = Math.max(width, centerImage == null ? 0 : centerImage.getWidth());
		return width;
	}

	/**
	 * True when none of the four images is set.
	 */
	final boolean isEmpty() {
		return topImage == null && bottomImage == null && fillImage == null && centerImage == null;
	}

	int topImageHeight() {
		return topImage == null ? 0 : topImage.getHeight();
	}

	int bottomImageHeight() {
		return bottomImage == null ? 0 : bottomImage.getHeight();
	}

	int fillImageHeight() {
		return fillImage == null ? 0 : fillImage.getHeight();
	}

	int centerImageHeight() {
		return centerImage == null ? 0 : centerImage.getHeight();
	}

	public Scrollbar(StyleRegistry registry, AttributeSet attrs, int mode) {
		super(registry, "Scrollbar", attrs);
		this.mode = mode;
	}

	protected final void bindModel(AttributeSet attr) {
		String topImageName = attr.getString("scrollBarTop", null);
		String bottomImageName = attr.getString("scrollBarBottom", null);
		String fillImageName = attr.getString("scrollBarFill", null);
		String thumbImageName = attr.getString("scrollBarCenter", null);

		this.topImage = registry.loadImage(topImageName);
		this.bottomImage = registry.loadImage(bottomImageName);
		this.fillImage = registry.loadImage(fillImageName);
		this.centerImage = registry.loadImage(thumbImageName);
	}

	/**
	 * Only mode 1 computes a layout. In every mode the scroll is reset and the view invalidated.
	 */
	protected final void applySize(int width, int height) {
		if (mode == 1) {
			try {
				this.barWidth = centerImageHeight();
				this.trackLength = maxImageWidth();
				this.thumbTravel = this.barWidth;
				this.width = this.trackLength + super.getHorizontalInsets();
			} catch (Exception ex) {
				this.trackLength = this.barWidth;
				this.thumbTravel = this.barWidth;
				this.width = this.barWidth + super.getHorizontalInsets();
			}

			this.height = topImageHeight() + bottomImageHeight() + Math.max(fillImageHeight(), centerImageHeight());
			// the thumb travels over the given height minus the arrows and the thumb itself
			this.thumbTravel = height - topImageHeight() - bottomImageHeight() - centerImageHeight();
			this.height = height;
		}

		this.setScroll(0, 100);
		this.invalidate();
	}

	protected final void paintChildren(Graphics g) {
		// Without the fill or thumb image nothing is drawn. This also prevents the division by a
		// zero fill height below.
		if (fillImage == null || centerImage == null) return;

		int trackTop = topImageHeight();

		int alignColumns = 1;
		int trackHeight = height - topImageHeight() - bottomImageHeight();
		// The row count rounds up. For example, a 180-pixel track with a 16-pixel tile needs 11
		// rows, plus 1 for the remaining 4 pixels. The caps are drawn last, so they cover any tile
		// that runs into them.
		int alignRows = trackHeight / fillImageHeight() + ((trackHeight % fillImageHeight()) > 0 ? 1 : 0);
		UiUtil.tileImage(g, fillImage, 0, trackTop, alignRows, alignColumns);
		g.drawImage(centerImage, (width - centerImage.getWidth()) / 2, trackTop + thumbOffset, 0);

		if (topImage != null) {
			g.drawImage(topImage, 0, 0, 0);
		}
		if (bottomImage != null) {
			g.drawImage(bottomImage, 0, height - bottomImageHeight(), 0);
		}
	}

	public final void setScroll(int pos, int range) {
		scrollPos = pos;
		// A range of 0 is treated as 100, so the offset calculation never divides by zero.
		scrollRange = range == 0 ? 100 : range;
		if (mode == 1) {
			// For example, pos 50, range 100 and travel 160 give an offset of 80.
			// scrollPos*100*thumbTravel must fit in an int.
			thumbOffset = (scrollPos * 100 * thumbTravel / scrollRange) / 100;
		} else if (mode == 0) {
			thumbOffset = 0;
		}
	}

	/**
	 * True when the point lies within the view's width and the top cap's height, edges included.
	 */
	public final boolean hitTopArrow(int touchX, int touchY) {
		if (touchX < x || touchY < y || touchX > x + width || touchY > y + topImageHeight()) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean hitBottomArrow(int touchX, int touchY) {
		// The band starts topImageHeight + bottomImageHeight above the bottom edge. With y 0,
		// height 200 and 10-pixel caps, it covers 180 to 200.
		if (touchX < x || touchY < y + height - topImageHeight() - bottomImageHeight() || touchX > x + width || touchY > y + height) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean hitTrack(int touchX, int touchY) {
		if (touchX < x || touchY < y || touchX > x + width || touchY > y + height) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Not clamped, so points above the track give a negative value and points below give more than
	 * 1. For example, y 0, a 10-pixel top cap and a 180-pixel track map touchY 100 to 90 / 180 =
	 * 0.5.
	 */
	public final double scrollFraction(int touchY) {
		double trackHeight = this.height - this.topImageHeight() - this.bottomImageHeight();
		double fraction = (touchY - this.y - this.topImageHeight()) / trackHeight;
		return fraction;
	}
}
