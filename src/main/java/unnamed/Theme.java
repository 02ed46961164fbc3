/*
 * Holds theme settings in a Hashtable filled by load. load reads a resource line by line, skips
 * blank lines and lines starting with "//", splits each line on "=", and converts the value text
 * by its shape. The order of tests is a "0x" hex integer, true/false, a comma list for font or
 * color keys, then an int, and otherwise the plain string. Getters cast the stored object and fall
 * back to 0, false or Fonts.smallFont for a missing key, so each key must be read with the getter
 * that matches how its value was parsed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Theme values (ints, booleans, fonts, strings) read from a key=value resource.
 */
public final class Theme {
    private Hashtable values = new Hashtable();

    static {
        Logger.getLogger("Theme");
    }

    public final int getInt(String key) {
        Integer i = (Integer) values.get(key);
        return i == null ? 0 : i.intValue();
    }

    public final boolean getBoolean(String key) {
        Boolean b = (Boolean) values.get(key);
        return b == null ? false : b.booleanValue();
    }

    public final Font getFont(String key) {
        Font f = (Font) values.get(key);
        return f == null ? Fonts.smallFont : f;
    }

    /**
     * Loads the key=value lines of the given resource.
     * 
     * @param path
     */
    public final void load(String path) {
        // Class.getResourceAsStream resolves a path without a leading "/" relative to the
        // unnamed package.
        InputStream rs = Theme.class.getResourceAsStream(path);
        // A missing resource leaves the table unchanged without any error.
        if (rs != null) {
            LineReader lr = new LineReader(rs);
            String line = null;
            try {
                do {
                    line = lr.readLine();
                    if (line != null) {
                        line = line.trim();
                        if ((line.length() != 0)
                                && !line.startsWith("//")) {
                            String[] items = StringUtils.split(line, "=");
                            // Lines that split into fewer than two parts are ignored; only the
                            // first two parts are used.
                            if (items.length > 1) {
                                Object value = null;
                                String key = items[0].trim();
                                String stringValue = items[1].trim();
                                // color
                                if (stringValue.startsWith("0x")) {
                                    // The digits after "0x" are read as base 16, so "0xFF8800"
                                    // stores 16746496. Malformed digits throw
                                    // NumberFormatException out of load, because only IOException
                                    // is caught.
                                    int color = Integer
                                            .parseInt(stringValue.substring(
                                                    "0x".length(), stringValue
                                                            .length()), 16);
                                    value = new Integer(color);
                                } else if (stringValue.equalsIgnoreCase("false")) {
                                    value = new Boolean(false);
                                } else if (stringValue.equalsIgnoreCase("true")) {
                                    value = new Boolean(true);
                                } else if (stringValue.indexOf(",") != -1) {
                                    items = StringUtils.split(stringValue, ",");
                                    // A ":font" key needs face, style and size integers for
                                    // Font.getFont. A ":color" key joins red, green and blue, so
                                    // "255,136,0" becomes (255<<16)+(136<<8)+0 = 16746496. A comma
                                    // list under any other key leaves value null.
                                    if (key.endsWith(":font")) {
                                        int face = Integer.parseInt(items[0]);
                                        int style = Integer.parseInt(items[1]);
                                        int size = Integer.parseInt(items[2]);
                                        value = Font.getFont(face, style, size);
                                    } else if (key.endsWith(":color")) {
                                        int color = (Integer.parseInt(items[0]) << 16)
                                                + (Integer
                                                        .parseInt(items[1]) << 8)
                                                + Integer.parseInt(items[2]);
                                        value = new Integer(color);
                                    }
                                } else {
                                    // Starts as the raw string, so text that does not parse as an
                                    // int is stored as a String.
                                    value = stringValue;
                                    // Number - int
                                    try {
                                        value = new Integer(Integer
                                                .parseInt(stringValue));
                                    } catch (Exception err) {
                                        try {
                                            if (stringValue
                                                    .equalsIgnoreCase("true")) {
                                                value = new Boolean(true);
                                            } else if (stringValue
                                                    .equalsIgnoreCase("false")) {
                                                value = new Boolean(false);
                                            } else {
                                                throw new NumberFormatException(
                                                        "Non-Boolean value:"
                                                                + stringValue);
                                            }
                                        } catch (Exception err2) {
                                            // Not boolean. Not int -> string
                                        }
                                    }
                                }

                                // Only comma lists under keys without a ":font" or ":color" suffix
                                // reach here with null, and they are dropped.
                                if (value != null) {
                                    values.put(key, value);
                                }
                            }
                        }
                    }
                } while (line != null);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
