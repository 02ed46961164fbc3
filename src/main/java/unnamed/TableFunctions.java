/*
 * A native method table that exposes an AttributeSet to scripts. create registers the seven names,
 * and apply switches on getIndex(), with case numbers following the order of FUNCTION_NAMES.
 * Setters read a key, a value and a silent flag from frame slots 0 to 2 and return 0. Getters read
 * a key and a default from slots 0 and 1 and return what the push call gives.
 */
package unnamed;

public final class TableFunctions extends VmFunction {
    private static String[] names;
    private static final String[] FUNCTION_NAMES;
    static {
        FUNCTION_NAMES = names = new String[] {
            "setInt", "setNumber", "setString", "getInt", "getNumber",
            "getString", "getSize"
        };
    }

    public static ScriptObject create(ScriptContext context, AttributeSet o) {
        return VmFunction.createMethodTable(context, o, FUNCTION_NAMES, new TableFunctions().getClass());
    }

    public final int apply(CallFrame frame, int argCount) {
        final Object o = getNativeInstance();
        checkArgumentCount(o instanceof AttributeSet);
        switch (getIndex()) {
            case 0: { // setInt(String, number, boolean)
                final AttributeSet table = (AttributeSet) o;
                // Setters read three arguments and refuse to run when argCount is below 3.
                require(argCount >= 3, "Number of Arguments Error.");
                table.putInt(toStringArg(frame, 0), toInt(frame, 1), toBoolean(frame, 2));
                return 0;
            }
            case 1: { // setNumber(String, number, boolean)
                final AttributeSet table = (AttributeSet) o;
                require(argCount >= 3, "Number of Arguments Error.");
                final String key = toStringArg(frame, 0);
                final double value = toDouble(frame, 1);
                final boolean silent = toBoolean(frame, 2);
                // The value is written only when it is new or differs; for example, storing 2.0
                // over 2.0 does nothing. A first write passes null as the old value to
                // onValueChanged. A true silent flag stores the value without that call.
                final Double oldValue = (Double) table.values.get(key);
                if ((oldValue == null) || (value != oldValue.doubleValue())) {
                    final Double newValue = new Double(value);
                    table.values.put(key, newValue);
                    if (!silent)
                        table.onValueChanged(key, oldValue, newValue);
                }
                return 0;
            }
            case 2: { // setString(String, String, boolean)
                final AttributeSet table = (AttributeSet) o;
                require(argCount >= 3, "Number of Arguments Error.");
                table.putString(toStringArg(frame, 0),
                        toStringArg(frame, 1), toBoolean(frame, 2));
                return 0;
            }
            case 3: // getInt(String, Number)
                final AttributeSet table = (AttributeSet) o;
                // Getters do not check argCount, unlike the setters.
                return pushInt(frame, table.getInt(toStringArg(frame, 0), toInt(frame, 1)));
            case 4: // getNumber(String, Number)
                return pushDouble(frame, ((AttributeSet) o).getDouble(toStringArg(frame, 0),
                        toDouble(frame, 1)));
            case 5: // getString(String, String)
                return pushValue(frame, ((AttributeSet) o).getString(
                        toStringArg(frame, 0), toStringArg(frame, 1)));
            case 6: // getSize()
                // Counts every entry in the table, whatever type its value has.
                return pushInt(frame, ((AttributeSet) o).values.size());
        }
        return 0;
    }
}
