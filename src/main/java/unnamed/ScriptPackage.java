/*
 * Parses a script package index from a data stream: a leading UTF string, an entry count, then
 * that many name and int pairs, each stored as a NamedData entry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScriptPackage {

    static {
        Logger.getLogger("ScriptPackage");
    }

    /**
     * The content of this script package.
     */
    NamedData[] entries;
    /**
     * Reads the content of this script package.
     * @param handle
     * @throws IOException
     */
    public final void read(final DataInputStream handle) throws IOException {
        // Read only to advance the stream to the count.
        handle.readUTF();
		
        int count = handle.readInt();

        // A count of zero yields an empty array.
        if (count < 0) {
            throw new IOException("Invalid entry count: " + count);
        }

        Vector list = new Vector();
		
        for (int i = 0; i < count; i++) {
            String name = handle.readUTF();
            list.addElement(new NamedData(
            		name, handle.readInt()));
        }

        NamedData[] result = new NamedData[list.size()];
        list.copyInto(result);
        // Assigned only after every entry is read, so a failing read keeps the previous entries.
        this.entries = result;
    }
}
