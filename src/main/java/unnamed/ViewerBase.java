package unnamed;

/**
 * Frame clock of the canvas: the time of the current frame and the frames painted per second.
 */
public abstract class ViewerBase {

    private long time;
    private int fps;
    private int frames;
    private long secondStart;

    /**
     * Called once per painted frame; the frame rate is updated once a second.
     */
    final void frame() {
        time = System.currentTimeMillis();
        frames++;
        if (secondStart == 0L) {
            secondStart = time;
        } else if (time - secondStart >= 1000L) {
            fps = (int) (frames * 1000L / (time - secondStart));
            frames = 0;
            secondStart = time;
        }
    }

    public final long getTime() {
        return time;
    }

    public final int getFps() {
        return fps;
    }
}
