package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Theme-drawn scroll bar of a ScrollablePanel: a track and a thumb whose length follows the
 * visible share of the content.
 */
public final class ThemedScrollbar extends Rect {

	public int spacing;
	public int thumbLength;
	private final byte orient;
	private int thumbOffset;

	public ThemedScrollbar(byte orient, int contentW, int contentH) {
		this.orient = orient;
		int barsize = GameMidlet.settings.getInt("scrollbar:barsize");
		if (barsize < 4) {
			barsize = 6;
		}
		spacing = GameMidlet.settings.getInt("scrollbar:spacing");
		if (orient == 2) {
			setBounds(0, contentH + 1, contentW, barsize);
		} else {
			setBounds(contentW + 1, 0, barsize, contentH);
		}
		thumbLength = track();
	}

	private int track() {
		return (orient == 2 ? width : height) - (spacing << 1);
	}

	/**
	 * offset lies in [min, 0], min being minus the largest scroll.
	 */
	public final void scrollTo(int offset, int min) {
		int track = track();
		int maxScroll = -min;
		if (maxScroll <= 0) {
			thumbLength = track;
			thumbOffset = 0;
			return;
		}
		thumbLength = Math.max(Math.min(8, track), track * track / (track + maxScroll));
		thumbOffset = (track - thumbLength) * Math.max(0, Math.min(maxScroll, -offset)) / maxScroll;
	}

	public final int getThumbOffset() {
		return thumbOffset;
	}

	/**
	 * Where a position along the bar (relative to the panel) falls on the track, 0 to 1.
	 */
	public final double ratio(int pos) {
		int free = track() - thumbLength;
		if (free <= 0) {
			return 0;
		}
		double r = (double)(pos - (orient == 2 ? x : y) - spacing - thumbLength / 2) / free;
		return r < 0 ? 0 : (r > 1 ? 1 : r);
	}

	public final void paint(Graphics g) {
		g.setColor(color("scrollbar:track-color", 0xDDDDDD));
		g.fillRect(x, y, width, height);
		g.setColor(color("scrollbar:thumb-color", 0x666666));
		if (orient == 2) {
			g.fillRect(x + spacing + thumbOffset, y, thumbLength, height);
		} else {
			g.fillRect(x, y + spacing + thumbOffset, width, thumbLength);
		}
	}

	private static int color(String key, int dflt) {
		int c = GameMidlet.settings.getInt(key);
		return c != 0 ? c : dflt;
	}
}
