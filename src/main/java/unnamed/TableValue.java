package unnamed;

/**
 * Script table: an array part for the keys 1..n and an open-addressing hash part for the rest.
 * A removed hash entry keeps its key with a null value until the next rehash, so nextKey can
 * resume after a key that was cleared during a walk.
 */
public final class TableValue implements ScriptObject {
    private ScriptObject prototype;

    private Object[] array = new Object[0];

    private Object[] keys = new Object[0];
    private Object[] vals = new Object[0];
    // Slots holding a key (live or cleared).
    private int used;

    public TableValue() {
    }

    public void setPrototype(ScriptObject prototype) {
        this.prototype = prototype;
    }

    public ScriptObject getPrototype() {
        return prototype;
    }

    // Array index (0-based) of key, or -1 if key is no positive integral number.
    private static int arrayIndex(Object key) {
        if (key instanceof Double) {
            double d = ((Double) key).doubleValue();
            int i = (int) d;
            if (i == d && i >= 1) {
                return i - 1;
            }
        }
        return -1;
    }

    private static Object normalize(Object key) {
        if (key instanceof Number && !(key instanceof Double)) {
            return new Double(((Number) key).doubleValue());
        }
        if (key instanceof Double && ((Double) key).doubleValue() == 0.0) {
            return ScriptContext.fromLong(0);
        }
        return key;
    }

    private int slotOf(Object key) {
        int n = keys.length;
        if (n == 0) {
            return -1;
        }
        int i = (key.hashCode() & 0x7fffffff) % n;
        while (keys[i] != null) {
            if (keys[i].equals(key)) {
                return i;
            }
            i = (i + 1) % n;
        }
        return -1;
    }

    public Object get(Object key) {
        if (key == null) {
            return null;
        }
        key = normalize(key);
        int a = arrayIndex(key);
        if (a >= 0 && a < array.length) {
            return array[a];
        }
        int s = slotOf(key);
        return s < 0 ? null : vals[s];
    }

    public Object getAt(int at) {
        return get(ScriptContext.fromLong(at));
    }

    public void put(Object key, Object value) {
        if (key == null) {
            throw new ScriptException("table index is nil");
        }
        key = normalize(key);
        if (key instanceof Double && ((Double) key).isNaN()) {
            throw new ScriptException("table index is NaN");
        }
        int a = arrayIndex(key);
        if (a >= 0 && a < array.length) {
            array[a] = value;
            return;
        }
        int s = slotOf(key);
        if (s >= 0) {
            vals[s] = value;
            return;
        }
        if (value == null) {
            return;
        }
        if (a == array.length) {
            resizeArray(array.length == 0 ? 4 : array.length * 2);
            array[a] = value;
            return;
        }
        if ((used + 1) * 4 > keys.length * 3) {
            rehash();
        }
        int n = keys.length;
        int i = (key.hashCode() & 0x7fffffff) % n;
        while (keys[i] != null) {
            i = (i + 1) % n;
        }
        keys[i] = key;
        vals[i] = value;
        used++;
    }

    // Grows the array part to n slots and moves the hash entries that now fall inside it.
    void resizeArray(int n) {
        if (n <= array.length) {
            return;
        }
        Object[] na = new Object[n];
        System.arraycopy(array, 0, na, 0, array.length);
        int old = array.length;
        array = na;
        boolean moved = false;
        for (int i = 0; i < keys.length; i++) {
            int a = arrayIndex(keys[i]);
            if (a >= old && a < n) {
                array[a] = vals[i];
                vals[i] = null;
                moved = true;
            }
        }
        if (moved) {
            rehash();
        }
    }

    private void rehash() {
        Object[] ok = keys;
        Object[] ov = vals;
        int live = 0;
        for (int i = 0; i < ok.length; i++) {
            if (ov[i] != null) {
                live++;
            }
        }
        int n = 8;
        while (n * 3 < (live + 1) * 4 * 2) {
            n *= 2;
        }
        keys = new Object[n];
        vals = new Object[n];
        used = 0;
        for (int i = 0; i < ok.length; i++) {
            if (ov[i] != null) {
                int j = (ok[i].hashCode() & 0x7fffffff) % n;
                while (keys[j] != null) {
                    j = (j + 1) % n;
                }
                keys[j] = ok[i];
                vals[j] = ov[i];
                used++;
            }
        }
    }

    /**
     * Gets the key after the given one: null gives the first key, null is returned after the
     * last key.
     */
    public Object nextKey(Object key) {
        int i = 0;
        if (key != null) {
            key = normalize(key);
            int a = arrayIndex(key);
            if (a >= 0 && a < array.length) {
                i = a + 1;
            } else {
                int s = slotOf(key);
                if (s < 0) {
                    return null;
                }
                i = array.length + s + 1;
            }
        }
        for (; i < array.length; i++) {
            if (array[i] != null) {
                return ScriptContext.fromLong(i + 1);
            }
        }
        for (int s = i - array.length; s < keys.length; s++) {
            if (vals[s] != null) {
                return keys[s];
            }
        }
        return null;
    }

    // Lua's length: a border n with t[n] ~= nil and t[n+1] == nil (0 when t[1] is nil).
    public int size() {
        int n = array.length;
        if (n > 0 && array[n - 1] == null) {
            int i = 0;
            int j = n;
            while (j - i > 1) {
                int m = (i + j) / 2;
                if (array[m - 1] == null) {
                    j = m;
                } else {
                    i = m;
                }
            }
            return i;
        }
        while (get(ScriptContext.fromLong(n + 1)) != null) {
            n++;
        }
        return n;
    }
}
