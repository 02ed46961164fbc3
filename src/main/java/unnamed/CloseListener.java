package unnamed;

/**
 * Back on the start-up server message goes to the login screen.
 */
final class CloseListener implements ResultCallback {
    private final StartupState owner;
    private final SoftKeyCommand back;

    CloseListener(StartupState owner, SoftKeyCommand back) {
        this.owner = owner;
        this.back = back;
    }

    public final void onResult(MenuItemHolder holder) {
        if (holder.item == back) {
            StartupState.goToLoginOf(owner);
        }
    }
}
