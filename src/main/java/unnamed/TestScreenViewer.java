package unnamed;

import java.util.Hashtable;

public final class TestScreenViewer extends ViewNode {

    private LoginScreen loginScreen;

    static {
        Logger.getLogger("PlatformViewer");
    }

    protected final void onLoad(PropertyBundle properties) {
        super.onLoad(properties);
        this.loginScreen = new LoginScreen(this);
    }

    /**
     * Pushes the login screen and resets the keep-alive poller. Text, color and time are
     * passed only when the command bar is a MenuScreen with a subtitle area.
     */
    protected final void onShow() {
        super.onShow();
        GameMidlet.controller.pushScreen(this.loginScreen);
        KeepAlivePoller.getInstance().reset();
        Hashtable kspParams = new Hashtable();
        Object current;
        kspParams.put("txt", "\u6570\u5341\u6b3e\u6e38\u620f\u7b49\u4f60\u73a9");
        kspParams.put("color", new Integer(9911044));
        kspParams.put("time", new Integer(10));
        if ((current = GameMidlet.controller.getCommandBar()) instanceof MenuScreen && ((MenuScreen)current).getSubtitleArea() != null) {
            ((MenuScreen)current).getSubtitleArea().parseItem(kspParams);
        }

    }

    /**
     * Pops the same screen pushed in onShow, so show and hide must stay paired.
     */
    protected final void onHide() {
        super.onHide();
        GameMidlet.controller.popScreen(this.loginScreen);
    }

    protected final void onDestroy() {
        super.onDestroy();
        this.loginScreen = null;
        System.gc();
    }
}
