/*
 * Timer task that, when run, calls a stored closure with no arguments through a script context
 * while holding that context's lock; a null closure makes it do nothing.
 */
package unnamed;

import java.util.TimerTask;

final class DispatchTask
        extends TimerTask {

    ScriptObject source;

    Closure payload;
    ScriptContext dispatcher;

    public DispatchTask(TaskScheduler scheduler, ScriptContext dispatcher, ScriptObject source, Closure payload) {
        this.dispatcher = dispatcher;
        this.source = source;
        this.payload = payload;
    }

    public final void run() {
        if (payload != null) {
            synchronized (dispatcher) {
                try {
                    // Anything thrown is swallowed, so a failing closure never escapes run.
                    dispatcher.call(payload, (Object[]) null);
                }
                catch (Throwable th) {}
            }
        }
    }
}
