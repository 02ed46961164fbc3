/*
 * Turns pointer presses, drags and releases into horizontal scrolling of a ScrollView, with an
 * elastic overshoot of up to half the view width past either end. onTouch records the press and
 * moves the offset while dragging, and on release hands over to handleDrag, which either sets up a
 * fling or treats the press as a tap on the scrollbar arrows or the view. step is meant to run
 * once per frame: it decays the fling speed, and once startSnapBack has found the offset outside
 * -getMaxScrollX() to 0, it accelerates the offset back to the nearest bound. The fields shared by
 * these calls hold the fling state, which reset and each press clear.
 */
package unnamed;

public final class FlingScroller implements EventSink {
  /**
   * Milliseconds an out-of-bounds rest, or a fling since release, may last before step triggers a
   * snap back; it is static, so every instance shares it.
   */
  private static long idleTimeout = 500;

  /**
   * Set once a drag overshoots the bounds; further move and release events are ignored until the
   * next press.
   */
  private boolean finished;

  /**
   * Offset of the drag relative to the initial press event.
   */
  private double offset;

  /**
   * The low two bits hold the drag kind (MODE_SCROLLBAR or MODE_SCROLLOFFSET, read with mode &
   * 0x03); MODE_VELOCITY is added once a drag has actually moved the offset, and on release that
   * bit selects the fling path over the tap path.
   */
  private byte mode = 0;

  private static final byte MODE_SCROLLBAR = 0x01;
  private static final byte MODE_SCROLLOFFSET = 0x02;
  private static final byte MODE_VELOCITY = 0x04;

  /**
   * This is the actual view we're scrolling.
   */
  private ScrollView view;
  private Scrollbar scrollModel;

  /**
   * Pointer position at press; dx during a drag is measured from its x.
   */
  private Position anchor;
  /**
   * Offset the view had at press; offset-mode drags add dx to it, so a start of -100 with dx 30
   * gives -70.
   */
  private int startOffset;

  /**
   * The direction of the fling.
   */
  private double velocity = 0;

  /**
   * Signed pixels moved per step; during a bounce it grows, during a fling it shrinks by friction.
   */
  private double speed;
  /**
   * Time in ms when the view came to rest out of bounds, or 0 when no delayed snap back is
   * pending.
   */
  private long pauseStart = 0;
  /**
   * Per-frame multiplier for fling speed; during a bounce, speed instead grows by friction/2 of
   * itself each frame.
   */
  private double friction = 0.75;
  /**
   * A fling stops once the magnitude of speed drops below this.
   */
  private double stopSpeed = 0.5;
  /**
   * Set at release and compared by step against idleTimeout.
   */
  private long lastFrameTime;

  private boolean attached;

  private Position lastPoint;

  /**
   * lastX, lastDelta and lastMoveTime describe the most recent drag move and give the fling its
   * direction and initial speed.
   */
  private int lastX;
  private int lastDelta;
  private long lastMoveTime;

  /**
   * A non-negative value indicating how far til elasticity (bouncing back into view).
   */
  private long bounceDistance;

  /**
   * Until this is called, onTouch() and step() do nothing.
   */
  public final void attach(ScrollView view, Scrollbar scrollModel) {
    this.view = view;
    this.scrollModel = scrollModel;
    attached = true;
  }

  /**
   * Clears fling, bounce and pause state only; mode, anchor and the attached flag are kept.
   */
  public final void reset() {
    lastFrameTime = 0;
    offset = 0.0d;
    bounceDistance = 0;
    velocity = 0;
    speed = 0;
    finished = false;
    pauseStart = 0;
  }

  public final void detach() {
    attached = false;
  }

  /**
   * Pointer coordinates are made relative to the view origin before the scrollbar hit test; the
   * result is false when no scrollbar model is set.
   */
  public final boolean hitsTrack(Marker pointer) {
    int x = pointer.x - view.x;
    int y = pointer.y - view.y;
    return scrollModel != null && scrollModel.hitTrack(x, y);
  }

