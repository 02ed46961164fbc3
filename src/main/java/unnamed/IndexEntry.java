package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One named list of indices: UTF name, int count, count ints.
 */
public final class IndexEntry {
    public String name;
    public int[] indices;

    public IndexEntry(DataInputStream in) throws IOException {
        name = in.readUTF();
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("bad index count " + n);
        }
        indices = new int[n];
        for (int i = 0; i < n; i++) {
            indices[i] = in.readInt();
        }
    }
}
