/*
 * Exposes ChildContainer operations to scripts as native methods on a view's script object. The
 * static block builds a 91-name table from the first 70 names of ViewMethodBridge plus the 21
 * names here. create wraps a container in a WidgetBinder, builds the method table from that list
 * and attaches the table back to the binder. apply switches on getIndex: cases 70 to 90 act on the
 * binder's host container, and anything else goes to ViewMethodBridge. Child arguments arrive as
 * script objects whose __native_instance is a WidgetBinder, and child results go back through the
 * binder's view-to-handle bindings, so a script sees the same object for the same view on later
 * calls.
 */
package unnamed;

import java.util.Enumeration;

// 基于WidgetBinder的View方法实现
// 继承ViewMethodBridge,使用同一个WidgetBinder类型
// 方法表由ViewMethodBridge.methodNames的前70个和viewMethodNames的21个组成
// 新增方法分配索引从70开始
public class ViewMethods extends ViewMethodBridge {
    /**
     * Each name's position, counted from 70, is the case number in apply that implements it, so
     * this order and the switch must change together.
     */
    protected static final String[] viewMethodNames;
    
    // 合并所有方法名
    private static final String[] allMethodNames;
    
    static {
        // View扩展方法（索引从70开始）
        viewMethodNames = new String[]{
            "addView",              // 索引70
            "removeView",           // 索引71
            "indexOfChild",         // 索引72
            "getChildCount",        // 索引73
            "removeAllViews",       // 索引74
            "containsView",         // 索引75
            "findViewById",         // 索引76
            "getChildAt",           // 索引77
            "enumViews",            // 索引78
            "getValidWidth",        // 索引79
            "getValidHeight",       // 索引80
            "selectViewByIndex",    // 索引81
            "selectView",           // 索引82
            "getSelectedView",      // 索引83
            "getSelectedViewIndex", // 索引84
            "selectNextView",       // 索引85
            "selectPreviousView",   // 索引86
            "skipViews",            // 索引87
            "setLayoutParent",      // 索引88
            "clearRendering",       // 索引89
            "positionView"          // 索引90
        };
        
        // 合并父类方法名和当前类方法名
        allMethodNames = new String[91];
        // Copies exactly 70 parent names, so the parent array must hold at least that many or
        // arraycopy throws.
        System.arraycopy(ViewMethodBridge.methodNames, 0, allMethodNames, 0, 70);
        System.arraycopy(viewMethodNames, 0, allMethodNames, 70, viewMethodNames.length);
    }
    
    // 创建方法表，绑定WidgetBinder到View对象
    public static ScriptObject create(ScriptContext ctx, ChildContainer view) {
        WidgetBinder binder = new WidgetBinder(view, ctx);

        // 创建方法表，使用allMethodNames（包含父类和当前类的方法名）
        ScriptObject methodTable = VmFunction.createMethodTable(ctx, binder, allMethodNames, new ViewMethods().getClass());
        
        // 让binder持有方法表
        binder.attach(methodTable);
        
        return methodTable;
    }

