/*
 * Tests ScrollablePanel, ItemList, TextField and ConfirmTextBox directly, without pushing them on
 * a screen. Key and pointer events are built by hand as Point and Marker objects and passed to
 * handleKey or handlePointer. Every button reports to RECORDER, which appends "label:event"
 * strings to one static Vector shared by all tests, so a test clears it before the checks that
 * read it. The expected strings show that labels are the items' insertion indexes. Two tests reach
 * private fields of ConfirmTextBox (okCommand and lock) by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Form items in a ScrollablePanel: focus moves, FIRE and taps ending in a click (code 4) at the
 * item's FilterCheck, and a long list walked past its end.
 */
public class FormItemsTest {

    @BeforeClass
    public static void start() {
        TestSupport.startEmulator();
        // as MainApp does before any form is built (scroll step, scrollbar, focus rectangle)
        GameMidlet.settings.load("/res/ui/platform/stylesheet.css");
    }

    /**
     * The Vector is static and shared by every test, so its contents carry over unless a test
     * clears it.
     */
    private static final Vector events = new Vector();

    private static final FilterCheck RECORDER = new FilterCheck() {
        public boolean test(Item item, int event) {
            // Label and event code are joined so the whole history compares as one string; a click
            // on item 3 reads "[3:4]".
            events.addElement(item.getLabel() + ":" + event);
            return true;
        }
    };

    private static ButtonItem button(ScrollablePanel panel) {
        ButtonItem b = new ButtonItem(60, "b");
        b.setActionListener(RECORDER);
        panel.addItem(b);
        return b;
    }

    /**
     * A key is sent as its press (type 0) and then its release (type 1), because a click needs
     * both on the same focused item.
     */
    private static void key(ScrollablePanel panel, int gameAction) {
        panel.handleKey(new Point(0, gameAction, (byte) 0));
        panel.handleKey(new Point(0, gameAction, (byte) 1));
    }

    @Test
    public void fireAndTapClickOnlyTheFocusedItem() {
        // The panel holds four items: an enabled button at index 0, a disabled button at 1, a
        // label at 2 and an enabled button at 3.
        ScrollablePanel panel = new ScrollablePanel(0, 0, 120, 200, 1);
        ButtonItem first = button(panel);
        button(panel).setEnabled(false);
        LabelComponent label = new LabelComponent(60);
        label.setText("label");
        panel.addItem(label);
        ButtonItem last = button(panel);
        panel.updateLayout();
        events.removeAllElements();

        // DOWN skips the disabled button and the label
        key(panel, Canvas.DOWN);
        // Starting on index 0, DOWN passes the disabled button and the label and lands on index 3.
        assertEquals(3, panel.itemList.getSelectedIndex());
        assertTrue(last.focused);
        assertFalse(first.focused);

        // FIRE pressed and released: one click, code 4, for the focused item
        key(panel, Canvas.FIRE);
        assertEquals("[3:4]", events.toString());

        // a release without its press, and a press whose item loses the focus, click nothing
        panel.handleKey(new Point(0, Canvas.FIRE, (byte) 1));
        panel.handleKey(new Point(0, Canvas.FIRE, (byte) 0));
        key(panel, Canvas.UP);
        panel.handleKey(new Point(0, Canvas.FIRE, (byte) 1));
        assertEquals(0, panel.itemList.getSelectedIndex());
        assertFalse(last.active);
        assertEquals("[3:4]", events.toString());

        // a tap: the press moves the focus, the release clicks
        int x = last.x + 2;
        int y = last.y + 2;
        panel.handlePointer(new Marker(x, y, (byte) 0));
        assertTrue(last.focused);
        assertEquals("[3:4]", events.toString());
        panel.handlePointer(new Marker(x, y, (byte) 1));
        assertEquals("[3:4, 3:4]", events.toString());
    }

