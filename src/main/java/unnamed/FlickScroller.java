/*
 * Turns touch press, drag and release on a ScrollView into vertical scrolling. Valid offsets lie
 * in [-maxScrollY, 0], and overscroll is allowed up to half the view height past either end.
 * Grabbing the scrollbar track maps pointer y to a scroll fraction; grabbing the content moves the
 * offset by the drag distance. Release starts a flick, and step() must be called repeatedly to
 * animate the flick and the bounce-back toward the valid range. attach must come before onTouch,
 * because target is used without a null check.
 */
package unnamed;

public final class FlickScroller implements EventSink {

	private final static int GRAB_TRACK = 1;
	private final static int GRAB_CONTENT = 2;
	private final static int GRAB_MOVED = 4;
	/**
	 * GRAB_MASK keeps only the grab kind (1 or 2). GRAB_MOVED is a separate bit that is set once
	 * the pointer has moved during the current press.
	 */
	private final static int GRAB_MASK = 3;

	/**
	 * Shared by the periodic bounce-back during a flick and the idle bounce-back after an
	 * overscroll.
	 */
	private static long flickTimeout = 500L /*ms*/;

	private ScrollView target;
	private Scrollbar hitTester;
	private Position anchor;
	private Position lastTarget;
	private long lastUpdate;
	private long lastMoveTime;
	private long idleSince = 0L;
	private double velocity = 0.0;
	private double offset;
	private double speed;
	/**
	 * Pixels left in a bounce-back animation; while above zero, drags and releases are ignored.
	 */
	private long remaining;
	private double friction = 0.75;
	/**
	 * Holds one grab kind plus GRAB_MOVED; zero after a tap is passed on to the target.
	 */
	private byte dragState = 0x00000000;
	private double minSpeed = 0.5;
	private int lastDelta;
	private int lastY;
	private int startOffset;
	private boolean active;
	private boolean dismissed;

	public FlickScroller() {
		super();
	}

	public final void attach(ScrollView target, Scrollbar hitTester) {
		this.target = target;
		this.hitTester = hitTester;
		active = true;
	}

	public final void reset() {
		lastUpdate = 0L;
		offset = 0.0;
		remaining = 0L;
		velocity = 0.0;
		speed = 0.0;
		dismissed = false;
		idleSince = 0L;
	}

	/*
	 * Deactivates the scroller
	 */
	public final void detach() {
		active = false;
	}

	/*
	 * Returns true if pointer is within the hit target of the scroller
	 */
	public final boolean hitsTrack(Marker pointer) {

		int x = pointer.x - this.target.x;
		int y = pointer.y - this.target.y;

		if (this.hitTester != null) {
			if (this.hitTester.hitTrack(x, y)) {
				return true;
			}
		}

		return false;
	}

