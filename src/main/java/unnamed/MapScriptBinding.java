package unnamed;

/**
 * Exposes a MapView to scripts under the inherited displayable names plus the map names below.
 */
public final class MapScriptBinding extends DisplayableBinding {
    private static final String[] functionNames;

    static {
        String[] mapFunctions = {"loadMap", "getLevelName", "moveTo", "setMoveSpeed", "getColumn", 
                "getRow", "getMovableWidth", "getMovableHeight", "checkMovable", "triggerEvent", 
                "updateCollisionObject", "checkMovableXY", "getMovedXY", "canMoveLeft", "canMoveRight", 
                "canMoveUpper", "canMoveNeither", "getCellIndex", "getCellRowColumn"};
        // Inherited names come first, so each map name's index is the inherited count plus its
        // position in mapFunctions.
        functionNames = new String[DisplayableBinding.methodNames.length + mapFunctions.length];
        System.arraycopy(DisplayableBinding.methodNames, 0, functionNames, 0, DisplayableBinding.methodNames.length);
        System.arraycopy(mapFunctions, 0, functionNames, DisplayableBinding.methodNames.length, mapFunctions.length);
    }

    public static ScriptObject createItem(ScriptContext context, int width, int height, int startX, int startY) {
        Layer2 layer = new MapView(context, context.display, width, height, startX, startY);
        // The method table is built over the combined names, and the layer keeps the wrapper as
        // its owner.
        ScriptObject wrapper = NativeBinder.createMethodTable(context, layer, functionNames, new MapScriptBinding().getClass());
        layer.setOwner(wrapper);
        return wrapper;
    }

    public static ScriptObject createItem(ScriptContext context, int width, int height) {
        Layer2 layer = new MapView(context, context.display, width, height);
        ScriptObject wrapper = NativeBinder.createMethodTable(context, layer, functionNames, new MapScriptBinding().getClass());
        layer.setOwner(wrapper);
        return wrapper;
    }

