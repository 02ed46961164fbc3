package unnamed;

import java.util.Hashtable;

/**
 * Links a view to its script table: caches the wrappers made for the view's parts and installs
 * the view's script handlers (OnKey, OnTouch, OnDrag, OnClick, OnMeasure, OnDraw).
 */
public final class WidgetBinder implements ScriptCallback {
    public UiView host;
    public Hashtable bindings;
    private ScriptContext context;
    private ScriptObject self;

    public WidgetBinder(UiView host, ScriptContext context) {
        this.host = host;
        this.context = context;
    }

    public final ScriptObject lookup(Object key) {
        if (bindings == null) {
            return null;
        }
        return (ScriptObject) bindings.get(key);
    }

    public final void bind(Object key, ScriptObject value) {
        if (bindings == null) {
            bindings = new Hashtable();
        }
        bindings.put(key, value);
    }

    /**
     * Only the first call takes effect: later tables (another binder's wrapper, an iterator) do not
     * redirect the view's handlers.
     */
    public final void attach(ScriptObject table) {
        if (self != null || table == null) {
            return;
        }
        self = table;
        host.setKeyHandler(new KeyHandlerBinding(context, table, this));
        host.setTouchHandler(new BindingInfo(context, table, this));
        host.setDragHandler(new Binding(context, table, this));
        host.setActionHandler(new ClickHandler(context, table, this));
        host.setMeasureHandler(new Binding(context, table, this));
        host.drawHandler = new ExecutionContext(context, table, this);
    }

    public final Object[] invoke(Closure closure, Object[] args) {
        Object[] result = null;
        if (closure != null) {
            synchronized (context) {
                result = context.call(closure, args);
            }
        }
        return result;
    }

    public final void dispatch(Closure closure, Object[] args) {
        if (closure != null) {
            synchronized (context) {
                context.call(closure, args);
            }
        }
    }
}
