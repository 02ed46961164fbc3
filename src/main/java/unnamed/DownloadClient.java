/*
 * Runs one HTTP GET at a time over a single connection field and builds the server URLs it
 * fetches. download closes any earlier connection, opens a new one, copies the caller's request
 * headers onto it, reads the response code, and on success copies the response headers into the
 * caller's table. getHeader, getInputStream and getContentLength read from that open connection,
 * so they belong between a download call and close. The static URL builders join the
 * "Lannetra-Host-Url" property with a path.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;

public final class DownloadClient {

    static {
        Logger.getLogger("NetworkClient");
    }
    
    private HttpConnection httpConn;
    /**
     * Zero means no response code has been read since the last close.
     */
    private int resultCode = 0;


    public final String getHeader(final String key) {
        return httpConn.getHeaderField(key);
    }

    public final InputStream getInputStream() {
        return httpConn.openInputStream();
    }

    public final long getContentLength() {
        return httpConn.getLength();
    }

    public final void close() {
        if (httpConn != null) {
            try {
                httpConn.close();
            } catch (Exception ignored) {
            }
            httpConn = null;
        }
        // Reset so that a later download which fails before reading a response reports 0 rather
        // than an older code.
        resultCode = 0;
    }

    public static final String getKspIndexUrl() {
        final String hostUrl = GameMidlet.getProperty("Lannetra-Host-Url");
        String url;
        // The "qk-index" property replaces the default path when it is set.
        if ((url = GameMidlet.getProperty("qk-index")) == null) {
            url = "ksp/down/hall";
        }
        return NetworkUtils.joinPath(hostUrl, url);
    }

    public static final String getGameDownloadUrl() {
        final String hostUrl = GameMidlet.getProperty("Lannetra-Host-Url");
        return NetworkUtils.joinPath(hostUrl, "game/down");
    }

    public final int download(
            String url,
            final Hashtable requestHeaders,
            final Hashtable responseHeaders,
            final boolean subtitlesEnabled,
            final boolean soundEnabled) {
        // Drops any previous connection and zeroes resultCode before the new request.
        close();
        try {
            httpConn = UrlOpener.open(url, Connector.READ_WRITE, true);
            if (url.indexOf("ksp/down") >= 0 && GameMidlet.getProperty("qk-downloaded-ksp") != null) {
                "true".equals(GameMidlet.getProperty("qk-downloaded-ksp"));
            }
            this.httpConn.setRequestMethod("GET");
            NetworkUtils.putEntries(this.httpConn, requestHeaders);
            this.httpConn.setRequestProperty("content-type", "application/octet-stream");
            resultCode = this.httpConn.getResponseCode();
            if (this.httpConn.isOk()) {
                // Response headers are copied only for a successful status; on any other code the
                // caller's table is left as it was.
                NetworkUtils.collectEntries(this.httpConn, responseHeaders, true);
            }
        } catch (Exception e) {
        }
        // Any exception while opening or requesting is swallowed, so the result is the code read
        // before the failure, or 0 if the failure came first.
        return resultCode;
    }
}
