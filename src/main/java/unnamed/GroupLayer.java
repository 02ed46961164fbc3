/*
 * Hosts a ScrollablePanel inside a NativeWindow and passes painting, key events and pointer events
 * to it after the base window has had its turn. Painting and key handling lock on engine, so the
 * panel is never drawn and changed at the same time. releaseResources empties the cache, frees the
 * panel and cuts each ActionBinding's references.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

final class GroupLayer extends NativeWindow implements Painter {

    ScrollablePanel panel;
    Hashtable cache;
    Hashtable bindings;

    protected GroupLayer(ScriptContext context, WidgetManager manager, int width, int height, int mode) {
        super(context, manager, width, height);
        // Centres the panel in the manager's area: a 240-wide manager and a 200-wide window give x
        // = (240 - 200) >> 1 = 20.
        this.panel = new ScrollablePanel((manager.width - width) >> 1, (manager.height - height) >> 1, width, height, mode);
        this.cache = new Hashtable();
    }

    protected GroupLayer(ScriptContext context, WidgetManager manager, int x, int y, int width, int height, int mode) {
        super(context, manager, x, y, width, height);
        this.panel = new ScrollablePanel(x, y, width, height, mode);
        this.cache = new Hashtable();
    }

    public final void paint(Graphics g) {
        super.paint(g);

        if (this.handled) {
            return;
        }

        synchronized (engine) {
            panel.paintContents(g);
        }
    }

    public final boolean test(Point keyEvent) {
        synchronized (engine) {
            // The base window gets the key first, and the panel sees it only when the base did not
            // consume it.
            if (super.consumeKey(keyEvent)) {
                return true;
            } else {
                return panel.handleKey(keyEvent);
            }
        }
    }

    public final void releaseResources() {
        cache.clear();
        panel.releaseResources();
        if (bindings != null) {
            for (Enumeration e = bindings.keys(); e.hasMoreElements();) {
                ActionBinding ab = (ActionBinding) e.nextElement();
                ab.owner = null;
                ab.engine = null;
                ab.model = null;
                ab.args = null;
                ab.bindings = null;
            }
            bindings.clear();
        }
    }

    public final void attachScrollbar(int direction) {
        this.panel.attachScrollbar(direction);
    }

    public final boolean handlePointer(Marker pointEvent) {
        Position pos = panel.getPosition();
        int px = pos.x, py = pos.y;

        // The panel takes this window's screen position only while it handles the pointer, and the
        // finally block restores the old origin even if handling throws.
        panel.setOrigin(this.getX2(), this.getY2());
        try {
            return this.panel.handlePointer(pointEvent);
        } finally {
            panel.setOrigin(px, py);
        }
    }
}
