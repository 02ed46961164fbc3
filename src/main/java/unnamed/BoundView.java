/*
 * Hosts one UiView inside a native window. The window takes its default size from a WidgetManager
 * layout spec, and when asked with -2 it shrinks to the view's measured size at paint time.
 * Painting, key tests and pointer events all lock the script engine before touching the view.
 * loadResource attaches style data with its script wrapper, and setView attaches the view with its
 * script handle. When the view is a ChildContainer, it gets this window as its Positioned parent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 定位在屏幕相对位置的虚拟视图窗口
final class BoundView extends NativeWindow implements Positioned {
    StyleRegistry loaded;
    private UiResourceParser loader;
    private UiView view;
    /**
     * Keeps the width and height exactly as requested, so -1 and -2 survive here even though the
     * window itself was given the resolved layout size.
     */
    private Size size;
    ScriptObject wrapper;
    ScriptObject nativeObject;

    private WidgetManager layoutSpec;

    // 宽度为-1或-2时使用布局默认宽度
    private static int resolveWidth(WidgetManager spec, int w) {
        return (w == -1 || w == -2) ? spec.width : w;
    }

    // 高度为-1或-2时使用布局默认高度
    private static int resolveHeight(WidgetManager spec, int h) {
        return (h == -1 || h == -2) ? spec.height : h;
    }

    protected BoundView(ScriptContext engine, WidgetManager spec, int width, int height) {
        super(engine, spec, resolveWidth(spec, width), resolveHeight(spec, height));
        initState(engine, spec, width, height);
    }

    protected BoundView(ScriptContext engine, WidgetManager spec, int x, int y, int width, int height) {
        super(engine, spec, x, y, resolveWidth(spec, width), resolveHeight(spec, height));
        initState(engine, spec, width, height);
    }

    private void initState(ScriptContext engine, WidgetManager spec, int width, int height) {
        this.loader = new UiResourceParser(engine.getResourceLoader());
        this.size = new Size(width, height);
        this.layoutSpec = spec;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (handled) {
            return;
        }
        synchronized (this.engine) {
            if (this.view != null) {
                // Remeasuring happens only while the view is not dirty, and always against the
                // window's current size; for example, a 240-wide window measures the view against
                // 240.
                if (!this.view.isDirty()) {
                    this.view.measure(getWidth(),getHeight());
                    int mw = this.view.getMeasuredWidth(), mh =this.view.getMeasuredHeight();
                    // 尺寸为-2时按视图测量结果调整窗口
                    if (this.size.width == -2) {
                        super.setWidth(mw);
                        // Recomputes x from the layout width and the new measured width via
                        // AnchorMath with mode 1, so the shrunken window is re-anchored rather
                        // than left at its old x.
                        super.setX(AnchorMath.anchorX(this.layoutSpec.width, mw, 1));
                    }
                    if (this.size.height == -2) {
                        super.setHeight(mh);
                        super.setY(AnchorMath.anchorY(this.layoutSpec.height, mh, 1));
                    }
                }
            this.view.paint(g);
            }
        }
    }

    public final boolean test(Point p) {
        synchronized (this.engine) {
            // Window-level key handling gets the first chance, and the view sees the key only if
            // the window declines it.
            if (super.consumeKey(p)) {
                return true;
            }
            if (this.view != null) {
                return this.view.handleKey(this.view, p);
            }
        }
        return false;
    }

    public final boolean handlePointer(Marker m) {
        synchronized (this.engine) {
            if (this.view != null) {
                // Pointer coordinates are shifted by getX2() horizontally and by getY2() plus
                // getLayer() vertically before the view sees them.
                return this.view.handleTouch(this.view, m.offsetBy(getX2(), getY2() + getLayer()));
            }
        }
        return false;
    }

    public final boolean loadResource(String name) {
        try {
            // A null name loads the manifest and any other name a package; if either throws,
            // loaded keeps its previous value and false is returned.
            if (name == null) {
                this.loaded = this.loader.loadManifest();
            } else {
                this.loaded = this.loader.loadPackage(name);
            }
            // If create throws, loaded has already been replaced while wrapper still holds its old
            // object.
            this.wrapper = ViewFactory.create(this.engine, this.loaded);
            return true;
        } catch (AppException e) {
            e.printStackTrace();
        }
        return false;
    }

    public final boolean setView(UiView view) {
        boolean changed = false;
        // A null view, or the view already set, is ignored and returns false, so the handle is
        // built only once per distinct view.
        if (view != null && this.view != view) {
            this.view = view;
            this.nativeObject = ViewMethodBridge.createHandle(this.engine, view);
            changed = true;
            // Giving the container this window as its Positioned lets it read the window's size
            // through getX and getY.
            if (this.view instanceof ChildContainer) {
                (((ChildContainer) this.view)).positioned = this;
            }
        }
        return changed;
    }

    public final int getX() {
        // As a Positioned, x reports the window width and y reports the window height.
        return getWidth();
    }

    public final int getY() {
        return getHeight();
    }
}
