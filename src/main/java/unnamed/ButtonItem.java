/*
 * Draws a focusable button as either an image or word-wrapped text. The constructors fix the
 * content size: from the image, or from a given text width and one font line. validate then builds
 * the outer width and height by adding border, margin, padding and spacing to that content size,
 * and wraps the text into lines. paint needs those lines and that height. It uses the focused
 * colours and images when focused and the normal ones otherwise, centring images horizontally and
 * in the image area vertically. relayout changes the wrap width and revalidates.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonItem extends Item {

	public Image image;
	public Image focusedImage;
	public Image pressedImage;
	public Image disabledImage;
	private String[] lines = null;
	/**
	 * Wrap width for text, or the image width for an image button; validate adds the chrome around
	 * it.
	 */
	private int contentWidth;
	/**
	 * One font line or the image height; validate adds the height of any extra wrapped lines.
	 */
	private int contentHeight;

	public ButtonItem(int textWidth, String title) {
		this(textWidth, title, Fonts.smallFont);
	}

	/**
	 * The same image serves as both the normal and the focused image. Text stays null, so
	 * validate wraps nothing.
	 */
	public ButtonItem(Image img) {
		super();
		super.setType("button");
		image = img;
		focusedImage = img;
		contentWidth = image.getWidth();
		contentHeight = image.getHeight();
		verticalSpacing = 0x00000004;
		horizontalSpacing = 0x00000004;
		setFocusable(true);
	}

	/**
	 * contentHeight covers only the first line of text; validate grows height for each further
	 * wrapped line.
	 */
	private ButtonItem(int textWidth, String title, Font ft) {
		super();
		super.setType("button");
		text = title;
		font = ft;
		contentWidth = textWidth;
		contentHeight = font.getHeight();
		verticalSpacing = 0x00000004;
		horizontalSpacing = 0x00000004;
		setFocusable(true);
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	public final void setFocusedImage(Image image) {
		focusedImage = image;
	}

	public final void setPressedImage(Image image) {
		pressedImage = image;
	}

	public final void setDisabledImage(Image image) {
		disabledImage = image;
	}

	/**
	 * Removes the same chrome that validate adds, leaving the content height. Example: image
	 * height 16, border 1, margin 2, padding 1, verticalSpacing 4 gives height 16+2+4+2+4+3=31 and
	 * area 31-15=16, so the image's vertical offset is (16-16)>>1=0.
	 */
	private int getImageArea() {
		return (height - ((border << 0x00000001)
					+ (margin << 0x00000001)
					+ (padding << 0x00000001)
					+ verticalSpacing + 0x00000003));
	}

	/**
	 * validate must run before a text button is painted, because lines stays null until then.
	 * Both the focused path and the normal path return after drawing an image.
	 */
	public final void paint(Graphics canvas) {
		// Drawing starts inside margin and padding, but the filled box keeps the full width.
		int left = (x + margin) + padding;
		int top = (y + margin) + padding;

		if (focused) {
			if (focusedFill) {
				canvas.setColor(focusedBackgroundColor);
				canvas.fillRoundRect(
					left,
					top,
					width,
					(height - 0x00000003 - margin) - padding,
					0x00000004,
					0x00000004
				);
			}

			if (disabledImage != null) {
				canvas.drawImage(disabledImage,
					left + ((width
						- disabledImage.getWidth()) >> 0x00000001),
					top,
					0x00000000
				);
			}
			
			if (focusedImage != null) {
				canvas.drawImage(focusedImage,
						left + ((width 
							- focusedImage.getWidth()) >> 0x00000001),
						top + ((getImageArea() 
							- focusedImage.getHeight()) >> 0x00000001),
						0x00000000
					);
				return;
			}

			canvas.setFont(font);

			canvas.setColor(focusedForegroundColor);

			// Each line starts at the same left edge, and top advances by font height plus
			// verticalSpacing, which matches the height validate adds per line.
			for (int i = 0; i < lines.length; i++) {
				canvas.drawString(lines[i],
						left + (horizontalSpacing / 0x00000002),
						top + (verticalSpacing / 0x00000002),
						0x00000000
					);
				top += font.getHeight() + verticalSpacing;
			}
			return;
		}

		// Normal (unfocused) path, using the plain colours and images.
		if (fill) {
			canvas.setColor(backgroundColor);

			canvas.fillRoundRect(left, top, width,
					(height - 0x00000003 - margin) - padding,
					0x00000004,
					0x00000004
				);
		}

		if (pressedImage != null) {
			canvas.drawImage(pressedImage,
					left + ((width 
						- pressedImage.getWidth()) >> 0x00000001),
					top,
					0x00000000
				);
		}

		if (image != null) {
			canvas.drawImage(image, left + ((width
				- image.getWidth()) >> 0x00000001),
				top + ((getImageArea()
					- image.getHeight()) >> 0x00000001),
				0x00000000
			);
			return;
		}

		canvas.setFont(font);

		canvas.setColor(foregroundColor);

		for (int i = 0; i < lines.length; i++) {
			canvas.drawString(lines[i],
					left + (horizontalSpacing / 0x00000002),
					top + (verticalSpacing / 0x00000002),
					0x00000000
				);
			top += font.getHeight() + verticalSpacing;
		}
	}

	public final void validate() {
		width = contentWidth + ((border << 0x00000001)
				+ (margin << 0x00000001)
				+ (padding << 0x00000001)
				+ horizontalSpacing);
		height = contentHeight + ((border << 0x00000001)
				+ (margin << 0x00000001)
				+ (padding << 0x00000001)
				+ verticalSpacing + 0x00000003);

		// Only text buttons wrap; for an image button, lines stays null.
		if (text != null) {
			Vector contentLines = StringUtils.wrap(text, font, contentWidth, 0);
			lines =
				new String[contentLines.size()];
			contentLines.copyInto(lines);

			// Adds one line height plus spacing per line after the first. Example: 3 lines, font
			// height 12, spacing 4 gives height += 2*16 = 32.
			height +=
				((contentLines.size() - 0x00000001)
					* (verticalSpacing + font.getHeight()));
		}
	}

	public final void relayout(int dWidth, int dHeight) {
		// Only the width change is applied; validate rewraps the text to the new width.
		contentWidth += dWidth;
		validate();
	}

}
