package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a u2 length-prefixed text whose bytes are taken as chars 0-255.
 */
public final class StreamTextReader {
    /** The text last read. */
    public String value;
    private int maxLength;

    public StreamTextReader(int maxLength) {
        this.maxLength = maxLength;
    }

    /** A length above maxLength (when maxLength is not negative) throws IOException. */
    public final void readText(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        if (maxLength >= 0 && n > maxLength) {
            throw new IOException("Invalid text length: " + n);
        }
        byte[] bytes = readFully(in, n);
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            chars[i] = (char) (bytes[i] & 0xff);
        }
        value = new String(chars);
    }

    public static byte[] readFully(DataInputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return bytes;
    }
}
