package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Base of the form items (labels, buttons, text fields, choices, canvas items): text, font,
 * colours, insets, focus and the item events.
 *
 * Event codes of onEvent: 0 FIRE pressed, 1 FIRE released, 2 focus gained, 3 focus lost,
 * 4 click. FIRE pressed and released on the item ends in a click, as a tap does.
 */
public abstract class Item extends Widget {

	public String type;
	public String text;
	public Font font = Fonts.smallFont;

	public int foregroundColor;
	public int focusedForegroundColor;
	public int backgroundColor;
	public int focusedBackgroundColor;
	public int borderColor;
	public int focusedBorderColor;
	public boolean fill;
	public boolean focusedFill;

	public int border;
	public int margin;
	public int padding;
	public int horizontalSpacing;
	public int verticalSpacing;

	public boolean focusable;
	public boolean active;
	public boolean valid;
	public FilterCheck filter;

	/**
	 * Items are visible from the start: the form hit-tests and focuses by isVisible().
	 */
	protected Item() {
		visible = true;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public final void setForegroundColor(int c) {
		foregroundColor = c;
	}

	public final int getForegroundColor() {
		return foregroundColor;
	}

	public final void setFocusedForegroundColor(int c) {
		focusedForegroundColor = c;
	}

	public final int getFocusedForegroundColor() {
		return focusedForegroundColor;
	}

	public final void setBackgroundColor(int c) {
		backgroundColor = c;
	}

	public final int getBackgroundColor() {
		return backgroundColor;
	}

	public final void setFocusedBackgroundColor(int c) {
		focusedBackgroundColor = c;
	}

	public final int getFocusedBackgroundColor() {
		return focusedBackgroundColor;
	}

	public final void setBorderColor(int c) {
		borderColor = c;
	}

	public final int getBorderColor() {
		return borderColor;
	}

	public final void setFillBGColor(boolean b) {
		fill = b;
	}

	public final boolean getFillBGColor() {
		return fill;
	}

	public final void setFillFocusedBGColor(boolean b) {
		focusedFill = b;
	}

	public final boolean getFillFocusedBGColor() {
		return focusedFill;
	}

	public final void setBorderSize(int size) {
		border = size;
	}

	public final int getBorderSize() {
		return border;
	}

	/**
	 * Sets the padding size pixels around item content (text).
	 * @param size Padding size to set in pixels for all of the four sides.
	 */
	public void setPadding(int size) {
		padding = size;
	}

	/**
	 * Returns the padding size in pixels.
	 * @return Padding size in pixels.
	 */
	public int getPadding() {
		return padding;
	}

	/**
	 * Sets the margin size pixels around item content (text).
	 * @param size Margin size to set in pixels for all of the four sides.
	 */
	public void setMargin(int size) {
		margin = size;
	}

	/**
	 * Returns the margin size in pixels.
	 * @return Margin size in pixels.
	 */
	public int getMargin() {
		return margin;
	}

	public final void setHgap(int gap) {
		horizontalSpacing = gap;
	}

	public final int getHgap() {
		return horizontalSpacing;
	}

	public final void setVgap(int gap) {
		verticalSpacing = gap;
	}

	public final int getVgap() {
		return verticalSpacing;
	}

	/**
	 * The anchor is kept in Widget.anchor.
	 */
	public final void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	public final void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	public final boolean isSelectable() {
		return focusable && enabled && visible;
	}

	public final void setFocused(boolean focused) {
		this.focused = focused;
	}

	public final void setActive(boolean active) {
		if (active) {
			activate();
		} else {
			deactivate();
		}
	}

	protected void activate() {
		active = true;
	}

	protected void deactivate() {
		active = false;
	}

	/**
	 * Measures the item.
	 */
	public void validate() {
	}

	/**
	 * Grows the item by the given amounts when its layout spreads spare room.
	 */
	public void relayout(int dw, int dh) {
	}

	public final void setActionListener(FilterCheck filter) {
		this.filter = filter;
	}

	/**
	 * Whether the item is ready to be painted by a script.
	 */
	public final boolean isReady() {
		return focusable;
	}

	/**
	 * Handles an item event (codes in the class comment) and reports a click to the filter.
	 */
	public boolean onEvent(Item source, int event) {
		switch (event) {
			case 0:
				setActive(true);
				return true;
			case 1:
				if (active) {
					setActive(false);
					return report(4);
				}
				return false;
			case 2:
				focused = enabled;
				return true;
			case 3:
				focused = false;
				setActive(false);
				return true;
			case 4:
				return report(4);
		}
		return false;
	}

	protected final boolean report(int event) {
		return filter != null && filter.test(this, event);
	}
}
