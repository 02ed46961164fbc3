package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something that paints itself on a Graphics.
 */
public interface Painter {
    void paint(Graphics g);
}
