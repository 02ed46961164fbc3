package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A help package whose main chunk ends its task for About (sys.setParentTask, sys.exit) before it makes
 * any window, on the login screen of a program whose stored login failed.
 */
public class EarlyExitJobTest {
    @BeforeClass
    public static void start() throws Exception {
        LoginMenuJobsTest.start("if sys.getParam('type') == 'about' then sys.setParentTask('login') sys.exit() return end\n");
    }

    /**
     * About, downloaded and then from the RMS cache: each time its loading screen goes and a new login
     * screen is painted; Help after it shows its page.
     */
    @Test
    public void aboutEndingWhileLoadingReturnsToLoginAndHelpStillRuns() throws Exception {
        for (int i = 0; i < 2; i++) {
            final Object login = LoginJobsTest.screen();
            LoginMenuJobsTest.menu(2);
            TestSupport.waitFor("a new login screen", new TestSupport.Condition() {
                public boolean holds() throws Exception {
                    return LoginJobsTest.screen() instanceof LoginFormScreen && LoginJobsTest.screen() != login;
                }
            }, 20000);
            LoginJobsTest.awaitLoginForm();
            ScreenText.waitForShown("密码", 10000);
            assertEquals("网络设置,帮助,关于|退出", LoginJobsTest.softKeys());
        }
        assertEquals(1, HallSessionTest.count(LoginMenuJobsTest.root, "GET /down/ksp/help -> 1"));
        LoginMenuJobsTest.helpAndBack(1, "Help", null);
    }
}
