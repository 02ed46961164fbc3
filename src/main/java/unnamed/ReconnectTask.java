package unnamed;

/**
 * Logs in again once the prepay task has ended, so the server decides anew between prepay and hall.
 */
final class ReconnectTask implements Runnable {
    private final StartupState state;

    ReconnectTask(StartupState state) {
        this.state = state;
    }

    public final void run() {
        state.run();
    }
}
