package unnamed;

/**
 * The scrolling behaviour behind a ScrollView's Backend.
 */
public interface EventSink {
    void dispatch(ScrollView target, Scrollbar hitTester);

    boolean accepts(Marker marker);

    boolean matches(Marker marker);

    boolean isActive();

    void reset();

    void start();

    void stop();
}
