/*
 * Exposes a UI view's properties and event hooks to a script runtime. createHandle picks a
 * type-specific script wrapper for a UiView, falling back to a method table built from methodNames
 * and this class, and attaches a WidgetBinder that holds the view as host. When a script calls one
 * of those methods, apply switches on the method index, reads arguments from the call frame, acts
 * on binder.host and pushes any result. The binder also maps native objects or string keys to
 * their script wrappers, so fonts, attribute sets, parents and event objects can reuse the same
 * wrapper across calls.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Script bindings for view methods. Each case in {@link #apply} matches the
 * entry of {@code methodNames} at the same index.
 */
public class ViewMethodBridge
   extends VmFunction
{
   /**
    * Method names visible to scripts, in dispatch order. createHandle passes this array to
    * createMethodTable, and apply's switch treats each name's position as its case number.
    * Inserting or removing a name shifts every later index, so the cases must be renumbered with
    * it. A name whose index has no case falls to the default branch and returns 0.
    */
   protected static final String[] methodNames =
   {
      /*  00 */ "getX",
      /*  01 */ "setX",
      /*  02 */ "getY",
      /*  03 */ "setY",
      /*  04 */ "getTagName",
      /*  05 */ "setTagName",
      /*  06 */ "getID",
      /*  07 */ "setID",
      /*  08 */ "isSelected",
      /*  09 */ "validate",
      /*  10 */ "invalidate",
      /*  11 */ "isValid",
      /*  12 */ "getWidth",
      /*  13 */ "getHeight",
      /*  14 */ "setSelected",
      /*  15 */ "isFocusable",
      /*  16 */ "getForegroundColor",
      /*  17 */ "setForegroundColor",
      /*  18 */ "getBackgroundColor",
      /*  19 */ "setBackgroundColor",
      /*  20 */ "getFocusedForegroundColor",
      /*  21 */ "setFocusedForegroundColor",
      /*  22 */ "getFocusedBackgroundColor",
      /*  23 */ "setFocusedBackgroundColor",
      /*  24 */ "getBorderColor",
      /*  25 */ "setBorderColor",
      /*  26 */ "getFocusedBorderColor",
      /*  27 */ "setFocusedBorderColor",
      /*  28 */ "getFont",
      /*  29 */ "setFont",
      /*  30 */ "getGravity",
      /*  31 */ "setGravity",
      /*  32 */ "setFocusable",
      /*  33 */ "hasBorder",
      /*  34 */ "setBorder",
      /*  35 */ "isVisible",
      /*  36 */ "setVisible",
      /*  37 */ "setBaseLine",
      /*  38 */ "getBaseline",
      /*  39 */ "move",
      /*  40 */ "setPosition",
      /*  41 */ "getAttribute",
      /*  42 */ "getContentWidth",
      /*  43 */ "getContentHeight",
      /*  44 */ "getContentTop",
      /*  45 */ "getContentLeft",
      /*  46 */ "setContentWidth",
      /*  47 */ "setContentHeight",
      /*  48 */ "setWidth",
      /*  49 */ "setHeight",
      /*  50 */ "getSumShellHorzontal",
      /*  51 */ "getSumShellVertical",
      /*  52 */ "getParent",
      /*  53 */ "setParent",
      /*  54 */ "setText",
      /*  55 */ "getText",
      /*  56 */ "getLayoutParams",
      /*  57 */ "setLayoutParams",
      /*  58 */ "requestLayout",
      /*  59 */ "isPressed",
      /*  60 */ "setPressed",
      /*  61 */ "focusBlur",
      /*  62 */ "focusGained",
      /*  63 */ "callOnKey",
      /*  64 */ "callOnTouch",
      /*  65 */ "callOnPress",
      /*  66 */ "callOnRelease",
      /*  67 */ "callOnDrag",
      /*  68 */ "callOnClick",
      /*  69 */ "callOnMeasure"
   };

   /**
    * Builds the script object for a native view. The instanceof tests run in order and the first
    * match wins, so a more specific type must be tested before any type it extends. Only a view
    * that matches none of the earlier types gets the generic method table from this class. A null
    * view matches nothing, so retval stays null, is handed to attach and is returned.
    */
   public static ScriptObject createHandle(ScriptContext ctx, UiView nativeInst)
   {
      // The binder is created before the type dispatch because the generic branch needs it to
      // build the table, and every branch's result is attached to it afterwards.
      WidgetBinder binder = new WidgetBinder(nativeInst, ctx);
      ScriptObject retval = null;

      // These factory calls receive only the context and the cast view, not the binder; the binder
      // is linked to their result only through the attach call below.
      if (nativeInst instanceof SpriteWidget) {
         retval = SpriteWidgetBinding.createSprite(ctx, (SpriteWidget)nativeInst);
      } else if (nativeInst instanceof EditText) {
         retval = InputBoxLibrary.createLibrary(ctx, (EditText)nativeInst);
      } else if (nativeInst instanceof TextView) {
         retval = DrawArtModule.createDrawArtLibrary(ctx, (TextView)nativeInst);
      } else if (nativeInst instanceof ScrollView) {
         retval = ScrollViewBridge.newInstance(ctx, (ScrollView)nativeInst);
      } else if (nativeInst instanceof ChildContainer) {
         retval = ViewMethods.create(ctx, (ChildContainer)nativeInst);
      } else if (nativeInst instanceof UiView) {
         // A new instance is created here only to obtain this class, which createMethodTable uses
         // for the methods listed in methodNames.
         retval = createMethodTable(ctx, binder, methodNames,
                                    new ViewMethodBridge().getClass());
      }

      // Ties the wrapper to the binder whichever branch produced it; the cases in apply later
      // reach the view as binder.host.
      binder.attach(retval);

      return retval;
   }

   /**
    * argCount is the number of script arguments; overloaded cases switch on it to pick a form. The
    * method comes from getIndex(), not from argCount. Getters return what the push helper returns;
    * setters and unmatched forms return 0.
    */
   public int apply(CallFrame frame, int argCount)
   {
      // Every case below casts this value to WidgetBinder and works on its host view, so the next
      // call is given whether that cast holds before the switch runs.
      Object binderRef = this.getNativeInstance();
      checkArgumentCount(binderRef instanceof WidgetBinder);

      // getIndex selects the method by its position in methodNames. argCount only matters in the
      // overloaded cases: setBorder, setLayoutParams, callOnKey and callOnTouch.
      switch (getIndex()) {
      // getX
      case 0: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.x);
      }

      // setX
      case 1: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         // Goes through setLocation with the current y, so only the horizontal coordinate changes.
         // move and setPosition instead write the x and y fields directly.
         binder.host.setLocation(value, binder.host.y);
         return 0;
      }

      // getY
      case 2: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.y);
      }

      // setY
      case 3: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setLocation(binder.host.x, value);
         return 0;
      }

      // getTagName
      case 4: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushValue(frame, binder.host.tag);
      }

      // setTagName
      case 5: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         String value = toStringArg(frame, 0);
         binder.host.tag = value;
         return 0;
      }

      // getID
      case 6: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushValue(frame, binder.host.elementId);
      }

      // setID
      case 7: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         String value = toStringArg(frame, 0);
         binder.host.elementId = value;
         return 0;
      }

      // isSelected
      case 8: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushBoolean(frame, binder.host.isFocused());
      }

      // validate
      case 9: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         binder.host.invalidate();
         return 0;
      }

      // invalidate
      case 10: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         binder.host.validate();
         return 0;
      }

      // isValid
      case 11: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushBoolean(frame, binder.host.isDirty());
      }

      // getWidth
      case 12: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         // Reports the measured width, which is separate from the contentWidth field that
         // getContentWidth reads.
         return pushInt(frame, binder.host.getMeasuredWidth());
      }

      // getHeight
      case 13: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getMeasuredHeight());
      }

      // setSelected
      case 14: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         boolean selected = toBoolean(frame, 0);
         // Selection is mapped onto focus: setSelected and isSelected both go through the host's
         // focus state.
         binder.host.setFocused(selected);
         return 0;
      }

      // isFocusable
      case 15: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushBoolean(frame, binder.host.isFocusable());
      }

      // getForegroundColor
      case 16: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getForegroundColor());
      }

      // setForegroundColor
      case 17: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setForegroundColor(value);
         return 0;
      }

      // getBackgroundColor
      case 18: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getBackgroundColor());
      }

      // setBackgroundColor
      case 19: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setBackgroundColor(value);
         return 0;
      }

      // getFocusedForegroundColor
      case 20: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getFocusedForegroundColor());
      }

      // setFocusedForegroundColor
      case 21: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setFocusedForegroundColor(value);
         return 0;
      }

      // getFocusedBackgroundColor
      case 22: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getFocusedBackgroundColor());
      }

      // setFocusedBackgroundColor
      case 23: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setFocusedBackgroundColor(value);
         return 0;
      }

      // getBorderColor
      case 24: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getBorderColor());
      }

      // setBorderColor
      case 25: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setBorderColor(value);
         return 0;
      }

      // getFocusedBorderColor
      case 26: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getFocusedBorderColor());
      }

      // setFocusedBorderColor
      case 27: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setFocusedBorderColor(value);
         return 0;
      }

      // getFont
      case 28: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         // The binder is searched first for a wrapper already bound to this Font object.
         Font xfont = binder.host.getFont();
         ScriptObject retval = binder.lookup(xfont);

         // On a miss a new FontLib wrapper is built and bound. Repeated getFont calls for the same
         // Font then return the same script object, and a wrapper passed to setFont is returned as
         // given.
         if (retval == null) {
            retval = FontLib.create(frame.stack.runtime, xfont);
            binder.bind(xfont, retval);
         }

         return pushValue(frame, retval);
      }

      // setFont
      case 29: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         ScriptObject obj = toScriptObject(frame, 0);
         // The font is taken from the argument's "__native_instance" property, so a script must
         // pass a wrapper that carries a native Font, not a plain table.
         Object ninst = obj.get("__native_instance");
         // An argument whose native instance is not a Font, including one with no such property,
         // fails this check before the host is changed.
         require(ninst instanceof Font, "the argument has to be a Font");

         binder.host.setFont((Font)ninst);
         // Binding the caller's own wrapper makes a later getFont return this same object instead
         // of creating a FontLib wrapper.
         binder.bind(ninst, obj);

         return 0;
      }

      // getGravity
      case 30: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getGravity());
      }

      // setGravity
      case 31: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setGravity(value);
         return 0;
      }

      // setFocusable
      case 32: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         boolean value = toBoolean(frame, 0);
         binder.host.setFocusable(value);
         return 0;
      }

      // hasBorder
      case 33: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushBoolean(frame, binder.host.hasBorder());
      }

      // setBorder: one value for all sides, or four values
      case 34: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         // All sides default to 0, so an argument count other than 1 or 4 yields a zero border on
         // every side.
         int left = 0, top = 0, right = 0, bottom = 0;

         // Example: setBorder(2) gives Padding(2, 2, 2, 2), while setBorder(1, 2, 3, 4) gives left
         // 1, top 2, right 3 and bottom 4.
         switch (argCount) {
         case 1:
            {
               int value = toInt(frame, 0);
               left = value;
               top = value;
               right = value;
               bottom = value;
            }
            break;

         case 4:
            left = toInt(frame, 0);
            top = toInt(frame, 1);
            right = toInt(frame, 2);
            bottom = toInt(frame, 3);
            break;
         }

         // A new Padding is built on every call and handed to the host.
         Padding p = new Padding(left, top, right, bottom);
         binder.host.setBorder(p);

         return 0;
      }

      // isVisible
      case 35: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushBoolean(frame, binder.host.isVisible());
      }

      // setVisible
      case 36: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         boolean visible = toBoolean(frame, 0);
         binder.host.setVisible(visible);
         return 0;
      }

      // setBaseLine
      case 37: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         // setBaseLine and getBaseline both map onto the host's order value.
         int blOrder = toInt(frame, 0);
         binder.host.setOrder(blOrder);
         return 0;
      }

      // getBaseline
      case 38: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getOrder());
      }

      // move
      case 39: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int x = toInt(frame, 0);
         int y = toInt(frame, 1);

         // The arguments are offsets added to the current position. For example, with x 10 and y
         // 4, move(5, -2) gives x 15 and y 2.
         binder.host.x += x;
         binder.host.y += y;

         return 0;
      }

      // setPosition
      case 40: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int x = toInt(frame, 0);
         int y = toInt(frame, 1);

         // Absolute placement: both fields are assigned in one call rather than through two
         // setLocation calls made by setX and setY.
         binder.host.x = x;
         binder.host.y = y;

         return 0;
      }

      // getAttribute
      case 41: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         UiView nmodel = binder.host;
         AttributeSet attributes = nmodel.attributes;
         // The host's AttributeSet gets one wrapper. The first call builds a TableFunctions
         // wrapper and binds it, and later calls find it through lookup.
         ScriptObject retval = binder.lookup(attributes);

         if (retval == null) {
            retval = TableFunctions.create(frame.stack.runtime, attributes);
            binder.bind(attributes, retval);
         }

         return pushValue(frame, retval);
      }

      // getContentWidth
      case 42: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.contentWidth);
      }

      // getContentHeight
      case 43: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.contentHeight);
      }

      // getContentTop
      case 44: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getVerticalSpacing());
      }

      // getContentLeft
      case 45: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getHorizontalSpacing());
      }

      // setContentWidth
      case 46: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setContentWidth(value);
         return 0;
      }

      // setContentHeight
      case 47: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setContentHeight(value);
         return 0;
      }

      // setWidth
      case 48: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setWidth(value);
         return 0;
      }

      // setHeight
      case 49: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int value = toInt(frame, 0);
         binder.host.setHeight(value);
         return 0;
      }

      // getSumShellHorzontal
      case 50: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getHorizontalInsets());
      }

      // getSumShellVertical
      case 51: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushInt(frame, binder.host.getVerticalInsets());
      }

      // getParent
      case 52: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         ScriptObject retval = null;
         // The parent is the host's layout container. For a view with no parent this is null, and
         // null is pushed.
         ChildContainer parent = binder.host.getLayout();

         // lookup runs only for a non-null parent. On a miss a full handle is built through
         // createHandle, so the parent gets the wrapper type that matches its class and is bound
         // for later calls.
         if (parent != null && (retval = binder.lookup(parent)) == null) {
            retval = ViewMethodBridge.createHandle(frame.stack.runtime, parent);
            binder.bind(parent, retval);
         }

         return pushValue(frame, retval);
      }

      // setParent
      case 53: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         ScriptObject obj = toScriptObject(frame, 0);

         // A null argument changes nothing.
         if (obj != null) {
            Object ninst = obj.get("__native_instance");
            // The argument must be a view handle whose binder's host is a ChildContainer; a handle
            // for a plain view fails here.
            require(ninst instanceof WidgetBinder && ((WidgetBinder)ninst).host instanceof ChildContainer,
                    "ViewParent has to be a ViewGroup");
            // The container is unwrapped from the argument's binder, so the native container
            // becomes the parent, not the script object.
            binder.host.setLayout((ChildContainer)((WidgetBinder)ninst).host);
         }

         return 0;
      }

      // setText
      case 54: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         String text = toStringArg(frame, 0);
         binder.host.setText(text);
         return 0;
      }

      // getText
      case 55: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushValue(frame, binder.host.getText());
      }

      // getLayoutParams
      case 56: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         UiView nmodel = binder.host;
         // The host's Size model backs the layout params. A wrapper already bound to it is
         // returned when one exists; otherwise a new LayoutParams wrapper is built around it.
         Size size = nmodel.getModel();
         ScriptObject retval = binder.lookup(size);

         if (retval == null) {
            retval = LayoutParams.wrapNative(frame.stack.runtime, size);
         }

         return pushValue(frame, retval);
      }

      // setLayoutParams: a layout params object, or width and height
      case 57: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int width = 0, height = 0;

         // With one argument, the script passes a layout params object or any object with width
         // and height properties. With two, it passes width and height as integers. Any other
         // count leaves the model unchanged.
         switch (argCount) {
         case 1:
            {
               ScriptObject obj = toScriptObject(frame, 0);
               // A native Size is installed as it is and bound to the given object, so
               // getLayoutParams then returns that object. The break leaves the outer switch.
               Object ninst = obj.get("__native_instance");               if (ninst instanceof Size) {
                  Size xnative = (Size)ninst;
                  binder.host.setModel(xnative);
                  binder.bind(xnative, obj);
                  break;
               }

               // Otherwise the width and height properties are read as numbers and truncated
               // toward zero by the int cast. For example, width 12.7 and height -3.9 give
               // Size(12, -3).
               double dWidth = ScriptContext.toDouble(obj.get("width"));
               double dHeight = ScriptContext.toDouble(obj.get("height"));

               Size xnative = new Size((int)dWidth, (int)dHeight);
               binder.host.setModel(xnative);
               // Binding the plain object means a later getLayoutParams finds it through lookup.
               binder.bind(xnative, obj);
               break;
            }

         case 2:
            width = toInt(frame, 0);
            height = toInt(frame, 1);

            // The two-integer form builds a Size that is not bound to any script object.
            Size generated = new Size(width, height);
            binder.host.setModel(generated);
            break;
         }

         return 0;
      }

      // requestLayout
      case 58: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         binder.host.requestLayout();
         return 0;
      }

      // isPressed
      case 59: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         return pushBoolean(frame, binder.host.isPressed());
      }

      // setPressed
      case 60: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         boolean pressed = toBoolean(frame, 0);
         binder.host.setPressed(pressed);
         return 0;
      }

      // focusBlur
      case 61: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         binder.host.clearFocus();
         return 0;
      }

      // focusGained
      case 62: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         binder.host.requestFocus();
         return 0;
      }

      // callOnKey: (view, event) or (view, code, value, type)
      case 63: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int keyCode = 0, gameAction = 0, eType = 0;
         UiView target = null;

         // The form is chosen by argCount. Two arguments pass existing view and event wrappers;
         // four build or refresh the event from integers; any other count pushes null without
         // calling handleKey.
         switch (argCount) {
         case 2:
            {
               ScriptObject oTarget = toScriptObject(frame, 0);
               ScriptObject oEvent = toScriptObject(frame, 1);

               Object nTarget = oTarget.get("__native_instance");
               Object nEvent = oEvent.get("__native_instance");

               require(nTarget instanceof WidgetBinder, "First Argument has to be a View");
               // The event argument must carry a native Point, and both wrappers are checked
               // before handleKey runs.
               require(nEvent instanceof Point, "Second Argument has to be a KeyEvent");

               target = ((WidgetBinder)nTarget).host;
               Point nevt = (Point)nEvent;
               // handleKey is called on this binder's host with the given target view, and its
               // boolean result is pushed.
               boolean retval = binder.host.handleKey(target, nevt);
               return pushBoolean(frame, retval);
            }
         case 4:
            {
               ScriptObject oTarget = toScriptObject(frame, 0);
               Object nTarget = oTarget.get("__native_instance");
               require(nTarget instanceof WidgetBinder, "First Argument has to be a View");
               target = ((WidgetBinder)nTarget).host;
               // The three integers after the target become the event's code, its value and its
               // type.
               keyCode = toInt(frame, 1);
               gameAction = toInt(frame, 2);
               eType = toInt(frame, 3);

               Point nevt = null;
               ScriptObject nat;

               // reuse the cached key event wrapper if there is one
               if ((nat = binder.lookup("KeyEvent#OnKey")) != null) {
                  nevt = (Point)nat.get("__native_instance");
               }

               // The type is reduced to two values: 0 stays 0 and any other number becomes 1. For
               // example, eType 3 gives type 1.
               Point fresh = new Point(keyCode, gameAction, (eType == 0 ? (byte) 0 : (byte) 1));
               // With no cached wrapper the fresh event is used. Otherwise the cached Point object
               // is kept, so the script wrapper around it stays the same across calls.
               if (nevt == null) {
                  nevt = fresh;
               } else {
                  // the cached event takes this call's code, value and type
                  fresh.copyTo(nevt);
               }

               // A wrapper is created only when none was cached, so KeyFunctions.create runs on
               // the first four-argument call for this binder.
               if (nat == null) {
                  nat = KeyFunctions.create(frame.stack.runtime, nevt);
               }

               // Binding under the fixed key "KeyEvent#OnKey" stores the wrapper for the next
               // call; when the wrapper was already cached, the same pair is bound again.
               binder.bind("KeyEvent#OnKey", nat);
               boolean retval = binder.host.handleKey(target, nevt);
               return pushBoolean(frame, retval);
            }

         default:
            return pushNull(frame);
         }
      }

      // callOnTouch: (view, event) or (view, x, y, type)
      case 64: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         int x = 0, y = 0, eType = 0;
         UiView target = null;

         // Same two forms as callOnKey, but any other argument count returns 0 without pushing
         // anything.
         switch (argCount) {
         case 2:
            {
               ScriptObject oTarget = toScriptObject(frame, 0);
               ScriptObject oEvent = toScriptObject(frame, 1);

               Object nTarget = oTarget.get("__native_instance");
               Object nEvent = oEvent.get("__native_instance");

               require(nTarget instanceof WidgetBinder, "First Argument has to be a View");
               // The event argument must carry a native Marker.
               require(nEvent instanceof Marker, "Second Argument has to be a PointEvent");

               target = ((WidgetBinder)nTarget).host;
               Marker nevt = (Marker)nEvent;
               boolean retval = binder.host.handleTouch(target, nevt);
               return pushBoolean(frame, retval);
            }
         case 4:
            {
               ScriptObject oTarget = toScriptObject(frame, 0);
               Object nTarget = oTarget.get("__native_instance");
               require(nTarget instanceof WidgetBinder, "First Argument has to be a View");
               target = ((WidgetBinder)nTarget).host;
               x = toInt(frame, 1);
               y = toInt(frame, 2);
               eType = toInt(frame, 3);

               Marker nevt = null;
               ScriptObject nat;

               // reuse the cached point event wrapper if there is one
               if ((nat = binder.lookup("PointEvent#OnTouch")) != null) {
                  nevt = (Marker)nat.get("__native_instance");
               }

               // The type keeps three values: 0 and 2 pass through, and every other number becomes
               // 1. For example, eType 5 gives type 1 and eType 2 gives type 2.
               Marker fresh = new Marker(x, y,
                                 (
                                   (eType == 0) ? (byte) 0 :
                                   (
                                     (eType == 2) ? (byte) 2 :
                                     (byte) 1
                                   )
                                 ));
               if (nevt == null) {
                  nevt = fresh;
               } else {
                  // the cached event takes this call's coordinates and type
                  fresh.copyTo(nevt);
               }

               // The wrapper is created on the first four-argument call only and stored under
               // "PointEvent#OnTouch" just below, so later calls refill the same Marker.
               if (nat == null) {
                  nat = PointEventMethod.create(frame.stack.runtime, nevt);
               }

               binder.bind("PointEvent#OnTouch", nat);
               // handleTouch receives the target view and the shared Marker, and its boolean
               // result is pushed.
               boolean retval = binder.host.handleTouch(target, nevt);
               return pushBoolean(frame, retval);
            }

         default:
            return 0;
         }
      }

      // callOnPress
      case 65: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         // press, release and invokeAction take no script arguments; each pushes the boolean the
         // host returns.
         boolean retval = binder.host.press();
         return pushBoolean(frame, retval);
      }

      // callOnRelease
      case 66: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         boolean retval = binder.host.release();
         return pushBoolean(frame, retval);
      }

      // callOnDrag
      case 67: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         // The two integers are passed to handleDrag as the drag's start position.
         int startx = toInt(frame, 0);
         int starty = toInt(frame, 1);
         boolean retval = binder.host.handleDrag(startx, starty);
         return pushBoolean(frame, retval);
      }

      // callOnClick
      case 68: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         boolean retval = binder.host.invokeAction();
         return pushBoolean(frame, retval);
      }

      // callOnMeasure
      case 69: {
         WidgetBinder binder = (WidgetBinder)binderRef;

         // Both sizes go straight from the script to measure; nothing is pushed, and the call
         // returns 0.
         int w = toInt(frame, 0);
         int h = toInt(frame, 1);
         binder.host.measure(w, h);
         return 0;
      }

      // An index with no case here does nothing and returns 0.
      default:
         return 0;
      }
   }
}
