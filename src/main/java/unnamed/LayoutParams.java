/*
 * Exposes sizes to scripts. One method table serves two roles. The LayoutParam module adds the
 * FILL_PARENT and WRAP_CONTENT constants, and its create call builds a new Size. The per-Size
 * objects use the same getters and setters to read and write that Size's fields.
 */
package unnamed;

/**
 * The LayoutParam module and its Size objects. FILL_PARENT (-1) and WRAP_CONTENT (-2) are the
 * sizes views treat specially.
 */
public final class LayoutParams extends VmFunction {

    private static final String[] methodNames = {
        "create",      // 0
        "getWidth",    // 1
        "getHeight",   // 2
        "setWidth",    // 3
        "setHeight",   // 4
    };

    public static ScriptObject createLayoutParams(ScriptContext context) {
        ScriptObject table = createMethodTable(context, "LayoutParam", methodNames, new LayoutParams().getClass());
        table.put("FILL_PARENT", ScriptContext.fromLong(-1));
        table.put("WRAP_CONTENT", ScriptContext.fromLong(-2));
        return table;
    }

    public static ScriptObject wrapNative(ScriptContext context, Size size) {
        return createMethodTable(context, size, methodNames, new LayoutParams().getClass());
    }

    /**
     * Index 0 is create, which needs no Size behind the table, so it is handled before the
     * instance check that every other index needs.
     */
    public final int apply(CallFrame frame, int argCount) {
        if (getIndex() == 0) {
            require(argCount == 2, "create requires: width, height");
            // Example: create(100, WRAP_CONTENT) yields a Size of width 100 and height -2, wrapped
            // in its own table.
            return pushValue(frame, wrapNative(context, new Size(toInt(frame, 0), toInt(frame, 1))));
        }
        Object instance = getNativeInstance();
        checkArgumentCount(instance instanceof Size);
        Size size = (Size) instance;
        switch (getIndex()) {
            case 1:
                return pushInt(frame, size.width);
            case 2:
                return pushInt(frame, size.height);
            case 3:
                // Setters take exactly one argument and push no result.
                require(argCount == 1, "Number of Arguments Error.");
                size.width = toInt(frame, 0);
                return 0;
            case 4:
                require(argCount == 1, "Number of Arguments Error.");
                size.height = toInt(frame, 0);
                return 0;
            default:
                return 0;
        }
    }
}
