/*
 * Exposes a script module with three methods that run a closure once or repeatedly on a
 * TaskScheduler, or cancel it. create builds the method table with the scheduler as its native
 * instance, and apply reads that instance back and picks the action by the called method's index.
 */
package unnamed;

/**
 * The Timer module, mirroring java.util.Timer over the activity's TaskScheduler. Scheduled
 * closures run under the context lock (DispatchTask). Tasks are keyed by this context and the
 * closure, so cancel(fn) finds what schedule(fn, ...) made.
 */
public final class TimerBinding extends VmFunction {

    /**
     * The position of each name is the index that the switch in apply tests.
     */
    private static final String[] methodNames = {
        "schedule",             // 0
        "scheduleAtFixedRate",  // 1
        "cancel",               // 2
    };

    public static ScriptObject create(ScriptContext context, TaskScheduler scheduler) {
        return createMethodTable(context, "Timer", scheduler, methodNames, new TimerBinding().getClass());
    }

    public final int apply(CallFrame frame, int argCount) {
        TaskScheduler scheduler = (TaskScheduler) getNativeInstance();
        switch (getIndex()) {
            case 0: {
                // With two arguments the closure runs once; with three it repeats. Delay and
                // period are script numbers cast to long, so fractions are dropped.
                require(argCount == 2 || argCount == 3, "schedule requires: function, delay || function, delay, period");
                Object fn = toObject(frame, 0);
                require(fn instanceof Closure, "the first argument has to be a function");
                long delay = (long) toDouble(frame, 1);
                if (argCount == 2) {
                    scheduler.schedule(context, null, (Closure) fn, delay);
                } else {
                    scheduler.scheduleRepeating(context, null, (Closure) fn, delay, (long) toDouble(frame, 2));
                }
                // No values are returned to the script.
                return 0;
            }
            // Does the same thing as the three-argument form of schedule, but requires exactly
            // three arguments.
            case 1: {
                require(argCount == 3, "scheduleAtFixedRate requires: function, delay, period");
                Object fn = toObject(frame, 0);
                require(fn instanceof Closure, "the first argument has to be a function");
                scheduler.scheduleRepeating(context, null, (Closure) fn, (long) toDouble(frame, 1), (long) toDouble(frame, 2));
                return 0;
            }
            case 2: {
                require(argCount == 1, "cancel requires: function");
                Object fn = toObject(frame, 0);
                // Only a function is looked up; any other argument cancels nothing.
                if (fn instanceof Closure) {
                    scheduler.cancelTask(context, null, (Closure) fn);
                }
                return 0;
            }
            default:
                return 0;
        }
    }
}