	public final boolean onTouch(Marker pointer) {
		if (!active) {
			return false;
		}

		// A press resets any animation and records the anchor and start offset; content presses
		// also go to the target.
		if (pointer.isPressed()) {
			this.anchor = pointer.toPosition();

			if (hitsTrack(pointer)) {
				this.dragState = FlickScroller.GRAB_TRACK;
			} else {
				this.dragState = FlickScroller.GRAB_CONTENT;
			}

			this.startOffset = this.target.getOffsetY();
			this.offset = 0;
			this.lastY = pointer.y;
			this.remaining = 0L;
			this.velocity = 0.0;
			this.speed = 0.0;
			this.dismissed = false;

			if (this.dragState !=
					FlickScroller.GRAB_TRACK) {
				this.target.dispatchPointerAction(pointer);
			}

			return true;
		} else if (pointer.isDragged()) {
			if (this.dismissed) {
				return true;
			}

			// Drags do nothing while a bounce-back is still running.
			if (this.remaining <= 0L) {
				if (this.anchor != null) {
					int dy = pointer.y - this.anchor.y;

					if (this.target.getMaxScrollY() > 0) {

						int targetOffsetY =
							this.target.getOffsetY();

						switch ((dragState & FlickScroller.GRAB_MASK)) {
						case FlickScroller.GRAB_TRACK: {
							// The track maps a fraction of the bar to a negative offset, for
							// example 0.5 with maxScrollY 200 gives -100.
							double fraction = this.hitTester.scrollFraction(pointer.y - this.target.y);
							targetOffsetY = (int)-(fraction * this.target.getMaxScrollY());

							break;
						}
						case FlickScroller.GRAB_CONTENT: {
							targetOffsetY = (int)(this.startOffset + (double)dy);

							break;
						}
						default:
							break;
						}

						// Limits are -maxScrollY - view/2 and view/2, for example -250 and +50 for
						// maxScrollY 200 and a view of 100. Past them, the gesture ends as a
						// release and dismissed makes the rest of it ignored.
						if (targetOffsetY < (-this.target.getMaxScrollY()) - (this.target.getViewHeight() / 2)) {
							this.target.getMaxScrollY();
							bounceBack();
							onDrag(pointer);
							this.dismissed = true;

							return true;
						} else if (targetOffsetY > this.target.getViewHeight() / 2) {
							bounceBack();
							onDrag(pointer);
							this.dismissed = true;

							return true;
						}

						int currentY = pointer.y;
						// lastDelta and lastMoveTime feed the flick speed computed on release.
						this.lastDelta = currentY - this.lastY;
						this.lastMoveTime = System.currentTimeMillis();
						this.lastY = currentY;

						// While the drag is in overscroll, step() bounces back once the pointer
						// has stayed still for longer than flickTimeout.
						if (targetOffsetY < -this.target.getMaxScrollY() || targetOffsetY > 0) {
							this.idleSince = System.currentTimeMillis();
						}

						offset = dy;

						this.target.setOffsetY(targetOffsetY);
						this.target.syncScrollBar();
						// Marks the press as a drag, so release flicks instead of treating it as a
						// tap.
						this.dragState |= GRAB_MOVED;
						this.lastTarget = pointer.toPosition();
					}
				}

				velocity = 0.0;
				speed = 0.0;
			}

			return true;
		} else if (pointer.isReleased()) {
			if (dismissed) {
				return true;
			}

			return onDrag(pointer);
		}

		return false;
	}

	/**
	 * Handles release, and also ends the gesture early on overscroll. A moved press sets the final
	 * offset and starts a flick; a still press steps by the arrows or passes the tap to the
	 * target.
	 */
	private boolean onDrag(Marker pointer) {
		idleSince = 0L;

		if (this.remaining <= 0L) {
			if (this.anchor != null) {
				this.offset = pointer.y - this.anchor.y;
			}

			// Clamps the drag distance to the same overscroll limits used while dragging.
			if (offset < -target.getMaxScrollY() - (target.getViewHeight() / 2)) {
				offset = -target.getMaxScrollY() - (target.getViewHeight() / 2);
			} else if (offset > target.getViewHeight() / 2) {
				offset = target.getViewHeight() / 2;
			}

			if (((dragState) & GRAB_MOVED) == GRAB_MOVED) {
				if (target.getMaxScrollY() > 0) {

					switch (dragState & GRAB_MASK) {
					case GRAB_TRACK: {
						double fraction = hitTester.scrollFraction(pointer.y - target.y);
						target.setOffsetY((int)-(fraction * target.getMaxScrollY()));
						break;
					}
					case GRAB_CONTENT: {
						target.setOffsetY((int)(startOffset + offset));
						break;
					}
					}

					target.syncScrollBar();
				}

				if (lastTarget != null) {
					long now = System.currentTimeMillis();
					long delta = now - lastMoveTime;
					// If the pointer rested more than 0x12c (300) ms before release, there is no
					// flick.
					int stepY = (delta > 0x0000012cL) ? 0 : lastDelta;

					if (stepY != 0) {
						if ((dragState & GRAB_MASK) == GRAB_TRACK) {
							// On the track, moving down scrolls the content the other way, so the
							// sign is flipped.
							stepY = -stepY;
						}

						// velocity keeps only the sign. For example, stepY -7 gives velocity -1
						// and speed -7.
						velocity = stepY / Math.abs(stepY);
					}

					lastUpdate = System.currentTimeMillis();
					speed = stepY;
					friction = 0.75;
					remaining = 0L;
				}

				// If the release left the view overscrolled, the flick is replaced by a return
				// animation.
				bounceBack();
			} else {
				int relX = pointer.x - target.x;
				int relY = pointer.y - target.y;

				if (hitTester != null) {
					boolean pressed = false;
					int newOffset = target.getOffsetY();

					// The top arrow adds scroll steps, moving the offset toward 0; the bottom
					// arrow subtracts them.
					if (hitTester.hitTopArrow(relX, relY)) {
						pressed = true;
						newOffset = newOffset + target.getScrollSteps();
					} else if (hitTester.hitBottomArrow(relX, relY)) {
						pressed = true;
						newOffset = newOffset - target.getScrollSteps();
					}

					if (newOffset < (-target.getMaxScrollY()) - (target.getViewHeight() / 2)) {
						bounceBack();
						return true;
					} else if (newOffset > target.getViewHeight() / 2) {
						idleSince = System.currentTimeMillis();
						return true;
					}

					if (pressed) {
						target.setOffsetY(newOffset);
						target.syncScrollBar();
					} else {
						// A tap that missed both arrows clears the grab and goes to the target as
						// a plain pointer event.
						dragState = 0x00000000;
						target.dispatchPointer(pointer);
					}

					idleSince = System.currentTimeMillis();
				} else {
					dragState = 0x00000000;
					target.dispatchPointer(pointer);
				}
			}
		}

		return true;
	}

