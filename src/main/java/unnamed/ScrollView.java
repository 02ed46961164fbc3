/*
 * Shows a set of child views through a rectangular window that can be shifted by keys, touch or a
 * scroll controller. The shift is kept as offsetX and offsetY, which the scroll methods hold
 * between the negated maximum scroll and zero. Layout and scroll changes rebuild visibleItems, the
 * children that intersect the content area at the current offsets; painting, the directional
 * searches and pointer dispatch all read that list rather than every child. Key presses and the
 * move methods either select a neighbouring visible item or shift the offset by scrollSteps
 * pixels, then syncScrollBar pushes the offset to the bar and drops a selection that has left
 * view. bindModel must run before the scroll and paint methods, because it creates
 * scrollController and visibleItems, which several of them use without a null check.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollView extends LinearLayout {
	static {
		Logger.getLogger("ScrollView");
	}

	/**
	 * Scroll translation applied to children when painting and hit-testing; the scroll methods
	 * clamp it between -getMaxScrollX() (or Y) and 0, so content moves left or up as the value
	 * goes negative.
	 */
	private int offsetX = 0;
	private int offsetY = 0;

	/**
	 * Colour of the border drawn around the focused item; the default 0xFF000000 means no border
	 * is drawn.
	 */
	private int selectedBoundsColor;
	/**
	 * Created once by resetMeasure and painted only while its mode is 1; null after
	 * releaseScrollBar until resetMeasure runs again.
	 */
	private Scrollbar scrollBar;

	private Backend scrollController;
	/**
	 * Children intersecting the content area at the current offsets, rebuilt by updateVisibleItems
	 * and kept in children order.
	 */
	private Vector visibleItems;

	/**
	 * Extra translation added to the bar's own location when it is painted.
	 */
	private int scrollBarX;
	private int scrollBarY;
	/**
	 * Pixels moved by one scroll step; defaults to the medium font height.
	 */
	private int scrollSteps;
	/**
	 * Offsets at the last syncScrollBar, compared so visibleItems is rebuilt only when the offset
	 * has actually moved.
	 */
	private int lastOffsetX;
	private int lastOffsetY;

	/**
	 * When set, onReset returns both offsets to zero.
	 */
	private boolean resetOnHide;
	/**
	 * True after a press landed on the selected item, so later moves and the release outside it
	 * still go to that item.
	 */
	private boolean dragging;
	/**
	 * Lets the move methods hand off to the base class's next or previous when there is nothing to
	 * scroll on their axis.
	 */
	private boolean passScroll;
	/**
	 * True between a press on the scroller track and the next release; while set, touch is not
	 * given to the selected item.
	 */
	private boolean pressActive;

	public ScrollView(StyleRegistry registry, AttributeSet attrs) {
		this(registry, "ScrollView", attrs);
	}

	private ScrollView(StyleRegistry registry, String defaultStyle, AttributeSet attrs) {
		super(registry, defaultStyle, attrs);
		// Both offsets are still zero here, so syncScrollBar rebuilds visibleItems only after a
		// real scroll.
		lastOffsetX = offsetX;
		lastOffsetY = offsetY;
		pressActive = false;
	}

	protected void bindModel(AttributeSet attrs) {
		super.bindModel(attrs);

		// Needs orientation from super.bindModel. It must exist before resetMeasure, which
		// dispatches to it.
		scrollController = new Backend(orientation);
		visibleItems = new Vector();

		selectedBoundsColor = attrs.getInt("selectedBoundsColor", 0xFF000000);
		scrollSteps = attrs.getInt("scrollSteps", Fonts.mediumFont.getHeight());
		resetMeasure();
	}

	/**
	 * Builds the scrollbar only when none exists, so later calls just re-attach the controller. A
	 * vertical bar (orientation 1) is as wide as its widest image and as tall as the content. A
	 * horizontal bar (0) spans the content width and is as tall as the tallest of its four images,
	 * at least 0. An empty bar is kept but not sized, and any other orientation leaves scrollBar
	 * null, so the controller is attached with null.
	 */
	public void resetMeasure() {
		if (this.scrollBar == null) {
			if (1 == orientation) {
				this.scrollBar = new Scrollbar(registry, this.attributes, 1);
				if (!this.scrollBar.isEmpty()) {
					int scrollBarWidth = this.scrollBar.maxImageWidth();
					int height = this.contentHeight;
					this.scrollBar.setSize(scrollBarWidth, height);
				}
			} else if (0 == orientation) {
				this.scrollBar = new Scrollbar(registry, this.attributes, 0);
				if (!this.scrollBar.isEmpty()) {
					int width = this.contentWidth;
					int barH1 = Math.max(0, this.scrollBar.topImageHeight());
					int barH2 = Math.max(barH1, this.scrollBar.bottomImageHeight());
					int barH3 = Math.max(barH2, this.scrollBar.fillImageHeight());
					int barH4 = Math.max(barH3, this.scrollBar.centerImageHeight());
					int scrollBarHeight = barH4;
					this.scrollBar.setSize(width, scrollBarHeight);
				}
			}
		}

		this.scrollController.attach(this, this.scrollBar);
	}

	/**
	 * Drops the bar and detaches the scroller; the next resetMeasure builds a new bar.
	 */
	public void releaseScrollBar() {
		this.scrollBar = null;
		this.scrollController.scroller.detach();
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int x) {
		offsetX = x;
	}

	public void setOffsetY(int y) {
		offsetY = y;
	}

	public int getViewWidth() {
		return this.contentWidth;
	}

	public int getViewHeight() {
		return this.contentHeight;
	}

	/**
	 * After the base layout the scroller is reset, and recalculateScroll returns the offsets to
	 * zero when there are children.
	 */
	public void updateLayout() {
		super.updateLayout();

		// scrollController is set only in bindModel, so it is null until that has run.
		if (this.scrollController != null) {
			this.scrollController.scroller.reset();
		}

		recalculateScroll();
	}

	/**
	 * Paints in layers inside the saved clip: children shifted by the offsets, then the scrollbar
	 * in unshifted coordinates so it stays put while content scrolls, then the clip is restored.
	 * Each translate is undone in a finally block, so a child that throws leaves the Graphics
	 * origin as it was.
	 */
	public synchronized void paintChildren(Graphics g) {
		if (this.scrollController != null) {
			this.scrollController.scroller.step();
		}

		// ..clip save ...
		Rect clip = UiUtil.saveClip(g, this);

		try {
			g.translate(offsetX, offsetY);

			paintScrollViewChildren(g);

		} finally {
			g.translate(-offsetX, -offsetY);
		}

		// =================================================
		// draw scroll bar if exists and shown
		// =================================================
		if (this.scrollBar != null && 1 == this.scrollBar.mode) {
			// The bar sits at scrollBarX/Y plus its own layout location.
			try {
				g.translate(this.scrollBarX + this.scrollBar.x, this.scrollBarY + this.scrollBar.y);
				this.scrollBar.paint(g);
			} finally {
				g.translate(-this.scrollBarX - this.scrollBar.x, -this.scrollBarY - this.scrollBar.y);
			}
		}

		/* restore clip */
		UiUtil.setClip(g, clip);


	}

	/**
	 * Called with the Graphics already shifted by the offsets, so item coordinates are used as
	 * they are and only the visibility test adds the offsets. The focused item is skipped in the
	 * first pass and painted last, so it and its border lie on top of neighbours.
	 */
	private void paintScrollViewChildren(Graphics g) {
		UiView ui;
		int ix;
		int iy;
		int iw;
		int ih;
		if (!this.visibleItems.isEmpty()) {
			UiView focus = getSelectedItem();
			Enumeration childElements = this.visibleItems.elements();
			while (childElements.hasMoreElements()) {
				ui = (UiView) childElements.nextElement();
				if (ui != null && focus != ui) {

					// An item is painted when its shifted span touches the content area, edges
					// included: with contentHeight 200 and offsetY -100, an item at y 290 with
					// height 20 spans 190 to 210, which passes because 190 <= 200.
					ix = ui.x;
					iy = ui.y;
					iw = ui.getMeasuredWidth();
					ih = ui.getMeasuredHeight();

					/* if intersect..paint */
					if (iy + this.offsetY <= this.contentHeight && iy + this.offsetY + ih >= 0) {

						/* if intersect..X */
						if (ix + this.offsetX <= this.contentWidth && ix + this.offsetX + iw >= 0) {

							// Items not flagged dirty are measured again through measureChild
							// before painting.
							if (!ui.isDirty()) {
								this.measureChild(ui);
							}

							g.translate(ix, iy);
							try {
								ui.paint(g);
							} finally {
								g.translate(-ix, -iy);
							}
						}
					}
				}
			}
		}

		// paint focused item last
		ui = getSelectedItem();
		if (ui != null) {
			ix = ui.x;
			iy = ui.y;
			iw = ui.getMeasuredWidth();
			ih = ui.getMeasuredHeight();

			/* if intersect..paint */
			if (iy + this.offsetY <= this.contentHeight && iy + this.offsetY + ih >= 0) {

				/* if intersect..X */
				if (ix + this.offsetX <= this.contentWidth && ix + this.offsetX + iw >= 0) {
					// Painting the selected item marks it focused if it was not already.
					if (!ui.isFocused()) {
						ui.setFocused(true);
					}

					g.translate(ix, iy);
					try {
						ui.paint(g);
					} finally {
						g.translate(-ix, -iy);
					}

					// paint bounds
					if (this.selectedBoundsColor != 0xFF000000) {
						// Drawn in the same shifted coordinates as the item, one pixel inside its
						// measured width and height.
						UiUtil.drawBorder(g,
								this.selectedBoundsColor,
								ui.x,
								ui.y,
								ui.getMeasuredWidth() - 1,
								ui.getMeasuredHeight() - 1);
					}
				}
			}
		}
	}

	public void setScrollBarPosition(int x, int y) {
		this.scrollBarX = x;
		this.scrollBarY = y;
	}

	public int getScrollBarX() {
		return this.scrollBarX;
	}

	public int getScrollBarY() {
		return this.scrollBarY;
	}

	/**
	 * With no children nothing changes, not even the offsets. Otherwise both offsets go back to
	 * zero, the bar is synced, resized and placed along the right edge (vertical) or below the
	 * content (horizontal), and the controller is re-attached. Example: a measured width of 240,
	 * horizontal insets of 10 and a bar width of 8 put a vertical bar at x 222.
	 */
	private void recalculateScroll() {
		if (children.size() > 0) {
			offsetY = 0;
			offsetX = 0;
			if (this.scrollBar != null) {
				syncScrollBar();
			}
			if (this.scrollBar != null) {
				int scrollBarWidth = this.scrollBar.maxImageWidth();
				int height = this.contentHeight;
				int scrollBarX = getMeasuredWidth() - getHorizontalInsets() - scrollBarWidth;
				int scrollBarY = this.contentHeight;
				// A vertical bar spans the content height; a horizontal one spans the content width
				// and keeps the height resetMeasure gave it.
				if (1 == orientation) {
					this.scrollBar.setSize(scrollBarWidth, height);
					this.scrollBar.setLocation(scrollBarX, 0);
				} else if (0 == orientation) {
					this.scrollBar.setSize(this.contentWidth, this.scrollBar.getMeasuredHeight());
					this.scrollBar.setLocation(0, scrollBarY);
				}
			}
			this.scrollController.attach(this, this.scrollBar);
		}
	}

	/**
	 * Tries a horizontal move, then a vertical one, then a plain scrollUp step when vertical room
	 * exists, and only then the base class. The finally block syncs the bar on every return path.
	 */
	public boolean movePrevious() {
		try {
			if (moveLeft()) {
				return true;
			}
			if (!moveUp()) {
				if (getMaxScrollY() > 0) {
					scrollUp(scrollSteps);
					return true;
				}
				return super.movePrevious();
			}
			return true;
		} finally {
			syncScrollBar();
		}
	}

	/**
	 * Mirror of movePrevious, using moveRight, moveDown and scrollDown.
	 */
	public boolean moveNext() {
		try {
			if (moveRight()) {
				return true;
			}
			if (!moveDown()) {
				if (getMaxScrollY() > 0) {
					scrollDown(scrollSteps);
					return true;
				}
				return super.moveNext();
			}
			return true;
		} finally {
			syncScrollBar();
		}
	}

	/**
	 * Moves content up by lowering offsetY, clamped at -getMaxScrollY(): with a maximum of 300,
	 * offsetY -290 and a step of 20, it stops at -300. Returns false and leaves visibleItems alone
	 * when the offset did not change, which callers read as having reached the end.
	 */
	private boolean scrollUp(int value) {
		int prevScroll = this.offsetY;

		this.offsetY = Math.max(-getMaxScrollY(), this.offsetY - value);

		if (prevScroll != this.offsetY) {
			updateVisibleItems();
			return true;
		}

		return false;
	}

	/**
	 * Raises offsetY toward zero; the inner min caps it at 0, so offsetY -10 plus a step of 20
	 * gives 0 rather than 10.
	 */
	private boolean scrollDown(int value) {
		int prevScroll = this.offsetY;

		this.offsetY = Math.max(-getMaxScrollY(), Math.min(0, this.offsetY + value));

		if (prevScroll != this.offsetY) {
			updateVisibleItems();
			return true;
		}

		return false;
	}

	/**
	 * Same as scrollUp on the x axis, lowering offsetX down to -getMaxScrollX().
	 */
	private boolean scrollLeft(int value) {
		int prevScroll = this.offsetX;

		this.offsetX = Math.max(-getMaxScrollX(), this.offsetX - value);

		if (prevScroll != this.offsetX) {
			updateVisibleItems();
			return true;
		}

		return false;
	}

	/**
	 * Raises offsetX, clamped to the range -getMaxScrollX() to 0.
	 */
	private boolean scrollRight(int value) {
		int prevScroll = this.offsetX;

		this.offsetX = Math.min(0, Math.max(-getMaxScrollX(), this.offsetX + value));

		if (prevScroll != this.offsetX) {
			updateVisibleItems();
			return true;
		}
		return false;
	}

	/**
	 * With no vertical room, a vertical layout defers to the base movePrevious, and so does any
	 * layout with passScroll set. Otherwise it selects the nearest visible item below the current
	 * one. When none exists and the selection is in view, it scrolls one step up and retries from
	 * the rebuilt visible set, returning true whenever the scroll moved. A selection already out
	 * of view is replaced by the nearest visible item, or the view scrolls a step anyway.
	 */
	public boolean moveUp() {

		if (getMaxScrollY() <= 0) {
			if (super.orientation == 1) {
				return super.movePrevious();
			} else if (this.passScroll) {
				return super.movePrevious();
			}
			return false;
		}

		UiView selectedItem = getSelectedItem();
		UiView newSelect = findDownItem(selectedItem);

		if (newSelect != null) {
			// Returns false without scrolling when the item found is already selected or
			// refreshSelection rejects it.
			if (selectedItem != newSelect) if (refreshSelection(newSelect)) return true;

			return false;
		}

		if (isItemInView(selectedItem)) {
			if (scrollUp(scrollSteps)) {
				if (refreshSelection(findDownItem(getSelectedItem()))) return true;

				return true;
			}

			// Reached only at the scroll limit with newSelect null, so refreshSelection returns
			// false and the move fails.
			if (refreshSelection(newSelect)) return true;

			return false;
		}

		if (refreshSelection(findNearestItem(selectedItem))) return true;
		scrollUp(scrollSteps);
		return true;
	}

	/**
	 * Same pattern as moveUp on the x axis, but it looks for an item to the right and scrolls with
	 * scrollLeft; when such an item exists it goes straight to selection.
	 */
	public boolean moveLeft() {

		if (getMaxScrollX() <= 0) {
			if (super.orientation == 0) {
				return super.movePrevious();
			} else if (this.passScroll) {
				return super.movePrevious();
			}
			return false;
		}

		UiView selectedItem = getSelectedItem();
		UiView newSelect = findRightItem(selectedItem);

		if (newSelect == null && getMaxScrollX() > 0) {
			if (isItemInView(selectedItem)) {
				if (scrollLeft(scrollSteps)) {
					if (refreshSelection(findRightItem(getSelectedItem()))) return true;

					return true;
				}

				if (refreshSelection(newSelect)) return true;

				return false;
			}

			if (refreshSelection(findNearestItem(selectedItem))) return true;
			scrollLeft(scrollSteps);
			return true;
		}

		if (selectedItem != newSelect) if (refreshSelection(newSelect)) return true;

		return false;
	}

	/**
	 * Mirror of moveUp: it looks for a visible item above, scrolls with scrollDown, and defers to
	 * the base moveNext when there is no vertical room.
	 */
	public boolean moveDown() {

		if (getMaxScrollY() <= 0) {
			if (super.orientation == 1) {
				return super.moveNext();
			} else if (this.passScroll) {
				return super.moveNext();
			}
			return false;
		}

		UiView selectedItem = getSelectedItem();
		UiView newSelect = findUpItem(selectedItem);

		if (newSelect != null) {
			if (selectedItem != newSelect) if (refreshSelection(newSelect)) return true;

			return false;
		}

		if (isItemInView(selectedItem)) {
			if (scrollDown(scrollSteps)) {
				if (refreshSelection(findUpItem(getSelectedItem()))) return true;

				return true;
			}

			if (refreshSelection(newSelect)) return true;

			return false;
		}

		if (refreshSelection(findNearestItem(selectedItem))) return true;
		scrollDown(scrollSteps);
		return true;
	}

	/**
	 * Mirror of moveLeft: it looks for an item to the left and scrolls with scrollRight.
	 */
	public boolean moveRight() {

		if (getMaxScrollX() <= 0) {
			if (super.orientation == 0) {
				return super.moveNext();
			} else if (this.passScroll) {
				return super.moveNext();
			}
			return false;
		}

		UiView selectedItem = getSelectedItem();
		UiView newSelect = findLeftItem(selectedItem);

		if (newSelect == null && getMaxScrollX() > 0) {
			if (isItemInView(selectedItem)) {
				if (scrollRight(scrollSteps)) {
					if (refreshSelection(findLeftItem(getSelectedItem()))) return true;

					return true;
				}

				if (refreshSelection(newSelect)) return true;

				return false;
			}

			if (refreshSelection(findNearestItem(selectedItem))) return true;
			scrollRight(scrollSteps);
			return true;
		}

		if (selectedItem != newSelect) if (refreshSelection(newSelect)) return true;

		return false;
	}


	public void setPassScroll(boolean passScroll) {
		this.passScroll = passScroll;
	}

	public boolean getPassScroll() {
		return this.passScroll;
	}

	/**
	 * The view scrolls and the new index is returned only when the base class reports a new index
	 * for a non-null item lying wholly outside the content area; in every other case the previous
	 * index is returned. An item above the view moves it one scrollSteps toward the top. An item
	 * below scrolls by its shifted y, so with contentHeight 200 and a shifted y of 250, offsetY
	 * drops by 250, clamped at -getMaxScrollY().
	 */
	public int selectItem(UiView item) {
		int prevIndex = this.selectedIndex;
		int newIndex = super.selectItem(item);
		if (prevIndex != newIndex) {
			if (item != null) {
				int y = item.y + this.offsetY;
				int x = item.x + this.offsetX;
				int w = item.getMeasuredWidth();
				int h = item.getMeasuredHeight();

				/* item not visible, scroll to it */
				if (!UiUtil.rectsIntersect(x, y, w, h, 0, 0, this.contentWidth, this.contentHeight)) {
					if (y < 0) {
						scrollDown(scrollSteps);
					} else if (y >= this.contentHeight) {
						scrollUp(y);
					}
					syncScrollBar();
					return newIndex;
				}
			}
		}
		return prevIndex;
	}

	/**
	 * selectedIndex is read before super.selectItem runs, so this compares the old index with the
	 * new one. The base selection changes for any non-null item even when the result is false;
	 * true needs a changed index and the item intersecting the content area.
	 */
	public boolean refreshSelection(UiView item) {
		return item != null && this.selectedIndex != super.selectItem(item) && this.isItemInView(item);
	}

	/**
	 * Orientation 1 uses the y axis and any other value uses x. The offset is pushed to the bar
	 * with the negated maximum as its range, and visibleItems is rebuilt only when that offset
	 * moved since the last sync. Then, if the selected item no longer intersects the content area,
	 * setSelection is called with -1.
	 */
	void syncScrollBar() {
		if (1 == super.orientation) {
			// scroll bar
			if (this.scrollBar != null) {
				this.scrollBar.setScroll(this.offsetY, -getMaxScrollY());
			}
			if (this.lastOffsetY != this.offsetY) {
				this.lastOffsetY = this.offsetY;
				this.updateVisibleItems();
			}
		} else {
			// scroll bar
			if (this.scrollBar != null) {
				this.scrollBar.setScroll(this.offsetX, -getMaxScrollX());
			}
			if (this.lastOffsetX != this.offsetX) {
				this.lastOffsetX = this.offsetX;
				this.updateVisibleItems();
			}
		}

		// selected item has left the view
		UiView selectedItem = super.getSelectedItem();
		if (selectedItem != null && !isItemInView(selectedItem))
			super.setSelection(selectedIndex, -1);

	}

	/**
	 * Builds a new Vector and swaps the reference instead of clearing the old one, so an
	 * Enumeration already walking the previous list is not disturbed.
	 */
	private void updateVisibleItems() {
		Vector v = new Vector();
		Enumeration childElements = this.children.elements();
		while (childElements.hasMoreElements()) {
			final UiView item = (UiView) childElements.nextElement();
			if (isItemVisible(item)) {
				v.addElement(item);
			}

		}
		visibleItems = v;
	}

	/**
	 * Tests the item's rectangle, shifted by the offsets, against the content area at the origin;
	 * null counts as out of view.
	 */
	public boolean isItemInView(UiView item) {
		if (item == null) {
			return false;
		}
		int y = item.y + this.offsetY;
		int x = item.x + this.offsetX;
		int w = item.getMeasuredWidth();
		int h = item.getMeasuredHeight();

		return UiUtil.rectsIntersect(x, y, w, h, 0, 0, this.contentWidth, this.contentHeight);
	}

	/**
	 * Retrieves the visible valid item nearest to the center of <code>current</code>.
	 *
	 * @param current the currently selected item.
	 * @return the nearest visible valid item.
	 */
	private UiView findNearestItem(UiView current) {
		// Distance runs from the centre of current to each candidate's top-left corner, compared
		// as squared values; with current null the reference point is (0,0). Current itself and
		// candidates the Validator rejects are skipped, and null comes back when none remain.
		int minDist = 0x7FFFFFFF;
		int cx = 0, cy = 0;
		int dx, dy;
		int d;
		UiView candidate;
		UiView found = null;
		Validator val = new Validator();

		if (current != null) {
			cx = current.x + (current.getMeasuredWidth() >> 1);
			cy = current.y + (current.getMeasuredHeight() >> 1);
		}

		Enumeration visibles = this.visibleItems.elements();
		while (visibles.hasMoreElements()) {
			candidate = (UiView) visibles.nextElement();
			if (candidate == current) continue;
			if (!val.isValid(candidate)) continue;

			dx = candidate.x;
			dy = candidate.y;

			d = UiUtil.distanceSquared(cx, cy, dx, dy);
			if (d < minDist) {
				minDist = d;
				found = candidate;
			}
		}
		return found;
	}

	/**
	 * Retrieves visible item to the left of <code>current</code>.
	 *
	 * @param current the currently selected item.
	 */
	private UiView findLeftItem(UiView current) {
		// The reference point is the middle of current's left edge, and only candidates whose x
		// lies left of it qualify. Once current is met in list order with a match already found,
		// the search stops, so items after current are tried only when none before it qualified.
		int minDist = 0x7FFFFFFF;
		int cx = 0, cy = 0;
		int dx, dy;
		int d;
		UiView candidate;
		UiView found = null;
		Validator val = new Validator();

		if (current != null) {
			cx = current.x;
			cy = current.y + (current.getMeasuredHeight() >> 1);
		}

		Enumeration visibles = this.visibleItems.elements();
		while (visibles.hasMoreElements()) {
			candidate = (UiView) visibles.nextElement();
			if (candidate == current) {
				if (found != null) {
					break;
				}
				continue;
			}
			if (current != null) {
				dx = candidate.x;
				if (dx >= cx) {
					continue;
				}
			}
			if (!val.isValid(candidate)) {
				continue;
			}

			dx = candidate.x;
			dy = candidate.y;

			d = UiUtil.distanceSquared(cx, cy, dx, dy);
			if (d < minDist) {
				minDist = d;
				found = candidate;
			}
		}

		return found;
	}

	/**
	 * Retrieves the visible item to the right of <code>current</code>.
	 *
	 * @param current the currently selected item.
	 */
	private UiView findRightItem(UiView current) {
		// The reference point is the middle of current's right edge, and candidates must start at
		// or past it. The second test, that a candidate's right edge lies beyond the reference x,
		// is the only position filter when current is null and the reference is (0,0).
		int minDist = 0x7FFFFFFF;
		int cx = 0, cy = 0;
		int dx, dy;
		int d;
		UiView candidate;
		UiView found = null;
		Validator val = new Validator();
		if (current != null) {
			cx = current.x + current.getMeasuredWidth();
			cy = current.y + (current.getMeasuredHeight() >> 1);
		}

		Enumeration visibles = this.visibleItems.elements();
		while (visibles.hasMoreElements()) {
			candidate = (UiView) visibles.nextElement();
			if (candidate == current) {
				continue;
			}
			if (current != null) {
				dx = candidate.x;
				if (dx < cx) {
					continue;
				}
			}
			dx = candidate.x + candidate.getMeasuredWidth();
			if (dx <= cx) {
				continue;
			}
			if (!val.isValid(candidate)) {
				continue;
			}
			dx = candidate.x;
			dy = candidate.y;
			d = UiUtil.distanceSquared(cx, cy, dx, dy);
			if (d < minDist) {
				minDist = d;
				found = candidate;
			}
		}

		return found;
	}

	/**
	 * Retrieves visible item above <code>current</code>.
	 *
	 * @param current the currently selected item.
	 */
	private UiView findUpItem(UiView current) {
		// The reference point is current's top-left corner; only candidates whose top lies above
		// it qualify, and the nearest top-left corner wins.
		int minDist = 0x7FFFFFFF;
		int cx = 0, cy = 0;
		int dx, dy;
		int d;
		UiView candidate;
		UiView found = null;
		Validator val = new Validator();

		if (current != null) {
			cx = current.x;
			cy = current.y;
		}

		Enumeration visibles = this.visibleItems.elements();
		while (visibles.hasMoreElements()) {
			candidate = (UiView) visibles.nextElement();
			if (candidate == current) continue;
			if (current != null) {
				dy = candidate.y;
				if (dy >= cy) continue;
			}
			if (!val.isValid(candidate)) continue;

			dx = candidate.x;
			dy = candidate.y;

			d = UiUtil.distanceSquared(cx, cy, dx, dy);
			if (d < minDist) {
				minDist = d;
				found = candidate;
			}
		}

		return found;
	}

	/**
	 * Retrieves visible item below <code>current</code>.
	 *
	 * @param current the currently selected item.
	 */
	private UiView findDownItem(UiView current) {
		// The reference point is current's last pixel row, so a candidate must start below it: for
		// current at y 40 with height 20, cy is 59 and candidates need y 60 or more.
		int minDist = 0x7FFFFFFF;
		int cx = 0, cy = 0;
		int dx, dy;
		int d;
		UiView candidate;
		UiView found = null;
		Validator val = new Validator();

		if (current != null) {
			cx = current.x;
			cy = current.y + current.getMeasuredHeight() - 1;
		}

		Enumeration visibles = this.visibleItems.elements();
		while (visibles.hasMoreElements()) {
			candidate = (UiView) visibles.nextElement();
			if (candidate == current) continue;
			if (current != null && candidate.y <= cy) {
				continue;
			}
			if (!val.isValid(candidate)) continue;

			dx = candidate.x;
			dy = candidate.y;

			d = UiUtil.distanceSquared(cx, cy, dx, dy);
			if (d < minDist) {
				minDist = d;
				found = candidate;
			}
		}

		return found;
	}

	/**
	 * Same test as isItemInView; used to decide membership of visibleItems.
	 */
	private boolean isItemVisible(UiView item) {
		if (item == null) {
			return false;
		}

		int y = item.y + this.offsetY;
		int x = item.x + this.offsetX;
		int w = item.getMeasuredWidth();
		int h = item.getMeasuredHeight();

		return UiUtil.rectsIntersect(x, y, w, h, 0, 0, this.contentWidth, this.contentHeight);
	}

	public void setScrollSteps(int steps) {
		this.scrollSteps = steps;
	}

	public int getScrollSteps() {
		return this.scrollSteps;
	}


	public int getScrollBarWidth() {
		return this.scrollBar != null ? this.scrollBar.getMeasuredWidth() : 0;
	}

	public int getScrollBarHeight() {
		return this.scrollBar != null ? this.scrollBar.getMeasuredHeight() : 0;
	}

	/**
	 * The selected item gets the key first. On a press, each arrow calls the move method that
	 * reveals content on that side: UP calls moveDown, which looks for an item above and scrolls
	 * toward offset 0, and DOWN calls moveUp, while LEFT and RIGHT pair with moveRight and
	 * moveLeft the same way. A failed move returns false without reaching the base class, and the
	 * bar is synced either way.
	 */
	public boolean handleKey(UiView sender, Point event) {
		UiView sel = getSelectedItem();
		if (sel != null && sel.handleKey(this, event)) {
			return true;
		}
		if (event.isPressed()) {
			switch (event.gameAction) {
				case Canvas.UP:
					try {
						if (moveDown()) return true;
					} finally {
						syncScrollBar();
					}
					return false;
				case Canvas.LEFT:
					try {
						if (moveRight()) return true;
					} finally {
						syncScrollBar();
					}
					return false;
				case Canvas.RIGHT:
					try {
						if (moveLeft()) return true;
					} finally {
						syncScrollBar();
					}
					return false;
				case Canvas.DOWN:
					try {
						if (moveUp()) return true;
					} finally {
						syncScrollBar();
					}
					return false;
				default:
					break;
			}
		}
		return super.handleKey(sender, event);
	}

	/**
	 * A press on the scroller track starts a controller gesture and sets pressActive, and the
	 * matching release goes to the controller if it is still active. Otherwise the selected item
	 * gets the pointer shifted by this view's position plus the offsets. A press inside it starts
	 * dragging, so later events outside it still reach it until release. Anything left over goes
	 * to an active controller, or else to dispatchPointer.
	 */
	public boolean handleTouch(UiView sender, Marker ptr) {

		/* press on the scroll controller */
		if (ptr.isPressed() && this.scrollController != null && this.scrollController.scroller.hitsTrack(ptr)) {
			this.dragging = false;
			this.pressActive = true;

			return this.scrollController.onTouch(ptr);
		}

		/* release after a press on the scroll controller */
		if (ptr.isReleased() && this.pressActive) {
			// Cleared before the check, so a release with an inactive controller falls through to
			// the selected item.
			this.pressActive = false;

			if (this.scrollController != null && this.scrollController.isActive()) {
				return this.scrollController.onTouch(ptr);
			}
		}

		UiView sel = getSelectedItem();

		if (sel != null && !this.pressActive) {

			// ========================================
			// try dispatch to focused item
			// ========================================
			if (sel.containsPoint(ptr.x - this.x - this.offsetX, ptr.y - this.y - this.offsetY)) {

				if (ptr.isPressed() && !this.dragging) {
					this.dragging = true;
				}

				boolean handled = sel.handleTouch(sel, ptr.offsetBy(this.x + this.offsetX, this.y + this.offsetY));
				if (handled) {
					// Only a press is also forwarded to an active controller.
					if (ptr.isPressed() && this.scrollController != null && this.scrollController.isActive()) {
						this.scrollController.onTouch(ptr);
					}
					return handled;
				}
			} else if (this.dragging && !ptr.isPressed()) {
				/* dragging continued outside the focused item */
				boolean handled =
						sel.handleTouch(sel, ptr.offsetBy(this.x + this.offsetX, this.y + this.offsetY));

				if (ptr.isReleased()) {
					this.dragging = false;
				}

				if (handled)
					return handled;

			}
		}

		// Any event that reaches here ends a drag.
		this.dragging = false;

		if (this.scrollController != null && this.scrollController.isActive()) {
			return this.scrollController.onTouch(ptr);
		}

		return dispatchPointer(ptr);
	}

	/**
	 * Maps the pointer into content coordinates and walks visibleItems from the last element back.
	 * A press on a focusable item other than the focused one moves focus and is consumed; a
	 * release on the focused item triggers press. A press on the already focused item is not
	 * consumed here, and the search goes on to earlier items.
	 */
	boolean dispatchPointer(Marker ptr) {
		UiView ui;
		int px = ptr.x - this.x - this.offsetX;
		int py = ptr.y - this.y - this.offsetY;
		UiView focus = getSelectedItem();

		/* iterate children from "top" to "bottom" */
		for (int i = this.visibleItems.size() - 1; i >= 0; --i) {
			ui = (UiView) this.visibleItems.elementAt(i);
			if (ui.isFocusable() && ui.containsPoint(px, py)) {
				if (ptr.isPressed()) {
					if (focus != ui) {
						super.changeFocus(focus, ui);
						return true;
					}
				} else if (ptr.isReleased() && focus == ui) {
					super.press(ui);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unlike dispatchPointer, the first focusable visible item under the point, counted from the
	 * end, gets the event itself as a new Marker in content coordinates, with the current focus as
	 * sender. Focus moves to it afterwards, and its own result is returned.
	 */
	public boolean dispatchPointerAction(Marker ptr) {
		UiView ui;
		boolean handled;
		int px = ptr.x - this.x - this.offsetX;
		int py = ptr.y - this.y - this.offsetY;

		/* iterate children from "top" to "bottom" */
		for (int i = this.visibleItems.size() - 1; i >= 0; --i) {
			ui = (UiView) this.visibleItems.elementAt(i);
			if (ui.isFocusable() && ui.containsPoint(px, py)) {
				UiView focus = getSelectedItem();
				handled = true;
				if (ui != null)
					handled = ui.handleTouch(focus, new Marker(px, py, ptr.kind));
				if (focus != ui) {
					super.changeFocus(focus, ui);
				}
				return handled;
			}
		}
		return false;
	}


	public void clearRendering() {
		// Guarded because visibleItems only exists once bindModel has run.
		if (this.visibleItems != null) {
			this.visibleItems.removeAllElements();
		}
	}

	/**
	 * updateVisibleItems runs after recalculateScroll because that does nothing without children,
	 * and its syncScrollBar rebuilds the list only when an offset moved since the last sync.
	 */
	protected void layoutChildren(final int width, final int height) {
		/* base layout */
		super.layoutChildren(width, height);

		/* update scroll view */
		recalculateScroll();
		updateVisibleItems();
		invalidate();
	}

	public int getResolvedWidth() {
		// A vertical bar's measured width is taken off the base width; a horizontal bar's height
		// is taken off in getResolvedHeight.
		int result = super.getResolvedWidth();

		if (this.scrollBar != null) {
			if (super.orientation == 1) {
				result -= this.scrollBar.getMeasuredWidth();
			}
		}
		return result;
	}

	public int getResolvedHeight() {
		int result = super.getResolvedHeight();

		if (this.scrollBar != null) {
			if (super.orientation == 0) {
				result -= this.scrollBar.getMeasuredHeight();
			}
		}
		return result;
	}


	public void setResetOnHide(final boolean reset) {
		this.resetOnHide = reset;
	}

	/**
	 * dragging is cleared on every reset, the offsets only when resetOnHide is set. lastOffsetX
	 * and lastOffsetY are left alone, so the next syncScrollBar sees the change and rebuilds
	 * visibleItems.
	 */
	public void onReset() {
		super.onReset();

		/* reset offset */
		if (this.resetOnHide) {
			this.offsetX = 0;
			this.offsetY = 0;
		}

		/* reset internal state */
		this.dragging = false;
	}

	/**
	 * Content height beyond the visible area, never below 0: childrenHeight 500 and contentHeight
	 * 200 give 300, so offsetY ranges from -300 to 0.
	 */
	public int getMaxScrollY() {
		return Math.max(0, this.childrenHeight - this.contentHeight);
	}

	public int getMaxScrollX() {
		return Math.max(0, this.childrenWidth - this.contentWidth);
	}
}
