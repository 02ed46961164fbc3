package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class of the UI components: keeps a label, a parent,
 * flags and a key handler, and defines the drawing routine
 * that every component provides.
 */
public abstract class Widget extends Rect {

	private Widget parent;
	private String label;

	/**
	 * Anchored to the bottom by default.
	 */
	protected int anchor = Graphics.BOTTOM;
	protected boolean enabled = true;
	protected Theme style;
	protected boolean visible;
	protected boolean focused;
	protected boolean needsLayout;
	protected Predicate handler;

	static {
		Logger.getLogger("Component");
	}

	/**
	 * The theme is taken from the global settings at construction. Later changes to
	 * GameMidlet.settings do not reach existing widgets.
	 */
	public Widget() {
		style = GameMidlet.settings;
	}

	public final void markDirty() {
		needsLayout = true;
	}
	
	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final int getMeasuredWidth() {
		return width;
	}

	public final int getMeasuredHeight() {
		return height;
	}

	public final int getAnchor() {
		return anchor;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getLabel() {
		return label;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Reports this widget's bounds to its parent, or to the global controller when it has no
	 * parent.
	 */
	public final void repaintRegion() {
		if (parent != null) {
			parent.addDirtyRegion(x, y, width, height);
		} else {
			GameMidlet.controller.repaintRegion(x, y, width, height);
		}
	}

	/**
	 * Merges with this widget's bounds: minimum x and y, maximum width and height. Example:
	 * own (10,10,50,20) with (5,12,30,40) passed gives (5,10,50,40).
	 */
	public final void addDirtyRegion(int left, int top, int w, int h) {
		if (parent != null) {
			parent.addDirtyRegion(Math.min(x, left), Math.min(y, top), Math.max(w, width), Math.max(h, height));
		} else {
			GameMidlet.controller.repaintRegion(Math.min(x, left), Math.min(y, top), Math.max(w, width), Math.max(h, height));
		}
	}

	public final void setLocation(int left, int top) {
		x = left;
		y = top;
	}

	protected void onShow() {
		focused = false;
	}

	protected void onHide() {
		focused = false;
	}

	protected abstract void paint(Graphics canvas);

	/**
	 * Returns false when no handler is set.
	 */
	public boolean handleKey(Point key) {
		if (handler != null) {
			return handler.test(key);
		} else {
			return false;
		}
	}

	public boolean handlePointer(Marker event) {
		return false;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setParent(Widget parent) {
		this.parent = parent;
	}

	public final void setHandler(Predicate handler) {
		this.handler = handler;
	}


}
