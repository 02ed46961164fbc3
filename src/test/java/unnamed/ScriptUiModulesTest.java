/*
 * Exercises the UI script modules end to end: each test builds a script context with TestSupport,
 * runs a Lua chunk that creates windows, views, timers or helpers through the bound modules, and
 * then checks the effect from Java. Checks use painted pixels, Lua globals, or the native object
 * behind a script handle, reached through its "__native_instance" field. The XML window tests load
 * layouts from the local resource cache, which startDevice fills once before any test runs. Timer
 * checks poll with TestSupport.waitFor because the scheduled functions run asynchronously.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UI script modules and the new bindings (gui windows, renders, panels and XML windows, Image,
 * Font, Graphics, Timer, LayoutParam, KeyEvent, the path finder, strDecrypt), each module reached by
 * name from a Lua chunk through ScriptActivity.createApi.
 */
public class ScriptUiModulesTest {

    @BeforeClass
    public static void startDevice() throws Exception {
        // The emulator has to be up before anything touches the cache or the UI classes, so it
        // starts first; the two cache entries saved next are what loadResource and setView read in
        // the XML window tests.
        TestSupport.startEmulator();
        // The UI resource files, as a downloaded package leaves them in the local cache.
        RmsCache.getInstance().save("/xwin/manifest.xml",
                "<ui><layout file=\"/xwin/panel.xml\"/></ui>".getBytes("UTF-8"), "1");
        RmsCache.getInstance().save("/xwin/panel.xml",
                "<Button id=\"ok\" text=\"OK\" width=\"60\" height=\"20\"/>".getBytes("UTF-8"), "1");
    }

    private static ScriptContext newContext() throws Exception {
        // Each test gets a fresh context, so globals set by one script never leak into another
        // test.
        return TestSupport.scriptContext(new ResourceLoader("test"));
    }

    private static void run(ScriptContext ctx, String lua) throws Exception {
        TestSupport.runScript(ctx, lua);
    }

    private static Object global(ScriptContext ctx, String name) {
        return TestSupport.global(ctx, name);
    }

    private static Object nativeOf(ScriptContext ctx, String name) {
        // Script handles wrap their Java object under "__native_instance"; the cast fails if the
        // global is not a table-like ScriptObject.
        return ((ScriptObject) global(ctx, name)).get("__native_instance");
    }

    @Test
    public void windowPaintCallbackDrawsThroughGraphicsImageAndFont() throws Exception {
        ScriptContext ctx = newContext();
        run(ctx, "local img = Image.createImage(4, 4)\n"
                + "local ig = img.getGraphics()\n"
                + "ig.setColor(0x00FF00)\n"
                + "ig.fillRect(0, 0, 4, 4)\n"
                + "local font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)\n"
                + "win = gui.createWindow(40, 30)\n"
                + "win.setListener('PAINT', function(self, g)\n"
                + "  g.setColor(255, 0, 0)\n"
                + "  g.fillRect(0, 0, 10, 10)\n"
                + "  g.drawImage(img, 20, 20, 20)\n"
                + "  g.setFont(font)\n"
                + "  bold = g.getFont().isBold()\n"
                + "  width = font.stringWidth('WW')\n"
                + "end)\n");

        // paintWindow returns the window's pixels row by row, so pixel (x, y) is rgb[y * 40 + x]
        // for this 40-pixel-wide window.
        int[] rgb = TestSupport.paintWindow(ctx, "win", 40, 30);
        // (5, 5) lies inside the red 10x10 fill; the setColor(255, 0, 0) form with three
        // components must give the same colour as 0xFF0000.
        assertEquals(0xFF0000, rgb[5 * 40 + 5] & 0xFFFFFF);
        // The green image is drawn at (20, 20) and is 4 pixels wide, so (21, 21) is inside it; the
        // anchor value 20 is passed through unchanged.
        assertEquals(0x00FF00, rgb[21 * 40 + 21] & 0xFFFFFF);
        // (15, 15) is between the red square and the image, so it must keep the white background,
        // which shows neither draw spilled over.
        assertEquals(0xFFFFFF, rgb[15 * 40 + 15] & 0xFFFFFF);
        assertEquals(Boolean.TRUE, global(ctx, "bold"));
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // The script's width must equal the Java Font's own measurement of the same string, so the
        // Lua Font is the device font and not a separate metric.
        assertEquals((double) bold.stringWidth("WW"), ((Double) global(ctx, "width")).doubleValue(), 0);
    }

