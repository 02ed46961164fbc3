package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Native methods for script UI items. Each created item gets a method table built from
 * methodNames, and a call is dispatched here by the called name's position in that array.
 */
public final class ComponentFactory extends VmFunction {
    private static String[] methodNames;

    static {
        // Names are matched to cases by position, so inserting, removing or reordering a name
        // shifts every later case. Add new names at the end together with their case.
        methodNames = new String[]{ "getWidth", "getHeight", "getX", "setX", "getY", "setY", "isVisible", "setVisible", "isEnable", "setEnable", "setKeyListener", "setActionListener", "setHgap", "setVgap", "getHgap", "getVgap", "setAnchor", "setContentFont", "setForeGroundColor", "setBackGroundColor", "setFocusedForeGroundColor", "setFocusedBackGroundColor", "setBorderColor", "setBorderSize", "setMarginSize", "setPaddingSize", "getContentFont", "getForeGroundColor", "getBackGroundColor", "getFocusedForeGroundColor", "getFocusedBackGroundColor", "getBorderColor", "getBorderSize", "getMarginSize", "getPaddingSize", "getInputedText", "setContent", "setFillBGcolor", "getFillBGColor", "setFillFocusedBGcolor", "getFillFocusedBGColor", "setContentIndex", "getID", "getCurrentChoice", "sendClickEvent", "setFixedSize" };
    }

