/*
 * Holds a Hashtable cache together with the TableLayout owner given at construction; getOwner
 * returns that owner, or null when it is unset.
 */
package unnamed;

import java.util.Hashtable;

public final class ComponentRegistry {
    Hashtable cache;
    TableLayout owner;

    public ComponentRegistry(TableLayout owner) {
        this.cache = new Hashtable();
        this.owner = owner;
    }

    public final TableLayout getOwner() {
        return this.owner instanceof TableLayout ? this.owner : null;
    }
}
