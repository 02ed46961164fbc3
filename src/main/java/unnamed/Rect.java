/*
 * Extends Position with a width and height, giving bounds that can be set together and tested for
 * containing a point.
 */
package unnamed;

/**
 * Represents a rectangle.
 */
public class Rect extends Position {

    public int width;
    public int height;

    public Rect(){
        // The default is an empty rectangle at the origin.
        this(0, 0, 0, 0);
    }

    public Rect(int left, int top, int width, int height){
        super(left, top);
        setSize(width, height);
    }

    public final void setSize(int width, int height){
        this.width = width;
        this.height = height;
    }

    public final void setBounds(int left, int top, int width, int height){
        setLocation(left, top);
        setSize(width, height);
    }

    public int getMeasuredWidth() {
        return width;
    }

    public int getMeasuredHeight() {
        return height;
    }

    /**
     * All four edges are inclusive, so a rect at 0,0 with width 10 contains x=10 as well as x=0;
     * containsPoint makes the same test.
     */
    public boolean contains(int  x, int  y) {
        if (x >= this.x && y >= this.y && x <= this.x + width && y <= this.y + height) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same inclusive test to raw bounds, for callers that have no Rect.
     */
    public static boolean containsIn(int x, int y, int left, int top, int width, int height) {
        if (x >= left && x <= (left + width) && y >= top && y <= (top + height)) {
            return true;
        }
        return false;
    }

    public final boolean containsPoint(int x, int y)
    {
        if (x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height)
            return true;
        else
            return false;
    }

    public String toString() {
        return new StringBuffer(getClass().getName()).append(" [x=").append(x).append(",y=")
            .append(y).append(",width=").append(width).append(",height=").append(height).append("]").toString();
    }
}
