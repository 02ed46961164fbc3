/*
 * Stores typed values under string keys in an OrderedHashtable, with typed put and get helpers
 * that wrap or unwrap primitives. readFrom decodes a binary stream: an int entry count, then for
 * each entry a UTF key, a type byte and a value. Arrays are prefixed by a short length that
 * readLength checks for being non-negative. Type 18 nests a whole bundle by calling readFrom
 * recursively, so the nesting depth follows the data. equals compares two bundles entry by entry
 * through the same key and get calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
* Tabla de propiedades basada en OrderedHashtable que puede cargarse desde un
* flujo de datos.
*/
public final class PropertyBundle extends OrderedHashtable {
    public final void putBoolean(String key, boolean value) {
        super.put(key, new Boolean(value));
    }
    public final void putDouble(String key, double value) {
        super.put(key, new Double(value));
    }
    public final void putString(String key, String value) {
        // Stores a new String copy of value; a null value throws NullPointerException from the
        // String constructor.
        super.put(key, new String(value));
    }
    public final void putBytes(String key, byte[] value) {
        super.put(key, value);
    }
    public final void putBundle(String key, PropertyBundle value) {
        super.put(key, value);
    }
    /**
     * Unboxes by cast, so a value stored under key as any other type throws ClassCastException.
     */
    public final boolean getBoolean(String key) {
        return ((Boolean)super.get(key)).booleanValue();
    }
    /**
     * Only Double values pass this cast; entries that readFrom decoded as Float (type 7) or
     * Integer (type 5) throw ClassCastException here.
     */
    public final double getDouble(String key) {
        return ((Double)super.get(key)).doubleValue();
    }
    public final String getString(String key) {
        return (String)super.get(key);
    }
    public final PropertyBundle getBundle(String key) {
        return (PropertyBundle)super.get(key);
    }
    public final Object getObject(String key) {
        return super.get(key);
    }
    /**
    * <u>Cargar el PropertyBundle</u><br><br>
    * Este método lee los bytes desde <var>dis</var> y carga los datos en forma
    * de propiedades, en el PropertyBundle.
    *
    * Formato: número de entradas y, por cada una, la clave, el tipo y el valor.
    * Los tipos desconocidos se omiten.
    */
    public final void readFrom(DataInputStream dis) throws IOException {
        // obj is shared across iterations; every listed case assigns it before the put below, and
        // the default case bypasses the put with continue, so no earlier value is stored again.
        Object obj;
        // A count of zero or less leaves the bundle unchanged, since the loop body never runs.
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            String key = dis.readUTF();
            byte type = dis.readByte();
            switch(type) {
              case 1: {
                obj = new Boolean(dis.readBoolean());
                break;
              }
              case 2: {
                obj = new Byte(dis.readByte());
                break;
              }
              case 3: {
                // Chars are wrapped in CharHolder rather than Character, so readers of this entry
                // must cast to CharHolder.
                obj = new CharHolder(dis.readChar());
                break;
              }
              case 4: {
                obj = new Short(dis.readShort());
                break;
              }
              case 5: {
                obj = new Integer(dis.readInt());
                break;
              }
              case 6: {
                obj = new Long(dis.readLong());
                break;
              }
              case 7: {
                obj = new Float(dis.readFloat());
                break;
              }
              case 8: {
                obj = new Double(dis.readDouble());
                break;
              }
              case 9: {
                obj = new String(dis.readUTF());
                break;
              }
              case 10: {
                // readLength returns 0 to 32767; a zero-length array skips readFully and is stored
                // as an empty array.
                byte[] bytes = new byte[readLength(dis)];
                if (bytes.length > 0) {
                    dis.readFully(bytes);
                }
                obj = bytes;
                break;
              }
              case 11: {
                short[] shorts = new short[readLength(dis)];
                for (int j = 0; j < shorts.length; j++) {
                    shorts[j] = dis.readShort();
                }
                obj = shorts;
                break;
              }
              case 12: {
                char[] chars = new char[readLength(dis)];
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = dis.readChar();
                }
                obj = chars;
                break;
              }
              case 13: {
                int[] ints = new int[readLength(dis)];
                for (int j = 0; j < ints.length; j++) {
                    ints[j] = dis.readInt();
                }
                obj = ints;
                break;
              }
              case 14: {
                long[] longs = new long[readLength(dis)];
                for (int j = 0; j < longs.length; j++) {
                    longs[j] = dis.readLong();
                }
                obj = longs;
                break;
              }
              case 15: {
                float[] floats = new float[readLength(dis)];
                for (int j = 0; j < floats.length; j++) {
                    floats[j] = dis.readFloat();
                }
                obj = floats;
                break;
              }
              case 16: {
                double[] doubles = new double[readLength(dis)];
                for (int j = 0; j < doubles.length; j++) {
                    doubles[j] = dis.readDouble();
                }
                obj = doubles;
                break;
              }
              case 17: {
                String[] strings = new String[readLength(dis)];
                for (int j = 0; j < strings.length; j++) {
                    strings[j] = dis.readUTF();
                }
                obj = strings;
                break;
              }
              case 18: {
                // Reads a short block count and merges every block, each with its own int entry
                // count, into one new bundle; a count of 0 or less yields an empty bundle.
                short blocks = dis.readShort();
                PropertyBundle bundle = new PropertyBundle();
                for (int j = 0; j < blocks; j++) {
                    bundle.readFrom(dis);
                }
                obj = bundle;
                break;
              }
              default: {
                continue;
              }
            }
            super.put(key, obj);
        }
    }
    private static int readLength(DataInputStream dis) throws IOException {
        // The length is a signed 16-bit value: bytes 0x00 0x05 give 5, while 0xFF 0xFF give -1 and
        // abort the load with IOException.
        short length = dis.readShort();
        if (length < 0) {
            throw new IOException("Invalid array length: " + length);
        }
        return length;
    }
    public final int size() {
        return super.size();
    }
    public final Enumeration keys() {
        return super.keys();
    }
    /**
    * Compara <var>o</var> con esta clase.<br><br>
    *
    * Sobrescribe el método de Object.
    */
    public final boolean equals(Object o) {
        // Anything that is not a bundle, including null, is unequal, since instanceof is false for
        // null.
        if (!(o instanceof PropertyBundle)) {
            return false;
        }
        PropertyBundle other = (PropertyBundle)o;
        // Sizes must match first, so checking that each of this bundle's keys maps to an equal
        // value in other also covers other's keys.
        if (other.size() != size()) {
            return false;
        }
        Enumeration keys = keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Values use their own equals, so array entries such as byte[] match only when both
            // bundles hold the same array instance.
            if (!get(key).equals(other.get(key))) {
                return false;
            }
        }
        return true;
    }
}
