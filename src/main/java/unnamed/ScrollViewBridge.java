/*
 * newInstance wraps a ScrollView in a WidgetBinder, builds a method table over allMethodNames with
 * this class dispatching, and attaches the table to the binder. apply requires the native instance
 * to be a WidgetBinder. It handles indices 91 to 117 by casting its host to ScrollView and hands
 * every other index to ViewMethods.apply. Calls with no result return 0; the others return what
 * the push helper returns.
 */
package unnamed;

/**
 * Script binding for ScrollView. It exposes the inherited view methods plus the scroll names
 * below, each dispatched by its index in allMethodNames.
 */
public final class ScrollViewBridge extends ViewMethods {
    /**
     * Script names for indices 91 onward, in the order the cases of apply expect.
     */
    private static String[] extraNames;
    // the names of this class follow the 91 inherited view method names
    private static final String[] allMethodNames = new String[(extraNames = new String[]{"enableScrollBar", "disableScrollBar",
            "getOffsetX", "getOffsetY", "setOffsetX", "setOffsetY", "getViewportWidth", "getViewportHeight",
            "setScrollBarOffset", "getScrollBarOffsetX", "getScrollBarOffsetY", "scrollDownFocus", "scrollRightFocus",
            "scrollUpFocus", "scrollLeftFocus", "selectNewView", "isInsideViewport", "setScrollStepHeight",
            "getScrollStepHeight", "getBarWidth", "getBarHeight", "checkInsideView",
            "getVerticalScrollableLength", "getHorizontalScrollableLength", "setResetScrollWhenBlur",
            "setMixSelect", "isMixSelect"
    }).length + 91];

    static {
        // The inherited names are the ViewMethodBridge names followed by the ViewMethods names,
        // and together they have to fill exactly indices 0 to 90 for the scroll names to line up.
        System.arraycopy(ViewMethodBridge.methodNames, 0, allMethodNames, 0, ViewMethodBridge.methodNames.length);
        System.arraycopy(ViewMethods.viewMethodNames, 0, allMethodNames, ViewMethodBridge.methodNames.length, ViewMethods.viewMethodNames.length);
        // extraNames[i] lands at index 91 + i, so getOffsetX, the third scroll name, is dispatched
        // as case 93.
        System.arraycopy(extraNames, 0, allMethodNames, 91, extraNames.length);
    }

    public static ScriptObject newInstance(ScriptContext context, ScrollView scrollView) {
        WidgetBinder binder = new WidgetBinder(scrollView, context);
        ScriptObject methodTable = createMethodTable(context, binder, allMethodNames, (new ScrollViewBridge()).getClass());
        binder.attach(methodTable);
        return methodTable;
    }


