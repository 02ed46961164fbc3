/*
 * Builds XML-UI view trees from packages saved into the RMS cache and checks measuring, painting,
 * focus and key navigation, then loads a tile map from hand-built binary files and checks
 * collision, trigger lookup and trigger dispatch. saveFiles rewrites every file before each test,
 * and ResourceLoader reads them back by name. UiResourceParser turns a manifest into a
 * StyleRegistry, and findKsp returns the root view of a named layout. Views are painted into a 176
 * x 208 MIDP Image and single pixels are sampled, so the colour checks rely on the solid-colour
 * PNGs that png makes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The view tree a script's XML-UI window shows, and the tile map with its collision layer and
 * trigger index. Files reach ResourceLoader through the RMS cache, as downloaded files do.
 */
public class ViewTreeTest {
    /**
     * The style, selector and layout files are named here and read from the cache by those names.
     */
    private static final String MANIFEST = "<manifest><style file=\"styles.xml\"/>"
            + "<selector file=\"selectors.xml\"/><layout file=\"test_ui.xml\"/></manifest>";
    /**
     * Title takes TextView's padding and overrides textColor through an item child; the test reads
     * that green back as the title's foreground colour.
     */
    private static final String STYLES = "<styles><style name=\"TextView\" textColor=\"#000000\" padding=\"2\"/>"
            + "<style name=\"Title\" parent=\"TextView\"><item name=\"textColor\">#00FF00</item><item textStyle=\"1\"/></style>"
            + "<style name=\"ScrollView\" orientation=\"vertical\" scrollSteps=\"20\"/></styles>";
    /**
     * Normal and pressed both use the red image and selected uses the blue one, so focus turns a
     * button from red to blue.
     */
    private static final String SELECTORS = "<selectors><selector name=\"btn_bg\" id=\"btn_bg\" state_normal=\"@img/btn_n.png\""
            + " state_selected=\"@img/btn_s.png\" state_pressed=\"@img/btn_n.png\"/></selectors>";
    // The scroll view's items are buttons without images: they show their text.
    private static final String LAYOUT = "<LinearLayout id=\"root\" orientation=\"vertical\" width=\"fill_parent\" height=\"fill_parent\">"
            + "<TextView id=\"title\" style=\"@style/Title\" text=\"Hello\" width=\"wrap_content\" height=\"wrap_content\"/>"
            + "<Button id=\"ok\" background=\"@selector/btn_bg\" typeface=\"32\" textStyle=\"4\" textSize=\"16\" width=\"wrap_content\" height=\"wrap_content\"/>"
            + "<ScrollView id=\"list\" width=\"fill_parent\" height=\"120\">"
            + "<Button id=\"i1\" text=\"one\" width=\"wrap_content\" height=\"wrap_content\"/>"
            + "<Button id=\"i2\" text=\"two\" width=\"wrap_content\" height=\"wrap_content\"/>"
            + "<Button id=\"i3\" text=\"three\" width=\"wrap_content\" height=\"wrap_content\"/>"
            + "</ScrollView></LinearLayout>";

    // A second package: an unknown element with elements inside, two selectors, and views whose
    // sizes and paint are checked after a relayout.
    private static final String NEST_MANIFEST = "<manifest><selector file=\"sel2.xml\"/><layout file=\"nest.xml\"/></manifest>";
    /**
     * Selector a has a selected state, while b has only state_normal, the green tiles.png;
     * focusing a b button must keep it green.
     */
    private static final String SEL2 = "<selectors><selector name=\"a\" id=\"a\" state_normal=\"@img/btn_n.png\""
            + " state_selected=\"@img/btn_s.png\"/><selector name=\"b\" id=\"b\" state_normal=\"@img/tiles.png\"/></selectors>";
    /**
     * Root ends up with six children: inner from inside Group, then b, pic, bg, sv and hs.
     */
    private static final String NEST = "<LinearLayout id=\"root\" orientation=\"vertical\" width=\"fill_parent\" height=\"fill_parent\">"
            + "<Group><Group/><TextView id=\"inner\" text=\"in\" width=\"wrap_content\" height=\"wrap_content\"/></Group>"
            + "<Button id=\"b\" background=\"@selector/b\" width=\"wrap_content\" height=\"wrap_content\"/>"
            + "<ImageView id=\"pic\" background=\"@img/tall.png\" foreground=\"@string/OK\" width=\"wrap_content\" height=\"wrap_content\"/>"
            + "<TextView id=\"bg\" text=\"a much longer line\" colorBackground=\"#0000FF\" padding=\"4\" width=\"wrap_content\" height=\"wrap_content\"/>"
            + "<ScrollView id=\"sv\" selectedBoundsColor=\"#00FF00\" width=\"fill_parent\" height=\"30\">"
            + "<Button id=\"s1\" text=\"one\" width=\"wrap_content\" height=\"wrap_content\"/></ScrollView>"
            + "<ScrollView id=\"hs\" orientation=\"horizontal\" scrollBarFill=\"@img/btn_n.png\" scrollBarCenter=\"@img/btn_s.png\""
            + " width=\"fill_parent\" height=\"50\"><TextView id=\"hc\" text=\"a\" width=\"wrap_content\" height=\"fill_parent\"/></ScrollView>"
            + "</LinearLayout>";

