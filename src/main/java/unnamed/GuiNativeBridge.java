/*
 * Exposes a table of GUI functions to scripts. create builds a bridge whose private constructor
 * registers every name in functionNames under "gui", and apply dispatches on getIndex(), which is
 * that name's position in the array. Each case reads its arguments from the call frame by
 * position, hands them to widget, dialog, layout or drawing helpers, and pushes any created object
 * back with pushValue, pushInt or pushVector. Script-side windows, images, fonts and graphics are
 * unwrapped by reading their "__native_instance" entry. Exceptions raised inside apply are
 * rethrown as a ScriptException that carries the original exception's text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GuiNativeBridge extends VmFunction {

	/**
	 * Builds a bridge bound to nativeInstance and returns the method table made by the private
	 * constructor, not the bridge itself.
	 */
	public static ScriptObject create(ScriptContext rootContext,
			Object nativeInstance) {
		GuiNativeBridge factory = new GuiNativeBridge(rootContext, nativeInstance);
		return factory.getTable();
	}

	public GuiNativeBridge() {
		super();

	}

	/**
	 * functionNames is a static field, so it is already filled when this constructor passes it to
	 * createMethodTable.
	 */
	private GuiNativeBridge(ScriptContext rootContext, Object nativeInstance) {

		this.table = createMethodTable(rootContext, "gui", nativeInstance,
				functionNames, this.getClass());
	}

	/**
	 * getIndex() selects the case, and it equals the called name's position in functionNames, so
	 * reordering that array changes which case runs. Cases that produce no value return 0. The
	 * others return whatever the push helper gives back.
	 */
	public final int apply(CallFrame context, int argCount) {
		checkArgumentCount((getNativeInstance() instanceof WidgetManager));
		try {

			switch (getIndex()) {

			case 0: {
				// Two arguments (width, height) or four (x, y, width, height) select the matching
				// DisplayableBinding.createItem overload.
				require((argCount == 2 || argCount == 4),
						"Number of Arguments Error.");
				if (argCount == 2) {
					int width = toInt(context, 0);
					int height = toInt(context, 1);
					Object holder = DisplayableBinding.createItem(
							context.stack.runtime, width, height);
					return pushValue(context, holder);
				} else if (argCount == 4) {
					int x = toInt(context, 0);
					int y = toInt(context, 1);
					int width = toInt(context, 2);
					int height = toInt(context, 3);
					Object holder = DisplayableBinding.createItem(
							context.stack.runtime, x, y, width, height);
					return pushValue(context, holder);
				}
			}
				return 0;

			case 1: {// getWidth
				// The size comes from the runtime's widget manager, not from arguments, and the
				// argument count is not checked.
				int width = context.stack.runtime.widgets.width;
				return pushInt(context, width);
			}

			case 2: {// getHeight
				int height = context.stack.runtime.widgets.height;
				return pushInt(context, height);
			}

			case 3: {// addWindow
				require(argCount == 1, "Number of Arguments Error.");

				// The argument must be a script table whose "__native_instance" is a NativeWindow.
				// The widget manager tracks the window's canvas, not the window, and cases 4 to 6
				// unwrap it the same way.
				Object argXWindow = toObject(context, 0);
				require(argXWindow instanceof ScriptObject,
						"Illegal Arguments Error.");
				Object xLcduiWindowHolder = ((ScriptObject) argXWindow)
						.get("__native_instance");
				require(xLcduiWindowHolder instanceof NativeWindow,
						"Illegal Arguments Error.");

				NativeWindow window = ((NativeWindow) xLcduiWindowHolder);
				context.stack.runtime.widgets.addWidget(window.canvas);
				return 0;
			}

			case 4: {// hideWindow
				require(argCount == 1, "Number of Arguments Error.");

				Object argXWindow = toObject(context, 0);
				require(argXWindow instanceof ScriptObject,
						"Illegal Arguments Error.");
				Object xLcduiWindowHolder = ((ScriptObject) argXWindow)
						.get("__native_instance");
				require(xLcduiWindowHolder instanceof NativeWindow,
						"Illegal Arguments Error.");

				NativeWindow window = ((NativeWindow) xLcduiWindowHolder);
				// Hiding only clears visibility, and the canvas stays in the widget list. removeWindow
				// is what takes it out.
				window.canvas.setVisible(false);
				return 0;
			}

			case 5: {// showWindow
				require(argCount == 1, "Number of Arguments Error.");

				Object argXWindow = toObject(context, 0);
				require(argXWindow instanceof ScriptObject,
						"Illegal Arguments Error.");
				Object xLcduiWindowHolder = ((ScriptObject) argXWindow)
						.get("__native_instance");
				require(xLcduiWindowHolder instanceof NativeWindow,
						"Illegal Arguments Error.");

				NativeWindow window = ((NativeWindow) xLcduiWindowHolder);
				// This only sets the flag. It does not add the canvas, so a window never passed to
				// addWindow stays out of the widget list.
				window.canvas.setVisible(true);
				return 0;
			}

			case 6: {// removeWindow
				require(argCount == 1, "Number of Arguments Error.");

				Object argXWindow = toObject(context, 0);
				require(argXWindow instanceof ScriptObject,
						"Illegal Arguments Error.");
				Object xLcduiWindowHolder = ((ScriptObject) argXWindow)
						.get("__native_instance");
				require(xLcduiWindowHolder instanceof NativeWindow,
						"Illegal Arguments Error.");

				NativeWindow window = ((NativeWindow) xLcduiWindowHolder);
				context.stack.runtime.widgets.removeWidget(window.canvas);
				return 0;
			}

			case 7: // removeAllWindows
				// Drops every widget and ignores any arguments.
				context.stack.runtime.widgets.clearWidgets();
				return 0;

			case 8: { // getLeftCmdKey
				// The "Command-keycode" property holds two integers separated by a comma. For
				// "12,34" this returns 12, and getRightCmdKey returns 34. A missing property, or
				// one with no comma, throws here, and the outer catch turns that into a
				// ScriptException.
				String keyCodes = GameMidlet.instance
						.getAppProperty("Command-keycode");
				return pushInt(context, Integer.parseInt(keyCodes.substring(0, keyCodes.indexOf(','))));
			}

			case 9: { // getRightCmdKey
				String keyCodes = GameMidlet.instance
						.getAppProperty("Command-keycode");
				// Parses everything after the first comma. With no comma, indexOf gives -1, so
				// parsing starts at 0 and the whole value is used: "12" gives 12.
				return pushInt(context, Integer.parseInt(keyCodes.substring(keyCodes.indexOf(',') + 1, keyCodes.length())));
			}

			case 10:// drawWinBox
			{

				require((argCount == 3 || argCount == 5),
						"drawWinBox requires 3 or 5 parameters");
				// The first argument wraps a ValueBox whose value is the Graphics. A value of
				// another type fails at the cast and ends in the outer catch. A null value passes
				// the cast and is stopped by the instanceof check.
				ValueBox holder = (ValueBox) toScriptObject(context, 0).get(
						"__native_instance");
				Graphics g = (Graphics) holder.value;
				require(g instanceof Graphics,
						"Non Graphics Context can be found in drawWinBox");
				// Three arguments pass two ints to drawPanel. Five pass four ints to drawPanelAt.
				switch (argCount) {
				case 3:
					UiUtil.drawPanel(g,
							toInt(context, 1), toInt(context, 2));
					return 0;
				case 5:
					UiUtil.drawPanelAt(g,
							toInt(context, 1), toInt(context, 2),
							toInt(context, 3), toInt(context, 4));
					return 0;
				default:
					return 0;
				}

			}

			case 11:// createPanel
			{
				require(
						(argCount == 3 || argCount == 5),
						"ScrollPanel parematers requires: width, height, style || x, y, width, height, style");
				Object child;

				// The default branch reads five arguments. The count check above makes that branch
				// mean exactly 5.
				switch (argCount) {
				case 3: {
					int width = toInt(context, 0);
					int height = toInt(context, 1);
					int style = toInt(context, 2);
					child = ContainerPeer.createContainer(
							context.stack.runtime, width, height, style);
				}
					break;

				default: {
					int x = toInt(context, 0);
					int y = toInt(context, 1);
					int width = toInt(context, 2);
					int height = toInt(context, 3);
					int style = toInt(context, 4);
					child = ContainerPeer.createContainerSized(
							context.stack.runtime, x, y, width, height,
							style);

				}

				}
				return pushValue(context, child);
			}

			case 12:// createLabel
				return createLabel(context, argCount);

			case 13:// createButton
			{
				require(argCount >= 1,
						"createButton requires paramters: String or Image");
				// A number as the first argument makes a text box with that width, using the
				// second argument as its text. An image table makes an image box, or an image pair
				// when a second image table is given. Any other first argument creates nothing and
				// returns 0.
				Object first = toObject(context, 0), second = null;
				if (argCount > 1){
					second = toObject(context, 1);
				}
				
				// Script numbers arrive as Double, so intValue truncates the width: 80.7 becomes
				// 80.
				if (first instanceof Double) {
					
					return pushValue(context, ComponentFactory.createTextBox(
							context.stack.runtime,
							((Double) first).intValue(),
							(String) second));

				} else if (first instanceof ScriptObject) {
					Image image = (Image) ((ScriptObject) first)
							.get("__native_instance");
					if (second != null) {
						Image focusedImage = (Image) ((ScriptObject) second)
								.get("__native_instance");
						return pushValue(context, ComponentFactory
								.createImagePair(context.stack.runtime,
										image, focusedImage));
					} else
						return pushValue(context, ComponentFactory
								.createImageBox(context.stack.runtime,
										image));

				} else
					return 0;

			}

			case 14:// createStringButton
			{
				require(argCount >= 1,
						"createButton requires paramters: String or Image");

				// Builds the same text box as createButton's numeric form, but the width goes
				// through toInt instead of a Double cast.
				int width = toInt(context, 0);
				String text = toStringArg(context, 1);
				return pushValue(context, ComponentFactory.createTextBox(
						context.stack.runtime, width, text));
			}

			case 15:// createTextField
			{
				require(argCount == 2 || argCount == 4,
						"createTextField requires paramters: width,height or width,height,length,type");
				int width = toInt(context, 0);
				int height = toInt(context, 1);
				// Two arguments give an unbounded input field. Four add a maximum length and a
				// type code, both passed through unchanged.
				if (argCount == 2)
					return pushValue(context,
							ComponentFactory.createInputField(
									context.stack.runtime, width, height));
				else if (argCount == 4) {
					int maxSize = toInt(context, 2);
					int type = toInt(context, 3);
					return pushValue(
							context,
							ComponentFactory.createBoundedInputField(
									context.stack.runtime, width, height,
									maxSize, type));
				}

				return 0;
			}

			case 16:// createSelector
				return createSelectorWithItems(context, argCount);

			case 17:// createCustom
			{
				require(argCount == 2,
						"createSelector requires paramters: width, height");

				int width = toInt(context, 0);
				int height = toInt(context, 1);
				return pushValue(context, ComponentFactory.createCanvasItem(
						context.stack.runtime, width, height));
			}

			case 18://drawTile
			{
				require(argCount == 6,
						"drawTile requires 6 parameters: Graphics, Image, X, Y, Row, Column");
				// The Graphics is unwrapped as in drawWinBox. The image is cast from the second
				// argument's "__native_instance" with no type check, so a wrong value fails at the
				// cast.
				ValueBox holder = (ValueBox) toScriptObject(context, 0).get(
						"__native_instance");
				Graphics g = (Graphics) holder.value;
				require(g instanceof Graphics,
						"Non Graphics Context can be found in drawWinBox");
				Image image = (Image)toScriptObject(context, 1).get("__native_instance");
				UiUtil.tileImage(g, image, toInt(context, 2), toInt(context, 3), toInt(context, 4), toInt(context, 5));
				return 0;
			}

			case 19:// showMessage
			{
				require(argCount >= 3,
						"showMessage requires paramters: text, closure, command");
				String text = toStringArg(context, 0);
				// After the text, arguments come in closure/command pairs, and integer division
				// drops an unpaired last argument. For example, 6 arguments give 2 pairs at
				// indexes 1–2 and 3–4, and index 5 is ignored.
				int count = (argCount - 1) / 2;

				SoftKeyCommand[] commands = new SoftKeyCommand[count];
				Closure[] closures = new Closure[count];
				ScriptObject[] messageHolders = new ScriptObject[count];
				for (int i = 0; i < count; i++) {
					// Gives idx = 1 + 2i, so pair i sits at arguments idx and idx + 1.
					int idx = 1 + (i << 1);
					Object closureObj = toObject(context, idx);
					Object messageObj;
					// The command is read only when the closure is non-null. If either is null,
					// that position stays null in all three arrays, and the arrays are still
					// passed on.
					if (closureObj != null
							&& (messageObj = toObject(context, idx + 1)) != null) {
						closures[i] = (Closure) closureObj;
						messageHolders[i] = (ScriptObject) messageObj;

						// A command table holds its label at key fromLong(1) and a number at
						// fromLong(2), narrowed to a byte for the command type. Values outside
						// -128..127 wrap: 130 becomes -126.
						String messageName = (String)(messageHolders[i]).get(ScriptContext
								.fromLong(1l));
						byte commandType = (byte)(((Double) messageHolders[i]
								.get(ScriptContext.fromLong(2l)))).byteValue();
						commands[i] = new SoftKeyCommand(messageName, commandType);
					}
				}
				// The dispatcher keeps these same arrays, so the position of the pressed command
				// selects the closure and table registered with it.
				MessageDispatcher dispatcher = new MessageDispatcher(
						commands, context, closures, messageHolders);
				context.stack.runtime.dialogs.showMessageWithButtons(text, commands,
						dispatcher);
				return 0;
			}

			case 20:// showLoading
			{
				require(argCount == 3,
						"showMessage requires paramters: delay, closure, command");
				int time = toInt(context, 0);

				// Same closure/command layout as one showMessage pair, plus a leading delay. The
				// command is cast without a check, so a non-table fails in the outer catch.
				Object closureObj = toObject(context, 1);
				Object commandObj = toObject(context, 2);
				require(closureObj instanceof Closure,
						"the second argument must be a vmClosure");

				Closure closure = (Closure) closureObj;
				ScriptObject msgHolder = (ScriptObject) commandObj;

				String msgName = (String) msgHolder.get(ScriptContext
						.fromLong(1l));
				byte msgId = (byte) (((Double) msgHolder.get(ScriptContext
						.fromLong(2l)))).byteValue();

				SoftKeyCommand cmd = new SoftKeyCommand(msgName, msgId);

				ResultCallback callback = new ActionForwarder(cmd, context,
						closure, msgHolder);
				context.stack.runtime.dialogs.showProgress(time, cmd, callback);

				return 0;
			}

			case 21:// createTableLayout
			{
				// One argument passes a single count. Two arguments are passed swapped, second
				// first. Four are passed as (second, first, third, fourth). Any other count
				// creates nothing and returns 0.
				switch (argCount) {
				case 1: {
					int mobileCount = toInt(context, 0);
					return pushValue(context, LayoutBridge
							.newTableLayout(context.stack.runtime,
									mobileCount));
				}
				case 2: {
					int totalInRowMode = toInt(context, 0);
					int totalInColMode = toInt(context, 1);
					return pushValue(context, LayoutBridge.newTableLayout(
							context.stack.runtime, totalInColMode,
							totalInRowMode));

				}
				case 4: {
					int colNum = toInt(context, 0);
					int colMode = toInt(context, 1);
					int rowNum = toInt(context, 2);
					int rowMode = toInt(context, 3);
					return pushValue(context, LayoutBridge.newTableLayout(
							context.stack.runtime, colMode, colNum,
							rowNum, rowMode));
				}

				default:
					return 0;
				}
			}

			case 22:// wrapText
			{
				require(
						argCount >= 4,
						"the argumetns requires are: string, font, maxWidth, BOARD_WIDTH");

				// Wraps the text with the font from the second argument's native instance and
				// pushes the resulting vector of lines. Arguments past the fourth are ignored.
				String text = toStringArg(context, 0);
				ScriptObject fontObj = toScriptObject(context, 1);
				int width = toInt(context, 2);
				int wrapNum = toInt(context, 3);

				return pushVector(context, StringUtils.wrap(text,
						(Font) (fontObj).get("__native_instance"), width,
						wrapNum));
			}

			case 23:// createRender
			{
				require(argCount == 2 || argCount == 4,
						"createRender requires: width, height || x, y, width, height");

				switch(argCount){
				case 2:{
					int w = toInt(context, 0);
					int h = toInt(context, 1);
					return pushValue(context, ImageLib.createItem(
							context.stack.runtime, w, h));
				} 
				case 4:{
					int x = toInt(context, 0);
					int y = toInt(context, 1);
					int w = toInt(context, 2);
					int h = toInt(context, 3);
					return pushValue(context, ImageLib.createItem(
							context.stack.runtime,
							x,y,w,h));
				}
				default:
					return 0;
				}

			}

			case 24:// setAutoRepaint
			{
				require(argCount == 1, "createRender requires: boolean");

				// paused is the inverse of the flag. Enabling refreshes all widgets first and then
				// starts the controller. Disabling suspends the controller without a refresh.
				boolean val = toBoolean(context, 0);
				context.stack.runtime.widgets.paused = !val;
				if (!context.stack.runtime.widgets.paused) {
					context.stack.runtime.widgets.refreshAll();
				}
				if (val) {
					GameMidlet.controller.start();
				} else {
					GameMidlet.controller.suspend();
				}
			};
			// setAutoRepaint's block has no return of its own, so it exits here.
			return 0;

			case 25: {// hideSysUI
				// Ignores its arguments and clears the dialog manager's panel.
				context.stack.runtime.dialogs.clearPanel();
				return 0;
			}

			case 26:// shadeImage
			{
				require(
						argCount == 10,
						"Arguments requires: width, height, fromR, toR, fromG, toG, fromB, toB, transparency, IsHorizontal");

				int width = toInt(context, 0);
				int height = toInt(context, 1);
				int fromR = toInt(context, 2);
				int toR = toInt(context, 3);
				int fromG = toInt(context, 4);
				int toG = toInt(context, 5);
				int fromB = toInt(context, 6);
				int toB = toInt(context, 7);
				int trans = toInt(context, 8);
				boolean horizontal = toBoolean(context, 9);

				// The colour bounds are interleaved per channel (fromR, toR, fromG, …), which is
				// the order createGradientImage takes them. ImageProxy wraps the result so scripts
				// get an image object.
				Image image = UiUtil.createGradientImage(width, height, fromR,
						toR, fromG, toG, fromB, toB, trans, horizontal);
				return pushValue(
						context,
						ImageProxy.newImageFrom(context.stack.runtime,
								image));
			}

			case 27: {// createVerticalLayout
				// Only the one-argument form creates a layout. Any other count pushes nothing and
				// returns 0.
				switch (argCount) {
				case 1: {
					int mobileCount = toInt(context, 0);
					return pushValue(context, LayoutBridge.newVerticalLayout(
							context.stack.runtime, mobileCount));
				}

				default:
					return 0;
				}
			}

			case 28:// createTileMap
			{
				require(
						argCount == 2 || argCount == 4,
						"createTileMap(width, height) or createTileMap(x, y, width, height)");
				switch (argCount) {
				case 2: {
					int width = toInt(context, 0);
					int height = toInt(context, 1);

					return pushValue(context, MapScriptBinding.createItem(
							context.stack.runtime, width, height));
				}

				case 4: {
					int left = toInt(context, 0);
					int top = toInt(context, 1);
					int width = toInt(context, 2);
					int height = toInt(context, 3);

					return pushValue(context, MapScriptBinding.createItem(
							context.stack.runtime, left, top, width,
							height));
				}
				}

				return 0;
			}

			case 29:// drawBackground
			{
				require(argCount >= 4,
						"drawBackground requires:Graphics, width, height, drawInnerBox");
				ValueBox holder = (ValueBox) toScriptObject(context, 0).get(
						"__native_instance");
				Graphics g = (Graphics) holder.value;
				require(g instanceof Graphics,
						"Non Graphics Context can be found in drawBackground");
				// At least four arguments are required, but only the Graphics and the next two
				// ints are passed to drawTopBar.
				UiUtil.drawTopBar(g, toInt(context, 1),
						toInt(context, 2));
				return 0;
			}

			case 30:// newXWin(Width, Height),newXWin(X, Y, Width, Height)
			{
				// There is no count check here. Counts other than 2 or 4 create nothing and return
				// 0.
				if (argCount == 2) {
					int width = toInt(context, 0);
					int height = toInt(context, 1);
					return pushValue(context, PanelFactory.createPanel(
							context.stack.runtime, width, height));
				} else if (argCount == 4) {
					int x = toInt(context, 0);
					int y = toInt(context, 1);
					int width = toInt(context, 2);
					int height = toInt(context, 3);
					return pushValue(context, PanelFactory.createPanel(
							context.stack.runtime, x, y, width, height));
				}
				return 0;
			}
			}

		} catch (Exception e) {
			// Every failure, including cast and index errors in the cases above, becomes a
			// ScriptException built from the exception's toString text alone. The original
			// exception object is not passed along.
			throw new ScriptException(e.toString());
		}

		// Reached for an index with no case.
		return 0;
	}

	/**
	 * Tries the text form first: a width at index 0 and a text at index 1. If any step of that
	 * throws, argument 0 is treated as an image table and an image item is built instead. So
	 * createLabel(image) works through the exception path.
	 */
	private final static int createLabel(CallFrame context, int argCount) {
		require(argCount >= 1,
				"createLabel requires paramters: contentWidth, Text/Image");
		try {
			int maxContentWidth = toInt(context, 0);
			String text = toStringArg(context, 1);
			return pushValue(context, ComponentFactory.createTextItem(
					context.stack.runtime, maxContentWidth, text));
		} catch (Exception e) {
			ScriptObject imageHolder = toScriptObject(context, 0);
			Image image = (Image) imageHolder.get("__native_instance");

			return pushValue(context, ComponentFactory.createImageItem(
					context.stack.runtime, image));
		}
	}

	/**
	 * Converts the item table to strings first. A ClassCastException switches to the image form,
	 * where TableConverter.findNativeImage looks up each entry's native image. Other exceptions
	 * reach apply's catch.
	 */
	private final static int createSelectorWithItems(CallFrame context, int argCount) {
		require((argCount == 2),
				"createSelector requires paramters: width, String[]");

		int width = toInt(context, 0);
		ScriptObject itemTable = toScriptObject(context, 1);

		try {
			String[] items = toStringArray(itemTable);
			return pushValue(context, ComponentFactory.createChoice(
					context.stack.runtime, width, items));

		} catch (ClassCastException exp) {
			ScriptObject[] imageHolders = toScriptObjectArray(itemTable);
			Image[] images = new Image[imageHolders.length];
			for (int i = 0; i < images.length; i++) {
				images[i] = TableConverter
						.findNativeImage(imageHolders[i]);
			}
			return pushValue(context, ComponentFactory.createImageChoice(
					context.stack.runtime, width, images));
		}

	}

	/**
	 * The trailing numbers are the case indexes apply switches on. A new name needs a case at the
	 * same position.
	 */
	private final static String[] functionNames = new String[] {
			"createWindow", /* 0 */
			"getWidth", /* 1 */
			"getHeight", /* 2 */
			"addWindow", /* 3 */
			"hideWindow", /* 4 */
			"showWindow", /* 5 */
			"removeWindow", /* 6 */
			"removeAllWindows", /* 7 */
			"getLeftCmdKey", /* 8 */
			"getRightCmdKey", /* 9 */
			"drawWinBox", /* 10 */
			"createPanel", /* 11 */
			"createLabel", /* 12 */
			"createButton", /* 13 */
			"createStringButton", /* 14 */
			"createTextField", /* 15 */
			"createSelector", /* 16 */
			"createCustom", /* 17 */
			"drawTile", /* 18 */
			"showMessage", /* 19 */
			"showLoading", /* 20 */
			"createTableLayout", /* 21 */
			"wrapText", /* 22 */
			"createRender", /* 23 */
			"setAutoRepaint", /* 24 */
			"hideSysUI", /* 25 */
			"shadeImage", /* 26 */
			"createVerticalLayout", /* 27 */
			"createTileMap", /* 28 */
			"drawBackground", /* 29 */
			"newXWin", /* 30 */
	};
}
