/*
 * Base class for views. The constructor resolves style attributes, builds the Size model,
 * registers the view in the StyleRegistry, then calls the subclass bindModel. Because this happens
 * inside the constructor, subclass field initializers have not yet run when bindModel is called.
 * Key, touch, drag and measure input is first offered to a script closure ("OnKey", "OnTouch",
 * "OnDrag" or "OnMeasure") found in the bound handler's table. The event counts as consumed only
 * when the closure's second result is Boolean true; otherwise default handling runs. By default
 * press focuses the view and marks it pressed, and release clears pressed and runs the action
 * handler.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class UiView extends NamedBase
{
	private Action actionHandler;
	private KeyHandlerBinding keyHandler;
	private BindingInfo touchHandler;
	private Binding dragHandler;
	private Binding measureHandler;
	/**
	 * Receives requestLayout after this view revalidates itself.
	 */
	protected ChildContainer layout;
	protected String text;
	protected StyleRegistry registry;
	/**
	 * Rebuilt from the current attributes by validate.
	 */
	protected Size model;
	protected int width2;
	protected int height2;
	protected boolean pressed;
	protected int vgap;
	protected int hgap;
	/**
	 * Where the last touch press happened; drag deltas are measured from it. While null, deltas
	 * equal the raw marker coordinates.
	 */
	private Position touchOrigin;

	/**
	 * The tag is the style lookup key and also names a new empty set, which is added to the
	 * registry when no style is found.
	 */
	protected UiView(final StyleRegistry registry, final String tag, AttributeSet styleAttrs) {
		super(tag);
		this.registry = registry;
		if (styleAttrs == null) {
            styleAttrs = registry.findStyle(tag);
        }
        if (styleAttrs == null) {
			registry.addStyle(styleAttrs = new AttributeSet(tag));
		}
        this.model = new Size(styleAttrs);
        this.registerView(styleAttrs);
        this.bindModel(styleAttrs);
	}

	static {
		Logger.getLogger("View");
	}

	protected final void registerView(final AttributeSet set) {
		super.applyAttributes(set);
		if (this.elementId == null) {
			this.elementId = this.registry.nextId();
		}
		final StyleRegistry registry = this.registry;
        if (this == null) {
			throw new NullPointerException("View is NULL.");
		}
        final String elementId = this.elementId;
        if (elementId != null) {
			final String key = (elementId.startsWith("@view/") ? elementId : ("@view/" + elementId));
			registry.entries.put(key, this);
			return;
		}
		throw new NullPointerException("View ID is NULL.");
	}

	protected abstract void bindModel(final AttributeSet attrs);

	/**
	 * Re-reads attributes after the superclass update, so bindModel sees a fresh model.
	 */
	public final void validate() {
		super.validate();
		this.model = new Size(this.attributes);
		this.bindModel(this.attributes);
	}

	public final ChildContainer getLayout() {
		return this.layout;
	}

	public void setLayout(final ChildContainer childContainer) {
		this.layout = childContainer;
	}

	public void setText(final String text) {
		// Leading and trailing whitespace is dropped; null stays null.
		this.text = ((text != null) ? text.trim() : text);
	}

	public final String getText() {
		return this.text;
	}

	public final Size getModel() {
		return this.model;
	}

	public final void setModel(final Size model) {
		this.model = model;
	}

	public void requestLayout() {
		this.validate();
		if (this.layout != null) {
			this.layout.requestLayout();
		}
	}

	/**
	 * The argument array is cached in the binding. The first call builds [table, width, height],
	 * and later calls only overwrite slots 1 and 2. If the closure returns (x, true), applySize is
	 * skipped; any other result, or no handler, sizes the view normally.
	 */
	public final void measure(final int width, final int height) {
		boolean consumed;
		if (this.measureHandler != null) {
            final Binding measureHandler = this.measureHandler;
            final Closure closure;
            if ((closure = (Closure) measureHandler.table.get("OnMeasure")) != null) {
                if (measureHandler.args == null) {
                    measureHandler.args = new Object[] { measureHandler.table, ScriptContext.fromLong(width), ScriptContext.fromLong(height) };
                }
                else {
                    measureHandler.args[1] = ScriptContext.fromLong(width);
                    measureHandler.args[2] = ScriptContext.fromLong(height);
                }
                final Object[] invoke = measureHandler.callback.invoke(closure, measureHandler.args);
                Object o;
                if (invoke != null && invoke.length > 1 && invoke[1] != null && (o = invoke[1]) instanceof Boolean) {
                    consumed = (boolean) o;
                }
                else {
                    consumed = false;
                }
            }
            else {
				consumed = false;
			}
        }
		else {
			consumed = false;
		}
		if (!consumed) {
			this.applySize(width, height);
		}
	}

	protected abstract void applySize(final int width, final int height);

	public final void setMeasureHandler(final Binding measureHandler) {
		this.measureHandler = measureHandler;
	}

	public final boolean isPressed() {
		return this.pressed;
	}

	public final void setPressed(final boolean pressed) {
		this.pressed = pressed;
	}

	public void clearFocus() {
		this.setFocused(false);
		this.pressed = false;
	}

	public void requestFocus() {
		this.setFocused(true);
	}

	/**
	 * The first event object is stored as keyEvent, and later events are copied into it. The
	 * argument array built once therefore keeps pointing at the current event.
	 */
	public boolean handleKey(final UiView uiView, final Point event) {
		boolean consumed;
		if (this.keyHandler != null) {
            final KeyHandlerBinding keyHandler;
            final Closure closure;
            if ((closure = (Closure) (keyHandler = this.keyHandler).table.get("OnKey")) != null) {
                if (keyHandler.keyEvent == null) {
                    keyHandler.keyEvent = event;
                }
                else {
                    event.copyTo(keyHandler.keyEvent);
                }
                if (keyHandler.arguments == null) {
                    keyHandler.arguments = new Object[] { keyHandler.table, KeyFunctions.create(keyHandler.owner, keyHandler.keyEvent) };
                }
                final Object[] invoke = keyHandler.callback.invoke(closure, keyHandler.arguments);
                Object o;
                if (invoke != null && invoke.length > 1 && invoke[1] != null && (o = invoke[1]) instanceof Boolean) {
                    consumed = (boolean) o;
                }
                else {
                    consumed = false;
                }
            }
            else {
				consumed = false;
			}
        }
		else {
			consumed = false;
		}
        if (!consumed) {
			// Default key handling applies only to Canvas.FIRE: a press calls press() and a release
			// calls release().
			switch (event.gameAction) {
			// A FIRE press maps to press and a FIRE release to release; any other state or action
			// stays unconsumed.
			case Canvas.FIRE: {
				if (event.isPressed()) {
					consumed = this.press();
					break;
				}
				if (event.isReleased()) {
					consumed = this.release();
					break;
				}
				consumed = false;
				break;
			}
			default: {
				consumed = false;
				break;
			}
			}
		}
		return consumed;
	}

	/**
	 * Pointer data is reused in the same way as keyEvent in handleKey. By default, a press at
	 * (10,20) followed by a move to (15,18) calls handleDrag(5,-2).
	 */
	public boolean handleTouch(final UiView uiView, final Marker marker) {
		boolean consumed;
		if (this.touchHandler != null) {
            final BindingInfo touchHandler;
            final Closure closure;
            if ((closure = (Closure) (touchHandler = this.touchHandler).table.get("OnTouch")) != null) {
                if (touchHandler.pointer == null) {
                    touchHandler.pointer = marker;
                }
                else {
                    marker.copyTo(touchHandler.pointer);
                }
                if (touchHandler.args == null) {
                    touchHandler.args = new Object[] { touchHandler.table, PointEventMethod.create(touchHandler.context, touchHandler.pointer) };
                }
                final Object[] invoke = touchHandler.callback.invoke(closure, touchHandler.args);
                Object o;
                if (invoke != null && invoke.length > 1 && invoke[1] != null && (o = invoke[1]) instanceof Boolean) {
                    consumed = (boolean) o;
                }
                else {
                    consumed = false;
                }
            }
            else {
				consumed = false;
			}
        }
		else {
			consumed = false;
		}
        if (!consumed) {
			if (marker.isPressed()) {
				this.touchOrigin = marker.toPosition();
				consumed = this.press();
			}
			else if (marker.isReleased()) {
				this.touchOrigin = null;
				consumed = this.release();
			}
			else {
				consumed = this.handleDrag(marker.x - ((this.touchOrigin == null) ? 0 : this.touchOrigin.x), marker.y - ((this.touchOrigin == null) ? 0 : this.touchOrigin.y));
			}
		}
		return consumed;
	}

	/**
	 * Returns false when the view was already focused and pressed, so a repeated press reports no
	 * change.
	 */
	public final boolean press() {
		boolean changed = false;
		if (!this.focused || !this.pressed) {
			this.setFocused(true);
			this.pressed = true;
			changed = true;
		}
		return changed;
	}

	/**
	 * Returns true whenever the view was pressed, even when the action handler returns false.
	 */
	public final boolean release() {
		boolean fired = false;
		if (this.pressed) {
			fired = (this.pressed = false);
			this.invokeAction();
			fired = true;
		}
		return fired;
	}

	/**
	 * A drag nobody consumes clears pressed, so a later release does not run the action.
	 */
	public final boolean handleDrag(final int dx, final int dy) {
		boolean consumed;
		if (this.dragHandler != null) {
            final Binding dragHandler;
            final Closure closure;
            if ((closure = (Closure) (dragHandler = this.dragHandler).table.get("OnDrag")) != null) {
                if (dragHandler.args == null) {
                    dragHandler.args = new Object[] { dragHandler.table, ScriptContext.fromLong(dx), ScriptContext.fromLong(dy) };
                }
                else {
                    dragHandler.args[1] = ScriptContext.fromLong(dx);
                    dragHandler.args[2] = ScriptContext.fromLong(dy);
                }
                final Object[] invoke = dragHandler.callback.invoke(closure, dragHandler.args);
                Object o;
                if (invoke != null && invoke.length > 1 && invoke[1] != null && (o = invoke[1]) instanceof Boolean) {
                    consumed = (boolean) o;
                }
                else {
                    consumed = false;
                }
            }
            else {
				consumed = false;
			}
        }
		else {
			consumed = false;
		}
		if (consumed) {
			return true;
		}
		this.pressed = false;
		return false;
	}

	/**
	 * Returns perform's result, or false when no action handler is set.
	 */
	public boolean invokeAction() {
		boolean perform;
		if (this.actionHandler != null) {
			perform = this.actionHandler.perform(this);
		}
		else {
			perform = false;
		}
		return perform;
	}

	public final void setKeyHandler(final KeyHandlerBinding keyHandler) {
		this.keyHandler = keyHandler;
		// Because of |=, focusable is only ever switched on here; clearing a handler to null never
		// turns it off.
		this.focusable |= (this.keyHandler != null || this.touchHandler != null || this.actionHandler != null || this.dragHandler != null);
	}

	public final void setTouchHandler(final BindingInfo touchHandler) {
		this.touchHandler = touchHandler;
		this.focusable |= (this.keyHandler != null || this.touchHandler != null || this.actionHandler != null || this.dragHandler != null);
	}

	public final void setActionHandler(final Action actionHandler) {
		this.actionHandler = actionHandler;
		this.focusable |= (this.keyHandler != null || this.touchHandler != null || this.actionHandler != null || this.dragHandler != null);
	}

	public final void setDragHandler(final Binding dragHandler) {
		this.dragHandler = dragHandler;
		this.focusable |= (this.keyHandler != null || this.touchHandler != null || this.actionHandler != null || this.dragHandler != null);
	}

	@Override
	public String toString() {
		// Shows the view id and identity hash, which tells apart views that share an id.
		return "ID=" + this.elementId + ",hash=" + this.hashCode();
	}
}