    /**
     * 24-bit values, matching rgb, which masks off the alpha byte.
     */
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;

    @BeforeClass
    public static void startEmulator() {
        TestSupport.startEmulator();
    }

    // Saved before every test: a failed download clears the cache's user entries.
    @Before
    public void saveFiles() throws Exception {
        RmsCache cache = RmsCache.getInstance();
        cache.save("Manifest.xml", MANIFEST.getBytes("UTF-8"), "1");
        cache.save("styles.xml", STYLES.getBytes("UTF-8"), "1");
        cache.save("selectors.xml", SELECTORS.getBytes("UTF-8"), "1");
        cache.save("test_ui.xml", LAYOUT.getBytes("UTF-8"), "1");
        // Both button images are 24 x 12, which is why the image-only button measures 24 wide and
        // the horizontal bar is 12 high.
        cache.save("btn_n.png", png(24, 12, RED), "1");
        cache.save("btn_s.png", png(24, 12, BLUE), "1");
        cache.save("Nest.xml", NEST_MANIFEST.getBytes("UTF-8"), "1");
        cache.save("sel2.xml", SEL2.getBytes("UTF-8"), "1");
        cache.save("nest.xml", NEST.getBytes("UTF-8"), "1");
        // 40 px tall, the height the pic view is expected to measure.
        cache.save("tall.png", png(24, 40, RED), "1");
        cache.save("tiles.png", png(16, 16, 0x00FF00), "1");
        // The map names its layer's image and data files, so these must be saved under exactly
        // those names.
        cache.save("layer1.dat", layerFile(), "1");
        cache.save("m1.map", mapFile(), "1");
        cache.save("m1.map.col", collisionFile(), "1");
    }

    private static ChildContainer inflate() throws Exception {
        // Parses the package with a loader over the cached files; the assertion fails the test
        // unless the layout root is a LinearLayout.
        StyleRegistry registry = new UiResourceParser(new ResourceLoader("ui")).loadManifest();
        UiView root = registry.findKsp("test_ui.xml");
        assertTrue(root instanceof LinearLayout);
        return (ChildContainer) root;
    }

    private static Image paint(UiView root) {
        // A fresh image for each paint, so pixels from an earlier paint cannot pass a later check.
        Image img = Image.createImage(176, 208);
        root.paint(img.getGraphics());
        return img;
    }

    private static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    private static boolean key(ChildContainer root, int gameAction) {
        // The game action goes in the Point's second field; in MIDP's Canvas constants 6 is DOWN
        // and 1 is UP.
        return root.handleKey(root, new Point(0, gameAction, (byte) 0));
    }

