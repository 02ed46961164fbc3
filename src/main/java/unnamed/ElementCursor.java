package unnamed;

import java.util.Enumeration;

/**
 * State of a script view iterator: the views left to visit and the binder that caches their
 * wrappers.
 */
public final class ElementCursor {
    public ScriptContext context;
    public Enumeration elements;
    public WidgetBinder binder;

    public ElementCursor(ScriptContext context, Enumeration elements, WidgetBinder binder) {
        this.context = context;
        this.elements = elements;
        this.binder = binder;
    }
}
