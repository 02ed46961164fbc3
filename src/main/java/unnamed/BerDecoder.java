/*
 * Decodes a BER body into an in-memory tree and answers questions about its top-level elements.
 * parse wraps the stream and calls readList, which reads one tag byte at a time until the stream
 * ends and hands each tag to readValue. readValue reads the length and the content bytes, then
 * builds the value for that tag; lists, records and pairs are decoded again from a stream over
 * their own content. The result is kept in root, and size, getType, getChild and getRoot all read
 * from it. getType and getChild need a successful parse first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Decodes a BER body (definite lengths): 0x0C UTF8String, 0x04 OCTET STRING, 0x02 INTEGER,
 * 0x30 named list, 0x31 record, 0xA0 pair. The top-level elements run to the end of the body.
 */
public final class BerDecoder {
    private NamedList root;

    public BerDecoder() {
    }

    /** Reads to the end of the stream; false when the body is not well formed. */
    public final boolean parse(InputStream in) {
        // Cleared first so that a failed parse leaves size at 0 instead of keeping an older tree.
        root = null;
        try {
            root = readList(new DataInputStream(in), null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final int size() {
        return root != null ? root.size() : 0;
    }

    /** 1 NamedList, 2 Hashtable, 3 Pair, 4 String, 5 byte[], 6 Integer. */
    public final int getType(int i) {
        Object o = root.elementAt(i);
        if (o instanceof NamedList) {
            return 1;
        } else if (o instanceof Hashtable) {
            return 2;
        } else if (o instanceof Pair) {
            return 3;
        } else if (o instanceof String) {
            return 4;
        } else if (o instanceof byte[]) {
            return 5;
        }
        return 6;
    }

    public final NamedList getChild(int i) {
        return (NamedList) root.elementAt(i);
    }

    /** The unnamed list of the top-level elements. */
    public final NamedList getRoot() {
        return root;
    }

    private static NamedList readList(DataInputStream in, String name) throws IOException {
        NamedList list = new NamedList(name);
        // read returns -1 only at a clean end; a tag whose length or content is cut off makes a
        // later read throw, and parse then returns false.
        for (int tag; (tag = in.read()) >= 0; ) {
            list.addElement(readValue(in, tag));
        }
        return list;
    }

    private static String readKey(DataInputStream in) throws IOException {
        Object key = readValue(in, in.readUnsignedByte());
        if (!(key instanceof String)) {
            throw new IOException("Key is not a UTF8String");
        }
        return (String) key;
    }

    private static Object readValue(DataInputStream in, int tag) throws IOException {
        int len = in.readUnsignedByte();
        // Long form: the low 7 bits give the number of length bytes. For example, 0x82 0x01 0x00
        // gives n = 2 and len = 256.
        if (len >= 0x80) {
            int n = len & 0x7f;
            if (n < 1 || n > 4) {
                throw new IOException("Bad length");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | in.readUnsignedByte();
            }
            // Four length bytes with the top bit set overflow into a negative int, which is
            // rejected here.
            if (len < 0) {
                throw new IOException("Bad length");
            }
        }
        byte[] content = StreamTextReader.readFully(in, len);
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(content));
        switch (tag) {
            case 0x0C:
                return new String(content, "UTF-8");
            case 0x04:
                return content;
            case 0x02: {
                if (len < 1 || len > 4) {
                    throw new IOException("Bad INTEGER");
                }
                // The first byte is sign-extended, so the value is two's complement. For example,
                // FF 7F gives -1, then (-1 << 8) | 0x7F = -129.
                int v = content[0];
                for (int i = 1; i < len; i++) {
                    v = (v << 8) | (content[i] & 0xff);
                }
                return new Integer(v);
            }
            case 0x30:
                // The first element of the body must be a UTF8String, which becomes the list's
                // name; readList then reads the remaining elements up to the end of the body.
                return readList(body, readKey(body));
            case 0x31: {
                Hashtable record = new Hashtable();
                while (body.available() > 0) {
                    String key = readKey(body);
                    // A repeated key overwrites the earlier value.
                    record.put(key, readValue(body, body.readUnsignedByte()));
                }
                return record;
            }
            case 0xA0: {
                Pair pair = new Pair(readKey(body), readValue(body, body.readUnsignedByte()));
                if (body.available() > 0) {
                    throw new IOException("Extra bytes in pair");
                }
                return pair;
            }
            default:
                throw new IOException("Unknown tag " + tag);
        }
    }
}
