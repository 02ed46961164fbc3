package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Native function exposed to scripts. Each instance is one entry of a method table, identified by
 * its index, and shares the context and native instance with the other entries.
 */
public abstract class VmFunction implements NativeFunction {
    public static final Logger vmLib = Logger.getLogger("VMLib");
    protected ScriptContext context;
    private Object nativeInstance;
    private int index;
    public ScriptObject table;

    /**
     * One instance per name, created by reflection from type, so type needs an accessible
     * no-argument constructor. Index i matches the name's position, so apply can dispatch on
     * getIndex. A name equal to "__native_instance" is overwritten by the final put.
     */
    public static final ScriptObject createMethodTable(ScriptContext sc,
	    Object nativeInstance, String[] names, Class type) {
	final ScriptObject table = new TableValue();
	for (int i = 0; i < names.length; i++) {
	    VmFunction vmFunction;
	    vmFunction = createInstance(type, sc, nativeInstance, i);
	    table.put(names[i], vmFunction);
	    // Only this overload sets the back-reference. The other overloads leave getTable returning
	    // null.
	    vmFunction.table = table;
	}

	table.put("__native_instance", nativeInstance);
	return table;
    }

    /**
     * Returns null when type cannot be instantiated, because both reflection exceptions are
     * swallowed.
     */
    private static VmFunction createInstance(Class type, ScriptContext sc,
	    Object nativeInstance, int i) {
	VmFunction vmFunction;

	vmFunction = null;
	try {
	    vmFunction = (VmFunction) type.newInstance();
	    vmFunction.context = sc;
	    vmFunction.index = i;
	    vmFunction.nativeInstance = nativeInstance;
	} catch (InstantiationException e) {

	} catch (IllegalAccessException e) {

	}
	return vmFunction;
    }

    public static final ScriptObject createMethodTable(ScriptContext sc,
	    String cacheKey, String[] names, Class type) {
	final ScriptObject table = new TableValue();

	// The table is registered as the global cacheKey before it is filled.
	sc.getGlobals().put(cacheKey, table);

	for (int i = 0; i < names.length; i++) {
	    VmFunction vmFunction;
	    // Here the cache key itself serves as the native instance for every method and for
	    // "__native_instance".
	    vmFunction = createInstance(type, sc, cacheKey, i);
	    table.put(names[i], vmFunction);
	}

	table.put("__native_instance", cacheKey);
	return table;
    }

    /**
     * Creates a method table {@link ScriptObject} registered under the cache
     * key.
     * 
     * @param sc
     *            The sc.
     * @param cacheKey
     *            the cache key
     * @param nativeInstance
     *            the native instance
     * @param names
     *            The names.
     * @param type
     *            The type.
     * @return The method table.
     */
    public static final ScriptObject createMethodTable(ScriptContext sc,
	    String cacheKey, Object nativeInstance, String[] names, Class type) {
	final ScriptObject table = new TableValue();

	sc.getGlobals().put(cacheKey, table);

	for (int i = 0; i < names.length; i++) {
	    VmFunction vmFunction;
	    vmFunction = createInstance(type, sc, nativeInstance, i);
	    table.put(names[i], vmFunction);
	}

	table.put("__native_instance", nativeInstance);
	return table;
    }

    /**
     * Public abstract operation method.
     * 
     * @param callFrame
     *            the call frame
     * @param argumentCount
     *            the argument count
     * @return the int
     */
    public abstract int apply(CallFrame callFrame, int argumentCount);

    public final int getIndex() {
	return this.index;
    }

    public final Object getNativeInstance() {
	return nativeInstance;
    }

    public final ScriptObject getTable() {
	return this.table;
    }

    /**
     * 流程控制 参阅{@link Assert#isTrue(boolean, String)}。
     *
     * @param boolExpr
     *            布尔表达式
     * @param message
     *            消息
     */
    public static void require(boolean boolExpr, String message) {
	// Assert is reached only on failure. The message has already been built by the caller.
	if (!boolExpr) {
	    Assert.isTrue(boolExpr, message);
	}
    }

    /**
     * 相等断言 如果两个整型值相等 则继续执行 否则 提示 exptedValue与actualValue不相等
     *
     * @param exptedValue
     *            Expted value.
     * @param actualValue
     *            Actual value.
     * @param message
     *            提示消息.
     */
    protected static void requireEqual(int exptedValue, int actualValue,
	    String message) {
	require((exptedValue == actualValue), message);
    }

