package unnamed;

/**
 * Bundles a script context, its table and its callback. keyEvent and arguments start null.
 */
public final class KeyHandlerBinding {
   public ScriptContext owner;
   public ScriptObject table;
   public ScriptCallback callback;
   public Point keyEvent;
   public Object[] arguments;

   public KeyHandlerBinding(ScriptContext owner, ScriptObject table, ScriptCallback callback) {
      this.owner = owner;
      this.table = table;
      this.callback = callback;
   }
}
