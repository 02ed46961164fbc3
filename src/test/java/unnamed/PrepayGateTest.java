package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The payment gate: while the server asks the account to prepay, each login runs the prepay package
 * instead of the hall; the hall starts once the server stops asking.
 */
public class PrepayGateTest {
    static final String PREPAY = "local win = gui.createWindow(gui.getWidth(), gui.getHeight())\n"
            + "win.setListener('PAINT', function(self, g) g.setColor(0) g.drawString('Pay first', 10, 10, 20) end)\n"
            + "win.addCmd({'Done', 0})\n"
            + "win.setListener('COMMAND_EVENT', function(self, cmd) sys.exit() end)\n"
            + "gui.addWindow(win)\n";
    /** A prepay package that ends itself in its main chunk, after it tells the server how it runs and that it ended. */
    static final String ENDS_ITSELF = "local function get(path)\n"
            + "  local c = http.open(sys.getProperty('Lannetra-Host-Url') .. path)\n"
            + "  c.getResponseCode()\n"
            + "  c.close()\n"
            + "end\n"
            + "get('prepay/' .. sys.getParam('taskType'))\n"
            + "get('prepay/ended')\n"
            + "sys.exit()\n";

    static void waitForLogins(final File root, final int n) {
        TestSupport.waitFor(n + " logins", new TestSupport.Condition() {
            public boolean holds() throws Exception {
                return HallSessionTest.count(root, "POST /login/index") >= n;
            }
        }, 10000);
    }

    @Test
    public void prepayRunsInsteadOfTheHallUntilTheServerStopsAsking() throws Exception {
        File root = Files.createTempDirectory("prepay").toFile();
        TestSupport.write(root, "settings", "smsnumber=10001\nsendtime=30\nupgrade=0\nprepay=1\n");
        TestSupport.write(root, "ksp/down/prepay/main.lua", PREPAY);
        TestSupport.write(root, "ksp/down/hall/main.lua", HallSessionTest.HALL);
        TestSupport.startServer(root);
        TestSupport.startMidlet("com.lannetra.MainApp", "--impl", "SmsStandIn");

        ScreenText.waitFor("Pay first", 20000);
        // the prepay task ends: the client logs in again and the server still asks
        TestSupport.key(-6);
        waitForLogins(root, 2);
        ScreenText.waitForShown("Pay first", 10000);
        TestSupport.pause(1000);
        assertEquals(0, HallSessionTest.count(root, "GET /ksp/down/hall"));

        TestSupport.write(root, "settings", "smsnumber=10001\nsendtime=30\nupgrade=0\n");
        TestSupport.key(-6);
        waitForLogins(root, 3);
        ScreenText.waitForShown("Test hall", 10000);
    }

    @Test
    public void backgroundPrepayHoldsTheHallBackUntilItEndedAndTheServerStopsAsking() throws Exception {
        File root = Files.createTempDirectory("prepay-background").toFile();
        TestSupport.write(root, "settings", "smsnumber=10001\nsendtime=30\nupgrade=0\nprepay=0\n");
        TestSupport.write(root, "ksp/down/prepay/main.lua", ENDS_ITSELF);
        TestSupport.write(root, "ksp/down/hall/main.lua", StartupJobTest.hall("ran"));
        TestSupport.startServer(root);
        File out = new File(root, "start.out");
        Process p = StartupJobTest.start(Files.createTempDirectory("prepay-home").toFile(), out);
        try {
            // it runs in the background and ends itself; the client logs in again and the server still asks
            StartupJobTest.awaitLog(root, "GET /prepay/background", 3);
            assertEquals(0, HallSessionTest.count(root, "GET /ksp/down/hall"));

            TestSupport.write(root, "settings", "smsnumber=10001\nsendtime=30\nupgrade=0\n");
            StartupJobTest.awaitLog(root, "GET /hall/ran/", 1);
        } finally {
            p.destroy();
            p.waitFor();
        }
        String log = StartupJobTest.log(root);
        int login = log.lastIndexOf("POST /login/index");
        assertTrue(log, log.lastIndexOf("GET /prepay/ended") < login && login < log.indexOf("GET /ksp/down/hall"));
        assertEquals(log, 0, StartupJobTest.count(log, "GET /prepay/foreground"));
        // a start on a fresh RMS seeds the bundled prepay package without a trace
        String printed = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertFalse(printed, printed.contains("at unnamed.StartupState"));
    }
}
