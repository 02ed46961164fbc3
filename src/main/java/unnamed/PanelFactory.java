package unnamed;

/**
 * gui.newXWin: a window showing a view tree built from a UI resource file (BoundView). Its table is
 * the window names plus loadResource, getViewFactory, setView and getView. setView takes a view, or
 * the name of a layout file of the loaded resources (its top view), and makes the view's own
 * script handle, which getView returns; the view's handlers (OnClick, OnKey, ...) are read from
 * that handle.
 */
public final class PanelFactory extends DisplayableBinding {

    private static final String[] functionNames;

    static {
        String[] viewFunctions = {"loadResource", "getViewFactory", "setView", "getView"};
        functionNames = withMethodNames(viewFunctions);
    }

    public static ScriptObject createPanel(ScriptContext context, int width, int height) {
        BoundView window = new BoundView(context, context.widgets, width, height);
        ScriptObject table = createMethodTable(context, window, functionNames, new PanelFactory().getClass());
        window.setOwner(table);
        return table;
    }

    public static ScriptObject createPanel(ScriptContext context, int x, int y, int width, int height) {
        BoundView window = new BoundView(context, context.widgets, x, y, width, height);
        ScriptObject table = createMethodTable(context, window, functionNames, new PanelFactory().getClass());
        window.setOwner(table);
        return table;
    }

    public final int apply(CallFrame frame, int argCount) {
        int base = DisplayableBinding.methodNames.length;
        if (getIndex() < base) {
            return super.apply(frame, argCount);
        }
        Object instance = getNativeInstance();
        checkArgumentCount(instance instanceof BoundView);
        BoundView window = (BoundView) instance;
        switch (getIndex() - base) {
            case 0: { // loadResource(name | nil): nil loads the package's manifest
                Object name = argCount > 0 ? toObject(frame, 0) : null;
                return pushBoolean(frame, window.loadResource((String) name));
            }
            case 1: // getViewFactory()
                return pushValue(frame, window.wrapper);
            case 2: { // setView(view | layout file): a layout file names a top view of the loaded resources
                require(argCount == 1, "setView requires: view || layout file");
                Object arg = toObject(frame, 0);
                if (arg instanceof String) {
                    require(window.loaded != null, "no UI resource loaded");
                    UiView view = window.loaded.findKsp((String) arg);
                    require(view != null, "no layout: " + arg);
                    return pushBoolean(frame, window.setView(view));
                }
                Object binder = toScriptObject(frame, 0).get("__native_instance");
                require(binder instanceof WidgetBinder, "the argument has to be a View");
                return pushBoolean(frame, window.setView(((WidgetBinder) binder).host));
            }
            case 3: // getView()
                return pushValue(frame, window.nativeObject);
            default:
                return 0;
        }
    }
}
