/*
 * Records the text the user reads on the current screen and checks that the device shows it too.
 * read() wraps an off-screen image of the canvas's size in this Graphics and has the canvas paint
 * into it. Every drawing call is passed on to that image, and each string drawn while the clip is
 * not empty is also added to a buffer. waitFor polls read() until the text appears. waitForShown
 * then also polls until a fresh paint of the screen matches, pixel for pixel, the image the
 * emulated display last painted, leaving out the rows of the soft-key bar.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;

/**
 * What the user reads on the phone: paints the shown Canvas into an off-screen image, as the device
 * does, and collects the text drawn on it.
 */
final class ScreenText extends Graphics {
    /**
     * The real off-screen Graphics; the clip, translate and colour calls below pass straight to
     * it, so shown() sees the clip the canvas's own paint code set.
     */
    private final Graphics g;
    /**
     * Holds one line for each drawString, drawSubstring or drawChars; drawChar adds no newline, so
     * characters drawn one at a time run together on one line.
     */
    private final StringBuffer text = new StringBuffer();

    private ScreenText(Graphics g) {
        this.g = g;
    }

    /** The strings painted on the current screen, one a line. */
    static String read() {
        // The cast assumes the current displayable is a Canvas, and the cast on the next line
        // assumes it is a ViewerCanvas.
        Canvas canvas = (Canvas) TestSupport.current();
        // The image is the canvas's size, so the clip starts out as the whole screen and only the
        // paint code can make it empty.
        ScreenText screen = new ScreenText(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        ((ViewerCanvas) canvas).paint(screen);
        return screen.text.toString();
    }

    /** Waits until the screen shows the given text. */
    static void waitFor(final String what, long millis) {
        TestSupport.waitFor("the screen to show \"" + what + "\"", new TestSupport.Condition() {
            public boolean holds() {
                // A substring match, so "Pay first" is found even when it is part of a longer
                // drawn line.
                return read().indexOf(what) >= 0;
            }
        }, millis);
    }

    /**
     * Waits until the screen shows the given text and the device, painting on its own, shows that screen
     * too: the picture MicroEmulator last painted matches a paint of the current screen above the soft-key bar.
     */
    static void waitForShown(final String what, long millis) {
        // The text check comes first, so pixels are only compared once the screen model already
        // holds the text.
        waitFor(what, millis);
        TestSupport.waitFor("the device to paint the screen with \"" + what + "\" by itself", new TestSupport.Condition() {
            public boolean holds() {
                Canvas canvas = (Canvas) TestSupport.current();
                int w = canvas.getWidth();
                // Only the rows above the command bar are compared; for example, a 176x208 canvas
                // with a 20-pixel bar compares 176 by 188 pixels.
                int h = canvas.getHeight() - GameMidlet.controller.getCommandBar().getReservedHeight();
                Image own = Image.createImage(canvas.getWidth(), canvas.getHeight());
                ((ViewerCanvas) canvas).paint(own.getGraphics());
                int[] expected = new int[w * h];
                int[] shown = new int[w * h];
                // Both images are read with scan length w from (0, 0), so each array is laid out
                // row by row in the same way.
                own.getRGB(expected, 0, w, 0, 0, w, h);
                DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(shown, 0, w, 0, 0, w, h);
                // Exact equality: one differing pixel makes the condition false, and waitFor polls
                // again until millis runs out.
                return java.util.Arrays.equals(expected, shown);
            }
        }, millis);
    }

    /** Text drawn into an empty clip shows nothing. */
    private boolean shown() {
        // Both clip sizes must be positive; a paint clipped to nothing still runs but adds no
        // text.
        return g.getClipWidth() > 0 && g.getClipHeight() > 0;
    }

    public void drawString(String s, int x, int y, int anchor) {
        if (shown()) {
            text.append(s).append('\n');
        }
        // The draw is always passed on, so the image looks the same as an ordinary paint whether
        // or not the text was recorded.
        g.drawString(s, x, y, anchor);
    }

    public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
        if (shown()) {
            // Records only the len characters starting at offset, as they are drawn, not the whole
            // string s.
            text.append(s.substring(offset, offset + len)).append('\n');
        }
        g.drawSubstring(s, offset, len, x, y, anchor);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        if (shown()) {
            text.append(data, offset, length).append('\n');
        }
        g.drawChars(data, offset, length, x, y, anchor);
    }

    public void drawChar(char c, int x, int y, int anchor) {
        if (shown()) {
            // No newline here, unlike the other text calls.
            text.append(c);
        }
        g.drawChar(c, x, y, anchor);
    }

    public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public int getClipX() { return g.getClipX(); }
    public int getClipY() { return g.getClipY(); }
    public int getClipWidth() { return g.getClipWidth(); }
    public int getClipHeight() { return g.getClipHeight(); }
    public void translate(int x, int y) { g.translate(x, y); }
    public int getTranslateX() { return g.getTranslateX(); }
    public int getTranslateY() { return g.getTranslateY(); }
    public void setColor(int rgb) { g.setColor(rgb); }
    public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
    public int getColor() { return g.getColor(); }
    public int getRedComponent() { return g.getRedComponent(); }
    public int getGreenComponent() { return g.getGreenComponent(); }
    public int getBlueComponent() { return g.getBlueComponent(); }
    public void setGrayScale(int v) { g.setGrayScale(v); }
    public int getGrayScale() { return g.getGrayScale(); }
    public void setFont(Font font) { g.setFont(font); }
    public Font getFont() { return g.getFont(); }
    public void setStrokeStyle(int style) { g.setStrokeStyle(style); }
    public int getStrokeStyle() { return g.getStrokeStyle(); }
    public int getDisplayColor(int color) { return g.getDisplayColor(color); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
    public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
    public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
    public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
    public void drawRegion(Image img, int xs, int ys, int w, int h, int t, int xd, int yd, int anchor) {
        g.drawRegion(img, xs, ys, w, h, t, xd, yd, anchor);
    }
    public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        g.drawRGB(rgb, off, scan, x, y, w, h, alpha);
    }
    public void copyArea(int xs, int ys, int w, int h, int xd, int yd, int anchor) { g.copyArea(xs, ys, w, h, xd, yd, anchor); }
}
