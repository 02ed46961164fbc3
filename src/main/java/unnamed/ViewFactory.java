package unnamed;

/**
 * Script methods are selected by their position in METHOD_NAMES: 0 is "newView", 1 is
 * "newViewGroup".
 */
public final class ViewFactory extends VmFunction {
    private static String METHOD_NAMES[] = {
        "newView", "newViewGroup"
    };

    public static ScriptObject create(ScriptContext context, StyleRegistry registry)
    {
        return VmFunction.createMethodTable(context, registry, METHOD_NAMES, (new ViewFactory()).getClass());
    }

    /**
     * The native instance must be a StyleRegistry. The two integer arguments go into a Size model.
     * newView builds a CustomLeafView and newViewGroup a CustomView, each returned as a handle. Any
     * other index returns 0.
     */
    public final int apply(CallFrame callFrame, int argumentCount)
    {
        Object obj = getNativeInstance();
        checkArgumentCount(obj instanceof StyleRegistry);
        switch(getIndex())
        {
        case 0:
            StyleRegistry registry = (StyleRegistry)obj;
            ExecutionStack stack = callFrame.stack;
            int width = VmFunction.toInt(callFrame, 0);
            int height = VmFunction.toInt(callFrame, 1);
            UiView view = new CustomLeafView(registry);
            view.setModel(new Size(width, height));
            return VmFunction.pushValue(callFrame, ViewMethodBridge.createHandle(stack.runtime, view));

        case 1:
            StyleRegistry groupRegistry = (StyleRegistry)obj;
            ExecutionStack groupStack = callFrame.stack;
            int groupWidth = VmFunction.toInt(callFrame, 0);
            int groupHeight = VmFunction.toInt(callFrame, 1);
            UiView group = new CustomView(groupRegistry);
            group.setModel(new Size(groupWidth, groupHeight));
            return VmFunction.pushValue(callFrame, ViewMethodBridge.createHandle(groupStack.runtime, group));

        default:
            return 0;
        }
    }
}
