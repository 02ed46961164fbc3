/*
 * Maps keys to Vectors of listeners. removeListener strips one listener from every list and drops
 * each key whose list becomes empty; a null listener is ignored.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ListenerRegistry {

    public Hashtable listeners = new Hashtable();

    public final void removeListener(StartupState listener) {
        if(listener == null) {
            return;
        }

        // Emptied keys are collected first and removed after the walk, so the Hashtable is not
        // changed while its keys are enumerated.
        Vector toRemove = new Vector();
        Enumeration keys = this.listeners.keys();

        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Vector list = (Vector) this.listeners.get(key);

            if(list != null) {
                if(list.contains(listener)) {
                    list.removeElement(listener);
                }

                if(list.isEmpty()) {
                    toRemove.addElement(key);
                }
            }
        }

        Enumeration removeKeys = toRemove.elements();
        while (removeKeys.hasMoreElements()) {
            this.listeners.remove(removeKeys.nextElement());
        }
    }
}
