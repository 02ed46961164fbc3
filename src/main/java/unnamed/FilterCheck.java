package unnamed;

/**
 * Receives the events of a form item (codes 0-4 of Item.onEvent; 4 is a click).
 */
public interface FilterCheck {
    public boolean test(Item item, int event);
}
