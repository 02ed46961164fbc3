package unnamed;

/**
 * The constructor sets the context, value and callback; pointer and args start null.
 */
public final class BindingInfo {
    public ScriptContext context;
    public ScriptObject value;
    public ScriptCallback descriptor;
    public Marker pointer;
    public Object[] args;

    public BindingInfo(ScriptContext context, ScriptObject value, ScriptCallback descriptor) {
        this.context = context;
        this.value = value;
        this.descriptor = descriptor;
    }
}
