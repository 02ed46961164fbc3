package unnamed;

import java.util.Hashtable;

/**
 * Registered configuration and live state of one task id.
 */
public final class CacheEntry {
    public String key;
    public String className;
    /** 0: exclusive, becomes the current task; otherwise beside it (1 also means background). */
    public byte flags;
    public byte state;
    /** Saved instance state, handed to the next onLoad. */
    public PropertyBundle bundle;
    /** Attributes such as url and taskType. */
    public PropertyBundle data;
    /** Follow-up task (key) and its parameters (value) after a manual stop. */
    public Pair link;
    public Object pending;

    /**
     * A null value removes the key.
     */
    public void put(String k, Object v) {
        if (v == null) {
            if (data != null) {
                data.remove(k);
            }
            return;
        }
        if (data == null) {
            data = new PropertyBundle();
        }
        data.put(k, v);
    }

    public Object get(String k) {
        return data == null ? null : data.get(k);
    }

    public void setParentTask(String task, Hashtable params) {
        link = new Pair(task, params);
    }

    /**
     * A fresh copy in state 0 that keeps the configuration, the attributes and the saved state.
     */
    public CacheEntry freshCopy() {
        CacheEntry copy = new CacheEntry();
        copy.key = key;
        copy.className = className;
        copy.flags = flags;
        copy.data = data;
        copy.bundle = bundle;
        return copy;
    }
}
