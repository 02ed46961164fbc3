package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;

/**
 * One request through HttpConnectionManager, wrapping a real MIDP HttpConnection. The request is
 * sent on the first access to the response; its body is buffered so that a retry can resend it.
 */
public class HttpConnection {
    /** Current target, rewritten by the proxy route. */
    String url;
    /** The direct url: the one given to the constructor, or the last redirect target. */
    String directUrl;
    boolean proxied;
    /** Request headers. */
    Hashtable headers = new Hashtable();
    javax.microedition.io.HttpConnection connection;
    String requestMethod = "GET";

    private int mode;
    private boolean timeout;
    private HttpConnectionManager manager;
    private ByteArrayOutputStream body;
    private DataOutputStream bodyStream;
    private InputStream input;
    private StartupState filter;
    private boolean sent, responded, failed, closed, persistent;
    private boolean followRedirects = true;
    private int status;

    public HttpConnection(String url, int mode, boolean timeout) {
        this.url = this.directUrl = url;
        this.mode = mode;
        this.timeout = timeout;
    }

    public final String getUrl() {
        return url;
    }

    public final int getMode() {
        return mode;
    }

    public final boolean isTimeoutEnabled() {
        return timeout;
    }

    /**
     * Runs before the real connection is opened: points the url at the proxy or not, adds the
     * session id once logged in, steps the start-up logo sprite when there is one.
     */
    public void prepare() throws IOException {
        rewriteForProxy(proxied);
        String session = GameMidlet.getProperty("qk-sessionid");
        if (session != null) {
            headers.put("qk-sessionid", session);
        }
        if (filter != null && StartupState.getCarousel(filter) != null) {
            filter.nextItem();
        }
    }

    public void setConnection(Connection c, HttpConnectionManager m) throws IOException {
        connection = (javax.microedition.io.HttpConnection) c;
        manager = m;
        for (Enumeration e = headers.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            connection.setRequestProperty(key, (String) headers.get(key));
        }
    }

    public void rewriteForProxy(boolean enable) {
        url = directUrl;
        proxied = enable;
    }

    public final void setRequestMethod(String method) {
        requestMethod = method;
    }

    /** A null value is ignored. */
    public final void setRequestProperty(String key, String value) {
        if (key != null && value != null) {
            headers.put(key, value);
        }
    }

    public final void removeHeader(String key) {
        headers.remove(key);
    }

    public final void setFollowRedirects(boolean follow) {
        followRedirects = follow;
    }

    public final void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public final void setFilter(StartupState filter) {
        this.filter = filter;
    }

    /** The body is kept in memory and sent with the request. */
    public final DataOutputStream openOutputStream() {
        if (bodyStream == null) {
            body = new ByteArrayOutputStream();
            bodyStream = new DataOutputStream(body);
        }
        return bodyStream;
    }

    /**
     * Sends the request if not yet sent. Returns 1 when the response carries qk-result, else the
     * HTTP status (0 without a response). A failure lets the manager flip the net mode, which calls
     * this again to retry.
     */
    public synchronized int getStatus() {
        if (!sent && !closed) {
            sent = true;
            failed = false;
            HttpConnectionManager m = manager != null ? manager : HttpConnectionManager.getInstance();
            try {
                m.connect(this);
                send(m);
                m.onConnected(this);
            } catch (Exception e) {
                failed = true;
                responded = false;
                closeConnection();
                if (filter != null && StartupState.getCarousel(filter) != null) {
                    filter.previousItem();
                }
                sent = false;
                m.onFinished(this);
                sent = true;
            }
        }
        if (!responded) {
            return 0;
        }
        return header("qk-result") != null ? 1 : status;
    }

    private String header(String name) {
        try {
            return connection != null ? connection.getHeaderField(name) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void send(HttpConnectionManager m) throws IOException {
        for (int redirects = 0; ; redirects++) {
            if (body != null && body.size() > 0) {
                OutputStream os = connection.openOutputStream();
                os.write(body.toByteArray());
                os.close();
            }
            status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (!followRedirects || status < 300 || status > 399 || location == null || redirects >= 5) {
                break;
            }
            closeConnection();
            directUrl = location;
            m.connect(this);
        }
        responded = true;
    }

    private void closeConnection() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }
        input = null;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        connection = null;
    }

    /**
     * The qk-result header as an int (Integer.MIN_VALUE when not a number), else the HTTP status,
     * 0 without a response.
     */
    public final int getResponseCode() {
        getStatus();
        if (!responded) {
            return 0;
        }
        String result = header("qk-result");
        if (result == null) {
            return status;
        }
        try {
            return Integer.parseInt(result.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    public final boolean isOk() {
        int code = getResponseCode();
        return code == 1 || code == javax.microedition.io.HttpConnection.HTTP_OK;
    }

    public final boolean isFailed() {
        return failed;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final String getHeaderField(String name) {
        getStatus();
        return header(name);
    }

    public final String getHeaderFieldKey(int n) {
        getStatus();
        try {
            return connection != null ? connection.getHeaderFieldKey(n) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public final int getHeaderFieldInt(String name, int def) throws IOException {
        getStatus();
        return connection != null ? connection.getHeaderFieldInt(name, def) : def;
    }

    public final String getResponseMessage() throws IOException {
        getStatus();
        return connection != null ? connection.getResponseMessage() : null;
    }

    public final long getLength() {
        getStatus();
        return connection != null ? connection.getLength() : -1;
    }

    /** The response body, or null on failure. */
    public final InputStream openInputStream() {
        getStatus();
        if (input == null && connection != null) {
            try {
                input = connection.openInputStream();
            } catch (IOException e) {
                return null;
            }
        }
        return input;
    }

    public void close() {
        if (!closed) {
            closed = true;
            closeConnection();
            HttpConnectionManager.getInstance().release(this);
        }
    }
}
