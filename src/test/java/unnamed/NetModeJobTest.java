package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 6: the program starts with the server down, so it falls back to the login screen; the user picks
 * CMNet in the soft-key menu's network settings and logs in as a guest once the server is up; the next start
 * (a child JVM on the same file RMS) logs in with that mode (the login's qk-netmode header, "net"; the
 * default mode sends "wap").
 */
public class NetModeJobTest {
    static LoginFormScreen screen() throws Exception {
        Object s = LoginJobsTest.screen();
        return s instanceof LoginFormScreen ? (LoginFormScreen) s : null;
    }

    static int gameKey(int action) {
        return ((Canvas) TestSupport.current()).getKeyCode(action);
    }

    /** Waits until the screen's worker is idle and shows a form holding its item, with no dialog over it. */
    static void await(final String name) throws Exception {
        TestSupport.waitFor(name, new TestSupport.Condition() {
            public boolean holds() throws Exception {
                Object form = LoginJobsTest.get(screen(), "currentForm");
                return form != null && ((ScrollablePanel) form).itemList.indexOf((Item) LoginJobsTest.get(screen(), name)) >= 0
                        && screen().getLayers().getActiveWidget() == null && LoginJobsTest.get(screen(), "state").equals(0);
            }
        }, 30000);
    }

    /** Moves the focus to the screen's item with DOWN and presses FIRE. */
    static void press(String name) throws Exception {
        await(name);
        ScrollablePanel form = (ScrollablePanel) LoginJobsTest.get(screen(), "currentForm");
        int at = form.itemList.indexOf((Item) LoginJobsTest.get(screen(), name));
        for (int i = 0; i < 10 && form.itemList.getSelectedIndex() != at; i++) {
            TestSupport.key(gameKey(Canvas.DOWN));
        }
        TestSupport.key(gameKey(Canvas.FIRE));
    }

    @Test
    public void theChosenNetworkModeIsSavedAndUsedAtTheNextStart() throws Exception {
        File root = Files.createTempDirectory("netmode").toFile();
        File home = Files.createTempDirectory("netmode-home").toFile();
        TestSupport.write(root, "accounts", "");
        TestSupport.write(root, "ksp/down/hall/main.lua", StartupJobTest.hall("ran"));
        System.setProperty("user.home", home.getPath());
        TestSupport.startMidlet("com.lannetra.MainApp", "--impl", "SmsStandIn", "--rms", "file");
        await("loginButton");
        TestSupport.startServer(root);

        // Left soft key: the menu's first entry, 网络设置 (network settings); then CMNet.
        TestSupport.key(-6);
        TestSupport.key(gameKey(Canvas.FIRE));
        press("netNetButton");
        TestSupport.waitFor("the saved note", new TestSupport.Condition() {
            public boolean holds() throws Exception {
                return screen().getLayers().getActiveWidget() != null;
            }
        }, 10000);
        assertEquals(11, RmsCache.getInstance().load("qk/netmode")[0]);

        // 确定 closes the note; the guest button logs in and the hall runs.
        TestSupport.key(-6);
        press("guestButton");
        StartupJobTest.awaitLog(root, "GET /hall/ran/guest1", 1);

        String next = StartupJobTest.startAgain(root, home, "GET /hall/ran/guest1", 2);
        assertTrue(next, next.contains("POST /login/index -> 1 name=guest1 netmode=net"));
    }
}
