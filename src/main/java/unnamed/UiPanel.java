package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An overlay window that shows one view tree from a UI resource file. A width or height of -1 or
 * -2 takes the size of the WidgetManager.
 */
final class UiPanel extends BaseWidget implements ContainerListener, Positioned {
    public UiView view;

    public UiPanel(WidgetManager manager, int width, int height) {
        super((width == -1 || width == -2) ? manager.width : width,
                (height == -1 || height == -2) ? manager.height : height);
        this.containerListener = this;
        this.painter = this;
    }

    public final void paint(Graphics g) {
        if (view != null) {
            // the tree is measured to the panel before its first paint, as BoundView does
            if (!view.isDirty()) {
                view.measure(getBoundsWidth(), getBoundsHeight());
            }
            view.paint(g);
        }
    }

    public final boolean test(Point p) {
        if (view != null) {
            return view.handleKey(view, p);
        }
        return false;
    }

    public final boolean handlePointer(Marker m) {
        if (view != null) {
            return view.handleTouch(view, m.offsetBy(getX(), getY()));
        }
        return false;
    }

    protected final void onInit() {
    }
}
