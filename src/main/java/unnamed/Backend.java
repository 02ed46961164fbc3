/*
 * Forwards attach, touch and activity queries to one scroller chosen at construction from the
 * orientation argument.
 */
package unnamed;

/**
 * 滚动视图Widget的被依赖组件类型.
 */
 public final class Backend {


	/**
	 * Assigned only in the constructor, so every call below reaches the same scroller instance.
	 */
	EventSink scroller;

	public Backend(int orientation) {

		// Orientation 1 selects FlickScroller; any other value selects FlingScroller.
		if (orientation == 1)
			this.scroller = new FlickScroller();
		else
			this.scroller = new FlingScroller();
	}

	public final void attach(ScrollView view, Scrollbar scrollbar) {

		this.scroller.attach(view, scrollbar);
	}

	public final boolean onTouch(Marker marker) {
		return this.scroller.onTouch(marker);
	}

	public final boolean isActive() {
		return this.scroller.isActive();
	}
}
