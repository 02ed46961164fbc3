/*
 * Holds a task name, its class name, its type and a parent request. Equality and hashing use the
 * name alone.
 */
package unnamed;

/**
 * A request to start the task registered under a name.
 */
public class Cacheable {
    public String name;
    public String className;
    /** 0 exclusive, 1 overlay, 2 compatible, 3 subexclusive. */
    public byte type;
    public Cacheable parent;
    private PropertyBundle params;

    public Cacheable(String n) {
        name = n;
        // The class name is looked up by task name in the ResourceCache registry.
        className = ResourceCache.getInstance().getClassName(n);
    }

    public Cacheable(String n, Class c) {
        name = n;
        className = c.getName();
    }

    public Cacheable(String n, Class c, byte type) {
        this(n, c);
        this.type = type;
    }

    public PropertyBundle getParams() {
        if (params == null) {
            params = new PropertyBundle();
        }
        return params;
    }

    public boolean equals(Object o) {
        // A request with a null name never equals another request.
        return o instanceof Cacheable && name != null && name.equals(((Cacheable) o).name);
    }

    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