  public final boolean onTouch(Marker pointer) {
    if (!attached) {
      return false;
    }

    // A press starts a new gesture: any fling or bounce in progress is dropped, and only presses
    // off the scrollbar track are forwarded to the view.
    if (pointer.isPressed()) {
      anchor = pointer.toPosition();
      if (hitsTrack(pointer)) {
        mode = MODE_SCROLLBAR;
      } else {
        mode = MODE_SCROLLOFFSET;
      }
      startOffset = view.getOffsetX();

      offset = 0.0d;
      lastX = pointer.x;
      bounceDistance = 0;
      velocity = 0;
      speed = 0;
      finished = false;

      if (mode != MODE_SCROLLBAR) {
        view.dispatchPointerAction(pointer);
      }

      return true;
    } else if (pointer.isDragged()) {
      // After an overshoot has ended the drag, moves are swallowed until the next press.
      if (finished) {
        return true;
      }

      // Moves are applied only while no bounce is running and the content is wider than the view.
      if (bounceDistance <= 0) {
        if (anchor != null) {
          int dx = pointer.x - anchor.x;

          if (view.getMaxScrollX() > 0) {
            int newOffset = view.getOffsetX();

            switch (mode & 0x03) {
            // Scrollbar drags map the pointer's position along the track to a fraction of the full
            // scroll range, so the offset follows the thumb rather than dx.
            case MODE_SCROLLBAR:
              newOffset = (int) -(scrollModel.scrollFraction(pointer.x - view.x) * view.getMaxScrollX());
              break;
            case MODE_SCROLLOFFSET:
              newOffset = startOffset + dx;
              break;
            }

            // Past the half-width overshoot margin the drag is ended as if released: the snap back
            // is armed and handleDrag runs the release logic once.
            if (newOffset < -view.getMaxScrollX() - (view.getViewWidth() / 2)) {
              view.getMaxScrollX();

              startSnapBack();

              handleDrag(pointer);
              finished = true;
              return true;
            } else if (newOffset > (view.getViewWidth() / 2)) {
              startSnapBack();

              handleDrag(pointer);
              finished = true;
              return true;
            }

            // Per-move delta and time, read at release to derive the fling.
            lastDelta = pointer.x - lastX;
            lastMoveTime = System.currentTimeMillis();
            lastX = pointer.x;

            // Inside the overshoot margin but out of bounds: step() snaps back after idleTimeout
            // if nothing else happens.
            if (newOffset < -view.getMaxScrollX() || newOffset > 0) {
              pauseStart = System.currentTimeMillis();
            }

            offset = dx;
            view.setOffsetX(newOffset);
            view.syncScrollBar();

            // Marks that this gesture moved the view.
            mode = (byte) (mode | MODE_VELOCITY);
            lastPoint = pointer.toPosition();
          }
        }

        // Any fling left over is stopped while the finger is down.
        velocity = 0;
        speed = 0;
      }

      return true;
    } else if (pointer.isReleased()) {
      if (finished) {
        return true;
      }

      // A release may come without any move, in which case handleDrag treats it as a tap.
      return handleDrag(pointer);
    }

    return false;
  }

  /**
   * Runs the release logic and returns true in every case. With MODE_VELOCITY set it commits the
   * final offset and starts a fling; otherwise a tap on a scrollbar arrow moves by
   * getScrollSteps() and any other tap is passed to the view through dispatchPointer.
   */
  private boolean handleDrag(Marker pointer) {
    pauseStart = 0;

    if (bounceDistance <= 0) {
      if (anchor != null) {
        offset = (pointer.x - anchor.x);
      }

      // The drag distance is clamped to the same half-width overshoot margin used while dragging.
      if (offset < -view.getMaxScrollX() - (view.getViewWidth() / 2)) {
        offset = -view.getMaxScrollX() - (view.getViewWidth() / 2);
      } else if (offset > (view.getViewWidth() / 2)) {
        offset = (view.getViewWidth() / 2);
      }

      if ((mode & MODE_VELOCITY) == MODE_VELOCITY) {
        if (view.getMaxScrollX() > 0) {
          switch (mode & 0x03) {
          case MODE_SCROLLBAR:
            double fraction = scrollModel.scrollFraction(pointer.x - view.x);
            view.setOffsetX((int) -(fraction * view.getMaxScrollX()));
            break;
          case MODE_SCROLLOFFSET:
            view.setOffsetX((int) (startOffset + offset));
            break;
          }

          view.syncScrollBar();
        }

        if (lastPoint != null) {
          int deltaX = lastDelta;

          // A pause of more than 300 ms before release means the finger had stopped, so no fling
          // starts.
          long ago = System.currentTimeMillis() - lastMoveTime;
          if (ago > 300) {
            deltaX = 0;
          }

          if (deltaX != 0) {
            // On the scrollbar, moving the thumb right scrolls the content left, so the direction
            // is reversed.
            if ((mode & 0x03) == MODE_SCROLLBAR) {
              deltaX = -deltaX;
            }

            // Integer division yields exactly +1 or -1 and the magnitude goes into speed, e.g. a
            // last delta of -12 gives velocity -1 and speed -12.
            velocity = deltaX / Math.abs(deltaX);
          }

          lastFrameTime = System.currentTimeMillis();
          speed = deltaX;
          friction = 0.75;

          bounceDistance = 0;
        }

        // Replaces the fling with a bounce if the offset ended up out of bounds.
        startSnapBack();
        return true;
      } else {
        int mouseX = pointer.x - view.x;
        int mouseY = pointer.y - view.y;

        if (scrollModel != null) {
          boolean consume = false;

          int newOffset = view.getOffsetX();
          // The top arrow raises the offset toward 0 and the bottom arrow lowers it toward
          // -getMaxScrollX().
          if (scrollModel.hitTopArrow(mouseX, mouseY)) {
            consume = true;
            newOffset += view.getScrollSteps();
          } else if (scrollModel.hitBottomArrow(mouseX, mouseY)) {
            consume = true;
            newOffset -= view.getScrollSteps();
          }

          if (newOffset < -view.getMaxScrollX() - (view.getViewWidth() / 2)) {
            startSnapBack();
            return true;
          } else if (newOffset > (view.getViewWidth() / 2)) {
            pauseStart = System.currentTimeMillis();
            return true;
          }

          if (consume) {
            view.setOffsetX(newOffset);
            view.syncScrollBar();
          } else {
            mode = 0;
            view.dispatchPointer(pointer);
          }

          // Arms step's delayed snap back in case the new offset is out of bounds.
          pauseStart = System.currentTimeMillis();
          return true;
        }

        mode = 0;
        view.dispatchPointer(pointer);
      }
    }

    return true;
  }

