package unnamed;

/**
 * A coordinate with a kind tag; isKindZero and isKindOne compare the tag with 0 and 1.
 */
public class Point {

    public int x;
    public int y;
    public byte kind;

    public Point(int x, int y, byte kind)
    {
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    protected Point()
    {
    }

    public final boolean isKindZero()
    {
        if(kind == 0)
            return true;
        else
            return false;
    }

    public final boolean isKindOne()
    {
        if(kind == 1)
            return true;
        else
            return false;
    }

    /**
     * point must not be null.
     */
    public final void copyTo(Point point)
    {
        point.y = y;
        point.x = x;
        point.kind = kind;
    }
}
