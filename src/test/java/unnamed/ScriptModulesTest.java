/*
 * Unit tests for the script modules. Each test runs a Lua chunk in a ScriptContext from
 * TestSupport and reads the results back as globals, where numbers arrive as Double. Test data
 * reaches the scripts in one of two ways: put() writes bytes straight into a ResourceLoader's
 * private table, and saveTileMap() stores files in the shared RmsCache. The HTTP tests start a
 * local HttpServer on a free port and stop it in finally. spriteFile builds SpriteX bytes in
 * memory for the sprite tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The modules sys, cache, http, Sprite, SpriteX, TiledLayer and the gui tile map and render
 * window, each reached by name from a Lua chunk through ScriptActivity.createApi; view groups and
 * the scheduler's cancel-all.
 */
public class ScriptModulesTest {

    /**
     * The emulator is started once, before any test in the class, since images, canvases and gui
     * objects need a device.
     */
    @BeforeClass
    public static void startDevice() {
        TestSupport.startEmulator();
    }

    /**
     * Each overload feeds the next: a loader named "test" leads to a fresh context, which runs the
     * chunk; the context is returned so its globals can be read.
     */
    private static ScriptContext run(String lua) throws Exception {
        return run(new ResourceLoader("test"), lua);
    }

    private static ScriptContext run(ResourceLoader resources, String lua) throws Exception {
        return run(TestSupport.scriptContext(resources), lua);
    }

    private static ScriptContext run(ScriptContext ctx, String lua) throws Exception {
        TestSupport.runScript(ctx, lua);
        return ctx;
    }

    private static Object global(ScriptContext ctx, String name) {
        return TestSupport.global(ctx, name);
    }

    /**
     * Lua numbers come back as Double, and intValue truncates them; a global that was never set
     * gives a NullPointerException here.
     */
    private static int intGlobal(ScriptContext ctx, String name) {
        return ((Double) global(ctx, name)).intValue();
    }

    /** Runs a chunk through the protected call and returns its result: FALSE and the error when it fails. */
    private static Object[] call(ScriptContext ctx, String lua) throws Exception {
        // The chunk is compiled with TestSupport.luac and loaded with ctx.globals as its
        // environment, so it reads and writes the same globals the assertions read.
        Closure chunk = ScriptLoader.load(new java.io.ByteArrayInputStream(TestSupport.luac(lua)), ctx.globals);
        // The call runs while holding the context's lock.
        synchronized (ctx) {
            return ctx.call(chunk, null);
        }
    }

    @Test
    public void convertersReadTheArgumentAtTheirIndex() throws Exception {
        ScriptContext ctx = TestSupport.scriptContext(new ResourceLoader("test"));
        // One slot for each converter, in the order of its index argument.
        final Object[] got = new Object[6];
        ctx.globals.put("probe", new NativeFunction() {
            public int apply(CallFrame f, int argc) {
                // Index 1 reads the second argument: in the call below, the leading 1 sits at
                // index 0, so 1 gives 7, 2 gives 2.5 and 3 gives 'z'.
                got[0] = Long.valueOf(VmFunction.toLong(f, 1));
                got[1] = Float.valueOf(VmFunction.toFloat(f, 2));
                got[2] = Character.valueOf(VmFunction.toChar(f, 3));
                got[3] = VmFunction.toBytes(f, 4);
                got[4] = VmFunction.toIntArray(f, 5);
                got[5] = VmFunction.toCharArray(f, 6);
                return 0;
            }
        });
        // Continuing the mapping: 4 is 'hi', 5 is {3, 4} and 6 is 'ab'.
        run(ctx, "probe(1, 7, 2.5, 'z', 'hi', {3, 4}, 'ab')\n");
        assertEquals(Long.valueOf(7), got[0]);
        assertEquals(Float.valueOf(2.5f), got[1]);
        assertEquals(Character.valueOf('z'), got[2]);
        assertEquals("hi", new String((byte[]) got[3], "UTF-8"));
        assertEquals("[3, 4]", java.util.Arrays.toString((int[]) got[4]));
        assertEquals("ab", new String((char[]) got[5]));
    }