    /**
     * Returns the number of values pushed for the script: 0 where nothing is pushed, 2 where two
     * ints are pushed.
     */
    public final int apply(CallArgs args, int count) {
        MapView layer;
        int x;
        // Cases 16 to 34 are the 19 appended names in order, which lines up only while the
        // inherited list has 16 entries. Any other index goes to the parent.
        switch (this.getIndex()) {
            default:
                return super.apply(args, count);
            case 16: {  // loadMap
                layer = (MapView) this.getNativeInstance();
                // Pushes the tile bounds of the named layer, loaded through the script context's
                // loader.
                NativeBinder.require(count == 1, "Number of Arguments Error.");
                String layerName = NativeBinder.getString(args, 0);
                return NativeBinder.push(args, layer.getTileBounds(args.context.loader, layerName));
            }
            case 17: {  // getLevelName
                layer = (MapView) this.getNativeInstance();
                return NativeBinder.push(args, (Object) layer.getFirstLayerName());
            }
            case 18: {  // moveTo
                layer = (MapView) this.getNativeInstance();
                NativeBinder.require(count == 2, "Number of Arguments Error.");
                x = NativeBinder.getInt(args, 0);
                int scroll = NativeBinder.getInt(args, 1);
                layer.setScroll(x, scroll);
                return 0;
            }
            case 19: {  // setMoveSpeed
                layer = (MapView) this.getNativeInstance();
                NativeBinder.require(count == 2, "Number of Arguments Error.");
                x = NativeBinder.getInt(args, 0);
                int offset = NativeBinder.getInt(args, 1);
                layer.setOffset(x, offset);
                return 0;
            }
            case 20: {  // getColumn
                layer = (MapView) this.getNativeInstance();
                return NativeBinder.pushInt(args, layer.getTileWidth());
            }
            case 21: {  // getRow
                layer = (MapView) this.getNativeInstance();
                return NativeBinder.pushInt(args, layer.getTileHeight());
            }
            case 22: {  // getMovableWidth
                layer = (MapView) this.getNativeInstance();
                return NativeBinder.pushInt(args, layer.getTileCountX());
            }
            case 23: {  // getMovableHeight
                layer = (MapView) this.getNativeInstance();
                return NativeBinder.pushInt(args, layer.getTileCountY());
            }
            case 24: {  // checkMovable
                layer = (MapView) this.getNativeInstance();
                // One int or two ints go to isBlocked. Any other argument count pushes false
                // rather than nil.
                switch (count) {
                    case 1:
                        return NativeBinder.push(args, layer.isBlocked(NativeBinder.getInt(args, 0)));
                    case 2:
                        return NativeBinder.push(args, layer.isBlocked(NativeBinder.getInt(args, 0), NativeBinder.getInt(args, 1)));
                    default:
                        return NativeBinder.push(args, false);
                }
            }
            case 25: {  // triggerEvent
                layer = (MapView) this.getNativeInstance();
                // Same argument split as above for hasEvent, but other counts push nil.
                switch (count) {
                    case 1:
                        return NativeBinder.push(args, layer.hasEvent(NativeBinder.getInt(args, 0)));
                    case 2:
                        return NativeBinder.push(args, layer.hasEvent(NativeBinder.getInt(args, 0), NativeBinder.getInt(args, 1)));
                    default:
                        return NativeBinder.pushNil(args);
                }
            }
            case 26: {  // updateCollisionObject
                layer = (MapView) this.getNativeInstance();
                layer.readCollision(NativeBinder.getImage(args, 0));
                return 0;
            }
            case 27: {  // checkMovableXY
                layer = (MapView) this.getNativeInstance();
                // Two ints go to canWalkAt. With three, the first argument is either a table read
                // through its "guid" field or a string key. Any other type gives a null key.
                switch (count) {
                    case 2:
                        return NativeBinder.push(args, layer.canWalkAt(NativeBinder.getInt(args, 0), NativeBinder.getInt(args, 1)));
                    case 3: {
                        Object o = NativeBinder.getObject(args, 0);
                        String blockKey = null;
                        if (o instanceof ScriptObject) {
                            blockKey = TableConverter.getString((ScriptObject) o, "guid");
                        } else if (o instanceof String) {
                            blockKey = (String) o;
                        }
                        return NativeBinder.push(args, layer.canPlaceAt(blockKey, NativeBinder.getInt(args, 1), NativeBinder.getInt(args, 2)));
                    }
                    default:
                        return NativeBinder.pushNil(args);
                }
            }
            case 28: {  // getMovedXY
                MapView grid = (MapView) this.getNativeInstance();
                // Both offset components are pushed, so the script receives two results.
                int[] offset = grid.getOffset();
                NativeBinder.pushInt(args, offset[0]);
                NativeBinder.pushInt(args, offset[1]);
                return 2;
            }
            case 29: {  // canMoveLeft
                MapView grid = (MapView) this.getNativeInstance();
                // Cases 29 to 32 each take a string and an int and push the boolean result of the
                // MapView call.
                return NativeBinder.push(args, grid.setTileType(NativeBinder.getString(args, 0), NativeBinder.getInt(args, 1)));
            }
            case 30: {  // canMoveRight
                MapView grid = (MapView) this.getNativeInstance();
                return NativeBinder.push(args, grid.setTileFlag(NativeBinder.getString(args, 0), NativeBinder.getInt(args, 1)));
            }
            case 31: {  // canMoveUpper
                MapView grid = (MapView) this.getNativeInstance();
                return NativeBinder.push(args, grid.clearTileFlag(NativeBinder.getString(args, 0), NativeBinder.getInt(args, 1)));
            }
            case 32: {  // canMoveNeither
                MapView grid = (MapView) this.getNativeInstance();
                return NativeBinder.push(args, grid.hasTileFlag(NativeBinder.getString(args, 0), NativeBinder.getInt(args, 1)));
            }
            case 33: {  // getCellIndex
                MapView grid = (MapView) this.getNativeInstance();
                Object o = NativeBinder.getObject(args, 0);
                String cellKey = null;
                if (o instanceof ScriptObject) {
                    cellKey = TableConverter.getString((ScriptObject) o, "guid");
                } else if (o instanceof String){
                    cellKey = (String) o;
                }
                // A key that is neither a table nor a string yields nil without touching the map.
                if (cellKey == null) {
                    return NativeBinder.pushNil(args);
                }
                return NativeBinder.push(args, grid.getTileGrid(cellKey));
            }
            case 34: {  // getCellRowColumn
                MapView grid = (MapView) this.getNativeInstance();
                Object o = NativeBinder.getObject(args, 0);
                String cellKey = null;
                if (o instanceof ScriptObject) {
                    cellKey = TableConverter.getString((ScriptObject) o, "guid");
                } else if (o instanceof String){
                    cellKey = (String) o;
                }
                // Unlike getCellIndex, a null key is passed on to collision.
                return NativeBinder.push(args, grid.collision(cellKey));
            }
        }
    }
}