    public final int apply(CallFrame frame, int argCount) {
        Object instance;
        checkArgumentCount((instance = getNativeInstance()) instanceof WidgetBinder);
        switch (getIndex()) {
            // Script names and ScrollView methods differ throughout: enableScrollBar runs
            // resetMeasure and disableScrollBar runs releaseScrollBar.
            case 91:
                ((ScrollView) ((WidgetBinder) instance).host).resetMeasure();
                return 0;
            case 92:
                ((ScrollView) ((WidgetBinder) instance).host).releaseScrollBar();
                return 0;
            case 93:
                return pushInt(frame, ((ScrollView) ((WidgetBinder) instance).host).getOffsetX());
            case 94:
                return pushInt(frame, ((ScrollView) ((WidgetBinder) instance).host).getOffsetY());
            case 95:
                ((ScrollView) ((WidgetBinder) instance).host).setOffsetX(toInt(frame, 0));
                return 0;
            case 96:
                ((ScrollView) ((WidgetBinder) instance).host).setOffsetY(toInt(frame, 0));
                return 0;
            case 97:
                return pushInt(frame, ((ScrollView) ((WidgetBinder) instance).host).getViewWidth());
            case 98:
                return pushInt(frame, ((ScrollView) ((WidgetBinder) instance).host).getViewHeight());
            case 99:
                ((ScrollView) ((WidgetBinder) instance).host)
                        .setScrollBarPosition(toInt(frame, 0), toInt(frame, 1));
                return 0;
            case 100:
                return pushInt(frame, ((ScrollView) ((WidgetBinder) instance).host).getScrollBarX());
            case 101:
                return pushInt(frame, ((ScrollView) ((WidgetBinder) instance).host).getScrollBarY());
            case 102:
                // scrollDownFocus, scrollRightFocus, scrollUpFocus and scrollLeftFocus call
                // moveDown, moveRight, moveUp and moveLeft and push their boolean results.
                return pushBoolean(frame, ((ScrollView) ((WidgetBinder) instance).host).moveDown());
            case 103:
                return pushBoolean(frame, ((ScrollView) ((WidgetBinder) instance).host).moveRight());
            case 104:
                return pushBoolean(frame, ((ScrollView) ((WidgetBinder) instance).host).moveUp());
            case 105:
                return pushBoolean(frame, ((ScrollView) ((WidgetBinder) instance).host).moveLeft());
            case 106: {
                // The first argument must be a script object whose __native_instance is a UiView;
                // require rejects anything else with this message. selectNewView runs
                // refreshSelection on it.
                Object target = toScriptObject(frame, 0).get("__native_instance");
                require(target instanceof UiView, "Argument has to be a instanceof View.");
                return pushBoolean(frame, ((ScrollView) ((WidgetBinder) instance).host)
                        .refreshSelection((UiView) target));
            }
            case 107: {
                // isInsideViewport uses the same argument check and runs isItemInView.
                Object target = toScriptObject(frame, 0).get("__native_instance");
                require(target instanceof UiView, "Argument has to be a instanceof View.");
                return pushBoolean(frame, ((ScrollView) ((WidgetBinder) instance).host)
                        .isItemInView((UiView) target));
            }
            case 108:
                ((ScrollView) ((WidgetBinder) instance).host).setScrollSteps(toInt(frame, 0));
                return 0;
            case 109:
                return pushInt(frame, ((ScrollView) ((WidgetBinder) instance).host).getScrollSteps());
            case 110:
                return pushInt(frame, ((ScrollView) ((WidgetBinder) instance).host).getScrollBarWidth());
            case 111:
                return pushInt(frame, ((ScrollView) ((WidgetBinder) instance).host).getScrollBarHeight());
            case 112: {
                ScrollView scrollView = (ScrollView) ((WidgetBinder) instance).host;
                // checkInsideView is picked by argument count. With one argument, a Marker is sent
                // to dispatchPointerAction and a UiView is tested with isItemInView. Two ints test
                // a point with containsPoint, and any other count pushes false.
                switch (argCount) {
                    case 1:
                        Object target;
                        if ((target = toScriptObject(frame, 0).get("__native_instance")) instanceof Marker) {
                            return pushBoolean(frame, scrollView.dispatchPointerAction((Marker) target));
                        }
                        if (target instanceof UiView) {
                            return pushBoolean(frame, scrollView.isItemInView((UiView) target));
                        }
                        // Any other native object is rejected through require; false is pushed if
                        // require returns.
                        require(false, "object not supported. only support PointEvent or View.");
                        return pushBoolean(frame, false);
                    case 2:
                        return pushBoolean(frame, scrollView.containsPoint(toInt(frame, 0), toInt(frame, 1)));
                    default:
                        return pushBoolean(frame, false);
                }
            }
            case 113:
                // The scrollable lengths come from getMaxScrollY for vertical and getMaxScrollX
                // for horizontal.
                return pushInt(frame, ((ScrollView) ((WidgetBinder) instance).host).getMaxScrollY());
            case 114:
                return pushInt(frame, ((ScrollView) ((WidgetBinder) instance).host).getMaxScrollX());
            case 115:
                ((ScrollView) ((WidgetBinder) instance).host).setResetOnHide(toBoolean(frame, 0));
                return 0;
            case 116:
                ((ScrollView) ((WidgetBinder) instance).host).setPassScroll(toBoolean(frame, 0));
                return 0;
            case 117:
                return pushBoolean(frame, ((ScrollView) ((WidgetBinder) instance).host).getPassScroll());
            default:
                // Indices below 91, and any beyond the last scroll name, fall through to the
                // inherited view dispatch.
                return super.apply(frame, argCount);
        }
    }
}
