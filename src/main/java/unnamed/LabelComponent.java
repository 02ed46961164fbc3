/*
 * Non-focusable label item that shows either an image or word-wrapped text. setText clears the
 * cached lines and marks the item invalid; draw then runs validate, which wraps the text to the
 * inner width and derives the outer width and height from padding, border and margin. relayout
 * changes the inner width unless locked.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabelComponent extends Item {
    private Image image;
    private int innerWidth;
    private String[] lines = null;
    // when set, adjustWidth leaves the width unchanged
    public boolean locked;
    public boolean shadowText;

    private LabelComponent() {
        this.setType("label");
        this.setFocusable(false);
    }

    public LabelComponent(int innerWidth) {
        this();
        this.innerWidth = innerWidth;
    }

    public LabelComponent(Image image) {
        this();
        this.image = image;
        this.innerWidth = this.image.getWidth();
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setShadowText(boolean shadowText) {
        this.shadowText = shadowText;
    }

    public final void setFont(Font font) {
        this.font = font;
    }

    public final void resetColor(int value) {
        this.foregroundColor = 0;
    }

    public final void setText(String text) {
        this.text = text;
        this.lines = null;
        // Forces draw to re-wrap the new text on the next paint.
        this.valid = false;
    }

    public final void paint(Graphics graphics) {
        if (this.image != null) {
            graphics.setClip(this.x, this.y, this.width, this.height);
            graphics.drawImage(this.image, this.x, this.y, 0);
        } else {
            if (this.text != null) {
                if (this.fill) {
                    graphics.setColor(this.backgroundColor);
                    graphics.fillRect(this.x, this.y, this.width, this.height);
                }

                this.draw(graphics);
            }

        }
    }

    private void draw(Graphics graphics) {
        if (!this.valid) {
            this.validate();
        }

        if (this.lines == null) {
            throw new IllegalStateException("validate label failed:" + this.text);
        } else {
            graphics.setFont(this.font);
            if (this.focused) {
                graphics.setColor(this.focusedForegroundColor);
            } else {
                graphics.setColor(this.foregroundColor);
            }

            int lineHeight = this.font.getHeight();
            int offset = 0;

            // Lines sit one font height apart, and drawing stops once the offset reaches the item
            // height: height 40 with font height 12 draws lines at offsets 0, 12, 24 and 36.
            for (int line = 0; line < this.lines.length; ++line) {
                if (this.shadowText) {
                    UiUtil.drawOutlinedText(graphics, this.x, this.y + offset, this.lines[line], 0x1672D7, 0xffffff);
                } else {
                    graphics.drawString(this.lines[line], this.x, this.y + offset, 0);
                }

                offset += lineHeight;
                if (offset >= this.height) {
                    break;
                }
            }

        }
    }

    public final void validate() {
        if (this.image != null) {
            // Each inset counts on both sides, hence the shifts: inner width 100 with padding 2,
            // border 1 and margin 0 gives width 106.
            this.width = this.innerWidth + (this.padding << 1) + (this.border << 1) + (this.margin << 1);
            // Height adds the same doubled insets plus 3 pixels.
            this.height = this.image.getHeight() + (this.padding << 1) + (this.border << 1) + (this.margin << 1) + 3;
        } else {
            Vector wrapped;
            this.lines = new String[(wrapped = StringUtils.wrap(this.text, this.font, this.innerWidth, this.padding)).size()];
            wrapped.copyInto(this.lines);
            this.width = this.innerWidth + (this.padding << 1) + (this.border << 1) + (this.margin << 1);
            // One font height per wrapped line: 3 lines of 12 with the insets above gives 36 + 6 +
            // 3 = 45.
            this.height = this.font.getHeight() * this.lines.length + (this.padding << 1) + (this.border << 1) + (this.margin << 1) + 3;
        }

        this.valid = true;
    }

    public final void relayout(int widthDelta, int heightDelta) {
        if (!this.locked) {
            // Capped at the controller's content width, e.g. 200 + 50 with content width 240 gives
            // 240; heightDelta is not used.
            this.innerWidth = Math.min(this.innerWidth + widthDelta, GameMidlet.controller.getContentWidth());
            this.validate();
        }

    }

    /**
     * Without a filter, the label reports false for every event.
     */
    public final boolean onEvent(Item source, int event) {
        if (this.filter != null) {
            return this.filter.test(this, event);
        } else {
            return false;
        }
    }
}
