package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The login screen's jobs, driven through the keys of the real Canvas: the program starts with the server
 * down, so its guest login fails and it opens the login screen; then the stand-in server comes up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginJobsTest {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static File root;

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("loginjobs").toFile();
        TestSupport.write(root, "accounts", "alice:secret1\n");
        TestSupport.write(root, "settings", "smsnumber=10086\nsendtime=600\n");
        TestSupport.write(root, "ksp/down/hall/main.lua", "gui.addWindow(gui.createWindow(gui.getWidth(), gui.getHeight()))\n");
        System.setProperty("sms.out", new File(root, "sms.out").getPath());
        awaitNoServer();
        TestSupport.startMidlet("com.lannetra.MainApp", "--impl", "SmsStandIn");
        awaitLoginForm();
        TestSupport.startServer(root);
    }

    /** Waits until the login screen's worker has built the form and is idle, so keys reach the finished screen. */
    static void awaitLoginForm() {
        TestSupport.waitFor("the login form", new TestSupport.Condition() {
            public boolean holds() throws Exception {
                return screen() instanceof LoginFormScreen && form() != null && get(screen(), "state").equals(0)
                        && message() == null;
            }
        }, 30000);
    }

    /** Waits until no server (of an earlier test class) listens on the JAD's port: the start must fail. */
    static void awaitNoServer() {
        TestSupport.waitFor("port 8765 to be free", new TestSupport.Condition() {
            public boolean holds() {
                try {
                    new java.net.Socket("127.0.0.1", 8765).close();
                    return false;
                } catch (java.io.IOException e) {
                    return true;
                }
            }
        }, 20000);
    }

    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The screen on top of the canvas. */
    static Object screen() throws Exception {
        return get(get(GameMidlet.controller, "screenStack"), "selected");
    }

    static ScrollablePanel form() throws Exception {
        return (ScrollablePanel) get(screen(), "currentForm");
    }

    static Item item(String field) throws Exception {
        return (Item) get(screen(), field);
    }

    /** The text of the message box shown over the login screen, or null. */
    static String message() throws Exception {
        Vector widgets = ((Component) screen()).getLayers().widgets;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            Object menu = get(widgets.elementAt(i), "menu");
            if (menu != null) {
                return ((Item) ((ScrollablePanel) menu).itemList.items.elementAt(0)).text;
            }
        }
        return null;
    }

    static int gameKey(int action) {
        return ((Canvas) TestSupport.current()).getKeyCode(action);
    }

    /** Moves the form's focus with DOWN/UP to the item, as the user does. */
    static void focus(Item target) throws Exception {
        ScrollablePanel form = form();
        int at = form.itemList.indexOf(target);
        for (int i = 0; i < 12 && form.itemList.getSelectedIndex() != at; i++) {
            TestSupport.key(gameKey(form.itemList.getSelectedIndex() < at ? Canvas.DOWN : Canvas.UP));
        }
        assertEquals(at, form.itemList.getSelectedIndex());
    }

    /** Focuses a button and presses FIRE. */
    static void press(String button) throws Exception {
        focus(item(button));
        TestSupport.key(gameKey(Canvas.FIRE));
    }

    /** Focuses a text field, opens its editor with FIRE, types the text and confirms with OK. */
    static void type(String field, String text) throws Exception {
        focus(item(field));
        TestSupport.key(gameKey(Canvas.FIRE));
        TestSupport.waitFor("the text editor", new TestSupport.Condition() {
            public boolean holds() {
                return TestSupport.current() instanceof TextBox;
            }
        }, 5000);
        final TextBox box = (TextBox) TestSupport.current();
        box.setString(text);
        Field ok = ConfirmTextBox.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        TestSupport.display().commandAction((Command) ok.get(null), box);
        TestSupport.waitFor("the canvas again", new TestSupport.Condition() {
            public boolean holds() {
                return TestSupport.current() instanceof ViewerCanvas;
            }
        }, 5000);
        assertEquals(text, ((TextField) item(field)).getText());
    }

    static String awaitMessage(final String what) {
        final String[] shown = new String[1];
        TestSupport.waitFor(what, new TestSupport.Condition() {
            public boolean holds() throws Exception {
                shown[0] = message();
                return shown[0] != null;
            }
        }, 15000);
        return shown[0];
    }

    /** Waits until the login screen shows, with no message over it, the form that holds the button. */
    static void awaitForm(final String button) {
        TestSupport.waitFor("the form with " + button, new TestSupport.Condition() {
            public boolean holds() throws Exception {
                return get(screen(), "state").equals(0) && message() == null && form() != null
                        && form().itemList.indexOf(item(button)) >= 0;
            }
        }, 10000);
    }

    /** Waits until the task runs in front, with its own screen on top. */
    static ViewNode awaitTask(final String name) {
        final ViewNode[] task = new ViewNode[1];
        TestSupport.waitFor("the " + name + " task", new TestSupport.Condition() {
            public boolean holds() throws Exception {
                task[0] = (ViewNode) get(TaskRunner.getInstance(), "currentTask");
                return task[0] != null && name.equals(task[0].name) && !(screen() instanceof LoginFormScreen);
            }
        }, 20000);
        return task[0];
    }

    /** The soft-key labels on the bar: left ones, then "|", then right ones. */
    static String softKeys() throws Exception {
        MenuController bar = (MenuController) get(GameMidlet.controller, "currentMenu");
        return labels(bar.leftItems) + "|" + labels(bar.rightItems);
    }

    /** User and password of the RMS record qk/account. */
    static String storedAccount() throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(
                RmsCache.getInstance().load("qk/account")));
        return in.readUTF() + "," + in.readUTF();
    }

    static String labels(Vector v) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            b.append(i > 0 ? "," : "").append(((SoftKeyCommand) v.elementAt(i)).getLabel());
        }
        return b.toString();
    }

    static String requests() throws Exception {
        File f = new File(root, "requests.log");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void a_forgottenPasswordSendsAnSmsToTheServersNumber() throws Exception {
        press("forgotButton");
        awaitForm("submitButton");
        type("recoverAccountField", "alice");
        press("submitButton");
        final File sms = new File(root, "sms.out");
        TestSupport.waitFor("the SMS", new TestSupport.Condition() {
            public boolean holds() {
                return sms.isFile() && sms.length() > 0;
            }
        }, 10000);
        assertTrue(requests().contains("POST /down/smsnumber -> 1"));
        String line = new String(Files.readAllBytes(sms.toPath()), "UTF-8").trim();
        assertTrue(line, line.startsWith("sms://10086") && line.endsWith("\tpw-alice"));
        // Two sends from one sender go out each with its own text.
        SmsSender sender = new SmsSender("10086");
        sender.sendAsync("first", null);
        sender.sendAsync("second", null);
        TestSupport.waitFor("both SMS", new TestSupport.Condition() {
            public boolean holds() throws Exception {
                String all = new String(Files.readAllBytes(sms.toPath()), "UTF-8");
                return all.contains("\tfirst\n") && all.contains("\tsecond\n");
            }
        }, 10000);
        // Back (the right soft key) returns to the login form.
        TestSupport.key(RIGHT_SOFT);
        awaitForm("loginButton");
    }

    /** A state asked for while the worker builds a form is run next, not dropped when that form is done. */
    @Test
    public void a_stateRequestedWhileAFormIsBuiltRunsNext() throws Exception {
        final LoginFormScreen screen = (LoginFormScreen) screen();
        final Thread worker = (Thread) get(screen, "thread");
        synchronized (RmsCache.class) {
            screen.requestState(1);
            // The login form's build stops at RmsCache.getInstance() until this lock is let go.
            TestSupport.waitFor("the worker inside the build", new TestSupport.Condition() {
                public boolean holds() {
                    java.lang.management.ThreadInfo info = java.lang.management.ManagementFactory.getThreadMXBean()
                            .getThreadInfo(worker.getId());
                    return info.getLockInfo() != null
                            && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(RmsCache.class);
                }
            }, 5000);
            screen.requestState(10);
        }
        awaitForm("netNetButton");
        TestSupport.key(RIGHT_SOFT);
        awaitForm("loginButton");
    }

    @Test
    public void b_registrationFormSendsRegAndShowsTheServersMessage() throws Exception {
        // The button with the register image opens the registration form.
        press("registerButton");
        awaitForm("createAccountButton");
        assertEquals("马上注册，享受快乐", ((Item) form().itemList.items.elementAt(0)).text);
        type("accountField", "alice");
        type("passwordField", "other12");
        press("createAccountButton");
        assertEquals("The account alice is already taken", awaitMessage("the server's answer"));
        assertTrue(requests().contains("POST /login/index/reg -> 2 name=alice"));
        // 返回 closes the message and leaves the form; the form's own 返回 goes back to the login form.
        TestSupport.key(RIGHT_SOFT);
        awaitForm("createAccountButton");
        TestSupport.key(RIGHT_SOFT);
        awaitForm("loginButton");
    }

    @Test
    public void c_loginChecksTheAccountThenLogsInAndOpensTheHall() throws Exception {
        // Empty and too short accounts are refused by the screen without a request.
        // (the form still holds what the registration form was given)
        String before = requests();
        type("accountField", "");
        press("loginButton");
        assertEquals("帐号只能使用4-16位字母和数字的组合", awaitMessage("the empty-account check"));
        TestSupport.key(RIGHT_SOFT);
        awaitForm("loginButton");
        type("accountField", "ali");
        type("passwordField", "secret1");
        press("loginButton");
        assertEquals("帐号只能使用4-16位字母和数字的组合", awaitMessage("the short-account check"));
        TestSupport.key(RIGHT_SOFT);
        awaitForm("loginButton");
        assertEquals(before, requests());

        // A wrong password shows the server's qk-error text.
        type("accountField", "alice");
        type("passwordField", "wrong12");
        press("loginButton");
        assertEquals("Wrong password for alice", awaitMessage("the server's error"));
        assertTrue(requests().contains("POST /login/index -> 2 name=alice"));
        TestSupport.key(RIGHT_SOFT);
        awaitForm("loginButton");

        // The good pair logs in, stores the account and opens the hall.
        type("passwordField", "secret1");
        press("loginButton");
        awaitTask("hall");
        assertTrue(requests().contains("POST /login/index -> 1 name=alice"));
        assertTrue(requests().contains("GET /ksp/down/hall -> 1"));
        assertEquals("alice,secret1", storedAccount());
    }
}
