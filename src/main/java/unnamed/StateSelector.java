/*
 * Draws a state-dependent image for a view. bindModel reads three image keys from the attributes
 * and fills any missing one from the others. paintChildren picks a key from the focus and pressed
 * flags and draws that image at the origin, and applySize sizes the content to the largest of the
 * three images. Images are fetched from the registry by key on every paint and measure, and a key
 * that loads nothing is neither drawn nor measured.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one of three images: the selected one when focused, the pressed one when pressed,
 * otherwise the normal one.
 */
public final class StateSelector extends UiView {
    private String normalKey;
    private String selectedKey;
    private String pressedKey;

    protected StateSelector(StyleRegistry registry, AttributeSet attributes) {
        this(registry, "Selector", attributes);
    }

    private StateSelector(StyleRegistry registry, String tagName, AttributeSet attributes) {
        super(registry, tagName, attributes);
    }

    protected final void bindModel(AttributeSet attributes) {
        this.normalKey = attributes.getString("state_normal", (String)null);
        this.selectedKey = attributes.getString("state_selected", (String)null);
        this.pressedKey = attributes.getString("state_pressed", (String)null);
        // Gaps fill in the order normal, selected, pressed, each from keys already resolved: with
        // only state_pressed "p" all three become "p", and with normal "n" and pressed "p"
        // selected becomes "n".
        this.normalKey = firstNonNull(this.normalKey, this.selectedKey, this.pressedKey);
        this.selectedKey = firstNonNull(this.selectedKey, this.normalKey, this.pressedKey);
        this.pressedKey = firstNonNull(this.pressedKey, this.selectedKey, this.normalKey);
    }

    private static String firstNonNull(String first, String second, String third) {
        return first != null ? first : (second != null ? second : (third != null ? third : null));
    }

    protected final void paintChildren(Graphics graphics) {
        // focused is checked first, so a view that is both focused and pressed shows the selected
        // image.
        if (this.focused) {
            Image selectedImage;
            if ((selectedImage = this.registry.loadImage(this.selectedKey)) != null) {
                // An anchor of 0 counts as TOP|LEFT in MIDP, so the image is drawn with its
                // top-left corner at (0, 0).
                graphics.drawImage(selectedImage, 0, 0, 0);
            }
        } else if (super.pressed) {
            Image pressedImage;
            if ((pressedImage = this.registry.loadImage(this.pressedKey)) != null) {
                graphics.drawImage(pressedImage, 0, 0, 0);
            }
        } else {
            Image normalImage;
            if ((normalImage = this.registry.loadImage(this.normalKey)) != null) {
                graphics.drawImage(normalImage, 0, 0, 0);
            }
        }

    }

    protected final void applySize(int widthSpec, int heightSpec) {
        // Measured over all three images so that switching state needs no more room; the specs are
        // ignored, and the size is 0 when no image loads.
        int width = 0;
        int height = 0;
        Image image;
        if ((image = this.registry.loadImage(this.selectedKey)) != null) {
            width = Math.max(0, image.getWidth());
            height = Math.max(0, image.getHeight());
        }

        if ((image = this.registry.loadImage(this.pressedKey)) != null) {
            width = Math.max(width, image.getWidth());
            height = Math.max(height, image.getHeight());
        }

        if ((image = this.registry.loadImage(this.normalKey)) != null) {
            width = Math.max(width, image.getWidth());
            height = Math.max(height, image.getHeight());
        }

        this.setContentWidth(width);
        this.setContentHeight(height);
        this.invalidate();
    }
}