  /**
   * Advances one animation frame.
   */
  public final void step() {
    if (!attached) {
      return;
    }

    if (velocity != 0.0f) {
      // Bounce phase: speed grows by 37.5% per frame (friction 0.75 halved) until the last step,
      // which is cut to the remaining distance so the offset lands exactly on the bound; e.g. a
      // distance of 10 from speed 1 goes to 1.375 leaving 8 after truncation, then about 1.89
      // leaving 6.
      if (Math.abs(bounceDistance) > 0) {
        speed = speed + ((speed * friction) / 2.0f);

        if (speed > 0) {
          if (bounceDistance - speed > 0) {
            bounceDistance = (long) (bounceDistance - speed);
          } else {
            speed = bounceDistance;
            bounceDistance = 0;
          }
        } else {
          if (bounceDistance + speed > 0) {
            bounceDistance = (long) (bounceDistance + speed);
          } else {
            speed = -bounceDistance;
            bounceDistance = 0;
          }
        }

        view.setOffsetX((int) (view.getOffsetX() + speed));

        if (bounceDistance == 0) {
          velocity = 0;
        }

        view.syncScrollBar();

        return;
      }

      // Fling phase: a speed of 8 decays to 6, 4.5, 3.375 and so on; from about 0.8 the view still
      // moves one pixel per frame until speed falls below stopSpeed.
      speed = (speed * friction);

      // below one pixel per frame, keep moving one pixel in the fling direction
      view.setOffsetX((int) (view.getOffsetX() + (Math.abs(speed) < 1.0 ? 1.0 * velocity : speed)));

      // Reaching the overshoot margin pins the offset there and turns the fling into a bounce.
      if (view.getOffsetX() < -view.getMaxScrollX() - (view.getViewWidth() / 2)) {
        view.setOffsetX(-view.getMaxScrollX() - (view.getViewWidth() / 2));
        startSnapBack();
      } else if (view.getOffsetX() > (view.getViewWidth() / 2)) {
        view.setOffsetX(view.getViewWidth() / 2);
        startSnapBack();
      }

      view.syncScrollBar();

      if (Math.abs(speed) < stopSpeed) {
        velocity = 0;
        startSnapBack();
        return;
      }

      // Measured from release, not from the previous frame; lastFrameTime is refreshed so this
      // check repeats every idleTimeout.
      if (System.currentTimeMillis() - lastFrameTime > idleTimeout) {
        lastFrameTime = System.currentTimeMillis();
        startSnapBack();
        return;
      }
    } else {
      // At rest, an out-of-bounds pause longer than idleTimeout starts the bounce back.
      if (pauseStart > 0) {
        if (System.currentTimeMillis() - pauseStart > idleTimeout) {
          pauseStart = 0;
          startSnapBack();
        }
      }
    }
  }

  /**
   * Starts a bounce only when the offset lies outside -getMaxScrollX() to 0, with speed of
   * magnitude 1 and bounceDistance set to the gap to the nearest bound; e.g. a max of 200 and an
   * offset of -230 give velocity 1 and distance 30. In bounds it leaves velocity and speed
   * unchanged.
   */
  private void startSnapBack() {
    if (view.getOffsetX() < -view.getMaxScrollX()) {
      velocity = 1;
      speed = velocity;
      bounceDistance = (-view.getMaxScrollX() - view.getOffsetX());
    } else {
      if (view.getOffsetX() > 0) {
        velocity = -1;
        speed = velocity;
        bounceDistance = (view.getOffsetX());
      }
    }
  }

  public final boolean isActive() {
    return attached;
  }
}
