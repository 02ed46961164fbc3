/*
 * Keeps an ordered stack of BaseWidget overlays, last added on top, and routes painting, keys,
 * pointers and menu items to them. The widgets Vector serves as the lock, and dirty tells paint to
 * rebuild its snapshot. Keys go to the topmost visible clickable widget with a changeListener,
 * with activeWidget tracked so a press on a new target releases the old one; pointers go to the
 * topmost focusable widget with a containerListener; menu items to the topmost widget with an
 * inputListener. Adding or removing widgets updates the controller's current root through
 * refreshActive.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * 控件管理器，管理界面控件
 *
 */
public final class WidgetManager implements Predicate {
	Vector widgets;
	public int width;
	public int height;
	/**
	 * Set on each change to the list and cleared when paint rebuilds snapshot.
	 */
	boolean dirty;
	public boolean needsRefresh;
	public boolean painted;
	Vector pending = new Vector();
	/**
	 * Painting walks this copy outside the lock, so drawing does not hold widgets.
	 */
	BaseWidget[] snapshot = null;
	/**
	 * The widget whose press the last key event delivered; it gets a release before another widget
	 * takes over.
	 */
	private BaseWidget activeWidget;
	public boolean paused;

	/**
	 * 构造方法
	 */
	public WidgetManager(int width, int height) {
		widgets = new Vector();
		this.width = width;
		this.height = height;
		needsRefresh = false;
		dirty = true;
	}

	/**
	 * 新增控件
	 */
	public final void addWidget(BaseWidget widget) {
		synchronized (widgets) {
			if (widgets.contains(widget)) {
				return;
			}

			if (widget.isVisible()) {
				if (activeWidget != null && activeWidget.changeListener != null && activeWidget.layer != null) {
					// 结束之前活动控件的按下状态
					activeWidget.layer.kind = 1;
					activeWidget.changeListener.test(activeWidget.layer);
					activeWidget = null;
				}
			}

			// Appended last, so the new widget is on top for painting and event order, and the
			// controller is pointed at its root.
			widget.setLayers(this);
			widgets.addElement(widget);
			refreshActive(widget);
			dirty = true;
		}
	}

	private static void sendRelease(final BaseWidget widget) {
		if ((widget != null) && (widget.layer != null) && (widget.changeListener != null)) {
			widget.layer.kind = 1;
			widget.changeListener.test(widget.layer);
		}
	}

	public final boolean hasWidgets() {
		return !widgets.isEmpty();
	}

	/**
	 * 移除控件
	 */
	public final void removeWidget(BaseWidget widget) {
		 if (widget == null) {
			 return;
		 }
		
		 synchronized (widgets) {
			 // A widget not in the list leaves everything unchanged.
			 if (!widgets.removeElement(widget)) {
				 return;
			}
			dirty = true;
		}
		// 释放活动控件
		 if (widget.isVisible()) {
			 // The release is sent after the lock is let go.
			 sendRelease(widget);
		}
		// Points the touch handler at the topmost visible widget with an inputListener, or clears
		// it.
		this.refreshActive(this.getActiveWidget());
	}

	public final void clearWidgets() {
		widgets.removeAllElements();
		// Unlike removeWidget, no release is sent to the removed widgets.
		refreshActive(null);
		dirty = true;
	}

	public static void refreshActive(BaseWidget baseWidget) {
		// Null clears the controller's current target.
		if (baseWidget == null) {
			GameMidlet.controller.updateCurrent(null);
		}else{
			GameMidlet.controller.updateCurrent(baseWidget.getRoot());
		}
	}