    /**
     * Check the arguement is not null
     * 
     * @param arg
     *            the arg
     * @param message
     *            the message
     */
    protected static void requireNonNull(Object arg, String message) {
	Assert.isTrue((arg != null), message);
    }

    /**
     * Require argument count.
     *
     * @param condition
     *            the condition
     */
    public final void checkArgumentCount(boolean condition) {
	// The message string is built only when the check fails.
	if (!condition) {
	    require(condition, new StringBuffer()
		    .append("Number of Arguments Error.").append(toString())
		    .toString());
	}
    }

    /**
     * Convert integer.
     *
     * @param callFrame
     *            the call frame
     * @param index
     *            the index
     * @return the int
     */
    public static int toInt(CallFrame callFrame, int index) {
	// Truncates toward zero: 3.9 becomes 3 and -3.9 becomes -3. Values beyond the int range clamp
	// to Integer.MAX_VALUE or MIN_VALUE, and NaN becomes 0.
	return (int) ScriptContext.toDouble(callFrame.arg(index));
    }

    /**
     * Convert long.
     *
     * @param callFrame
     *            the call frame
     * @param index
     *            the index
     * @return the long
     */
    public static long toLong(CallFrame callFrame, int index) {
	return (long) ScriptContext.toDouble(callFrame.arg(index));
    }

    /**
     * Convert float.
     *
     * @param callFrame
     *            the call frame
     * @param index
     *            the index
     * @return the float
     */
    public static float toFloat(CallFrame callFrame, int index) {
	return (float) ScriptContext.toDouble(callFrame.arg(index));
    }

    /**
     * Convert object.
     *
     * @param callFrame
     *            the call frame.
     * @param i
     *            the index.
     * @return The object.
     */
    public static Object toObject(CallFrame callFrame, int i) {
	return callFrame.arg(i);
    }

    /**
     * Convert char.
     *
     * @param callFrame
     *            the call frame
     * @param index
     *            the index
     * @return the char
     */
    public static char toChar(CallFrame callFrame, int index) {
	// An empty string throws StringIndexOutOfBoundsException. A null argument yields 'n' from
	// "null".
	return String.valueOf(callFrame.arg(index)).charAt(0);
    }

    /**
     * Convert string.
     * 
     * @param callFrame
     *            The call frame.
     * @param index
     *            The index.
     * @return The string.
     */
    public static String toStringArg(CallFrame callFrame, int index) {
	// Any non-string argument throws ClassCastException.
	return (String) callFrame.arg(index);
    }

    /**
     * Convert boolean.
     *
     * @param callFrame
     *            the call frame
     * @param index
     *            the index
     * @return true, if successful
     */
    public static boolean toBoolean(CallFrame callFrame, int index) {
	return (Boolean) callFrame.arg(index);
    }

    /**
     * Convert double.
     * 
     * @param callFrame
     *            The call frame.
     * @param index
     *            The index.
     * @return The double.
     */
    public static double toDouble(CallFrame callFrame, int index) {
	return ScriptContext.toDouble(callFrame.arg(index));
    }

