/*
 * Binds a MapView to the script VM. createItem builds the view, wraps it in a method table under
 * the names listed here, and points the view back at the wrapper. apply dispatches each script
 * call by index: it converts arguments from the call frame, calls MapView, and pushes the results
 * back. Indices the map cases do not cover go to the superclass. Most cases return what their push
 * call returns, the setters return 0, and getMovedXY returns 2 for its two pushed ints.
 */
package unnamed;

public final class MapScriptBinding extends DisplayableBinding {
    /**
     * The map names as combined by withMethodNames. A script call's index into this table picks
     * the case in apply.
     */
    private static final String[] functionNames;

    static {
        // Order matters here. apply treats loadMap as index 16, so each name's case number is 16
        // plus its position, ending with getCellRowColumn at 34. Inserting or reordering a name
        // shifts every case after it.
        String[] mapFunctions = {"loadMap", "getLevelName", "moveTo", "setMoveSpeed", "getColumn", 
                "getRow", "getMovableWidth", "getMovableHeight", "checkMovable", "triggerEvent", 
                "updateCollisionObject", "checkMovableXY", "getMovedXY", "canMoveLeft", "canMoveRight", 
                "canMoveUpper", "canMoveNeither", "getCellIndex", "getCellRowColumn"};
        functionNames = withMethodNames(mapFunctions);
    }

    public static ScriptObject createItem(ScriptContext context, int x, int y, int width, int height) {
        NativeWindow layer = new MapView(context, context.widgets, x, y, width, height);
        // A new MapScriptBinding is created only to get its Class for the method table.
        ScriptObject wrapper = VmFunction.createMethodTable(context, layer, functionNames, new MapScriptBinding().getClass());
        // Links the view back to its script wrapper. This can only happen after wrapping, because
        // the wrapper is built from the view.
        layer.setOwner(wrapper);
        return wrapper;
    }

    /**
     * Same as above but without a position, using MapView's size-only constructor.
     */
    public static ScriptObject createItem(ScriptContext context, int width, int height) {
        NativeWindow layer = new MapView(context, context.widgets, width, height);
        ScriptObject wrapper = VmFunction.createMethodTable(context, layer, functionNames, new MapScriptBinding().getClass());
        layer.setOwner(wrapper);
        return wrapper;
    }

