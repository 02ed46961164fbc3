/*
 * Turns press, drag and release markers into vertical scrolling of a panel, either by dragging the
 * content or by dragging the scrollbar thumb, and then animates flings and an elastic spring-back
 * from overscroll. onTouch tracks the gesture and moves the panel's scrollOffset live; on release
 * handleDrag fixes the final offset and seeds a fling from the last move. step advances one
 * animation frame per call, so it must be driven repeatedly. startBounce pulls an offset lying
 * outside the range from minus the maximum scroll to zero back toward the nearest end. onTouch and
 * step do nothing until attach has been called.
 */
package unnamed;

public final class KineticScroller {
    /**
     * Milliseconds used two ways: how long a fling runs before a bounce check, and how long an
     * overscrolled list may sit idle before it springs back.
     */
    private static long flingTimeout = 500L;
    /**
     * Direction of the current animation: +1, -1 or 0; zero means neither a fling nor a bounce is
     * running.
     */
    private double velocity;
    boolean active;
    private ScrollablePanel target;
    private ThemedScrollbar scrollbar;
    /**
     * The low two bits pick the drag kind, 1 for the scrollbar thumb and 2 for content; bit value
     * 4 is set once a drag has actually scrolled, which tells a drag from a tap on release.
     */
    private byte mode;
    private double offset;
    private Position startEvent;
    private Position lastEvent;
    /**
     * Panel scrollOffset at press time; content drags add the finger's travel to it.
     */
    private int startPos;
    /**
     * Pixels moved per frame; it decays by friction during a fling and grows during a bounce.
     */
    private double speed;
    private long lastFrameTime;
    /**
     * Set when a drag passes the overscroll limit; later drag and release markers are swallowed
     * until the next press.
     */
    private boolean stopped;
    /**
     * Time an overscroll began or was last extended, or 0 for none; step springs back once
     * flingTimeout has passed since then.
     */
    private long idleSince;
    private int lastPos;
    private long lastMoveTime;
    /**
     * Vertical change of the latest drag marker, used as the fling's starting speed.
     */
    private int lastDelta;
    /**
     * Pixels a bounce still has to travel; while this is above zero, drags and releases are
     * ignored.
     */
    private long remaining;
    /**
     * Fraction of speed kept each fling frame; during a bounce the speed instead grows by half of
     * it each frame.
     */
    private double friction;
    private double stopThreshold;

    public KineticScroller() {
        idleSince = 0L;
        friction = 0.75D;
        stopThreshold = 0.5D;
        velocity = 0.0D;
        mode = 0;
    }

    /**
     * Binds the panel and its scrollbar, which may be null, and enables onTouch and step.
     */
    public final void attach(ScrollablePanel panel, ThemedScrollbar scrollbar) {
        this.target = panel;
        this.scrollbar = scrollbar;
        active = true;
    }

