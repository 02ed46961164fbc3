/*
 * Component holds a screen rectangle, a MenuController that owns its soft-key commands, and a
 * WidgetManager of child layers sized to that rectangle. paintWithLayers runs onPaint first and
 * then the layers, so children draw over the component. initOnce runs onInit at most once. repaint
 * and invalidate both mark the component dirty and ask GameMidlet.controller to redraw a screen
 * region. They touch the root only when its owner is visible and the area overlaps it. getRoot
 * walks down through active child widgets to find the root that should receive commands.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 组件基类: 区域, 消息根(MenuController) 及子层(WidgetManager)
 */
public abstract class Component {
    private int counter = 0;
    protected MenuController root;
    WidgetManager layers;

    public ResultCallback inputListener = null;
    public Predicate changeListener;
	public ContainerListener containerListener;

    /**
     * 当前区域
     */
    public Rect bounds = new Rect();

    /**
     * Set to true by the constructor and by every repaint or invalidate call; nothing in this
     * class sets it back to false.
     */
    public boolean dirty;
    private boolean needsInit = true;

    /**
     * Bit flags tested by hasFlag; every component starts with both bits set in flags.
     */
    public static int CLICKABLE = 1;
    public static int FOCUSABLE = 1 << 1;
    private int flags = CLICKABLE | FOCUSABLE;

    /**
     * Fills the whole content area of the controller, placed at its top-left corner.
     */
    public Component() {
        this(0, 0, GameMidlet.controller.getContentWidth(), GameMidlet.controller.getContentHeight());
    }

    /**
     * Centres the component in the content area; for example, content 240x320 with w=100, h=50
     * gives x=(240-100)>>1=70 and y=(320-50)>>1=135.
     */
    public Component(int w, int h) {
        this((GameMidlet.controller.getContentWidth() - w) >> 1, (GameMidlet.controller.getContentHeight() - h) >> 1, w, h);
    }

    public Component(int x, int y, int w, int h) {
        // Bounds must be set before the layers are built, because the WidgetManager takes its size
        // from the measured bounds.
        this.bounds.setBounds(x, y, w, h);
        root = new MenuController(GameMidlet.controller.getCommandBar());
        layers = new WidgetManager(bounds.getMeasuredWidth(), bounds.getMeasuredHeight());
        dirty = true;
    }

    /**
     * 容器的刷新
     */
    public final void repaint() {
        // The root is refreshed only when its owner is shown and overlaps this component's whole
        // rectangle; the screen repaint below happens either way.
        if (root != null && root.isOwnerVisible()) {
            if (root.overlaps(bounds.x, bounds.y, bounds.width, bounds.height)) {
                root.refresh();
            }
        }
        dirty = true;
        GameMidlet.controller.repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * Updates the root for the given area and repaints that area, taken
     * relative to this component.
     */
    public final void invalidate(int x, int y, int width, int height) {
        // The overlap test and setBounds use the coordinates as given, relative to this component,
        // while the repaint region is shifted to the screen; for example, with bounds at (10,20),
        // invalidate(5,5,30,30) repaints (15,25,30,30).
        if (root != null && root.isOwnerVisible()) {
            if (root.overlaps(x, y, width, height)) {
                root.setBounds(x, y, width, height);
            }
        }
        dirty = true;
        GameMidlet.controller.repaintRegion(bounds.x + x, bounds.y + y, width, height);
    }

    public final int getLayerIndex() {
        return 0;
    }

    protected abstract void onPaint(Graphics g);

    /**
     * Paints this component, then its layers.
     * @param g
     */
    public final void paintWithLayers(Graphics g) {
        onPaint(g);
        //先画自身,再画子布局
        if (layers != null) {
            layers.paint(g);
        }
    }

    /**
     * Calls onInit() on the first call only.
     */
    public final void initOnce() {
        if (needsInit) {
            needsInit = false;
            onInit();
        }
    }

    protected abstract void onInit();

    /**
     * True only when every bit of flag is set, so hasFlag(CLICKABLE | FOCUSABLE) needs both bits.
     */
    public final boolean hasFlag(int flag) {
        if ((flags & flag) == flag) {
            return true;
        }
        return false;
    }
    

    public void addCommand(SoftKeyCommand command) {
        root.addItem(command);
    }

    public void removeCommand(SoftKeyCommand command) {
        root.removeItem(command);
    }

    public void clearCommands() {
        root.clear();
    }

    /**
     * All layers belonging to this component.
     * @return
     */
    public final WidgetManager getLayers() {
        return layers;
    }

    /**
     * Returns the root of the active widget when there is one other than
     * this component, else this component's own root.
     * @return
     */
    final MenuController getRoot() {
        // A BaseWidget always answers with its own root, which ends the descent through nested
        // layers.
        if (this instanceof BaseWidget) {
            return root;
        }
        if ((layers != null)) {
            Component child = layers.getActiveWidget();
            // Skipping this component itself keeps the recursion from calling back into the same
            // object.
            if (child != this && child != null) {
                return child.getRoot();
            }
        }
        return root;
    }

    public final int getBoundsWidth() {
        return bounds.width;
    }

    public final int getBoundsHeight() {
        return bounds.height;
    }

    public final int getX() {
        return bounds.x;
    }

    public final int getY() {
        return bounds.y;
    }

    /**
     * Only the bounds change; the layers keep the size they were created with.
     */
    public final void setSize(int w, int h) {
        bounds.width = w;
        bounds.height = h;
    }

    public void setInputListener(ResultCallback listener) {
        this.inputListener = listener;
    }
    
    public void setChangeListener(Predicate listener) {
        this.changeListener = listener;
    }

    
    public final void setContainerListener(ContainerListener listener) {
        this.containerListener = listener;
    }
    
    protected void translate(int x, int y) {
        bounds.setSize(x, y);
    }
}
