/*
 * Exposes a Java Enumeration to scripts as a method table with hasMore and next, dispatched by
 * index in apply. create wraps the enumeration, binder and context in an ElementCursor that apply
 * reads back as the native instance, then attaches the table to the binder. next caches each
 * element's script handle in the binder, so an element seen again reuses its handle.
 */
package unnamed;

import java.util.Enumeration;

public final class EnumerationBridge extends VmFunction {
    private static String[] methodNames = new String[]{"hasMore", "next"};

    public static ScriptObject create(ScriptContext globalContext, Enumeration elements, WidgetBinder wrapper) {
        ScriptObject methodTable = createMethodTable(globalContext,
                new ElementCursor(globalContext, elements, wrapper), methodNames,
                new EnumerationBridge().getClass());
        wrapper.attach(methodTable);
        return methodTable;
    }

    @Override
    public final int apply(CallFrame frame, int argCount) {
        Object instance;
        checkArgumentCount((instance = this.getNativeInstance()) instanceof ElementCursor);
        switch (this.getIndex()) {
            case 0:
                return pushBoolean(frame, ((ElementCursor) instance).elements.hasMoreElements());
            case 1:
                ElementCursor cursor = (ElementCursor) instance;
                Object item = cursor.elements.nextElement();
                ScriptObject handle;
                // An element with no bound handle is cast to UiView, so next expects every element
                // to be a view.
                if ((handle = cursor.binder.lookup(item)) == null) {
                    handle = ViewMethodBridge.createHandle(cursor.context, (UiView) item);
                    cursor.binder.bind(item, handle);
                }

                return pushValue(frame, handle);
            default:
                return 0;
        }
    }
}
