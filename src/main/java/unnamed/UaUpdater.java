/*
 * Downloads data from the URL in the "qk-tpuaurl" property and stores it in the record cache under
 * "qk/tpua", replacing any earlier copy. Nothing is stored when the property is blank, the request
 * throws, or no positive length is reported.
 */
package unnamed;

import javax.microedition.io.Connector;

public final class UaUpdater {
	static {
		Logger.getLogger("UaUtil");
	}

	public static void updateFromServer() {
		String uaUrl = GameMidlet.getProperty("qk-tpuaurl");
		if (uaUrl == null || uaUrl.trim().length() == 0) {
			return;
		}
		
		HttpConnection conn = null;
		byte[] rawData = null;
		try {
			conn = UrlOpener.open(
					uaUrl, Connector.READ_WRITE, true);
			
			conn.setRequestMethod("GET");
			conn.setRequestProperty("content-type", "application/octet-stream");
			conn.setFollowRedirects(false);
			int responseCode = conn.getResponseCode();
			if (responseCode != 0) {
				switch (responseCode) {
				// Code 1 is read the same way as HTTP 200. The body is read only when the server
				// reports a positive length.
				case 1:
				case javax.microedition.io.HttpConnection.HTTP_OK:
					long length = conn.getLength();
					if (length > 0) {
						rawData = NetworkUtils.readFully(conn.openInputStream(), (int) length, null);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception conne) {
				}
			}
		}
		if (rawData != null) {
			try {
				RmsCache.getInstance().remove("qk/tpua");
				RmsCache.getInstance().save("qk/tpua", rawData, "1");
			} catch (Exception e) {
			}
		}
	}
}
