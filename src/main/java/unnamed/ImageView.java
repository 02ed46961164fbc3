/*
 * Displays a view with two layers, a background and a foreground, each drawn from a state selector
 * or an image, with text as the foreground fallback. bindModel runs first: it reads the layer
 * references and font attributes and, when only state_* attributes are given, registers a
 * generated selector. applySize then turns the references into drawables or images and sizes the
 * view. paintChildren draws the background layer before the foreground layer, passing the focused
 * and pressed flags to any selector so it picks its state. Sizing and painting check the same
 * sources in the same order, so the measured size matches what is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageView extends UiView {

    /**
     * Raw layer references from the attributes; applySize resolves them into the drawable or image
     * fields.
     */
    private String background;
    private String foreground;
    /**
     * Set lazily in applySize and stay null until a registered or created selector matches the
     * reference.
     */
    private StateSelector backgroundDrawable;
    private StateSelector foregroundDrawable;

    public ImageView(StyleRegistry registry, AttributeSet set) {
        this(registry, "ImageView", set);
    }

    public ImageView(StyleRegistry registry, String tag, AttributeSet set) {
        super(registry, tag, set);
    }

    @Override
    protected final void bindModel(AttributeSet set) {
        background = set.getString("background", null);
        foreground = set.getString("foreground", null);

        // With neither layer given, a selector is built from the state_* attributes that are given
        // and registered under a generated id stored in foreground, so applySize later finds it
        // through findSelector. Without any of them the view shows its text.
        if((background == null) && (foreground == null) && ((set.getString("state_normal", null) != null)
                || (set.getString("state_selected", null) != null) || (set.getString("state_pressed", null) != null))) {
            String normal = set.getString("state_normal", null);
            String selected = set.getString("state_selected", null);
            String pressed = set.getString("state_pressed", null);

            // The generated id joins this element's id and a fresh registry id; for example,
            // element "menu" with next id "3" gives "menu/#3".
            String nextId = registry.nextId();
            foreground = new StringBuffer().append(elementId).append("/#").append(nextId).toString();

            AttributeSet selectorAttrs = new AttributeSet("Selector");
            if(normal != null) selectorAttrs.putString("state_normal", normal, true);
            if(selected != null) selectorAttrs.putString("state_selected", selected, true);
            if(pressed != null) selectorAttrs.putString("state_pressed", pressed, true);
            selectorAttrs.putString("id", foreground, true);

            // Both the attribute set and the built selector are registered, the selector under the
            // id stored in foreground.
            registry.addStyle(selectorAttrs);
            WidgetFactory.getInstance();
            StateSelector selector = WidgetFactory.create(registry, selectorAttrs);
            registry.addSelector(selector);
        }

        int textStyle = set.getInt("textStyle", Font.STYLE_PLAIN);
        int typeface = set.getInt("typeface", Font.FACE_SYSTEM);
        int textSize = set.getInt("textSize", Font.SIZE_SMALL);
        String text = set.getString("text", null);

        // Unset attributes give a plain, small system font.
        super.setFont(Font.getFont(typeface, textStyle, textSize));

        // A foreground of the form @string/x shows x as text in place of the text attribute; for
        // example, @string/OK shows OK.
        if((foreground != null) && foreground.startsWith("@string/")) {
            super.setText(foreground.substring("@string/".length()));
        } else {
            super.setText(text);
        }

        super.setForegroundColor(set.getInt("textColor", 0));
    }

    @Override
    protected final void paintChildren(Graphics g) {
        // The background is either a selector, given the current focus and press flags before
        // painting, or a plain image drawn at the top-left corner.
        if(backgroundDrawable != null) {
            backgroundDrawable.setFocused(focused);
            backgroundDrawable.setPressed(pressed);
            backgroundDrawable.paint(g);
        } else if(image != null) {
            g.drawImage(image, 0, 0, 0);
        }

        if(foregroundDrawable != null) {
            foregroundDrawable.setFocused(focused);
            foregroundDrawable.setPressed(pressed);
            foregroundDrawable.paint(g);
        } else if(focusedImage != null) {
            // A foreground image is placed inside the content area by gravity, which applySize
            // sets to centred when a background image loads.
            g.drawImage(focusedImage,
                        AnchorMath.anchorX(super.contentWidth, focusedImage.getWidth(), gravity),
                        AnchorMath.anchorY(super.contentHeight, focusedImage.getHeight(), gravity),
                        0);
        } else if(text != null) {
            g.setFont(font);

            // A focused colour of 0xFF000000 counts as unset, and the normal text colour is used
            // instead.
            if(focused && (focusedForegroundColor != 0xFF000000)) {
                g.setColor(focusedForegroundColor);
            } else {
                g.setColor(super.foregroundColor);
            }

            g.drawString(text,
                         AnchorMath.anchorX(super.contentWidth, font.stringWidth(text), gravity),
                         AnchorMath.anchorY(super.contentHeight, font.getHeight(), gravity),
                         0);
        }
    }

    @Override
    protected final void applySize(int availableWidth, int availableHeight) {
        // Resolution runs only while the drawable is still null, so a found selector is kept. A
        // reference that ends up as an image leaves the drawable null, so it is looked up again on
        // the next call.
        if((backgroundDrawable == null) && (background != null)) {
            backgroundDrawable = registry.findSelector(background);

            if(backgroundDrawable != null) {
                backgroundDrawable.measure(availableWidth, availableHeight);
            }

            // Reached when no registered selector matches. An @selector/ reference builds a
            // selector from this view's own attributes, and an @img/ reference loads an image.
            if((backgroundDrawable == null) && (background != null)) {
                if(background.startsWith("@selector/")) {
                    WidgetFactory.getInstance();
                    backgroundDrawable = WidgetFactory.create(registry, attributes);
                    if(backgroundDrawable != null) {
                        backgroundDrawable.measure(availableWidth, availableHeight);
                    }
                }

                if(background.startsWith("@img/")) {
                    Image i = registry.loadImage(background);
                    if(i != null) {
                        image = i;
                        // A background image centres the foreground content, though the image
                        // itself is drawn at the origin.
                        setGravity(Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }

        if((foregroundDrawable == null) && (foreground != null)) {
            foregroundDrawable = registry.findSelector(foreground);

            if(foregroundDrawable != null) {
                foregroundDrawable.measure(availableWidth, availableHeight);
            }

            if(foregroundDrawable == null) {
                if(foreground.startsWith("@selector/")) {
                    WidgetFactory.getInstance();
                    foregroundDrawable = WidgetFactory.create(registry, attributes);
                    if(foregroundDrawable != null) {
                        foregroundDrawable.measure(availableWidth, availableHeight);
                    }
                }

                // A foreground image is kept in focusedImage, which paintChildren draws when there
                // is no foreground selector.
                if(foreground.startsWith("@img/")) {
                    Image i = registry.loadImage(foreground);
                    if(i != null) {
                        focusedImage = i;
                    }
                }
            }
        }

        // -1 fills the parent, a positive value is a fixed size, otherwise wrap the content
        if(model.width == -1) {
            setWidth(layout.getValidWidth());
        } else if(model.width > 0) {
            setWidth(model.width);
        } else {
            int width = 0;

            // The wrap width is the wider of the two layers, each measured from the source
            // paintChildren would draw; for example, a 40 px background image under 60 px text
            // gives 60.
            if(backgroundDrawable != null) {
                width = backgroundDrawable.getMeasuredWidth();
            } else if((background != null) && background.startsWith("@string/")) {
                width = font.stringWidth(background);
            } else if(image != null) {
                width = image.getWidth();
            }

            if(foregroundDrawable != null) {
                width = Math.max(width, foregroundDrawable.getMeasuredWidth());
            } else if(text != null) {
                width = Math.max(width, font.stringWidth(text));
            } else if(focusedImage != null) {
                width = Math.max(width, focusedImage.getWidth());
            }

            super.setContentWidth(width);
        }

        if(model.height == -1) {
            // Unlike width, a fill-parent height leaves out the layout's vertical spacing.
            setHeight(layout.getValidHeight() - layout.getVerticalSpacing());
        } else if(model.height > 0) {
            setHeight(model.height);
        } else {
            int height = 0;

            if(backgroundDrawable != null) {
                height = backgroundDrawable.getMeasuredHeight();
            } else if((background != null) && background.startsWith("@string/")) {
                height = font.getHeight();
            } else if(image != null) {
                height = image.getHeight();
            }

            if(foregroundDrawable != null) {
                height = Math.max(height, foregroundDrawable.getMeasuredHeight());
            } else if(text != null) {
                height = Math.max(height, font.getHeight());
            } else if(focusedImage != null) {
                height = Math.max(height, focusedImage.getHeight());
            }

            setContentHeight(height);
        }

        // Invalidating ensures the new size and resolved layers are repainted.
        super.invalidate();
    }
}
