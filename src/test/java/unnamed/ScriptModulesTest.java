package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Hashtable;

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

    @BeforeClass
    public static void startDevice() {
        TestSupport.startEmulator();
    }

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

    private static int intGlobal(ScriptContext ctx, String name) {
        return ((Double) global(ctx, name)).intValue();
    }

    @Test
    public void sysSplitsReadsPropertiesAndDeliversPostedEvents() throws Exception {
        final ScriptContext ctx = run("local parts = sys.splitString('a,bb,c', ',')\n"
                + "count = #parts\n"
                + "second = parts[2]\n"
                + "host = sys.getProperty('Lannetra-Host-Url')\n"
                + "sys.addEventListener('test/ping', function(id, t) gotId = id; gotValue = t.word end)\n"
                + "sys.postEvent('test/ping', {word = 'hello'})\n");
        assertEquals(3, intGlobal(ctx, "count"));
        assertEquals("bb", global(ctx, "second"));
        assertEquals("http://www.lannetra.com:8765/", global(ctx, "host"));
        TestSupport.waitFor("the posted event", new TestSupport.Condition() {
            public boolean holds() {
                return "hello".equals(global(ctx, "gotValue"));
            }
        }, 5000);
        assertEquals("test/ping", global(ctx, "gotId"));
    }

    @Test
    public void cacheSavesLoadsAndRemovesData() throws Exception {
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
        assertEquals(4, intGlobal(ctx, "streamLen"));
        assertEquals(Boolean.TRUE, global(ctx, "removed"));
        assertEquals(Boolean.FALSE, global(ctx, "after"));
        assertEquals(Boolean.TRUE, global(ctx, "kept"));
    }

    @Test
    public void httpGetReturnsResultCodeAndBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] body = ("got " + ex.getRequestURI().getPath()).getBytes("UTF-8");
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
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1397772888);
        out.writeByte(34);
        out.writeByte(1);
        out.writeInt(2);
        short[][] regions = {{0, 0, 4, 4}, {4, 0, 4, 4}};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                out.writeShort(regions[i][j]);
            }
        }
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
        NamedData spx = new NamedData("hero.spx");
        spx.data = spriteFile();
        Field entries = ResourceLoader.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((Hashtable) entries.get(resources)).put("hero.spx", spx);

        ScriptContext ctx = run(resources, "local img = Image.createImage(8, 4)\n"
                + "wholeFrames = Sprite.create(img).getRawFrameCount()\n"
                + "local sp = Sprite.create(img, 4, 4)\n"
                + "sp.nextFrame()\n"
                + "spriteFrame = sp.getFrame()\n"
                + "sp.nextFrame()\n"
                + "spriteWrapped = sp.getFrame()\n"
                + "sp.setFrameSequence({1, 1, 0})\n"
                + "sequenceLength = sp.getFrameSequenceLength()\n"
                + "local x = SpriteX.create('hero.spx', img)\n"
                + "length = x.getSequenceLength()\n"
                + "x.nextFrame()\n"
                + "x.nextFrame()\n"
                + "xFrame = x.getFrame()\n"
                + "x.nextFrame()\n"
                + "xWrapped = x.getFrame()\n"
                + "x.prevFrame()\n"
                + "xBack = x.getFrame()\n");
        assertEquals(1, intGlobal(ctx, "wholeFrames"));
        assertEquals(1, intGlobal(ctx, "spriteFrame"));
        assertEquals(0, intGlobal(ctx, "spriteWrapped"));
        assertEquals(3, intGlobal(ctx, "sequenceLength"));
        assertEquals(3, intGlobal(ctx, "length"));
        assertEquals(2, intGlobal(ctx, "xFrame"));
        assertEquals(0, intGlobal(ctx, "xWrapped"));
        assertEquals(2, intGlobal(ctx, "xBack"));
    }

    @Test
    public void tiledLayerSetsAndReadsCellsAndAnimatedTiles() throws Exception {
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
        assertEquals(-1, intGlobal(ctx, "anim"));
        assertEquals(1, intGlobal(ctx, "animTile"));
        assertEquals(3, intGlobal(ctx, "columns"));
    }

    @Test
    public void viewGroupHandsBackTheHandleOfAnAddedChild() throws Exception {
        ScriptContext ctx = TestSupport.scriptContext(new ResourceLoader("test"));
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

    @Test
    public void imageTableDataCallsSetAddAndRemovePoints() throws Exception {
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
        scheduler.cancelTask(ctx, null, null);
        TestSupport.pause(600);
        scheduler.shutdown();
        assertEquals(null, global(ctx, "ranA"));
        assertEquals(null, global(ctx, "ranB"));
    }

    /** A 64x64 map (ViewTreeTest's files): one layer over a 16x16 tile, a 4x4 collision grid with cell (row 1, col 0) blocked, a trigger at index 6. */
    private static void saveTileMap() throws Exception {
        RmsCache cache = RmsCache.getInstance();
        cache.save("tiles.png", ViewTreeTest.png(16, 16, 0), "1");
        cache.save("layer1.dat", ViewTreeTest.layerFile(), "1");
        cache.save("bf.map", ViewTreeTest.mapFile(), "1");
        cache.save("bf.map.col", ViewTreeTest.collisionFile(), "1");
    }

    @Test
    public void tileMapAnswersThroughItsScriptNames() throws Exception {
        saveTileMap();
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
        assertEquals(2, intGlobal(ctx, "row"));
        assertEquals(0, intGlobal(ctx, "col"));
        assertEquals(1, intGlobal(ctx, "cellCount"));
        assertEquals(2, intGlobal(ctx, "cellRow"));
    }
}