    @Test
    public void packageBuildsViewTreeAndKeysMoveIntoScrollViewAndOut() throws Exception {
        ChildContainer root = inflate();
        UiView title = root.findViewById("title");
        UiView ok = root.findViewById("ok");
        ScrollView list = (ScrollView) root.getChildAt(2);
        assertEquals(3, root.children.size());
        assertSame(title, root.getChildAt(0));
        assertSame(ok, root.getChildAt(1));
        assertEquals(3, list.children.size());
        UiView i1 = list.getChildAt(0);
        // The lookup also takes the "@view/" prefix and finds the same view.
        assertSame(i1, root.findViewById("@view/i1"));

        root.measure(176, 208);
        Image img = paint(root);
        // Stacked top to bottom; the title's style comes from its parent style plus its own items.
        assertEquals(0, title.y);
        // The title starts at y 0, so the button's y equals the title's height, and the list
        // starts where the button ends.
        assertEquals(title.getMeasuredHeight(), ok.y);
        assertEquals(ok.y + ok.getMeasuredHeight(), list.y);
        assertEquals(24, ok.getMeasuredWidth());
        // Monospace, underlined, large: a face/style mix-up gives style 32.
        assertEquals(4, ok.getFont().getStyle());
        assertEquals(i1.getFont().stringWidth("one"), i1.getMeasuredWidth());
        assertTrue(list.getChildAt(1).y >= i1.y + i1.getMeasuredHeight());
        assertEquals(0x00FF00, title.getForegroundColor());
        // Three pixels inside the unfocused button show the red state_normal image.
        assertEquals(RED, rgb(img, ok.x + 3, ok.y + 3));

        // DOWN walks title, button, scroll view, then its first row; UP leaves it again.
        assertTrue(key(root, 6));
        assertTrue(key(root, 6));
        assertTrue(key(root, 6));
        // Three DOWNs end on the scroll view itself; only the fourth moves into its first row.
        assertSame(list, root.getSelectedItem());
        assertTrue(key(root, 6));
        assertSame(i1, list.getSelectedItem());
        assertTrue(i1.isFocused());
        assertTrue(key(root, 6));
        assertSame(list.getChildAt(1), list.getSelectedItem());
        assertTrue(key(root, 1));
        assertSame(i1, list.getSelectedItem());
        assertTrue(key(root, 1));
        // The second UP leaves the list for the button at index 1, and the list loses focus.
        assertEquals(1, root.selectedIndex);
        assertTrue(ok.isFocused());
        assertFalse(list.isFocused());

        // A package without its manifest is reported, not parsed.
        try {
            // The loader named "none" holds no Missing.xml, so loadPackage is expected to throw
            // AppException.
            new UiResourceParser(new ResourceLoader("none")).loadPackage("Missing.xml");
            fail("no AppException");
        } catch (AppException expected) {
        }
    }

    @Test
    public void selectorShowsSelectedImageWhenButtonGainsFocus() throws Exception {
        ChildContainer root = inflate();
        UiView ok = root.findViewById("ok");
        root.measure(176, 208);
        assertEquals(RED, rgb(paint(root), ok.x + 3, ok.y + 3));
        root.selectItem(ok);
        assertTrue(ok.isFocused());
        // Selecting the button switches its background to blue; moving the selection back to the
        // title returns it to red.
        assertEquals(BLUE, rgb(paint(root), ok.x + 3, ok.y + 3));
        root.selectItem(root.getChildAt(0));
        assertEquals(RED, rgb(paint(root), ok.x + 3, ok.y + 3));
    }

    @Test
    public void unknownElementKeepsItsParentAndSelectorsKeepTheirOwnStates() throws Exception {
        UiView tree = new UiResourceParser(new ResourceLoader("ui")).loadPackage("Nest.xml").findKsp("nest.xml");
        assertTrue(tree instanceof LinearLayout);
        ChildContainer root = (ChildContainer) tree;
        // The view inside <Group> joins the root; the views after it do not replace the root.
        assertEquals(6, root.children.size());
        assertSame(root.findViewById("inner"), root.getChildAt(0));
        UiView b = root.findViewById("b");
        // b's layout is the root, not Group.
        assertSame(root, b.getLayout());
        // Selector b gives only state_normal (green): focused it still shows green, not a's blue.
        root.measure(176, 208);
        root.selectItem(b);
        assertEquals(0x00FF00, rgb(paint(root), b.x + 3, b.y + 3));
    }

