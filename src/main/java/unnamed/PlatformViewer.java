package unnamed;

import java.util.Hashtable;

/**
 * Shows a LoginFormScreen while this view is visible. The screen is added on show, removed on hide
 * and dropped on onDestroy.
 */
public final class PlatformViewer extends ViewNode {
    private LoginFormScreen loginScreen;

    static {
        Logger.getLogger("PlatformViewer");
    }

    protected final void onLoad(PropertyBundle bundle) {
        super.onLoad(bundle);
        this.loginScreen = new LoginFormScreen(this);
    }

    protected final void onShow() {
        super.onShow();
        GameMidlet.controller.pushScreen(this.loginScreen);
        KeepAlivePoller.getInstance().reset();
        Hashtable banner;
        (banner = new Hashtable()).put("txt", "数十款游戏等你玩");
        banner.put("color", new Integer(9911044));
        banner.put("time", new Integer(10));
        Object current;
        // The banner values are merged only when the command bar is a MenuScreen with a subtitle
        // area. Otherwise they are discarded.
        if ((current = GameMidlet.controller.getCommandBar()) instanceof MenuScreen && ((MenuScreen)current).getSubtitleArea() != null) {
            ((MenuScreen)current).getSubtitleArea().parseItem(banner);
        }

    }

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
