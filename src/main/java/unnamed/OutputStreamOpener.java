/*
 * Exposes a DataOutputStream-style object to scripts. create wraps the given stream in a
 * DataStreamWriter and builds a method table from methodNames. Each script call lands in apply,
 * which picks the operation by the called name's index in that array. Arguments are read from the
 * call frame and converted to the Java type each write needs. Any IOException comes back to the
 * script as a ScriptException that names the method.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The DataOutputStream object, mirroring java.io.DataOutputStream over a DataStreamWriter (whose
 * getOutputStream gives cache.saveData the bytes written).
 */
public final class OutputStreamOpener extends VmFunction {

    /**
     * Order matters here. Each name's position is the case label that apply switches on, and the
     * error text indexes this array by the same value.
     */
    private static final String[] methodNames = {
        "write",         // 0
        "writeBoolean",  // 1
        "writeByte",     // 2
        "writeShort",    // 3
        "writeChar",     // 4
        "writeInt",      // 5
        "writeLong",     // 6
        "writeDouble",   // 7
        "writeUTF",      // 8
        "writeChars",    // 9
        "flush",         // 10
        "close",         // 11
        "size",          // 12
    };

    public static ScriptObject create(ScriptContext context, OutputStream stream) {
        return createMethodTable(context, new DataStreamWriter(stream), methodNames, new OutputStreamOpener().getClass());
    }

    public final int apply(CallFrame frame, int argCount) {
        DataStreamWriter output = (DataStreamWriter) getNativeInstance();
        try {
            switch (getIndex()) {
                case 0: {
                    require(argCount >= 1, "write requires: byte table || byte");
                    Object value = toObject(frame, 0);
                    // Script numbers arrive as Double, so a number writes a single byte of its
                    // integer value. Any other value is written as a byte sequence.
                    if (value instanceof Double) {
                        output.write(toInt(frame, 0));
                    } else {
                        // A byte table, or a string written as UTF-8.
                        output.write(toBytes(frame, 0));
                    }
                    return 0;
                }
                case 1:
                    require(argCount == 1, "Number of Arguments Error.");
                    output.writeBoolean(toBoolean(frame, 0));
                    return 0;
                case 2:
                    require(argCount == 1, "Number of Arguments Error.");
                    output.writeByte(toInt(frame, 0));
                    return 0;
                case 3:
                    require(argCount == 1, "Number of Arguments Error.");
                    output.writeShort(toInt(frame, 0));
                    return 0;
                case 4: {
                    require(argCount == 1, "Number of Arguments Error.");
                    Object value = toObject(frame, 0);
                    // A string argument goes through toChar and any other value through toInt, so
                    // a character may be passed either as text or as its code.
                    output.writeChar(value instanceof String ? toChar(frame, 0) : toInt(frame, 0));
                    return 0;
                }
                case 5:
                    require(argCount == 1, "Number of Arguments Error.");
                    output.writeInt(toInt(frame, 0));
                    return 0;
                case 6:
                    require(argCount == 1, "Number of Arguments Error.");
                    // The cast truncates toward zero, so 3.9 writes 3 and -3.9 writes -3.
                    output.writeLong((long) toDouble(frame, 0));
                    return 0;
                case 7:
                    require(argCount == 1, "Number of Arguments Error.");
                    output.writeDouble(toDouble(frame, 0));
                    return 0;
                case 8:
                    require(argCount == 1, "Number of Arguments Error.");
                    output.writeUTF(toStringArg(frame, 0));
                    return 0;
                case 9:
                    require(argCount == 1, "Number of Arguments Error.");
                    output.writeChars(toStringArg(frame, 0));
                    return 0;
                // flush, close and size take no arguments and do not check argCount.
                case 10:
                    output.flush();
                    return 0;
                case 11:
                    output.close();
                    return 0;
                case 12:
                    // Pushes the count reported by the writer, while every other case returns 0.
                    return pushInt(frame, output.size());
                default:
                    return 0;
            }
        } catch (IOException e) {
            // For example, a failed writeInt reaches the script as "DataOutputStream.writeInt: "
            // followed by the exception's text.
            throw new ScriptException(new StringBuffer().append("DataOutputStream.").append(methodNames[getIndex()])
                    .append(": ").append(e.toString()).toString());
        }
    }
}
