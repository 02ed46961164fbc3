/*
 * A Vector with a public name, plus static helpers that read typed values from a Hashtable.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class NamedList extends Vector
{
  public String name;
  
  public NamedList()
  {
  }
  
  public NamedList(String name)
  {
    this.name = name;
  }
  
  /**
   * Accepts an Integer or a numeric String, which parseInt may reject with NumberFormatException;
   * a missing key or any other type gives 0.
   */
  public static int getInt(Hashtable data, String key) {
    Object value = null;
    
    if ((value = data.get(key)) instanceof Integer) {
      return ((Integer)value).intValue();
    }
    
    if ((value instanceof String)) {
      return Integer.parseInt((String)value);
    }
    
    return 0;
  }
  
  public static String getString(Hashtable data, String key)
  {
    Object value = null;
    
    if ((value = data.get(key)) instanceof String) {
      return (String)value;
    }
    
    return null;
  }
}
