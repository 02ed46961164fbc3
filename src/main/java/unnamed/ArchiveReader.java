package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a ZIP archive held in memory.
 */
public final class ArchiveReader {
    private byte[] data;

    public ArchiveReader(byte[] data) {
        this.data = data;
    }

    /** Entry names in archive order; empty when the bytes are not a ZIP archive. */
    public final Vector listEntries() {
        Vector names = new Vector();
        try {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.addElement(e.getName());
            }
            zip.close();
        } catch (IOException e) {
        }
        return names;
    }

    /** The bytes of the named entry; IOException when it is missing. */
    public final byte[] extract(String name) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    for (int n; (n = zip.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    return out.toByteArray();
                }
            }
        } finally {
            zip.close();
        }
        throw new IOException("No entry: " + name);
    }
}
