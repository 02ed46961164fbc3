package unnamed;

final class ActionForwarder implements ResultCallback
{
    private final Command2 source;
    private final CallFrame owner;
    private final Closure handler;
    private final ScriptObject context;

    ActionForwarder(final Command2 origin, final CallFrame current, final Closure target, final ScriptObject args)
    {
        this.source = origin;
        this.owner = current;
        this.handler = target;
        this.context = args;
    }

    public final void onResult(final MenuItemHolder result)
    {
        // Only a result holding this exact command object (identity, not equals) triggers the
        // handler, and dispatch runs under the dispatcher's lock.
        if (result.isPresent() && result.item == source)
        {
            synchronized (owner.scriptContext.dispatcher)
            {
                owner.scriptContext.dispatcher.dispatch(handler, context, null, null);
            }
        }
    }
}
