package unnamed;

/**
 * Drags, flings and bounces target's scrollOffset. The offset is 0 at the top and -maxScroll at
 * the bottom; it may overshoot either end by half the item list height before a bounce pulls it
 * back.
 */
public final class KineticScroller {
    /**
     * An idle overshoot or a fling frame older than this many ms starts a bounce.
     */
    private static long flingTimeout = 500L;
    private double velocity;
    boolean active;
    private ScrollablePanel target;
    private Scrollbar2 thumb;
    /**
     * Low two bits: 1 drags the thumb, 2 drags the content. Bit 4 is set once a move has scrolled.
     */
    private byte mode;
    private double offset;
    private Point2 startEvent;
    private Point2 lastEvent;
    private int startPos;
    private double speed;
    private long lastFrameTime;
    private boolean stopped;
    private long idleSince;
    private int lastPos;
    private long lastMoveTime;
    private int lastDelta;
    private long remaining;
    private double friction;
    private double stopThreshold;

    public KineticScroller() {
        idleSince = 0L;
        friction = 0.75D;
        stopThreshold = 0.5D;
        velocity = 0.0D;
        mode = 0;
    }

    public final void attach(ScrollablePanel scrollablePanel, Scrollbar2 scrollbar2) {
        this.target = scrollablePanel;
        this.thumb = scrollbar2;
        active = true;
    }

    final void reset() {
        lastFrameTime = 0L;
        offset = 0.0D;
        remaining = 0L;
        velocity = 0.0D;
        speed = 0.0D;
        stopped = false;
        idleSince = 0L;
    }

    public final void detach() {
        active = false;
    }

    /**
     * A kind-zero marker (press) starts a gesture, kind-two markers (drag) move it, and a kind-one
     * marker (release) goes to handleDrag; other kinds are not consumed.
     */
    public final boolean onTouch(Marker marker) {
        if (!active) {
            return false;
        }
        Marker marker1 = marker;
        ScrollablePanel scrollablePanel;
        int i = marker.x - (scrollablePanel = target).x;
        if (marker.isPressed()) {
            startEvent = marker.toPoint();
            ScrollablePanel scrollablePanel1;
            ScrollablePanel scrollablePanel2;
            // A press in the thumb's column, measured relative to target, drags the scrollbar.
            if (thumb != null && i >= thumb.x + (scrollablePanel1 = target).scrollbarX
                    && i <= thumb.x + thumb.width + (scrollablePanel2 = target).scrollbarX) {
                mode = 1;
            } else {
                mode = 2;
            }
            ScrollablePanel scrollablePanel3;
            startPos = (scrollablePanel3 = target).scrollOffset;
            offset = 0.0D;
            Marker marker3 = marker;
            lastPos = marker.y;
            remaining = 0L;
            velocity = 0.0D;
            speed = 0.0D;
            stopped = false;
            target.dispatchPointerPress(marker);
            return true;
        }
        if (marker.isDragged()) {
            // After an overshoot past the limit, later moves are ignored until the next press.
            if (stopped) {
                return true;
            }
            Marker marker2 = marker;
            KineticScroller kineticScroller1 = this;
            // Moves are ignored while a bounce still has distance remaining.
            if (remaining <= 0L) {
                if (kineticScroller1.startEvent != null) {
                    Marker marker4 = marker2;
                    Point2 position;
                    int j = marker2.y - (position = kineticScroller1.startEvent).y;
                    if (kineticScroller1.target.getMaxScroll() > 0) {
                        int k = kineticScroller1.target.scrollOffset;
                        switch (kineticScroller1.mode & 3) {
                            case 1:
                                Scrollbar2 scrollbar21 = kineticScroller1.thumb;
                                Marker marker5 = marker2;
                                ScrollablePanel scrollablePanel4;
                                double d;
                                // Thumb position maps to a negative offset: ratio 0.25 with
                                // maxScroll 400 gives -100.
                                k = (int) -((d = scrollbar21.ratio(marker2.y - (scrollablePanel4 = kineticScroller1.target).y)) * (double) kineticScroller1.target.getMaxScroll());
                                break;
                            case 2:
                                k = kineticScroller1.startPos + j;
                                break;
                        }
                        ScrollablePanel scrollablePanel5;
                        // Past the overshoot limit the drag ends in a bounce: with maxScroll 400
                        // and list height 300 that is below -550 or above 150.
                        if (k < -kineticScroller1.target.getMaxScroll() - (scrollablePanel5 = kineticScroller1.target).itemList.getHeight() / 2) {
                            kineticScroller1.startBounce();
                            kineticScroller1.handleDrag(marker2);
                            kineticScroller1.stopped = true;
                            return true;
                        }
                        ScrollablePanel scrollablePanel6;
                        if (k > (scrollablePanel6 = kineticScroller1.target).itemList.getHeight() / 2) {
                            kineticScroller1.startBounce();
                            kineticScroller1.handleDrag(marker2);
                            kineticScroller1.stopped = true;
                            return true;
                        }
                        Marker marker6 = marker2;
                        int l = marker2.y;
                        KineticScroller kineticScroller2 = kineticScroller1;
                        // The last step and its time feed the fling velocity on release.
                        kineticScroller1.lastDelta = l - kineticScroller2.lastPos;
                        kineticScroller2.lastMoveTime = System.currentTimeMillis();
                        kineticScroller2.lastPos = l;
                        // Outside the normal range, step bounces back once the drag has been idle
                        // for flingTimeout.
                        if ((double) k < -kineticScroller1.target.maxScroll || (double) k > 0.0D) {
                            kineticScroller1.idleSince = System.currentTimeMillis();
                        }
                        kineticScroller1.offset = j;
                        kineticScroller1.target.scrollOffset = k;
                        kineticScroller1.target.syncScrollbar();
                        kineticScroller1.mode |= 4;
                        kineticScroller1.lastEvent = marker2.toPoint();
                    }
                }
                kineticScroller1.velocity = 0.0D;
                kineticScroller1.speed = 0.0D;
            }
            return true;
        }
        if (marker.isReleased()) {
            if (stopped) {
                return true;
            }
            return handleDrag(marker);
        } else {
            return false;
        }
    }

