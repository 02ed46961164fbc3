/*
 * Exposes a TextView to scripts as a method table whose names are the first 70 inherited view
 * method names plus two that toggle an outline flag. createDrawArtLibrary wraps the view in a
 * WidgetBinder and builds the table from the combined name list. apply dispatches by table index,
 * handling 70 and 71 itself and handing every other index to the superclass.
 */
package unnamed;

public class DrawArtModule extends ViewMethodBridge {
  
  protected static final String[] drawArtFontNames;
  private static final String[] functionNames;
  static {
    // Widget View属性
    drawArtFontNames = new String[2];
    drawArtFontNames[0] = "setDrawArtFont";
    drawArtFontNames[1] = "isDrawArtFont";
    functionNames = new String[72];
    // Array position is the dispatch index, so copying exactly 70 inherited names puts the two
    // draw-art names at 70 and 71, which must match the cases in apply.
    System.arraycopy(methodNames,0, functionNames,0,70);
    System.arraycopy(drawArtFontNames,0, functionNames,70,drawArtFontNames.length);
  }
  
  public static ScriptObject createDrawArtLibrary(
      final ScriptContext context,
      TextView drawArtText) {
    final WidgetBinder binder = new WidgetBinder(drawArtText, context);
    final ScriptObject library = createMethodTable(context,
                                                   binder,
                                                   functionNames,
                                                   new DrawArtModule().getClass()
    );
    binder.attach(library);
    return library;
  }

  public int apply(final CallFrame frame, final int argCount) {
    final Object curr = getNativeInstance();
    // Every call checks that the native instance is a WidgetBinder before any case casts it.
    checkArgumentCount(curr instanceof WidgetBinder);
    switch (getIndex()) {
      case 70: { //<ajs>ob.setDrawArtFont(boolean drawArtFont)</ajs>
        WidgetBinder binder = (WidgetBinder)curr;
        require(argCount>=1 ,"Number of Arguments Error.");
        boolean outlined = VmFunction.toBoolean(frame, 0);
        TextView view = (TextView)binder.host;
        // The script argument, read as a boolean, sets the outline flag on the bound TextView.
        view.setOutlined(outlined);
        return 0;
      }
      case 71: { //<ajs>ob.isDrawArtFont()</ajs>
        WidgetBinder binder = (WidgetBinder)curr;
        TextView view = (TextView)binder.host;
        return VmFunction.pushBoolean(frame, view.isOutlined());
      }
    }
    return super.apply(frame, argCount);
  }
}