    @Test
    public void downWalksALongListToItsEndAndStaysThere() {
        // Twelve buttons in a panel 100 high cannot all show, so there is a positive maximum
        // scroll.
        ScrollablePanel panel = new ScrollablePanel(10, 10, 120, 100, 1);
        for (int i = 0; i < 12; i++) {
            button(panel);
        }
        panel.updateLayout();
        int max = panel.getMaxScroll();
        assertTrue(max > 0);

        for (int i = 1; i < 20; i++) {
            key(panel, Canvas.DOWN);
            int selected = panel.itemList.getSelectedIndex();
            // The selection follows i up to 11, the last index, and stays there for the remaining
            // presses. The offset never leaves the range from -max to 0, where a negative offset
            // moves the content up.
            assertEquals(Math.min(i, 11), selected);
            assertTrue(panel.itemList.getItem(selected).focused);
            assertTrue(panel.isIndexVisible(selected));
            assertTrue(panel.scrollOffset <= 0 && panel.scrollOffset >= -max);
        }
        assertEquals(-max, panel.scrollOffset);
        ThemedScrollbar bar = panel.scrollbar;
        // At the end the thumb reaches the end of its track, which is the bar height less one
        // spacing at each end.
        assertEquals(bar.height - 2 * bar.spacing, bar.getThumbOffset() + bar.thumbLength);

        // the focus rectangle is drawn just above the last item, where it is painted
        Item last = panel.itemList.getItem(11);
        Image img = Image.createImage(140, 120);
        panel.paint(img.getGraphics());
        // The expected focus-rectangle row is one pixel above where the last item is painted: the
        // panel's y plus the item's y plus the negative scroll offset, minus 1.
        int top = panel.y + last.y + panel.scrollOffset - 1;
        int[] px = new int[1];
        img.getRGB(px, 0, 1, panel.x + 20, top, 1, 1);
        assertEquals(0xFF9900, px[0] & 0xFFFFFF);

        // a tap on it clicks it; a drag moves the content while the pointer moves
        events.removeAllElements();
        int x = panel.x + 20;
        int y = top + 5;
        panel.handlePointer(new Marker(x, y, (byte) 0));
        panel.handlePointer(new Marker(x, y, (byte) 1));
        assertEquals("[11:4]", events.toString());
        // A press at y 30 and a drag to y 70 move the content 40 pixels down, from -max to 40 -
        // max.
        panel.handlePointer(new Marker(x, 30, (byte) 0));
        panel.handlePointer(new Marker(x, 70, (byte) 2));
        assertEquals(40 - max, panel.scrollOffset);
        panel.handlePointer(new Marker(x, 70, (byte) 1));

        // Twenty UP presses are more than the twelve items need, so the selection, the offset and
        // the thumb all end at 0.
        for (int i = 0; i < 20; i++) {
            key(panel, Canvas.UP);
        }
        assertEquals(0, panel.itemList.getSelectedIndex());
        assertEquals(0, panel.scrollOffset);
        assertEquals(0, bar.getThumbOffset());
    }

    @Test
    public void leftWithNothingToTheLeftStepsBackInALongList() {
        ScrollablePanel panel = new ScrollablePanel(10, 10, 120, 100, 1);
        for (int i = 0; i < 12; i++) {
            button(panel);
        }
        panel.updateLayout();
        assertTrue(panel.getMaxScroll() > 0);
        key(panel, Canvas.DOWN);
        key(panel, Canvas.DOWN);
        assertEquals(2, panel.itemList.getSelectedIndex());

        // the items are stacked, so LEFT and RIGHT step through them as UP and DOWN do
        key(panel, Canvas.LEFT);
        assertEquals(1, panel.itemList.getSelectedIndex());
        assertTrue(panel.itemList.getItem(1).focused);
        key(panel, Canvas.RIGHT);
        assertEquals(2, panel.itemList.getSelectedIndex());
    }

    @Test
    public void itemListFindsRemovesAndDragSelectsItsItems() {
        // The list is used without a panel; its items are laid out downward as they are added.
        ItemList list = new ItemList(120, 200);
        Item[] items = new Item[3];
        for (int i = 0; i < 3; i++) {
            items[i] = new ButtonItem(60, "b");
            list.addItem(items[i]);
        }
        assertTrue(items[1].y > 0 && items[2].y > items[1].y);

        // labels are the insertion indexes: an unknown one finds nothing
        assertEquals(items[1], list.findItem("1"));
        assertEquals(null, list.findItem("7"));

        // a drag selects the item whose centre is nearest to the pointer
        Item mid = items[1];
        // A drag (type 2) at the exact centre of item 1 selects index 1.
        list.handlePointer(new Marker(mid.x + mid.width / 2, mid.y + mid.height / 2, (byte) 2));
        assertEquals(1, list.getSelectedIndex());

        // removing an item takes it out of the list; the selection stays on its item, or goes
        // with a removed selected item, which loses the focus
        list.changeFocus(null, items[2]);
        assertEquals(0, list.removeItem(items[0]));
        assertEquals(2, list.size());
        assertEquals(items[2], list.getSelectedItem());
        assertEquals(1, list.removeItem(items[2]));
        assertEquals(1, list.size());
        assertEquals(-1, list.getSelectedIndex());
        assertFalse(items[2].focused);
        assertEquals(-1, list.removeItem(items[2]));
    }

