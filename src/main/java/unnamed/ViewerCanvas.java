/*
 * Full-screen Canvas that forwards every paint, key, pointer and size event to one ViewerManager.
 * Each paint first advances the manager's frame clock, then draws either the suspended view or the
 * screens, and draws the command bar last.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Canvas the phone shows: paints the screens of a ViewerManager and hands it keys and pointer
 * events.
 */
public final class ViewerCanvas extends Canvas {

    private final ViewerManager manager;

    public ViewerCanvas(ViewerManager manager) {
        this.manager = manager;
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        manager.frame();
        // State 1 shows the suspended view in place of the screens.
        if (manager.getState() == 1) {
            manager.paintSuspended(g);
        } else {
            manager.paintScreens(g);
        }
        SoftCmd bar = manager.getCommandBar();
        if (bar != null) {
            // The clip is reset to the whole canvas so the bar is drawn in full, whatever clip
            // screen painting left behind.
            g.setClip(0, 0, getWidth(), getHeight());
            bar.draw(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        manager.sendKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        manager.sendKeyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        manager.sendPointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        manager.sendPointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        manager.sendPointerDragged(x, y);
    }

    protected final void sizeChanged(int w, int h) {
        manager.onSizeChanged(w, h);
    }

    /**
     * Showing and hiding the canvas resume and pause tasks through static calls, not through this
     * canvas's manager.
     */
    protected final void showNotify() {
        ViewerManager.resumeTasks();
    }

    protected final void hideNotify() {
        ViewerManager.pauseTasks();
    }
}
