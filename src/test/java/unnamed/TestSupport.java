package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Shared by the tests: starts a MIDlet in MicroEmulator's headless device inside the test JVM (once per
 * JVM: surefire gives every test class its own), presses keys on the real Display, waits, and compiles
 * Lua sources with Debian's luac5.1.
 */
public final class TestSupport {
    /** A GameMidlet that only sets up the program's statics (display, controller, theme), starting no task. */
    public static class BareMidlet extends GameMidlet {
        protected void onReady() {
        }
    }

    private static boolean started;
    private static java.nio.channels.FileLock portLock;
    private static Process server;

    private TestSupport() {
    }

    /** Starts the device with the bare MIDlet, as the README's headless command does. */
    public static void startEmulator() {
        startMidlet(BareMidlet.class.getName());
    }

    public static synchronized void startMidlet(String midletClass, String... extraArgs) {
        if (started) {
            return;
        }
        started = true;
        final String[] args = new String[7 + extraArgs.length];
        String[] base = {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "MainApp.jad"};
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extraArgs, 0, args, base.length, extraArgs.length);
        args[args.length - 1] = midletClass;
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor("the MIDlet to show its first screen", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null && GameMidlet.instance != null
                        && display().getCurrent() != null;
            }
        }, 20000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key on the current screen, as the device's keypad does. */
    public static void key(int keyCode) {
        DisplayAccess keypad = display();
        keypad.keyPressed(keyCode);
        keypad.keyReleased(keyCode);
        pause(100);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            pause(50);
        }
        throw new AssertionError("timed out waiting for " + what + (last != null ? ": " + last : ""));
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the stand-in platform server of stubs/ on the JAD's port, serving the given root folder, as the
     * README's start command does; it is stopped when the test JVM ends.
     */
    public static Process startServer(File root) throws Exception {
        // One server on the JAD's port at a time on this machine: test JVMs run one after another, and a second
        // call in one test JVM stops the server the first started.
        if (server == null) {
            portLock = java.nio.channels.FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "lannetra-8765.lock")
                    .toPath(), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE).lock();
        } else {
            server.destroy();
            server.waitFor();
        }
        final Process p = new ProcessBuilder("java", "stubs/PlatformServer.java", "--port", "8765", "--root",
                root.getPath()).redirectErrorStream(true).redirectOutput(new File(root, "server.out")).start();
        server = p;
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                p.destroy();
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }));
        waitFor("the stand-in server", new Condition() {
            public boolean holds() throws Exception {
                new java.net.Socket("127.0.0.1", 8765).close();
                return true;
            }
        }, 30000);
        return p;
    }

    /** Writes a file under a folder, making its parent folders. */
    public static File write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** A script context hosted by a ScriptActivity as its onLoad sets one up: the module names and a widget manager. */
    public static ScriptContext scriptContext(ResourceLoader resources) throws Exception {
        ScriptActivity activity = new ScriptActivity();
        java.lang.reflect.Field names = ScriptActivity.class.getDeclaredField("apiNames");
        names.setAccessible(true);
        String[] modules = {"Image", "Font", "Sprite", "Timer", "gui", "http", "sys", "cache", "TiledLayer", "SpriteX", "LayoutParam"};
        for (int i = 0; i < modules.length; i++) {
            ((java.util.Vector) names.get(activity)).addElement(modules[i]);
        }
        WidgetManager widgets = new WidgetManager(176, 208);
        java.lang.reflect.Field connector = ScriptActivity.class.getDeclaredField("connector");
        connector.setAccessible(true);
        connector.set(activity, widgets);
        ScriptContext ctx = new ScriptContext();
        ctx.setResourcePack(resources);
        ctx.setHost(activity);
        ctx.setActivity(activity);
        ctx.setConnector(widgets);
        return ctx;
    }

    /** Compiles and runs a Lua source in the context through the protected call; fails the test on a script error. */
    public static void runScript(ScriptContext ctx, String lua) throws Exception {
        Closure chunk = ScriptLoader.load(new java.io.ByteArrayInputStream(luac(lua)), ctx.globals);
        Object[] result;
        synchronized (ctx) {
            result = ctx.call(chunk, null);
        }
        org.junit.Assert.assertEquals("script failed: " + java.util.Arrays.toString(result), Boolean.TRUE, result[0]);
    }

    public static Object global(ScriptContext ctx, String name) {
        synchronized (ctx) {
            return ctx.globals.get(name);
        }
    }

    /** Paints the script window that the global holds into a width x height image and returns its pixels. */
    public static int[] paintWindow(ScriptContext ctx, String name, int width, int height) {
        Image screen = Image.createImage(width, height);
        synchronized (ctx) {
            ((NativeWindow) ((ScriptObject) ctx.globals.get(name)).get("__native_instance")).paint(screen.getGraphics());
        }
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    /** Compiles a Lua 5.1 source with luac5.1 and returns the binary chunk. */
    public static byte[] luac(String source) throws Exception {
        File src = File.createTempFile("chunk", ".lua");
        File out = File.createTempFile("chunk", ".ks");
        try {
            FileOutputStream fo = new FileOutputStream(src);
            fo.write(source.getBytes("UTF-8"));
            fo.close();
            Process p = new ProcessBuilder("luac5.1", "-o", out.getPath(), src.getPath())
                    .redirectErrorStream(true).start();
            String msg = new String(readAll(p.getInputStream()), "UTF-8");
            if (p.waitFor() != 0) {
                throw new IllegalArgumentException("luac5.1: " + msg);
            }
            return readAll(new java.io.FileInputStream(out));
        } finally {
            src.delete();
            out.delete();
        }
    }

    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bo.write(buf, 0, n);
        }
        in.close();
        return bo.toByteArray();
    }
}
