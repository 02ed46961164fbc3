/*
 * Connects an Item to a script model. bind must run before test, since test reads the model field;
 * bind installs a KeyEventDispatcher as the item's handler and this object as its action listener.
 * invoke and dispatch call closures while holding the engine's monitor, so calls made through them
 * never overlap on one context; invoke returns the results and dispatch drops them.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Dispatches actions to the VM.
 */
public final class ActionBinding implements FilterCheck, ScriptCallback {
    Item owner;
    public ScriptContext engine;
    public ScriptObject model;
    public Object args[];
    Hashtable bindings;

    public ActionBinding(Item item, ScriptContext scriptcontext)
    {
        
        owner = item;
        engine = scriptcontext;
    }

    public final void bind(ScriptObject scriptobject)
    {
        model = scriptobject;
        owner.setHandler(new KeyEventDispatcher(engine, model, this));
        owner.setActionListener(this);
        // args is filled only when the item is already ready; otherwise it keeps its earlier
        // value, which is null on a new binding.
        if(owner.isReady())
        {
            args = new Object[] {
                model, engine.graphicsTable, null
            };
        }
    }

    public final Object[] invoke(Closure closure, Object callArgs[])
    {
        Object results[] = null;
        if(closure != null)
        {
            synchronized(engine)
            {
                // A null closure skips the call and returns null.
                results = callArgs != null ? engine.call(closure, callArgs) : engine.call(closure, (Object[]) null);
            }
        }
        return results;
    }

    public final void dispatch(Closure closure, Object callArgs[])
    {
        if(closure != null)
            synchronized(engine)
            {
                engine.call(closure, callArgs);
            }
    }

    /**
     * Returns true only when the model has an "onAction" closure, after calling it with the model
     * and the event. A non-closure "onAction" value throws ClassCastException.
     */
    public final boolean test(Item item, int event)
    {
        Closure closure;
        boolean handled;
        if((closure = (Closure)model.get("onAction")) != null)
        {
            Object callArgs[] = {
                model, ScriptContext.fromLong(event)
            };
            invoke(closure, callArgs);
            handled = true;
        } 
        else
        {
            handled = false;
        }
        return handled;
    }
}