    @Test
    public void renderWindowPaintsItsImageTablesAfterThePaintCallback() throws Exception {
        ScriptContext ctx = newContext();
        // The paint callback only fills rows 0 and 1 green, while the image tables draw 2x2 blue
        // images, so each checked pixel shows which source painted it.
        run(ctx, "local img = Image.createImage(2, 2)\n"
                + "local ig = img.getGraphics()\n"
                + "ig.setColor(0x0000FF)\n"
                + "ig.fillRect(0, 0, 2, 2)\n"
                + "win = gui.createRender(40, 30)\n"
                + "win.setListener('PAINT', function(self, g) g.setColor(0x00FF00) g.fillRect(0, 0, 40, 2) end)\n"
                + "local pts = {{1, 5, 6}}\n"
                + "local shown = win.createImageTable({img}, pts)\n"
                + "shown.translate(10, 10)\n"
                + "shown.addData(pts, {1, 0, 0})\n"
                + "local hidden = win.createImageTable({img}, {{1, 30, 20}})\n"
                + "hidden.setVisible(false)\n");

        int[] rgb = TestSupport.paintWindow(ctx, "win", 40, 30);
        // (0, 0) is in the callback's green strip and in no image table, so it stays green.
        assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
        // The point {1, 5, 6} draws image 1 at (5, 6); after translate(10, 10) it lands at (15,
        // 16), which must be blue.
        assertEquals(0x0000FF, rgb[16 * 40 + 15] & 0xFFFFFF);
        // Blue at (10, 10) comes from the data added after the translate, placed relative to the
        // table's translated origin.
        assertEquals(0x0000FF, rgb[10 * 40 + 10] & 0xFFFFFF);
        // The untranslated spot (5, 6) must stay white, which shows the translate moved the first
        // point instead of drawing it twice.
        assertEquals(0xFFFFFF, rgb[6 * 40 + 5] & 0xFFFFFF);
        // (30, 20) is where the hidden table would draw; after setVisible(false) it must stay
        // white.
        assertEquals(0xFFFFFF, rgb[20 * 40 + 30] & 0xFFFFFF);
    }

    @Test
    public void timerRunsScheduledFunctionsUntilCancelled() throws Exception {
        final ScriptContext ctx = newContext();
        // The chunk schedules a one-shot function after 10 ms and tick with a second number, 20,
        // added, and the test expects tick to run repeatedly; stop is a global so Java can call it
        // later.
        run(ctx, "ticks = 0\n"
                + "local function tick() ticks = ticks + 1 end\n"
                + "Timer.schedule(function() once = true end, 10)\n"
                + "Timer.schedule(tick, 10, 20)\n"
                + "function stop() Timer.cancel(tick) end\n");

        // Waits up to 5000 ms until the one-shot has set once and tick has run at least twice.
        TestSupport.waitFor("the one-shot and two repeats", new TestSupport.Condition() {
            public boolean holds() {
                return Boolean.TRUE.equals(global(ctx, "once")) && ((Double) global(ctx, "ticks")).intValue() >= 2;
            }
        }, 5000);
        int ticks;
        // Calling stop and reading ticks inside one block on the context gives a baseline that
        // matches the moment of the cancel.
        synchronized (ctx) {
            ctx.call(global(ctx, "stop"), null);
            ticks = ((Double) global(ctx, "ticks")).intValue();
        }
        TestSupport.pause(200);
        // One more tick is allowed because a run may already be under way when the cancel happens;
        // after 200 ms any further growth means the cancel failed.
        assertTrue("a cancelled function ran on", ((Double) global(ctx, "ticks")).intValue() <= ticks + 1);
    }

