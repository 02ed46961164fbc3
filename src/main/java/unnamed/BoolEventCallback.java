/*
 * Filter check that runs a script closure only for event 4, passing the event number while holding
 * the runtime's lock. It returns the closure's result when that is a Boolean, and false otherwise
 * and for every other event.
 */
package unnamed;

final class BoolEventCallback implements FilterCheck {
    private final CallFrame context;
    private final Closure target;

    BoolEventCallback(CallFrame context, Closure target) {
        this.context = context;
        this.target = target;
    }

    public final boolean test(Item item, int event) {
        if (event == 4) {
            Object result;

            synchronized (this.context.stack.runtime) {
                result = this.context.stack.runtime
                        .call(this.target, ScriptContext.fromLong(event), null, null);
            }

            if (!(result instanceof Boolean)) {
                return false;
            } else {
                return (Boolean) result;
            }
        } else {
            return false;
        }
    }
}
