package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Listens for "item/cache" events and drops from the cache the packages whose url the event's
 * records name.
 */
public final class CacheFileHandler implements MessageFilter {

	public CacheFileHandler() {
		KeepAlivePoller.setHandler("item/cache", this);
	}

	public final boolean accept(String path, NamedList list) {
		Enumeration elements = list.elements();
		while (elements.hasMoreElements()) {
			Object object = elements.nextElement();
			if (!(object instanceof Hashtable)) continue;
			String url = (String) ((Hashtable) object).get("url");
			if (url != null) {
				RmsCache.getInstance().removeAll(url);
			}
		}
		return true;
	}
}