	/**
	 * Has two modes. While remaining > 0, a bounce-back speeds up each step until it covers
	 * remaining. Otherwise, a flick slows by friction each step until it falls below minSpeed.
	 */
	public final void step() {
		if (!active) {
			return;
		}
		if (velocity != 0.0) {
			if (Math.abs(this.remaining) > 0L) {
				// Speed grows by speed*friction/2 each step. For example, 1 becomes 1.375 and then
				// about 1.89.
				this.speed += (speed * friction) / 2.0;

				if (this.speed > 0.0) {
					// The last step is cut to what remains, so the animation stops exactly on the
					// limit.
					if (this.remaining - this.speed > 0.0) {
						this.remaining = (long)(this.remaining - this.speed);
					} else {
						this.speed = this.remaining;
						this.remaining = 0L;
					}
				} else {
					if (this.remaining + this.speed > 0.0) {
						this.remaining = (long)(this.remaining + this.speed);
					} else {
						this.speed = -this.remaining;
						this.remaining = 0L;
					}
				}

				target.setOffsetY((int)(target.getOffsetY() + this.speed));

				if (remaining == 0L) {
					this.velocity = 0.0;
				}

				target.syncScrollBar();
			} else {
				this.speed *= friction;

				// Below 1 pixel per step, the move is one pixel in the flick direction, until the
				// minSpeed check stops it.
				double delta = Math.abs(speed) < 1.0 ? 1.0 * velocity : speed;
				target.setOffsetY((int)(target.getOffsetY() + delta));

				// A flick that passes the overscroll limit is pinned there and starts returning.
				if (target.getOffsetY() < -target.getMaxScrollY() - (target.getViewHeight() / 2)) {
					target.setOffsetY(-target.getMaxScrollY() - (target.getViewHeight() / 2));
					bounceBack();
				} else if (target.getOffsetY() > target.getViewHeight() / 2) {
					target.setOffsetY(target.getViewHeight() / 2);
					bounceBack();
				}

				target.syncScrollBar();

				if (Math.abs(speed) < minSpeed) {
					velocity = 0.0;
					bounceBack();
					return;
				}

				// Every flickTimeout during a flick, bounceBack is rechecked so overscroll starts
				// returning.
				if (System.currentTimeMillis() - lastUpdate > flickTimeout) {
					lastUpdate = System.currentTimeMillis();
					bounceBack();
				}
			}
		} else {
			// After a drag or arrow step leaves the view overscrolled and idle longer than
			// flickTimeout, it returns.
			if (this.idleSince > 0L && System.currentTimeMillis() - this.idleSince > flickTimeout) {
				this.idleSince = 0L;
				bounceBack();
			}
		}

		return;
	}

	/**
	 * Aims at the nearest valid edge; for example, offset 30 gives velocity -1 and remaining 30.
	 * An offset already in range changes nothing.
	 */
	private void bounceBack() {
		if (target.getOffsetY() < -target.getMaxScrollY()) {
			velocity = 1.0;
			speed = velocity;
			remaining = -target.getMaxScrollY() - target.getOffsetY();
		} else if (target.getOffsetY() > 0) {
			velocity = -1.0;
			speed = velocity;
			remaining = target.getOffsetY();
		}
	}

	public final boolean isActive() {
		return active;
	}

}
