package unnamed;

/**
 * A coordinate with a kind tag; isKindZero and isKindOne compare the tag with 0 and 1.
 */
public class Point {

    public int x;
    public int y;
    public byte kind;

    public Point(int i, int j, byte byte0)
    {
        x = i;
        y = j;
        kind = byte0;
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
