package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One session of the program against the stand-in server: the optional upgrade prompt, Cancel, the
 * hall, keep-alive polling, push events (the ticker and a script's listener), and sys.quit.
 */
public class HallSessionTest {
    /**
     * The script opens a full-size window that paints "Test hall", and also paints the word from
     * the latest game/notify event. Its single command calls sys.quit.
     */
    static final String HALL = "local word = nil\n"
            + "local win = gui.createWindow(gui.getWidth(), gui.getHeight())\n"
            + "win.setListener('PAINT', function(self, g)\n"
            + "  g.setColor(0xFFFFFF)\n"
            + "  g.fillRect(0, 0, win.getWidth(), win.getHeight())\n"
            + "  g.setColor(0)\n"
            + "  g.drawString('Test hall', 10, 10, 20)\n"
            + "  if word then g.drawString('Got ' .. word, 10, 40, 20) end\n"
            + "end)\n"
            + "sys.addEventListener('game/notify', function(name, t) word = t.word end)\n"
            + "win.addCmd({'Exit', 1})\n"
            + "win.setListener('COMMAND_EVENT', function(self, cmd) sys.quit() end)\n"
            + "gui.addWindow(win)\n";

    static List<String> requests(File root) throws Exception {
        File log = new File(root, "requests.log");
        // An empty list stands for no log yet, so count returns 0 before the first request.
        return log.isFile() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
    }

    static int count(File root, String request) throws Exception {
        int n = 0;
        for (String line : requests(root)) {
            // Requests are matched by prefix, so a logged line with anything after the request
            // still counts.
            if (line.startsWith(request)) {
                n++;
            }
        }
        return n;
    }

    /** Presses a key that ends the MIDlet. */
    static void keyToExit(int code) {
        TestSupport.key(code);
        waitForExit();
    }

    static void waitForExit() {
        TestSupport.waitFor("the MIDlet to be destroyed", new TestSupport.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(GameMidlet.instance) == null;
            }
        }, 10000);
    }

    @Test
    public void cancelledUpgradeOpensTheHallWhichPollsTakesPushEventsAndQuits() throws Exception {
        final File root = Files.createTempDirectory("hall").toFile();
        TestSupport.write(root, "settings", "smsnumber=10001\nsendtime=2\nupgrade=1\n"
                + "upgradeurl=http://www.lannetra.com/new.jad\nupgradeinfo=Version 2 is out\n");
        TestSupport.write(root, "ksp/down/hall/main.lua", HALL);
        TestSupport.startServer(root);
        TestSupport.startMidlet("com.lannetra.MainApp", "--impl", "SmsStandIn");

        // One second after the prompt appears, the hall must still be unrequested; the right soft
        // key then cancels the upgrade.
        ScreenText.waitFor("Version 2 is out", 20000);
        TestSupport.pause(1000);
        assertEquals("the hall started before the prompt was answered", 0, count(root, "GET /ksp/down/hall"));
        TestSupport.key(-7);
        ScreenText.waitFor("Test hall", 20000);

        // keep-alive: one request every qk-sendtime (2 s)
        List<Long> times = new ArrayList<Long>();
        int seen = count(root, "POST /keepalive/index");
        while (times.size() < 3) {
            int now = count(root, "POST /keepalive/index");
            if (now > seen) {
                times.add(System.currentTimeMillis());
                seen = now;
            }
            TestSupport.pause(50);
        }
        for (int i = 1; i < times.size(); i++) {
            long gap = times.get(i) - times.get(i - 1);
            assertTrue("keep-alive gap " + gap + " ms", gap > 1500 && gap < 3500);
        }

        // Writing the events file pushes a ticker item and a game notify event. The ticker's
        // underscore shows as a space, and the hall's listener paints the word.
        TestSupport.write(root, "events", "item advertise txt=Hello_world color=16711680 time=30\n"
                + "game action=notify word=ping\n");
        ScreenText.waitFor("Got ping", 10000);
        assertTrue(ScreenText.read().indexOf("Hello world") >= 0);

        keyToExit(-7);
    }
}
