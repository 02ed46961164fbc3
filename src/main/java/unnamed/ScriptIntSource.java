/*
 * Supplies an x and a y coordinate by calling one of two script closures with the frame's current
 * argument. Each call holds the lock of frame.stack.runtime, so it runs in turn with other code
 * locking that runtime.
 */
package unnamed;

final class ScriptIntSource implements Positioned {
    private final CallFrame frame;
    private final ScriptContext invoker;
    private final Closure firstFunction, secondFunction;

    ScriptIntSource(CallFrame frame, ScriptContext script, Closure first, Closure second) {
        this.frame = frame; invoker = script;
        firstFunction = first;
        secondFunction = second;
    }

    public final int getX() {
        final Object[] args = { frame.getArg() };
        synchronized (frame.stack.runtime) {
            final Object[] results = invoker.call(firstFunction, args);
            // Only a Double at index 1 of the results counts, truncated toward zero: 3.9 gives 3
            // and -2.5 gives -2; a shorter array or any other type gives 0.
            return (results.length > 1 && results[1] != null && results[1] instanceof Double)?
                ((Double)results[1]).intValue() : 0;
        }
    }
    public final int getY() {
        final Object[] args = { frame.getArg() };
        synchronized (frame.stack.runtime) {
            final Object[] results = invoker.call(secondFunction, args);
            return (results.length > 1 && results[1] != null && results[1] instanceof Double)?
                ((Double)results[1]).intValue() : 0;
        }
    }
}
