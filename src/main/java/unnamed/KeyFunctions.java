package unnamed;

/**
 * The KeyEvent object: x is the key code, y the game action, kind 0 a press and 1 a release. The
 * Point is shared and overwritten per event, so every call reads it afresh.
 */
public final class KeyFunctions extends VmFunction {

    private static final String[] methodNames = {
        "isPressed",       // 0
        "isReleased",      // 1
        "getKeyCode",      // 2
        "getGameAction",   // 3
    };

    public static ScriptObject create(ScriptContext context, Point event) {
        return createMethodTable(context, event, methodNames, new KeyFunctions().getClass());
    }

    public final int apply(CallFrame frame, int argCount) {
        Point event = (Point) getNativeInstance();
        switch (getIndex()) {
            case 0:
                return pushBoolean(frame, event.isPressed());
            case 1:
                return pushBoolean(frame, event.isReleased());
            case 2:
                return pushInt(frame, event.keyCode);
            case 3:
                return pushInt(frame, event.gameAction);
            default:
                return 0;
        }
    }
}
