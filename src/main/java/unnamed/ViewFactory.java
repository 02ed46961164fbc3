package unnamed;

/**
 * Script methods are selected by their position in METHOD_NAMES: 0 is "newView", 1 is
 * "newViewGroup".
 */
public final class ViewFactory extends VmFunction {
    private static String METHOD_NAMES[] = {
        "newView", "newViewGroup"
    };

    public static ScriptObject create(ScriptContext scriptcontext, StyleRegistry classtoken)
    {
        return VmFunction.createMethodTable(scriptcontext, classtoken, METHOD_NAMES, (new ViewFactory()).getClass());
    }

    /**
     * The native instance must be a StyleRegistry. The two integer arguments go into a Size model.
     * newView builds a CustomView2 and newViewGroup a CustomView, each returned as a handle. Any
     * other index returns 0.
     */
    public final int apply(CallFrame calllocals, int i)
    {
        Object obj = getNativeInstance();
        checkArgumentCount(obj instanceof StyleRegistry);
        switch(getIndex())
        {
        case 0:
            StyleRegistry classtoken = (StyleRegistry)obj;
            ExecutionStack frame = calllocals.stack;
            int j = VmFunction.toInt(calllocals, 0);
            int k = VmFunction.toInt(calllocals, 1);
            UiView uiview = new CustomView2(classtoken);
            uiview.setModel(new Size(j, k));
            return VmFunction.pushValue(calllocals, ViewMethodBridge.createHandle(frame.runtime, uiview));

        case 1:
            StyleRegistry classtoken1 = (StyleRegistry)obj;
            ExecutionStack frame1 = calllocals.stack;
            int l = VmFunction.toInt(calllocals, 0);
            int i1 = VmFunction.toInt(calllocals, 1);
            UiView uiview1 = new CustomView(classtoken1);
            uiview1.setModel(new Size(l, i1));
            return VmFunction.pushValue(calllocals, ViewMethodBridge.createHandle(frame1.runtime, uiview1));

        default:
            return 0;
        }
    }
}
