/*
 * Pairs a script table with the callback used to invoke its handlers; env is not stored.
 */
package unnamed;

public final class ScriptBinding {
    public ScriptObject table;
    public ScriptCallback runner;

    public ScriptBinding(ScriptContext env, ScriptObject table, ScriptCallback runner) {
        this.table = table;
        this.runner = runner;
    }
}
