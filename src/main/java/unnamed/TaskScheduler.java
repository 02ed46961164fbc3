package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs script closures on one shared Timer and keeps the created tasks so they can be found and
 * cancelled later.
 */
public final class TaskScheduler {
    static {
        Logger.getLogger("Timer");
    }

    private Timer timer = new Timer();
    private Vector tasks = new Vector();

    public final void scheduleRepeating(ScriptContext dispatcher, ScriptObject source, Closure payload, long delay, long period) {
	synchronized(this) {
	    // After shutdown the timer is null, so later scheduling calls are silently ignored.
	    if (timer != null) {
                timer.schedule(createTask(dispatcher, source, payload), delay, period);
	    }
	}
    }

    public final void schedule(ScriptContext dispatcher, ScriptObject source, Closure payload, long delay) {
	synchronized(this) {
	    if (timer != null) {
                timer.schedule(createTask(dispatcher, source, payload), delay);
	    }
	}
    }

    public final void cancelTask(ScriptContext dispatcher, ScriptObject source, Closure payload) {
	// Copies the list under its lock, then cancels outside it; matches by identity on all three
	// arguments and removes only the first match. A null payload matches and removes every task of
	// the dispatcher and source.
	DispatchTask snapshot[] = null;
	try {
	    synchronized (tasks) {
		snapshot = new DispatchTask[tasks.size()];
		tasks.copyInto(snapshot);
	    }
	    for (int i = 0; i < snapshot.length; i++) {
                if (snapshot[i].dispatcher == dispatcher && snapshot[i].source == source && (payload == null || snapshot[i].payload == payload)) {
		    snapshot[i].cancel();
		    synchronized (tasks) {
			tasks.removeElement(snapshot[i]);
		    }
		    if (payload != null) {
			break;
		    }
		}
	    }
	} catch (Exception e) {
	}
    }


    /**
     * Cancels the timer and drops all tasks; failures are swallowed, and the scheduler cannot be
     * restarted.
     */
    public final void shutdown() {
	synchronized(this) {
	    try {
		timer.cancel();
		timer = null;
		tasks.removeAllElements();
	    } catch (Exception _x) { }
	}
    }

    /**
     * Forgets all tracked timer tasks without cancelling them.
     */
    public final void clearTasks() {
	synchronized (tasks) {
	    try {
		tasks.removeAllElements();
	    } catch (Exception _x) {
	    }
	}
    }

    private TimerTask createTask(ScriptContext dispatchContext, ScriptObject source, Closure payload) {
	DispatchTask task = new DispatchTask(this, dispatchContext, source, payload);
	tasks.addElement(task);
	return task;
    }
}
