package unnamed;

final class ItemClickListener implements ResultCallback {
	private final Command2 firstItem;
	final String tag;
	private final Command2 secondItem;
	private final StartupState owner;

	ItemClickListener(StartupState owner, Command2 firstItem, String tag, Command2 secondItem) {
		this.owner = owner;
		this.firstItem = firstItem;
		this.tag = tag;
		this.secondItem = secondItem;
	}

	/**
	 * Items are matched by identity. The first runs its task on a new thread so this callback
	 * returns at once, and the second advances startup.
	 */
	public final void onResult(MenuItemHolder item) {
		if (item.item == firstItem) {
			new Thread(new ItemClickTask(this)).start();
		} else if (item.item == secondItem) {
			StartupState.startNext(owner);
		}
	}
}
