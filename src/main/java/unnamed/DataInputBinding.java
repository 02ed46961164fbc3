/*
 * Script-side reader over a native DataInputStream. create wraps an InputStream and builds a
 * method table from methodNames, and apply picks the operation from getIndex(), whose values
 * follow the positions in methodNames. Each call fetches the current stream from the table, reads
 * from it and pushes the result onto the caller's frame. Any IOException becomes a ScriptException
 * naming the method.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The DataInputStream object, mirroring java.io.DataInputStream. The stream is read from the
 * table's "__native_instance" on every call, since cache.saveData and sys.BERDecoder replace it
 * after consuming the old one.
 */
public final class DataInputBinding extends VmFunction {

    /**
     * Each position is the case number in apply, and the same array supplies the method name in
     * error messages, so the order must not change.
     */
    private static final String[] methodNames = {
        "read",               // 0
        "readBoolean",        // 1
        "readByte",           // 2
        "readUnsignedByte",   // 3
        "readShort",          // 4
        "readUnsignedShort",  // 5
        "readChar",           // 6
        "readInt",            // 7
        "readLong",           // 8
        "readDouble",         // 9
        "readUTF",            // 10
        "readFully",          // 11
        "skipBytes",          // 12
        "available",          // 13
        "close",              // 14
    };

    public static ScriptObject create(ScriptContext context, InputStream stream) {
        // An existing DataInputStream is used as is rather than wrapped a second time.
        DataInputStream input = stream instanceof DataInputStream ? (DataInputStream) stream : new DataInputStream(stream);
        return createMethodTable(context, input, methodNames, new DataInputBinding().getClass());
    }

    public final int apply(CallFrame frame, int argCount) {
        Object instance = getTable().get("__native_instance");
        // instanceof is false for null as well as for any other type, so a missing instance also
        // reaches checkArgumentCount as false before the cast.
        checkArgumentCount(instance instanceof DataInputStream);
        DataInputStream input = (DataInputStream) instance;
        try {
            switch (getIndex()) {
                case 0:
                    return pushInt(frame, input.read());
                case 1:
                    return pushBoolean(frame, input.readBoolean());
                case 2:
                    // readByte is signed and readUnsignedByte is not: a byte 0xFF gives -1 here
                    // and 255 in case 3.
                    return pushInt(frame, input.readByte());
                case 3:
                    return pushInt(frame, input.readUnsignedByte());
                case 4:
                    return pushInt(frame, input.readShort());
                case 5:
                    return pushInt(frame, input.readUnsignedShort());
                case 6:
                    return pushValue(frame, String.valueOf(input.readChar()));
                case 7:
                    return pushInt(frame, input.readInt());
                case 8:
                    return pushDouble(frame, input.readLong());
                case 9:
                    return pushDouble(frame, input.readDouble());
                case 10:
                    return pushValue(frame, input.readUTF());
                case 11: {
                    require(argCount == 1, "readFully requires: length");
                    // The first argument sets how many bytes to read; readFully waits until all of
                    // them arrive or ends with an EOFException, which the catch below reports.
                    byte[] data = new byte[toInt(frame, 0)];
                    input.readFully(data);
                    return pushByteArray(frame, data);
                }
                case 12:
                    require(argCount == 1, "skipBytes requires: count");
                    // Pushes the number of bytes actually skipped, which can be smaller than the
                    // count asked for.
                    return pushInt(frame, input.skipBytes(toInt(frame, 0)));
                case 13:
                    return pushInt(frame, input.available());
                case 14:
                    input.close();
                    return 0;
                default:
                    return 0;
            }
        } catch (IOException e) {
            throw new ScriptException(new StringBuffer().append("DataInputStream.").append(methodNames[getIndex()])
                    .append(": ").append(e.toString()).toString());
        }
    }
}