    /**
     * count is the number of script arguments. The return value is the number of results pushed
     * onto the frame, as getMovedXY shows by returning 2 after two pushes.
     */
    public final int apply(CallFrame args, int count) {
        MapView layer;
        int x;
        switch (this.getIndex()) {
            default:
                // Any index not listed below is handled by DisplayableBinding.
                return super.apply(args, count);
            case 16: {  // loadMap
                layer = (MapView) this.getNativeInstance();
                // Loads the named map through the script context and pushes whether it loaded.
                VmFunction.require(count == 1, "Number of Arguments Error.");
                String layerName = VmFunction.toStringArg(args, 0);
                return VmFunction.pushBoolean(args, layer.load(this.context, layerName));
            }
            case 17: {  // getLevelName
                layer = (MapView) this.getNativeInstance();
                // There is no argument check here, so extra arguments are ignored.
                return VmFunction.pushValue(args, layer.getFirstLayerName());
            }
            case 18: {  // moveTo
                layer = (MapView) this.getNativeInstance();
                // Exactly two ints, x then y, set the view's scroll position. require rejects any
                // other count.
                VmFunction.require(count == 2, "Number of Arguments Error.");
                x = VmFunction.toInt(args, 0);
                int y = VmFunction.toInt(args, 1);
                layer.setScroll(x, y);
                return 0;
            }
            case 19: {  // setMoveSpeed
                layer = (MapView) this.getNativeInstance();
                VmFunction.require(count == 2, "Number of Arguments Error.");
                x = VmFunction.toInt(args, 0);
                int speedY = VmFunction.toInt(args, 1);
                layer.setMoveSpeed(x, speedY);
                return 0;
            }
            case 20: {  // getColumn
                layer = (MapView) this.getNativeInstance();
                // The script name getColumn gives MapView's column count, and getRow below gives
                // the row count.
                return VmFunction.pushInt(args, layer.getColumnCount());
            }
            case 21: {  // getRow
                layer = (MapView) this.getNativeInstance();
                return VmFunction.pushInt(args, layer.getRowCount());
            }
            case 22: {  // getMovableWidth
                layer = (MapView) this.getNativeInstance();
                return VmFunction.pushInt(args, layer.getMovableWidth());
            }
            case 23: {  // getMovableHeight
                layer = (MapView) this.getNativeInstance();
                return VmFunction.pushInt(args, layer.getMovableHeight());
            }
            case 24: {  // checkMovable
                layer = (MapView) this.getNativeInstance();
                // One int goes to isFreeIndex, two ints to isFreeCell. Any other argument count pushes false
                // rather than nil.
                switch (count) {
                    case 1:
                        return VmFunction.pushBoolean(args, layer.isFreeIndex(VmFunction.toInt(args, 0)));
                    case 2:
                        return VmFunction.pushBoolean(args, layer.isFreeCell(VmFunction.toInt(args, 0), VmFunction.toInt(args, 1)));
                    default:
                        return VmFunction.pushBoolean(args, false);
                }
            }
            case 25: {  // triggerEvent
                layer = (MapView) this.getNativeInstance();
                // Same argument split as above for triggerEvent, but other counts push nil.
                switch (count) {
                    case 1:
                        return VmFunction.pushBoolean(args, layer.triggerEvent(VmFunction.toInt(args, 0)));
                    case 2:
                        return VmFunction.pushBoolean(args, layer.triggerEventAt(VmFunction.toInt(args, 0), VmFunction.toInt(args, 1)));
                    default:
                        return VmFunction.pushNull(args);
                }
            }
            case 26: {  // updateCollisionObject
                layer = (MapView) this.getNativeInstance();
                // Reads argument 0 as a script table without checking the argument count, and
                // pushes nothing.
                layer.readCollision(VmFunction.toScriptObject(args, 0));
                return 0;
            }
            case 27: {  // checkMovableXY
                layer = (MapView) this.getNativeInstance();
                switch (count) {
                    // Two ints go to canWalkAt. Three arguments put a block key first, taken from
                    // a table's "guid" field or a plain string, followed by the two ints.
                    case 2:
                        return VmFunction.pushBoolean(args, layer.canWalkAt(VmFunction.toInt(args, 0), VmFunction.toInt(args, 1)));
                    case 3: {
                        Object o = VmFunction.toObject(args, 0);
                        String blockKey = null;
                        // A key of any other type leaves blockKey null, and that null is still
                        // passed to canPlaceAt.
                        if (o instanceof ScriptObject) {
                            blockKey = TableConverter.getString((ScriptObject) o, "guid");
                        } else if (o instanceof String) {
                            blockKey = (String) o;
                        }
                        return VmFunction.pushBoolean(args, layer.canPlaceAt(blockKey, VmFunction.toInt(args, 1), VmFunction.toInt(args, 2)));
                    }
                    default:
                        return VmFunction.pushNull(args);
                }
            }
            case 28: {  // getMovedXY
                MapView grid = (MapView) this.getNativeInstance();
                // Pushes offset[0] and then offset[1], so the script receives two results in that
                // order.
                int[] offset = grid.getOffset();
                VmFunction.pushInt(args, offset[0]);
                VmFunction.pushInt(args, offset[1]);
                return 2;
            }
            case 29: {  // canMoveLeft
                MapView grid = (MapView) this.getNativeInstance();
                // The canMove cases take a string key and an int, and their argument count is not
                // checked.
                return VmFunction.pushBoolean(args, grid.canMoveLeft(VmFunction.toStringArg(args, 0), VmFunction.toInt(args, 1)));
            }
            case 30: {  // canMoveRight
                MapView grid = (MapView) this.getNativeInstance();
                return VmFunction.pushBoolean(args, grid.canMoveRight(VmFunction.toStringArg(args, 0), VmFunction.toInt(args, 1)));
            }
            case 31: {  // canMoveUpper
                MapView grid = (MapView) this.getNativeInstance();
                return VmFunction.pushBoolean(args, grid.canMoveUp(VmFunction.toStringArg(args, 0), VmFunction.toInt(args, 1)));
            }
            case 32: {  // canMoveNeither
                MapView grid = (MapView) this.getNativeInstance();
                // The script name canMoveNeither is routed to MapView.canMoveDown.
                return VmFunction.pushBoolean(args, grid.canMoveDown(VmFunction.toStringArg(args, 0), VmFunction.toInt(args, 1)));
            }
            case 33: {  // getCellIndex
                MapView grid = (MapView) this.getNativeInstance();
                // Extracts the key the same way as checkMovableXY: a table's "guid" field or a
                // plain string.
                Object o = VmFunction.toObject(args, 0);
                String cellKey = null;
                if (o instanceof ScriptObject) {
                    cellKey = TableConverter.getString((ScriptObject) o, "guid");
                } else if (o instanceof String){
                    cellKey = (String) o;
                }
                // Without a usable key, the call returns nil instead of querying the grid.
                if (cellKey == null) {
                    return VmFunction.pushNull(args);
                }
                // Pushes the result of getCells with pushIntArrays, whereas getCellRowColumn uses
                // pushIntArray for a single array.
                return VmFunction.pushIntArrays(args, grid.getCells(cellKey));
            }
            case 34: {  // getCellRowColumn
                MapView grid = (MapView) this.getNativeInstance();
                Object o = VmFunction.toObject(args, 0);
                String cellKey = null;
                if (o instanceof ScriptObject) {
                    cellKey = TableConverter.getString((ScriptObject) o, "guid");
                } else if (o instanceof String){
                    cellKey = (String) o;
                }
                // Unlike getCellIndex, a null key is passed on to getCellIndices.
                return VmFunction.pushIntArray(args, grid.getCellIndices(cellKey));
            }
        }
    }
}
