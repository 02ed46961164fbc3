/*
 * Stores string and integer attributes for one named element, with an optional parent set that
 * supplies values this set lacks. Every typed getter reads its own Hashtable first, asks the
 * parent only when the key is absent, and falls back to the caller's default at the end of the
 * chain. A key that is present but unreadable yields the default without consulting the parent.
 * Strings are converted on each read into booleans, ints, doubles, TextField constraints, Graphics
 * anchor flags or a Padding. putString and putInt write only on change and report through
 * onValueChanged unless silent, while putAll copies a table without reporting.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class AttributeSet {
    String name;
    /**
     * Consulted only for keys missing from values, so a local entry always shadows the parent's.
     */
    private AttributeSet parent;
    /**
     * Holds String values from putString and putAll and Integer values from putInt; getInt and
     * getDouble also accept the Integer form.
     */
    public Hashtable values;

    public AttributeSet(String name) {
        this(name, (AttributeSet)null);
    }

    public AttributeSet(String name, AttributeSet parent) {
        this.name = name;
        this.parent = parent;
        this.values = new Hashtable();
    }

    public final String getString(String key, String defaultValue) {
        String value = null;
        // A local hit is trimmed, so "  12 " comes back as "12"; the caller's default is returned
        // untrimmed.
        return (value = (String)this.values.get(key)) == null ? (this.parent != null ? this.parent.getString(key, defaultValue) : defaultValue) : value.trim();
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        Object value = null;
        if ((value = this.values.get(key)) == null) {
            return this.parent != null ? this.parent.getBoolean(key, defaultValue) : defaultValue;
        } else if (value instanceof String) {
            // Matching ignores case, so "TRUE" and "False" parse; other text such as "yes", or a
            // non-String value, returns the default rather than the parent's value.
            String text = ((String)value).toLowerCase();
            if ("true".equals(text)) {
                return true;
            }

            if ("false".equals(text)) {
                return false;
            }

            return defaultValue;
        } else {
            return defaultValue;
        }
    }

    /**
     * Strings starting with '#' or ending in dip, px, sp or % go through parseDigits. The plain
     * words map to: wrap_content -2, fill_parent -1, horizontal 0, vertical 1. Anything else is
     * parsed as decimal, and any parse failure gives the default.
     */
    public final int getInt(String key, int defaultValue) {
        Object value = null;
        String text = null;

        try {
            if ((value = this.values.get(key)) == null) {
                return this.parent != null ? this.parent.getInt(key, defaultValue) : defaultValue;
            } else if (value instanceof Integer) {
                return ((Integer)value).intValue();
            } else if (!(value instanceof String)) {
                return defaultValue;
            } else {
                // A unit suffix or a leading '#' sends the text to parseDigits, so "12dip" gives
                // 12 and "#ff" gives 255; the keyword checks below are case-sensitive.
                if (!(text = (String)value).startsWith("#") && !text.endsWith("dip") && !text.endsWith("px") && !text.endsWith("sp") && !text.endsWith("%")) {
                    if ("wrap_content".equals(text)) {
                        return -2;
                    } else if ("fill_parent".equals(text)) {
                        return -1;
                    } else if ("horizontal".equals(text)) {
                        return 0;
                    } else if ("vertical".equals(text)) {
                        return 1;
                    } else {
                        // Integer.parseInt accepts a sign but not surrounding spaces, so " 5"
                        // throws and the catch returns the default.
                        return Integer.parseInt(text);
                    }
                } else {
                    return parseDigits(text);
                }
            }
        } catch (Exception e) {
            // Also covers text such as "dip", whose digit string is empty and makes parseDigits
            // throw.
            return defaultValue;
        }
    }

    public final double getDouble(String key, double defaultValue) {
        Object value = null;

        try {
            if ((value = this.values.get(key)) == null) {
                return this.parent != null ? this.parent.getDouble(key, defaultValue) : defaultValue;
            } else if (value instanceof Integer) {
                return (double)((Integer)value).intValue();
            } else if (value instanceof Double) {
                return ((Double)value).doubleValue();
            } else if (!(value instanceof String)) {
                return defaultValue;
            } else {
                String text;
                // Unlike parseDigits this path keeps '.', so "1.5dip" gives 1.5, while "-2px"
                // gives 2.0 because the sign is dropped.
                if ((text = (String)value).startsWith("#") || text.endsWith("dip") || text.endsWith("px") || text.endsWith("sp") || text.endsWith("%")) {
                    char[] chars;
                    if ((chars = text.toCharArray()).length == 0) {
                        return 0.0D;
                    }

                    int radix = chars[0] == '#' ? 16 : 10;
                    StringBuffer digits = new StringBuffer();

                    for(int index = 0; index < chars.length; ++index) {
                        if (chars[index] >= '0' && chars[index] <= '9') {
                            digits.append(chars[index]);
                        } else if (chars[index] == '.') {
                            digits.append(chars[index]);
                        } else if (radix == 16 && (chars[index] >= 'a' && chars[index] <= 'f' || chars[index] >= 'A' && chars[index] <= 'F')) {
                            digits.append(chars[index]);
                        }
                    }

                    return Double.parseDouble(digits.toString());
                } else {
                    // Plain text goes straight to Double.parseDouble, so "1e3" gives 1000.0.
                    return Double.parseDouble(text);
                }
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final int getInputType(String key, int defaultValue) {
        String value = null;
        // Only exact lowercase names map to a TextField constraint; anything else, including
        // "Numeric", returns the default without asking the parent.
        if ((value = (String)this.values.get(key)) == null) {
            return this.parent != null ? this.parent.getInputType(key, defaultValue) : defaultValue;
        } else if ("any".equals(value)) {
            return TextField.ANY;
        } else if ("emailaddr".equals(value)) {
            return TextField.EMAILADDR;
        } else if ("numeric".equals(value)) {
            return TextField.NUMERIC;
        } else if ("phonenumber".equals(value)) {
            return TextField.PHONENUMBER;
        } else if ("url".equals(value)) {
            return TextField.URL;
        } else if ("decimal".equals(value)) {
            return TextField.DECIMAL;
        } else if ("password".equals(value)) {
            return TextField.PASSWORD;
        } else {
            return "emailaddr".equals(value) ? TextField.EMAILADDR : defaultValue;
        }
    }

    // keeps only the digits (and hex letters after a leading '#') and parses them in that radix
    private static int parseDigits(String text) {
        char[] chars;
        if ((chars = text.toCharArray()).length == 0) {
            return 0;
        } else {
            int radix = chars[0] == '#' ? 16 : 10;
            StringBuffer digits = new StringBuffer();

            // Signs, dots and unit letters are skipped, so "-1.5dip" becomes "15" and parses as
            // 15, while "#1A" keeps "1A" and gives 26 in radix 16.
            for(int index = 0; index < chars.length; ++index) {
                if (chars[index] >= '0' && chars[index] <= '9') {
                    digits.append(chars[index]);
                } else if (radix == 16 && (chars[index] >= 'a' && chars[index] <= 'f' || chars[index] >= 'A' && chars[index] <= 'F')) {
                    digits.append(chars[index]);
                }
            }

            // An empty digit string makes parseInt throw; getInt and getPadding both catch it.
            return Integer.parseInt(digits.toString(), radix);
        }
    }

    public final int getGravity(String key, int defaultValue) {
        String value = null;
        String lower = null;
        if ((value = (String)this.values.get(key)) == null) {
            return this.parent != null ? this.parent.getGravity(key, defaultValue) : defaultValue;
        } else {
            // Matching is by case-insensitive substring, so "Left|Top" yields LEFT|TOP; each word
            // found ORs in its flag.
            lower = value.toLowerCase();
            int gravity = 0;
            if (lower.indexOf("left") != -1) {
                gravity = Graphics.LEFT;
            }

            if (lower.indexOf("top") != -1) {
                gravity |= Graphics.TOP;
            }

            if (lower.indexOf("right") != -1) {
                gravity |= Graphics.RIGHT;
            }

            if (lower.indexOf("bottom") != -1) {
                gravity |= Graphics.BOTTOM;
            }

            if (lower.indexOf("hcenter") != -1) {
                gravity |= Graphics.HCENTER;
            }

            if (lower.indexOf("vcenter") != -1) {
                gravity |= Graphics.VCENTER;
            }

            // Text naming no known word, such as "center", leaves gravity at 0 and returns the
            // default, not the parent's value.
            return gravity == 0 ? defaultValue : gravity;
        }
    }

    /**
     * Shorthand with space-separated parts. One value sets all sides. Two set top/bottom then
     * right/left. Three set top, right and bottom, and left keeps the default. Four set top,
     * right, bottom, left. Each part goes through parseDigits, so "4px" gives 4. Five or more parts
     * leave every side at the default.
     */
    public final Padding getPadding(String key, int defaultValue) {
        Padding padding = new Padding(defaultValue, defaultValue, defaultValue, defaultValue);

        String value;
        try {
            if ((value = (String)this.values.get(key)) == null) {
                // The parent receives the same default, so a lookup that misses all the way up
                // returns a uniform default inset.
                return this.parent != null ? this.parent.getPadding(key, defaultValue) : padding;
            } else {
                String[] parts;
                // A part with no digits makes parseDigits throw. Sides already assigned keep their
                // values and the rest stay at the default, so "4 auto" gives top 4 and the other
                // three sides default.
                if ((parts = StringUtils.split(value, " ")).length > 0) {
                    if (parts.length == 1) {
                        padding.top = parseDigits(parts[0]);
                        int all = padding.top;
                        padding.left = all;
                        padding.bottom = all;
                        padding.right = all;
                    } else if (parts.length == 2) {
                        padding.top = parseDigits(parts[0]);
                        padding.right = parseDigits(parts[1]);
                        padding.bottom = padding.top;
                        padding.left = padding.right;
                    } else if (parts.length == 3) {
                        padding.top = parseDigits(parts[0]);
                        padding.right = parseDigits(parts[1]);
                        padding.bottom = parseDigits(parts[2]);
                    } else if (parts.length == 4) {
                        padding.top = parseDigits(parts[0]);
                        padding.right = parseDigits(parts[1]);
                        padding.bottom = parseDigits(parts[2]);
                        padding.left = parseDigits(parts[3]);
                    }
                }
            }
        } catch (Exception e) {
        }

        return padding;
    }

    public final void putString(String key, String value, boolean silent) {
        String oldValue = (String)this.values.get(key);
        // A null value throws here; an unchanged value skips both the write and the notification.
        if (!value.equals(oldValue)) {
            this.values.put(key, value);
            if (!silent) {
                this.onValueChanged(key, oldValue, value);
            }
        }

    }

    public final void putInt(String key, int value, boolean silent) {
        Integer oldValue = (Integer)this.values.get(key);
        // The first write of a key reports a null old value; a new Integer is stored on every
        // change.
        if (oldValue == null || value != oldValue.intValue()) {
            Integer newValue = new Integer(value);
            this.values.put(key, newValue);
            if (!silent) {
                this.onValueChanged(key, oldValue, newValue);
            }
        }

    }

    /**
     * Receives the key, the old value (null for a new key) and the new value after putString or
     * putInt changes an entry without the silent flag.
     */
    public final synchronized void onValueChanged(String key, Object oldValue, Object newValue) {
    }

    public final void putAll(Hashtable table) {
        if (table.size() > 0) {
            Enumeration keys = table.keys();

            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                // Each table value must be a String or the cast throws; equal entries are skipped,
                // and changes are not reported through onValueChanged.
                String value = (String)table.get(key);
                if (!value.equals(this.values.get(key))) {
                    this.values.put(key, value);
                }
            }
        }

    }
}
