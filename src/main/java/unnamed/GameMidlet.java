/*
 * MIDlet base that builds the shared theme, display stack and view controller in its constructor.
 * It exposes these, the running instance and a lazily created property table through static
 * fields. Lifecycle calls are forwarded to the controller, and subclasses run onReady when the
 * controller is started from state 1.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {
    public static DisplayStack display;
    public static ViewerManager controller;
    public static GameMidlet instance;
    public static Theme settings;
    /**
     * Created on the first put; getProperty and removeProperty treat a missing table as empty.
     */
    private static Hashtable properties;

    public GameMidlet() {
        instance = this;
        settings = new Theme();
        display = new DisplayStack(Display.getDisplay(this));
        controller = new ViewerManager(display);
        String host;
        // The host url is stored only when it contains the expected domain part; otherwise
        // getProperty returns null for it.
        if ((host = this.getAppProperty("Lannetra-Host-Url")).indexOf(".lannetra.com") != -1) {
            putProperty("Lannetra-Host-Url", host);
        }

    }

    protected final void startApp() {
        try {
            // State 2 only restarts the controller, state 1 also calls onReady, and any other
            // state does nothing.
            if (controller.getState() == 2) {
                controller.start();
            } else if (controller.getState() == 1) {
                controller.start();
                this.onReady();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    protected abstract void onReady();

    protected final void pauseApp() {
        try {
            // Pausing stops the controller; startApp restarts it through the state checks above.
            controller.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * The controller is closed before the MIDlet reports itself destroyed.
     */
    public static void exit() {
        controller.close();
        instance.notifyDestroyed();
    }

    public static void openUrl(String url) throws ConnectionNotFoundException {
        instance.platformRequest(url);
    }

    /**
     * Hashtable rejects null keys and values, so both must be non-null.
     */
    public static void putProperty(Object key, Object value) {
        if (properties == null) {
            properties = new Hashtable();
        }

        properties.put(key, value);
    }
    public static String getProperty(String key) {
        if (properties == null) {
            return null;
        } else {
            return (String)properties.get(key);
        }
    }
    public static void removeProperty(String key) {
        if (properties == null) {
            return;
        } else {
            properties.remove(key);
        }
    }

}
