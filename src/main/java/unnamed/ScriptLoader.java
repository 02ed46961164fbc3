/*
 * Parses a compiled chunk in one pass. load checks the header and records the byte order and field
 * widths it declares. It then reads the top function recursively and wraps it in a Closure with
 * the given environment. Every multi-byte field goes through readUnsigned, so these recorded
 * settings must be in place before any function is read. Debug data other than line numbers is
 * read and dropped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a Lua 5.1 binary chunk (as luac5.1 writes it) into a Prototype tree. The header's
 * endianness and its sizes of int, size_t, Instruction and number are honoured.
 */
public final class ScriptLoader {
    private final DataInputStream in;
    private boolean littleEndian;
    private int sizeInt;
    private int sizeSizeT;
    private int sizeInstruction;
    private int sizeNumber;
    /**
     * True when the chunk stores numbers as integers rather than as floating point.
     */
    private boolean integral;

    private ScriptLoader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public static Closure load(InputStream in, ScriptObject env) throws IOException {
        ScriptLoader l = new ScriptLoader(in);
        l.readHeader();
        return new Closure(l.readFunction(null), env);
    }

    private void readHeader() throws IOException {
        // The signature is ESC followed by "Lua", and then the version 0x51 and format 0 follow.
        if (in.readUnsignedByte() != 0x1B || in.readUnsignedByte() != 'L'
                || in.readUnsignedByte() != 'u' || in.readUnsignedByte() != 'a') {
            throw new IOException("not a script chunk");
        }
        int version = in.readUnsignedByte();
        if (version != 0x51) {
            throw new IOException("bad chunk version " + Integer.toHexString(version));
        }
        if (in.readUnsignedByte() != 0) {
            throw new IOException("bad chunk format");
        }
        littleEndian = in.readUnsignedByte() != 0;
        sizeInt = in.readUnsignedByte();
        sizeSizeT = in.readUnsignedByte();
        sizeInstruction = in.readUnsignedByte();
        sizeNumber = in.readUnsignedByte();
        integral = in.readUnsignedByte() != 0;
        // Instructions must be 4 bytes to fit the int code array, and numbers must be 4 or 8 bytes
        // to match a float or a double.
        if (sizeInt < 1 || sizeInt > 8 || sizeSizeT < 1 || sizeSizeT > 8
                || sizeInstruction != 4 || (sizeNumber != 4 && sizeNumber != 8)) {
            throw new IOException("unsupported chunk sizes");
        }
    }

    // An unsigned integer of n bytes in the chunk's byte order.
    private long readUnsigned(int n) throws IOException {
        long v = 0;
        if (littleEndian) {
            for (int i = 0; i < n; i++) {
                // Little-endian example: with n = 2, bytes 0x34 0x12 give 0x1234, while the
                // big-endian branch reads the same bytes as 0x3412.
                v |= ((long) in.readUnsignedByte()) << (8 * i);
            }
        } else {
            for (int i = 0; i < n; i++) {
                v = (v << 8) | in.readUnsignedByte();
            }
        }
        return v;
    }

    private int readInt() throws IOException {
        long v = readUnsigned(sizeInt);
        if (sizeInt < 8) {
            // sign-extend
            int shift = 64 - 8 * sizeInt;
            // With sizeInt 4, a stored 0xFFFFFFFF becomes -1 after the shift by 32 and is then
            // rejected as negative.
            v = (v << shift) >> shift;
        }
        if (v < 0 || v > Integer.MAX_VALUE) {
            throw new IOException("bad integer in chunk");
        }
        return (int) v;
    }

    private String readString() throws IOException {
        long n = readUnsigned(sizeSizeT);
        // A zero length marks an absent string.
        if (n == 0) {
            return null;
        }
        if (n < 0 || n > Integer.MAX_VALUE) {
            throw new IOException("bad string size in chunk");
        }
        byte[] b = new byte[(int) n];
        in.readFully(b);
        // The stored length includes the trailing zero.
        return new String(b, 0, b.length - 1, "UTF-8");
    }

    private Double readNumber() throws IOException {
        long bits = readUnsigned(sizeNumber);
        if (integral) {
            int shift = 64 - 8 * sizeNumber;
            // Integral numbers are sign-extended the same way, so a 4-byte 0xFFFFFFFE yields -2.
            return ScriptContext.fromLong((bits << shift) >> shift);
        }
        if (sizeNumber == 4) {
            // A 4-byte number is a float's bit pattern in the low 32 bits.
            return new Double(Float.intBitsToFloat((int) bits));
        }
        return new Double(Double.longBitsToDouble(bits));
    }

    private Prototype readFunction(String parentSource) throws IOException {
        Prototype p = new Prototype();
        p.source = readString();
        if (p.source == null) {
            // A nested function with no stored source inherits the enclosing function's source,
            // which readFunction passes down.
            p.source = parentSource;
        }
        // The line range of the definition is not kept.
        readInt(); // linedefined
        readInt(); // lastlinedefined
        p.numUpvalues = in.readUnsignedByte();
        p.numParams = in.readUnsignedByte();
        p.isVararg = in.readUnsignedByte();
        // These four fields are always one byte wide, whatever sizes the header declares.
        p.maxStackSize = in.readUnsignedByte();

        int n = readInt();
        p.code = new int[n];
        for (int i = 0; i < n; i++) {
            p.code[i] = (int) readUnsigned(sizeInstruction);
        }

        n = readInt();
        p.constants = new Object[n];
        for (int i = 0; i < n; i++) {
            int type = in.readUnsignedByte();
            switch (type) {
            case 0:
                // Type 0 is nil and stays null in the array.
                break;
            case 1:
                p.constants[i] = ScriptContext.fromBoolean(in.readUnsignedByte() != 0);
                break;
            case 3:
                p.constants[i] = readNumber();
                break;
            case 4:
                p.constants[i] = readString();
                break;
            default:
                throw new IOException("bad constant type " + type);
            }
        }

        n = readInt();
        p.children = new Prototype[n];
        for (int i = 0; i < n; i++) {
            // Children are read depth-first before this function's line table, matching their
            // order in the chunk.
            p.children[i] = readFunction(p.source);
        }

        n = readInt();
        p.lineTable = new int[n];
        for (int i = 0; i < n; i++) {
            p.lineTable[i] = readInt();
        }

        n = readInt(); // local variables: name, startpc, endpc
        for (int i = 0; i < n; i++) {
            readString();
            readInt();
            readInt();
        }

        n = readInt(); // upvalue names
        for (int i = 0; i < n; i++) {
            readString();
        }
        return p;
    }
}
