package unnamed;

/**
 * A call frame and a script function kept for a later callback.
 */
public final class ContextPair {
    public CallFrame context;
    public Closure resources;

    public ContextPair(CallFrame context, Closure resources) {
        this.context = context;
        this.resources = resources;
    }
}
