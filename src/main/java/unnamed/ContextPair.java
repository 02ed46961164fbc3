package unnamed;

/**
 * A call frame and a script function kept for a later callback.
 */
public final class ContextPair {
    public CallFrame frame;
    public Closure closure;

    public ContextPair(CallFrame frame, Closure closure) {
        this.frame = frame;
        this.closure = closure;
    }
}