    @Test
    public void xmlWindowViewFiresOnClickOnFireAndOnDrawOnPaint() throws Exception {
        ScriptContext ctx = newContext();
        // loadResource reads the manifest saved in startDevice and setView the Button layout it
        // names; both return true on success, which the next asserts check.
        run(ctx, "win = gui.newXWin(100, 80)\n"
                + "loaded = win.loadResource('/xwin/manifest.xml')\n"
                + "shown = win.setView('/xwin/panel.xml')\n"
                + "local view = win.getView()\n"
                + "clicks = 0\n"
                + "view.OnClick = function(self) clicks = clicks + 1; fromView = (self == view) end\n"
                + "keys = ''\n"
                + "view.OnKey = function(self, e)\n"
                + "  keys = keys .. e.getGameAction() .. (e.isPressed() and 'p' or '') .. (e.isReleased() and 'r' or '') .. ','\n"
                + "end\n"
                + "view.OnDraw = function(self, g) drawn = (self == view) end\n");
        assertEquals(Boolean.TRUE, global(ctx, "loaded"));
        assertEquals(Boolean.TRUE, global(ctx, "shown"));

        BoundView window = (BoundView) nativeOf(ctx, "win");
        // UP (game action 1) presses nothing; FIRE (8) pressed and released clicks once.
        window.test(new Point(-1, 1, (byte) 0));
        window.test(new Point(-1, 1, (byte) 1));
        assertEquals(0, ((Double) global(ctx, "clicks")).intValue());
        window.test(new Point(-5, 8, (byte) 0));
        window.test(new Point(-5, 8, (byte) 1));
        // Only the FIRE press and release pair counts as a click; the UP pair before it must leave
        // clicks at 0.
        assertEquals(1, ((Double) global(ctx, "clicks")).intValue());
        assertEquals(Boolean.TRUE, global(ctx, "fromView"));
        // OnKey sees all four events in order, each with its game action and press or release
        // flag, so "1p,1r,8p,8r," also proves the UP keys reached the view.
        assertEquals("1p,1r,8p,8r,", global(ctx, "keys"));
        // Painting the native window onto an off-screen image runs the view's OnDraw with the view
        // itself as self.
        window.paint(Image.createImage(100, 80).getGraphics());
        assertEquals(Boolean.TRUE, global(ctx, "drawn"));
    }

    @Test
    public void viewHandlesPassToCallOnKeyCallOnTouchAndSetParent() throws Exception {
        ScriptContext ctx = newContext();
        // callOnKey takes key code, game action and a state where 0 is pressed and 1 released;
        // callOnTouch takes x, y and a state where 0 is pressed and 2 dragged, giving "3:4p" and
        // "7:9d".
        run(ctx, "local win = gui.newXWin(100, 80)\n"
                + "win.loadResource('/xwin/manifest.xml')\n"
                + "local view = win.getViewFactory().newView(10, 10)\n"
                + "view.setParent(win.getViewFactory().newViewGroup(50, 40))\n"
                + "parented = view.getParent() ~= nil\n"
                + "keys = ''\n"
                + "view.OnKey = function(self, e)\n"
                + "  keys = keys .. e.getKeyCode() .. ':' .. e.getGameAction() .. (e.isPressed() and 'p' or 'r') .. ','\n"
                + "end\n"
                + "touches = ''\n"
                + "view.OnTouch = function(self, e)\n"
                + "  touches = touches .. e.getX() .. ':' .. e.getY() .. (e.isPressed() and 'p' or (e.isDragged() and 'd' or 'r')) .. ','\n"
                + "end\n"
                + "view.callOnKey(view, 49, 1, 0)\n"
                + "view.callOnKey(view, 50, 8, 1)\n"
                + "view.callOnTouch(view, 3, 4, 0)\n"
                + "view.callOnTouch(view, 7, 9, 2)\n");
        assertEquals("49:1p,50:8r,", global(ctx, "keys"));
        assertEquals("3:4p,7:9d,", global(ctx, "touches"));
        assertEquals(Boolean.TRUE, global(ctx, "parented"));
    }

    @Test
    public void viewGroupKeepsItsSelectionAndHandsBackOneHandleForIt() throws Exception {
        ScriptContext ctx = newContext();
        // Removing a, which sits before the selected b, must keep b selected and shift its index
        // from 1 to 0.
        run(ctx, "local win = gui.newXWin(100, 80)\n"
                + "win.loadResource('/xwin/manifest.xml')\n"
                + "local f = win.getViewFactory()\n"
                + "local group, a, b = f.newViewGroup(50, 40), f.newView(10, 10), f.newView(10, 10)\n"
                + "a.setFocusable(true)\n"
                + "b.setFocusable(true)\n"
                + "group.addView(a)\n"
                + "group.addView(b)\n"
                + "group.selectView(b)\n"
                + "group.removeView(a)\n"
                + "stillB = group.getSelectedView() == b and group.getSelectedViewIndex() == 0\n"
                // a second handle of the group has no handle of b yet
                + "local other = b.getParent()\n"
                + "oneHandle = other.getSelectedView() == other.getSelectedView()\n");
        assertEquals(Boolean.TRUE, global(ctx, "stillB"));
        assertEquals(Boolean.TRUE, global(ctx, "oneHandle"));
    }

