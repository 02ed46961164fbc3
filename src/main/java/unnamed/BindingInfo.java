package unnamed;

/**
 * The constructor sets the context, table and callback; pointer and args start null.
 */
public final class BindingInfo {
    public ScriptContext context;
    public ScriptObject table;
    public ScriptCallback callback;
    public Marker pointer;
    public Object[] args;

    public BindingInfo(ScriptContext context, ScriptObject table, ScriptCallback callback) {
        this.context = context;
        this.table = table;
        this.callback = callback;
    }
}
