package unnamed;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * The native side of a script output stream.
 */
public final class DataStreamWriter extends DataOutputStream {

    public DataStreamWriter(OutputStream out) {
        super(out);
    }

    public final OutputStream getOutputStream() {
        return out;
    }
}
