package unnamed;

/**
 * 滚动视图Widget的被依赖组件类型.
 */
 public final class Backend {


	EventSink backend;

	public Backend(int flag) {

		// Flag 1 selects FlickScroller; any other value selects FlingScroller.
		if (flag == 1)
			this.backend = new FlickScroller();
		else
			this.backend = new FlingScroller();
	}

	public final void dispatch(ScrollView b, Scrollbar s) {

		this.backend.dispatch(b, s);
	}

	public final boolean matches(Marker e) {
		return this.backend.accepts(e);
	}

	public final boolean ready() {
		return this.backend.isActive();
	}
}
