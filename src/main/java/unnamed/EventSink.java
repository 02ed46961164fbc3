package unnamed;

/**
 * The scrolling behaviour behind a ScrollView's Backend.
 */
public interface EventSink {
    void attach(ScrollView target, Scrollbar hitTester);

    boolean onTouch(Marker marker);

    boolean hitsTrack(Marker marker);

    boolean isActive();

    void reset();

    void detach();

    void step();
}
