/*
 * Drives tasks through TaskRunner's worker and checks the order of their lifecycle callbacks and
 * the state their ResourceCache entries reach. A task name is first registered as a cache entry
 * naming a Probe class. Each Probe callback appends "name:callback" to LOG, and each load is
 * counted in STARTS, so a test reads what ran from these shared statics while it polls the entry
 * state. Every test waits for state 3, which the first test shows is reached after load, show and
 * resume. All tests share one emulator and these statics, so each uses its own name prefix.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests go through TaskRunner's worker as the program submits them; the handlers record their
 * callbacks.
 */
public class TaskLifecycleTest {
    /**
     * Every callback of every test, as "lc.main:load" and the like; the worker thread appends and
     * the test thread reads, which the synchronized Vector allows.
     */
    static final Vector LOG = new Vector();
    /**
     * Task name to the number of onLoad calls, which tells a restart from a dropped duplicate.
     */
    static final Hashtable STARTS = new Hashtable();
    /**
     * The latest handler loaded under each name, so a test can call finish on the live instance.
     */
    static final Hashtable RUNNING = new Hashtable();
    /**
     * Monitor that holds Blocking inside onLoad; gateOpen is read and written only under it, and
     * once set it stays open for the rest of the JVM.
     */
    static final Object GATE = new Object();
    static boolean gateOpen;

    public static class Probe extends ViewNode {
        void note(String what) {
            LOG.addElement(name + ":" + what);
        }

        /**
         * The log line and the count come before super.onLoad, so they are in place even while a
         * subclass is still loading; a second start of lc.main makes STARTS 2 and replaces its
         * RUNNING instance.
         */
        protected void onLoad(PropertyBundle b) {
            note("load");
            Integer n = (Integer) STARTS.get(name);
            STARTS.put(name, new Integer(n == null ? 1 : n.intValue() + 1));
            RUNNING.put(name, this);
            super.onLoad(b);
        }

        protected void onShow() {
            note("show");
            super.onShow();
        }

        protected void onResume() {
            note("resume");
            super.onResume();
        }

        protected void onPause() {
            note("pause");
            super.onPause();
        }

        protected void onHide() {
            note("stop");
            super.onHide();
        }

        protected void onDestroy() {
            note("destroy");
            super.onDestroy();
        }

        protected void onError() {
            note("error");
            super.onError();
        }
    }

    /** Fails its start. */
    public static class Failing extends Probe {
        /**
         * The base onShow is not called, so no "show" line is logged; the test then expects the
         * error callback, state 10 and no resume.
         */
        protected void onShow() {
            throw new IllegalStateException("no screen");
        }
    }

    /** Ends itself while it is being started. */
    public static class Quitting extends Probe {
        /**
         * finish runs inside the start, before resume; the test still expects resume, stop and
         * destroy to follow.
         */
        protected void onShow() {
            super.onShow();
            finish();
        }
    }

