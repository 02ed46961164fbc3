package unnamed;

/**
 * Opens the upgrade address of a confirmed start-up prompt, then exits.
 */
final class ItemClickTask implements Runnable {
	private final ItemClickListener owner;

	ItemClickTask(ItemClickListener owner) {
		this.owner = owner;
	}

	public final void run() {
		try {
			GameMidlet.openUrl(owner.upgradeUrl);
		} catch (Exception e) {
		}
		GameMidlet.exit();
	}
}
