package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Converts between script tables and native values (images, property maps), and clears a value out
 * of a graph of tables.
 */
public final class TableConverter {

    // Tables that wrap a native object keep it under the "__native_instance" key. A nested table
    // is looked into in turn; any other native object yields null.
    public static Image findNativeImage(ScriptObject scriptobject)
    {
        Image image = null;
        Object obj = null;
        do
        {
            if((obj = scriptobject.get("__native_instance")) instanceof Image)
            {
                image = (Image)obj;
                break;
            }
            if(obj instanceof ScriptObject)
                scriptobject = (ScriptObject)obj;
        } while(obj instanceof ScriptObject);
        return image;
    }

    /**
     * Accepts a table wrapping a native object, an ImageProxy or an Image; anything else yields
     * null.
     */
    public static Image toImage(Object obj)
    {
        Image image = null;
        if(obj instanceof ScriptObject)
            obj = ((ScriptObject)obj).get("__native_instance");
        if(obj instanceof ImageProxy)
            image = (Image)((ImageProxy)obj).getNativeInstance();
        else
        if(obj instanceof Image)
            image = (Image)obj;
        return image;
    }

    /**
     * Script numbers are Doubles, so the index is converted before lookup and the value cast back;
     * a missing entry makes intValue throw NullPointerException, a non-number entry throws
     * ClassCastException.
     */
    public static int getIntAt(ScriptObject scriptobject, int i)
    {
        return ((Double)scriptobject.get(ScriptContext.fromLong(i))).intValue();
    }

    public static int getInt(ScriptObject scriptobject, String s)
    {
        return ((Double)scriptobject.get(s)).intValue();
    }

    public static String getString(ScriptObject scriptobject, String s)
    {
        return (String)scriptobject.get(s);
    }

    /**
     * Strings stay strings, Integers become Doubles, byte arrays are wrapped in a table under
     * "__native_instance", and nested maps recurse; values of any other type are dropped.
     */
    public static ScriptObject fromPropertyMap(PropertyBundle bundle)
    {
        ScriptObject scriptobject = new TableValue();
        for(Enumeration enumeration = bundle.keys(); enumeration.hasMoreElements();)
        {
            Object obj1 = enumeration.nextElement();
            Object obj = bundle.getObject((String)obj1);
            if(obj instanceof String)
            {
                scriptobject.put(parseNumericKey(obj1), (String)obj);
            } else
            if(obj instanceof Integer)
            {
                // The Integer goes through its decimal text: 42 becomes "42", then 42.0.
                scriptobject.put(parseNumericKey(obj1), Double.valueOf((new StringBuffer()).append("").append((Integer)obj).toString()));
            } else
            if(obj instanceof byte[])
            {
                TableValue scriptobject1 = new TableValue();
                scriptobject1.put("__native_instance", obj);
                scriptobject.put(parseNumericKey(obj1), scriptobject1);
            } else
            if(obj instanceof PropertyBundle)
            {
                scriptobject.put(parseNumericKey(obj1), fromPropertyMap((PropertyBundle)obj));
            }
        }

        return scriptobject;
    }

    /**
     * Keys that parse as numbers become Double keys so they match numeric table indexes, e.g. "3"
     * becomes 3.0; other keys stay strings.
     */
    private static Object parseNumericKey(Object obj)
    {
        Object obj1;
        try
        {
            double d = Double.parseDouble((String)obj);
            obj1 = new Double(d);
        }
        catch(NumberFormatException numberformatexception)
        {
            obj1 = obj;
        }
        return obj1;
    }

    private static String keyToString(Object obj)
    {
        String s;
        if(obj instanceof Double)
        {
            double d = ((Double)obj).doubleValue();
            // A Double key 3.0 becomes "3.0", not "3", so numeric keys do not return to their
            // original text.
            s = (new StringBuffer()).append("").append(d).toString();
        } else
        {
            s = (String)obj;
        }
        return s;
    }

    public static PropertyBundle toPropertyMap(ScriptObject scriptobject)
    {
        PropertyBundle bundle = new PropertyBundle();
        Object obj = null;
        Object obj1 = null;
        // Keys are walked with nextKey: it starts from null, each call takes the previous key, and
        // the walk ends when it returns null.
        for(Object obj2 = scriptobject.nextKey(null); obj2 != null; obj2 = scriptobject.nextKey(obj2))
        {
            Object obj3 = scriptobject.get(obj2);
            if(obj3 instanceof String)
                bundle.putString(keyToString(obj2), (String)obj3);
            else
            if(obj3 instanceof Double)
                bundle.putDouble(keyToString(obj2), ((Double)obj3).doubleValue());
            else
            if(obj3 instanceof ScriptObject)
            {
                ScriptObject scriptobject1 = (ScriptObject)obj3;
                Object obj4 = scriptobject1.get("__native_instance");
                // Tables wrapping a byte array are stored as bytes; any other table becomes a
                // nested map.
                if(obj4 instanceof byte[])
                {
                    bundle.putBytes(keyToString(obj2), (byte[])obj4);
                } else
                {
                    PropertyBundle bundle1 = toPropertyMap(scriptobject1);
                    bundle.putBundle(keyToString(obj2), bundle1);
                }
            }
        }

        return bundle;
    }

    // Clears every entry equal to value in target and in the tables it references;
    // vector holds the tables already visited so cycles are not followed.
    public static int removeMatchingEntries(Vector vector, ScriptObject target, Object value, int removeCount)
    {
        // A null value matches nothing, so the count is returned unchanged.
        if(value == null)
        {
            return removeCount;
        } 

        if(vector == null)
        {
            vector = new Vector();
        } 
        
        if(vector.contains(target)) 
        {
            return removeCount;
        } 
        
        vector.addElement(target);
        // Matches are set to null only after the key walk, so entries are not changed while keys
        // are still being walked.
        Vector matches = new Vector();
        Vector table = new Vector();
        
        Object key = null;
        while((key = target.nextKey(key)) != null) 
        {
            Object temporaryValue = null;
            temporaryValue = target.get(key);
            if(value.equals(temporaryValue)) 
            {
                matches.addElement(key);
            } 
            else if(temporaryValue instanceof ScriptObject) 
            {
                table.addElement(temporaryValue);
            } 
            else if(temporaryValue instanceof Closure) 
            {
                // A closure's scope table is searched too, so matching values captured there are
                // cleared as well.
                table.addElement(((Closure)temporaryValue).scope);
            }
        }
        
        Enumeration matchesEnumeration = matches.elements();
        while(matchesEnumeration.hasMoreElements()) 
        {
            key = matchesEnumeration.nextElement();
            target.put(key, null);
            removeCount++;
        }

        matches.removeAllElements();

        Enumeration tableEnumeration = table.elements();
        while(tableEnumeration.hasMoreElements()) 
        {
            ScriptObject tableObject = (ScriptObject)tableEnumeration.nextElement();
            // The count is passed down and returned, so it includes removals made in nested
            // tables.
            removeCount = removeMatchingEntries(vector, tableObject, value, removeCount);
        }
        return removeCount;
    }
}