    @Test
    public void viewsKeepTheirSizesAcrossRelayoutAndPaintInPlace() throws Exception {
        ChildContainer root = (ChildContainer) new UiResourceParser(new ResourceLoader("ui")).loadPackage("Nest.xml")
                .findKsp("nest.xml");
        root.measure(176, 208);
        // An image background under @string text is as tall as the image.
        assertEquals(40, root.findViewById("pic").getMeasuredHeight());
        // Unfocused, the background colour fills the padding too.
        UiView bg = root.findViewById("bg");
        // Samples 2 px inside the bottom-right corner, which lies in the padding.
        assertEquals(BLUE, rgb(paint(root), bg.x + bg.getMeasuredWidth() - 2, bg.y + bg.getMeasuredHeight() - 2));
        // Shorter text shrinks a wrap_content view.
        bg.setText("ab");
        root.measure(176, 208);
        // The wrap_content width is the text width plus 4 px of padding on each side, which makes
        // 8.
        assertEquals(bg.getFont().stringWidth("ab") + 8, bg.getMeasuredWidth());
        bg.setText("");
        root.measure(176, 208);
        // With empty text only the 8 px of padding are left.
        assertEquals(8, bg.getMeasuredWidth());
        // The selected row's bounds are drawn around the row itself.
        ScrollView sv = (ScrollView) root.findViewById("sv");
        UiView s1 = sv.getChildAt(0);
        root.selectItem(sv);
        sv.selectItem(s1);
        // Row coordinates are relative to the scroll view, so the sample adds sv's position; it
        // hits the row's bottom edge 2 px in from its left.
        assertEquals(0x00FF00, rgb(paint(root), sv.x + s1.x + 2, sv.y + s1.y + s1.getMeasuredHeight() - 1));
        // A horizontal bar keeps its own height, and the row keeps the rest of the view's height.
        ScrollView hs = (ScrollView) root.findViewById("hs");
        // The bar takes the 12 px height of its fill image, btn_n.png, so the row gets 50 - 12 =
        // 38.
        assertEquals(12, hs.getScrollBarHeight());
        assertEquals(hs.contentWidth, hs.getScrollBarWidth());
        assertEquals(50 - 12, hs.getChildAt(0).getMeasuredHeight());
    }

    @Test
    public void tableLayoutLeavesItsSpacingBetweenCells() throws Exception {
        // The assertions show 5 as the gap between columns and 7 as the gap between rows.
        TableLayout table = new TableLayout(2, 2, 5, 7);
        ButtonItem[] b = new ButtonItem[4];
        for (int i = 0; i < 4; i++) {
            b[i] = new ButtonItem(30, "b" + i);
            table.layout(b[i]);
        }
        assertEquals(b[0].x + b[0].getMeasuredWidth() + 5, b[1].x);
        assertEquals(b[0].y + b[0].getMeasuredHeight() + 7, b[2].y);
        VerticalLayout column = new VerticalLayout(100);
        column.initInsets(7, 9);
        // After initInsets(7, 9) the column reports width 7 and height 9.
        assertEquals(7, column.getWidth());
        assertEquals(9, column.getHeight());
    }

    private static MapView loadMap() {
        ScriptContext ctx = new ScriptContext();
        ctx.setResourcePack(new ResourceLoader("map"));
        MapView map = new MapView(ctx, new WidgetManager(176, 208), 64, 64);
        // load returns false on failure, so a map that cannot be read fails the test here.
        assertTrue(map.load(ctx, "m1.map"));
        return map;
    }

    @Test
    public void collisionLayerAnswersEachDirection() throws Exception {
        MapView map = loadMap();
        TableValue hero = new TableValue();
        // One cell big, standing in cell row 2, column 0: the map edge is left, a wall above.
        hero.put("guid", "hero");
        hero.put("footX", new Double(8));
        hero.put("footY", new Double(47));
        hero.put("colliWidth", new Double(16));
        hero.put("colliHeight", new Double(16));
        // readCollision must run before the canMove queries, which find the sprite by its guid.
        map.readCollision(hero);
        // The script's canMoveLeft, canMoveRight, canMoveUpper and canMoveNeither (down).
        assertFalse(map.canMoveLeft("hero", 16));
        assertTrue(map.canMoveRight("hero", 16));
        assertFalse(map.canMoveUp("hero", 4));
        assertTrue(map.canMoveDown("hero", 16));
    }

    @Test
    public void triggerIndexEntryIsFoundAtItsCell() throws Exception {
        MapView map = loadMap();
        // "door" sits at cell index 6, which in a 4-column grid is row 1, column 2; (2, 1) finds
        // it and (1, 2) does not, so the arguments are column, then row.
        assertTrue(map.triggerEventAt(2, 1));
        assertFalse(map.triggerEventAt(1, 2));
    }

