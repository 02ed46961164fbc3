package unnamed;

/**
 * Runs when a view is clicked; returns whether the click was consumed.
 */
public interface Action {
    boolean perform(UiView view);
}
