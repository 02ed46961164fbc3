/*
 * Decodes Base64 text into a byte array through one static method on a class that cannot be
 * instantiated. Each character becomes a 6-bit value that is pushed into a bit accumulator, and a
 * byte is taken out whenever eight bits are pending.
 */
package unnamed;

import java.io.IOException;

/**
 * Base64 text to bytes (sys.strDecrypt).
 */
public final class TextCodec {

    private TextCodec() {
    }

    /**
     * Decodes Base64 ('-' and '_' also read as '+' and '/'); line breaks and spaces are skipped,
     * '=' ends the data. Any other character, or a dangling single character, throws IOException.
     */
    public static byte[] decode(String text) throws IOException {
        // Three bytes per four characters, plus slack; skipped whitespace and an early '=' give
        // fewer bytes, so the buffer is trimmed at the end.
        byte[] out = new byte[text.length() * 3 / 4 + 3];
        int count = 0;
        int bits = 0;
        int pending = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int v;
            if (c >= 'A' && c <= 'Z') {
                v = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                v = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                v = c - '0' + 52;
            } else if (c == '+' || c == '-') {
                v = 62;
            } else if (c == '/' || c == '_') {
                v = 63;
            } else if (c == '=') {
                break;
            } else if (c == ' ' || c == '\r' || c == '\n' || c == '\t') {
                continue;
            } else {
                throw new IOException("bad base64 character: " + c);
            }
            // For example, "TW" gives 19 and 22: (19 << 6 | 22) = 1238, 12 bits pending, so 1238
            // >> 4 = 77 is written and 4 bits stay pending.
            bits = (bits << 6) | v;
            pending += 6;
            if (pending >= 8) {
                pending -= 8;
                out[count++] = (byte) (bits >> pending);
            }
        }
        // Six pending bits mean one lone character, which cannot fill a byte; the 4 or 2 bits left
        // by two or three characters are dropped.
        if (pending >= 6) {
            throw new IOException("truncated base64 data");
        }
        byte[] result = new byte[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }
}
