package unnamed;

/**
 * A position: x and y.
 */
public class Point2 {

    public int x;
    public int y;

    public Point2() {
    }

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
