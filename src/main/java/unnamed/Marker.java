/*
 * Holds a point with a one-byte kind code, where 0, 1 and 2 test as pressed, released and dragged.
 */
package unnamed;

public final class Marker {

    public byte kind;
    public int x;
    public int y;

    public Marker(int left, int top, byte type) {
        x = left;
        y = top;
        kind = type;
    }

    public final Marker offsetBy(int left, int top){
        // Subtracts the offset, so (30,40) offset by (10,10) gives (20,30) with the same kind.
        return new Marker(x - left, y - top, kind);
    }

    public final Position toPosition(){
        return new Position(x, y);
    }

    public final boolean isPressed(){
        if (kind == 0) {
            return true;
        }
        return false;
    }

    public final boolean isReleased(){
        if (kind == 1) {
            return true;
        }
        return false;
    }

    public final boolean isDragged(){
        if (kind == 2) {
            return true;
        }
        return false;
    }

    public final void copyTo(Marker target){
        target.x = x;
        target.y = y;
        target.kind = kind;
    }
}
