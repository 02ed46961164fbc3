/*
 * Exposes a native RenderBase to scripts as a table of methods named by METHOD_NAMES. apply
 * switches on getIndex() and calls the matching RenderBase member on getNativeInstance(); getters
 * push their result onto the call frame and return what the push returns. Arguments are read from
 * the frame by position with toBoolean and toInt.
 */
package unnamed;

public final class SpriteFunctions extends VmFunction {

	private static String[] METHOD_NAMES = new String[] {
		"isVisible", "setVisible",
		"isAlive", "setAlive",
		"setData", "addData", "removeData",
		"translate", "getTransX", "getTransY",
	};

	/**
	 * Builds the method table for obj from METHOD_NAMES and this class.
	 */
	public static ScriptObject create(ScriptContext context, Object obj) {
		return createMethodTable(context, obj, METHOD_NAMES, new SpriteFunctions().getClass());
	}

	/**
	 * argCount is the script argument count. Setters and the data calls return 0.
	 */
	public int apply(CallFrame frame, int argCount) {
		switch (getIndex()) {
		case 0:
			RenderBase renderObject = (RenderBase) getNativeInstance();
			return pushBoolean(frame, renderObject.getEnabled());
		case 1:
			renderObject = (RenderBase) getNativeInstance();
			renderObject.setEnabled(toBoolean(frame, 0));
			break;
		case 2:
			renderObject = (RenderBase) getNativeInstance();
			return pushBoolean(frame, renderObject.getVisible());
		case 3:
			renderObject = (RenderBase) getNativeInstance();
			renderObject.setVisible(toBoolean(frame, 0));
			break;
		case 4:
			renderObject = (RenderBase) getNativeInstance();
			// The data calls take their arguments straight from the frame and need at least one;
			// translate needs exactly two, x then y.
			require(argCount > 0, "Number of Arguments Error.");
			renderObject.update(frame);
			break;
		case 5:
			renderObject = (RenderBase) getNativeInstance();
			require(argCount > 0, "Number of Arguments Error.");
			renderObject.handle(frame, argCount);
			break;
		case 6:
			renderObject = (RenderBase) getNativeInstance();
			require(argCount > 0, "Number of Arguments Error.");
			renderObject.remove(frame);
			break;
		case 7:
			renderObject = (RenderBase) getNativeInstance();
			require(argCount == 2, "Number of Arguments Error.");
			renderObject.setTranslation(toInt(frame, 0), toInt(frame, 1));
			break;
		case 8:
			renderObject = (RenderBase) getNativeInstance();
			return pushInt(frame, renderObject.getTranslationX());
		case 9:
			renderObject = (RenderBase) getNativeInstance();
			return pushInt(frame, renderObject.getTranslationY());
		// An index outside 0 to 9 does nothing and returns 0.
		default:
			return 0;
		}

		return 0;
	}
}
