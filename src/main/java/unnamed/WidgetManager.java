package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * 控件管理器，管理界面控件
 *
 */
public final class WidgetManager implements Predicate {
	/**
	 * Ordered bottom to top. Lookups scan from the end, so the latest visible match wins.
	 */
	Vector widgets;
	public int width;
	public int height;
	boolean dirty;
	public boolean needsRefresh;
	public boolean painted;
	Vector pending = new Vector();
	BaseWidget[] snapshot = null;
	private BaseWidget activeWidget;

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
			// Adding a widget that is already present is a no-op, so it keeps its stacking
			// position.
			if (widgets.contains(widget)) {
				return;
			}

			// A newly shown widget ends any press still held by the previous active widget by
			// sending that press back with kind 1.
			if (widget.isVisible()) {
				if (activeWidget != null && activeWidget.listener != null && activeWidget.pressedMarker != null) {
					// 结束之前活动控件的按下状态
					activeWidget.pressedMarker.kind = 1;
					activeWidget.listener.a(activeWidget.pressedMarker);
					activeWidget = null;
				}
			}

			widget.setEventHandler(this);
			widgets.addElement(widget);
			refreshActive(widget);
			dirty = true;
		}
	}

	/**
	 * Sends a release to a widget with a recorded press; otherwise does nothing.
	 */
	private static void d(final BaseWidget widget) {
		if ((widget != null) && (widget.pressedMarker != null) && (widget.listener != null)) {
			widget.pressedMarker.kind = 1;
			widget.listener.a(widget.pressedMarker);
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
			 // A widget not in the list is ignored, and no release is sent.
			 if (!widgets.removeElement(widget)) {
				 return;
			}
			dirty = true;
		}
		// 释放活动控件
		 if (widget.isVisible()) {
			 d(widget);
		}
		// Points the touch handler at the topmost visible widget with a menuListener, or clears
		// it.
		this.refreshActive(this.getActiveWidget());
	}

	public final void clearWidgets() {
		widgets.removeAllElements();
		refreshActive(null);
		dirty = true;
	}

	public static void refreshActive(BaseWidget baseWidget) {
		if (baseWidget == null) {
			GameMidlet.controller.setTouchHandler((MenuController) null);
		}else{
			GameMidlet.controller.setTouchHandler(baseWidget.getMenuController());
		}
	}

	public final BaseWidget getActiveWidget() {
		synchronized (widgets) {
			if (widgets.isEmpty()) {
				return null;
			}
			for (int i = widgets.size() - 1; i >= 0; i--) {
				BaseWidget widget = (BaseWidget) widgets.elementAt(i);
				if (widget.isVisible()) {
					if (widget.menuListener != null) {
						return widget;
					}
				}
			}
			return null;
		}
	}

	void paintWidget(BaseWidget widget, Graphics g) {
		// Translating by the difference from the current translation puts the origin at absolute
		// (getWidth2, getHeight2), whatever translation came before.
		g.translate(widget.getWidth2() - g.getTranslateX(), widget.getHeight2() - g.getTranslateY());
		g.setClip(widget.clipX, widget.clipY, widget.clipWidth, widget.clipHeight);
		if ((widget.getOffsetX() == 0) && (widget.getOffsetY() == 0)) {
			if (widget.painter != null) widget.painter.paint(g);
			else widget.paint(g);
		} else {
			// The offset is undone after painting, so the next widget starts from the same origin.
			g.translate(widget.getOffsetX(), widget.getOffsetY());
			if (widget.painter != null) widget.painter.paint(g);
			else widget.paint(g);
			g.translate(-widget.getOffsetX(), -widget.getOffsetY());
		}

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
				if (widget.isVisible() && widget.listener != null && widget.hasFlag(Widget2.FLAG_KEY)) {
					exist = true;
					break;
				}
			}
		}
		if (!exist) {
			return null;
		}
		// A mode-3 top target blocks key delivery outright instead of falling through to lower
		// widgets.
		if (widget.displayMode == 3) {
			return null;
		}
		return widget;
	}

	boolean handlePointer(final PointEvent evt) {
		if (widgets.isEmpty()) {
			return false;
		}
		BaseWidget widget = null;
		Point2 point = evt.toPoint();
		synchronized (widgets) {
			for (int i = widgets.size() - 1; i >= 0; i--) {
				widget = (BaseWidget) widgets.elementAt(i);
				if (widget.isVisible()) {
					if (widget.pointerHandler != null) {
						if (widget.hasFlag(Widget2.FLAG_POINTER)) {
							boolean flag = false;
							// An AnimatedScreen takes pointer events anywhere; other widgets only
							// within their bounds. The first match returns, so lower widgets never
							// see the event.
							if (widget instanceof AnimatedScreen) {
								flag = true;
							}
							if (flag) {
								// 动画界面默认执行，不判断区域
								return widget.pointerHandler.handlePointer(evt);
							} else if (widget.bounds.containsPoint(point.x,point.y)) {
								return widget.pointerHandler.handlePointer(evt);
							}
						}
					}
				}
			}

			return false;
		}
	}

	public final boolean handleKey(final Marker marker) {
		boolean accept = false;
		BaseWidget widget = findKeyTarget();
		if ((widget == null) || (widget.listener == null)) {
			return accept;
		}
		// On a press, a different previously active widget gets a release first. pressedMarker is
		// kept only when the listener accepts. On a release, the active widget and pressedMarker
		// are cleared.
		if (marker.isKindZero()) {
			if (activeWidget != widget) {
				d(activeWidget);
			}
			activeWidget = widget;
			if (accept |= widget.listener.a(marker)) {
				widget.pressedMarker = marker;
			}
		} else if (marker.isKindOne()) {
			activeWidget = null;
			accept |= widget.listener.a(marker);
			if (widget.pressedMarker != null) {
				widget.pressedMarker = null;
			}
		}
		return accept;
	}

	public final boolean handleEvent(final MenuItemHolder event) {
		Widget2 widget = this.getActiveWidget();
		if (widget != null) {
			widget.menuListener.onMenu(event);
			return true;
		}
		return false;
	}

	public final void refreshAll() {
		BaseWidget copies[];
		// Copies under the lock, so the resets below run without holding it.
		synchronized (widgets) {
			copies = new BaseWidget[widgets.size()];
			widgets.copyInto(copies);
		}
		for (int i = 0; i < copies.length; i++) {
			copies[i].painted = true;
			copies[i].setOffsetX(0);
			copies[i].setOffsetY(0);
			copies[i].setWidth(copies[i].getDefaultWidth());
			copies[i].setHeight(copies[i].getDefaultHeight());
		}

	}
}