    @Test
    public void sysSplitsReadsPropertiesAndDeliversPostedEvents() throws Exception {
        final ScriptContext ctx = run("local parts = sys.splitString('a,bb,c', ',')\n"
                + "count = #parts\n"
                + "second = parts[2]\n"
                + "host = sys.getProperty('Lannetra-Host-Url')\n"
                + "sys.addEventListener('test/ping', function(id, t) gotId = id; gotValue = t.word end)\n"
                + "sys.postEvent('test/ping', {word = 'hello'})\n");
        // Splitting 'a,bb,c' on ',' gives three parts, and Lua's index 2 is 'bb'.
        assertEquals(3, intGlobal(ctx, "count"));
        assertEquals("bb", global(ctx, "second"));
        assertEquals("http://www.lannetra.com:8765/", global(ctx, "host"));
        // The posted event reaches the listener later, so the test waits for gotValue instead of
        // asserting right after the run.
        TestSupport.waitFor("the posted event", new TestSupport.Condition() {
            public boolean holds() {
                return "hello".equals(global(ctx, "gotValue"));
            }
        }, 5000);
        // The listener sets gotId before gotValue, so once gotValue is seen, gotId is already set.
        assertEquals("test/ping", global(ctx, "gotId"));
    }

    @Test
    public void sysCreatePlayerAndAsynPcallHandOverTheirValues() throws Exception {
        final ScriptContext ctx = TestSupport.scriptContext(new ResourceLoader("test"));
        // Writes this context into the activity's private scriptEnv field by reflection before the
        // chunk runs, so the activity holds the very context whose globals are checked.
        Field env = ScriptActivity.class.getDeclaredField("scriptEnv");
        env.setAccessible(true);
        env.set(ctx.activity, ctx);
        run(ctx, "player = sys.createPlayer()\n"
                + "state = player.getState()\n"
                + "sys.asynPcall(function(a, b) first = a; second = b end, 'one', 'two')\n");
        // A player made with no arguments is expected to report state 0.
        assertEquals(0, intGlobal(ctx, "state"));
        // asynPcall runs its function later; second is set last in that function, so waiting on it
        // covers first as well.
        TestSupport.waitFor("the protected asynchronous call", new TestSupport.Condition() {
            public boolean holds() {
                return global(ctx, "second") != null;
            }
        }, 5000);
        assertEquals("one", global(ctx, "first"));
        assertEquals("two", global(ctx, "second"));
    }

    @Test
    public void soundPlayerKeepsTheVolumeOffsetSetBeforePlaying() throws Exception {
        ResourceLoader resources = new ResourceLoader("test");
        // Bytes the emulator's sampled player cannot decode: it makes a player that plays nothing.
        put(resources, "beep.wav", new byte[64]);
        ScriptContext ctx = run(resources, "player = sys.createPlayer('beep.wav')\n"
                + "player.changeVolume(5)\n"
                + "player.playSound()\n");
        // The Java object behind a Lua wrapper table is stored under the key __native_instance.
        final SoundPlayer player = (SoundPlayer) ((ScriptObject) global(ctx, "player")).get("__native_instance");
        final Field playing = SoundPlayer.class.getDeclaredField("player");
        playing.setAccessible(true);
        // The private player field stays null until playback has made a player, so the offset is
        // only read after playSound has taken effect.
        TestSupport.waitFor("the player", new TestSupport.Condition() {
            public boolean holds() throws Exception {
                return playing.get(player) != null;
            }
        }, 5000);
        // Playback runs for 300 ms before the offset is read, so any change made while it plays
        // would be seen.
        TestSupport.pause(300);
        Field offset = SoundPlayer.class.getDeclaredField("volumeOffset");
        offset.setAccessible(true);
        // The value is read and the player stopped before the assertion, so the player stops even
        // when the assertion fails.
        int kept = offset.getInt(player);
        player.stopAndWait();
        assertEquals(5, kept);
    }

