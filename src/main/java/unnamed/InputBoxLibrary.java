package unnamed;

/**
 * Script library exposing the methods of the input box widget, in
 * addition to the inherited view and draw methods.
 * 
 */
public final class InputBoxLibrary extends DrawArtModule {

	/** 
     * These are the widget specific functions in addition to the
     * methods that it inherits.
     */
    private static String[] inputMethodNames = {
    	"setInputBoxTitle",
		"setMask",
		"showInputScreen" 
    };
	
    /**
     * This is the full list of supported methods.
     */
    private static final String[] allMethodNames = new String[75];
    
    static
    {
        System.arraycopy(ViewMethodBridge.methodNames, 0, allMethodNames,
            0, ViewMethodBridge.methodNames.length);
        System.arraycopy(drawArtFontNames, 0, allMethodNames,
            ViewMethodBridge.methodNames.length, drawArtFontNames.length);
        System.arraycopy(inputMethodNames, 0, allMethodNames,
        		72, inputMethodNames.length);
    }

    /**
     * @param context
     * @param widget
     * @return
     */
    public static ScriptObject createLibrary(ScriptContext context,
            final EditText widget) {
        // create the ScriptWidget binding.
        WidgetBinder binder = new WidgetBinder(widget, context);
        // create the library.

        ScriptObject library = VmFunction.createMethodTable(context, binder, allMethodNames,
        	new InputBoxLibrary().getClass());

        binder.attach(library);

        // set the binding.
        widget.binding = new ScriptBinding(context, library,
            binder);

        return library;
    }

   	/**
   	 * This will handle all calls to <code>library</code> methods.
   	 * 
   	 * @param frame call frame holding the arguments
   	 * @param nargs number of arguments
   	 * @return A number indicating whether the call succeeded.
   	 */
   	public final int apply(CallFrame frame, int nargs) {
   		Object nativeInst = getNativeInstance();
   		checkArgumentCount(nativeInst instanceof WidgetBinder);

   		switch (getIndex()) {

   		case 72:
   			return this.setInputBoxTitle((WidgetBinder) nativeInst, nargs, frame);
   		case 73:
   			return this.setMask((WidgetBinder) nativeInst, frame);
   		case 74:
   			return this.showInputScreen((WidgetBinder) nativeInst, nargs, frame);
   		default:
   			return super.apply(frame, nargs);
   		}
   	}

   	/**
	 * <code>EditText.setTitle(String title)</code>.
	 * 
	 * @param binder
	 * @param nargs
	 * @param context
	 * @return
	 */
	private int setInputBoxTitle(WidgetBinder binder, int nargs, CallFrame context) {
    	VmFunction.require(nargs >= 1, "Number of Arguments Error.");
    	String title = VmFunction.toStringArg(context, 0);
    	((EditText) binder.host).setTitle(title);
    	return 0;
   	}
    
	/**
	 * <code>EditText.setPassword(boolean password)</code>.
	 * 
	 * @param binder
	 * @param context
	 * @return
	 */
    private int setMask(WidgetBinder binder, CallFrame context) {
    	boolean password = VmFunction.toBoolean(context, 0);
    	((EditText) binder.host).setPassword(password);
    	return 0;
   	}
    
    /**
	 * <code>EditText.finishEditing()</code>.
	 * 
	 * @param context
	 * @return
	 */
    private int showInputScreen(WidgetBinder binder, int nargs, CallFrame context) {
    	((EditText) binder.host).finishEditing();
    	return 0;
   	}
   
}
