/*
 * Holds one stored record: a name and value, two record ids, a store name, a timestamp and two
 * private text fields. write and read move it to and from a data stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordData {

    public String name;
    byte kind;
    public String value;
    int indexRecordId;
    int dataRecordId;
    public long timestamp;
    String storeName;
    private String label;
    private String comment;

    public RecordData() {
        reset();
    }

    public RecordData(String name) {
        this.name = name;
        reset();
    }

    /**
     * Every string except name gets non-null text, so write's writeUTF calls do not fail on them;
     * name keeps whatever the constructor set.
     */
    private void reset() {
        this.kind = 0;
        // The value defaults to the text "0", not to an empty string.
        this.value = "0";
        this.indexRecordId = 0;
        this.dataRecordId = 0;
        this.timestamp = 0L;
        this.storeName = "";
        this.label = "";
        this.comment = "";
    }

    /**
     * read must use this exact order, including storeName before timestamp. name must be set first,
     * since writeUTF throws NullPointerException on null.
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeUTF(this.name);
        out.writeByte(this.kind);
        out.writeUTF(this.value);
        out.writeInt(this.indexRecordId);
        out.writeInt(this.dataRecordId);
        out.writeUTF(this.storeName);
        out.writeLong(this.timestamp);
        out.writeUTF(this.label);
        out.writeUTF(this.comment);
    }

    /**
     * Fields are read in the order write writes them, each overwriting the current value. A short
     * stream throws EOFException partway through, leaving the earlier fields already updated.
     */
    public final void read(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.kind = in.readByte();
        this.value = in.readUTF();
        this.indexRecordId = in.readInt();
        this.dataRecordId = in.readInt();
        this.storeName = in.readUTF();
        this.timestamp = in.readLong();
        this.label = in.readUTF();
        this.comment = in.readUTF();
    }
}