    /**
     * Ends a gesture: clamps the overshoot, then flings or bounces if a move scrolled. Otherwise
     * it pages via the scrollbar track or passes the drag on.
     */
    private boolean handleDrag(Marker marker) {
        idleSince = 0L;
        if (remaining <= 0L) {
            if (startEvent != null) {
                Marker marker1 = marker;
                Point2 position;
                offset = marker.y - (position = startEvent).y;
            }
            ScrollablePanel scrollablePanel;
            if (offset < -target.maxScroll - (scrollablePanel = target).itemList.getHeight() / 2) {
                ScrollablePanel scrollablePanel1;
                offset = -target.maxScroll - (scrollablePanel1 = target).itemList.getHeight() / 2;
            } else if (offset > target.itemList.getHeight() / 2) {
                ScrollablePanel scrollablePanel2;
                offset = (scrollablePanel2 = target).itemList.getHeight() / 2;
            }
            if ((mode & 4) == 4) {
                if (target.getMaxScroll() > 0) {
                    switch (mode & 3) {
                        case 1:
                            Scrollbar2 scrollbar2 = thumb;
                            Marker marker2 = marker;
                            ScrollablePanel scrollablePanel3;
                            double d;
                            target.scrollOffset = (int) (-(d = scrollbar2.ratio(marker.y - (scrollablePanel3 = target).y)) * (double) target.getMaxScroll());
                            break;
                        case 2:
                            target.scrollOffset = (int) ((double) startPos + offset);
                            break;
                    }
                    target.syncScrollbar();
                }
                if (lastEvent != null) {
                    int i;
                    KineticScroller kineticScroller = this;
                    long l;
                    // a pause longer than 300 ms before release means no fling
                    if ((l = System.currentTimeMillis() - kineticScroller.lastMoveTime) > 300L) {
                        i = 0;
                    } else {
                        i = kineticScroller.lastDelta;
                    }
                    if (i != 0) {
                        // Dragging the thumb moves the content the opposite way, so the fling
                        // direction is reversed.
                        if ((mode & 3) == 1) {
                            i = -i;
                        }
                        // velocity keeps only the direction, +1 or -1; speed keeps the last step
                        // in pixels.
                        velocity = i / Math.abs(i);
                    }
                    lastFrameTime = System.currentTimeMillis();
                    speed = i;
                    friction = 0.75D;
                    remaining = 0L;
                }
                startBounce();
                return true;
            }
            Marker marker1 = marker;
            ScrollablePanel scrollablePanel4;
            int j = (int) (marker.x - (scrollablePanel4 = target).x);
            Marker marker3 = marker;
            ScrollablePanel scrollablePanel5;
            int k = (int) (marker.y - (scrollablePanel5 = target).y);
            if (thumb != null) {
                boolean flag = false;
                int i1 = target.scrollOffset;
                Scrollbar2 scrollbar21 = thumb;
                int l1 = k;
                int i2 = j;
                Scrollbar2 scrollbar22 = scrollbar21;
                // press on the scrollbar above or below the thumb centre pages the list
                if (i2 >= scrollbar22.x && l1 >= scrollbar22.y && i2 <= scrollbar22.x + scrollbar22.width && l1 <= scrollbar22.y + scrollbar22.height && l1 <= scrollbar22.y + scrollbar22.getThumbOffset() + scrollbar22.spacing + scrollbar22.thumbLength / 2) {
                    flag = true;
                    i1 += target.getScrollStep();
                } else {
                    Scrollbar2 scrollbar23 = thumb;
                    int j2 = k;
                    int k2 = j;
                    Scrollbar2 scrollbar24 = scrollbar23;
                    if (k2 >= scrollbar24.x && j2 >= scrollbar24.y && k2 <= scrollbar24.x + scrollbar24.width && j2 <= scrollbar24.y + scrollbar24.height && j2 >= scrollbar24.y + scrollbar24.getThumbOffset() + scrollbar24.spacing + scrollbar24.thumbLength / 2) {
                        flag = true;
                        i1 -= target.getScrollStep();
                    }
                }
                ScrollablePanel scrollablePanel6;
                if (i1 < -target.maxScroll - (scrollablePanel6 = target).itemList.getHeight() / 2) {
                    startBounce();
                    return true;
                }
                ScrollablePanel scrollablePanel7;
                // Past the upper overshoot limit the page step is dropped and only the idle timer
                // restarts.
                if (i1 > (scrollablePanel7 = target).itemList.getHeight() / 2) {
                    idleSince = System.currentTimeMillis();
                    return true;
                }
                if (flag) {
                    target.scrollOffset = i1;
                    target.syncScrollbar();
                } else {
                    mode = 0;
                    target.dispatchPointerDrag(marker);
                }
                idleSince = System.currentTimeMillis();
                return true;
            }
            mode = 0;
            target.dispatchPointerDrag(marker);
        }
        return true;
    }

