/*
 * Keeps styles, state selectors and ksp views in one table, keyed by a kind prefix so that equal
 * bare names of different kinds don't collide. It also issues numeric string ids and loads images
 * through the resource loader.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class StyleRegistry {

    public Hashtable entries;
    public ResourceLoader imageLoader;
    private long idCounter;

    StyleRegistry(ResourceLoader resources) {
        this.imageLoader = resources;
        this.entries = new Hashtable();
        this.idCounter = System.currentTimeMillis();
    }

    public final void addStyle(AttributeSet attributes) {
        String name;
        if ((name = attributes.name) != null) {
            if (!name.startsWith("@style/")) {
                name = "@style/" + name;
            }
        } else {
            throw new NullPointerException("style ID is NULL.");
        }

        this.entries.put(name, attributes);
    }

    /**
     * Accepts the name with or without the prefix and returns null when no entry exists.
     */
    public final AttributeSet findStyle(String name) {
        if (!name.startsWith("@style/")) {
            name = (new StringBuffer()).append("@style/").append(name).toString();
        }

        return (AttributeSet) this.entries.get(name);
    }

    public final void addSelector(StateSelector selector) {
        if (selector == null) {
            throw new NullPointerException("Selector is NULL.");
        } else {
            String name;
            if ((name = selector.elementId) != null) {
                if (!name.startsWith("@selector/")) {
                    name = "@selector/" + name;
                }
            } else {
                throw new NullPointerException("Selector.ID is NULL.");
            }

            this.entries.put(name, selector);
        }
    }

    /**
     * Unlike findStyle, a null id is rejected with an explicit message before the prefix is added.
     */
    public final StateSelector findSelector(String id) {
        if (id == null) {
            throw new NullPointerException("Selector ID is NULL.");
        } else {
            if (!id.startsWith("@selector/")) {
                id = "@selector/" + id;
            }

            return (StateSelector) this.entries.get(id);
        }
    }

    public final UiView findKsp(String name) {
        if (!name.startsWith("@ksp/")) {
            name = "@ksp/" + name;
        }

        return (UiView) this.entries.get(name);
    }

    /**
     * The counter starts at the current time in milliseconds and is returned as text, then
     * incremented, e.g. 1000 gives "1000" and then "1001".
     */
    public final String nextId() {
        return (new StringBuffer()).append("").append(this.idCounter++).toString();
    }

    public final Image loadImage(String name) {
        if (name == null) {
            return null;
        } else {
            // "@img/logo" is loaded as "logo"; names without the prefix pass through unchanged.
            if (name.startsWith("@img/")) {
                name = name.substring("@img/".length());
            }

            return this.imageLoader.getImage(name);
        }
    }
}
