/*
 * A first-in, first-out queue of objects shared between threads. enqueue appends an object and
 * wakes one waiting thread. dequeue waits while the queue is empty, then removes and returns the
 * head.
 */
package unnamed;

import java.util.Vector;

public final class MessageQueue {

    static {
        Logger.getLogger("Queue");
    }

    private final Vector items = new Vector();

    /**
     * Creates an empty Queue
     */
    public MessageQueue(String name) {
    }

    public final synchronized void enqueue(Object obj) {
        items.addElement(obj);

        // Runs inside the synchronized method, which holds the monitor that notify needs; only one
        // waiting consumer is woken.
        notify();
    }

    public final synchronized Object dequeue() {
        if (items.isEmpty()) {
            try {
                // Waits only once. If the thread is interrupted, or wakes to find the queue still
                // empty, the empty check below returns null instead of waiting again.
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        if (items.isEmpty()) {
            return null;
        }
		
        Object first = items.elementAt(0);
        items.removeElementAt(0);

        return first;
    }

    public final int size() {
        return items.size();
    }

    public final void clear() {
        items.removeAllElements();
    }

    public final boolean contains(Object obj) {
        // Compares with equals, so null is never reported as contained.
        if (obj != null) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (obj.equals(items.elementAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

}
