/*
 * Keeps a single shared cache of CacheEntry objects in two tables: entries, filled by put, and
 * pendingEntries, filled by getOrCreate from a Cacheable's name, class name and parameters. get
 * and resetEntry look in entries first and fall back to pendingEntries, while getClassName reads
 * entries only. All access to the two tables is synchronized on the instance. Nested calls, such
 * as put inside resetEntry, re-enter the same monitor, which Java permits.
 */
package unnamed;

import java.util.Hashtable;

public final class ResourceCache {

    private Hashtable entries;
    private Hashtable pendingEntries;
    private static ResourceCache instance;

    private ResourceCache() {
        this.pendingEntries = new Hashtable();
        this.entries = new Hashtable();
        new Hashtable();
    }

    public static ResourceCache getInstance() {
        if(instance == null) {
            instance = new ResourceCache();
        }

        return instance;
    }

    /**
     * An entry with the same key replaces the earlier one; a null key makes the Hashtable throw
     * NullPointerException.
     */
    public final void put(CacheEntry entry) {
        synchronized(this) {
            this.entries.put(entry.key, entry);
        }
    }

    public final CacheEntry get(String key) {
        if(key == null) {
            return null;
        }

        synchronized(this) {
            if(this.entries.containsKey(key)) {
                return (CacheEntry) this.entries.get(key);
            }

            return findPending(key);
        }
    }

    public final String getClassName(String key) {
        if(key == null) {
            return null;
        }

        synchronized(this) {
            CacheEntry entry = (CacheEntry) this.entries.get(key);
            if(entry != null) {
                return entry.className;
            }

            return null;
        }
    }

    public final void resetEntry(String key) {
        if(key == null) {
            return;
        }

        synchronized(this) {
            CacheEntry entry = (CacheEntry) this.entries.get(key);
            if(entry != null) {
                // The fresh copy goes through put, so it lands in entries under the copy's key.
                put(entry.freshCopy());
                return;
            }

            CacheEntry pending = findPending(key);
            // The pending entry under this key is replaced by its fresh copy; a key with
            // neither entry is left alone.
            if(pending != null) {
                this.pendingEntries.put(key, pending.freshCopy());
            }
        }
    }

    /**
     * A pending entry with the same name is returned as is, so repeated calls share one entry;
     * entries filled by put are not consulted here.
     */
    public final CacheEntry getOrCreate(Cacheable cacheable, boolean forceReload) {
        if(cacheable == null) {
            return null;
        }

        synchronized(this) {
            String key = cacheable.name;

            if(this.pendingEntries.containsKey(key)) {
                return (CacheEntry) this.pendingEntries.get(key);
            }

            CacheEntry entry = new CacheEntry();
            entry.key = key;
            entry.className = cacheable.getClass().getName();
            entry.data = cacheable.getParams();
            this.pendingEntries.put(key, entry);

            return entry;
        }
    }

    private CacheEntry findPending(String key) {
        if(key == null) {
            return null;
        }

        synchronized(this) {
            if(this.pendingEntries.containsKey(key)) {
                return (CacheEntry) this.pendingEntries.get(key);
            }

            return null;
        }
    }
}
