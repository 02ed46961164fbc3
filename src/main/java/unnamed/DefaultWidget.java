/*
 * Concrete BaseWidget with an empty onInit, offering both the centred and positioned constructors.
 */
package unnamed;

final class DefaultWidget extends BaseWidget {
    protected DefaultWidget(int width, int height) {
        super(width, height);
    }

    public DefaultWidget(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    protected final void onInit() {
    }
}
