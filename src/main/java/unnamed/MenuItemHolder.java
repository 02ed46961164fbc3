package unnamed;

/**
 * A Point subtype that holds one command in item.
 */
public final class MenuItemHolder extends Point {
    public Command2 item;

    public MenuItemHolder(byte kind, Command2 item) {
        this.kind = kind;
        this.item = item;
    }
}
