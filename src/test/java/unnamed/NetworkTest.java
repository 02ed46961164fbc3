/*
 * Tests the program's networking and data classes against an in-process HttpServer whose URL is
 * put into the Lannetra-Host-Url property. Its contexts act out the platform: a wap endpoint whose
 * first answer lacks qk-result, a package endpoint that counts downloads and serves a key-wrapped
 * ZIP, a refusal with qk-result 2 and an encoded qk-error, and a gateway that sends WML instead of
 * a package. The tests share the static counters and the singleton connection manager, so method
 * names fix the order: the manager must still be in state 0 for the first test, and the
 * mode-switch test leaves it in mode 1, connected, with no failures. The last tests build byte
 * streams by hand for the BER decoder, the property bundle, the resource cache and the line
 * reader.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The net-mode test runs first: it needs the manager not yet connected. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
    /**
     * One server for the whole class, started in start and stopped in stop.
     */
    private static HttpServer server;
    private static String host;
    /**
     * Bumped by the handlers on the server's threads and read by the tests; they are never reset,
     * so each assertion counts from the start of the class.
     */
    private static int wapRequests, packageRequests, wmlRequests;
    /**
     * The compiled chunk for "x = 1", built once; it is served as main.ks and compared byte for
     * byte after loading.
     */
    private static byte[] mainChunk;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.startEmulator();
        mainChunk = TestSupport.luac("x = 1");
        // Port 0 lets the system pick a free port, which is read back when the host URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // First answer is a gateway page without qk-result, later ones come from the platform.
        server.createContext("/wap", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Post-increment, so only the very first request sees 0 and gets no qk-result;
                // every later one carries qk-result 1. The first test expects exactly two requests
                // here.
                if (wapRequests++ > 0) {
                    ex.getResponseHeaders().add("qk-result", "1");
                }
                reply(ex, new byte[0]);
            }
        });
        server.createContext("/ksp/down/game1", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                packageRequests++;
                ex.getResponseHeaders().add("qk-result", "1");
                ex.getResponseHeaders().add("qk-version", "3");
                try {
                    reply(ex, buildPackage());
                } catch (Exception e) {
                    throw new java.io.IOException(e);
                }
            }
        });
        server.createContext("/ksp/down/denied", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ex.getResponseHeaders().add("qk-result", "2");
                // The error text is URL-encoded as UTF-8, and the refusal test expects the loader
                // to give back the decoded text, Chinese included.
                ex.getResponseHeaders().add("qk-error", UrlEncoder.encode("无权下载 (denied)", "UTF-8"));
                reply(ex, new byte[0]);
            }
        });
        // A gateway's WML page instead of the package; after ten requests the platform refuses.
        server.createContext("/ksp/down/wml", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // The first ten requests (counts 0 to 9) get the WML page; the failed-download
                // test expects the loader to stop after five, so this refusal is not reached
                // there.
                if (wmlRequests++ >= 10) {
                    ex.getResponseHeaders().add("qk-result", "2");
                    reply(ex, new byte[0]);
                    return;
                }
                ex.getResponseHeaders().add("Content-Type", "text/vnd.wap.wml");
                reply(ex, "<?xml version=\"1.0\"?><wml><card><p>Gateway</p></card></wml>".getBytes("UTF-8"));
            }
        });
        server.start();
        // Every test appends its own path to this root.
        host = "http://www.lannetra.com:" + server.getAddress().getPort() + "/";
        GameMidlet.putProperty("Lannetra-Host-Url", host);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, byte[] body) throws java.io.IOException {
        ex.getRequestBody().close();
        // In HttpServer a length of -1 means no body, while 0 would mean a chunked body, so empty
        // replies must send -1.
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** u2 keyLength | key | int n | n bytes of a ZIP (one entry: UTF | int count | entries | files) XOR key. */
    private static byte[] buildPackage() throws Exception {
        byte[] logo = "logo-bytes".getBytes("UTF-8");
        // The index holds the package name, the file count, then each file's name and length, and
        // after that table all the file bytes in the same order.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(index);
        d.writeUTF("game1");
        d.writeInt(2);
        d.writeUTF("main.ks");
        d.writeInt(mainChunk.length);
        d.writeUTF("logo.png");
        d.writeInt(logo.length);
        d.write(mainChunk);
        d.write(logo);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        zip.putNextEntry(new ZipEntry("game1.idx"));
        zip.write(index.toByteArray());
        zip.close();
        byte[] payload = zipped.toByteArray();
        // Each payload byte i is XORed with key[i % 4]; for example byte 5 uses key[1], and byte 8
        // uses key[0] again.
        byte[] key = "k3y!".getBytes("ISO-8859-1");
        for (int i = 0; i < payload.length; i++) {
            payload[i] ^= key[i % key.length];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        // The key length goes out as a two-byte short (4 here), followed by the key, then an int
        // length and the XORed ZIP.
        o.writeShort(key.length);
        o.write(key);
        o.writeInt(payload.length);
        o.write(payload);
        return out.toByteArray();
    }

    @Test
    public void a_failedFirstConnectionFlipsNetModeAndRetries() throws Exception {
        HttpConnectionManager manager = HttpConnectionManager.getInstance();
        // State 0 before any request; this holds only because this test runs first.
        assertEquals(0, manager.getState());
        HttpConnection conn = UrlOpener.open(host + "wap/index");
        conn.setRequestMethod("POST");
        // The assertions below expect the gateway answer without qk-result to switch the manager
        // to state 1 and retry, with the second request's answer reaching the caller.
        assertEquals(1, conn.getResponseCode());
        assertEquals(2, wapRequests);
        assertEquals(1, manager.getState());
        // The connection counts as open until close, which brings the count back to 0.
        assertEquals(1, manager.getConnectionCount());
        conn.close();
        assertEquals(0, manager.getConnectionCount());
    }

    private static java.lang.reflect.Field field(Class c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A connection lost once connected (failures past the limit) switches the mode once, and routes as the mode says. */
    @Test
    public void a_lostConnectionSwitchesTheModeOnceAndRoutesAsItSays() throws Exception {
        HttpConnectionManager manager = HttpConnectionManager.getInstance();
        HttpConnection conn = new HttpConnection(host + "wap/index", 3, true);
        conn.close();
        // Marks the connection as failed through reflection, with no network traffic.
        field(HttpConnection.class, "failed").setBoolean(conn, true);
        // For mode 0 and mode 1, with the manager connected and failCount at 2, onFinished flips
        // the state to 1 - mode. proxied ends up false after mode 0 and true after mode 1.
        for (int mode = 0; mode < 2; mode++) {
            manager.setState((byte) mode, false);
            field(HttpConnectionManager.class, "connected").setBoolean(null, true);
            field(HttpConnectionManager.class, "failCount").setInt(manager, 2);
            manager.onFinished(conn);
            assertEquals(1 - mode, manager.getState());
            assertEquals(mode == 1, conn.proxied);
        }
        // Puts back mode 1, connected and zero failures, the state that the later tests run
        // against.
        manager.setState((byte) 1, false);
        field(HttpConnectionManager.class, "connected").setBoolean(null, true);
        field(HttpConnectionManager.class, "failCount").setInt(manager, 0);
    }

    /** A keep-alive answer without qk-event closes its connection, so the next poll goes out. */
    @Test
    public void a_keepAliveWithoutAnEventHeaderKeepsPolling() throws Exception {
        final int[] polls = new int[1];
        // This context is added while the test runs; the handler counts polls on the server's
        // threads.
        server.createContext("/keepalive/index", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                polls[0]++;
                ex.getResponseHeaders().add("qk-result", "1");
                reply(ex, new byte[0]);
            }
        });
        KeepAlivePoller.getInstance().start("1");
        try {
            TestSupport.waitFor("a second keep-alive", new TestSupport.Condition() {
                public boolean holds() {
                    return polls[0] >= 2;
                }
            }, 8000);
        } finally {
            // Reset in finally, so the poller is stopped even when the wait times out.
            KeepAlivePoller.getInstance().reset();
        }
    }

    @Test
    public void b_packageDownloadsOnceThenComesFromRms() throws Exception {
        String url = host + "ksp/down/game1";
        ResourceLoader loader = new ResourceLoader(url);
        // The first load downloads the package; files are then read by name, with or without a
        // leading slash.
        assertTrue(loader.load(url));
        assertArrayEquals(mainChunk, TestSupport.readAll(loader.openStream("main.ks")));
        assertArrayEquals("logo-bytes".getBytes("UTF-8"), TestSupport.readAll(loader.openStream("/logo.png")));

        ResourceLoader again = new ResourceLoader(url);
        assertTrue(again.load(url));
        assertArrayEquals(mainChunk, TestSupport.readAll(again.openStream("main.ks")));
        // The second loader for the same URL finds the package without a new request, so the count
        // stays at 1.
        assertEquals(1, packageRequests);
    }

    @Test
    public void b_rmsSaveLetsOneCallerInAtATime() throws Exception {
        java.lang.reflect.Field field = RmsCache.class.getDeclaredField("lock");
        field.setAccessible(true);
        // The cache's private lock, read through reflection so the test can hold it.
        final Semaphore lock = (Semaphore) field.get(RmsCache.getInstance());
        final boolean[] in = new boolean[2];
        // The test takes the lock first, so both saver and holder must queue behind it.
        lock.acquire();
        Thread saver = new Thread() {
            public void run() {
                RmsCache.getInstance().save("test/lock", new byte[] {1}, "1");
            }
        };
        Thread holder = new Thread() {
            public void run() {
                lock.acquire();
                in[0] = true;
                TestSupport.pause(1500);
                lock.release();
            }
        };
        Thread prober = new Thread() {
            public void run() {
                lock.acquire();
                in[1] = true;
                lock.release();
            }
        };
        startWaiting(saver);
        startWaiting(holder);
        // Releasing lets one waiter in; if the saver goes first, the holder follows once the save
        // is done.
        lock.release();
        TestSupport.waitFor("the holder", new TestSupport.Condition() {
            public boolean holds() {
                return in[0];
            }
        }, 5000);
        prober.start();
        // 300 ms falls well inside the holder's 1500 ms hold, so a false in[1] shows that the
        // prober is still waiting.
        TestSupport.pause(300);
        assertFalse("a third caller got in while the lock was held", in[1]);
        saver.join();
        holder.join();
        prober.join();
        assertTrue(in[1]);
    }

    private static void startWaiting(final Thread t) {
        t.start();
        TestSupport.waitFor(t.getName() + " to wait for the lock", new TestSupport.Condition() {
            public boolean holds() {
                // A WAITING state is taken to mean the thread is parked in acquire, so the threads
                // queue in the order started.
                return t.getState() == Thread.State.WAITING;
            }
        }, 5000);
    }

    @Test
    public void c_resultCodeTwoGivesDecodedError() {
        String url = host + "ksp/down/denied";
        ResourceLoader loader = new ResourceLoader(url);
        // qk-result 2 makes load return false and keeps the server's decoded error text.
        assertFalse(loader.load(url));
        assertEquals("无权下载 (denied)", loader.getError());
    }

    @Test
    public void d_failedDownloadsReportFalse() {
        String missing = host + "ksp/down/missing";
        // No context serves this path, so the server answers 404 and load returns false.
        assertFalse(new ResourceLoader(missing).load(missing));

        String url = host + "ksp/down/wml";
        ResourceLoader loader = new ResourceLoader(url);
        assertFalse(loader.load(url));
        // The WML answers are retried, and load gives up after five requests.
        assertEquals(5, wmlRequests);
    }

    /**
     * Writes tag, length, content. The length takes one byte below 0x80; otherwise it is 0x82
     * followed by two big-endian bytes. For example the 300-byte blob becomes 04 82 01 2C and then
     * the data.
     */
    private static byte[] tlv(int tag, byte[]... parts) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            content.write(p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = content.size();
        if (n < 0x80) {
            out.write(n);
        } else {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n);
        }
        content.writeTo(out);
        return out.toByteArray();
    }

    private static byte[] utf(String s) throws Exception {
        // 0x0C is the BER tag for a UTF8String.
        return tlv(0x0C, s.getBytes("UTF-8"));
    }

    @Test
    public void berBodyDecodesListsRecordsAndPairs() throws Exception {
        byte[] blob = new byte[300];
        // A 0x30 list named "version" holds a 0x31 record of key/value pairs, a 0xA0 pair, and a
        // nested 0x30 list named "ksp"; the assertions check each of them.
        byte[] body = tlv(0x30, utf("version"),
                tlv(0x31, utf("url"), utf("ksp/down/x"), utf("n"), tlv(0x02, new byte[] {(byte) 0xFF, 0x10}),
                        utf("data"), tlv(0x04, blob)),
                tlv(0xA0, utf("qk-motd"), utf("你好")),
                tlv(0x30, utf("ksp")));
        BerDecoder decoder = new BerDecoder();
        assertTrue(decoder.parse(new ByteArrayInputStream(body)));
        assertEquals(1, decoder.size());
        assertEquals(1, decoder.getType(0));
        NamedList version = decoder.getChild(0);
        assertEquals("version", version.name);
        Hashtable record = (Hashtable) version.elementAt(0);
        assertEquals("ksp/down/x", record.get("url"));
        // The two bytes FF 10 read as a signed integer: 0xFF10 = 65296, minus 65536, gives -240.
        assertEquals(new Integer(-240), record.get("n"));
        assertEquals(300, ((byte[]) record.get("data")).length);
        Pair pair = (Pair) version.elementAt(1);
        assertEquals("qk-motd", pair.key);
        assertEquals("你好", pair.value);
        assertEquals("ksp", ((NamedList) version.elementAt(2)).name);
        assertEquals(version, decoder.getRoot().elementAt(0));

        // Dropping the last byte cuts the "ksp" string short, so parsing must fail.
        byte[] truncated = new byte[body.length - 1];
        System.arraycopy(body, 0, truncated, 0, truncated.length);
        assertFalse(new BerDecoder().parse(new ByteArrayInputStream(truncated)));
        // A length byte of 0x80 (the indefinite form) is refused.
        assertFalse(new BerDecoder().parse(new ByteArrayInputStream(new byte[] {0x0C, (byte) 0x80, 0, 0})));
        // A record whose key is an integer rather than a string is refused.
        assertFalse(new BerDecoder().parse(new ByteArrayInputStream(tlv(0x31, tlv(0x02, new byte[] {1}), utf("v")))));
    }

    @Test
    public void bundleReadsFloatAndDoubleArrays() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The entry count is 3. The type bytes in this stream read back as a float array (15) and
        // a double array (16), each with a short element count, and as a string (9).
        out.writeInt(3);
        out.writeUTF("f");
        out.writeByte(15);
        out.writeShort(2);
        out.writeFloat(1.5f);
        out.writeFloat(-2.25f);
        out.writeUTF("d");
        out.writeByte(16);
        out.writeShort(1);
        out.writeDouble(0.1);
        out.writeUTF("s");
        out.writeByte(9);
        out.writeUTF("after");
        PropertyBundle bundle = new PropertyBundle();
        bundle.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(new float[] {1.5f, -2.25f}, (float[]) bundle.getObject("f"), 0f);
        assertArrayEquals(new double[] {0.1}, (double[]) bundle.getObject("d"), 0d);
        assertEquals("after", bundle.getString("s"));
    }

    @Test
    public void cacheResetOfAnUnknownKeyDoesNothing() {
        // Resetting a key the cache has never held leaves it without an entry.
        ResourceCache.getInstance().resetEntry("no-such-task");
        assertNull(ResourceCache.getInstance().get("no-such-task"));
    }

    @Test
    public void lineReaderSplitsOnEveryLineEnd() throws Exception {
        // Covers \n, \r\n, an empty line, and a last line with no line end, which is followed by
        // null.
        LineReader reader = new LineReader(new ByteArrayInputStream("12\nkey=值\r\n\r\nlast".getBytes("UTF-8")));
        assertEquals("12", reader.readLine());
        assertEquals("key=值", reader.readLine());
        assertEquals("", reader.readLine());
        assertEquals("last", reader.readLine());
        assertNull(reader.readLine());
    }
}
