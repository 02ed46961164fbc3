/*
 * Reads a header from a DataInputStream in a fixed order: four UTF strings, then a payload bundle,
 * then a byte and a string that are read only to skip them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StreamHeader {
    public String name;
    public String eventName;
    public String asyncFile;
    public String asyncFunction;
    public PropertyBundle payload = new PropertyBundle();

    public StreamHeader(DataInputStream in) throws IOException {
        name = in.readUTF();
        eventName = in.readUTF();
        asyncFile = in.readUTF();
        asyncFunction = in.readUTF();
        payload.readFrom(in);
        in.readByte();
        in.readUTF();
    }
}