    @Test
    public void panelItemActsOnFire() throws Exception {
        ScriptContext ctx = newContext();
        // The panel's third argument is 0 and the button's first is its width 60; the press and
        // release of game action 8 below must run onAction exactly once.
        run(ctx, "panel = gui.createPanel(100, 80, 0)\n"
                + "local button = gui.createStringButton(60, 'Go')\n"
                + "acted = 0\n"
                + "button.onAction = function(self) acted = acted + 1 end\n"
                + "panel.addItem(button)\n");

        NativeWindow panel = (NativeWindow) nativeOf(ctx, "panel");
        panel.test(new Point(-5, 8, (byte) 0));
        panel.test(new Point(-5, 8, (byte) 1));
        assertEquals(1, ((Double) global(ctx, "acted")).intValue());
    }

    @Test
    public void pathFinderFindsAWayRoundBlockedCells() throws Exception {
        ScriptContext ctx = newContext();
        // The grid is indexed grid[y][x] and search takes start x, start y, end x, end y; row 1 is
        // blocked at x 0 and 1, so the way from (0, 0) to (0, 2) must go round through column 2.
        run(ctx, "local finder = sys.createPathFinder({{0, 0, 0}, {1, 1, 0}, {0, 0, 0}})\n"
                + "found = finder.search(0, 0, 0, 2)\n"
                + "path = finder.getResult()\n"
                + "finder.search(2, 1, 0, 2)\n"
                + "local again = finder.getResult()\n"
                + "secondPath = again[1] .. again[2] .. again[3]\n"
                + "walled = sys.createPathFinder({{0, 1, 0}, {1, 1, 0}}).search(0, 0, 2, 1)\n");
        assertEquals(Boolean.TRUE, global(ctx, "found"));
        assertEquals(Boolean.FALSE, global(ctx, "walled"));
        assertEquals("233", global(ctx, "secondPath"));
        // Replays the direction codes (1 up, 2 down, 3 left, 4 right) over the grid.
        ScriptObject path = (ScriptObject) global(ctx, "path");
        int[][] grid = {{0, 0, 0}, {1, 1, 0}, {0, 0, 0}};
        int x = 0, y = 0;
        // The Lua result table is 1-based, hence keys from 1 to size().
        for (int i = 1; i <= path.size(); i++) {
            int d = ((Double) path.get(ScriptContext.fromLong(i))).intValue();
            x += d == 3 ? -1 : d == 4 ? 1 : 0;
            y += d == 1 ? -1 : d == 2 ? 1 : 0;
            // Each step must land on an open cell, so a path through the wall fails here and not
            // only at the end check.
            assertEquals("step " + i + " enters a blocked cell", 0, grid[y][x]);
        }
        assertEquals(0, x);
        assertEquals(2, y);
    }

    @Test
    public void strDecryptReadsBase64XoredWithTheSessionId() throws Exception {
        GameMidlet.putProperty("qk-sessionid", "k3y");
        byte[] data = "session secret 42".getBytes("US-ASCII");
        for (int i = 0; i < data.length; i++) {
            // Each byte is XORed with the key character at the same position modulo 3, which
            // sys.strDecrypt must undo after Base64 decoding.
            data[i] ^= "k3y".charAt(i % 3);
        }
        // The MIME encoder breaks the Base64 text every 8 characters, so the decoder must skip
        // line breaks.
        String cipher = java.util.Base64.getMimeEncoder(8, "\n".getBytes("US-ASCII")).encodeToString(data);
        ScriptContext ctx = newContext();
        ctx.globals.put("cipher", cipher);
        run(ctx, "plain = sys.strDecrypt(cipher)\n"
                + "bad = sys.strDecrypt('no*base64')\n");
        assertEquals("session secret 42", global(ctx, "plain"));
        // Input that is not valid Base64 gives nil, not an error.
        assertEquals(null, global(ctx, "bad"));
    }

    @Test
    public void layoutParamsSizeAView() throws Exception {
        ScriptContext ctx = newContext();
        run(ctx, "local win = gui.newXWin(100, 80)\n"
                + "win.loadResource('/xwin/manifest.xml')\n"
                + "view = win.getViewFactory().newView(10, 10)\n"
                + "local params = LayoutParam.create(LayoutParam.FILL_PARENT, 24)\n"
                + "view.setLayoutParams(params)\n"
                + "params.setHeight(LayoutParam.WRAP_CONTENT)\n"
                + "same = view.getLayoutParams() == params\n");

        UiView view = ((WidgetBinder) nativeOf(ctx, "view")).host;
        assertNotNull(view.getModel());
        // FILL_PARENT is stored as -1 and WRAP_CONTENT as -2 in the model.
        assertEquals(-1, view.getModel().width);
        assertEquals(-2, view.getModel().height);
        assertEquals(Boolean.TRUE, global(ctx, "same"));
    }
}