    public int apply(CallFrame frame, int argc) { 
        Object nativeInstance = getNativeInstance();
        // Receives whether the native instance is a WidgetBinder; every case below casts it to one
        // and casts its host to ChildContainer.
        checkArgumentCount(nativeInstance instanceof WidgetBinder);
        switch (getIndex()) {
                // addView: the argument must be a script object whose __native_instance is a
                // WidgetBinder. Its host view is added to this container, then the child view
                // and its script object are recorded in this binder.
                case 70: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                VmFunction.require(argc >= 1, "Number of Arguments Error.");
                ScriptObject obj = VmFunction.toScriptObject(frame, 0);
                Object nativeObj = obj.get("__native_instance");
                VmFunction.require(nativeObj instanceof WidgetBinder, "argument has to be a View.");
                UiView child = ((WidgetBinder) nativeObj).host;
                ((ChildContainer) binder.host).addView(child);
                // Caches the caller's own object for the child, so later getChildAt or
                // findViewById calls return that same object.
                binder.bind(child, obj);
                return 0;
            }
                // Unlinks the child from the children vector by identity and drops its cached
                // handle. For example, with selection 3, removing index 1 leaves selection 2, and
                // a view not in the container gives at = -1 and leaves the selection unchanged.
                case 71: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                VmFunction.require(argc >= 1, "Number of Arguments Error.");
                ScriptObject obj = VmFunction.toScriptObject(frame, 0);
                Object nativeObj = obj.get("__native_instance");
                VmFunction.require(nativeObj instanceof WidgetBinder, "argument has to be a View.");
                UiView child = ((WidgetBinder) nativeObj).host;
                ChildContainer viewGroup = (ChildContainer) binder.host;
                int at = viewGroup.indexOfChild(child);
                viewGroup.children.removeElement(child);
                // the selection follows its view: it moves down past an earlier child and is
                // cleared with the selected child itself
                if (at >= 0 && at < viewGroup.selectedIndex) {
                    viewGroup.selectedIndex--;
                } else if (at == viewGroup.selectedIndex) {
                    viewGroup.selectedIndex = -1;
                }
                if (binder.bindings != null) {
                    binder.bindings.remove(child);
                }
                return 0;
            }
                case 72: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                VmFunction.require(argc >= 1, "Number of Arguments Error.");
                ScriptObject obj = VmFunction.toScriptObject(frame, 0);
                Object nativeObj = obj.get("__native_instance");
                VmFunction.require(nativeObj instanceof WidgetBinder, "argument has to be a View.");
                UiView child = ((WidgetBinder) nativeObj).host;
                // Pushes indexOfChild's result as it is.
                return VmFunction.pushInt(frame, ((ChildContainer) binder.host).indexOfChild(child));
            }
                case 73: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                // Counts the children vector directly.
                return VmFunction.pushInt(frame, ((ChildContainer) binder.host).children.size());
            }
                case 74: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                ((ChildContainer) binder.host).removeAllViews();
                // Drops every cached child handle along with the children, since none of those
                // views remain in the container.
                binder.bindings = null;
                return 0;
            }
                case 75: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                VmFunction.require(argc >= 1, "Number of Arguments Error.");
                ScriptObject obj = VmFunction.toScriptObject(frame, 0);
                Object nativeObj = obj.get("__native_instance");
                VmFunction.require(nativeObj instanceof WidgetBinder, "argument has to be a View.");
                UiView child = ((WidgetBinder) nativeObj).host;
                // Membership is tested with Vector.contains, which compares with equals.
                return VmFunction.pushBoolean(frame, ((ChildContainer) binder.host).children.contains(child));
            }
                case 76: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                VmFunction.require(argc >= 1, "Number of Arguments Error.");
                // The id argument is read as a string before the search.
                String viewId = VmFunction.toStringArg(frame, 0);
                UiView foundView = ((ChildContainer) binder.host).findViewById(viewId);
                if (foundView != null) {
                    // Reuse-or-bind: a cached handle keeps the script object stable, while a view
                    // seen for the first time gets a fresh handle from ViewMethodBridge, which is
                    // then cached.
                    ScriptObject handle = binder.lookup(foundView);
                    if (handle == null) {
                        handle = ViewMethodBridge.createHandle(frame.stack.runtime, foundView);
                        binder.bind(foundView, handle);
                    }
                    return VmFunction.pushValue(frame, handle);
                }
                return VmFunction.pushNull(frame);
            }
                case 77: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                VmFunction.require(argc >= 1, "Number of Arguments Error.");
                int index = VmFunction.toInt(frame, 0);
                // When getChildAt returns null, null is pushed instead of a handle.
                UiView childView = ((ChildContainer) binder.host).getChildAt(index);
                if (childView != null) {
                    ScriptObject handle = binder.lookup(childView);
                    if (handle == null) {
                        handle = ViewMethodBridge.createHandle(frame.stack.runtime, childView);
                        binder.bind(childView, handle);
                    }
                    return VmFunction.pushValue(frame, handle);
                }
                return VmFunction.pushNull(frame);
            }
                case 78: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                Enumeration vEnum = ((ChildContainer) binder.host).children.elements();
                // The binder is handed to EnumerationBridge along with an enumeration over the
                // live children vector.
                return VmFunction.pushValue(frame, EnumerationBridge.create(frame.stack.runtime, vEnum, binder));
            }
                case 79: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                return VmFunction.pushInt(frame, ((ChildContainer) binder.host).getValidWidth());
            }
                case 80: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                return VmFunction.pushInt(frame, ((ChildContainer) binder.host).getValidHeight());
            }
                case 81: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                // Unlike the cases that take a child, no argument count is checked before argument
                // 0 is read.
                int index = VmFunction.toInt(frame, 0);
                return VmFunction.pushInt(frame, ((ChildContainer) binder.host).selectByIndex(index));
            }
                case 82: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                ScriptObject obj = VmFunction.toScriptObject(frame, 0);
                Object nativeObj = obj.get("__native_instance");
                VmFunction.require(nativeObj instanceof WidgetBinder, "argument has to be a View.");
                UiView targetView = ((WidgetBinder) nativeObj).host;
                // Pushes selectItem's int result.
                return VmFunction.pushInt(frame, ((ChildContainer) binder.host).selectItem(targetView));
            }
                // getSelectedView follows the same reuse-or-bind rule.
                case 83: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                UiView selectedView = ((ChildContainer) binder.host).getSelectedItem();
                if (selectedView != null) {
                    ScriptObject handle = binder.lookup(selectedView);
                    if (handle == null) {
                        handle = ViewMethodBridge.createHandle(frame.stack.runtime, selectedView);
                        binder.bind(selectedView, handle);
                    }
                    return VmFunction.pushValue(frame, handle);
                }
                return VmFunction.pushNull(frame);
            }
                case 84: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                // Reads the field directly, so it gives -1 after the selected child was removed.
                return VmFunction.pushInt(frame, ((ChildContainer) binder.host).selectedIndex);
            }
                case 85: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                // The result of selectNext is pushed as a general value, not as an int.
                return VmFunction.pushValue(frame, ((ChildContainer) binder.host).selectNext());
            }
                case 86: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                return VmFunction.pushValue(frame, ((ChildContainer) binder.host).selectPrevious());
            }
                case 87: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                // The count is passed to skipViews unchanged, sign included.
                int count = VmFunction.toInt(frame, 0);
                return VmFunction.pushValue(frame, ((ChildContainer) binder.host).skipViews(count));
            }
                case 88: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                ScriptObject layoutObj = VmFunction.toScriptObject(frame, 0);
                Object layoutNative = layoutObj.get("__native_instance");
                // A native Positioned, such as a BoundView, is used directly as the layout parent.
                if (layoutNative instanceof Positioned) {
                    ((ChildContainer) binder.host).positioned = (Positioned) layoutNative;
                }
                else {
                    Object getValidW = layoutObj.get("getValidWidth");
                    Object getValidH = layoutObj.get("getValidHeight");
                    // Otherwise the script object needs both getValidWidth and getValidHeight as
                    // closures, which ScriptIntSource wraps with the current frame and runtime. If
                    // either is missing, positioned stays as it was.
                    if (getValidW instanceof Closure && getValidH instanceof Closure) {
                        ScriptIntSource bridge = new ScriptIntSource(frame, frame.stack.runtime, (Closure) getValidW, (Closure) getValidH);
                        ((ChildContainer) binder.host).positioned = bridge;
                    }
                }
                return 0;
            }
                case 89: {
                // Delegates to the container and pushes no value.
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                ((ChildContainer) binder.host).clearRendering();
                return 0;
            }
                case 90: {
                WidgetBinder binder = (WidgetBinder)nativeInstance;
                ScriptObject arg = VmFunction.toScriptObject(frame, 0);
                Object nativeObj = arg.get("__native_instance");
                VmFunction.require(nativeObj instanceof WidgetBinder, "argument has to be a View.");
                UiView child = ((WidgetBinder) nativeObj).host;
                ((ChildContainer) binder.host).positionView(child);
                // true is pushed whatever positionView did.
                return VmFunction.pushBoolean(frame, true);
            }
            default: {
                // Every index not handled above, including all below 70, is passed to
                // ViewMethodBridge.
                return super.apply(frame, argc);
            }
        }
    }
}
