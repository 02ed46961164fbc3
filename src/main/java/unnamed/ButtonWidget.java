/*
 * Creates an ImageView registered under the tag name "Button", handing the registry and attributes
 * to ImageView unchanged.
 */
package unnamed;

/**
 * Boton.
 */
public final class ButtonWidget extends ImageView {
    public ButtonWidget(StyleRegistry registry, AttributeSet attrib) {
        this(registry, "Button", attrib);
    }
    private ButtonWidget(StyleRegistry registry, String tagName,
        AttributeSet attrib) {
        super(registry, tagName, attrib);
    }
}
