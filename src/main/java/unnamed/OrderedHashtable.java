package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OrderedHashtable extends Hashtable {

	/**
	 * Mirrors the keys in insertion order. Putting an existing key again moves it to the end.
	 */
	private Vector keyOrder = new Vector();


	/**
	 * Associate the specified key with the item and preserve the order in which
	 * keys are inserted.
	 *
	 * @param key   the key
	 * @param item  the item
	 * @return The previous value of the specified key in this table, or null if it did not have one
	 */
	public synchronized Object put(Object key, Object item) {
		if (keyOrder.contains(key)) {
			keyOrder.removeElement(key);
		}
		keyOrder.addElement(key);
		return super.put(key, item);
	}

	/**
	 * Taken from keyOrder, so it counts only keys added through put().
	 */
	public int size() {
		return keyOrder.size();
	}


	/**
	 * Remove the object referenced by the key
	 * @param key
	 * @return The value to which the key had been mapped, or null if it did not have one
	 */
	public synchronized Object remove(Object key) {
		if (keyOrder.contains(key)) {
			keyOrder.removeElement(key);
		}
		return super.remove(key);
	}


	/**
	 * Clear the hashtable
	 */
	public synchronized void clear() {
		keyOrder.removeAllElements();
		super.clear();
	}


	/**
	 *
	 * @return An enumeration over an ordered array of keys
	 */
	public synchronized Enumeration keys() {
		// Enumerates keys in insertion order, not hash order.
		return keyOrder.elements();
	}


	public synchronized boolean containsKey(Object key) {
		// A key counts only when it is in both keyOrder and the table.
		return keyOrder.contains(key) & super.containsKey(key);
	}
}
