package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1, 12 and 13: the program starts as the README does, with file RMS in a fresh user.home; later starts
 * run the same headless command in a child JVM on the same RMS, one after the other.
 */
public class StartupJobTest {
    static final String UA = "UA-profile of the test phone";
    static File root;
    static File home;
    static volatile String firstStart;
    static String secondStart;
    static boolean uaSentAtFirstLogin;
    static String[] account;
    static byte[] storedUa;
    /** The screens on top of the canvas, in the order the user saw them. */
    static final java.util.Vector screens = new java.util.Vector();

    /** A hall that shows it ran: it asks the server for hall/<tag>/<account>, which the server logs. */
    static String hall(String tag) {
        return "local c = http.open(sys.getProperty('Lannetra-Host-Url') .. 'hall/" + tag + "/' .. sys.getSystemProperty('qk-name'))\n"
                + "c.getResponseCode()\n"
                + "c.close()\n";
    }

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("startup").toFile();
        home = Files.createTempDirectory("startup-home").toFile();
        TestSupport.write(root, "accounts", "");
        TestSupport.write(root, "settings", "tpua=ua/profile.txt\n");
        TestSupport.write(root, "ua/profile.txt", UA);
        TestSupport.write(root, "ksp/down/hall/main.lua", hall("ran"));
        System.setProperty("user.home", home.getPath());
        TestSupport.startServer(root);
        Thread watcher = new Thread() {
            public void run() {
                while (firstStart == null) {
                    try {
                        String top = LoginJobsTest.screen().getClass().getSimpleName();
                        if (screens.isEmpty() || !screens.lastElement().equals(top)) {
                            screens.addElement(top);
                        }
                    } catch (Exception e) {
                    }
                    TestSupport.pause(2);
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        TestSupport.startMidlet("com.lannetra.MainApp", "--impl", "SmsStandIn", "--rms", "file");
        firstStart = awaitLog(root, "GET /hall/ran/guest1", 1);
        uaSentAtFirstLogin = new File(root, "tpua.received").exists();
        // read before a later start rewrites the record stores under this JVM's RMS index
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RmsCache.getInstance().load("qk/account")));
        account = new String[] {in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()};
        storedUa = RmsCache.getInstance().load("qk/tpua");
    }

    static String log(File root) throws Exception {
        File f = new File(root, "requests.log");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** Waits until the request log holds a line n times, and returns the part written meanwhile. */
    static String awaitLog(final File root, final String line, final int n) throws Exception {
        final int from = log(root).length();
        TestSupport.waitFor(line + " x" + n, new TestSupport.Condition() {
            public boolean holds() throws Exception {
                return count(log(root), line) >= n;
            }
        }, 30000);
        return log(root).substring(from);
    }

    /** Starts the program in a child JVM on the file RMS under home, as the README's headless command does. */
    static Process start(File home, File out) throws Exception {
        return new ProcessBuilder("java", "-Djava.awt.headless=true",
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-Duser.home=" + home.getPath(),
                "-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless", "--rms", "file",
                "--appclassloader", "system", "--impl", "SmsStandIn", "--propertiesjad", "MainApp.jad",
                "com.lannetra.MainApp").redirectErrorStream(true).redirectOutput(out).start();
    }

    /** Starts the program again in a child JVM on the same RMS, until its hall has run; returns its requests. */
    static String startAgain(File root, File home, String hallLine, int n) throws Exception {
        String before = log(root);
        Process p = start(home, new File(root, "start" + before.length() + ".out"));
        try {
            awaitLog(root, hallLine, n);
        } finally {
            p.destroy();
            p.waitFor();
        }
        return log(root).substring(before.length());
    }

    static synchronized String secondStart() throws Exception {
        if (secondStart == null) {
            secondStart = startAgain(root, home, "GET /hall/ran/guest1", 2);
        }
        return secondStart;
    }

    @Test
    public void job01_startCreatesAGuestAndTheNextStartLogsInWithIt() throws Exception {
        // the splash, then the hall's download progress
        int splash = screens.indexOf("ResourceIndexOverlay");
        assertTrue(screens.toString(), splash >= 0 && screens.indexOf("LoadingScreen", splash) > splash);
        assertEquals("guest1", account[0]);
        assertTrue(new String(Files.readAllBytes(new File(root, "accounts").toPath()), "UTF-8")
                .contains("guest1:" + account[1]));
        assertTrue(firstStart, firstStart.contains("POST /login/index -> 1 name=guest1"));
        assertTrue(firstStart, firstStart.contains("GET /ksp/down/hall -> 1"));

        String second = secondStart();
        assertTrue(second, second.contains("POST /login/index -> 1 name=guest1"));
        assertFalse(new String(Files.readAllBytes(new File(root, "accounts").toPath()), "UTF-8").contains("guest2"));
    }

    @Test
    public void job12_theHallComesFromTheCacheUntilItChangesOnTheServer() throws Exception {
        String second = secondStart();
        assertFalse(second, second.contains("GET /ksp/down/hall"));

        TestSupport.write(root, "ksp/down/hall/main.lua", hall("new"));
        String third = startAgain(root, home, "GET /hall/new/guest1", 1);
        assertTrue(third, third.contains("GET /ksp/down/hall -> 1"));
    }

    @Test
    public void job13_theUaProfileIsStoredAndSentWithTheNextLogin() throws Exception {
        assertTrue(firstStart, firstStart.contains("GET /ua/profile.txt -> 1"));
        assertEquals(UA, new String(storedUa, "UTF-8"));
        assertFalse(uaSentAtFirstLogin);

        secondStart();
        assertEquals(UA, new String(Files.readAllBytes(new File(root, "tpua.received").toPath()), "UTF-8"));
    }
}
