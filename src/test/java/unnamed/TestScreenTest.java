package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The developer test screen ("test" entry), started from the hall's script through sys.execTask:
 * it shows the view tree of test_ui.xml from http://localhost/xmlui.ksp; Refresh loads it again, Exit
 * ends the program.
 */
public class TestScreenTest {
    /**
     * The painted "Test hall" tells the test the hall is up; the command handler ignores which
     * command fired and always runs the test task.
     */
    static final String HALL = "local win = gui.createWindow(gui.getWidth(), gui.getHeight())\n"
            + "win.setListener('PAINT', function(self, g) g.setColor(0) g.drawString('Test hall', 10, 10, 20) end)\n"
            + "win.addCmd({'Test', 0})\n"
            + "win.setListener('COMMAND_EVENT', function(self, cmd)\n"
            + "  sys.execTask('test', sys.getTaskClass('test'), 'foreground', 'exclusive')\n"
            + "end)\n"
            + "gui.addWindow(win)\n";

    @Test
    public void testScreenShowsTheViewTreeRefreshesAndExits() throws Exception {
        File root = Files.createTempDirectory("testscreen").toFile();
        TestSupport.write(root, "settings", "smsnumber=10001\nsendtime=30\nupgrade=0\n");
        TestSupport.write(root, "ksp/down/hall/main.lua", HALL);
        // the package the test screen names, served on localhost's port 80 once started below
        File local = Files.createTempDirectory("localhost").toFile();
        TestSupport.write(local, "xmlui.ksp/Manifest.xml", "<manifest><layout file=\"test_ui.xml\"/></manifest>");
        TestSupport.write(local, "xmlui.ksp/test_ui.xml", "<LinearLayout id=\"root\" orientation=\"vertical\""
                + " width=\"fill_parent\" height=\"fill_parent\"><TextView id=\"t\" text=\"Hello view\""
                + " width=\"wrap_content\" height=\"wrap_content\"/><EditText id=\"e\" text=\"Edit me\""
                + " width=\"fill_parent\" height=\"wrap_content\"/></LinearLayout>");
        TestSupport.startServer(root);
        TestSupport.startMidlet("com.lannetra.MainApp", "--impl", "SmsStandIn");

        ScreenText.waitFor("Test hall", 20000);
        TestSupport.key(-6);
        ScreenText.waitForShown("刷新", 20000);
        // Gives a failed load time to finish drawing before the screen text is read.
        TestSupport.pause(1000);
        assertTrue("a view without its package", ScreenText.read().indexOf("Hello view") < 0);

        // Started only after the first check, so the first load of the package is sure to find no
        // server.
        final Process localhost = new ProcessBuilder("java", "stubs/PlatformServer.java", "--port", "80", "--root",
                local.getPath()).redirectErrorStream(true).redirectOutput(new File(local, "server.out")).start();
        try {
            // A connection that is refused throws, which waitFor treats as not yet, until 30
            // seconds pass.
            TestSupport.waitFor("the server on localhost:80", new TestSupport.Condition() {
                public boolean holds() throws Exception {
                    new java.net.Socket("127.0.0.1", 80).close();
                    return true;
                }
            }, 30000);
            TestSupport.key(-6);
            ScreenText.waitFor("Hello view", 10000);
            assertTrue(ScreenText.read().indexOf("Edit me") >= 0);
        } finally {
            // Stopped even when the view never appears, so port 80 is not left held.
            localhost.destroy();
        }
        HallSessionTest.keyToExit(-7);
    }
}
