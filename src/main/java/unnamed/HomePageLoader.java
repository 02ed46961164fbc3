package unnamed;

/**
 * Opens the upgrade address of a confirmed login-screen prompt, then exits.
 */
final class HomePageLoader implements Runnable {
	private final ThreadListener owner;

	HomePageLoader(ThreadListener owner) {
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