    @Test
    public void fireOnATextFieldEditsItInTheNativeTextBox() throws Exception {
        ScrollablePanel panel = new ScrollablePanel(0, 0, 120, 100, 1);
        final TextField field = new TextField(80, 16);
        field.setText("abc");
        panel.addItem(field);
        panel.updateLayout();
        // The canvas is kept so the test can tell when the display comes back from the text box.
        final Displayable canvas = TestSupport.current();

        key(panel, Canvas.FIRE);
        TestSupport.waitFor("the text box", new TestSupport.Condition() {
            public boolean holds() {
                return TestSupport.current() instanceof ConfirmTextBox;
            }
        }, 5000);
        ConfirmTextBox box = (ConfirmTextBox) TestSupport.current();
        assertEquals("abc", box.getString());
        box.setString("xyz");
        // The private OK command is fetched by reflection and passed to the display's
        // commandAction, as if the user had chosen it.
        java.lang.reflect.Field ok = ConfirmTextBox.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        TestSupport.display().commandAction((Command) ok.get(null), box);
        TestSupport.waitFor("the canvas again", new TestSupport.Condition() {
            public boolean holds() {
                return TestSupport.current() == canvas;
            }
        }, 5000);
        assertEquals("xyz", field.getText());
    }

    @Test
    public void anAnswerBeforeTheWaiterLocksStillEndsTheWait() throws Exception {
        final ConfirmTextBox box = new ConfirmTextBox("t", "", 16, 0);
        java.lang.reflect.Field f = ConfirmTextBox.class.getDeclaredField("lock");
        f.setAccessible(true);
        Object lock = f.get(box);
        Thread waiter = new Thread(new Runnable() {
            public void run() {
                box.showAndWait();
            }
        });
        // The test holds the box's lock while the waiter starts, so showAndWait blocks on it. The
        // answer is given while the lock is still held, which checks that an answer arriving
        // before the waiter locks is not lost: the waiter must end within 3 seconds, unconfirmed.
        synchronized (lock) {
            // the box is shown and the waiter stands at the lock when the answer comes
            waiter.start();
            while (waiter.getState() != Thread.State.BLOCKED || TestSupport.current() != box) {
                TestSupport.pause(10);
            }
            box.commandAction(new Command("back", Command.BACK, 1), box);
        }
        waiter.join(3000);
        assertFalse("the waiter missed the answer", waiter.isAlive());
        assertFalse(box.isConfirmed());
        TestSupport.waitFor("the box to close", new TestSupport.Condition() {
            public boolean holds() {
                return TestSupport.current() != box;
            }
        }, 5000);
    }

    @Test
    public void aPasswordFieldShowsItsTextAgainWhenMaskingIsTurnedOff() {
        // The three white-text fields hold the same text: one plain, one masked and then unmasked,
        // and one masked. Only the last should paint differently from the plain one.
        TextField[] fields = new TextField[3];
        for (int i = 0; i < 3; i++) {
            fields[i] = new TextField(80, 16);
            fields[i].setForegroundColor(0xFFFFFF);
            fields[i].setText("abc");
        }
        fields[1].setPassword(true);
        fields[1].setPassword(false);
        fields[2].setPassword(true);

        int[] plain = pixels(fields[0]);
        assertTrue("masking turned off still hides the text", java.util.Arrays.equals(plain, pixels(fields[1])));
        assertFalse(java.util.Arrays.equals(plain, pixels(fields[2])));
    }

    /**
     * The item is painted into an image of its own size, and every pixel is returned row by row so
     * two items can be compared.
     */
    private static int[] pixels(Item item) {
        Image img = Image.createImage(item.width, item.height);
        item.paint(img.getGraphics());
        int[] px = new int[item.width * item.height];
        img.getRGB(px, 0, item.width, 0, 0, item.width, item.height);
        return px;
    }
}
