package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The login screen's soft-key menu (Help, About) and its Guest button, on a program whose stored login
 * failed (server down at the start), against the stand-in site's help package.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginMenuJobsTest {
    static File root;

    @BeforeClass
    public static void start() throws Exception {
        start("");
    }

    /** Serves the stand-in site's help package with the given lines in front of it. */
    static void start(String helpHead) throws Exception {
        root = LoginJobsTest.root = Files.createTempDirectory("loginmenu").toFile();
        TestSupport.write(root, "settings", "smsnumber=10086\nsendtime=600\n");
        TestSupport.write(root, "ksp/down/hall/main.lua", "gui.addWindow(gui.createWindow(gui.getWidth(), gui.getHeight()))\n");
        TestSupport.write(root, "down/ksp/help/main.lua", helpHead
                + new String(Files.readAllBytes(new File("stubs/site/down/ksp/help/main.lua").toPath()), "UTF-8"));
        LoginJobsTest.awaitNoServer();
        TestSupport.startMidlet("com.lannetra.MainApp");
        LoginJobsTest.awaitLoginForm();
        TestSupport.startServer(root);
    }


    /** Opens the left soft-key list, moves down to the entry, fires it. */
    static void menu(int downs) {
        TestSupport.key(LoginJobsTest.LEFT_SOFT);
        for (int i = 0; i < downs; i++) {
            TestSupport.key(LoginJobsTest.gameKey(Canvas.DOWN));
        }
        TestSupport.key(LoginJobsTest.gameKey(Canvas.FIRE));
    }

    /**
     * Starts the help package from the menu entry and goes Back: a new help task runs (the first one
     * downloads the package, later ones take it from the RMS cache), the device shows its screen, then
     * the login form again.
     */
    static ViewNode helpAndBack(int downs, String title, ViewNode before) throws Exception {
        menu(downs);
        ViewNode task = LoginJobsTest.awaitTask("help");
        assertNotSame(before, task);
        ScreenText.waitForShown(title, 10000);
        assertEquals(1, HallSessionTest.count(root, "GET /down/ksp/help -> 1"));
        assertEquals("|Back", LoginJobsTest.softKeys());
        TestSupport.key(LoginJobsTest.RIGHT_SOFT);
        LoginJobsTest.awaitLoginForm();
        ScreenText.waitForShown("密码", 10000);
        assertEquals("网络设置,帮助,关于|退出", LoginJobsTest.softKeys());
        return task;
    }

    @Test
    public void a_helpAndAboutRunTheHelpPackageAndBackReturnsToLogin() throws Exception {
        assertEquals("网络设置,帮助,关于|退出", LoginJobsTest.softKeys());
        ViewNode help = helpAndBack(1, "Help", null);
        // About starts the same package with type=about (the JAD's about package is for scripts' execTask).
        ViewNode about = helpAndBack(2, "About", help);
        helpAndBack(1, "Help", about);
    }

    @Test
    public void b_guestButtonLogsInWithTheAccountTheServerIssues() throws Exception {
        LoginJobsTest.press("guestButton");
        LoginJobsTest.awaitTask("hall");
        String issued = new String(Files.readAllBytes(new File(root, "accounts").toPath()), "UTF-8").trim();
        assertTrue(issued, issued.startsWith("guest1:"));
        assertEquals(issued.replace(':', ','), LoginJobsTest.storedAccount());
        assertTrue(LoginJobsTest.requests().contains("POST /login/index -> 1 name=guest1"));
    }
}
