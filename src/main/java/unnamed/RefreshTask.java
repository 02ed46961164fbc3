/*
 * Runnable that refreshes a StartupState's overlay, silently discarding any exception thrown.
 */
package unnamed;

final class RefreshTask implements Runnable {
	private final StartupState state;
	RefreshTask(StartupState state){
		this.state = state;
	}
	public final void run() {
		try {
			state.overlay.refresh();
		} catch (Exception ex) {
		}
	}
}
