package unnamed;

/**
 * Key listener that hands the event to a script function; a true result consumes it.
 */
public final class FunctionCallback implements Predicate {
    private final CallFrame frame;
    private final Closure fn;

    public FunctionCallback(CallFrame frame, Closure fn) {
        this.frame = frame;
        this.fn = fn;
    }

    public final boolean test(Point ev) {
        ScriptContext runtime = frame.stack.runtime;
        Object result;
        synchronized (runtime) {
            result = runtime.call(fn, KeyFunctions.create(runtime, ev), null, null);
        }
        return result instanceof Boolean && ((Boolean) result).booleanValue();
    }
}
