/*
 * Holds four side insets; getVertical and getHorizontal sum the opposite sides for layout.
 */
package unnamed;

public final class Padding {
    public int top;
    public int left;
    public int right;
    public int bottom;

    public Padding() {
        this(0, 0, 0, 0);
    }

    /**
     * Arguments run left, top, right, bottom, unlike the top-first order of the shorthand read by
     * AttributeSet.getPadding.
     */
    public Padding(int left, int top, int right, int bottom) {
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }

    public final int getVertical() {
        return this.top + this.bottom;
    }

    public final int getHorizontal() {
        return this.left + this.right;
    }

    public final String toString() {
        return new StringBuffer().append(this.getClass().getName()).append(" [left=").append(this.left).append(",top=").append(this.top).append(",right=").append(this.right).append(",bottom=").append(this.bottom).append("]").toString();
    }
}