    /**
     * Stops any fling or bounce and forgets a pending idle spring-back, without touching the
     * panel's offset or the current gesture's mode.
     */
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
        // Position relative to the panel, compared below with the scrollbar column shifted by the
        // panel's scrollbarX.
        int x = marker.x - target.x;
        if (marker.isPressed()) {
            startEvent = marker.toPosition();
            // A press within the scrollbar's horizontal span drags the thumb; a press anywhere
            // else drags the content.
            if (scrollbar != null && x >= scrollbar.x + target.scrollbarX
                    && x <= scrollbar.x + scrollbar.width + target.scrollbarX) {
                mode = 1;
            } else {
                mode = 2;
            }
            startPos = target.scrollOffset;
            offset = 0.0D;
            lastPos = marker.y;
            // A new press cancels any running fling or bounce.
            remaining = 0L;
            velocity = 0.0D;
            speed = 0.0D;
            stopped = false;
            target.dispatchPointerPress(marker);
            return true;
        }
        if (marker.isDragged()) {
            if (stopped) {
                return true;
            }
            // While a bounce is still running, drag movement is ignored.
            if (remaining <= 0L) {
                if (startEvent != null) {
                    int dy = marker.y - startEvent.y;
                    if (target.getMaxScroll() > 0) {
                        int newOffset = target.scrollOffset;
                        switch (mode & 3) {
                            case 1:
                                // Thumb mode maps the finger's position along the scrollbar to a
                                // fraction of the maximum scroll, negated because offsets run from
                                // 0 down to minus the maximum.
                                newOffset = (int) -(scrollbar.ratio(marker.y - target.y) * target.getMaxScroll());
                                break;
                            case 2:
                                newOffset = startPos + dy;
                                break;
                        }
                        // Overscroll may reach half the item list's height past either end; a move
                        // beyond that springs back, ends the gesture as a release and ignores the
                        // rest of the drag. Example: a maximum of 400 and a list height of 300
                        // give limits of -550 and 150.
                        if (newOffset < -target.getMaxScroll() - target.itemList.getHeight() / 2) {
                            startBounce();
                            handleDrag(marker);
                            stopped = true;
                            return true;
                        }
                        if (newOffset > target.itemList.getHeight() / 2) {
                            startBounce();
                            handleDrag(marker);
                            stopped = true;
                            return true;
                        }
                        int y = marker.y;
                        // Per-marker delta and timestamp feed the fling speed computed on release.
                        lastDelta = y - lastPos;
                        lastMoveTime = System.currentTimeMillis();
                        lastPos = y;
                        // Each move inside the overscroll zone restarts the idle timer, so step
                        // springs the list back if the finger rests there.
                        if (newOffset < -target.maxScroll || newOffset > 0.0D) {
                            idleSince = System.currentTimeMillis();
                        }
                        offset = dy;
                        target.scrollOffset = newOffset;
                        target.syncScrollbar();
                        // Records that the gesture really scrolled, so release flings instead of
                        // treating it as a tap.
                        mode |= 4;
                        lastEvent = marker.toPosition();
                    }
                }
                // Any drag cancels fling motion left over from before.
                velocity = 0.0D;
                speed = 0.0D;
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
     * it pages via the scrollbar track or passes the pointer on.
     */
    private boolean handleDrag(Marker marker) {
        idleSince = 0L;
        // Releases during a bounce are consumed without effect.
        if (remaining <= 0L) {
            if (startEvent != null) {
                offset = marker.y - startEvent.y;
            }
            // Clamp to the same overscroll limits that the drag enforces.
            if (offset < -target.maxScroll - target.itemList.getHeight() / 2) {
                offset = -target.maxScroll - target.itemList.getHeight() / 2;
            } else if (offset > target.itemList.getHeight() / 2) {
                offset = target.itemList.getHeight() / 2;
            }
            if ((mode & 4) == 4) {
                if (target.getMaxScroll() > 0) {
                    switch (mode & 3) {
                        case 1:
                            target.scrollOffset = (int) (-scrollbar.ratio(marker.y - target.y) * target.getMaxScroll());
                            break;
                        case 2:
                            target.scrollOffset = (int) (startPos + offset);
                            break;
                    }
                    target.syncScrollbar();
                }
                if (lastEvent != null) {
                    int stepY;
                    // a pause longer than 300 ms before release means no fling
                    if (System.currentTimeMillis() - lastMoveTime > 300L) {
                        stepY = 0;
                    } else {
                        stepY = lastDelta;
                    }
                    // Direction is the sign of the last delta, reversed for thumb drags because
                    // there a downward move makes the offset more negative, while a content drag
                    // makes it larger; integer division gives exactly +1 or -1.
                    if (stepY != 0) {
                        if ((mode & 3) == 1) {
                            stepY = -stepY;
                        }
                        velocity = stepY / Math.abs(stepY);
                    }
                    lastFrameTime = System.currentTimeMillis();
                    // Example: a last delta of 20 gives speed 20, which step then scales to 15,
                    // 11.25, 8.44 and so on, moving one pixel per frame once it falls below 1 and
                    // stopping below 0.5.
                    speed = stepY;
                    friction = 0.75D;
                    remaining = 0L;
                }
                // If the release leaves the offset overscrolled, this replaces the fling with a
                // bounce.
                startBounce();
                return true;
            }
            // No scroll happened, so the release is a tap.
            int relX = marker.x - target.x;
            int relY = marker.y - target.y;
            if (scrollbar != null) {
                boolean pressed = false;
                int newOffset = target.scrollOffset;
                // press on the scrollbar above or below the thumb centre pages the list
                if (relX >= scrollbar.x && relY >= scrollbar.y && relX <= scrollbar.x + scrollbar.width && relY <= scrollbar.y + scrollbar.height && relY <= scrollbar.y + scrollbar.getThumbOffset() + scrollbar.spacing + scrollbar.thumbLength / 2) {
                    pressed = true;
                    // Tapping above the thumb centre raises the offset toward 0; tapping below it
                    // lowers the offset.
                    newOffset += target.getScrollStep();
                } else {
                    if (relX >= scrollbar.x && relY >= scrollbar.y && relX <= scrollbar.x + scrollbar.width && relY <= scrollbar.y + scrollbar.height && relY >= scrollbar.y + scrollbar.getThumbOffset() + scrollbar.spacing + scrollbar.thumbLength / 2) {
                        pressed = true;
                        newOffset -= target.getScrollStep();
                    }
                }
                // A page past the lower limit is dropped in favour of a bounce; a page past the
                // upper limit is dropped and the idle timer springs the list back.
                if (newOffset < -target.maxScroll - target.itemList.getHeight() / 2) {
                    startBounce();
                    return true;
                }
                if (newOffset > target.itemList.getHeight() / 2) {
                    idleSince = System.currentTimeMillis();
                    return true;
                }
                if (pressed) {
                    target.scrollOffset = newOffset;
                    target.syncScrollbar();
                } else {
                    // Taps outside the scrollbar go to the panel as an ordinary pointer event.
                    mode = 0;
                    target.dispatchPointer(marker);
                }
                idleSince = System.currentTimeMillis();
                return true;
            }
            mode = 0;
            target.dispatchPointer(marker);
        }
        return true;
    }

    /**
     * Runs one animation frame. It performs a bounce while remaining is above zero and a fling
     * otherwise; with no animation running, it checks whether an idle overscroll should spring
     * back.
     */
    public final void step() {
        if (!active) {
            return;
        }
        if (velocity != 0.0D) {
            if (remaining > 0L) {
                // Bounce speed grows by friction/2 each frame (1.375 times with friction 0.75),
                // and the last frame is clipped so the total travel equals remaining. Example:
                // from offset 30 the speed becomes -1.375, remaining becomes 28 and the offset 28,
                // then the speed becomes -1.89, and so on until remaining reaches 0.
                speed += speed * friction / 2D;
                if (speed > 0.0D) {
                    if (remaining - speed > 0.0D) {
                        remaining = (long) (remaining - speed);
                    } else {
                        speed = remaining;
                        remaining = 0L;
                    }
                } else if (remaining + speed > 0.0D) {
                    remaining = (long) (remaining + speed);
                } else {
                    speed = -remaining;
                    remaining = 0L;
                }
                target.scrollOffset = (int) (target.scrollOffset + speed);
                if (remaining == 0L) {
                    velocity = 0.0D;
                }
                target.syncScrollbar();
                return;
            }
            // Fling frame: speed decays, but the list keeps moving at least one pixel per frame in
            // its direction until the speed drops under stopThreshold.
            speed *= friction;
            target.scrollOffset = (int) (target.scrollOffset + (Math.abs(speed) >= 1.0D ? speed : 1.0D * velocity));
            // A fling that overruns the overscroll limit is pinned there and turned into a bounce.
            if (target.scrollOffset < -target.maxScroll - target.itemList.getHeight() / 2) {
                target.scrollOffset = -target.maxScroll - target.itemList.getHeight() / 2;
                startBounce();
            } else if (target.scrollOffset > target.itemList.getHeight() / 2) {
                target.scrollOffset = target.itemList.getHeight() / 2;
                startBounce();
            }
            target.syncScrollbar();
            // Once slow enough the fling ends; startBounce acts only if the offset is
            // overscrolled.
            if (Math.abs(speed) < stopThreshold) {
                velocity = 0.0D;
                startBounce();
                return;
            }
            // A fling older than flingTimeout gets a bounce check and a fresh timer, but it keeps
            // running if the offset is in range.
            if (System.currentTimeMillis() - lastFrameTime > flingTimeout) {
                lastFrameTime = System.currentTimeMillis();
                startBounce();
                return;
            }
        } else if (idleSince > 0L && System.currentTimeMillis() - idleSince > flingTimeout) {
            // An overscroll left idle for flingTimeout springs back.
            idleSince = 0L;
            startBounce();
        }
    }

    /**
     * Starts a spring-back when the offset is outside the range from minus the maximum scroll to
     * 0: remaining is the distance back to the nearest end, and speed starts at one pixel in that
     * direction. An in-range offset leaves the state unchanged. Example: offset -460 with a
     * maximum of 400 gives velocity 1 and remaining 60.
     */
    private void startBounce() {
        if (target.scrollOffset < -target.getMaxScroll()) {
            velocity = 1.0D;
            speed = velocity;
            remaining = (int) (-target.getMaxScroll() - (double) target.scrollOffset);
        } else if (target.scrollOffset > 0.0D) {
            velocity = -1.0D;
            speed = -1.0D;
            remaining = target.scrollOffset;
        }
    }
}
