/*
 * Runs a script's onKeyEvent closure, looked up on the handlers object for each event, through the
 * dispatcher with the handlers and a wrapper of the event. test returns true when that closure
 * exists and false otherwise.
 */
package unnamed;

public final class KeyEventDispatcher implements Predicate {
    private ScriptContext context;
    private ScriptObject handlers;
    private ScriptCallback dispatcher;
    private Point pendingEvent;
    private Object[] args;

    public KeyEventDispatcher(ScriptContext context, ScriptObject handlers, ScriptCallback dispatcher) {
        this.context = context;
        this.handlers = handlers;
        this.dispatcher = dispatcher;
    }

    public final boolean test(Point event) {
        Closure handler;
        if ((handler = (Closure) handlers.get("onKeyEvent")) != null) {
            // The first event object is kept and later events are copied into it, so the args
            // array built once always sees the latest event.
            if (this.pendingEvent == null) {
                this.pendingEvent = event;
            } else {
                event.copyTo(this.pendingEvent);
            }

            if (args == null) {
                this.args = new Object[]{handlers, KeyFunctions.create(context, this.pendingEvent)};
            }

            this.dispatcher.invoke(handler, this.args);
            return true;
        } else {
            return false;
        }
    }
}
