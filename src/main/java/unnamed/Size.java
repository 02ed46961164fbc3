/*
 * Width and height pair, given directly or read from an attribute set, where a missing attribute
 * defaults to -1.
 */
package unnamed;

public final class Size {
    public int width;
    public int height;

    public Size(AttributeSet attributes) {
        this.width = attributes.getInt("width", -1);
        this.height = attributes.getInt("height", -1);
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
