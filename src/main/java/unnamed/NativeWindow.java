/*
 * Binds a script object to a native widget so that the object's paint, keyclick, cmdclick and
 * onPoint functions receive the widget's events. The constructor saves the widget's existing
 * listeners and installs this object in their place. Each event method looks up its script handler
 * on first use and caches it, and most fall back to the saved listener when the script has none.
 * All event paths synchronize on the script context and reuse one argument array per handler,
 * refreshing only the event data inside it. Soft-key commands built from script tables are tracked
 * in commandMap, so a chosen command can be mapped back to its table.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NativeWindow implements Painter, ContainerListener, ResultCallback, Predicate {
	static {
		Logger.getLogger("VMWindow");
	}

	private Closure paintHandler;
	private Closure keyClickHandler;
	private Closure cmdClickHandler;
	private Closure pointHandler;
	public ScriptObject owner;
	public ScriptContext engine;
	/**
	 * Keys are the SoftKeyCommand objects added to the canvas, and values are the script tables
	 * they were built from.
	 */
	private Hashtable commandMap;
	/**
	 * Set from a Boolean second result of the paint handler. A non-Boolean second result clears
	 * it, and a single result leaves it unchanged.
	 */
	public boolean handled;
	protected BaseWidget canvas;
	private ResultCallback commandListener;
	private ContainerListener pointListener;
	private Predicate keyListener;
	private Painter paintListener;
	/**
	 * In each handler argument array, slot 0 holds owner as it was when the array was built. Later
	 * slots carry the graphics table, the event wrapper or the command table.
	 */
	private Object[] paintArgs;
	private Object[] cmdArgs;
	private Object[] keyArgs;
	private Object[] pointArgs;
	/**
	 * Once stored, these event objects are reused: later events are copied into them, so the
	 * script wrappers built around them see current values.
	 */
	private Point keyEvent;
	private Marker pointEvent;

	public NativeWindow(ScriptContext context, WidgetManager manager, int width, int height) {
		this(context, manager, new DefaultWidget(width, height));
	}

	public NativeWindow(ScriptContext context, WidgetManager manager, int x, int y, int width, int height) {
		this(context, manager, new DefaultWidget(x, y, width, height));
	}

	private NativeWindow(ScriptContext context, WidgetManager manager, BaseWidget baseWidget) {
		canvas = baseWidget;
		engine = context;
		commandMap = new Hashtable();
		DocumentHolder documentHolder = new DocumentHolder(canvas);
		documentHolder.document.setLayers(manager);
		// The widget's previous listeners are saved before being replaced, so events the script
		// does not handle still reach them.
		commandListener = canvas.inputListener;
		pointListener = canvas.containerListener;
		keyListener = canvas.changeListener;
		paintListener = canvas.painter;
		canvas.setInputListener(this);
		canvas.changeListener = this;
		canvas.setContainerListener(this);
		canvas.painter = this;
		// init runs last, so a subclass overriding it finds this object already installed as every
		// listener.
		init();
	}

	protected void init() {
	}

	public void paint(Graphics g) {
		synchronized (engine) {
			try {
				if (paintHandler != null) {
					// The Graphics reaches the script through engine.currentGraphics, not the argument
					// array, whose third slot stays null.
					engine.currentGraphics.value = g;
					Object[] result = engine.call(paintHandler, paintArgs);
					// The handler's second result, if present, decides handled; the first result
					// is ignored.
					if (result.length > 1) {
						if (result[1] instanceof Boolean) {
							handled = (Boolean) result[1];
						} else {
							handled = false;
						}
					}
				} else {
					// With no handler cached, this call only looks up paint on owner and builds
					// its arguments, so the script first draws on the next paint. If owner has no
					// paint, the saved painter draws instead.
					paintHandler = (Closure) owner.get("paint");
					if (paintHandler != null) {
						paintArgs = new Object[] {
								owner,
								engine.graphicsTable,
								null
						};
					} else if (paintListener != null) {
						paintListener.paint(g);
					}
				}
			} catch (Throwable t) {
			}
		}
	}

	protected final void setPaintHandler(Closure f) {
		paintHandler = f;
		paintArgs = new Object[] {
				owner,
				engine.graphicsTable,
				null
		};
	}

	protected final void setKeyClickHandler(Closure f) {
		keyClickHandler = f;
	}

	protected final void setCmdClickHandler(Closure f) {
		cmdClickHandler = f;
		canvas.setInputListener(this);
	}

	protected final void setPointHandler(Closure f) {
		pointHandler = f;
		canvas.setContainerListener(this);
	}

	/**
	 * Errors thrown by the script are swallowed and the handler's results are dropped. callHandler
	 * below returns the results instead, giving null for a null handler or a failure.
	 */
	public final void invokeHandler(Closure handler, Object[] args) {
		if (handler != null) {
			try {
				if (args == null) {
					engine.call(handler, null);
				} else {
					engine.call(handler, args);
				}
			} catch (Throwable t) {
			}
		}
	}

	private Object[] callHandler(Closure handler, Object[] args) {
		if (handler != null) {
			try {
				if (args == null) {
					return engine.call(handler, null);
				} else {
					return engine.call(handler, args);
				}
			} catch (Throwable t) {
				return null;
			}
		}
		return null;
	}

	public final void setOwner(ScriptObject owner) {
		this.owner = owner;
	}

	/**
	 * Builds a soft key from a 1-based script table: {label, level}, {label, focusedLabel, level}
	 * or {label, focusedLabel, level, interval}. Labels wrapped in script objects are unwrapped
	 * through __native_instance, level becomes a byte and interval a long. For example, {"OK", 2}
	 * yields SoftKeyCommand("OK", 2), while a three-entry table with two images yields an
	 * ImageCommand.
	 */
	public final void addDrawable(ScriptObject value) {
		SoftKeyCommand command = null;
		int size = value.size();
		if (size == 2) {
			Object label = value.get(ScriptContext.fromLong(1L));
			Double level = (Double) value.get(ScriptContext.fromLong(2L));
			if (label instanceof ScriptObject) {
				label = ((ScriptObject) label).get("__native_instance");
			}
			if (label instanceof String) {
				command = new SoftKeyCommand((String) label, level.byteValue());
			} else if (label instanceof Image) {
				command = new ImageCommand((Image) label, level.byteValue());
			}
		} else if (size == 3) {
			Object label = value.get(ScriptContext.fromLong(1L));
			Object focusedLabel = value.get(ScriptContext.fromLong(2L));
			Double level = (Double) value.get(ScriptContext.fromLong(3L));
			if (label instanceof ScriptObject) {
				label = ((ScriptObject) label).get("__native_instance");
			}
			if (focusedLabel instanceof ScriptObject) {
				focusedLabel = ((ScriptObject) focusedLabel).get("__native_instance");
			}
			if (label instanceof Image && focusedLabel instanceof Image) {
				command = new ImageCommand((Image) label, (Image) focusedLabel, level.byteValue());
			} else if (label instanceof String && focusedLabel instanceof String) {
				command = new SoftKeyCommand((String) label, level.byteValue());
			}
		} else if (size == 4) {
			Object label = value.get(ScriptContext.fromLong(1L));
			Object focusedLabel = value.get(ScriptContext.fromLong(2L));
			Double level = (Double) value.get(ScriptContext.fromLong(3L));
			Double interval = (Double) value.get(ScriptContext.fromLong(4L));
			if (label instanceof ScriptObject) {
				label = ((ScriptObject) label).get("__native_instance");
			}
			if (focusedLabel instanceof ScriptObject) {
				focusedLabel = ((ScriptObject) focusedLabel).get("__native_instance");
			}
			if (label instanceof Image && focusedLabel instanceof Image) {
				command = new ImageCommand((Image) label, (Image) focusedLabel, level.byteValue(), interval.longValue());
			} else if (label instanceof String && focusedLabel instanceof String) {
				command = new SoftKeyCommand((String) label, level.byteValue());
			}
		}
		// Tables of any other size, or with mismatched label types, add nothing.
		if (command != null) {
			canvas.addCommand(command);
			commandMap.put(command, value);
		}
	}

	public final void removeDrawable(ScriptObject drawable) {
		// contains tests the map's values, so this looks up the table itself. Every command built
		// from that table is taken off the canvas, while its map entries are left in place.
		if (commandMap.contains(drawable)) {
			Enumeration keys = commandMap.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object value = commandMap.get(key);
				if (value == drawable) {
					if (key instanceof SoftKeyCommand) {
						canvas.removeCommand((SoftKeyCommand) key);
					}
				}
			}
		}
	}

	public final void clearDrawables() {
		if (!commandMap.isEmpty()) {
			Enumeration keys = commandMap.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if (key instanceof SoftKeyCommand) {
					canvas.removeCommand((SoftKeyCommand) key);
				}
			}
			commandMap.clear();
		}
	}

	/**
	 * Commands from addDrawable go to cmdclick with the matching table as the second argument, and
	 * all other commands go to the saved listener.
	 */
	public final void onResult(MenuItemHolder item) {
		synchronized (engine) {
			if (commandMap.containsKey(item.item)) {
				if (cmdClickHandler != null) {
					if (cmdArgs == null) {
						cmdArgs = new Object[] {
								owner,
								commandMap.get(item.item)
						};
					} else {
						cmdArgs[1] = commandMap.get(item.item);
					}
					invokeHandler(cmdClickHandler, cmdArgs);
				} else {
					// As in paint, the handler is looked up on first use, but here it is also
					// called at once. The saved listener gets the command only when owner has no
					// cmdclick.
					cmdClickHandler = (Closure) owner.get("cmdclick");
					if (cmdClickHandler != null) {
						if (cmdArgs == null) {
							cmdArgs = new Object[] {
									owner,
									commandMap.get(item.item)
							};
						}
						invokeHandler(cmdClickHandler, cmdArgs);
					} else if (commandListener != null) {
						commandListener.onResult(item);
					}
				}
			} else if (commandListener != null) {
				commandListener.onResult(item);
			}
		}
	}

	/**
	 * Returns true whenever a script keyclick handler exists or is found, and also when there is
	 * neither a handler nor a saved listener. Otherwise it returns the saved listener's answer.
	 */
	public boolean test(Point event) {
		synchronized (engine) {
			if (keyClickHandler != null) {
				if (keyArgs == null) {
					keyEvent = event;
					keyArgs = new Object[] {
							owner,
							KeyFunctions.create(engine, keyEvent)
					};
				} else {
					event.copyTo(keyEvent);
				}
				invokeHandler(keyClickHandler, keyArgs);
			} else {
				keyClickHandler = (Closure) owner.get("keyclick");
				if (keyClickHandler != null) {
					if (keyArgs == null) {
						keyEvent = event;
						keyArgs = new Object[] {
								owner,
								KeyFunctions.create(engine, keyEvent)
						};
					}
					invokeHandler(keyClickHandler, keyArgs);
				} else if (keyListener != null) {
					if (keyArgs == null) {
						keyEvent = event;
					} else {
						event.copyTo(keyEvent);
					}
					return keyListener.test(keyEvent);
				}
			}
			return true;
		}
	}

	/**
	 * Unlike test, this never falls back to the saved listener and reports the script's answer. It
	 * returns true only when the handler's second result is Boolean true; no handler, an error or
	 * any other result gives false.
	 */
	public final boolean consumeKey(Point event) {
		synchronized (engine) {
			Object[] result = null;
			if (keyClickHandler != null) {
				if (keyArgs == null) {
					keyEvent = event;
					keyArgs = new Object[] {
							owner,
							KeyFunctions.create(engine, keyEvent)
					};
				} else {
					event.copyTo(keyEvent);
				}
				result = callHandler(keyClickHandler, keyArgs);
			} else {
				keyClickHandler = (Closure) owner.get("keyclick");
				if (keyClickHandler != null) {
					if (keyArgs == null) {
						keyEvent = event;
						keyArgs = new Object[] {
								owner,
								KeyFunctions.create(engine, keyEvent)
						};
					}
					result = callHandler(keyClickHandler, keyArgs);
				}
			}
			if (result == null || result.length <= 1 || result[1] == null) {
				return false;
			}
			if (result[1] instanceof Boolean) {
				return (Boolean) result[1];
			}
			return false;
		}
	}

	public final void refresh() {
		canvas.getLayers().refreshAll();
	}

	/**
	 * The saved listener is called when owner has no onPoint, but its answer is discarded and
	 * false is returned.
	 */
	public boolean handlePointer(Marker event) {
		synchronized (engine) {
			Object[] result = null;
			if (pointHandler != null) {
				if (pointArgs == null) {
					pointEvent = event;
					pointArgs = new Object[] {
							owner,
							PointEventMethod.create(engine, pointEvent)
					};
				} else {
					event.copyTo(pointEvent);
				}
				result = callHandler(pointHandler, pointArgs);
			} else {
				pointHandler = (Closure) owner.get("onPoint");
				if (pointHandler != null) {
					if (pointArgs == null) {
						pointEvent = event;
						pointArgs = new Object[] {
								owner,
								PointEventMethod.create(engine, pointEvent)
						};
					}
					result = callHandler(pointHandler, pointArgs);
				} else if (pointListener != null) {
					pointListener.handlePointer(event);
				}
			}
			if (result == null || result.length <= 1 || result[1] == null) {
				return false;
			}
			if (result[1] instanceof Boolean) {
				return (Boolean) result[1];
			}
			return false;
		}
	}

	public final int getX2() {
		return canvas.getX();
	}

	public final int getY2() {
		return canvas.getY();
	}

	public final int getWidth() {
		return canvas.getBoundsWidth();
	}

	public final int getHeight() {
		return canvas.getBoundsHeight();
	}

	public final int getLayer() {
		return 0;
	}

	public final void setX(int value) {
		canvas.setPosition(value, canvas.getY());
	}

	public final void setY(int value) {
		canvas.setPosition(canvas.getX(), value);
	}

	public final void setWidth(int value) {
		canvas.setSize(value, canvas.getBoundsHeight());
	}

	public final void setHeight(int value) {
		canvas.setSize(canvas.getBoundsWidth(), value);
	}

	public final boolean isVisible() {
		return canvas.isVisible();
	}

	public final void show() {
		canvas.initLayout();
	}

	/**
	 * Sets the clip position and size on the canvas, then invalidates that same rectangle.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		canvas.setClipX(x);
		canvas.setClipY(y);
		canvas.setWidth(width);
		canvas.setHeight(height);
		canvas.invalidate(x, y, width, height);
	}

	/**
	 * Moves the canvas by offset, unlike setX and setY, which change its position.
	 */
	public final void setLocation(int x, int y) {
		canvas.setOffset(x, y);
	}

	public final int getOffsetX() {
		return canvas.getOffsetX();
	}

	public final int getOffsetY() {
		return canvas.getOffsetY();
	}
}
