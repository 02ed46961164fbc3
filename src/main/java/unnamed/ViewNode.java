package unnamed;

/**
 * Base of every task handler. TaskRunner makes one per request and drives it through Task.applyEvent;
 * each base callback records the state code the event expects through TaskRunner.
 */
public abstract class ViewNode {
    /** Must start as the literal "": TaskRunner compares it by identity before naming the node. */
    public String name = "";
    /** The request that created this node. */
    public Cacheable request;
    /** Set by finish; pause and resume then leave the node alone, and onResume ends a node it flags early. */
    public boolean finishing;
    /**
     * runSteps applies event 9 after a step when it is set. finish leaves it unset: that event is refused
     * in states 1 and 3, and would skip the parent task and the entry reset.
     */
    public boolean dirty;

    protected void onLoad(PropertyBundle bundle) {
        TaskRunner.getInstance().markLoaded(this);
    }

    protected void onShow() {
        TaskRunner.getInstance().markShown(this);
    }

    protected void onResume() {
        TaskRunner.getInstance().markResumed(this);
        if (finishing) {
            finish();
        }
    }

    protected void onPause() {
        TaskRunner.getInstance().markPaused(this);
    }

    protected void onSaveInstanceState(PropertyBundle bundle) {
    }

    protected void onHide() {
        TaskRunner.getInstance().markHidden(this);
    }

    protected void onRestart() {
        TaskRunner.getInstance().markRestarted(this);
    }

    protected void onDestroy() {
        TaskRunner.getInstance().markDestroyed(this);
    }

    protected void onError() {
        TaskRunner.getInstance().markError(this);
    }

    public CacheEntry getContext() {
        return ResourceCache.getInstance().get(name);
    }

    /**
     * The creating request's parameters first, then the entry's attributes.
     */
    public Object getAttribute(String key) {
        if (request != null) {
            Object value = request.getParams().get(key);
            if (value != null) {
                return value;
            }
        }
        CacheEntry context = getContext();
        return context == null ? null : context.get(key);
    }

    /**
     * Ends the task. Before it runs (state 3) the stop waits for onResume; then it runs on a new thread,
     * because the TaskRunner worker may hold the lock finishTask takes.
     */
    public void finish() {
        finishing = true;
        CacheEntry context = getContext();
        if (context != null && context.state < 3) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                TaskRunner.getInstance().finishTask(ViewNode.this);
            }
        }).start();
    }
}
