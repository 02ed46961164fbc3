/*
 * Opens HTTP connections through the shared HttpConnectionManager. The one-argument form asks for
 * read-write mode with timeouts.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;

public final class UrlOpener {

	private UrlOpener() {
		// Utility class.
	}
	
	public static HttpConnection open(String url) throws IOException {
		
		// Defaults are read-write mode with timeout exceptions enabled.
		return open(url, Connector.READ_WRITE, true);
		
	}
	
	public static HttpConnection open(String url, int mode, boolean timeout) throws IOException {
		
		// Any other scheme, https included, returns null rather than throwing.
		if (url.startsWith("http://")) {
			
			return HttpConnectionManager.getInstance().open(url, mode, timeout);
			
		}
		
		return null;
		
	}
	
}
