/*
 * Gives scripts a path finder over a byte grid. create wraps the map in a GridPathFinder. search
 * runs from a start cell to a target cell and pushes whether a path was found. getResult hands
 * back that path, and allocatePath sets a depth on the finder.
 */
package unnamed;

/**
 * The path finder object sys.createPathFinder returns, over a GridPathFinder.
 */
public final class PathFinder extends VmFunction {

    private static final String[] methodNames = {
        "search",         // 0
        "getResult",      // 1
        "allocatePath",   // 2
    };

    public static ScriptObject create(ScriptContext context, byte[][] map) {
        return createMethodTable(context, new GridPathFinder(map), methodNames, new PathFinder().getClass());
    }

    public final int apply(CallFrame frame, int argCount) {
        GridPathFinder finder = (GridPathFinder) getNativeInstance();
        switch (getIndex()) {
            case 0:
                require(argCount == 4, "search requires: startX, startY, targetX, targetY");
                return pushBoolean(frame, finder.search(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3)));
            case 1: {
                // Direction codes 1-4 of the last path found, or nil.
                byte[] path = finder.getResult();
                // When no path is available, the script receives nil rather than an empty byte
                // array.
                if (path == null) {
                    return pushNull(frame);
                }
                return pushByteArray(frame, path);
            }
            case 2:
                require(argCount == 1, "allocatePath requires: depth");
                finder.allocatePath(toInt(frame, 0));
                return 0;
            default:
                return 0;
        }
    }
}
