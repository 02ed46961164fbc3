package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The exit soft key of the login screen (shown here because no server answers): its confirmation's
 * Cancel keeps the program, OK ends the MIDlet.
 */
public class ExitConfirmTest {
    @Test
    public void exitSoftKeyAsksThenEndsTheMidlet() throws Exception {
        LoginJobsTest.awaitNoServer();
        TestSupport.startMidlet("com.lannetra.MainApp", "--impl", "SmsStandIn");
        LoginJobsTest.awaitLoginForm();

        TestSupport.key(-7);
        ScreenText.waitFor("确定要退出吗？", 5000);
        TestSupport.key(-7);
        TestSupport.waitFor("the confirmation to close", new TestSupport.Condition() {
            public boolean holds() {
                return ScreenText.read().indexOf("确定要退出吗？") < 0;
            }
        }, 5000);
        TestSupport.pause(500);
        assertNotNull("Cancel ended the program", MIDletBridge.getMIDletContext(GameMidlet.instance));

        TestSupport.key(-7);
        ScreenText.waitFor("确定要退出吗？", 5000);
        HallSessionTest.keyToExit(-6);
    }
}
