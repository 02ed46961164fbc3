/*
 * Handles a menu result: the confirm command starts a HomePageLoader thread that is given this
 * listener, the cancel command asks the login screen for state 8, and any other item is ignored.
 */
package unnamed;

final class ThreadListener
implements ResultCallback {

	private final SoftKeyCommand cancelCommand;
	private final SoftKeyCommand confirmCommand;
	final String upgradeUrl;

	ThreadListener(final LoginFormScreen screen, final SoftKeyCommand confirm, final String url, final SoftKeyCommand cancel) {

		this.owner = screen;
		this.confirmCommand = confirm;
		this.upgradeUrl = url;
		this.cancelCommand = cancel;
	}
	
	private final LoginFormScreen owner;

	public final void onResult(MenuItemHolder holder) {

		// 第一个响应按钮点击
		if (holder.item == this.confirmCommand) {

			new Thread(new HomePageLoader(this)).start();

		} else if (holder.item == this.cancelCommand) {

			this.owner.requestState(8);
		}
	}

}
