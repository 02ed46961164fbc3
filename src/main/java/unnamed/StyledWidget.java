/*
 * Base for drawable widgets that takes its colors, box insets, gravity and flags from an
 * AttributeSet and paints itself in box-model layers. applyAttributes fills the style fields, and
 * the size setters keep the outer width and height equal to the content size plus margin, border
 * and padding. paint fills the background, draws the border, then moves the Graphics origin to the
 * content corner. There it either lets a script OnDraw closure draw or calls the subclass's
 * paintChildren, and it restores the origin afterwards. The focused flag chooses which of the two
 * color sets paint uses.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class StyledWidget extends Rect {
    protected int gravity;
    /**
     * A color equal to 0xFF000000, the default for each of the six colors, makes paint skip that
     * fill or border.
     */
    private int backgroundColor = 0xFF000000;
    protected int foregroundColor = 0xFF000000;
    private int borderColor = 0xFF000000;
    private int focusedBackgroundColor = 0xFF000000;
    protected int focusedForegroundColor = 0xFF000000;
    private int focusedBorderColor = 0xFF000000;
    protected Image image;
    protected Image focusedImage;
    private Padding padding;
    private Padding border;
    private Padding margin;
    protected Font font = Fonts.smallFont;
    public String tag;
    public String elementId;
    /**
     * Only invalidate and validate change this flag; paint neither reads nor clears it.
     */
    private boolean dirty;
    protected boolean focusable;
    protected boolean focused;
    private int order;
    /**
     * Starts false, so a widget that never gets applyAttributes or setVisible(true) paints
     * nothing.
     */
    protected boolean visible;
    public AttributeSet attributes;
    /**
     * Size inside margin, border and padding; the four size setters keep it in step with width and
     * height, but a direct write to these public fields does not update them.
     */
    public int contentWidth;
    public int contentHeight;

    /**
     * Optional script hook; when set, paint looks up its OnDraw closure before it paints the
     * children.
     */
    public ExecutionContext drawHandler;

    public StyledWidget() {

    }

    public StyledWidget(String tag) {
        this();
	this.tag = tag;
    }

    /**
     * Overwrites every style field from the attributes, so a value set earlier through a setter is
     * replaced; a missing key falls back to the default given here, with focusable and visible
     * both true.
     */
    protected void applyAttributes(AttributeSet attributes) {
	this.attributes = attributes;
	if(this.attributes == null) {
	    // A null set is replaced by a new one built from the tag alone, so the lookups below still
	    // run and return their defaults.
	    this.attributes = new AttributeSet(tag, null);
	}
	this.elementId = this.attributes.getString("id", null);
	this.backgroundColor = this.attributes.getInt("colorBackground", 0xFF000000);
	this.foregroundColor = this.attributes.getInt("colorForeground", 0xFF000000);
	this.borderColor = this.attributes.getInt("colorBorder", 0xFF000000);
	this.focusedBackgroundColor = this.attributes.getInt("colorFocusedBackground", 0xFF000000);
	this.focusedForegroundColor = this.attributes.getInt("colorFocusedForeground", 0xFF000000);
	this.focusedBorderColor = this.attributes.getInt("colorFocusedBorder", 0xFF000000);

	this.padding = this.attributes.getPadding("padding", 0);
	this.border = this.attributes.getPadding("border", 0);
	this.margin = this.attributes.getPadding("margin", 0);
	this.gravity = this.attributes.getGravity("gravity", 3);
	this.focusable = this.attributes.getBoolean("focusable", true);
	this.visible = this.attributes.getBoolean("visible", true);
    }

    public final boolean isFocused() {
	return this.focused;
    }

    /**
     * Marks this widget as dirty.
     */
    public final void invalidate() {
	this.dirty = true;
    }

    /**
     * Clears the dirty flag.
     */
    public void validate() {
	this.dirty = false;
    }

    public final boolean isDirty() {
	return dirty;
    }

    public int getMeasuredWidth() {
	// Outer size including margin, border and padding, not contentWidth.
	return this.width;
    }

    public int getMeasuredHeight() {
	return this.height;
    }

    /**
     * @param focused
     *            the focused to set
     */
    public final void setFocused(boolean focused) {
	this.focused = focused;
    }

    /**
     * @return the focusable
     */
    public final boolean isFocusable() {
	return this.focusable;
    }

    /**
     * @return the foregroundColor
     */
    public final int getForegroundColor() {
	return this.foregroundColor;
    }

    /**
     * @param foregroundColor
     *            the foregroundColor to set
     */
    public final void setForegroundColor(int foregroundColor) {
	this.foregroundColor = foregroundColor;
    }

    /**
     * @return the backgroundColor
     */
    public final int getBackgroundColor() {
	return this.backgroundColor;
    }

    /**
     * @param backgroundColor
     *            the backgroundColor to set
     */
    public final void setBackgroundColor(int backgroundColor) {
	this.backgroundColor = backgroundColor;
    }

    /**
     * @return the focusedForegroundColor
     */
    public final int getFocusedForegroundColor() {
	return this.focusedForegroundColor;
    }

    /**
     * @param focusedForegroundColor
     *            the focusedForegroundColor to set
     */
    public final void setFocusedForegroundColor(int focusedForegroundColor) {
	this.focusedForegroundColor = focusedForegroundColor;
    }

    /**
     * @return the focusedBackgroundColor
     */
    public final int getFocusedBackgroundColor() {
	return this.focusedBackgroundColor;
    }

    /**
     * @param focusedBackgroundColor
     *            the focusedBackgroundColor to set
     */
    public final void setFocusedBackgroundColor(int focusedBackgroundColor) {
	this.focusedBackgroundColor = focusedBackgroundColor;
    }

    /**
     * @return the borderColor
     */
    public final int getBorderColor() {
	return this.borderColor;
    }

    /**
     * @param borderColor
     *            the borderColor to set
     */
    public final void setBorderColor(int borderColor) {
	this.borderColor = borderColor;
    }

    /**
     * @return the focusedBorderColor
     */
    public final int getFocusedBorderColor() {
	return this.focusedBorderColor;
    }

    /**
     * @param focusedBorderColor
     *            the focusedBorderColor to set
     */
    public final void setFocusedBorderColor(int focusedBorderColor) {
	this.focusedBorderColor = focusedBorderColor;
    }

    /**
     * @return the font
     */
    public final Font getFont() {
	return this.font;
    }

    /**
     * @param font
     *            the font to set
     */
    public final void setFont(Font font) {
	this.font = font;
    }

    /**
     * @return the gravity
     */
    public final int getGravity() {
	return this.gravity;
    }

    /**
     * @param gravity
     *            the gravity to set
     */
    public final void setGravity(int gravity) {
	this.gravity = gravity;
    }

    /**
     * @param focusable
     *            the focusable to set
     */
    public final void setFocusable(boolean focusable) {
	this.focusable = focusable;
    }

    public final boolean hasBorder() {
	// True for any non-null border, whatever its widths.
	return (border != null);
    }

    /**
     * @param border
     *            the border to set
     */
    public final void setBorder(Padding border) {
	// Changing the border does not recompute width or contentWidth; call a size setter afterwards
	// to bring them back in step.
	this.border = border;
    }

    /**
     * @return the visible
     */
    public final boolean isVisible() {
	return this.visible;
    }

    /**
     * @param visible
     *            the visible to set
     */
    public final void setVisible(boolean visible) {
	this.visible = visible;
    }

    /**
     * @param order
     *            the order to set
     */
    public final void setOrder(int order) {
	this.order = order;
    }

    /**
     * @return the order
     */
    public final int getOrder() {
	return this.order;
    }

    /**
     * Appends the tag and id to Rect's own text; an unset id prints as null.
     */
    public String toString() {
	String idString = new StringBuffer().append("[tag:").append(this.tag)
		.append(",id=").append(this.elementId).append("]")
		.toString();
	return new StringBuffer().append(super.toString()).append(idString)
		.toString();
    }

    /**
     * Check whether the local point x, y lies inside this widget.
     * 
     * @param x
     *            the x
     * @param y
     *            the y
     * @return the boolean
     */
    public final boolean contains(int x, int y) {
	// Coordinates are relative to the widget's top-left corner and span the full width and height,
	// margin included; with width 10, x=9 is inside and x=10 is not.
	return ((x >= 0) && (y >= 0) && (x < this.width) && (y < this.height));
    }

    // draw order: background, border, content
    public void paint(Graphics graphics) {
	// An invisible widget draws nothing and leaves the Graphics translation untouched.
	if (!this.visible) {
	    return;
	}

	// These offsets add up the left and top widths of margin, border and padding so that they end
	// at the content corner, the same amounts that getHorizontalSpacing and getVerticalSpacing
	// report.
	int offsetX = 0;
	int offsetY = 0;
	if (this.focused) {
	    if (this.focusedBackgroundColor != 0xFF000000) {
		graphics.setColor(this.focusedBackgroundColor);
		// The fill covers the whole width and height, margin included.
		graphics.fillRect(0, 0, this.width, this.height);
	    }

	    // Margin is added before the border is drawn, so the border's innermost ring starts at the
	    // margin's inner edge.
	    if (this.margin != null) {
		offsetX += this.margin.left;
		offsetY += this.margin.top;
	    }

	    if (this.border != null) {
		if (this.focusedBorderColor != 0xFF000000) {
		    graphics.setColor(this.focusedBorderColor);
		    if (this.padding == null) {
			// Draws border.left nested rectangles, each one pixel larger on every side than the
			// last; border.left alone sets the thickness on all four sides. With margin.left 2 and
			// border.left 3, rings start at x 2, 1 and 0 with widths contentWidth, +2 and +4.
			for (int i = 0; i < this.border.left; i++) {
			    graphics.drawRect(offsetX - i, offsetY - i,
				    this.contentWidth + (i << 1),
				    this.contentHeight + (i << 1));
			}
		    } else {
			for (int i = 0; i < this.border.left; i++) {
			    // With padding, the ring encloses the padded content, so its size adds the
			    // padding's horizontal and vertical totals.
			    graphics.drawRect(offsetX - i, offsetY - i,
				    this.contentWidth + (i << 1)
					    + this.padding.getHorizontal(),
				    this.contentHeight + (i << 1)
					    + this.padding.getVertical());
			}
		    }
		}
		// The offset advances even when the border color is the sentinel and nothing is drawn, so
		// the content position does not depend on the color.
		offsetX += this.border.left;
		offsetY += this.border.top;
	    }

	    if (this.padding != null) {
		offsetX += this.padding.left;
		offsetY += this.padding.top;
	    }
	} else {
	    // The unfocused branch mirrors the focused one, using the normal background and border
	    // colors.
	    if (this.backgroundColor != 0xFF000000) {
		graphics.setColor(this.backgroundColor);
		graphics.fillRect(0, 0, this.width, this.height);
	    }

	    if (this.margin != null) {
		offsetX += this.margin.left;
		offsetY += this.margin.top;
	    }
	    if (this.border != null) {
		if (this.borderColor != 0xFF000000) {
		    graphics.setColor(this.borderColor);
		    if (this.padding == null) {
			for (int i = 0; i < this.border.left; i++) {
			    graphics.drawRect(offsetX - i, offsetY - i,
				    this.contentWidth + (i << 1),
				    this.contentHeight + (i << 1));
			}
		    } else {
			for (int i = 0; i < this.border.left; i++) {
			    graphics.drawRect(offsetX - i, offsetY - i,
				    this.contentWidth + (i << 1)
					    + this.padding.getHorizontal(),
				    this.contentHeight + (i << 1)
					    + this.padding.getVertical());
			}
		    }
		}
		offsetX += this.border.left;
		offsetY += this.border.top;
	    }

	    if (this.padding != null) {
		offsetX += this.padding.left;
		offsetY += this.padding.top;
	    }
	}

	try {
	    // The draw hook and paintChildren both see the content corner as 0,0.
	    graphics.translate(offsetX, offsetY);

	    if (this.drawHandler != null) {
		final ExecutionContext handler = this.drawHandler;
		boolean consumed;
		// OnDraw is looked up on every paint, so a change to it in the handler's table takes
		// effect on the next paint.
		final Closure onDraw = (Closure) handler.table
			.get("OnDraw");
		if (onDraw != null) {
		    // The call arguments are built once and reused.
		    if (handler.args == null) {
			handler.args = new Object[] { handler.table,
				handler.context.graphicsTable };
		    }
		    // The Graphics reaches the script through the context's shared currentGraphics holder,
		    // which is set just before each call.
		    handler.context.currentGraphics.value = graphics;
		    final Object[] results = handler.callback.invoke(onDraw,
			    handler.args);
		    // A true second result means the script did the drawing.
		    consumed = (results != null) && (results.length > 1)
			    && (results[1] instanceof Boolean)
			    && ((Boolean) results[1]).booleanValue();
		} else {
		    consumed = false;
		}
		// A consumed draw skips paintChildren; the finally block still undoes the translation.
		if (consumed) {
		    return;
		}
	    }

	    paintChildren(graphics);
	} finally {
	    // Undoing the translation on every exit path, including exceptions, leaves the Graphics
	    // origin where the caller had it.
	    graphics.translate(-offsetX, -offsetY);
	}
    }

    /**
     * Called with the origin already at the content corner; paint leaves the clip as the caller
     * set it.
     */
    protected abstract void paintChildren(Graphics graphics);

    public final int getVerticalSpacing() {
	// Top offset of the content: margin 2, border 1 and padding 3 give 6, and an absent box counts
	// as 0.
	return ((this.margin == null) ? 0 : this.margin.top)
		+ ((this.border == null) ? 0 : this.border.top)
		+ ((this.padding == null) ? 0 : this.padding.top);
    }

    public final int getHorizontalSpacing() {
	return ((this.margin == null) ? 0 : this.margin.left)
		+ ((this.border == null) ? 0 : this.border.left)
		+ ((this.padding == null) ? 0 : this.padding.left);
    }

    /**
     * Derives the outer width from the insets as they are now; with insets of 12, a content width
     * of 100 gives width 112.
     */
    public final void setContentWidth(int width) {
	this.contentWidth = width;
	this.width = this.contentWidth + getHorizontalInsets();
    }

    public final void setContentHeight(int height) {
	this.contentHeight = height;
	this.height = this.contentHeight + getVerticalInsets();
    }

    /**
     * Inverse of setContentWidth: a width of 112 with insets of 12 leaves contentWidth 100, and a
     * width below the insets makes contentWidth negative.
     */
    public final void setWidth(int width) {
	this.width = width;
	this.contentWidth = this.width - getHorizontalInsets();
    }

    public final void setHeight(int height) {
	this.height = height;
	this.contentHeight = this.height - getVerticalInsets();
    }

    public final int getHorizontalInsets() {
	// Uses each box's getHorizontal total, whereas getHorizontalSpacing adds only the left widths.
	return ((this.margin == null) ? 0 : this.margin.getHorizontal())
		+ ((this.border == null) ? 0 : this.border.getHorizontal()) 
		+ ((this.padding == null) ? 0 : this.padding.getHorizontal());
    }

    public final int getVerticalInsets() {
	return ((this.margin == null) ? 0 : this.margin.getVertical())
		+ ((this.border == null) ? 0 : this.border.getVertical()) 
		+ ((this.padding == null) ? 0 : this.padding.getVertical());
    }
}
