/*
 * A mutable pair of public int coordinates, both zero after the no-argument constructor.
 */
package unnamed;

/**
 * A position: x and y.
 */
public class Position {

    public int x;
    public int y;

    public Position() {
    }

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
