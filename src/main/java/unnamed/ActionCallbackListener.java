/*
 * Forwards a message to a script closure. accept turns the message's first element, a Hashtable,
 * into a script table and calls the closure with the event name and that table under the engine's
 * lock.
 */
package unnamed;

import java.util.Hashtable;

/*internal*/ final class ActionCallbackListener implements MessageFilter {

    private ScriptContext engine;
    private Closure callback;

    public ActionCallbackListener(ScriptContext scriptcontext, Closure closure)
    {
        engine = scriptcontext;
        callback = closure;
    }

    public final boolean accept(String eventName, NamedList message)
    {
        ScriptObject scriptobject = VmFunction.toTable((Hashtable)message.firstElement());
        Object callArgs[] = {
            eventName, scriptobject
        };
        Closure closure = callback;
        if(closure != null)
        {
            synchronized(engine)
            {
                engine.call(closure, callArgs);
            }
        }
        // Returns false whether or not a callback ran.
        return false;
    }
}