    @Test
    public void cacheSavesLoadsAndRemovesData() throws Exception {
        // bf-copy is saved from loadData of bf-text before bf-text is removed, so kept stays true
        // while after turns false.
        ScriptContext ctx = run("saved = cache.saveStringData('bf-text', 'some text', '3')\n"
                + "text = cache.loadStringData('bf-text')\n"
                + "version = cache.getVersion('bf-text')\n"
                + "copied = cache.saveData('bf-copy', cache.loadData('bf-text'), '4')\n"
                + "copy = cache.loadStringData('bf-copy')\n"
                + "local os = cache.createByteDataOS()\n"
                + "os.writeUTF('hi')\n"
                + "cache.saveData('bf-stream', os, '1')\n"
                + "local is, len = cache.loadDataIO('bf-stream')\n"
                + "streamed = is.readUTF()\n"
                + "streamLen = len\n"
                + "removed = cache.removeData('bf-text')\n"
                + "after = cache.hasCache('bf-text')\n"
                + "kept = cache.hasCache('bf-copy')\n");
        assertEquals(Boolean.TRUE, global(ctx, "saved"));
        assertEquals("some text", global(ctx, "text"));
        assertEquals("3", global(ctx, "version"));
        assertEquals(Boolean.TRUE, global(ctx, "copied"));
        assertEquals("some text", global(ctx, "copy"));
        assertEquals("hi", global(ctx, "streamed"));
        // writeUTF of 'hi' writes a two-byte length followed by two bytes, so loadDataIO reports
        // 4.
        assertEquals(4, intGlobal(ctx, "streamLen"));
        assertEquals(Boolean.TRUE, global(ctx, "removed"));
        assertEquals(Boolean.FALSE, global(ctx, "after"));
        assertEquals(Boolean.TRUE, global(ctx, "kept"));
    }

