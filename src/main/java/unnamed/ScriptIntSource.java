package unnamed;

/**
 * Coordinates come from script closures. getX calls the first closure and getY the second, each
 * passed the frame's current argument.
 */
final class ScriptIntSource implements Positioned {
    private final CallFrame context;
    private final ScriptContext invoker;
    private final Closure firstFunction, secondFunction;

    ScriptIntSource(CallFrame frame, ScriptContext script, Closure first, Closure second) {
        context = frame; invoker = script;
        firstFunction = first;
        secondFunction = second;
    }

    public final int getX() {
        final Object[] retval = { context.getArg() };
        // The call runs under the script context lock. Only a Double in result slot 1 is used,
        // truncated toward zero (3.9 gives 3, -3.9 gives -3). Anything else yields 0.
        synchronized (context.stack.runtime) {
            final Object[] n = invoker.call(firstFunction, retval);
            return (n.length > 1 && n[1] != null && n[1] instanceof Double)?
                ((Double)n[1]).intValue() : 0;
        }
    }
    public final int getY() {
        final Object[] retval = { context.getArg() };
        synchronized (context.stack.runtime) {
            final Object[] n = invoker.call(secondFunction, retval);
            return (n.length > 1 && n[1] != null && n[1] instanceof Double)?
                ((Double)n[1]).intValue() : 0;
        }
    }
}
