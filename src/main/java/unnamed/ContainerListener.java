package unnamed;

/**
 * Receives pointer events; returns whether the event was consumed.
 */
public interface ContainerListener {
    boolean handlePointer(Marker marker);
}
