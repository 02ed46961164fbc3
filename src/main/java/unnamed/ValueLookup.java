/*
 * Looks up an attribute object by its string name.
 */
package unnamed;

public interface ValueLookup {

    public abstract Object getAttribute(String s);
}
