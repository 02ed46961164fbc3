package unnamed;

/**
 * A script table with a prototype. The bridge reads native objects under the key
 * "__native_instance" and reads positional entries through keys made by ScriptContext.fromLong.
 */
public interface ScriptObject {
	/**
	 * Sets the prototype for the scriptObject
	 * 
	 * @param prototype
	 *            the prototype object
	 */
	public void setPrototype(ScriptObject prototype);

	/**
	 * Gets the object prototype
	 * 
	 * @return the prototype object
	 */
	public ScriptObject getPrototype();

	/**
	 * Put the value with key into script table
	 * 
	 * @param key
	 *            the key of the value
	 * @param value
	 *            the value to be put into
	 */
	public void put(Object key, Object value);

	/**
	 * Gets the value with specific key
	 * 
	 * @param key
	 *            the key of the value
	 * @return the value with the key in script table
	 */
	public Object get(Object key);

	/**
	 * Gets the value at specific table index
	 * 
	 * @param at
	 *            the index
	 * @return the value at 'at'
	 */
	public Object getAt(int at);

	/**
	 * Gets the key that follows key in the script table
	 * 
	 * @param key
	 *            the current key, or null for the first key
	 * @return the next key, or null after the last key
	 */
	public Object nextKey(Object key);

	/**
	 * Gets the script table size
	 * 
	 * @return the table size
	 */
	public int size();
}
