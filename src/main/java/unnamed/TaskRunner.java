/*
 * Runs task requests one at a time on a worker thread started by the singleton's constructor.
 * enqueue drops duplicates into a queue, run takes requests off it and hands them to execute,
 * which, under a semaphore, ends or suspends the current task according to the request type, then
 * creates the requested class and runs its launch steps. Each lifecycle sequence is an array of
 * event codes that runSteps passes in order to Task.applyEvent. The mark* methods write a numeric
 * state into the task's ResourceCache entry and tell the listeners registered for that task name.
 * Stopping a task, through removeTask inside execute or finishTask from outside, may lead to
 * processLinks, which enqueues a linked trigger request or the task's parent request.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TaskRunner implements Runnable
{
    static
    {
        // The logger is fetched when the class loads but is not stored anywhere.
        Logger.getLogger("Task");
    }

    /**
     * Set on the first getInstance call; creating it also starts the worker thread.
     */
    private static TaskRunner instance;

    /**
     * Filled by enqueue and drained by run on the worker thread.
     */
    private MessageQueue taskQueue;

    /**
     * The worker loop keeps going while this is true; only the constructor assigns it.
     */
    private boolean running;
    /**
     * Volatile because pause and resume write it from other threads while the worker thread reads
     * it in run.
     */
    private volatile boolean paused;

    /**
     * The foreground task; execute clears it after handling the previous task and sets it only for
     * launched entries whose flags are 0.
     */
    private ViewNode currentTask;

    /**
     * Its listeners Hashtable maps a task name to a Vector of StartupState listeners.
     */
    private ListenerRegistry listenerRegistry;

    /**
     * Shared by execute and finishTask, so that launching a task and finishing one never run at
     * the same time.
     */
    private Semaphore lock = new Semaphore();

    /**
     * The request the worker is executing; enqueue compares against it so that resubmitting that
     * request while it runs is ignored.
     */
    private Cacheable pendingRequest;

    /**
     * Event sequence for automatic stops made by removeTask from inside execute.
     */
    private byte[] autoStopSteps = new byte[]
    {
        5,
        7,
        8,
        9,
    };
    /**
     * Event sequence for stops requested through finishTask.
     */
    private byte[] manualStopSteps = new byte[]
    {
        5,
        8,
        9,
    };
    /**
     * Applied to the current task when a type 1 request arrives.
     */
    private byte[] pauseSteps = new byte[]
    {
        5,
    };
    /**
     * Applied to the current task when a type 2 request arrives.
     */
    private byte[] hideSteps = new byte[]
    {
        5,
        7,
        8,
    };
    /**
     * Applied to every newly created task before it can become current.
     */
    private byte[] launchSteps = new byte[]
    {
        1,
        2,
        3,
    };

    public static TaskRunner getInstance()
    {
        if (instance == null)
        {
            instance = new TaskRunner();
        }

        return instance;
    }

    //-------------------------------------------------------------------------

    private TaskRunner()
    {
        // The queue and registry are built before the thread starts, because run reads taskQueue
        // at once.
        taskQueue = new MessageQueue("TaskManager");
        listenerRegistry = new ListenerRegistry();

        running = true;

        new Thread(this).start();
    }

    public final void enqueue(final Cacheable request)
    {
        // skip requests that are already queued or being executed
        if (taskQueue.contains(request))
        {
            return;
        }

        // Compared with equals, so an equal but separate request object is also dropped while the
        // first one executes.
        if (pendingRequest != null && pendingRequest.equals(request))
        {
            return;
        }

        // Requests that pass both checks are added to the queue and later taken off by run.
        taskQueue.enqueue(request);
    }

    public final void pause()
    {
        // A task that is finishing does not get onPause; the flag is set either way, so run stops
        // taking requests off the queue, while a request already inside execute runs to its end.
        if (currentTask != null)
        {
            if (!currentTask.finishing)
            {
                currentTask.onPause();
            }
        }

        paused = true;
    }

    public final void resume()
    {
        // Mirrors pause: a task that is not finishing gets onResume, then run starts taking
        // requests off the queue again.
        if (currentTask != null)
        {
            if (!currentTask.finishing)
            {
                currentTask.onResume();
            }
        }

        paused = false;
    }

    /**
     * Runs one request in two stages. First it may end the current task. Type 0 removes it, 1 runs
     * pauseSteps, 2 runs hideSteps, and 3 removes it and makes its request the new request's parent.
     * Then it instantiates request.className, runs launchSteps on the new instance, and makes it
     * current if its entry flags are 0.
     */
    public final void execute(final Cacheable request)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        // The semaphore is held for the whole call and released in finally, so exceptions from
        // class loading or steps do not leave it held.
        lock.acquire();

        try
        {
            if (request != null)
            {
                final ResourceCache cache = ResourceCache.getInstance();

                // If no entry exists yet, one is obtained through getOrCreate for this request.
                CacheEntry entry = cache.get(request.name);
                {
                    if (entry == null)
                    {
                        entry = ResourceCache.getInstance().getOrCreate(request, true);
                    }
                }
                // A type 2 request or an entry with non-zero flags leaves the current task alone;
                // for example, a type 1 request whose entry flags is 0 pauses the current task.
                if (request.type != 2 && entry.flags == 0)
                {
                    if (currentTask != null)
                    {
                        CacheEntry current = ResourceCache.getInstance().get(currentTask.name);
                        // a current task in state 9 is left untouched
                        if (current == null || current.state != 9)
                        {
                            // A type outside 0 to 3 matches no case, but currentTask is still
                            // cleared below.
                            switch (request.type)
                            {
                                case 0:
                                {
                                    removeTask(currentTask);
                                    break;
                                }
                                case 1:
                                {
                                    try
                                    {
                                        if (ResourceCache.getInstance().get(currentTask.name) == null)
                                        {
                                            throw new IllegalStateException("Can not find config data for task:" + currentTask.name);
                                        }
                                        // runSteps returns false at the first event that fails;
                                        // event 10 is then applied to the task.
                                        if (!runSteps(currentTask, pauseSteps))
                                        {
                                            Task.applyEvent(currentTask, (byte) 10);
                                        }
                                    }
                                    finally
                                    {
                                    }
                                    break;
                                }
                                case 2:
                                {
                                    try
                                    {
                                        if (ResourceCache.getInstance().get(currentTask.name) == null)
                                        {
                                            throw new IllegalStateException("Can not find config data for task:" + currentTask.name);
                                        }
                                        if (!runSteps(currentTask, hideSteps))
                                        {
                                            Task.applyEvent(currentTask, (byte) 10);
                                        }
                                    }
                                    finally
                                    {
                                    }
                                    break;
                                }
                                case 3:
                                {
                                    removeTask(currentTask);
                                    // The removed task's request becomes the new request's parent,
                                    // so processLinks can later re-enqueue it from the new task.
                                    request.parent = currentTask.request;
                                    break;
                                }
                            }
                            // Cleared after every case, so a paused or hidden task stops being
                            // current even though it was not stopped.
                            currentTask = null;
                        }
                    }
                }

                // The class needs a no-argument constructor the code can reach; failures are
                // thrown as the declared exceptions, and run catches them.
                final Class<?> clazz = Class.forName(request.className);
                ViewNode node = (ViewNode) clazz.newInstance();
                if (node.name == "")
                {
                    node.name = request.name;
                }
                // Builds and stores a new entry, keyed by the request name and holding the node's
                // runtime class name.
                if (entry == null)
                {
                    entry = new CacheEntry();
                    entry.key = request.name;
                    entry.className = node.getClass().getName();

                    // inherit pending status
                    if (currentTask != null)
                    {
                        entry.put(currentTask.name, null);
                        entry.pending = ResourceCache.getInstance().get(request.name).pending;
                    }

                    cache.put(entry);
                }
                else
                {
                    // An entry that already exists must name its class, or the launch is refused.
                    if (entry.className == null)
                    {
                        throw new IllegalStateException("ClassName dose not specified!");
                    }
                }
                // stopTask reads request.type and processLinks walks request.parent, so this link
                // must be set before any steps run.
                node.request = request;

                // The lookup uses node.name, which differs from request.name when the new instance
                // set its own name.
                if (ResourceCache.getInstance().get(node.name) == null)
                {
                    throw new IllegalStateException("Can not find config data for task:" + node.name);
                }
                // Launch runs events 1, 2 and 3; if one fails, event 10 is applied to the new
                // node.
                if (!runSteps(node, launchSteps))
                {
                    Task.applyEvent(node, (byte) 10);
                }
                // Entries with non-zero flags run the launch steps but never become current, so
                // later requests do not pause, hide or remove them.
                if (entry.flags == 0)
                {
                    currentTask = node;
                }
            }
        }
        finally
        {
            lock.release();
        }
    }

    //-------------------------------------------------------------------------

    public final void run()
    {
        // dequeue next task and wait for it
        while (running)
        {
            // While paused, the loop keeps turning without taking requests off the queue.
            if (!paused)
            {
                try
                {
                    final Cacheable request = (Cacheable) taskQueue.dequeue();
                    // A null from dequeue leaves pendingRequest untouched and the loop simply
                    // tries again.
                    if (request != null)
                    {
                        pendingRequest = request;

                        // Any Throwable from execute is caught below, so the worker thread
                        // survives a failed launch.
                        execute(request);

                        // Skipped when execute throws, so pendingRequest keeps the failed request
                        // until the next one completes.
                        pendingRequest = null;
                    }
                }
                catch (Throwable e)
                {
                    //continue
                }
            }
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Registers a listener for state changes of the named task.
     */
    public final void addStateListener(final String taskName, final StartupState listener)
    {
        // Nothing is registered when the registry is missing.
        if (listenerRegistry != null)
        {
            Vector list;
            // When taskName is null or the map is missing, list stays null and the contains call
            // below throws a NullPointerException.
            if (taskName != null && listenerRegistry.listeners != null)
            {
                list = (Vector) listenerRegistry.listeners.get(taskName);
                if (list == null)
                {
                    list = new Vector();
                    listenerRegistry.listeners.put(taskName, list);
                }
            }
            else
            {
                list = null;
            }
            // Vector.contains uses equals, so registering an equal listener twice for the same
            // task name has no effect.
            if (!list.contains(listener))
            {
                list.addElement(listener);
            }
        }
    }

    public final void removeStateListener(final StartupState listener)
    {
        if (listenerRegistry == null)
        {
            throw new IllegalStateException("removeTaskStateListener, null object is not possible.");
        }

        // Removal is delegated to the registry and covers whatever task names the listener was
        // registered under there.
        listenerRegistry.removeListener(listener);
    }

    private void notifyListeners(final ViewNode task, final CacheEntry context)
    {
        if (listenerRegistry == null)
        {
            throw new IllegalStateException("current state is Null !!?");
        }
        if (task == null)
        {
            throw new IllegalStateException("Null Task changed state !!?");
        }
        final Vector list;
        // Listeners run on the caller's thread, in the order they were added; an exception from
        // one stops the rest and reaches the mark* caller.
        if (task.name != null && listenerRegistry.listeners != null)
        {
            list = (Vector) listenerRegistry.listeners.get(task.name);
        }
        else
        {
            list = null;
        }
        if (list != null)
        {
            final Enumeration e = list.elements();
            while (e.hasMoreElements())
            {
                ((StartupState) e.nextElement()).onStateChanged(task, context);
            }
        }
    }

    //-------------------------------------------------------------------------

    final void markLoaded(final ViewNode task)
    {
        // Each mark* method follows the same pattern: look up the entry by task name, throw if it
        // is missing, write a state code, then notify listeners.
        final CacheEntry context = ResourceCache.getInstance().get(task.name);
        if (context == null)
        {
            throw new IllegalStateException("Can not find config data for task:" + task.name);
        }
        context.state = 1;
        notifyListeners(task, context);
    }

    final void markShown(final ViewNode task)
    {
        final CacheEntry context = ResourceCache.getInstance().get(task.name);
        if (context == null)
        {
            throw new IllegalStateException("Can not find config data for task:" + task.name);
        }
        context.state = 2;
        notifyListeners(task, context);
    }

    final void markResumed(final ViewNode task)
    {
        final CacheEntry context = ResourceCache.getInstance().get(task.name);
        if (context == null)
        {
            throw new IllegalStateException("Can not find config data for task:" + task.name);
        }
        context.state = 3;
        notifyListeners(task, context);
    }

    final void markPaused(final ViewNode task)
    {
        final CacheEntry context = ResourceCache.getInstance().get(task.name);
        if (context == null)
        {
            throw new IllegalStateException("Can not find config data for task:" + task.name);
        }
        context.state = 5;
        notifyListeners(task, context);
    }

    final void markHidden(final ViewNode task)
    {
        final CacheEntry context = ResourceCache.getInstance().get(task.name);
        if (context == null)
        {
            throw new IllegalStateException("Can not find config data for task:" + task.name);
        }
        context.state = 8;
        notifyListeners(task, context);
    }

    final void markDestroyed(final ViewNode task)
    {
        final CacheEntry context = ResourceCache.getInstance().get(task.name);
        if (context == null)
        {
            throw new IllegalStateException("Can not find config data for task:" + task.name);
        }
        // State 9 is one of the states for which stopTask returns at once, and execute never
        // touches a current task in state 9.
        context.state = 9;
        notifyListeners(task, context);
    }

    final void markRestarted(final ViewNode task)
    {
        final CacheEntry context = ResourceCache.getInstance().get(task.name);
        if (context == null)
        {
            throw new IllegalStateException("Can not find config data for task:" + task.name);
        }
        context.state = 6;
        notifyListeners(task, context);
    }

    final void markError(final ViewNode task)
    {
        final CacheEntry context = ResourceCache.getInstance().get(task.name);
        if (context == null)
        {
            throw new IllegalStateException("Can not find config data for task:" + task.name);
        }
        // State 10 also makes stopTask return at once, so a task in error is not stopped again.
        context.state = 10;
        notifyListeners(task, context);
    }

    //-------------------------------------------------------------------------

    final void finishTask(final ViewNode task)
    {
        // Stops the task only when it has no context or has reached state 3 or later. It uses the
        // manual path, which runs manualStopSteps and may follow links.
        CacheEntry context = task.getContext();
        if (context == null || context.state >= 3)
        {
            lock.acquire();
            try
            {
                stopTask(task, true);
                // The cache entry is reset only after the stop, because stopTask reads the entry's
                // state and link.
                ResourceCache.getInstance().resetEntry(task.name);
            }
            finally
            {
                lock.release();
            }
        }
    }

    /**
     * Automatic stop used by execute. It runs autoStopSteps and follows links only if a step fails.
     */
    private void removeTask(final ViewNode task)
    {
        // Called from execute while the semaphore is already held, so it does not acquire it
        // again.
        stopTask(task, false);
        ResourceCache.getInstance().resetEntry(task.name);
    }

    private void stopTask(final ViewNode task, final boolean manual)
    {
        CacheEntry context = ResourceCache.getInstance().get(task.name);
        if (context == null)
        {
            throw new IllegalStateException
                (
                    "Can not find config data for task:" + task.name
                );
        }
        // States 0, 9 and 10 end here without running any steps; for example, a task already
        // marked destroyed (9) is not stopped a second time.
        if (context.state == 0)
        {
            return;
        }
        if (context.state == 9)
        {
            return;
        }
        if (context.state == 10)
        {
            return;
        }

        // Manual stops run manualStopSteps (5, 8, 9); automatic ones run autoStopSteps (5, 7, 8, 9). A
        // failed step in either mode clears pending and follows links at once.
        if (!runSteps(task, manual ? manualStopSteps : autoStopSteps))
        {
            // After a failed step, pending is cleared before links are followed, whether the stop
            // was manual or automatic.
            context.pending = null;
            processLinks(task, context);
            return;
        }
        // NOTE: do not run on automatic task calls
        if (!manual)
        {
            return;
        }
        // A manual stop of a task launched by a type 2 request ends here and follows no links.
        if (task.request.type == 2)
        {
            return;
        }

        boolean enqueued = false;
        final Pair[] onFail = new Pair[0];
        for (int i = 0; i < onFail.length; i++)
        {
            final Cacheable request = new Cacheable((String) onFail[i].key);
            Hashtable map = (Hashtable) onFail[i].value;
            if (map != null)
            {
                for (Enumeration e2 = map.keys(); e2.hasMoreElements();)
                {
                    String key = (String) e2.nextElement();
                    String val = (String) map.get(key);
                    request.getParams().put(key, val);
                }
            }
            TaskRunner.getInstance().enqueue(request);
            enqueued = true;
        }
        if (enqueued)
        {
            return;
        }

        // A manual stop that reaches this point ends by following links.
        processLinks(task, context);
    }

    private void processLinks(final ViewNode task, final CacheEntry context)
    {
        // either enqueue the linked trigger task or re-enqueue the parent's parent request
        final Pair triggerSettings = context.link;
        // A link with a non-null key names the trigger task to enqueue.
        if (triggerSettings != null && triggerSettings.key != null)
        {
            final Cacheable trigger = new Cacheable((String) triggerSettings.key);
            Hashtable triggerProperties = (Hashtable) triggerSettings.value;
            // Link properties are written into the cache entry found under the trigger's name, so
            // that entry must exist whenever properties are given.
            CacheEntry entry = ResourceCache.getInstance().get(trigger.name);
            if (triggerProperties != null)
            {
                for (Enumeration e = triggerProperties.keys(); e.hasMoreElements();)
                {
                    String key = (String) e.nextElement();
                    String val = (String) triggerProperties.get(key);
                    entry.put(key, val);
                }
            }
            // Returning here means the parent request is not enqueued when a link exists.
            enqueue(trigger);
            return;
        }

        // With no link, the request that was current before this task was launched by a type 3
        // request is queued again.
        if (task.request != null && task.request.parent != null)
        {
            // Re-enqueued as type 0 so that executing it again removes the current task instead of
            // making its request the new request's parent.
            if (task.request.parent.type == 3)
            {
                task.request.parent.type = 0;
            }
            enqueue(task.request.parent);
        }
    }

    //-------------------------------------------------------------------------

    private static boolean runSteps(final ViewNode task, final byte[] steps)
    {
        // Events are applied in order, and the sequence stops at the first one that returns false.
        // For example, pauseSteps {5} applies only event 5.
        for (int i = 0; i < steps.length; i++)
        {
            if (!Task.applyEvent(task, steps[i]))
            {
                return false;
            }
            // Checked after each event that succeeds; for example, launchSteps {1, 2, 3} with
            // dirty set by event 1 applies 1, then 9, and reports success without applying 2 or 3.
            if (task.dirty)
            {
                // stop the event chain once the task is flagged
                Task.applyEvent(task, (byte) 9);
                return true;
            }
        }
        return true;
    }
}