    /**
     * Runs the method selected by getIndex() on the item held by the ActionBinding native
     * instance. Setters return 0 after changing the item.
     */
    public final int apply(CallFrame callFrame, int n) {
        Object nativeInstance = this.getNativeInstance();
        this.checkArgumentCount(nativeInstance instanceof ActionBinding);
        // the index is the position of the called name in methodNames
        switch (this.getIndex()) {
            case 0: {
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
                // Setters that take one argument reject any other argument count before reading
                // it.
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg = this.toInt(callFrame, 0);
                actionBinding.owner.x = intArg;
                return 0;
            }
            case 4: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.y);
            }
            case 5: {
                final ActionBinding actionBinding2 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg2 = this.toInt(callFrame, 0);
                actionBinding2.owner.y = intArg2;
                return 0;
            }
            case 6: {
                return this.pushBoolean(callFrame, ((ActionBinding)nativeInstance).owner.isVisible());
            }
            case 7: {
                final ActionBinding actionBinding3 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final boolean booleanArg = this.toBoolean(callFrame, 0);
                actionBinding3.owner.setVisible(booleanArg);
                return 0;
            }
            case 8: {
                return this.pushBoolean(callFrame, ((ActionBinding)nativeInstance).owner.isEnabled());
            }
            case 9: {
                final ActionBinding actionBinding4 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final boolean booleanArg2 = this.toBoolean(callFrame, 0);
                actionBinding4.owner.setEnabled(booleanArg2);
                return 0;
            }
            case 10: {
                final ActionBinding actionBinding5 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final Object objectArg;
                // A non-function argument fails the check before the cast below.
                this.require((objectArg = this.toObject(callFrame, 0)) instanceof Closure, "KeyListener has to be a function");
                final Closure closure = (Closure)objectArg;
                // The closure is run through a callback built with this call frame.
                actionBinding5.owner.setHandler(new FunctionCallback(callFrame, closure));
                return 0;
            }
            case 11: {
                final ActionBinding actionBinding6 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final Object objectArg2;
                this.require((objectArg2 = this.toObject(callFrame, 0)) instanceof Closure, "KeyListener has to be a function");
                final Closure closure2 = (Closure)objectArg2;
                // Action events use a BoolEventCallback, a different callback type from key
                // events.
                actionBinding6.owner.setActionListener(new BoolEventCallback(callFrame, closure2));
                return 0;
            }
            case 12: {
                final ActionBinding actionBinding7 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg3 = this.toInt(callFrame, 0);
                actionBinding7.owner.setHgap(intArg3);
                return 0;
            }
            case 13: {
                final ActionBinding actionBinding8 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg4 = this.toInt(callFrame, 0);
                actionBinding8.owner.setVgap(intArg4);
                return 0;
            }
            case 14: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getHgap());
            }
            case 15: {
                return this.pushInt(callFrame, ((ActionBinding)nativeInstance).owner.getVgap());
            }
            case 16: {
                final ActionBinding actionBinding9 = (ActionBinding)nativeInstance;
                final int intArg5 = this.toInt(callFrame, 0);
                actionBinding9.owner.setAnchor(intArg5);
                return 0;
            }
            case 17: {
                final ActionBinding actionBinding10 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final ScriptObject scriptObjectArg = this.toScriptObject(callFrame, 0);
                final Object value;
                // The argument must be a script object whose native instance is a Font.
                this.require((value = scriptObjectArg.get("__native_instance")) instanceof Font, "the argument has to be a Font");
                actionBinding10.owner.setFont((Font)value);
                // remember the script object that wraps the native font
                if (actionBinding10.bindings == null) {
                    actionBinding10.bindings = new Hashtable();
                }
                // Keyed by the Font, so two script objects wrapping the same font leave only the
                // later one stored.
                actionBinding10.bindings.put(value, scriptObjectArg);
                return 0;
            }
            case 18: {
                final ActionBinding actionBinding11 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg6 = this.toInt(callFrame, 0);
                actionBinding11.owner.setForegroundColor(intArg6);
                return 0;
            }
            case 19: {
                final ActionBinding actionBinding12 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg7 = this.toInt(callFrame, 0);
                actionBinding12.owner.setBackgroundColor(intArg7);
                return 0;
            }
            case 20: {
                final ActionBinding actionBinding13 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg8 = this.toInt(callFrame, 0);
                actionBinding13.owner.setFocusedForegroundColor(intArg8);
                return 0;
            }
            case 21: {
                final ActionBinding actionBinding14 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg9 = this.toInt(callFrame, 0);
                actionBinding14.owner.setFocusedBackgroundColor(intArg9);
                return 0;
            }
            case 22: {
                final ActionBinding actionBinding15 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg10 = this.toInt(callFrame, 0);
                actionBinding15.owner.setBorderColor(intArg10);
                return 0;
            }
            case 23: {
                final ActionBinding actionBinding16 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg11 = this.toInt(callFrame, 0);
                actionBinding16.owner.setBorderSize(intArg11);
                return 0;
            }
            case 24: {
                final ActionBinding actionBinding17 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg12 = this.toInt(callFrame, 0);
                actionBinding17.owner.setMargin(intArg12);
                return 0;
            }
            case 25: {
                final ActionBinding actionBinding18 = (ActionBinding)nativeInstance;
                this.require(n == 1, "Number of Arguments Error.");
                final int intArg13 = this.toInt(callFrame, 0);
                actionBinding18.owner.setPadding(intArg13);
                return 0;
            }
            case 26: {
                final ActionBinding actionBinding19 = (ActionBinding)nativeInstance;
                return this.pushValue(callFrame, (actionBinding19.bindings != null) ? ((ScriptObject)actionBinding19.bindings.get(actionBinding19.owner.font)) : null);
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
                final ActionBinding actionBinding20 = (ActionBinding)nativeInstance;
                Item owner;
                // Only TextField items have input text; any other item fails the check before the
                // cast.
                this.require((owner = actionBinding20.owner) instanceof TextField, "Incorrect INSTRUCTION: getInputedText called.");
                return this.pushValue(callFrame, (Object)((TextField)owner).getText());
            }
            case 36: {
                final ActionBinding actionBinding21 = (ActionBinding)nativeInstance;
                Item owner2;
                this.require((owner2 = actionBinding21.owner) instanceof TextField, "Incorrect INSTRUCTION: getInputedText called.");
                final String stringArg = this.toStringArg(callFrame, 0);
                // A null string leaves the current text unchanged.
                if (stringArg != null) {
                    ((TextField)owner2).setText(stringArg);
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
                final ActionBinding actionBinding25 = (ActionBinding)nativeInstance;
                final int intArg14 = this.toInt(callFrame, 0);
                ((ChoiceWidget)actionBinding25.owner).setSelectedIndex(intArg14);
                return 0;
            }
            case 42: {
                return this.pushValue(callFrame, (Object)((ActionBinding)nativeInstance).owner.getLabel());
            }
            case 43: {
                final ActionBinding actionBinding22 = (ActionBinding)nativeInstance;
                final ChoiceWidget choiceWidget;
                // Returns the entry at selectedIndex; an index outside items throws
                // ArrayIndexOutOfBoundsException.
                return this.pushValue(callFrame, (Object)(choiceWidget = (ChoiceWidget)actionBinding22.owner).items[choiceWidget.selectedIndex]);
            }
            case 44: {
                final ActionBinding actionBinding23 = (ActionBinding)nativeInstance;
                // Sends click event 0 and then event 1 to the item itself, in that order.
                actionBinding23.owner.onEvent(actionBinding23.owner, 0);
                actionBinding23.owner.onEvent(actionBinding23.owner, 1);
                return 0;
            }
            case 45: {
                final ActionBinding actionBinding24 = (ActionBinding)nativeInstance;
                final boolean booleanArg3 = this.toBoolean(callFrame, 0);
                // Items other than LabelComponent ignore the call and still return 0.
                if (actionBinding24.owner instanceof LabelComponent) {
                    ((LabelComponent)actionBinding24.owner).locked = booleanArg3;
                }
                return 0;
            }
            // Indexes with no case do nothing and return 0.
            default: {
                return 0;
            }
        }
    }

    /**
     * Each factory below wraps a new widget in an ActionBinding, builds its method table from
     * methodNames and binds the table back to the binding, so script calls on the item are handled
     * by this class.
     */
    public static ScriptObject createTextItem(final ScriptContext scriptContext, final int n, final String label) {
        final LabelComponent labelComponent;
        (labelComponent = new LabelComponent(n)).setText(label);
        final ActionBinding actionBinding = new ActionBinding(labelComponent, scriptContext);
        // This instance is used only for its class.
        final VmFunction vmFunction = new ComponentFactory();
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, vmFunction.getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    public static ScriptObject createImageItem(final ScriptContext scriptContext, final Image image) {
        final ActionBinding actionBinding = new ActionBinding(new LabelComponent(image), scriptContext);
        final VmFunction vmFunction = new ComponentFactory();
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, vmFunction.getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    /**
     * Builds a ButtonWidget2 from the given int and text.
     */
    public static ScriptObject createTextBox(final ScriptContext scriptContext, final int n, final String s) {
        final ActionBinding actionBinding = new ActionBinding(new ButtonWidget2(n, s), scriptContext);
        final VmFunction vmFunction = new ComponentFactory();
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, vmFunction.getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    /**
     * Builds a ButtonWidget2 showing the image.
     */
    public static ScriptObject createImageBox(final ScriptContext scriptContext, final Image image) {
        final ActionBinding actionBinding = new ActionBinding(new ButtonWidget2(image), scriptContext);
        final VmFunction vmFunction = new ComponentFactory();
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, vmFunction.getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    /**
     * The second image is kept as the button's focusedImage.
     */
    public static ScriptObject createImagePair(final ScriptContext scriptContext, final Image image, final Image image2) {
        final ButtonWidget2 buttonWidget2;
        (buttonWidget2 = new ButtonWidget2(image)).focusedImage = image2;
        final ActionBinding actionBinding = new ActionBinding(buttonWidget2, scriptContext);
        final VmFunction vmFunction = new ComponentFactory();
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, vmFunction.getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    public static ScriptObject createInputField(final ScriptContext scriptContext, final int n, final int n2) {
        final TextField textField;
        final ActionBinding actionBinding = new ActionBinding((textField = new TextField(n, n2)), scriptContext);
        final VmFunction vmFunction = new ComponentFactory();
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, vmFunction.getClass());
        actionBinding.bind(scriptObject);
        // The field reports to its binding. This is set after bind, so the binding already holds
        // its script object.
        textField.listener = actionBinding;
        return scriptObject;
    }

    public static ScriptObject createBoundedInputField(final ScriptContext scriptContext, final int n, final int n2, final int n3, final int n4) {
        final TextField textField;
        final ActionBinding actionBinding = new ActionBinding((textField = new TextField(n, n2, n3, n4)), scriptContext);
        final VmFunction vmFunction = new ComponentFactory();
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, vmFunction.getClass());
        actionBinding.bind(scriptObject);
        // As in createInputField, the listener is set after bind.
        textField.listener = actionBinding;
        return scriptObject;
    }

    /**
     * Builds a ChoiceWidget from images; createChoice does the same from strings.
     */
    public static ScriptObject createImageChoice(final ScriptContext scriptContext, final int n, final Image[] array) {
        final ActionBinding actionBinding = new ActionBinding(new ChoiceWidget(n, array), scriptContext);
        final VmFunction vmFunction = new ComponentFactory();
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, vmFunction.getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    public static ScriptObject createChoice(final ScriptContext scriptContext, final int n, final String[] array) {
        final ActionBinding actionBinding = new ActionBinding(new ChoiceWidget(n, array), scriptContext);
        final VmFunction vmFunction = new ComponentFactory();
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, vmFunction.getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }

    public static ScriptObject createCanvasItem(final ScriptContext scriptContext, final int n, final int n2) {
        final FocusableItem focusableItem;
        // The binding also receives the item's focus and size notifications.
        final ActionBinding actionBinding = new ActionBinding((focusableItem = new FocusableItem(n, n2)), scriptContext);
        focusableItem.focusTarget = actionBinding;
        focusableItem.sizeTarget = actionBinding;
        final VmFunction vmFunction = new ComponentFactory();
        final ScriptObject scriptObject = VmFunction.createMethodTable(scriptContext, actionBinding, ComponentFactory.methodNames, vmFunction.getClass());
        actionBinding.bind(scriptObject);
        return scriptObject;
    }
}
