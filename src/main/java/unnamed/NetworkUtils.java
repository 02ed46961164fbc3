/*
 * Static helpers used around HTTP requests. They join URLs, read a response body into a byte array
 * with optional progress reporting, and persist a one-byte network mode through RmsCache. They
 * also copy headers between a Hashtable and an HttpConnection. The helpers share no state: the
 * net-mode pair reads and writes the same record key, and loadNetMode falls back to the connection
 * manager's current state when nothing was saved.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * HTTP工具类，提供路径拼接、数据读取、网络模式保存和头字段处理功能
 */
public final class NetworkUtils {

    static {
        Logger.getLogger("HttpUtils");
    }

    /**
     * Puts one slash at the join point in the common cases: 'a/'+'/b', 'a'+'./b' and 'a'+'b' all
     * give 'a/b', while 'a/'+'./b' reaches the last branch and gives 'a/./b'.
     */
    public static String joinPath(String baseUrl, String path) {
        if (baseUrl.endsWith("/") && path.startsWith("/")) {
            return baseUrl.concat(path.substring(1));
        } else if (!baseUrl.endsWith("/") && !path.startsWith("/")) {
            if (path.startsWith("./")) {
                return baseUrl.concat(path.substring(1));
            } else {
                return baseUrl.concat("/").concat(path);
            }
        } else {
            return baseUrl.concat(path);
        }
    }

    public static byte[] readFully(InputStream is, int contentLength, ScriptActivity activity) throws IOException {
        byte[] buffer = new byte[1024];
        int readed = 0;
        int total = 0;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // With a known length, reads never ask for more than remains: 2500 bytes arrive in chunks
        // of at most 1024, 1024 and then 452, and an early end of stream stops with fewer bytes.
        if (contentLength > 0) {
            while (total < contentLength) {
                if (contentLength - total > buffer.length) {
                    readed = is.read(buffer, 0, buffer.length);
                } else {
                    readed = is.read(buffer, 0, contentLength - total);
                }
                if (readed > 0) {
                    output.write(buffer, 0, readed);
                    total += readed;
                    if (activity != null) {
                        // Progress is added onto the activity's existing value, so an activity
                        // shared across calls keeps accumulating.
                        activity.setProgress(activity.getProgress() + readed);
                    }
                } else if (readed < 0) {
                    // 数据流提前结束
                    break;
                }
            }
        } else {
            // Without a length, reading continues until read returns zero or less.
            do {
                readed = is.read(buffer, 0, buffer.length);
                if (readed > 0) {
                    output.write(buffer, 0, readed);
                    if (activity != null) {
                        activity.setProgress(activity.getProgress() + readed);
                    }
                }
            } while (readed > 0);
        }
        return output.toByteArray();
    }

    public static void saveNetMode() throws IOException {
        byte netMode = HttpConnectionManager.getInstance().getState();
        if (HttpConnectionManager.getInstance().isConnected()) {
            // When connected, bits 0x64 are ORed into the stored byte, so the saved value can
            // differ from getState alone.
            netMode |= 0x64;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        output.writeByte(netMode);
        byte[] data = buffer.toByteArray();
        RmsCache.getInstance().save("qk/netmode", data, "1");
    }

    public static byte loadNetMode() throws IOException {
        if (RmsCache.getInstance().exists("qk/netmode")) {
            byte[] data = RmsCache.getInstance().load("qk/netmode");
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buffer);
            // Reads back the single byte written by saveNetMode.
            return input.readByte();
        } else {
            return HttpConnectionManager.getInstance().getState();
        }
    }

    public static void putEntries(HttpConnection conn, Hashtable fields) {
        if (fields != null && !fields.isEmpty()) {
            Enumeration keys = fields.keys();
            String key;
            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                // Values must be Strings, because the cast throws ClassCastException otherwise.
                conn.setRequestProperty(key, (String) fields.get(key));
            }
        }
    }

    public static void collectEntries(HttpConnection conn, Hashtable fields, boolean saveFields) {
        if (fields != null) {
            String key;
            Vector keys = new Vector();
            int i = 0;
            // Probes header indices 0 to 1023, skipping blank keys and any exception, since the
            // loop has no other stop condition.
            while (i < 1024) {
                try {
                    key = conn.getHeaderFieldKey(i);
                    if (key != null && key.trim().length() != 0) {
                        keys.addElement(key);
                    }
                } catch (Exception e) {}
                i++;
            }
            String value;
            Enumeration keysEnum = keys.elements();
            while (keysEnum.hasMoreElements()) {
                key = (String) keysEnum.nextElement();
                // Each key is looked up by name, so a name seen at several indices is put again
                // with the same lookup result.
                value = conn.getHeaderField(key);
                fields.put(key, value);
                if (saveFields) {
                    // When saveFields is set, each header is also mirrored into GameMidlet's
                    // properties.
                    GameMidlet.putProperty(key, value);
                }
            }
        }
    }

}
