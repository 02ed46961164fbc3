package unnamed;

/**
 * Base view. The script hooks OnMeasure, OnKey, OnTouch and OnDrag consume an event when their
 * second result is Boolean true. Otherwise the default behaviour runs.
 */
public abstract class UiView extends NamedBase
{
	private Action actionHandler;
	private ScriptContext2 keyHandler;
	private BindingInfo touchHandler;
	private Binding dragHandler;
	private Binding scriptHandler2;
	protected ChildContainer layout;
	protected String text;
	protected StyleRegistry registry;
	protected Size model;
	protected int width2;
	protected int height2;
	protected boolean focused2;
	protected int vgap;
	protected int hgap;
	private Point2 touchOrigin;

	/**
	 * Style lookup order: explicit styleAttrs, then the registry entry under this name, otherwise
	 * a new AttributeSet that is registered under the name.
	 */
	protected UiView(final StyleRegistry registry, final String string, AttributeSet styleAttrs) {
		super(string);
		this.registry = registry;
		if (styleAttrs == null) {
            styleAttrs = registry.findStyle(string);
        }
        if (styleAttrs == null) {
			registry.addStyle(styleAttrs = new AttributeSet(string));
		}
        this.model = new Size(styleAttrs);
        this.registerView(styleAttrs);
        // bindModel is abstract and runs inside this constructor, before any subclass field
        // initializers or constructor body.
        this.bindModel(styleAttrs);
	}

	static {
		Logger.getLogger("View");
	}

	protected final void registerView(final AttributeSet set) {
		super.applyAttributes(set);
		// Views without an id get one from registry.nextId().
		if (this.elementId == null) {
			this.elementId = this.registry.nextId();
		}
		final StyleRegistry registry = this.registry;
        if (this == null) {
			throw new NullPointerException("View is NULL.");
		}
        final String elementId = this.elementId;
        if (elementId != null) {
			// The "@view/" prefix is added only once, so "ok" and "@view/ok" both register as
			// "@view/ok".
			final String string = (elementId.startsWith("@view/") ? elementId : ("@view/" + elementId));
			registry.registry.put(string, this);
			return;
		}
		throw new NullPointerException("View ID is NULL.");
	}

	protected abstract void bindModel(final AttributeSet p0);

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
		// Text is stored trimmed, and null stays null.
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

	/**
	 * Invalidation revalidates this view and then propagates to the containing layout.
	 */
	public void invalidate2() {
		this.validate();
		if (this.layout != null) {
			this.layout.invalidate2();
		}
	}

	public final void measure(final int x, final int y) {
		boolean b;
		if (this.scriptHandler2 != null) {
            final Binding scriptHandler = this.scriptHandler2;
            final Closure closure;
            if ((closure = (Closure) scriptHandler.handle.get("OnMeasure")) != null) {
                // The argument array is built once and reused. Only the two coordinate slots are
                // replaced on later calls.
                if (scriptHandler.args == null) {
                    scriptHandler.args = new Object[] { scriptHandler.handle, ScriptContext.fromLong(x), ScriptContext.fromLong((long) y) };
                }
                else {
                    scriptHandler.args[1] = ScriptContext.fromLong(x);
                    scriptHandler.args[2] = ScriptContext.fromLong((long) y);
                }
                final Object[] invoke = scriptHandler.data.invoke(closure, scriptHandler.args);
                Object o;
                if (invoke != null && invoke.length > 1 && invoke[1] != null && (o = invoke[1]) instanceof Boolean) {
                    b = (boolean) o;
                }
                else {
                    b = false;
                }
            }
            else {
				b = false;
			}
        }
		else {
			b = false;
		}
		// Without a script, or when the script does not return true, the view sizes itself.
		if (!b) {
			this.applySize(x, y);
		}
	}

	protected abstract void applySize(final int p0, final int p1);

	public final void setScriptHandler(final Binding scriptHandler2) {
		this.scriptHandler2 = scriptHandler2;
	}

	public final boolean isFocused2() {
		return this.focused2;
	}

	public final void setFocused2(final boolean focused2) {
		this.focused2 = focused2;
	}

	public void clearFocus() {
		this.setFocused(false);
		this.focused2 = false;
	}

	public void requestFocus() {
		this.setFocused(true);
	}

