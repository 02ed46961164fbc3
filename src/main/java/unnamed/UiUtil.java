/*
 * Static drawing helpers shared by the views. A static initialiser loads two sets of five corner
 * pieces and the top and bottom bar backgrounds from /res/ui. drawPanelLight and drawPanelDark
 * build panels with 10-pixel corners from the first four pieces of a set, and drawTopBar tiles the
 * bar backgrounds. The rest cover wrapped and outlined text, gradients, tiling, rectangle and
 * distance tests, and saving and restoring the clip. An image that fails to load stays null, and
 * drawing a null image makes drawImage throw.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil {
	static {
		Logger.getLogger("UIUtil");
	}

	/**
	 * Index order is top-left, top-right, bottom-right, bottom-left, then ct; the panel painters
	 * rely on this order.
	 */
	private static String[] cornerNames = {
		"tl","tr","br","bl",
                "ct",
	};

	private static String[] altCornerNames = {
		"tl2","tr2","br2","bl2",
                "ct2",
	};

	private static final Image[] cornerImages = new Image[cornerNames.length];
	private static final Image[] altCornerImages = new Image[altCornerNames.length];
	private static Image topBackground;
	private static Image bottomBackground;

	static {
		// images that cannot be loaded stay null
		try {
			for (int i = 0; i < cornerImages.length; i ++) {
				cornerImages[i] = loadImage("/res/ui/" + cornerNames[i]);
				altCornerImages[i] = loadImage("/res/ui/" + altCornerNames[i]);
			}
			topBackground = loadImage("/res/ui/platform/bg_t");
			bottomBackground = loadImage("/res/ui/platform/bg_b");
		} catch (Exception ex) {
		}

	}

	/**
	 * Appends ".png" when missing, so "/res/ui/tl" loads "/res/ui/tl.png". Any exception, such as
	 * a missing resource, gives null.
	 */
	public static Image loadImage(String fname) { 
		try {
			if (!fname.endsWith(".png")) fname += ".png";
			return Image.createImage(fname);
		} catch (Exception e) {
			return null;
		}
	}


	public static void drawPanel(Graphics g, int w, int h) {
		drawPanelLight(g, 0, 0, w, h);
	}

	public static void drawPanelAt(Graphics g, int l, int t, int w, int h) {
		drawPanelLight(g, l, t, w, h);
	}

	/**
	 * Leaves a 10-pixel square at each corner for the corner images and fills the rest in one
	 * colour. For example, w 100 and h 60 at the origin put the corners at (0,0), (0,50), (90,0)
	 * and (90,50), with 80-pixel strips along the top and bottom and a full-width band from y 10
	 * to 50.
	 */
	private static void drawPanelLight(Graphics g, int l, int t, int w, int h) {
		// l, t, width, height
		int width = w - 20;
		int height = h - 20;
		g.drawImage(altCornerImages[0], l, t, 0);
		g.drawImage(altCornerImages[3], l, t + h - 10, 0);
		g.drawImage(altCornerImages[1], l + w - 10, t, 0);
		g.drawImage(altCornerImages[2], l + w - 10, t + h - 10, 0);
		
		g.setColor(0xaa7b00);
		// Left, top, width, height
		g.fillRect(l + 10, t, width, 10);
		g.fillRect(l + 10, t + h - 10, width, 10);
		g.fillRect(l, t + 10, w, height);
	}

	public static void drawPanelDark(Graphics g, int l, int t, int w, int h) {
		// l, t, width, height
		int width = w - 20;
		int height = h - 20;
		g.drawImage(cornerImages[0], l, t, 0);
		g.drawImage(cornerImages[3], l, t + h - 10, 0);
		g.drawImage(cornerImages[1], l + w - 10, t, 0);
		g.drawImage(cornerImages[2], l + w - 10, t + h - 10, 0);
		
		g.setColor(0x0e53a0);
		// Left, top, width, height
		g.fillRect(l + 10, t, width, 10);
		g.fillRect(l + 10, t + h - 10, width, 10);
		g.fillRect(l, t + 10, w, height);
	}

	/**
	 * Tiles start at (l, t) and step by the image size, so the last row or column may run past the
	 * area to be covered.
	 */
	public static void tileImage(Graphics g, Image img, int l, int t, int rows, int cols) {
		int w = img.getWidth();
		int h = img.getHeight();

		for (int r = 0; r < rows; r ++) {
			for (int c = 0; c < cols; c ++)
				g.drawImage(img, l + c * w, t + r * h, 0);
		}
	}

	/**
	 * Text wider than length is wrapped and drawn line by line from (4, 0), and the return value
	 * is lines times (font height + 2). For example, three lines with a 12-pixel font return 42.
	 * Text that fits is drawn once and returns the font height. Text is always drawn at the
	 * top-left of the Graphics origin.
	 */
	public static int drawWrappedText(Graphics g, String text, int w, int h, int align, int fgColor, Font font, int length) {
		g.setColor(fgColor);
		g.setFont(font);

		int wid = font.stringWidth(text);

		if (wid > length) {
			Vector workLines = StringUtils.wrap(text, font, length, 0);
			int lineSpacing = font.getHeight() + 2;
			int textHeight = 0;

			for (int i = 0; i < workLines.size(); i ++) {
				g.drawString((String)workLines.elementAt(i), 4, 0 + textHeight, 0);
				textHeight += lineSpacing;
			}

			return textHeight;
		} else {
			g. drawString(text, 4, 0, 0);
			return font.getHeight();
		}
	}
	
	public static void drawBorder(Graphics g, int color, int l, int t, int w, int h) {
		// Moves the top-left corner out by one pixel but keeps the far edges at l + w and t + h.
		// For example, l 10 and w 20 draw from x 9 to 30.
		l--;
		t--;
		w++;
		h++;
		
		g.setColor(color);
		g.drawLine(l, t, l + w, t);
		g.drawLine(l, t, l, t + h);
		g.drawLine(l + w, t, l + w, t + h);
		g.drawLine(l, t + h, l + w, t + h);
	}

	public static void drawTopBar(Graphics g, int width, int height) {
		int imgWidth = topBackground.getWidth();
		int imgHeight = topBackground.getHeight();

		int color = 0x0090ff;

		// Tile count rounds up, so a width of 100 with 32-pixel tiles needs 4 tiles. The bottom
		// tiles are placed using the top image's height, and the solid band fills the height
		// between the two strips.
		int xTiles = (width / imgWidth) + ((width % imgWidth > 0) ? 1 : 0);

		int barHeight = height - (topBackground.getHeight() << 1);

		for (int x = 0; x < xTiles; x ++) {
			g.drawImage(topBackground, x * imgWidth, 0, 0);

			g.drawImage(bottomBackground, x * imgWidth, height - imgHeight, 0);
		}

		g.setColor(color);
		g.fillRect(0, imgHeight, width, barHeight);
	}

	public static void fillBackground(Graphics g, int width, int height) {
		g.setColor(0x0081ff);
		g.fillRect(0,0,width,height);
	}

	public static Image createGradientImage(int width, int height, int topR, int bottomR, int topG, int bottomG, int topB, int bottomB, int alpha, boolean landscape) {

		Image img = Image.createImage(width, height);
		int[] rgbData = new int[width * height];
		img.getRGB(rgbData, 0, width, 0, 0, width, height);

		int rr = bottomR - topR;
		int gg = bottomG - topG;
		int bb = bottomB - topB;
		// Keeps only the low 8 bits of alpha and moves them into the top byte of every pixel.
		alpha = alpha % 256 << 24;

		if (landscape) {
			for (int x = 0; x < width; ++x) {
				//Draw columns
				int r = (topR + rr * x / width) % 256 << 16;
				int g = (topG + gg * x / width) % 256 << 8;
				int b = (topB + bb * x / width) % 256;

				for (int y = 0; y < height; ++y) {
					//Draw from top to bottom
					rgbData[x + (width * y)] = alpha | r | g | b;
				}
			}
		} else {
			for (int y = 0; y < height; ++y) {
				//Draw rows
				int r = (topR + rr * y / height) % 256 << 16;
				int g = (topG + gg * y / height) % 256 << 8;
				int b = (topB + bb * y / height) % 256;

				for (int x = 0; x < width; ++x) {
					//Draw from left to right
					rgbData[(y * width) + x] = alpha | r | g | b;
				}
			}
		}

		// processAlpha is true, so the alpha byte computed above is applied.
		return Image.createRGBImage(rgbData, width, height, true);
	}

	/**
	 * Draws the text at all eight one-pixel offsets in the outline colour, then once on top in the
	 * font colour. Anchor 0 means top-left in MIDP.
	 */
	public static void drawOutlinedText(Graphics g, int x, int y, String s, int outlineColour, int fontColour) {
		g.setColor(outlineColour);

		g.drawString(s, x - 1, y - 1, 0);
		g.drawString(s, x + 1, y - 1, 0);
		g.drawString(s, x + 1, y + 1, 0);
		g.drawString(s, x - 1, y + 1, 0);

		g.drawString(s, x - 1, y, 0);
		g.drawString(s, x + 1, y, 0);

		g.drawString(s, x, y - 1, 0);
		g.drawString(s, x, y + 1, 0);

		g.setColor(fontColour);
		g.drawString(s, x, y, 0);
	}

	/**
	 * No square root, so callers compare the result against a squared radius.
	 */
	public static int distanceSquared(int x, int y, int xx, int yy) {
		return (x - xx) * (x - xx) + (y - yy) * (y - yy);
	}

	/**
	 * Comparisons are strict, so rectangles that only share an edge do not intersect. For example,
	 * x 0 with w 10 against xx 10 gives false.
	 */
	public static boolean rectsIntersect(int x, int y, int w, int h, int xx, int yy, int ww, int hh) {
		return ((x + w) > xx && x < (xx + ww) && (y + h) > yy && y < (yy + hh));
	}
	
	public static void setClip(Graphics g, Rect r) {
		g.setClip(r.x, r.y, r.width, r.height);
	}
	
	// returns the previous clip and narrows the clip to the view's content area
	public static Rect saveClip(Graphics g, UiView v)
	{
		Rect r = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		g.clipRect(0, 0, v.contentWidth, v.contentHeight);
		return r;
	}
	
	public static void restoreClip(Graphics g, Rect r) {
		g.setClip(r.x, r.y, r.width, r.height);
	}
}
