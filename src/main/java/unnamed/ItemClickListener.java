/*
 * Handles soft-key results: the confirm command starts an ItemClickTask on a new thread, and the
 * cancel command calls StartupState.startNext for the owner.
 */
package unnamed;

final class ItemClickListener implements ResultCallback {
	private final SoftKeyCommand confirmCommand;
	final String upgradeUrl;
	private final SoftKeyCommand cancelCommand;
	private final StartupState owner;

	ItemClickListener(StartupState owner, SoftKeyCommand confirmCommand, String upgradeUrl, SoftKeyCommand cancelCommand) {
		this.owner = owner;
		this.confirmCommand = confirmCommand;
		this.upgradeUrl = upgradeUrl;
		this.cancelCommand = cancelCommand;
	}

	public final void onResult(MenuItemHolder item) {
		// Commands are matched by identity, and any other item is ignored.
		if (item.item == confirmCommand) {
			new Thread(new ItemClickTask(this)).start();
		} else if (item.item == cancelCommand) {
			StartupState.startNext(owner);
		}
	}
}
