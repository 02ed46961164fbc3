package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A drawable of a render window (gui.createRender), reached by scripts through SpriteFunctions.
 * setTranslation sets the translation that paint applies; getTranslationX and getTranslationY
 * return it.
 */
abstract class RenderBase {
    protected boolean visible;
    protected boolean enabled;
    private int transX;
    private int transY;

    /**
     * A drawable is visible and enabled when made; scripts hide it with setVisible or setAlive.
     */
    protected RenderBase() {
        visible = true;
        enabled = true;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setTranslation(int x, int y) {
        transX = x;
        transY = y;
    }

    public final int getTranslationX() {
        return transX;
    }

    public final int getTranslationY() {
        return transY;
    }

    public abstract void paint(Graphics g);

    public abstract void update(CallFrame frame);

    public abstract void handle(CallFrame frame, int argCount);

    public abstract void remove(CallFrame frame);
}
