/*
 * Sets up an HTTP connection to go through a gateway named by the Enable-HttpProxy application
 * property. When enabled, the url's host is swapped for that gateway and the real host travels in
 * the X-Online-Host header; when disabled, the connection reverts to directUrl. The constructor
 * flags the connection as proxied, and rewriteForProxy runs the parent's rewrite before its own
 * changes.
 */
package unnamed;

public final class ProxyRoute extends HttpConnection {

    private static final Logger log = Logger.getLogger("CNProxy");
    private static final String proxyHost = GameMidlet.instance.getAppProperty("Enable-HttpProxy");

    public ProxyRoute(final String url, final int mode, final boolean timeout) {
        super(url, mode, timeout);
        proxied = true;
    }

    /**
     * Disabling points the url at directUrl and drops the X-Online-Host header; enabling moves the
     * host into that header and sends the request to the Enable-HttpProxy host.
     */
    public final void rewriteForProxy(boolean enable) {
        super.rewriteForProxy(enable);
        if (!enable) {
            // A url that already begins with directUrl is kept, so its path and query survive.
            if (url != null && url.startsWith(directUrl)) {
                //don't change anything
            } else {
                url = directUrl;
            }

            removeHeader("X-Online-Host");

        } else {
            String original = url;
            int hostStart = original.indexOf("://");
            // A url with no scheme is treated as http.
            if (hostStart == -1) {
                original = "http://" + original;
                hostStart = original.indexOf("://");
            }

            // Only http urls are redirected; any other url is left as it is.
            if (original.startsWith("http://")) {
                int hostEnd = original.indexOf("/", hostStart + 3);
                if (hostEnd == -1) {
                    hostEnd = original.length();
                }
                String newUrl = proxyHost != null ? "http://" + proxyHost + original.substring(hostEnd) : original;
                url = newUrl;

                // the X-Online-Host header carries the host of the original url
                hostStart = original.indexOf("://");
                if (hostStart == -1) {
                    // The problem is only logged, and processing continues.
                    log.error("Please provide absolute url, error == " + original);
                }

                hostEnd = original.indexOf("/", hostStart + 3);
                if (hostEnd == -1) {
                    hostEnd = original.length();
                }

                // Takes the text between the first "://" and the next slash, then adds port 80
                // when none is given: site.test becomes site.test:80, while site.test:8080 is
                // kept.
                String host = (original.indexOf(':') != -1 ? original.substring(original.indexOf(':') + 3, hostEnd) : original);
                if (host.indexOf(":") == -1) {
                    host = host + ":80";
                }
                setRequestProperty("X-Online-Host", host);
            }
        }


    }

}
