package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * A forced upgrade: the prompt offers OK only; OK hands the upgrade URL to the phone and ends the
 * program, and the hall never starts.
 */
public class ForcedUpgradeTest {
    @Test
    public void okOpensTheUpgradeUrlAndExits() throws Exception {
        File root = Files.createTempDirectory("upgrade").toFile();
        TestSupport.write(root, "settings", "smsnumber=10001\nsendtime=30\nupgrade=2\n"
                + "upgradeurl=http://www.lannetra.com/new.jad?v=2\nupgradeinfo=Please upgrade\n");
        TestSupport.write(root, "ksp/down/hall/main.lua", HallSessionTest.HALL);
        // headless MicroEmulator answers platformRequest with an info message naming the URL
        final Vector shown = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown.addElement(text);
            }
        });
        TestSupport.startServer(root);
        TestSupport.startMidlet("com.lannetra.MainApp", "--impl", "SmsStandIn");

        ScreenText.waitFor("Please upgrade", 20000);
        TestSupport.key(-7);
        TestSupport.pause(500);
        assertEquals("a forced upgrade cannot be cancelled", 0, shown.size());
        HallSessionTest.keyToExit(-6);
        TestSupport.waitFor("the platform request", new TestSupport.Condition() {
            public boolean holds() {
                return shown.size() > 0;
            }
        }, 5000);
        assertEquals("MIDlet requests that the device handle the following URL: http://www.lannetra.com/new.jad?v=2",
                shown.elementAt(0));
        assertEquals(0, HallSessionTest.count(root, "GET /ksp/down/hall"));
    }
}
