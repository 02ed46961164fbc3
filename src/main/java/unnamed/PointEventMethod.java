/*
 * Exposes a Marker's drag, press and release flags and its coordinates to scripts as five named
 * methods. create registers the names, and apply pushes the chosen value onto the call frame.
 */
package unnamed;

public final class PointEventMethod extends VmFunction {

    /**
     * An entry's position here is the index apply switches on, so reordering the array changes
     * which value a name returns.
     */
    private static final String[] methodNames = new String[]{
        "isDragged",
        "isPressed",
        "isReleased",
        "getX",
        "getY"
    };

    public static ScriptObject create(ScriptContext context, Marker marker) {
        return VmFunction.createMethodTable(context, marker, methodNames, new PointEventMethod().getClass());
    }

    public final int apply(CallFrame frame, int argCount) {
        Marker eventData = (Marker) getNativeInstance();
        // The native instance must be a Marker, checked before any field is read.
        VmFunction.require(eventData instanceof Marker, "class cast error, instance is not a PointEvent");

        switch(getIndex()) {
            case 0:
                return VmFunction.pushBoolean(frame, eventData.isDragged());
            case 1:
                return VmFunction.pushBoolean(frame, eventData.isPressed());
            case 2:
                return VmFunction.pushBoolean(frame, eventData.isReleased());
            case 3:
                return VmFunction.pushInt(frame, eventData.x);
            case 4:
                return VmFunction.pushInt(frame, eventData.y);
            // An index outside the table pushes nothing and returns 0.
            default:
                return 0;
        }
    }
}
