/*
 * Drives the emulator's canvas UI through the shared ViewerManager. Each test pushes a fresh
 * FormScreen, acts on it with raw key codes or pointer events through TestSupport, and then checks
 * painted pixels, menu modes and what the screen recorded. The controller and its MenuScreen
 * command bar are set up once for the class and shared by every test. For that reason popScreen
 * removes each test's screen afterwards, and a test that changes a bar field restores it.
 * FormScreen keeps item events and soft-key results in Vectors, and its paint stores the clip
 * rectangle so a test can see how much area a repaint covered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The canvas UI as the phone shows it: screens on the controller painted through ViewerCanvas,
 * keys reaching the selected screen, the soft-key menu, and dialogs.
 */
public class CanvasUiTest {
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    /**
     * The screen fills its whole bounds with this colour, so a pixel check can tell the screen's
     * own area from the bar or a dialog painted over it.
     */
    private static final int RED = 0xFF0000;

    /** A full screen with a form of two buttons, as LoginFormScreen builds its forms. */
    static final class FormScreen extends Component implements Predicate, ResultCallback, FilterCheck {
        /**
         * The form is 20 pixels smaller than the screen in each dimension, and its background is
         * not painted, so the red fill stays visible around and behind it.
         */
        final ScrollablePanel form;
        final ButtonItem first = new ButtonItem(80, "first");
        final ButtonItem second = new ButtonItem(80, "second");
        /**
         * Each entry is an Object[] of the item and its event code as an Integer, in arrival
         * order; clicked scans these entries.
         */
        final Vector events = new Vector();
        final Vector results = new Vector();
        /**
         * The clip is written in onPaint and polled by the waiting test; volatile makes each write
         * visible to the polling thread.
         */
        volatile Rect clip;

        FormScreen() {
            setChangeListener(this);
            setInputListener(this);
            form = new ScrollablePanel(getLayers(), getBoundsWidth() - 20, getBoundsHeight() - 20, 1);
            form.setPaintBackground(false);
            VerticalLayout layout = new VerticalLayout(form.getClipWidth());
            form.setLayout(layout);
            // Both buttons report to this screen, so their events land in test(Item, int) and are
            // recorded.
            first.setActionListener(this);
            second.setActionListener(this);
            form.addItem(first);
            form.addItem(second);
            // The layout must be computed before focusNext so the items have positions; focusNext
            // then gives the focus to the first button, which is why a single DOWN reaches the
            // second.
            form.updateLayout();
            form.focusNext();
        }

        protected void onPaint(Graphics g) {
            // The clip is recorded before anything is drawn, so
            // aChildsDirtyRegionRepaintsItsWholeHeight can read the height of the region the
            // repaint asked for.
            clip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(RED);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            form.paint(g);
        }

        protected void onInit() {
        }

        /**
         * Key input is handed to the form, and its answer is returned as whether the key was used.
         */
        public boolean test(Point p) {
            return form.handleKey(p);
        }

        /**
         * Every item event is recorded and reported as handled; the tests only read the list
         * afterwards.
         */
        public boolean test(Item item, int event) {
            events.addElement(new Object[] {item, new Integer(event)});
            return true;
        }

        public void onResult(MenuItemHolder source) {
            results.addElement(source);
        }