	public boolean handleKey(final UiView uiView, final Point point) {
		boolean b;
		if (this.keyHandler != null) {
            final ScriptContext2 keyHandler;
            final Closure closure;
            if ((closure = (Closure) (keyHandler = this.keyHandler).state.get("OnKey")) != null) {
                // The first event object is kept by reference and later ones are copied into it.
                // This keeps the wrapper created once in arguments pointing at current data.
                if (keyHandler.message == null) {
                    keyHandler.message = point;
                }
                else {
                    point.copyTo(keyHandler.message);
                }
                if (keyHandler.arguments == null) {
                    keyHandler.arguments = new Object[] { keyHandler.state, KeyFunctions.create(keyHandler.owner, keyHandler.message) };
                }
                final Object[] invoke = keyHandler.callback.invoke(closure, keyHandler.arguments);
                Object o;
                if (invoke != null && invoke.length > 1 && invoke[1] != null && (o = invoke[1]) instanceof Boolean) {
                    b = (boolean) o;
                }
                else {
                    b = false;
                }
            }
            else {
				b = false;
			}
        }
		else {
			b = false;
		}
        if (!b) {
			// Default key handling applies only when point.y is 8: kind zero presses and kind one
			// releases.
			switch (point.gameAction) {
			case 8: {
				if (point.isPressed()) {
					b = this.press();
					break;
				}
				if (point.isReleased()) {
					b = this.release();
					break;
				}
				b = false;
				break;
			}
			default: {
				b = false;
				break;
			}
			}
		}
		return b;
	}

	public boolean handleTouch(final UiView uiView, final Marker marker) {
		boolean b;
		if (this.touchHandler != null) {
            final BindingInfo touchHandler;
            final Closure closure;
            if ((closure = (Closure) (touchHandler = this.touchHandler).value.get("OnTouch")) != null) {
                if (touchHandler.pointer == null) {
                    touchHandler.pointer = marker;
                }
                else {
                    marker.copyTo(touchHandler.pointer);
                }
                if (touchHandler.args == null) {
                    touchHandler.args = new Object[] { touchHandler.value, PointEventMethod.create(touchHandler.context, touchHandler.pointer) };
                }
                final Object[] invoke = touchHandler.descriptor.invoke(closure, touchHandler.args);
                Object o;
                if (invoke != null && invoke.length > 1 && invoke[1] != null && (o = invoke[1]) instanceof Boolean) {
                    b = (boolean) o;
                }
                else {
                    b = false;
                }
            }
            else {
				b = false;
			}
        }
		else {
			b = false;
		}
        if (!b) {
			// Kind zero records the touch origin and kind one clears it. Any other kind is a drag,
			// measured from the origin or from 0,0 when there is none. For example, origin (10,20)
			// and marker (15,18) give a drag of (5,-2).
			if (marker.isPressed()) {
				this.touchOrigin = marker.toPoint();
				b = this.press();
			}
			else if (marker.isReleased()) {
				this.touchOrigin = null;
				b = this.release();
			}
			else {
				b = this.handleDrag(marker.x - ((this.touchOrigin == null) ? 0 : this.touchOrigin.x), marker.y - ((this.touchOrigin == null) ? 0 : this.touchOrigin.y));
			}
		}
		return b;
	}

	public final boolean press() {
		boolean focused = false;
		// Returns true only when the press changed focus.
		if (!this.focused || !this.focused2) {
			this.setFocused(true);
			this.focused2 = true;
			focused = true;
		}
		return focused;
	}

	public final boolean release() {
		boolean focused2 = false;
		// The action fires only after a press. The result is true even when the action reports
		// false.
		if (this.focused2) {
			focused2 = (this.focused2 = false);
			this.invokeAction();
			focused2 = true;
		}
		return focused2;
	}

	public final boolean handleDrag(final int n, final int n2) {
		boolean b;
		if (this.dragHandler != null) {
            final Binding dragHandler;
            final Closure closure;
            if ((closure = (Closure) (dragHandler = this.dragHandler).handle.get("OnDrag")) != null) {
                if (dragHandler.args == null) {
                    dragHandler.args = new Object[] { dragHandler.handle, ScriptContext.fromLong(n), ScriptContext.fromLong(n2) };
                }
                else {
                    dragHandler.args[1] = ScriptContext.fromLong(n);
                    dragHandler.args[2] = ScriptContext.fromLong(n2);
                }
                final Object[] invoke = dragHandler.data.invoke(closure, dragHandler.args);
                Object o;
                if (invoke != null && invoke.length > 1 && invoke[1] != null && (o = invoke[1]) instanceof Boolean) {
                    b = (boolean) o;
                }
                else {
                    b = false;
                }
            }
            else {
				b = false;
			}
        }
		else {
			b = false;
		}
		if (b) {
			return true;
		}
		// An unhandled drag cancels the press, so the following release fires no action.
		this.focused2 = false;
		return false;
	}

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

	public final void setKeyHandler(final ScriptContext2 keyHandler) {
		this.keyHandler = keyHandler;
		// focusable is only ever switched on. Clearing a handler later does not reset it.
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
		return "ID=" + this.elementId + ",hash=" + this.hashCode();
	}
}
