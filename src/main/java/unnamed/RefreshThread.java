/*
 * Repaint loop for a ViewerManager's canvas. While running is true, it repaints once at least the
 * manager's frame delay has passed since the last repaint, and otherwise sleeps for the time left.
 * Exceptions other than interrupts end the loop silently. start refuses to run once running has
 * been cleared.
 */
package unnamed;

final class RefreshThread extends Thread {
    private final ViewerManager owner;
    private long lastTime;
    private long elapsed;
    /**
     * Clearing this ends the loop after its current pass.
     */
    boolean running;

    public RefreshThread(ViewerManager owner) {
        this.owner = owner;
        this.lastTime = 0L;
        this.running = true;
    }

    public final void run() {
        this.lastTime = System.currentTimeMillis();

        try {
            while (this.running) {
                this.elapsed = System.currentTimeMillis() - this.lastTime;
                long remaining;
                if (this.elapsed >= ViewerManager.getFrameDelayOf(this.owner)) {
                    this.lastTime = System.currentTimeMillis();
                    ViewerManager.getCanvasOf(this.owner).repaint();
                } else if ((remaining = ViewerManager.getFrameDelayOf(this.owner) - this.elapsed) >= 0L) {
                    try {
                        Thread.sleep(remaining);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    public final void start() {
        if (!this.running) {
            throw new IllegalArgumentException("RefreshThread has already closed.");
        } else {
            super.start();
        }
    }
}