    @Test
    public void httpGetReturnsResultCodeAndBody() throws Exception {
        // Port 0 lets the system pick a free port; base reads the actual port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] body = ("got " + ex.getRequestURI().getPath()).getBytes("UTF-8");
                // Only paths starting with /qk get the qk-result header; /plain gets a bare 200
                // response.
                if (ex.getRequestURI().getPath().startsWith("/qk")) {
                    ex.getResponseHeaders().add("qk-result", "1");
                }
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ScriptContext ctx = run("local c = http.open('" + base + "/qk/a')\n"
                    + "c.setRequestMethod('GET')\n"
                    + "code = c.getResponseCode()\n"
                    + "local n = c.getLength()\n"
                    + "body = sys.byteTableToStr(c.openDataInputStream().readFully(n))\n"
                    + "c.close()\n"
                    + "local plain = http.open('" + base + "/plain')\n"
                    + "status = plain.getResponseCode()\n"
                    + "plain.close()\n");
            // The test expects 1 from getResponseCode for the /qk response, which carries
            // qk-result 1, and 200 for /plain, which has no such header.
            assertEquals(1, intGlobal(ctx, "code"));
            assertEquals("got /qk/a", global(ctx, "body"));
            assertEquals(200, intGlobal(ctx, "status"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void asynGetHandsABodyWithoutLengthToTheCallback() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ex.getResponseHeaders().add("qk-result", "1");
                ex.sendResponseHeaders(200, 0); // no length: the body is sent chunked
                OutputStream out = ex.getResponseBody();
                out.write("chunked body".getBytes("UTF-8"));
                out.close();
            }
        });
        server.start();
        try {
            // The callback reads the body only when it gets a stream, and sets done after body, so
            // once done is true the body is already in place.
            final ScriptContext ctx = run("http.asynGet('http://127.0.0.1:" + server.getAddress().getPort() + "/c', {},\n"
                    + "  function(code, headers, dis, len)\n"
                    + "    if dis then body = sys.byteTableToStr(dis.readFully(len)) end\n"
                    + "    done = true\n"
                    + "  end)\n");
            TestSupport.waitFor("the callback", new TestSupport.Condition() {
                public boolean holds() {
                    return Boolean.TRUE.equals(global(ctx, "done"));
                }
            }, 5000);
            assertEquals("chunked body", global(ctx, "body"));
        } finally {
            server.stop(0);
        }
    }

    /** A SpriteX file: one 4x4 region per half of an 8x4 sheet, a frame per region, one untimed action. */
    private static byte[] spriteFile() throws Exception {
        // Flags 1 writes the region rectangles, and width 4 splits an 8-pixel-wide sheet into two
        // halves.
        return spriteFile(1, 4);
    }

    /** The same with regions w wide; flags 3 gives one image per region, so no rectangles. */
    private static byte[] spriteFile(int flags, int w) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1397772888);
        out.writeByte(34);
        out.writeByte(flags);
        // Two regions; with w 4 they are {0,0,4,4} and {4,0,4,4}, and with w 10 they are
        // {0,0,10,4} and {10,0,10,4}.
        out.writeInt(2);
        short[][] regions = {{0, 0, (short) w, 4}, {(short) w, 0, (short) w, 4}};
        // Four shorts for each region, written only when flags is 1.
        for (int i = 0; i < 2 && flags == 1; i++) {
            for (int j = 0; j < 4; j++) {
                out.writeShort(regions[i][j]);
            }
        }
        // Two frames follow, each as three ints and then eight shorts; the fifth short is f, so
        // frame 0 points at region 0 and frame 1 at region 1.
        out.writeInt(2);
        for (int f = 0; f < 2; f++) {
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(0);
            short[] frame = {0, 0, 4, 4, (short) f, 0, 0, 0};
            for (int j = 0; j < frame.length; j++) {
                out.writeShort(frame[j]);
            }
        }
        // A single action follows; the tests expect getSequenceLength to return 3 from it, and its
        // closing shorts are 0, 1, 1.
        out.writeInt(1);
        out.writeInt(3);
        out.writeByte(0);
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(1);
        return bytes.toByteArray();
    }

    @Test
    public void spritesAdvanceThroughTheirFrameSequences() throws Exception {
        ResourceLoader resources = new ResourceLoader("test");
        put(resources, "hero.spx", spriteFile());

        // The 8x4 image holds two 4x4 frames. nextFrame moves from 0 to 1, then wraps to 0;
        // setFrameSequence {1, 1, 0} gives length 3, and a copy made with Sprite.create(sp) keeps
        // that length.
        ScriptContext ctx = run(resources, "local img = Image.createImage(8, 4)\n"
                + "wholeFrames = Sprite.create(img).getRawFrameCount()\n"
                + "local sp = Sprite.create(img, 4, 4)\n"
                + "sp.nextFrame()\n"
                + "spriteFrame = sp.getFrame()\n"
                + "sp.nextFrame()\n"
                + "spriteWrapped = sp.getFrame()\n"
                + "sp.setFrameSequence({1, 1, 0})\n"
                + "sequenceLength = sp.getFrameSequenceLength()\n"
                + "local copy = Sprite.create(sp)\n"
                + "copyIsNew = copy ~= sp\n"
                + "copyLength = copy.getFrameSequenceLength()\n"
                + "notASprite = Sprite.create('hero')\n"
                + "local x = SpriteX.create('hero.spx', img)\n"
                + "length = x.getSequenceLength()\n"
                + "x.nextFrame()\n"
                + "x.nextFrame()\n"
                + "xFrame = x.getFrame()\n"
                + "x.nextFrame()\n"
                + "xWrapped = x.getFrame()\n"
                + "x.prevFrame()\n"
                + "xBack = x.getFrame()\n"
                + "notASpriteX = SpriteX.create('hero.spx')\n");
        // With no frame size, the whole image counts as one raw frame.
        assertEquals(1, intGlobal(ctx, "wholeFrames"));
        assertEquals(1, intGlobal(ctx, "spriteFrame"));
        assertEquals(0, intGlobal(ctx, "spriteWrapped"));
        assertEquals(3, intGlobal(ctx, "sequenceLength"));
        assertEquals(Boolean.TRUE, global(ctx, "copyIsNew"));
        assertEquals(3, intGlobal(ctx, "copyLength"));
        assertEquals(null, global(ctx, "notASprite"));
        assertEquals(3, intGlobal(ctx, "length"));
        // The SpriteX sequence has three steps: two nextFrame calls reach 2, a third wraps to 0,
        // and prevFrame returns to 2.
        assertEquals(2, intGlobal(ctx, "xFrame"));
        assertEquals(0, intGlobal(ctx, "xWrapped"));
        assertEquals(2, intGlobal(ctx, "xBack"));
        // SpriteX.create with a path and no image is expected to give nil, as Sprite.create does
        // with a plain string.
        assertEquals(null, global(ctx, "notASpriteX"));
    }

    @Test
    public void createImageOfAMissingPathFailsTheScript() throws Exception {
        ScriptContext ctx = TestSupport.scriptContext(new ResourceLoader("test"));
        // A missing path must fail the chunk; the protected call returns FALSE and an error that
        // names the path, where run would not return normally.
        Object[] result = call(ctx, "img = Image.createImage('no-such-image.png')\n");
        assertEquals(Boolean.FALSE, result[0]);
        assertEquals(true, String.valueOf(result[1]).indexOf("no-such-image.png") >= 0);
    }

    private static void put(ResourceLoader resources, String name, byte[] data) throws Exception {
        // The file's bytes are set directly, then put into the loader's private entries table
        // under the same name, so the script finds the data by name without any file on disk.
        NamedData file = new NamedData(name);
        file.data = data;
        Field entries = ResourceLoader.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((Hashtable) entries.get(resources)).put(name, file);
    }

    @Test
    public void spritesOfACachedFileKeepItsDataAndDrawTheirOwnImage() throws Exception {
        ResourceLoader resources = new ResourceLoader("test");
        put(resources, "hero.spx", spriteFile());
        put(resources, "parts.spx", spriteFile(3, 4));
        // Both sprites read the same cached hero.spx but get different images: red for first and
        // blue for second.
        ScriptContext ctx = run(resources, "local red = Image.createImage(8, 4)\n"
                + "local g = red.getGraphics()\n"
                + "g.setColor(0xFF0000)\n"
                + "g.fillRect(0, 0, 8, 4)\n"
                + "local blue = Image.createImage(8, 4)\n"
                + "g = blue.getGraphics()\n"
                + "g.setColor(0x0000FF)\n"
                + "g.fillRect(0, 0, 8, 4)\n"
                + "local first = SpriteX.create('hero.spx', red)\n"
                + "second = SpriteX.create('hero.spx', blue)\n"
                + "local byPath = SpriteX.create('hero.spx', 'hero.png')\n"
                + "first.setDelay(100)\n"
                + "local copy = SpriteX.create(first)\n"
                + "widths = second.getWidth() .. byPath.getWidth() .. copy.getWidth()\n"
                + "copyDelay = copy.getDelay()\n"
                + "local parts = SpriteX.create('parts.spx', 'parts.png')\n"
                + "partsShown = SpriteX.create('parts.spx', blue).isVisible()\n"
                + "partsCopyLength = SpriteX.create(parts).getSequenceLength()\n");
        // Three widths joined as strings, each expected to be 8 pixels: the two 4-pixel regions
        // side by side.
        assertEquals("888", global(ctx, "widths"));
        assertEquals(100, intGlobal(ctx, "copyDelay"));
        assertEquals(Boolean.TRUE, global(ctx, "partsShown"));
        assertEquals(3, intGlobal(ctx, "partsCopyLength"));
        Image shown = Image.createImage(8, 4);
        ((SpriteX) ((ScriptObject) global(ctx, "second")).get("__native_instance")).paint(shown.getGraphics(), 0, 0);
        // Reads the pixel at (1, 1) after second has painted; blue means it drew its own image
        // rather than first's red one.
        int[] px = new int[1];
        shown.getRGB(px, 0, 1, 1, 1, 1, 1);
        // The mask drops the alpha byte, so only the RGB value is compared.
        assertEquals(0x0000FF, px[0] & 0xFFFFFF);
    }

    @Test
    public void tiledLayerSetsAndReadsCellsAndAnimatedTiles() throws Exception {
        // A 3-column by 2-row layer over an 8x4 image cut into 4x4 tiles. Every cell is filled
        // with 1, then the cell at column 2, row 1 is set to 2.
        ScriptContext ctx = run("local img = Image.createImage(8, 4)\n"
                + "local layer = TiledLayer.create(3, 2, img, 4, 4)\n"
                + "layer.fillCells(0, 0, 3, 2, 1)\n"
                + "layer.setCell(2, 1, 2)\n"
                + "set = layer.getCell(2, 1)\n"
                + "filled = layer.getCell(1, 1)\n"
                + "anim = layer.createAnimatedTile(2)\n"
                + "layer.setAnimatedTile(anim, 1)\n"
                + "animTile = layer.getAnimatedTile(anim)\n"
                + "columns = layer.getColumns()\n");
        assertEquals(2, intGlobal(ctx, "set"));
        assertEquals(1, intGlobal(ctx, "filled"));
        // The first animated tile gets index -1, as MIDP's TiledLayer numbers animated tiles
        // downward from -1.
        assertEquals(-1, intGlobal(ctx, "anim"));
        assertEquals(1, intGlobal(ctx, "animTile"));
        assertEquals(3, intGlobal(ctx, "columns"));
    }

    @Test
    public void viewGroupHandsBackTheHandleOfAnAddedChild() throws Exception {
        ScriptContext ctx = TestSupport.scriptContext(new ResourceLoader("test"));
        // The views module is put into the globals by hand; it is built from this context and a
        // style registry.
        ctx.globals.put("views", ViewFactory.create(ctx, new StyleRegistry(new ResourceLoader("test"))));
        run(ctx, "local group = views.newViewGroup(50, 40)\n"
                + "local child = views.newView(10, 10)\n"
                + "group.addView(child)\n"
                + "count = group.getChildCount()\n"
                + "same = group.getChildAt(0) == child\n"
                + "group.removeView(child)\n"
                + "after = group.getChildCount()\n");
        assertEquals(1, intGlobal(ctx, "count"));
        assertEquals(Boolean.TRUE, global(ctx, "same"));
        assertEquals(0, intGlobal(ctx, "after"));
    }

    /**
     * The timeout makes the test fail after 20 seconds rather than hang.
     */
    @Test(timeout = 20000)
    public void guiItemsKeepTheirFontAndSelectorsLookIntoImageWrappers() throws Exception {
        ScriptContext ctx = run("local img = Image.createImage(8, 4)\n"
                + "selector = gui.createSelector(40, {{__native_instance = img}})\n"
                + "local label = gui.createLabel(40, 'hi')\n"
                + "local font = Font.getDefaultFont()\n"
                + "label.setContentFont(font)\n"
                + "sameFont = label.getContentFont() == font\n");
        assertEquals(true, global(ctx, "selector") != null);
        assertEquals(Boolean.TRUE, global(ctx, "sameFont"));
        // A selector given raw cached bytes instead of an image wrapper is expected to fail; the
        // protected call returns that failure as FALSE.
        Object[] result = call(ctx, "cache.saveStringData('bf-bytes', 'xy', '1')\n"
                + "gui.createSelector(40, {cache.loadData('bf-bytes')})\n");
        assertEquals(Boolean.FALSE, result[0]);
    }

    @Test
    public void spriteViewShowsTheResourceASecondSetSpriteResNames() throws Exception {
        ResourceLoader resources = new ResourceLoader("test");
        put(resources, "hero.spx", spriteFile());
        put(resources, "wide.spx", spriteFile(1, 10));
        put(resources, "hero.png", ViewTreeTest.png(8, 4, 0));
        // The widget is used directly, and its script handle is put into the globals, so
        // setSpriteRes runs through ViewMethodBridge.
        SpriteWidget view = new SpriteWidget(new StyleRegistry(resources), new AttributeSet("Sprite"));
        ScriptContext ctx = TestSupport.scriptContext(resources);
        ctx.globals.put("view", ViewMethodBridge.createHandle(ctx, view));
        run(ctx, "view.setSpriteRes('hero.spx', 'hero.png', 0, 0, 0)\n");
        view.measure(176, 208);
        // hero.spx has two regions 4 wide, giving 8; wide.spx has two regions 10 wide, giving 20,
        // so the second setSpriteRes must replace the first sprite.
        assertEquals(8, view.sprite.getMaxWidth());
        run(ctx, "view.setSpriteRes('wide.spx', 'hero.png', 0, 0, 0)\n");
        view.measure(176, 208);
        assertEquals(20, view.sprite.getMaxWidth());
    }

    @Test
    public void editTextActedOnTwiceOpensOneTextBox() throws Exception {
        EditText edit = new EditText(new StyleRegistry(new ResourceLoader("test")), new AttributeSet("EditText"));
        edit.measure(100, 20);
        // The test first waits until no text box is shown, so it does not act on a box left over
        // from an earlier test.
        TestSupport.waitFor("no text box", new TestSupport.Condition() {
            public boolean holds() {
                return !(TestSupport.current() instanceof ConfirmTextBox);
            }
        }, 5000);
        edit.invokeAction();
        TestSupport.waitFor("the text box", new TestSupport.Condition() {
            public boolean holds() {
                return TestSupport.current() instanceof ConfirmTextBox;
            }
        }, 5000);
        // A second action while the box is open; 300 ms later a single Back must bring back the
        // screen below, which fails if a second box had been stacked on top.
        edit.invokeAction();
        TestSupport.pause(300);
        ConfirmTextBox box = (ConfirmTextBox) TestSupport.current();
        box.commandAction(new Command("Back", Command.BACK, 1), box);
        TestSupport.waitFor("the screen under the box", new TestSupport.Condition() {
            public boolean holds() {
                return !(TestSupport.current() instanceof ConfirmTextBox);
            }
        }, 5000);
    }

    @Test
    public void imageTableDataCallsSetAddAndRemovePoints() throws Exception {
        // Each point is read as {image, x, y}. The table starts with one point at (0, 0); addData
        // adds (10, 10), setData moves point 1 to (4, 4), and removeData drops point 2.
        ScriptContext ctx = run("local img = Image.createImage(2, 2)\n"
                + "local g = img.getGraphics()\n"
                + "g.setColor(0x0000FF)\n"
                + "g.fillRect(0, 0, 2, 2)\n"
                + "win = gui.createRender(20, 20)\n"
                + "local pts = {{1, 0, 0}}\n"
                + "local t = win.createImageTable({img}, pts)\n"
                + "t.addData(pts, {1, 10, 10})\n"
                + "t.setData(pts, 1, {1, 4, 4})\n"
                + "t.removeData(pts, 2)\n");
        int[] rgb = TestSupport.paintWindow(ctx, "win", 20, 20);
        // Indexes are y * 20 + x, so the image is drawn at (4, 4), while (0, 0) and (10, 10) keep
        // the white background.
        assertEquals(0x0000FF, rgb[4 * 20 + 4] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[10 * 20 + 10] & 0xFFFFFF);
    }

    @Test
    public void cancellingWithoutAPayloadStopsEveryTaskOfTheSource() throws Exception {
        ScriptContext ctx = run("function a() ranA = true end\n"
                + "function b() ranB = true end\n");
        TaskScheduler scheduler = new TaskScheduler();
        scheduler.schedule(ctx, null, (Closure) global(ctx, "a"), 300);
        scheduler.scheduleRepeating(ctx, null, (Closure) global(ctx, "b"), 300, 50);
        // A null payload cancels both the one-shot task and the repeating task of this context;
        // the 600 ms pause is longer than their 300 ms delay, so neither ever runs.
        scheduler.cancelTask(ctx, null, null);
        TestSupport.pause(600);
        scheduler.shutdown();
        assertEquals(null, global(ctx, "ranA"));
        assertEquals(null, global(ctx, "ranB"));
    }

    /** A 64x64 map (ViewTreeTest's files): one layer over a 16x16 tile, a 4x4 collision grid with cell (row 1, col 0) blocked, a trigger at index 6. */
    private static void saveTileMap() throws Exception {
        // These go into the shared RmsCache singleton under the names that bf.map refers to.
        RmsCache cache = RmsCache.getInstance();
        cache.save("tiles.png", ViewTreeTest.png(16, 16, 0), "1");
        cache.save("layer1.dat", ViewTreeTest.layerFile(), "1");
        cache.save("bf.map", ViewTreeTest.mapFile(), "1");
        cache.save("bf.map.col", ViewTreeTest.collisionFile(), "1");
    }

    @Test
    public void tileMapAnswersThroughItsScriptNames() throws Exception {
        saveTileMap();
        // 64-pixel sides split into a 4x4 grid make 16-pixel cells. checkMovable(4) is row 1,
        // column 0 (1*4+0), the blocked cell, while 5 is free. triggerEvent(2, 1) is expected to
        // hit index 6 (1*4+2), but (1, 2) points at 9.
        ScriptContext ctx = run("local map = gui.createTileMap(64, 64)\n"
                + "loaded = map.loadMap('bf.map')\n"
                + "level = map.getLevelName()\n"
                + "door = map.triggerEvent(2, 1)\n"
                + "noDoor = map.triggerEvent(1, 2)\n"
                + "blocked = map.checkMovable(4)\n"
                + "free = map.checkMovable(5)\n"
                + "walk = map.checkMovableXY(40, 40)\n"
                + "map.updateCollisionObject({guid = 'hero', footX = 8, footY = 47, colliWidth = 16, colliHeight = 16})\n"
                + "place = map.checkMovableXY('hero', 40, 40)\n"
                + "local rc = map.getCellRowColumn('hero')\n"
                + "row = rc[1]\n"
                + "col = rc[2]\n"
                + "local cells = map.getCellIndex('hero')\n"
                + "cellCount = #cells\n"
                + "cellRow = cells[1][1]\n");
        assertEquals(Boolean.TRUE, global(ctx, "loaded"));
        assertEquals("ground", global(ctx, "level"));
        assertEquals(Boolean.TRUE, global(ctx, "door"));
        assertEquals(Boolean.FALSE, global(ctx, "noDoor"));
        assertEquals(Boolean.FALSE, global(ctx, "blocked"));
        assertEquals(Boolean.TRUE, global(ctx, "free"));
        assertEquals(Boolean.TRUE, global(ctx, "walk"));
        assertEquals(Boolean.TRUE, global(ctx, "place"));
        // Foot point (8, 47) lies in row 47/16 = 2 and column 8/16 = 0, as getCellRowColumn
        // reports.
        assertEquals(2, intGlobal(ctx, "row"));
        assertEquals(0, intGlobal(ctx, "col"));
        assertEquals(1, intGlobal(ctx, "cellCount"));
        assertEquals(2, intGlobal(ctx, "cellRow"));
    }

    @Test
    public void tileMapTakesOneByteDimensionsAbove127() throws Exception {
        RmsCache cache = RmsCache.getInstance();
        // Seven leading bytes, a five-byte header, then 200 cells, one for each cell of a
        // 200-column, 1-row layer.
        byte[] layer = new byte[7 + 5 + 200];
        layer[7] = 'B';
        // 200 does not fit a signed byte and is stored as -56; the map must read it back unsigned
        // to report 200 columns.
        layer[8] = (byte) 200;
        layer[9] = 1;
        layer[10] = 16;
        layer[11] = 16;
        cache.save("layer9.dat", layer, "1");
        cache.save("tiles.png", ViewTreeTest.png(16, 16, 0), "1");
        // ViewTreeTest's map with the layer file renamed to one of the same length
        cache.save("wide.map", new String(ViewTreeTest.mapFile(), "ISO-8859-1").replace("layer1.dat", "layer9.dat")
                .getBytes("ISO-8859-1"), "1");
        cache.save("wide.map.col", ViewTreeTest.collisionFile(), "1");
        ScriptContext ctx = run("local map = gui.createTileMap(64, 64)\n"
                + "loaded = map.loadMap('wide.map')\n"
                + "columns = map.getColumn()\n"
                + "rows = map.getRow()\n");
        assertEquals(Boolean.TRUE, global(ctx, "loaded"));
        assertEquals(200, intGlobal(ctx, "columns"));
        assertEquals(1, intGlobal(ctx, "rows"));
    }
}
