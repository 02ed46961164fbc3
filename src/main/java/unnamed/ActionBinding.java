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

    /**
     * Posts a key dispatcher and registers this binding with the owner. args is set only when the
     * owner is already ready.
     */
    public final void bind(ScriptObject scriptobject)
    {
        model = scriptobject;
        owner.setHandler(new KeyEventDispatcher(engine, model, this));
        owner.setActionListener(this);
        if(owner.isReady())
        {
            Object aobj[] = {
                model, engine.graphicsTable, null
            };
            args = aobj;
        }
    }

    /**
     * Script calls hold the engine lock so calls from different threads do not overlap. A null
     * closure returns null. With null args the (Object, Object[]) overload is named explicitly.
     */
    public final Object[] invoke(Closure closure1, Object aobj[])
    {
        Object obj = null;
        Closure closure = closure1;
        if(closure != null)
        {
            synchronized(engine)
            {
                obj = aobj != null ? engine.call(closure, aobj) : engine.call((Object) closure, (Object[]) null);
            }
        }
        return ((Object []) (obj));
    }

    public final void dispatch(Closure closure1, Object aobj[])
    {
        Closure closure = closure1;
        if(closure != null)
            synchronized(engine)
            {
                engine.call(closure, aobj);
            }
    }

    /**
     * Returns true only when the model has an "onAction" closure, after calling it with the model
     * and the number i. A non-closure "onAction" value throws ClassCastException.
     */
    public final boolean test(Item item, int i)
    {
        Closure closure;
        boolean flag;
        if((closure = (Closure)model.get("onAction")) != null)
        {
            Object aobj[] = {
                model, ScriptContext.fromLong(i)
            };
            invoke(closure, aobj);
            flag = true;
        } 
        else
        {
            flag = false;
        }
        return flag;
    }
}
