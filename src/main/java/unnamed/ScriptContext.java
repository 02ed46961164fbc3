package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * The state of one script VM: its globals, its execution stack, and the host objects the
 * bindings reach through it. Callers lock it around every call into the scripts.
 */
public final class ScriptContext {
    public ScriptObject globals;
    public ExecutionStack stack;

    // Current Graphics during paint callbacks, and the graphics table handed to paint handlers.
    public ValueBox currentGraphics;
    public ScriptObject graphicsTable;

    public ResourceLoader resources;
    public ScriptActivity activity;
    public DialogBuilder dialogs;
    public WidgetManager widgets;
    public ValueLookup valueLookup;

    private static final Double[] SMALL = new Double[256];

    static {
        for (int i = 0; i < SMALL.length; i++) {
            SMALL[i] = new Double(i - 128);
        }
    }

    public ScriptContext() {
        globals = new TableValue();
        stack = new ExecutionStack(this, globals);
        currentGraphics = new ValueBox();
        graphicsTable = GraphicsFunctions.create(this, currentGraphics);
    }

    public final void setResourcePack(ResourceLoader resources) {
        this.resources = resources;
    }

    public final void setHost(ScriptActivity activity) {
        this.activity = activity;
    }

    public final void setActivity(ScriptActivity activity) {
        this.activity = activity;
    }

    public final void setRenderer(DialogBuilder dialogs) {
        this.dialogs = dialogs;
    }

    public final void setConnector(WidgetManager widgets) {
        this.widgets = widgets;
    }

    public final void setValueLookup(ValueLookup valueLookup) {
        this.valueLookup = valueLookup;
    }

    public final ScriptObject getGlobals() {
        return globals;
    }

    public final ResourceLoader getResourceLoader() {
        return resources;
    }

    public final InputStream openStream(String name) {
        return resources.openStream(name);
    }

    /**
     * Calls fn with three arguments; errors propagate to the caller.
     *
     * @return the first result, or null
     */
    public final Object call(Object fn, Object a1, Object a2, Object a3) {
        Object[] r = Interpreter.call(stack, fn, new Object[] { a1, a2, a3 }, false);
        return r.length > 0 ? r[0] : null;
    }

    /**
     * Protected call: returns {TRUE, results...}, or {FALSE, message, trace} when the call fails.
     * args may be null.
     */
    public final Object[] call(Object fn, Object[] args) {
        return Interpreter.call(stack, fn, args == null ? new Object[0] : args, true);
    }

    public final void startAsync(Hashtable task) {
        activity.dispatchCommand("asynCall", task);
    }

    public final void enqueueHttpRequest(Hashtable task) {
        activity.dispatchCommand("httptask", task);
    }

    public final void exit() {
        activity.dispatchCommand("exit", null);
    }

    public final void setParentTask(String name, Hashtable params) {
        Hashtable t = new Hashtable();
        t.put("parentIntent", name);
        t.put("parentParam", params);
        activity.dispatchCommand("setParentTask", t);
    }

    public final void fillParams(Hashtable params) {
        activity.dispatchCommand("getParentTask", params);
    }

    public final void setHandler(String url, MessageFilter handler) {
        Hashtable t = new Hashtable();
        t.put("eventURL", url);
        t.put("eventHandler", handler);
        activity.dispatchCommand("addEventListener", t);
    }

    public final void removeListener(String url) {
        Hashtable t = new Hashtable();
        t.put("eventURL", url);
        activity.dispatchCommand("removeEventListener", t);
    }

    public final Object getParam(String key) {
        return valueLookup.getAttribute(key);
    }

    public final void close() {
        globals = null;
        stack = null;
        graphicsTable = null;
        resources = null;
        activity = null;
        dialogs = null;
        widgets = null;
        valueLookup = null;
    }

    // A script number for an integer value (numbers and positional keys alike).
    public static Double fromLong(long v) {
        if (v >= -128 && v < 128) {
            return SMALL[(int) v + 128];
        }
        return new Double(v);
    }

    public static Double fromDouble(double v) {
        return new Double(v);
    }

    public static Boolean fromBoolean(boolean v) {
        return v ? Boolean.TRUE : Boolean.FALSE;
    }

    // The numeric value of a number or numeric string, else NaN.
    public static double toDouble(Object o) {
        Double d = Interpreter.toNumber(o);
        return d == null ? Double.NaN : d.doubleValue();
    }
}
