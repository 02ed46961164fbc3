package unnamed;

/**
 * A key event: key code, game action and a kind tag; isPressed and isReleased compare the tag
 * with 0 and 1.
 */
public class Point {

    public int keyCode;
    public int gameAction;
    public byte kind;

    public Point(int keyCode, int gameAction, byte kind)
    {
        this.keyCode = keyCode;
        this.gameAction = gameAction;
        this.kind = kind;
    }

    protected Point()
    {
    }

    public final boolean isPressed()
    {
        if(kind == 0)
            return true;
        else
            return false;
    }

    public final boolean isReleased()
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
        point.gameAction = gameAction;
        point.keyCode = keyCode;
        point.kind = kind;
    }
}