        /**
         * Reports whether the item ever got code 4, the code these tests treat as a click.
         */
        boolean clicked(Item item) {
            for (int i = 0; i < events.size(); i++) {
                Object[] e = (Object[]) events.elementAt(i);
                if (e[0] == item && ((Integer) e[1]).intValue() == 4) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The controller is set once in startDevice; screens pushed on it are popped after each test
     * so the next one starts from the same stack.
     */
    private static ViewerManager controller;
    private FormScreen screen;

    @BeforeClass
    public static void startDevice() {
        TestSupport.startEmulator();
        controller = GameMidlet.controller;
        // The command bar is installed before any screen is pushed, so every FormScreen gets the
        // same MenuScreen bar at the bottom.
        controller.setCommandBar(new MenuScreen());
    }

    @After
    public void popScreen() {
        if (screen != null) {
            controller.popScreen(screen);
        }
    }

    /**
     * The screen is kept in the field so popScreen can take it off the controller after the test.
     */
    private FormScreen pushScreen() {
        screen = new FormScreen();
        controller.pushScreen(screen);
        return screen;
    }

    /**
     * The display paints into an off-screen image of the canvas's size, so individual pixels can
     * be read back.
     */
    private static Image paintCanvas() {
        Canvas canvas = (Canvas) TestSupport.current();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        TestSupport.display().paint(image.getGraphics());
        return image;
    }

    private static int rgb(Image image, int x, int y) {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the value compares directly with plain RGB constants
        // such as RED.
        return px[0] & 0xFFFFFF;
    }

    private static int gameKey(int action) {
        // TestSupport.key sends raw key codes, so game actions are turned into the code the
        // current canvas maps them to.
        return ((Canvas) TestSupport.current()).getKeyCode(action);
    }

    @Test
    public void screenPaintsThroughTheCanvasAndKeysReachItsForm() {
        FormScreen s = pushScreen();
        assertTrue(TestSupport.current() instanceof ViewerCanvas);

        // The screen fills the area above the bar; the bar is pinned at the bottom and painted last.
        Image shot = paintCanvas();
        int h = shot.getHeight();
        SoftCmd bar = controller.getCommandBar();
        // The bar's top is the canvas height minus MenuScreen.barHeight, and the screen's height
        // equals that top. The red pixel near the top and the non-red one on the last row show
        // that the bar is painted over the bottom.
        assertEquals(h - MenuScreen.barHeight, bar.y);
        assertEquals(h - MenuScreen.barHeight, s.getBoundsHeight());
        assertEquals(RED, rgb(shot, 1, 1));
        assertTrue(rgb(shot, 1, h - 1) != RED);

        // DOWN moves the focus to the second button, FIRE clicks it (event 4).
        TestSupport.key(gameKey(Canvas.DOWN));
        TestSupport.key(gameKey(Canvas.FIRE));
        assertTrue(s.clicked(s.second));
        assertFalse(s.clicked(s.first));
    }

    @Test
    public void theBarsAreaIsMeasuredWhereItLies() {
        FormScreen s = pushScreen();
        SoftCmd bar = controller.getCommandBar();
        MenuController menu = s.getRoot();
        // The arguments are read as x, y, width and height against the bar's area. A box starting
        // 2 pixels below bar.y overlaps it, and so does one reaching 10 pixels past it. One ending
        // 10 pixels above bar.y does not.
        assertTrue(menu.overlaps(10, bar.y + 2, 20, 5));
        assertTrue(menu.overlaps(0, 0, 10, bar.y + 10));
        assertFalse(menu.overlaps(0, 0, 10, bar.y - 10));

        // a bar at the side (anchor LEFT or RIGHT) takes its width from the content's
        int anchor = bar.anchor;
        int width = bar.width;
        try {
            bar.anchor = Graphics.RIGHT;
            bar.width = 30;
            // With the bar anchored RIGHT and 30 wide, the content width is the screen width less
            // those 30 pixels.
            assertEquals(controller.getScreenWidth() - 30, controller.getContentWidth());
        } finally {
            bar.anchor = anchor;
            bar.width = width;
        }
    }

    @Test
    public void aChildsDirtyRegionRepaintsItsWholeHeight() {
        final FormScreen s = pushScreen();
        ButtonItem parent = new ButtonItem(80, "parent");
        ButtonItem child = new ButtonItem(80, "child");
        parent.setBounds(0, 0, 100, 20);
        child.setBounds(0, 0, 100, 60);
        child.setParent(parent);
        // The controller is restarted in finally so later tests find it running. The pause lets
        // earlier paints pass before clip is cleared, so the clip read afterwards belongs to the
        // child's repaint.
        controller.suspend();
        try {
            TestSupport.pause(300);
            s.clip = null;
            // The child is 60 high while its parent is only 20, and the repainted clip is expected
            // to cover all 60.
            child.repaintRegion();
            TestSupport.waitFor("a repaint", new TestSupport.Condition() {
                public boolean holds() {
                    return s.clip != null;
                }
            }, 5000);
            assertEquals(60, s.clip.height);
        } finally {
            controller.start();
        }
    }

    @Test
    public void softKeyMenuOpensSelectsAndCancels() {
        FormScreen s = pushScreen();
        SoftKeyCommand a = new SoftKeyCommand("a", (byte) 0);
        SoftKeyCommand b = new SoftKeyCommand("b", (byte) 0);
        SoftKeyCommand back = new SoftKeyCommand("back", (byte) 1);
        s.addCommand(a);
        s.addCommand(b);
        s.addCommand(back);
        MenuController menu = s.getRoot();

        // Two left commands: the left key opens the list, DOWN selects b, FIRE fires it.
        TestSupport.key(LEFT_SOFT);
        assertEquals(0, menu.getMode());
        TestSupport.key(gameKey(Canvas.DOWN));
        assertEquals(1, menu.getSelectedIndex());
        TestSupport.key(gameKey(Canvas.FIRE));
        assertEquals(-1, menu.getMode());
        assertEquals(1, s.results.size());
        // The single result holds command b, the second left entry, and reports a press.
        assertSame(b, ((MenuItemHolder) s.results.elementAt(0)).item);
        assertTrue(((MenuItemHolder) s.results.elementAt(0)).isPressed());
        assertFalse("keys went to the menu, not the form", s.clicked(s.first) || s.clicked(s.second));

        // Opened again, the other soft key cancels: the list closes and nothing fires.
        TestSupport.key(LEFT_SOFT);
        assertEquals(0, menu.getMode());
        // With the left list open, the right soft key closes it and adds no result.
        TestSupport.key(RIGHT_SOFT);
        assertEquals(-1, menu.getMode());
        assertEquals(1, s.results.size());

        // The sole right command fires at once; a drag across an open list fires with its own kind,
        // so listeners that act on presses only (isPressed) can tell it apart.
        TestSupport.key(RIGHT_SOFT);
        assertSame(back, ((MenuItemHolder) s.results.elementAt(1)).item);
        TestSupport.key(LEFT_SOFT);
        // A drag to one pixel above the bar, across the reopened left list, adds a third result
        // for b that does not report a press.
        TestSupport.display().pointerDragged(1, controller.getCommandBar().y - 1);
        TestSupport.pause(100);
        assertEquals(3, s.results.size());
        MenuItemHolder dragged = (MenuItemHolder) s.results.elementAt(2);
        assertSame(b, dragged.item);
        assertFalse(dragged.isPressed());
    }

    @Test
    public void aTapAtTheTopOfTheScreenFiresNothingFromAnOpenRightList() {
        FormScreen s = pushScreen();
        s.addCommand(new SoftKeyCommand("x", (byte) 1));
        s.addCommand(new SoftKeyCommand("y", (byte) 1));
        MenuController menu = s.getRoot();
        // Two right commands make the right key open a list (mode 1) instead of firing one.
        TestSupport.key(RIGHT_SOFT);
        assertEquals(1, menu.getMode());

        // The tap is near the top right corner, well above the open list, and is expected to fire
        // no command.
        int x = controller.getScreenWidth() - 2;
        TestSupport.display().pointerPressed(x, 2);
        TestSupport.display().pointerReleased(x, 2);
        TestSupport.pause(100);
        assertTrue(s.results.isEmpty());
    }

    @Test
    public void dialogIsShownCentredAndAnsweredBySoftKey() {
        FormScreen s = pushScreen();
        SoftKeyCommand ok = new SoftKeyCommand("ok", (byte) 0);
        SoftKeyCommand cancel = new SoftKeyCommand("cancel", (byte) 1);
        final Vector answers = new Vector();
        DialogBuilder dialogs = new DialogBuilder(s.getLayers());
        BaseWidget dialog = dialogs.showMessageWithButtons("Quit now?", new SoftKeyCommand[] {ok, cancel},
                new ResultCallback() {
                    public void onResult(MenuItemHolder source) {
                        answers.addElement(source.item);
                    }
                });

        // The dialog panel (fill 0xaa7b00) is painted at its own position, centred on the screen.
        Image shot = paintCanvas();
        // The dialog is off the screen's origin. The pixel 2 inside its left edge at half its
        // height has the panel fill, while the pixel just left of it is still the screen's red.
        assertTrue(dialog.getX() > 0 && dialog.getY() > 0);
        assertEquals(0xAA7B00, rgb(shot, dialog.getX() + 2, dialog.getY() + dialog.getBoundsHeight() / 2));
        assertEquals(RED, rgb(shot, dialog.getX() - 1, dialog.getY() + dialog.getBoundsHeight() / 2));

        // The soft keys now belong to the dialog: the right key answers "cancel", and the form
        // behind it never sees the keys.
        TestSupport.key(RIGHT_SOFT);
        assertEquals(1, answers.size());
        assertSame(cancel, answers.elementAt(0));
        assertTrue(s.results.isEmpty());
        // After clearPanel the layers hold no widgets and no active widget, yet the bar still has
        // an owner.
        dialogs.clearPanel();
        assertFalse(s.getLayers().hasWidgets());
        assertNull(s.getLayers().getActiveWidget());
        assertNotNull(controller.getCommandBar().owner);
    }
}