	public final BaseWidget getActiveWidget() {
		synchronized (widgets) {
			if (widgets.isEmpty()) {
				return null;
			}
			// Walks from the top of the stack down.
			for (int i = widgets.size() - 1; i >= 0; i--) {
				BaseWidget widget = (BaseWidget) widgets.elementAt(i);
				if (widget.isVisible()) {
					if (widget.inputListener != null) {
						return widget;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Paints the visible widgets bottom to top, from a copy of the list taken when it changed,
	 * then restores the caller's translation and clip.
	 */
	public final void paint(Graphics g) {
		BaseWidget[] toPaint;
		synchronized (widgets) {
			// The copy is rebuilt only after a change, so repeated paints reuse one array.
			if (dirty || snapshot == null) {
				snapshot = new BaseWidget[widgets.size()];
				widgets.copyInto(snapshot);
				dirty = false;
			}
			toPaint = snapshot;
		}
		int tx = g.getTranslateX();
		int ty = g.getTranslateY();
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		for (int i = 0; i < toPaint.length; i++) {
			if (toPaint[i].isVisible()) {
				paintWidget(toPaint[i], g);
			}
		}
		// translate is relative, so the difference restores the saved origin: saved 5 and now 30
		// gives translate(-25).
		g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
		g.setClip(cx, cy, cw, ch);
	}

	void paintWidget(BaseWidget widget, Graphics g) {
		// Translating by the difference from the current translation puts the origin at absolute
		// (getX, getY), the widget's position, whatever translation came before.
		g.translate(widget.getX() - g.getTranslateX(), widget.getY() - g.getTranslateY());
		// The clip is set after the translation, so clipX and clipY are relative to the widget's
		// origin.
		g.setClip(widget.clipX, widget.clipY, widget.width, widget.height);
		if ((widget.getOffsetX() == 0) && (widget.getOffsetY() == 0)) {
			if (widget.painter != null) widget.painter.paint(g);
			else widget.paint(g);
		} else {
			// The offset shifts the content inside the clip and is undone afterwards, leaving the
			// origin at the widget's position.
			g.translate(widget.getOffsetX(), widget.getOffsetY());
			if (widget.painter != null) widget.painter.paint(g);
			else widget.paint(g);
			g.translate(-widget.getOffsetX(), -widget.getOffsetY());
		}

		// Set by the first widget painted and never cleared in this class.
		if (!painted)
			painted = true;
	}

	private BaseWidget findKeyTarget() {
		if (widgets.isEmpty()) {
			return null;
		}
		boolean exist = false;
		BaseWidget widget = null;
		synchronized (widgets) {
			for (int i = widgets.size() - 1; i >= 0; i--) {
				widget = (BaseWidget) widgets.elementAt(i);
				if (widget.isVisible() && widget.changeListener != null && widget.hasFlag(Component.CLICKABLE)) {
					exist = true;
					break;
				}
			}
		}
		if (!exist) {
			return null;
		}
		// When the topmost match has tag 3, no key target is returned and lower widgets are not
		// tried.
		if (widget.tag == 3) {
			return null;
		}
		return widget;
	}

	/**
	 * Returns the result of the first visible, focusable widget with a containerListener that
	 * either is an AnimatedScreen or contains the point; if that result is false, lower widgets
	 * are not tried.
	 */
	boolean handlePointer(final Marker evt) {
		if (widgets.isEmpty()) {
			return false;
		}
		BaseWidget widget = null;
		Position point = evt.toPosition();
		synchronized (widgets) {
			for (int i = widgets.size() - 1; i >= 0; i--) {
				widget = (BaseWidget) widgets.elementAt(i);
				if (widget.isVisible()) {
					if (widget.containerListener != null) {
						if (widget.hasFlag(Component.FOCUSABLE)) {
							boolean anywhere = false;
							if (widget instanceof AnimatedScreen) {
								anywhere = true;
							}
							if (anywhere) {
								// 动画界面默认执行，不判断区域
								return widget.containerListener.handlePointer(evt);
							} else if (widget.bounds.containsPoint(point.x,point.y)) {
								return widget.containerListener.handlePointer(evt);
							}
						}
					}
				}
			}

			return false;
		}
	}

	public final boolean handleKey(final Point key) {
		boolean accept = false;
		BaseWidget widget = findKeyTarget();
		if ((widget == null) || (widget.changeListener == null)) {
			return accept;
		}
		// On a press, a different previously active widget gets a release first. layer is
		// kept only when the listener accepts. On a release, the active widget and layer
		// are cleared.
		if (key.isPressed()) {
			if (activeWidget != widget) {
				sendRelease(activeWidget);
			}
			activeWidget = widget;
			// accept starts false, so this simply stores the listener's answer.
			if (accept |= widget.changeListener.test(key)) {
				widget.layer = key;
			}
		} else if (key.isReleased()) {
			activeWidget = null;
			accept |= widget.changeListener.test(key);
			if (widget.layer != null) {
				widget.layer = null;
			}
		}
		return accept;
	}

	/**
	 * Implements Predicate by delegating to handleKey.
	 */
	public boolean test(Point p) {
		return handleKey(p);
	}

	/**
	 * Reports true whenever a visible widget with an inputListener exists, whatever the listener
	 * does with the item.
	 */
	public final boolean handleEvent(final MenuItemHolder event) {
		BaseWidget widget = this.getActiveWidget();
		if (widget != null) {
			widget.inputListener.onResult(event);
			return true;
		}
		return false;
	}

	/**
	 * Works on a copy so the setters run outside the lock; each widget is marked dirty, its offset
	 * reset to 0, 0 and its size reset to its bounds size.
	 */
	public final void refreshAll() {
		BaseWidget copies[];
		synchronized (widgets) {
			copies = new BaseWidget[widgets.size()];
			widgets.copyInto(copies);
		}
		for (int i = 0; i < copies.length; i++) {
			copies[i].dirty = true;
			copies[i].setOffset(0, 0);
			copies[i].setWidth(copies[i].getBoundsWidth());
			copies[i].setHeight(copies[i].getBoundsHeight());
		}

	}
}
