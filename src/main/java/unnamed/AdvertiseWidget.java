/*
 * Shows one advertisement line inside a box. The constructor stores the box, moves y down so a
 * small-font line sits centred in it, asks for a full-screen repaint and registers this object
 * with KeepAlivePoller for the "item/advertise" path. Each Hashtable in a received list becomes a
 * Subtitle wrapped to the box width, and item keeps the last one built.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class AdvertiseWidget implements MessageFilter {
	int x;
	int y;
	int width;
	int height;
	Subtitle item;
	
	public AdvertiseWidget(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// centre the text line vertically
		this.y += (height - Fonts.smallFont.getHeight()) >> 1;
		GameMidlet.controller.repaintRegion(0, 0, GameMidlet.controller.getScreenWidth(), GameMidlet.controller.getScreenHeight());
		KeepAlivePoller.setHandler("item/advertise", this);
	}
	
	public final boolean accept(String path, NamedList list) {
		Enumeration elements = list.elements();
		while (elements.hasMoreElements()) {
			Object object = elements.nextElement();
			// Entries that are not Hashtables are skipped. accept returns true even when the list
			// is empty.
			if (!(object instanceof Hashtable)) continue;
			parseItem((Hashtable)object);
		}
		return true;
	}

	public final void parseItem(Hashtable entry) {
		try {
			// A failure while building the Subtitle is swallowed, so item keeps its previous
			// value.
			item = new Subtitle(entry, width);
		} catch (Throwable t) {
		}
	}
	
}
