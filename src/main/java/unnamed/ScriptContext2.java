package unnamed;

/**
 * Bundles a script context, its state and its callback. message and arguments start null.
 */
public final class ScriptContext2 {
   public ScriptContext owner;
   public ScriptObject state;
   public ScriptCallback callback;
   public Point message;
   public Object[] arguments;

   public ScriptContext2(ScriptContext owner, ScriptObject state, ScriptCallback callback) {
      this.owner = owner;
      this.state = state;
      this.callback = callback;
   }
}
