/*
 * Converts between script tables and platform values. Native objects such as images and byte
 * arrays sit in a table under the "__native_instance" key, which the image lookups and both
 * PropertyBundle conversions read or write. fromPropertyMap and toPropertyMap recurse into nested
 * bundles and tables. removeMatchingEntries walks tables and closure scopes, clearing entries
 * equal to a value.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TableConverter {

    // Tables that wrap a native object keep it under the "__native_instance" key. A nested table
    // is looked into in turn; any other native object yields null.
    public static Image findNativeImage(ScriptObject table)
    {
        Image image = null;
        Object nativeObject = null;
        do
        {
            // Each pass reads the key from the current table. A missing key gives null, which ends
            // the loop with a null image.
            if((nativeObject = table.get("__native_instance")) instanceof Image)
            {
                image = (Image)nativeObject;
                break;
            }
            if(nativeObject instanceof ScriptObject)
                table = (ScriptObject)nativeObject;
        } while(nativeObject instanceof ScriptObject);
        return image;
    }

    public static Image toImage(Object obj)
    {
        Image image = null;
        if(obj instanceof ScriptObject)
            obj = ((ScriptObject)obj).get("__native_instance");
        // A table is unwrapped one level only. An ImageProxy yields its native instance, an Image
        // is returned as is, and anything else gives null.
        if(obj instanceof ImageProxy)
            image = (Image)((ImageProxy)obj).getNativeInstance();
        else
        if(obj instanceof Image)
            image = (Image)obj;
        return image;
    }

    public static int getIntAt(ScriptObject table, int index)
    {
        // Script numbers are Doubles, and intValue truncates toward zero, so 2.9 gives 2. A
        // missing entry or a non-Double value throws.
        return ((Double)table.get(ScriptContext.fromLong(index))).intValue();
    }

    public static int getInt(ScriptObject table, String key)
    {
        return ((Double)table.get(key)).intValue();
    }

    public static String getString(ScriptObject table, String key)
    {
        return (String)table.get(key);
    }

    public static ScriptObject fromPropertyMap(PropertyBundle bundle)
    {
        ScriptObject table = new TableValue();
        for(Enumeration enumeration = bundle.keys(); enumeration.hasMoreElements();)
        {
            Object key = enumeration.nextElement();
            Object value = bundle.getObject((String)key);
            // Only String, Integer, byte[] and nested bundle values are copied; values of any
            // other type are left out.
            if(value instanceof String)
            {
                table.put(parseNumericKey(key), value);
            } else
            if(value instanceof Integer)
            {
                // Integers become Doubles by way of their decimal text, so 5 is stored as 5.0.
                table.put(parseNumericKey(key), Double.valueOf((new StringBuffer()).append("").append(value).toString()));
            } else
            if(value instanceof byte[])
            {
                // Byte arrays are wrapped in a table under "__native_instance", which
                // toPropertyMap recognises and turns back into bytes.
                TableValue wrapper = new TableValue();
                wrapper.put("__native_instance", value);
                table.put(parseNumericKey(key), wrapper);
            } else
            if(value instanceof PropertyBundle)
            {
                table.put(parseNumericKey(key), fromPropertyMap((PropertyBundle)value));
            }
        }

        return table;
    }

    private static Object parseNumericKey(Object key)
    {
        Object result;
        try
        {
            // A key such as "3" becomes the Double 3.0, while "name" throws NumberFormatException
            // and stays a String.
            double d = Double.parseDouble((String)key);
            result = new Double(d);
        }
        catch(NumberFormatException e)
        {
            result = key;
        }
        return result;
    }

    private static String keyToString(Object key)
    {
        String s;
        if(key instanceof Double)
        {
            double d = ((Double)key).doubleValue();
            // Appending a double keeps its decimal point, so the key 3.0 goes back as "3.0", not
            // the "3" it may have come from.
            s = (new StringBuffer()).append("").append(d).toString();
        } else
        {
            s = (String)key;
        }
        return s;
    }

    public static PropertyBundle toPropertyMap(ScriptObject table)
    {
        PropertyBundle bundle = new PropertyBundle();
        // Keys are walked with nextKey: it starts from null, each call takes the previous key, and
        // the walk ends when it returns null.
        for(Object key = table.nextKey(null); key != null; key = table.nextKey(key))
        {
            Object value = table.get(key);
            if(value instanceof String)
                bundle.putString(keyToString(key), (String)value);
            else
            if(value instanceof Double)
                bundle.putDouble(keyToString(key), ((Double)value).doubleValue());
            else
            if(value instanceof ScriptObject)
            {
                ScriptObject nested = (ScriptObject)value;
                Object nativeObject = nested.get("__native_instance");
                // A table wrapping a byte array goes back as bytes; every other table becomes a
                // nested bundle.
                if(nativeObject instanceof byte[])
                {
                    bundle.putBytes(keyToString(key), (byte[])nativeObject);
                } else
                {
                    PropertyBundle nestedBundle = toPropertyMap(nested);
                    bundle.putBundle(keyToString(key), nestedBundle);
                }
            }
        }

        return bundle;
    }

    // Clears every entry equal to value in target and in the tables it references;
    // visited holds the tables already visited so cycles are not followed.
    public static int removeMatchingEntries(Vector visited, ScriptObject target, Object value, int removeCount)
    {
        if(value == null)
        {
            return removeCount;
        } 

        if(visited == null)
        {
            visited = new Vector();
        } 
        
        if(visited.contains(target)) 
        {
            return removeCount;
        } 
        
        // Marking the table before scanning it stops a table that refers to itself, directly or
        // through others, from being entered again.
        visited.addElement(target);
        Vector matches = new Vector();
        Vector tables = new Vector();
        
        Object key = null;
        while((key = target.nextKey(key)) != null) 
        {
            Object entry = null;
            entry = target.get(key);
            // Matching keys are collected first and cleared after the walk, so the table is not
            // changed while nextKey is stepping through it.
            if(value.equals(entry)) 
            {
                matches.addElement(key);
            } 
            else if(entry instanceof ScriptObject) 
            {
                tables.addElement(entry);
            } 
            else if(entry instanceof Closure) 
            {
                // For a closure, its scope table is searched in place of the closure itself.
                tables.addElement(((Closure)entry).scope);
            }
        }
        
        Enumeration matchesEnumeration = matches.elements();
        while(matchesEnumeration.hasMoreElements()) 
        {
            key = matchesEnumeration.nextElement();
            // Putting null clears the entry. Each cleared key adds one to the running count, which
            // is passed through the recursive calls and returned.
            target.put(key, null);
            removeCount++;
        }

        matches.removeAllElements();

        Enumeration tableEnumeration = tables.elements();
        while(tableEnumeration.hasMoreElements()) 
        {
            ScriptObject tableObject = (ScriptObject)tableEnumeration.nextElement();
            removeCount = removeMatchingEntries(visited, tableObject, value, removeCount);
        }
        return removeCount;
    }
}
