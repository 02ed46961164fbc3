/*
 * Stand-in for the platform server (login, registration, guest accounts, SMS number, keep-alive with push
 * events, package downloads) and the package maker. It computes every answer from its root folder and the
 * request.
 *
 *   java stubs/PlatformServer.java --port 8765 --root stubs/site     serve on 127.0.0.1
 *   java stubs/PlatformServer.java --pack <folder> <out.ksp>          make a package from a folder
 *
 * Root folder: "accounts" (name:password[:prepay] lines), "settings" (key=value: smsnumber, sendtime,
 * expiredate, upgrade, upgradeurl, upgradeinfo, tpua; prepay=<value> asks every account to prepay, sent as
 * qk-prepay: <value>: 1 runs the prepay package in the foreground, a value starting with 0 in the background;
 * an account's :prepay sends 1), "events" (one push event a line, see eventList), package folders (a GET of a
 * folder path builds its package), any other file (served raw).
 * Every request is logged to <root>/requests.log, every tpua body received to <root>/tpua.received.
 * It speaks plain HTTP/1.0 over a socket, since the client matches some reply header names in lower case
 * exactly as sent (com.sun.net.httpserver would capitalize them).
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PlatformServer {
    private final File root;
    private final Map<String, Integer> eventsSent = new HashMap<>();
    private int sessions;

    PlatformServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("--pack")) {
            Files.write(new File(args[2]).toPath(), pack(new File(args[1])));
            return;
        }
        int port = 8765;
        File root = new File("stubs/site");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--root")) {
                root = new File(args[i + 1]);
            }
        }
        PlatformServer server = new PlatformServer(root);
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("PlatformServer on 127.0.0.1:" + port + " root " + root);
        while (true) {
            Socket s = listener.accept();
            new Thread(() -> server.serve(s)).start();
        }
    }

    /** One request a connection: request line, headers, a body of Content-Length bytes; the reply closes it. */
    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line; !(line = readLine(in)).isEmpty();) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
            in.readFully(body);
            handle(new Exchange(request[0], request[1], headers, body), socket.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    static final class Exchange {
        final String method;
        final String path;
        final Map<String, String> headers;
        final byte[] body;

        Exchange(String method, String uri, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = uri.replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("[?#].*", "").replaceAll("^/+|/+$", "");
            this.headers = headers;
            this.body = body;
        }
    }

    private synchronized void handle(Exchange ex, OutputStream os) throws IOException {
        byte[] body = ex.body;
        String path = ex.path;
        Map<String, String> out = new LinkedHashMap<>();
        byte[] reply = new byte[0];
        int status = 200;
        String note = "";
        try {
            if (path.equals("login/index") || path.equals("login/index/reg")) {
                reply = login(ex, body, path.endsWith("reg"), out);
                note = "name=" + out.getOrDefault("qk-name", header(ex, "qk-name")) + " netmode=" + header(ex, "qk-netmode");
            } else if (path.equals("down/smsnumber")) {
                out.put("qk-result", "1");
                out.put("qk-smsnumber", settings().getProperty("smsnumber", "10001"));
            } else if (path.equals("keepalive/index")) {
                reply = keepAlive(ex, out);
                note = "events=" + out.get("qk-event");
            } else {
                File f = new File(root, path);
                if (!path.isEmpty() && f.isDirectory()) {
                    reply = pack(f);
                    out.put("qk-result", "1");
                    out.put("qk-version", String.valueOf(version(f)));
                } else if (f.isFile()) {
                    reply = Files.readAllBytes(f.toPath());
                    out.put("qk-result", "1");
                } else {
                    fail(out, "No such file: " + path);
                }
            }
        } catch (Exception e) {
            status = 500;
            fail(out, e.toString());
        }
        log(ex.method + " /" + path + " -> " + out.get("qk-result") + " " + note);
        StringBuilder head = new StringBuilder("HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
        for (Map.Entry<String, String> h : out.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("Content-Type: application/octet-stream\r\nContent-Length: ").append(reply.length)
                .append("\r\nConnection: close\r\n\r\n");
        os.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        os.write(reply);
        os.flush();
    }

    private byte[] login(Exchange ex, byte[] body, boolean register, Map<String, String> out) throws IOException {
        Map<String, String[]> accounts = accounts();
        String name = header(ex, "qk-name");
        String pwd = header(ex, "qk-pwd");
        if ("1".equals(header(ex, "qk-guest"))) {
            name = "guest" + (accounts.size() + 1);
            CRC32 crc = new CRC32();
            crc.update((name + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
            pwd = Long.toString(crc.getValue(), 36);
            appendLine("accounts", name + ":" + pwd);
            out.put("qk-name", name);
            out.put("qk-pwd", pwd);
        } else if (register) {
            if (name == null || accounts.containsKey(name)) {
                return fail(out, "The account " + name + " is already taken");
            }
            appendLine("accounts", name + ":" + pwd);
        } else if (!accounts.containsKey(name)) {
            return fail(out, "The account " + name + " does not exist");
        } else if (!accounts.get(name)[1].equals(pwd)) {
            return fail(out, "Wrong password for " + name);
        }
        String[] account = accounts().get(name);
        Properties s = settings();
        out.put("qk-result", "1");
        out.put("qk-sessionid", name + "-" + (++sessions));
        out.put("qk-sendtime", s.getProperty("sendtime", "30"));
        out.put("qk-smsnumber", s.getProperty("smsnumber", "10001"));
        out.put("qk-expiredate", s.getProperty("expiredate", "2099-12-31"));
        out.put("qk-upgrade", s.getProperty("upgrade", "0"));
        if (s.getProperty("upgradeurl") != null) {
            out.put("qk-upgradeurl", s.getProperty("upgradeurl"));
            out.put("qk-upgradeinfo", encode(s.getProperty("upgradeinfo", "")));
        }
        String tpua = s.getProperty("tpua");
        if (tpua != null && new File(root, tpua).isFile()) {
            out.put("qk-tpuaurl", encode("http://" + header(ex, "Host") + "/" + tpua));
        }
        String prepay = account.length > 2 && account[2].equals("prepay") ? "1" : s.getProperty("prepay");
        if (prepay != null) {
            out.put("qk-prepay", prepay);
        }
        return ber(changedVersions(body));
    }

    /** The client's body: int n, n x (UTF key, byte 3, int version), then maybe (UTF "qk-tpua", byte 10, int len, bytes). */
    private List<Object> changedVersions(byte[] body) throws IOException {
        List<Object> changed = new ArrayList<>();
        if (body.length == 0) {
            return changed;
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            in.readByte();
            int clientVersion = in.readInt();
            File folder = packageFolder(key);
            if (folder != null && version(folder) != clientVersion) {
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("url", root.toPath().relativize(folder.toPath()).toString().replace(File.separatorChar, '/'));
                changed.add(record);
            }
        }
        if (in.available() > 0 && in.readUTF().equals("qk-tpua")) {
            in.readByte();
            byte[] ua = new byte[in.readInt()];
            in.readFully(ua);
            Files.write(new File(root, "tpua.received").toPath(), ua);
        }
        if (changed.isEmpty()) {
            return changed;
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("ksp", new Named("ksp", changed));
        return Arrays.asList(new Named("version", Arrays.asList(record)));
    }

    /** A cache key such as "ksp_down_hall" back to the package folder it names, or null. */
    private File packageFolder(String key) {
        File found = null;
        File[] files = root.listFiles();
        List<File> todo = new ArrayList<>(files == null ? new ArrayList<>() : Arrays.asList(files));
        while (!todo.isEmpty()) {
            File f = todo.remove(0);
            if (f.isDirectory()) {
                String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
                if (rel.replace('/', '_').replace('.', '_').equals(key)) {
                    found = f;
                }
                todo.addAll(Arrays.asList(f.listFiles()));
            }
        }
        return found;
    }

    private byte[] keepAlive(Exchange ex, Map<String, String> out) throws IOException {
        String session = String.valueOf(header(ex, "qk-sessionid"));
        List<String> lines = lines("events");
        int from = eventsSent.getOrDefault(session, 0);
        String last = header(ex, "qk-lasteventid");
        if (last != null && last.matches("\\d+")) {
            from = Math.max(from, Integer.parseInt(last));
        }
        List<Object> events = new ArrayList<>();
        for (int i = from; i < lines.size(); i++) {
            events.add(eventList(lines.get(i)));
        }
        eventsSent.put(session, lines.size());
        out.put("qk-result", "1");
        out.put("qk-lasteventid", String.valueOf(Math.max(from, lines.size())));
        out.put("qk-event", String.valueOf(events.size()));
        return ber(events);
    }

    /**
     * An event line "LIST key=value ..." is a list LIST holding one record; "LIST NAME key=value ..." is a list
     * LIST holding a record whose key NAME maps to a list NAME holding the record (e.g. "item advertise txt=Hi").
     */
    private static Named eventList(String line) {
        String[] words = line.trim().split("\\s+");
        Map<String, Object> record = new LinkedHashMap<>();
        int first = words.length > 1 && words[1].indexOf('=') < 0 ? 2 : 1;
        for (int i = first; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            record.put(words[i].substring(0, eq), words[i].substring(eq + 1).replace('_', ' '));
        }
        if (first == 2) {
            Map<String, Object> outer = new LinkedHashMap<>();
            outer.put(words[1], new Named(words[1], Arrays.asList(record)));
            record = outer;
        }
        return new Named(words[0], Arrays.asList(record));
    }

    private byte[] fail(Map<String, String> out, String message) {
        out.put("qk-result", "2");
        out.put("qk-error", encode(message));
        return new byte[0];
    }

    /** The package format: u2 keyLength | key | int n | n bytes of a one-entry ZIP XOR-ed with the key. */
    static byte[] pack(File folder) throws IOException {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(index);
        List<byte[]> contents = new ArrayList<>();
        d.writeUTF(folder.getName());
        d.writeInt(files.length);
        for (File f : files) {
            String name = f.getName();
            byte[] bytes;
            if (name.endsWith(".lua")) {
                name = name.substring(0, name.length() - 4) + ".ks";
                bytes = luac(f);
            } else {
                bytes = Files.readAllBytes(f.toPath());
            }
            d.writeUTF(name);
            d.writeInt(bytes.length);
            contents.add(bytes);
        }
        for (byte[] b : contents) {
            d.write(b);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(zip);
        z.putNextEntry(new ZipEntry("index"));
        z.write(index.toByteArray());
        z.closeEntry();
        z.close();
        byte[] payload = zip.toByteArray();
        byte[] key = folder.getName().getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < payload.length; i++) {
            payload[i] ^= key[i % key.length];
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(all);
        o.writeShort(key.length);
        o.write(key);
        o.writeInt(payload.length);
        o.write(payload);
        return all.toByteArray();
    }

    private static byte[] luac(File source) throws IOException {
        File out = File.createTempFile("pack", ".ks");
        try {
            Process p = new ProcessBuilder("luac5.1", "-o", out.getPath(), source.getPath()).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("luac5.1 failed on " + source);
            }
            return Files.readAllBytes(out.toPath());
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            out.delete();
        }
    }

    /** A number that changes when the folder's files change. */
    static int version(File folder) throws IOException {
        CRC32 crc = new CRC32();
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        for (File f : files) {
            crc.update(f.getName().getBytes(StandardCharsets.UTF_8));
            crc.update(Files.readAllBytes(f.toPath()));
        }
        return (int) (crc.getValue() & 0x7fffffff);
    }

    /** A named list: BER 0x30 with a UTF8String name, then its elements. */
    static final class Named {
        final String name;
        final List<?> items;

        Named(String name, List<?> items) {
            this.name = name;
            this.items = items;
        }
    }

    static byte[] ber(List<?> elements) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Object e : elements) {
            o.write(ber(e));
        }
        return o.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static byte[] ber(Object v) throws IOException {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        int tag;
        if (v instanceof String) {
            tag = 0x0C;
            c.write(((String) v).getBytes(StandardCharsets.UTF_8));
        } else if (v instanceof Named) {
            tag = 0x30;
            c.write(ber(((Named) v).name));
            c.write(ber(((Named) v).items));
        } else {
            tag = 0x31;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                c.write(ber(e.getKey()));
                c.write(ber(e.getValue()));
            }
        }
        byte[] content = c.toByteArray();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        int n = content.length;
        if (n < 0x80) {
            o.write(n);
        } else {
            o.write(0x84);
            new DataOutputStream(o).writeInt(n);
        }
        o.write(content);
        return o.toByteArray();
    }

    private Map<String, String[]> accounts() throws IOException {
        Map<String, String[]> m = new LinkedHashMap<>();
        for (String line : lines("accounts")) {
            String[] f = line.trim().split(":");
            if (f.length >= 2) {
                m.put(f[0], f);
            }
        }
        return m;
    }

    private Properties settings() throws IOException {
        Properties p = new Properties();
        File f = new File(root, "settings");
        if (f.isFile()) {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                p.load(in);
            }
        }
        return p;
    }

    private List<String> lines(String file) throws IOException {
        File f = new File(root, file);
        List<String> out = new ArrayList<>();
        if (f.isFile()) {
            for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!l.trim().isEmpty()) {
                    out.add(l);
                }
            }
        }
        return out;
    }

    private void appendLine(String file, String line) throws IOException {
        Files.write(new File(root, file).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void log(String line) throws IOException {
        System.out.println("[server] " + line);
        appendLine("requests.log", line);
    }

    private static String header(Exchange ex, String name) {
        return ex.headers.get(name);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