    /**
     * Convert bytes.
     *
     * @param callFrame
     *            the call frame
     * @param index
     *            the index
     * @return the byte[]
     */
    public static byte[] toBytes(CallFrame callFrame, int index) {
	byte[] data;

	// Tables are converted element by element. Strings are encoded as UTF-8, or with the platform
	// default if UTF-8 is unsupported. Anything else, including null, throws ScriptException.
	Object value = callFrame.arg(index);
	if (value instanceof ScriptObject) {
	    
	    return VmFunction.toByteArray((ScriptObject)value);
	} else if(value instanceof String) {
	    try {
	        data = ((String) value).getBytes("UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        data = ((String) value).getBytes();
	    }
	    return data;
	}
	throw new ScriptException("unknow data structure received from vm:" + value);
    }

    /**
     * Convert integer array.
     *
     * @param callFrame
     *            the call frame
     * @param index
     *            the index
     * @return the int[]
     */
    public static int[] toIntArray(CallFrame callFrame, int index) {
	int[] ints;

	Object value = callFrame.arg(index);
	if (value instanceof ScriptObject) {
	    ScriptObject args = (ScriptObject) value;
	    ints = new int[args.size()];
	    for (int i = 0; i < ints.length; i++) {
		// Script arrays are 1-based, so Java index i reads key i+1. Every element must be a
		// Double.
		ints[i] = ((Double) args.get(ScriptContext
			.fromLong(i + 1))).intValue();
	    }
	} else {
	    if (value instanceof String) {
		// A string is parsed as a single decimal integer, and NumberFormatException escapes for
		// non-numbers.
		return new int[] { Integer.parseInt((String) value) };
	    }
	    throw new ScriptException("unknow data structure received from vm:" + value);
	}

	return ints;
    }


    /**
     * Convert characters array.
     *
     * @param callFrame
     *            the call frame
     * @param index
     *            the index
     * @return the char[]
     */
    public static char[] toCharArray(CallFrame callFrame, int index) {
	char[] chars;

	Object value = callFrame.arg(index);
	if (value instanceof ScriptObject) {
	    ScriptObject args = (ScriptObject) value;
	    chars = new char[args.size()];
	    for (int i = 0; i < chars.length; i++) {
		// The char cast keeps only the low 16 bits of the integer part.
		chars[i] = (char) ((Double) args.get(ScriptContext
			.fromLong(i + 1))).intValue();
	    }
	} else if(value instanceof String) {
	    chars = ((String) value).toCharArray();
	} else {
	    throw new ScriptException("unknow data structure received from vm:" + value);
	}
	
	return chars;
    }

    /**
     * Convert to {@link ScriptObject}.
     *
     * @param callFrame
     *            the call frame
     * @param index
     *            the index
     * @return the script object
     */
    public static ScriptObject toScriptObject(CallFrame callFrame, int index) {
	return (ScriptObject) callFrame.arg(index);
    }

    /**
     * Pushes the result.
     *
     * @param callFrame
     *            the call frame.
     * @param intResult
     *            the int result.
     * @return the int.
     */
    public static int pushInt(CallFrame callFrame, int intResult) {
	callFrame.pushResult(ScriptContext.fromLong(intResult));
	// The return value is the count of pushed results, always 1 here.
	return 1;
    }

    /**
     * Pushes the result.
     * 
     * @param callFrame
     *            The call frame.
     * @param result
     *            The push result.
     * @return The int.
     */
    public static int pushBoolean(CallFrame callFrame, boolean result) {
	callFrame.pushResult(ScriptContext.fromBoolean(result));
	return 1;
    }

    /**
     * Pushes the result.
     * 
     * @param callFrame
     *            The call frame.
     * @param result
     *            The push result.
     * @return The int.
     */
    protected static int pushShort(CallFrame callFrame, short result) {
	callFrame.pushResult(ScriptContext.fromLong(result));
	return 1;
    }

    /**
     * 推送任意类型的返回值。
     * @param callFrame
     *                CallFrame
     * @param value
     *                需要推送的值
     * @return int
     *                推送值数量
     */
    public static int pushValue(CallFrame callFrame, Object value) {
	// Null is pushed as-is, so scripts receive nil.
	if (value == null) {
	    callFrame.pushResult(null);
	    return 1;
	} else {
	    callFrame.pushResult(value);
	    return 1;
	}
    }

    /**
     * Pushes the result.
     * 
     * @param callFrame
     *            The call frame.
     * @param result
     *            The push result.
     * @return The int.
     */
    public static int pushVector(CallFrame callFrame, Vector result) {
	TableValue resultTable;

	resultTable = new TableValue();
	for (int i = 0; i < result.size(); i++) {
	    resultTable.put(ScriptContext.fromLong(i + 1),
		    result.elementAt(i));
	}

	return callFrame.pushResult(resultTable);
    }

    /**
     * Pushes a null result.
     * 
     * @param callFrame
     *            The call frame.
     * @return The int.
     */
    public static int pushNull(CallFrame callFrame) {
	callFrame.pushResult(null);
	return 1;
    }

    /**
     * Pushes the result.
     * 
     * @param callFrame
     *            The call frame.
     * @param result
     *            The push result.
     * @return The int.
     */
    public static int pushDouble(CallFrame callFrame, double result) {
	return callFrame.pushResult(ScriptContext.fromDouble(result));
    }

    /**
     * Public static push the result.
     * 
     * @param cf
     *            The call frame.
     * @param args
     *            The int result.
     * @return The int.
     */
    public static int pushIntArray(CallFrame cf, int[] args) {
	TableValue table = new TableValue();
	for (int i = 0; i < args.length; i++) {
	    table.put(ScriptContext.fromLong(i + 1),
		    ScriptContext.fromLong(args[i]));
	}

	return cf.pushResult(table);
    }

    /**
     * Public static push the result.
     * 
     * @param cf
     *            The call frame.
     * @param args
     *            The byte result.
     * @return The int.
     */
    public static int pushByteArray(CallFrame cf, byte[] args) {
	TableValue table = new TableValue();
	for (int i = 0; i < args.length; i++) {
	    // Bytes are signed, so 0xFF reaches the script as -1.
	    table.put(ScriptContext.fromLong(i + 1),
		    ScriptContext.fromLong(args[i]));
	}

	return cf.pushResult(table);
    }

    /**
     * Pushes a table of int tables, one per row.
     *
     * @param cf
     *            The call frame.
     * @param rows
     *            The rows.
     * @return The int.
     */
    public static int pushIntArrays(CallFrame cf, int[][] rows) {
	TableValue table = new TableValue();
	for (int i = 0; i < rows.length; i++) {
	    TableValue row = new TableValue();
	    for (int j = 0; j < rows[i].length; j++) {
		row.put(ScriptContext.fromLong(j + 1),
			ScriptContext.fromLong(rows[i][j]));
	    }
	    table.put(ScriptContext.fromLong(i + 1), row);
	}

	return cf.pushResult(table);
    }

    /**
     * Convert script object as byte array.
     *
     * @param args
     *            the args
     * @return the byte[]
     */
    public static byte[] toByteArray(ScriptObject args) {
	// A table wrapping a native byte array, as cache.loadData returns, yields that array.
	if (args.get("__native_instance") instanceof byte[]) {
	    return (byte[]) args.get("__native_instance");
	}
	byte[] data = new byte[args.size()];
	for (int i = 0; i < data.length; i++) {
	    // Keeps the low 8 bits of the integer part: 255.0 becomes -1 and 256.0 becomes 0. A
	    // missing key throws NullPointerException.
	    data[i] = ((Double)
		    args.get(ScriptContext.fromLong(i + 1))).byteValue();
	}
	return data;
    }

    /**
     * Convert script object as string array.
     *
     * @param args
     *            the args
     * @return the string[]
     */
    public static String[] toStringArray(ScriptObject args) {
	String[] data = new String[args.size()];
	for (int i = 0; i < data.length; i++) {
	    data[i] = (String) args.get(ScriptContext.fromLong(i + 1));
	}
	return data;
    }

    /**
     * Convert script object as script object array.
     * 
     * @param args
     *            The args.
     * @return The ScriptObject[].
     */
    public static ScriptObject[] toScriptObjectArray(ScriptObject args) {
	// The array's runtime type is TableValue[], so storing any other ScriptObject throws
	// ArrayStoreException.
	ScriptObject[] data = new TableValue[args.size()];
	for (int i = 0; i < data.length; i++) {
	    data[i] = (ScriptObject) args.get(ScriptContext.fromLong(i + 1));
	}
	return data;
    }


    /**
     * Convert hashtable as table.
     *
     * @param hash
     *            the hash
     * @return the table
     */
    public static ScriptObject toTable(Hashtable hash) {

	// Strings are copied directly, byte arrays are wrapped in a table under "__native_instance",
	// and nested Hashtable and NamedList values are converted recursively. Values of any other
	// type are left out.
	final TableValue table = new TableValue();
	final Hashtable pendings = new OrderedHashtable();

	Object value;
	ValueBundle pending;
	Enumeration enumeration = hash.keys();
	Object name;

	while (enumeration.hasMoreElements()) {
	    name = enumeration.nextElement();
	    value = hash.get(name);
	    if (value instanceof String) {
		table.put(name, value);
		continue;
	    }

	    if (value instanceof byte[]) {
		TableValue pair = new TableValue();
		pair.put("__native_instance", value);
		table.put(name, pair);
		continue;
	    }
	    if (value instanceof Hashtable) {
		value = VmFunction.toTable((Hashtable) value);
		pending = (ValueBundle) pendings.get(name);
		if (pending == null) {
		    pending = new ValueBundle(value);
		    pendings.put(name, pending);
		    table.put(name, value);
		} else {
		    pending.add(value);
		}
	    } else if (value instanceof NamedList) {
		value = VmFunction.toTable((NamedList) value, false);
		pending = (ValueBundle) pendings.get(name);
		if (pending == null) {
		    pending = new ValueBundle(value);
		    pendings.put(name, pending);
		    table.put(name, value);
		} else {
		    pending.add(value);
		}
	    }
	}

	// Second pass: each nested entry is replaced by its bundle's value, in the order the names
	// were first seen.
	enumeration = pendings.keys();
	while (enumeration.hasMoreElements()) {
	    name = enumeration.nextElement();
	    table.put(name, ((ValueBundle) pendings.get(name)).toValue());
	}

	return table;
    }

    /**
     * Convert named list as table.
     * 
     * @param array
     *            The array.
     * @param keyed
     *            The keyed.
     * @return The table.
     */
    public static ScriptObject toTable(NamedList array,
	    boolean keyed) {
	// Hashtable elements get consecutive integer keys from 1. NamedList elements are keyed by
	// their name, and values sharing a name are gathered into one bundle. Any other element type
	// throws ScriptException.
	final TableValue table = new TableValue();
	final Hashtable pendings = new OrderedHashtable();

	Object value;
	Double index;
	ValueBundle pending;
	int next = 1;
	Enumeration enumeration = array.elements();

	while (enumeration.hasMoreElements()) {
	    value = enumeration.nextElement();
	    if (value instanceof Hashtable) {
		value = VmFunction.toTable((Hashtable) value);

		// The first hashtable's entries are also copied into the result.
		if (keyed) {
		    // Cleared at once, so only the first hashtable's entries are copied into the result.
		    keyed = false;
		    final ScriptObject source = (ScriptObject) value;
		    final Hashtable copied = new OrderedHashtable();
		    Object key = null;
		    Object item;
		    // Walks keys from null until nextKey returns null or a key maps to null. Either one
		    // ends the copy.
		    do {
			item = null;
			if ((key = source.nextKey(key)) != null
				&& (item = source.get(key)) != null) {
			    if (copied.get(key) == null) {
				copied.put(key, new ValueBundle(item));
			    }
			    table.put(key, item);
			}
		    } while (item != null);

		    Enumeration copiedKeys = copied.keys();
		    while (copiedKeys.hasMoreElements()) {
			Object copiedKey = copiedKeys.nextElement();
			table.put(copiedKey,
				((ValueBundle) copied.get(copiedKey)).toValue());
		    }
		}

		// next advances only for Hashtable elements: [Hashtable, NamedList "a", Hashtable] yields
		// keys 1, "a", 2.
		index = ScriptContext.fromLong(next++);

		pending = (ValueBundle) pendings.get(index);
		if (pending == null) {
		    pending = new ValueBundle(value);
		    pendings.put(index, pending);
		    table.put(index, value);
		} else {
		    pending.add(value);
		}
	    } else if (value instanceof NamedList) {
		NamedList pairs = (NamedList) value;
		value = null;
		// A one-element list is unwrapped to that element, which must itself be a Hashtable or
		// NamedList.
		if (pairs.size() == 1) {
		    value = pairs.firstElement();
		    if (value instanceof Hashtable) {
			value = VmFunction.toTable((Hashtable) value);
		    } else if (value instanceof NamedList) {
			value = VmFunction.toTable((NamedList) value, false);
		    } else {
			throw new ScriptException("single of non-paired data stored in Vector");
		    }
		} else {
		    value = VmFunction.toTable(pairs, false);
		}

		pending = (ValueBundle) pendings.get(pairs.name);
		if (pending == null) {
		    pending = new ValueBundle(value);
		    pendings.put(pairs.name, pending);
		    table.put(pairs.name, value);
		} else {
		    pending.add(value);
		}
	    } else {
		throw new ScriptException("multiple of non-paired data stored in Vector");
	    }
	}

	// Final pass: each collected key is overwritten with its bundle's combined value.
	enumeration = pendings.keys();
	while (enumeration.hasMoreElements()) {
	    value = enumeration.nextElement();
	    table.put(value,
		    ((ValueBundle) pendings.get(value))
			.toValue());
	}

	return table;
    }
}
