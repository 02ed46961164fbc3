/*
 * Holds one timed subtitle built from an event table: its text wrapped to a pixel width in the
 * small font, its color, and a display time for each line.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class Subtitle {
   
    Vector lines;
    int color;
    int lineDuration;
    long elapsed;

    private int width;

    public Subtitle(final Hashtable event, final int width) {
        this.width = width;
        final String textVal = NamedList.getString(event, "txt");
        this.color = NamedList.getInt(event, "color");
        final int durVal = NamedList.getInt(event, "time");
        // total time in seconds, shared evenly in milliseconds across the wrapped lines
        this.lines = StringUtils.wrap(textVal, Fonts.smallFont, this.width, 0);
        // For example, time 3 over 2 lines gives 1500 ms a line.
        this.lineDuration = (1000 * durVal) / this.lines.size();
    }
}
