package unnamed;

import java.io.IOException;

public final class UrlOpener {

	private UrlOpener() {
		// Utility class.
	}
	
	public static HttpConnection open(String url) throws IOException {
		
		// Defaults are a delay of 3 and automatic connection.
		return open(url, 3, true);
		
	}
	
	public static HttpConnection open(String url, int delay, boolean autoConnect) throws IOException {
		
		if (url.startsWith("http://")) {
			
			return HttpConnectionManager.getInstance().open(url, delay, autoConnect);
			
		}
		
		return null;
		
	}
	
}
