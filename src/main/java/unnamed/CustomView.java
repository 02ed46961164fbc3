/*
 * A container view that binds no attributes, paints no children itself and accepts focus for any
 * view asked about. Its size follows the model: a width or height of -1 takes the layout's valid
 * size, any other value is applied as is, and the width and height specs passed in are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CustomView extends ChildContainer {
    public CustomView(StyleRegistry registry) {
        this(registry, (AttributeSet)null);
    }

    public CustomView(StyleRegistry registry, AttributeSet attributes) {
        this(registry, "CustomView", attributes);
    }

    private CustomView(StyleRegistry registry, String tagName, AttributeSet attributes) {
        super(registry, tagName, attributes);
    }

    protected final void bindModel(AttributeSet attributes) {
    }

    protected final void applySize(int widthSpec, int heightSpec) {
        if (super.model.width == -1) {
            this.setWidth(super.layout.getValidWidth());
        } else {
            super.setWidth(super.model.width);
        }

        if (super.model.height == -1) {
            this.setHeight(super.layout.getValidHeight());
        } else {
            super.setHeight(super.model.height);
        }

        this.invalidate();
    }

    public final void onPostLayout() {
    }

    public final boolean canFocus(UiView view) {
        return true;
    }

    protected final void paintChildren(Graphics graphics) {
    }
}
