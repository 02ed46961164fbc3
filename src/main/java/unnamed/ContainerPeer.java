/*
 * Builds the script table for a panel window and dispatches calls made on that table. The static
 * block fixes the function names that follow the window names. Each create method builds a
 * GroupLayer, builds its method table and sets the table as the layer's owner. apply passes the
 * lower indices to DisplayableBinding and maps the rest onto the panel functions in order.
 */
package unnamed;

import java.util.Hashtable;

/**
 * gui.createPanel: a scrolling panel window (GroupLayer) holding gui items. Its table is the
 * window names plus the panel names below.
 */
public final class ContainerPeer extends DisplayableBinding {

    private static final String[] functionNames;

    static {
        // The order here must match the switch cases 0 to 7 in apply, or script calls reach the
        // wrong operation.
        String[] panelFunctions = {"addItem", "setLayout", "attachScrollbar", "detachScrollbar",
                "setFocusIndex", "updateLayout", "resetScroll", "release"};
        functionNames = withMethodNames(panelFunctions);
    }

    public static ScriptObject createContainer(ScriptContext context, int width, int height, int style) {
        GroupLayer layer = new GroupLayer(context, context.widgets, width, height, style);
        ScriptObject table = createMethodTable(context, layer, functionNames, new ContainerPeer().getClass());
        // Links the layer back to the table that scripts hold.
        layer.setOwner(table);
        return table;
    }

    public static ScriptObject createContainerSized(ScriptContext context, int x, int y, int width, int height, int style) {
        GroupLayer layer = new GroupLayer(context, context.widgets, x, y, width, height, style);
        ScriptObject table = createMethodTable(context, layer, functionNames, new ContainerPeer().getClass());
        layer.setOwner(table);
        return table;
    }

    public final int apply(CallFrame frame, int argCount) {
        // Indices are offset by the window method count. With N window names, index N is addItem
        // and N+7 is release.
        int base = DisplayableBinding.methodNames.length;
        if (getIndex() < base) {
            return super.apply(frame, argCount);
        }
        Object instance = getNativeInstance();
        checkArgumentCount(instance instanceof GroupLayer);
        GroupLayer layer = (GroupLayer) instance;
        switch (getIndex() - base) {
            case 0: { // addItem(item)
                require(argCount == 1, "addItem requires: item");
                ScriptObject item = toScriptObject(frame, 0);
                // A gui item table carries its native binding under "__native_instance"; any other
                // value fails the check below.
                Object binding = item.get("__native_instance");
                require(binding instanceof ActionBinding, "the argument has to be a gui item");
                ActionBinding ab = (ActionBinding) binding;
                layer.panel.addItem(ab.owner);
                // Kept so releaseResources can drop the item's links.
                if (layer.bindings == null) {
                    layer.bindings = new Hashtable();
                }
                layer.bindings.put(ab, item);
                return 0;
            }
            case 1: { // setLayout(layout)
                require(argCount == 1, "setLayout requires: layout");
                Object registry = toScriptObject(frame, 0).get("__native_instance");
                require(registry instanceof ComponentRegistry, "the argument has to be a layout");
                // The panel takes the component owned by the registry, not the registry itself.
                layer.panel.setLayout(((ComponentRegistry) registry).getOwner());
                return 0;
            }
            case 2: // attachScrollbar(direction)
                require(argCount == 1, "attachScrollbar requires: direction");
                layer.attachScrollbar(toInt(frame, 0));
                return 0;
            case 3: // detachScrollbar()
                layer.panel.detachScrollbar();
                return 0;
            case 4: // setFocusIndex(index)
                require(argCount == 1, "setFocusIndex requires: index");
                layer.panel.setFocusIndex(toInt(frame, 0));
                return 0;
            case 5: // updateLayout()
                layer.panel.updateLayout();
                return 0;
            case 6: // resetScroll()
                // The boolean result of resetScroll is pushed for the script, and pushBoolean's
                // return gives the result count.
                return pushBoolean(frame, layer.panel.resetScroll());
            case 7: // release()
                layer.releaseResources();
                return 0;
            default:
                // An index past the panel names returns no values.
                return 0;
        }
    }
}
