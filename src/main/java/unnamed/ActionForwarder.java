package unnamed;

final class ActionForwarder implements ResultCallback
{
    private final SoftKeyCommand source;
    private final CallFrame owner;
    private final Closure handler;
    private final ScriptObject context;

    ActionForwarder(final SoftKeyCommand origin, final CallFrame current, final Closure target, final ScriptObject args)
    {
        this.source = origin;
        this.owner = current;
        this.handler = target;
        this.context = args;
    }

    public final void onResult(final MenuItemHolder result)
    {
        // Only a result holding this exact command object (identity, not equals) triggers the
        // handler, and the call runs under the runtime's lock.
        if (result.isPressed() && result.item == source)
        {
            synchronized (owner.stack.runtime)
            {
                owner.stack.runtime.call(handler, context, null, null);
            }
        }
    }
}
