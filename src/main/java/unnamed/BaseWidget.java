/*
 * Base for screen widgets built on Component, keeping its own width, height and clip origin next
 * to the Component bounds, plus a visibility flag and offsets that are only stored and returned
 * here. The size-only constructor centres the widget on the screen reported by
 * GameMidlet.controller and checks it fits, then acts as its own painter and change listener.
 * Changes to commands, the input listener or the attached manager call
 * WidgetManager.refreshActive, but only once setLayers has attached a non-null manager. Painting
 * goes from paint to the onPaint hook.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseWidget extends Component implements Painter, Predicate {
    protected int paddingTop = 0;
    protected int paddingLeft = 0;
    protected int clipX = 0;
    protected int clipY = 0;
    /**
     * Kept apart from bounds.width; initLayout copies the bounds size back into these.
     */
    protected int width;
    protected int height;
    private int offsetX;
    private int offsetY;
    public Painter painter = null;
    StyleRegistry styleList = null;
    int tag = 0;
    private boolean visible = true;
    Point layer;

    public BaseWidget(int width, int height) {
        super(width, height);
        this.width = width;
        this.height = height;
        // Must run after width and height are set, because the centred position is computed from
        // these fields.
        this.centerOnScreen();
    }

    public BaseWidget(int x, int y, int width, int height) {
        super(x, y, width, height);
        this.width = width;
        this.height = height;
        // Registers itself as change listener but leaves painter null, unlike the centred form.
        this.changeListener = this;
    }

    public final void setChangeListener(Predicate changeListener) {
        this.changeListener = changeListener;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setClipX(int clipX) {
        this.clipX = clipX;
    }

    public final void setClipY(int clipY) {
        this.clipY = clipY;
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final void addCommand(SoftKeyCommand command) {
        if (this.root == null) {
            // The menu is created lazily on the first command and bound to the controller's
            // command bar.
            this.root = new MenuController(GameMidlet.controller.getCommandBar());
        }

        this.root.addItem(command);
        // Before a manager is attached the command is only recorded; setLayers refreshes once one
        // is set.
        if (this.layers != null) {
            WidgetManager.refreshActive(this);
        }

    }

    public final void removeCommand(SoftKeyCommand command) {
        if (this.root != null) {
            this.root.removeItem(command);
            if (this.layers != null) {
                WidgetManager.refreshActive(this);
            }
        }

    }

    public final void setInputListener(ResultCallback inputListener) {
        this.inputListener = inputListener;
        if (this.layers != null) {
            WidgetManager.refreshActive(this);
        }

    }

    public final void clearCommands() {
        if (this.root != null) {
            this.root.clear();
            if (this.layers != null) {
                WidgetManager.refreshActive(this);
            }
        }

    }

    public final void setLayers(WidgetManager layers) {
        this.layers = layers;
        if (this.layers != null) {
            WidgetManager.refreshActive(this);
        }

    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setPosition(int x, int y) {
        this.bounds.setLocation(x, y);
    }

    public final boolean isVisible() {
        return this.visible;
    }

    protected void onPaint(Graphics graphics) {
    }

    public void paint(Graphics graphics) {
        this.onPaint(graphics);
    }

    public boolean test(Point point) {
        return true;
    }

    /**
     * Resets the clip origin and reloads the size before repainting.
     */
    public final void initLayout() {
        this.clipX = 0;
        this.clipY = 0;
        this.width = this.getBoundsWidth();
        this.height = this.getBoundsHeight();
        this.repaint();
    }

    // centres the widget on screen, rejecting sizes or positions that fall outside it
    private void centerOnScreen() {
        // Rejects a width outside 0 to screen width, then a height outside 0 to screen height,
        // with IllegalArgumentException before anything is placed.
        if (this.bounds.width <= GameMidlet.controller.getScreenWidth() && this.bounds.width >= 0) {
            if (this.bounds.height <= GameMidlet.controller.getScreenHeight() && this.bounds.height >= 0) {
                // Subtraction binds tighter than the shift, so the difference is halved: on a
                // 240x320 screen a 200x100 widget lands at x 20, y 110.
                this.bounds.setLocation(GameMidlet.controller.getScreenWidth() - this.width >> 1, GameMidlet.controller.getScreenHeight() - this.height >> 1);
                if (this.bounds.x <= GameMidlet.controller.getScreenWidth() - 1 && this.bounds.x >= 0) {
                    if (this.bounds.y <= GameMidlet.controller.getScreenHeight() - 1 && this.bounds.y >= 0) {
                        // Only a placement inside the screen makes the widget its own change
                        // listener and painter.
                        this.changeListener = this;
                        this.painter = this;
                    } else {
                        throw new IllegalArgumentException("illegal y = " + this.bounds.y);
                    }
                } else {
                    throw new IllegalArgumentException("illegal x = " + this.bounds.x);
                }
            } else {
                throw new IllegalArgumentException("illegal height = " + this.bounds.height);
            }
        } else {
            throw new IllegalArgumentException("illegal width = " + this.bounds.width);
        }
    }
}