    /** Holds the worker in onLoad until the gate opens. */
    public static class Blocking extends Probe {
        /**
         * super.onLoad runs first so STARTS already reads 1 when the test checks it, while the
         * worker is held here; an interrupt leaves without waiting further.
         */
        protected void onLoad(PropertyBundle b) {
            super.onLoad(b);
            synchronized (GATE) {
                // Looping on the flag covers wakeups that come before the gate is opened.
                while (!gateOpen) {
                    try {
                        GATE.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    @BeforeClass
    public static void device() {
        // Later calls in the same JVM return at once, because startMidlet starts the device only
        // once.
        TestSupport.startEmulator();
    }

    /**
     * The single-argument Cacheable requests below name only the task, and rely on this entry to
     * name its handler class.
     */
    static void register(String name, Class handler) {
        CacheEntry e = new CacheEntry();
        e.key = name;
        e.className = handler.getName();
        ResourceCache.getInstance().put(e);
    }

    /**
     * Looks the entry up each time: a finished task's entry is replaced by a new object, so a held
     * reference would show stale state.
     */
    static int state(String name) {
        return ResourceCache.getInstance().get(name).state;
    }

    /**
     * Polls every 50 ms for up to 5 seconds and then fails with an AssertionError; an exception
     * from state, such as a missing entry, only makes it poll again.
     */
    static void waitState(final String name, final int s) {
        TestSupport.waitFor(name + " in state " + s, new TestSupport.Condition() {
            public boolean holds() {
                return state(name) == s;
            }
        }, 5000);
    }

    static int starts(String name) {
        Integer n = (Integer) STARTS.get(name);
        return n == null ? 0 : n.intValue();
    }

    static boolean logged(String entry) {
        return LOG.contains(entry);
    }

    /**
     * The request is queued and this returns at once; its effects are seen only by polling.
     */
    static void submit(Cacheable request) {
        TaskRunner.getInstance().enqueue(request);
    }

    @Test
    public void startFinishAndFollowTheLink() {
        register("lc.main", Probe.class);
        register("lc.next", Probe.class);
        submit(new Cacheable("lc.main"));
        waitState("lc.main", 3);
        // Load, show and resume must be adjacent in the log, with no other task's callback between
        // them.
        int at = LOG.indexOf("lc.main:load");
        assertEquals("lc.main:show", LOG.elementAt(at + 1));
        assertEquals("lc.main:resume", LOG.elementAt(at + 2));

        CacheEntry entry = ResourceCache.getInstance().get("lc.main");
        Hashtable params = new Hashtable();
        params.put("k", "v");
        // With a parent task set, finishing lc.main must start lc.next and hand it these
        // parameters.
        entry.setParentTask("lc.next", params);
        ((ViewNode) RUNNING.get("lc.main")).finish();

        waitState("lc.next", 3);
        assertTrue(logged("lc.main:pause") && logged("lc.main:stop") && logged("lc.main:destroy"));
        assertEquals("v", ResourceCache.getInstance().get("lc.next").get("k"));
        CacheEntry reloaded = ResourceCache.getInstance().get("lc.main");
        // Finishing reloads the entry: a new object at state 0 with its link cleared.
        assertNotSame(entry, reloaded);
        assertEquals(0, reloaded.state);
        assertNull(reloaded.link);

        // the reloaded entry starts again
        submit(new Cacheable("lc.main"));
        waitState("lc.main", 3);
        // The reloaded entry runs a second onLoad, so the count goes from 1 to 2.
        assertEquals(2, starts("lc.main"));
    }

    @Test
    public void requestTypesAgainstTheCurrentTask() {
        String[] names = {"rt.base", "rt.over", "rt.excl", "rt.side", "rt.sub"};
        for (int i = 0; i < names.length; i++) {
            register(names[i], Probe.class);
        }
        submit(new Cacheable("rt.base"));
        waitState("rt.base", 3);

        // overlay: the current task is paused and the worker goes on
        submit(new Cacheable("rt.over", Probe.class, (byte) 1));
        waitState("rt.over", 3);
        // The overlay leaves rt.base loaded but at state 5 instead of 3.
        assertEquals(5, state("rt.base"));

        // exclusive: the current task is stopped and its entry reloaded
        submit(new Cacheable("rt.excl", Probe.class, (byte) 0));
        waitState("rt.excl", 3);
        assertTrue(logged("rt.over:stop") && logged("rt.over:destroy"));
        assertEquals(0, state("rt.over"));
        // The exclusive request stops only the current task, rt.over; rt.base, under it, keeps
        // state 5.
        assertEquals(5, state("rt.base"));

        // compatible: the current task stays as it is, the new one becomes current
        submit(new Cacheable("rt.side", Probe.class, (byte) 2));
        waitState("rt.side", 3);
        assertEquals(3, state("rt.excl"));

        // sub-exclusive: stops the current task and restarts it when it ends itself
        submit(new Cacheable("rt.sub", Probe.class, (byte) 3));
        waitState("rt.sub", 3);
        // rt.side is the current task when rt.sub arrives, so it is the one stopped and reloaded
        // to 0.
        assertEquals(0, state("rt.side"));
        ((ViewNode) RUNNING.get("rt.sub")).finish();
        TestSupport.waitFor("rt.side started again", new TestSupport.Condition() {
            public boolean holds() {
                return starts("rt.side") == 2 && state("rt.side") == 3;
            }
        }, 5000);
        assertEquals(0, state("rt.sub"));
        assertEquals(3, state("rt.excl"));
    }

    @Test
    public void duplicateRequestsAreDropped() {
        // Blocking keeps the worker busy, so the next three requests queue up behind it.
        register("dup.block", Blocking.class);
        register("dup.x", Probe.class);
        submit(new Cacheable("dup.block"));
        TestSupport.waitFor("dup.block loading", new TestSupport.Condition() {
            public boolean holds() {
                return starts("dup.block") == 1;
            }
        }, 5000);
        submit(new Cacheable("dup.x"));
        submit(new Cacheable("dup.x"));
        submit(new Cacheable("dup.block"));
        synchronized (GATE) {
            gateOpen = true;
            GATE.notifyAll();
        }
        waitState("dup.x", 3);
        // Gives any duplicate that was not dropped time to load before the counts are read.
        TestSupport.pause(300);
        assertEquals(1, starts("dup.x"));
        assertEquals(1, starts("dup.block"));
    }

    /** pause and resume come from the device's thread: the worker sees both (it spins while paused). */
    @Test
    public void queuedRequestsWaitWhilePausedAndRunAfterResume() {
        register("pr.a", Probe.class);
        register("pr.b", Probe.class);
        TaskRunner.getInstance().pause();
        try {
            // The worker already waits for a request, so it takes this one, then finds itself paused.
            submit(new Cacheable("pr.a", Probe.class, (byte) 2));
            waitState("pr.a", 3);
            submit(new Cacheable("pr.b", Probe.class, (byte) 2));
            TestSupport.pause(1500);
            // After 1.5 seconds paused, pr.b has not been loaded.
            assertEquals(0, starts("pr.b"));
        } finally {
            // Resumes in finally so a failed assertion does not leave the shared worker paused for
            // later tests.
            TaskRunner.getInstance().resume();
        }
        waitState("pr.b", 3);
    }

    @Test
    public void failingStepAndEarlyFinish() {
        register("err.fail", Failing.class);
        register("err.quit", Quitting.class);
        submit(new Cacheable("err.fail"));
        waitState("err.fail", 10);
        assertTrue(logged("err.fail:error"));
        assertTrue(!logged("err.fail:resume"));

        // a task that ends during its start is ended once it runs: destroyed, its parent task started,
        // its entry reloaded
        register("err.next", Probe.class);
        // The parent is set before the submit, with no parameters.
        ResourceCache.getInstance().get("err.quit").setParentTask("err.next", null);
        submit(new Cacheable("err.quit"));
        waitState("err.next", 3);
        assertTrue(logged("err.quit:resume") && logged("err.quit:stop") && logged("err.quit:destroy"));
        assertEquals(0, state("err.quit"));
    }

    @Test
    public void scriptReadsBackItsParentTask() {
        register("gp.task", ScriptActivity.class);
        ScriptActivity script = new ScriptActivity();
        script.name = "gp.task";
        Hashtable set = new Hashtable();
        Hashtable param = new Hashtable();
        param.put("k", "v");
        set.put("parentIntent", "gp.parent");
        set.put("parentParam", param);
        script.dispatchCommand("setParentTask", set);
        Hashtable got = new Hashtable();
        script.dispatchCommand("getParentTask", got);
        assertEquals("gp.parent", got.get("parentIntent"));
        // Compared by equality, so a copy of the parameter table also passes.
        assertEquals(param, got.get("parentParam"));
    }
}
