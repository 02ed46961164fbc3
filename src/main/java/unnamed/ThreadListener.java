package unnamed;

final class ThreadListener
implements ResultCallback {

	private final Command2 second;
	private final Command2 first;
	final String name;

	ThreadListener(final LoginScreen2 screen, final Command2 c1, final String msg, final Command2 c2) {

		this.owner = screen;
		this.first = c1;
		this.name = msg;
		this.second = c2;
	}
	
	private final LoginScreen2 owner;

	public final void onResult(MenuItemHolder holder) {

		// 第一个响应按钮点击
		if (holder.item == this.first) {

			// The home page loads on its own thread, so onResult returns without waiting for it.
			Thread pageLoader = new Thread(new HomePageLoader(this));
			pageLoader.start();

		} else if (holder.item == this.second) {

			// The second item only requests state 8.
			this.owner.requestState(8);
		}
	}

}