    /**
     * Called once per frame. With remaining above 0 it animates a bounce; otherwise it decays a
     * fling; with no motion it bounces after an idle overshoot.
     */
    public final void step() {
        if (!active) {
            return;
        }
        KineticScroller kineticScroller = this;
        if (kineticScroller.velocity != 0.0D) {
            if (remaining > 0L) {
                // Bounce speed grows by 37.5% per frame with friction 0.75 (1, 1.375, 1.89), and
                // the last step is cut to land exactly on the end.
                speed += speed * friction / 2D;
                if (speed > 0.0D) {
                    if ((double) remaining - speed > 0.0D) {
                        remaining = (long) ((double) remaining - speed);
                    } else {
                        speed = remaining;
                        remaining = 0L;
                    }
                } else if ((double) remaining + speed > 0.0D) {
                    remaining = (long) ((double) remaining + speed);
                } else {
                    speed = -remaining;
                    remaining = 0L;
                }
                target.scrollOffset = (int) ((double) target.scrollOffset + speed);
                if (remaining == 0L) {
                    velocity = 0.0D;
                }
                target.syncScrollbar();
                return;
            }
            // A fling loses a quarter of its speed each frame. Below 1 pixel it still moves one
            // pixel in the velocity direction until speed drops under stopThreshold.
            speed *= friction;
            target.scrollOffset = (int) ((double) target.scrollOffset + (Math.abs(speed) >= 1.0D ? speed : 1.0D * velocity));
            if (target.scrollOffset < -target.maxScroll - target.itemList.getHeight() / 2) {
                target.scrollOffset = -target.maxScroll - target.itemList.getHeight() / 2;
                startBounce();
            } else if (target.scrollOffset > target.itemList.getHeight() / 2) {
                target.scrollOffset = target.itemList.getHeight() / 2;
                startBounce();
            }
            target.syncScrollbar();
            if (Math.abs(speed) < stopThreshold) {
                velocity = 0.0D;
                startBounce();
                return;
            }
            if (System.currentTimeMillis() - lastFrameTime > flingTimeout) {
                lastFrameTime = System.currentTimeMillis();
                startBounce();
                return;
            }
        } else if (kineticScroller.idleSince > 0L && System.currentTimeMillis() - idleSince > flingTimeout) {
            idleSince = 0L;
            startBounce();
        }
    }

    /**
     * Sets up a bounce back inside 0 to -maxScroll and changes nothing when already inside. An
     * offset of 60 gives remaining 60 at speed -1.
     */
    private void startBounce() {
        if ((double) target.scrollOffset < -target.getMaxScroll()) {
            velocity = 1.0D;
            speed = velocity;
            remaining = (int) (-target.getMaxScroll() - (double) target.scrollOffset);
        } else if ((double) target.scrollOffset > 0.0D) {
            velocity = -1.0D;
            speed = -1.0D;
            remaining = (int) (double) target.scrollOffset;
        }
    }
}
