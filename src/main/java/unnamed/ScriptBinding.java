package unnamed;

/**
 * Holds a script table and the callback used to invoke its handlers.
 */
public final class ScriptBinding {
    public ScriptObject table;
    public ScriptCallback runner;

    public ScriptBinding(ScriptContext env, ScriptObject scope, ScriptCallback function) {
        this.table = scope;
        this.runner = function;
    }
}
