/*
 * Collects values in order; toValue returns the value itself when there is exactly one, and
 * otherwise a TableValue holding them under keys 1, 2, 3 and so on.
 */
package unnamed;

import java.util.Vector;

final class ValueBundle {
	private Vector values = new Vector();
	
	ValueBundle(Object v) {
		add(v);
	}
	
	final void add(Object v) {
		values.addElement(v);
	}
	
	final Object toValue() {
		if (values.size() == 1) {
			return values.firstElement();
		} 
	    ScriptObject t = new TableValue();
	    for (int i = 0; i < values.size(); i++) {
	    	Object v = values.elementAt(i);
	    	t.put(ScriptContext.fromLong((long) (i + 1)), v);
	    }
	    return t;
	}
}
