/*
 * Exposes a PropertyBundle to scripts as eight methods: typed getters and setters for booleans,
 * numbers, strings and nested tables. create builds the method table from functionNames, and apply
 * dispatches on the called method's index to the matching bundle call. The key always comes from
 * argument 0 and, for setters, the value from argument 1. Nested bundles pass through
 * TableConverter in both directions: bundle to script table on read, script table to bundle on
 * write.
 */
package unnamed;

public final class BundleFunctions extends VmFunction {
    /**
     * Each name's index equals the case number apply handles for it, so reordering names or cases
     * must be done together.
     */
    private static final String[] functionNames = new String[8];

    public static ScriptObject create(ScriptContext context, PropertyBundle target) {
        return VmFunction.createMethodTable(context, target, functionNames, (new BundleFunctions()).getClass());
    }

    public final int apply(CallFrame args, int argCount) {
        try {
            switch(this.getIndex()) {
                case 0:
                    return VmFunction.pushValue(args, toBundle(this.getNativeInstance()).getBoolean(VmFunction.toStringArg(args, 0)));
                case 1:
                    return VmFunction.pushValue(args, toBundle(this.getNativeInstance()).getDouble(VmFunction.toStringArg(args, 0)));
                case 2:
                    return VmFunction.pushValue(args, toBundle(this.getNativeInstance()).getString(VmFunction.toStringArg(args, 0)));
                case 3:
                    // A nested bundle is converted to a script table before it is pushed, so the
                    // script receives a table rather than the bundle itself.
                    return VmFunction.pushValue(args, TableConverter.fromPropertyMap(toBundle(this.getNativeInstance()).getBundle(VmFunction.toStringArg(args, 0))));
                case 4:
                    // Setters push no value and return 0.
                    toBundle(this.getNativeInstance()).putBoolean(VmFunction.toStringArg(args, 0), VmFunction.toBoolean(args, 1));
                    return 0;
                case 5:
                    toBundle(this.getNativeInstance()).putDouble(VmFunction.toStringArg(args, 0), VmFunction.toDouble(args, 1));
                    return 0;
                case 6:
                    toBundle(this.getNativeInstance()).putString(VmFunction.toStringArg(args, 0), VmFunction.toStringArg(args, 1));
                    return 0;
                case 7:
                    // Converts the script table in argument 1 to a bundle before storing it, then
                    // reaches default and returns 0 like the other setters.
                    toBundle(this.getNativeInstance()).putBundle(VmFunction.toStringArg(args, 0), TableConverter.toPropertyMap(VmFunction.toScriptObject(args, 1)));
                default:
                    return 0;
            }
        } catch (NullPointerException e) {
            return 0;
        } catch (Exception e) {
            throw new ScriptException(e.toString());
        }
    }

    /**
     * Goes through require when the native instance is not a bundle, so a wrong receiver fails
     * with the conversion message.
     */
    private static PropertyBundle toBundle(Object obj) {
        VmFunction.require(obj instanceof PropertyBundle, "convert to Bundle ERROR");
        return (PropertyBundle)obj;
    }

    static {
        functionNames[0] = "getBool";
        functionNames[1] = "getNumber";
        functionNames[2] = "getString";
        functionNames[3] = "getTable";
        functionNames[4] = "putBool";
        functionNames[5] = "putNumber";
        functionNames[6] = "putString";
        functionNames[7] = "putTable";
    }
}