    // A trigger names a file and a function in it; the script activity runs them on its queue.
    @Test
    public void triggerAfterOneWithAMissingFileStillRunsItsHandler() throws Exception {
        // gone.ks is never stored, while door.ks is put straight into the loader's entries as a
        // compiled chunk, so the first trigger fails to find its file and the second must still
        // run.
        ResourceLoader files = new ResourceLoader("events");
        ScriptContext ctx = TestSupport.scriptContext(files);
        set(ctx.activity, "url", "events");
        set(ctx.activity, "resourceLoader", files);
        // a loading screen's constructor needs the menu bar that the bare MIDlet has not made
        java.lang.reflect.Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        set(ctx.activity, "statusReporter", ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(LoadingScreen.class));
        set(ctx.activity, "scriptEnv", ctx);
        NamedData door = new NamedData("door.ks");
        door.data = TestSupport.luac("function onDoor(id, name) cache.saveStringData('trigger-run', id .. ' ' .. name, '1') end\n");
        java.lang.reflect.Field entries = ResourceLoader.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((java.util.Hashtable) entries.get(files)).put("door.ks", door);
        // Cleared first, so a value left by an earlier run in this JVM cannot satisfy the wait.
        RmsCache.getInstance().remove("trigger-run");

        MapView map = new MapView(ctx, new WidgetManager(176, 208), 64, 64);
        map.dispatchEvent(trigger("gone", "gone.ks"));
        map.dispatchEvent(trigger("door", "door.ks"));
        TestSupport.waitFor("the door trigger's handler", new TestSupport.Condition() {
            public boolean holds() {
                return RmsCache.getInstance().load("trigger-run") != null;
            }
        }, 5000);
        // The handler joins the trigger's id and name, and trigger always writes "Door" as the
        // name.
        assertEquals("door Door", new String(RmsCache.getInstance().load("trigger-run"), "UTF-8"));
    }

    private static StreamHeader trigger(String id, String file) throws Exception {
        // Writes the fields StreamHeader reads: id, name, file and function, then an int, a byte
        // and a string, which are kept at 0, 0 and empty.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeUTF(id);
        out.writeUTF("Door");
        out.writeUTF(file);
        out.writeUTF("onDoor");
        out.writeInt(0);
        out.writeByte(0);
        out.writeUTF("");
        return new StreamHeader(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bo.toByteArray())));
    }

    private static void set(Object target, String field, Object value) throws Exception {
        // Only the target's own class is searched, so a field it inherits would throw
        // NoSuchFieldException.
        java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        // Every pixel gets the same colour, so any pixel sampled inside the image equals it;
        // TYPE_INT_RGB has no alpha.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bi.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bo);
        return bo.toByteArray();
    }

    // 4 x 4 cells of 16 px, cell (row 1, col 0) blocked.
    static byte[] collisionFile() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeInt(4);
        out.writeInt(4);
        out.writeShort(16);
        out.writeShort(16);
        // Cells are stored one byte each, row by row, so row 1, column 0 is index 1 * 4 + 0 = 4.
        byte[] cells = new byte[16];
        cells[1 * 4 + 0] = 1;
        out.write(cells);
        return bo.toByteArray();
    }

    static byte[] layerFile() {
        // 28 bytes: the first seven stay zero, byte 7 is 'B', then 4, 4, 16 and 16 as in the
        // collision grid, and the last 16 bytes, as many as the 4 x 4 cells, stay zero.
        byte[] b = new byte[7 + 5 + 16];
        b[7] = 'B';
        b[8] = 4;
        b[9] = 4;
        b[10] = 16;
        b[11] = 16;
        return b;
    }

    // One layer, no trigger headers, one index entry "door" at cell index 6 (row 1, col 2).
    static byte[] mapFile() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeUTF("QK2.0");
        out.writeLong(0xaaaaaaaa);
        // One layer, then its name, its image file and its data file, matching the names saveFiles
        // stores.
        out.writeInt(1);
        out.writeUTF("ground");
        out.writeUTF("tiles.png");
        out.writeUTF("layer1.dat");
        out.writeLong(0xbbbbbbbb);
        out.writeLong(0xcccccccc);
        out.writeInt(0);
        // After no trigger headers comes one index entry: the name "door", a count of 1 and cell
        // index 6.
        out.writeInt(1);
        out.writeUTF("door");
        out.writeInt(1);
        out.writeInt(6);
        out.writeLong(0xdddddddd);
        return bo.toByteArray();
    }
}
