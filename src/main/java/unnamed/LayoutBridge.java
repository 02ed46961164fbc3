/*
 * Exposes a layout to scripts as a method table. Each factory wraps a TableLayout or
 * VerticalLayout in a ComponentRegistry and registers the names in methodNames against this class,
 * and apply dispatches on the index of the called method. Every branch gets the registry back
 * through getNativeInstance and works on its owner layout, reading arguments from the call frame
 * and pushing results onto it.
 */
package unnamed;

public final class LayoutBridge extends VmFunction {
	/**
	 * Order matters: a name's position is the index apply switches on, so getColumns is case 3 and
	 * getIndex is case 14, and inserting a name shifts every later case.
	 */
	private static final String[] methodNames = {"initialize", "setSubLayout", "getSubLayout", "getColumns", "getNumOfChildren", "getSingleMaxWidth", "getSingleMaxHeight", "getRows", "getWidth", "getHeight", "setVgap", "setHgap", "setLocation", "getLocation", "getIndex"};

	public static ScriptObject newTableLayout(ScriptContext context, int cols) {
		return createMethodTable(context, new ComponentRegistry(new TableLayout(cols)), methodNames, new LayoutBridge().getClass());
	}

	public static ScriptObject newTableLayout(ScriptContext context, int rows, int cols) {
		return createMethodTable(context, new ComponentRegistry(new TableLayout(rows, cols)), methodNames, new LayoutBridge().getClass());
	}

	public static ScriptObject newTableLayout(ScriptContext context, int rows, int cols, int colSpace, int rowSpace) {
		return createMethodTable(context, new ComponentRegistry(new TableLayout(rows, cols, colSpace, rowSpace)), methodNames, new LayoutBridge().getClass());
	}

	/**
	 * Wraps an existing registry instead of building a new layout, so the script table works on
	 * that registry's layout.
	 */
	public static ScriptObject newLayout(ScriptContext context, ComponentRegistry registry) {
		return createMethodTable(context, registry, methodNames, new LayoutBridge().getClass());
	}

	public static ScriptObject newVerticalLayout(ScriptContext context, int hGap) {
		return createMethodTable(context, new ComponentRegistry(new VerticalLayout(hGap)), methodNames, new LayoutBridge().getClass());
	}

	/**
	 * Setters return 0 to report no results, and getters return whatever pushInt or pushValue
	 * reports.
	 */
	public final int apply(CallFrame callFrame, int parameterCount) {
		switch (getIndex()) {
			case 0: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				// initialize takes either two arguments (insets) or four (grid origin and
				// spacing). Any other count is accepted and changes nothing.
				switch (parameterCount) {
					case 2: {
						int colSpace = toInt(callFrame, 0);
						int rowSpace = toInt(callFrame, 1);
						registry.getOwner().initInsets(colSpace, rowSpace);
						break;
					}
					case 4: {
						int x = toInt(callFrame, 0);
						int y = toInt(callFrame, 1);
						int colSpace = toInt(callFrame, 2);
						int rowSpace = toInt(callFrame, 3);
						registry.getOwner().initGrid(x, y, colSpace, rowSpace);
						break;
					}
				}
				return 0;
			}
			case 1: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				require(parameterCount == 2, "setFullSize only accepts two arguments: index, Layout");
				int index = toInt(callFrame, 0);
				ScriptObject layout = toScriptObject(callFrame, 1);
				// A sub-layout can only be placed into a table, and for any other owner the call
				// does nothing. The script argument must carry a registry under __native_instance,
				// or require fails.
				if (registry.owner instanceof TableLayout) {
					ComponentRegistry layoutData = (ComponentRegistry) layout.get("__native_instance");
					require(layoutData != null, "Nil Layout inserts.");
					TableLayout subLayout = layoutData.getOwner();
					((TableLayout) registry.owner).putCell(index, subLayout);
				}
				return 0;
			}
			case 2: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				require(parameterCount == 1, "setFullSize only accepts: one index argument");
				int index = toInt(callFrame, 0);
				ScriptObject result = null;
				if (registry.owner instanceof TableLayout) {
					TableLayout layout = ((TableLayout) registry.owner).getCell(index);
					// The cell's layout is mapped back to its script object through the registry
					// cache. A non-table owner or an uncached cell pushes null.
					result = (ScriptObject) registry.cache.get(layout);
				}
				return pushValue(callFrame, result);
			}
			case 3: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				return pushInt(callFrame, registry.getOwner().getCols());
			}
			case 4: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				return pushInt(callFrame, registry.getOwner().countCells());
			}
			case 5: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				return pushInt(callFrame, registry.getOwner().getMaxWidth());
			}
			case 6: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				return pushInt(callFrame, registry.getOwner().getMaxHeight());
			}
			case 7: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				return pushInt(callFrame, registry.getOwner().getRows());
			}
			case 8: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				return pushInt(callFrame, registry.getOwner().getWidth());
			}
			case 9: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				return pushInt(callFrame, registry.getOwner().getHeight());
			}
			case 10: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				require(parameterCount == 1, "setVgap only accepts one argument");
				int vgap = toInt(callFrame, 0);
				registry.getOwner().setVGap(vgap);
				return 0;
			}
			case 11: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				require(parameterCount == 1, "setVgap only accepts one argument");
				int hgap = toInt(callFrame, 0);
				registry.getOwner().setHGap(hgap);
				return 0;
			}
			case 12: {
				// No argument count is checked here, so setLocation reads the first two frame
				// slots as x and y.
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				int x = toInt(callFrame, 0);
				int y = toInt(callFrame, 1);
				registry.getOwner().setOrigin(x, y);
				return 0;
			}
			// The return value is the number of values left on the frame: x then y, so scripts
			// receive two results.
			case 13: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				pushInt(callFrame, registry.getOwner().getX());
				pushInt(callFrame, registry.getOwner().getY());
				return 2;
			}
			case 14: {
				ComponentRegistry registry = (ComponentRegistry) getNativeInstance();
				// This is the layout's own index. It is unrelated to the getIndex in the switch
				// above, which selects the bridged method.
				return pushInt(callFrame, registry.getOwner().getIndex());
			}
		}
		// Indexes outside 0 to 14 push nothing.
		return 0;
	}
}
