/*
 * Pairs the kind byte inherited from Point with one soft-key command.
 */
package unnamed;

public final class MenuItemHolder extends Point {
    public SoftKeyCommand item;

    public MenuItemHolder(byte kind, SoftKeyCommand item) {
        this.kind = kind;
        this.item = item;
    }
}
