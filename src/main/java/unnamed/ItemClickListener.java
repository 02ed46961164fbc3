package unnamed;

final class ItemClickListener implements ResultCallback {
	private final Command2 confirmCommand;
	final String upgradeUrl;
	private final Command2 cancelCommand;
	private final StartupState owner;

	ItemClickListener(StartupState owner, Command2 confirmCommand, String upgradeUrl, Command2 cancelCommand) {
		this.owner = owner;
		this.confirmCommand = confirmCommand;
		this.upgradeUrl = upgradeUrl;
		this.cancelCommand = cancelCommand;
	}

	/**
	 * Items are matched by identity. The first runs its task on a new thread so this callback
	 * returns at once, and the second advances startup.
	 */
	public final void onResult(MenuItemHolder item) {
		if (item.item == confirmCommand) {
			new Thread(new ItemClickTask(this)).start();
		} else if (item.item == cancelCommand) {
			StartupState.startNext(owner);
		}
	}
}
