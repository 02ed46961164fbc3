/*
 * Mutable holder binding a key object to a value object; either may be null.
 */
package unnamed;

public final class Pair {
    public Object key;
    public Object value;

    public Pair(Object key, Object value) {
	this.key = key;
	this.value = value;
    }
}
