/*
 * Exposes UI widgets to scripts as objects whose methods all dispatch through one native function.
 * Each static factory builds a widget (a label, button, text field, choice or canvas item), wraps
 * it in an ActionBinding tied to the script context, builds a method table from the shared name
 * list, and binds the binding to the resulting script object. When a script calls one of those
 * methods, apply recovers the binding as the native instance and switches on the called name's
 * index to read or change the widget it owns. Getters push a value onto the frame, and setters
 * change the widget and return 0.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ComponentFactory extends VmFunction {
    /**
     * Names offered on every component object; each factory hands this same array to
     * createMethodTable, so all component kinds expose the full list even where a method only
     * suits one widget type.
     */
    private static String[] methodNames;

    static {
        // The order is a contract with the switch in apply: for example "setX" sits at index 3 and
        // is served by case 3, so inserting or removing a name here shifts every later case and
        // must be mirrored there.
        methodNames = new String[]{ "getWidth", "getHeight", "getX", "setX", "getY", "setY", "isVisible", "setVisible", "isEnable", "setEnable", "setKeyListener", "setActionListener", "setHgap", "setVgap", "getHgap", "getVgap", "setAnchor", "setContentFont", "setForeGroundColor", "setBackGroundColor", "setFocusedForeGroundColor", "setFocusedBackGroundColor", "setBorderColor", "setBorderSize", "setMarginSize", "setPaddingSize", "getContentFont", "getForeGroundColor", "getBackGroundColor", "getFocusedForeGroundColor", "getFocusedBackGroundColor", "getBorderColor", "getBorderSize", "getMarginSize", "getPaddingSize", "getInputedText", "setContent", "setFillBGcolor", "getFillBGColor", "setFillFocusedBGcolor", "getFillFocusedBGColor", "setContentIndex", "getID", "getCurrentChoice", "sendClickEvent", "setFixedSize" };
    }

    /**
     * Returns 0 from setters and the default branch, and otherwise the result of the push call
     * that places the getter's value on the frame; arguments are read by position starting at 0.
     */
    public final int apply(CallFrame callFrame, int argCount) {
        Object nativeInstance = this.getNativeInstance();
        // The instanceof test on the native instance is passed to checkArgumentCount before any
        // case casts it to ActionBinding; every case then works on owner, the widget the binding
        // wraps.
        this.checkArgumentCount(nativeInstance instanceof ActionBinding);
        // the index is the position of the called name in methodNames
        switch (this.getIndex()) {
            case 0: {
                // Width and height come from the widget's measured size, not from a stored field
                // like x and y.
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getMeasuredWidth());
            }
            case 1: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getMeasuredHeight());
            }
            case 2: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.x);
            }
            case 3: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                // Setters that read an argument check that exactly one was passed before
                // converting argument 0, so a call with zero or two arguments fails here with this
                // message.
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.x = this.toInt(callFrame, 0);
                return 0;
            }
            case 4: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.y);
            }
            case 5: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.y = this.toInt(callFrame, 0);
                return 0;
            }
            case 6: {
                return this.pushBoolean(callFrame, ((ActionBinding)nativeInstance).owner.isVisible());
            }
            case 7: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setVisible(this.toBoolean(callFrame, 0));
                return 0;
            }
            case 8: {
                return this.pushBoolean(callFrame, ((ActionBinding)nativeInstance).owner.isEnabled());
            }
            case 9: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setEnabled(this.toBoolean(callFrame, 0));
                return 0;
            }
            case 10: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                final Object objectArg;
                // The argument must be a script function; it is wrapped together with the calling
                // frame in a FunctionCallback and installed through setHandler.
                this.require((objectArg = this.toObject(callFrame, 0)) instanceof Closure, "KeyListener has to be a function");
                final Closure closure = (Closure)objectArg;
                actionBinding.owner.setHandler(new FunctionCallback(callFrame, closure));
                return 0;
            }
            case 11: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                final Object objectArg;
                this.require((objectArg = this.toObject(callFrame, 0)) instanceof Closure, "KeyListener has to be a function");
                final Closure closure = (Closure)objectArg;
                // Same check and message as setKeyListener, but the function is wrapped in a
                // BoolEventCallback and installed through setActionListener instead.
                actionBinding.owner.setActionListener(new BoolEventCallback(callFrame, closure));
                return 0;
            }
            case 12: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setHgap(this.toInt(callFrame, 0));
                return 0;
            }
            case 13: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setVgap(this.toInt(callFrame, 0));
                return 0;
            }
            case 14: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getHgap());
            }
            case 15: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getVgap());
            }
            case 16: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                actionBinding.owner.setAnchor(this.toInt(callFrame, 0));
                return 0;
            }
            case 17: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                // The argument is a script object wrapping a font; its __native_instance entry
                // must hold a javax.microedition.lcdui.Font, otherwise the call fails before the
                // widget is touched.
                final ScriptObject scriptObjectArg = this.toScriptObject(callFrame, 0);
                final Object value;
                this.require((value = scriptObjectArg.get("__native_instance")) instanceof Font, "the argument has to be a Font");
                actionBinding.owner.setFont((Font)value);
                // remember the script object that wraps the native font
                if (actionBinding.bindings == null) {
                    actionBinding.bindings = new Hashtable();
                }
                // Keyed by the Font itself, so setting the same Font from a second wrapper
                // replaces the earlier wrapper, and getContentFont can hand back that exact script
                // object rather than a new one.
                actionBinding.bindings.put(value, scriptObjectArg);
                return 0;
            }
            case 18: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setForegroundColor(this.toInt(callFrame, 0));
                return 0;
            }
            case 19: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setBackgroundColor(this.toInt(callFrame, 0));
                return 0;
            }
            case 20: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setFocusedForegroundColor(this.toInt(callFrame, 0));
                return 0;
            }
            case 21: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setFocusedBackgroundColor(this.toInt(callFrame, 0));
                return 0;
            }
            case 22: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setBorderColor(this.toInt(callFrame, 0));
                return 0;
            }
            case 23: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setBorderSize(this.toInt(callFrame, 0));
                return 0;
            }
            case 24: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setMargin(this.toInt(callFrame, 0));
                return 0;
            }
            case 25: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                this.require(argCount == 1, "Number of Arguments Error.");
                actionBinding.owner.setPadding(this.toInt(callFrame, 0));
                return 0;
            }
            case 26: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                // Looks up the wrapper for the widget's current font: after setContentFont(f) this
                // pushes f again, while a widget that never had setContentFont called pushes null,
                // as does any current font with no entry in the table.
                return this.pushValue(callFrame, (actionBinding.bindings != null) ? ((ScriptObject)actionBinding.bindings.get(actionBinding.owner.font)) : null);
            }
            case 27: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getForegroundColor());
            }
            case 28: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getBackgroundColor());
            }
            case 29: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getFocusedForegroundColor());
            }
            case 30: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getFocusedBackgroundColor());
            }
            case 31: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getBorderColor());
            }
            case 32: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getBorderSize());
            }
            case 33: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getMargin());
            }
            case 34: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getPadding());
            }
            case 35: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                Item owner;
                // Only text fields carry input text; on any other widget, such as a label or
                // button, the call fails with this message.
                this.require((owner = actionBinding.owner) instanceof TextField, "Incorrect INSTRUCTION: getInputedText called.");
                return this.pushValue(callFrame, ((TextField)owner).getText());
            }
            case 36: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                Item owner;
                this.require((owner = actionBinding.owner) instanceof TextField, "Incorrect INSTRUCTION: getInputedText called.");
                // A null string leaves the field's text unchanged, while an empty string is still
                // passed to setText.
                final String stringArg = this.toStringArg(callFrame, 0);
                if (stringArg != null) {
                    ((TextField)owner).setText(stringArg);
                }
                return 0;
            }
            case 37: {
                ((ActionBinding)nativeInstance).owner.setFillBGColor(this.toBoolean(callFrame, 0));
                return 0;
            }
            case 38: {
                return this.pushBoolean(callFrame, ((ActionBinding)nativeInstance).owner.getFillBGColor());
            }
            case 39: {
                ((ActionBinding)nativeInstance).owner.setFillFocusedBGColor(this.toBoolean(callFrame, 0));
                return 0;
            }
            case 40: {
                return this.pushBoolean(callFrame, ((ActionBinding)nativeInstance).owner.getFillFocusedBGColor());
            }
            case 41: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                final int intArg = this.toInt(callFrame, 0);
                ((ChoiceWidget)actionBinding.owner).setSelectedIndex(intArg);
                return 0;
            }
            case 42: {
                // getID pushes the widget's label.
                return this.pushValue(callFrame, ((ActionBinding)nativeInstance).owner.getLabel());
            }
            case 43: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                final ChoiceWidget choiceWidget;
                // Pushes the entry of items at selectedIndex, so with items {a, b, c} and
                // selectedIndex 1 the script receives b; like setContentIndex, this needs a
                // ChoiceWidget owner.
                return this.pushValue(callFrame, (choiceWidget = (ChoiceWidget)actionBinding.owner).items[choiceWidget.selectedIndex]);
            }
            case 44: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                // Delivers two events to the widget with itself as the source, code 0 first and
                // then code 1; both are always sent.
                actionBinding.owner.onEvent(actionBinding.owner, 0);
                actionBinding.owner.onEvent(actionBinding.owner, 1);
                return 0;
            }
            case 45: {
                final ActionBinding actionBinding = (ActionBinding)nativeInstance;
                final boolean booleanArg = this.toBoolean(callFrame, 0);
                // Only label components have a locked flag; for any other widget the argument is
                // read and ignored, and the call still returns 0.
                if (actionBinding.owner instanceof LabelComponent) {
                    ((LabelComponent)actionBinding.owner).locked = booleanArg;
                }
                return 0;
            }
            default: {
                // An index with no case does nothing and returns 0.
                return 0;
            }
        }
    }

    /**
     * Builds a label with the given inner width and text; like every factory here, it wraps the
     * widget in an ActionBinding for the context, builds the method table from methodNames,
     * passing ComponentFactory's class, and binds the binding to the new script object before
     * returning it.
     */
    public static ScriptObject createTextItem(final ScriptContext scriptContext, final int innerWidth, final String label) {
        final LabelComponent labelComponent;
        (labelComponent = new LabelComponent(innerWidth)).setText(label);
        final ActionBinding actionBinding = new ActionBinding(labelComponent, scriptContext);
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, new ComponentFactory().getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    public static ScriptObject createImageItem(final ScriptContext scriptContext, final Image image) {
        // Same as createTextItem, but the label shows an image instead of text and takes no width.
        final ActionBinding actionBinding = new ActionBinding(new LabelComponent(image), scriptContext);
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, new ComponentFactory().getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    /**
     * Builds a ButtonItem from the given int and text.
     */
    public static ScriptObject createTextBox(final ScriptContext scriptContext, final int textWidth, final String title) {
        // Text-only methods such as getInputedText fail on this button, because its owner is not a
        // TextField.
        final ActionBinding actionBinding = new ActionBinding(new ButtonItem(textWidth, title), scriptContext);
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, new ComponentFactory().getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    /**
     * Builds a ButtonItem showing the image.
     */
    public static ScriptObject createImageBox(final ScriptContext scriptContext, final Image image) {
        // As createTextBox, with an image in place of the width and title.
        final ActionBinding actionBinding = new ActionBinding(new ButtonItem(image), scriptContext);
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, new ComponentFactory().getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    public static ScriptObject createImagePair(final ScriptContext scriptContext, final Image image, final Image focusedImage) {
        final ButtonItem button;
        (button = new ButtonItem(image)).focusedImage = focusedImage;
        final ActionBinding actionBinding = new ActionBinding(button, scriptContext);
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, new ComponentFactory().getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    public static ScriptObject createInputField(final ScriptContext scriptContext, final int width, final int height) {
        final TextField textField;
        // A text field of the given width and height; this and createBoundedInputField are the
        // factories whose widget accepts getInputedText and setContent.
        final ActionBinding actionBinding = new ActionBinding((textField = new TextField(width, height)), scriptContext);
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, new ComponentFactory().getClass());
        actionBinding.bind(scriptObject);
        // The binding is also installed as the field's listener, after bind, so the field reports
        // to the same binding the returned script object wraps.
        textField.listener = actionBinding;
        return scriptObject;
    }

    public static ScriptObject createBoundedInputField(final ScriptContext scriptContext, final int width, final int height, final int maxSize, final int constraints) {
        final TextField textField;
        // Like createInputField, plus a maximum size and constraint flags handed straight to the
        // TextField constructor.
        final ActionBinding actionBinding = new ActionBinding((textField = new TextField(width, height, maxSize, constraints)), scriptContext);
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, new ComponentFactory().getClass());
        actionBinding.bind(scriptObject);
        textField.listener = actionBinding;
        return scriptObject;
    }

    public static ScriptObject createImageChoice(final ScriptContext scriptContext, final int width, final Image[] images) {
        // A choice built from images; with createChoice, one of the two factories whose widget
        // supports setContentIndex and getCurrentChoice.
        final ActionBinding actionBinding = new ActionBinding(new ChoiceWidget(width, images), scriptContext);
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, new ComponentFactory().getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    public static ScriptObject createChoice(final ScriptContext scriptContext, final int width, final String[] labels) {
        // A choice built from text labels.
        final ActionBinding actionBinding = new ActionBinding(new ChoiceWidget(width, labels), scriptContext);
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, new ComponentFactory().getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    public static ScriptObject createCanvasItem(final ScriptContext scriptContext, final int width, final int height) {
        final FocusableItem focusableItem;
        final ActionBinding actionBinding = new ActionBinding((focusableItem = new FocusableItem(width, height)), scriptContext);
        // The canvas item keeps the binding as both its focus target and its size target, set
        // before the method table is built.
        focusableItem.focusTarget = actionBinding;
        focusableItem.sizeTarget = actionBinding;
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, new ComponentFactory().getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }
}
