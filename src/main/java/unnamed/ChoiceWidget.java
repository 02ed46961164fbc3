/*
 * Single-line choice item that shows one of several text labels or images in a bordered box, with
 * a triangle arrow on each side. The two constructors size the box from the labels or images.
 * validate and relayout turn that box into the item's outer size. paint draws the optional label,
 * the box, the selected entry and the arrows. Left and right keys step selectedIndex only while
 * the item is active, and a pointer press makes it active.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceWidget extends Item {
	/**
	 * Indexes into items or itemImages, whichever the constructor set; the other array stays null.
	 */
	public int selectedIndex;
	public String[] items;
	private Image[] itemImages;
	private int itemWidth;
	private int itemHeight;
	/**
	 * Horizontal gap between the box and the screen-side edge, also used as the width of each
	 * arrow.
	 */
	private int paddingX = 8;
	private int arrowHeight = 8;
	private boolean wrapEnabled = false;
	
	/**
	 * The item is drawn at the box's bottom edge, so the bottom anchor keeps it inside the box.
	 */
	private int alignment = Graphics.BOTTOM | Graphics.HCENTER;
	
	/**
	 * The box width starts at width + 6 and grows to the widest image, and the height grows from 0
	 * to the tallest image. Every array element must be non-null, because getWidth is called on
	 * each.
	 */
	public ChoiceWidget(int width, Image[] images) {
		this.setType("choice");
		this.width = width;
		this.itemWidth = width + 6;
		this.itemImages = images;

		// the item box grows to fit the widest and tallest image
		for(int i = 0; i < images.length; ++i) {
			this.itemWidth = this.itemImages[i].getWidth() > this.itemWidth?this.itemImages[i].getWidth():this.itemWidth;
			this.itemHeight = this.itemImages[i].getHeight() > this.itemHeight?this.itemImages[i].getHeight():this.itemHeight;
		}

		this.setFocusable(true);
	}

	/**
	 * Label widths are measured with the default font, but the box height comes from this item's
	 * own font.
	 */
	public ChoiceWidget(int width, String[] labels) {
		this.setType("choice");
		this.width = width;
		this.itemWidth = width + 6;
		this.items = labels;

		for(int i = 0; i < labels.length; ++i) {
			int labelWidth = Font.getDefaultFont().stringWidth(labels[i]);
			this.itemWidth = labelWidth > this.itemWidth?labelWidth:this.itemWidth;
		}

		this.itemHeight = this.font.getHeight();

		this.setFocusable(true);
	}

	/**
	 * Everything is drawn relative to x and y, and the box starts paddingX to the right. If a
	 * label is present, the box moves right by the label width plus 3.
	 */
	public final void paint(Graphics g) {
		int left = this.x;
		int top = this.y;
		int boxX = left + this.paddingX;
		if(getLabel() != null && getLabel().length() > 0) {
			if(this.focused) {
				g.setColor(this.focusedForegroundColor);
				g.drawString(getLabel(), boxX, this.y, 0);
			} else {
				g.setColor(this.foregroundColor);
				g.drawString(getLabel(), boxX, this.y, 0);
			}

			boxX += this.font.stringWidth(getLabel()) + 3;
		}

		// Active and focused states paint alike: a solid border-colour box, then a
		// focused-background inner rectangle inset by border on every side. Only the idle state
		// draws an outline.
		if(this.active) {
			g.setColor(this.focusedBorderColor);
			g.fillRect(boxX, top, this.itemWidth, this.itemHeight);
			if(this.fill) {
				g.setColor(this.focusedBackgroundColor);
				g.fillRect(boxX + super.border, top + super.border, this.itemWidth - (super.border << 1), this.itemHeight - (super.border << 1));
			}
		} else if(this.focused) {
			g.setColor(this.focusedBorderColor);
			g.fillRect(boxX, top, this.itemWidth, this.itemHeight);
			if(this.fill) {
				g.setColor(this.focusedBackgroundColor);
				g.fillRect(boxX + super.border, top + super.border, this.itemWidth - (super.border << 1), this.itemHeight - (super.border << 1));
			}
		} else {
			g.setColor(super.borderColor);
			g.drawRect(boxX, top, this.itemWidth, this.itemHeight);
			if(this.fill) {
				g.setColor(super.backgroundColor);
				g.fillRect(boxX + super.border, top + super.border, this.itemWidth - (super.border << 1), this.itemHeight - (super.border << 1));
			}
		}

			// The image array takes priority over the labels. With the default BOTTOM | HCENTER
			// alignment, the HCENTER branch anchors the entry at the box's horizontal centre and
			// bottom edge.
			if(this.itemImages != null && this.itemImages[this.selectedIndex] != null) {
				if((this.alignment & Graphics.RIGHT) > 0) {
					g.drawImage(this.itemImages[this.selectedIndex], boxX + this.itemWidth + 4, top + this.itemHeight, this.alignment);
				} else if((this.alignment & Graphics.LEFT) > 0) {
					g.drawImage(this.itemImages[this.selectedIndex], boxX + 4, top + this.itemHeight, this.alignment);
				} else if((this.alignment & Graphics.HCENTER) > 0) {
					g.drawImage(this.itemImages[this.selectedIndex], boxX + (this.itemWidth >> 1), top + this.itemHeight, this.alignment);
				}
			} else {
				if(this.focused) {
					g.setColor(this.focusedForegroundColor);
				} else {
					g.setColor(this.foregroundColor);
				}

				if((this.alignment & Graphics.RIGHT) > 0) {
					g.drawString(this.items[this.selectedIndex], boxX + this.itemWidth + 4, top + this.itemHeight, this.alignment);
				} else if((this.alignment & Graphics.LEFT) > 0) {
					g.drawString(this.items[this.selectedIndex], boxX + 4, top + this.itemHeight, this.alignment);
				} else if((this.alignment & Graphics.HCENTER) > 0) {
					g.drawString(this.items[this.selectedIndex], boxX + (this.itemWidth >> 1), top + this.itemHeight, this.alignment);
				}
			}

		// arrows on both sides of the item box
		int centerY = top + this.itemHeight / 2;
		// Each arrow is a triangle paddingX wide and arrowHeight tall, centred on the box height
		// and drawn in whatever colour the earlier steps left set. For example, boxX 20, border 1,
		// itemWidth 50 and paddingX 8 give a left tip at 11 with its base at 19, and a right tip
		// at 79 with its base at 71.
		int leftArrowX = boxX - super.border - this.paddingX;
		int rightArrowX = boxX + super.border + this.itemWidth + this.paddingX;
		int arrowTop = centerY - this.arrowHeight / 2;
		int arrowBottom = centerY + this.arrowHeight / 2;
		g.fillTriangle(leftArrowX, centerY, leftArrowX + this.paddingX, arrowTop, leftArrowX + this.paddingX, arrowBottom);
		g.fillTriangle(rightArrowX, centerY, rightArrowX - this.paddingX, arrowTop, rightArrowX - this.paddingX, arrowBottom);
	}

	/**
	 * Clamps without wrapping. With three entries, -1 becomes 0 and 5 becomes 2. With no entries
	 * the index becomes -1.
	 */
	public final void setSelectedIndex(int index) {
		index = Math.max(0, index);
		int count = this.items != null ? this.items.length : this.itemImages.length;
		this.selectedIndex = Math.min(count - 1, index);
	}

	/**
	 * Outer size is the box plus border, margin and padding on both sides, plus 4, and the width
	 * also gets room for both arrows. For example, itemWidth 60, border 1, margin 2 and padding 3
	 * give 60 + 2 + 4 + 6 + 4 = 76, then 76 + 16 = 92.
	 */
	public final void validate() {
		this.width = this.itemWidth + (super.border << 1) + (super.margin << 1) + (super.padding << 1) + 4;
		this.height = this.itemHeight + (super.border << 1) + (super.margin << 1) + (super.padding << 1) + 4;
		this.width += this.paddingX << 1;
	}

	public final void relayout(int dx, int dy) {
		// This width change is overwritten by validate. The lasting effect is the box growing by
		// dx.
		this.width += dx;
		this.itemWidth += dx;
		// validate recomputes width from the grown itemWidth.
		this.validate();
	}

	protected final void deactivate() {
		this.active = false;
	}

	protected final void activate() {
		this.active = true;
	}

	/**
	 * While active, every event the superclass leaves unhandled is reported as handled, so the
	 * active choice keeps events from reaching other items.
	 */
	public final boolean onEvent(Item host, int event) {
		boolean handled = super.onEvent(host, event);
		if(this.active && !handled)
			return true;
		return handled;
	}

	/**
	 * Only presses are acted on, and only while active. Other keys, and all keys while inactive,
	 * go to the superclass.
	 */
	public final boolean handleKey(Point key) {
		if(this.active && key.isPressed()) {
			// left and right step through the items
			if(Canvas.LEFT == key.gameAction) {
				this.setSelectedIndex(this.selectedIndex - 1);
				return true;
			}
			if(Canvas.RIGHT == key.gameAction) {
				this.setSelectedIndex(this.selectedIndex + 1);
				return true;
			}
		}
		return super.handleKey(key);
	}

	/**
	 * A press only sets active. Releases and other pointer events go to the superclass.
	 */
	public final boolean handlePointer(Marker pointer) {
		if(pointer.isPressed()) {
			this.active = true;
			return true;
		} else {
			return super.handlePointer(pointer);
		}
	}
}
