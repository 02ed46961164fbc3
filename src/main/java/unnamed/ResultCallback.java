/*
 * Callback a dialog's input listener uses, receiving a MenuItemHolder source.
 */
package unnamed;

public interface ResultCallback {
    void onResult(MenuItemHolder source);
}
