package unnamed;

import java.util.Hashtable;

public final class PlatformViewer2 extends ViewNode {

    private LoginScreen listener;

    static {
        Logger.getLogger("PlatformViewer");
    }

    protected final void onLoad(PropertyBundle properties) {
        super.onLoad(properties);
        this.listener = new LoginScreen(this);
    }

    /**
     * Pushes the login screen listener and resets the keep-alive poller. Text, color and time are
     * passed only when the current view is a MenuScreen with a focus area.
     */
    protected final void onShow() {
        super.onShow();
        GameMidlet.controller.pushScreen(this.listener);
        KeepAlivePoller.getInstance().reset();
        Hashtable kspParams = new Hashtable();
        Object slot;
        kspParams.put("txt", "\u6570\u5341\u6b3e\u6e38\u620f\u7b49\u4f60\u73a9");
        kspParams.put("color", new Integer(9911044));
        kspParams.put("time", new Integer(10));
        if ((slot = GameMidlet.controller.getCommandBar()) instanceof MenuScreen && ((MenuScreen)slot).getFocusArea() != null) {
            ((MenuScreen)slot).getFocusArea().parseItem(kspParams);
        }

    }

    /**
     * Pops the same listener pushed in onShow, so show and hide must stay paired.
     */
    protected final void onHide() {
        super.onHide();
        GameMidlet.controller.popScreen(this.listener);
    }

    protected final void invalidate() {
        super.invalidate();
        this.listener = null;
        System.gc();
    }
}
