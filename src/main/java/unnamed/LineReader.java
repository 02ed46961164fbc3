package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads UTF-8 text line by line.
 */
public final class LineReader {
    private InputStream in;
    private int pending = -1;

    public LineReader(InputStream in) {
        if (in == null) {
            throw new NullPointerException();
        }
        this.in = in;
    }

    /** The next line without its "\n", "\r\n" or "\r"; null at the end. */
    public final String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = pending >= 0 ? pending : in.read();
        pending = -1;
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            if (c == '\r') {
                if ((c = in.read()) != '\n') {
                    pending = c;
                }
                break;
            }
            line.write(c);
            c = in.read();
        }
        return new String(line.toByteArray(), "UTF-8");
    }
}
