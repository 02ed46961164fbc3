/*
 * View that shows a sprite whose action follows the view's focus and press state. bindModel reads
 * the sprite name, the image name and three action indices from the attributes. applySize gets the
 * SpriteX, sharing it through the registry's image-loader cache, then sizes the view from the
 * model. paintChildren switches the action, advances the sprite and draws it. configure writes new
 * attributes, drops the sprite and requests layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteWidget extends UiView {
	private String spxName;
	private String imageName;
	private int stateNormal;
	private int stateSelected;
	private int statePressed;
	public SpriteX sprite;

	public SpriteWidget(StyleRegistry context, AttributeSet attrib) {
		this(context, "Sprite", attrib);
	}

	private SpriteWidget(StyleRegistry context, String name, AttributeSet attrib) {
		super(context, name, attrib);
	}

	protected final void bindModel(AttributeSet attributes) {
		spxName = attributes.getString("spx", null);
		imageName = attributes.getString("img", null);
		// Missing indices default to 0, so unset states all show action 0.
		stateNormal = attributes.getInt("state_normal", 0);
		stateSelected = attributes.getInt("state_selected", 0);
		statePressed = attributes.getInt("state_pressed", 0);
	}

	protected final void paintChildren(Graphics g) {
		if (sprite != null) {
			int currentState = sprite.getActionIndex();
			// Focus wins over pressed: a focused view shows the selected action even while
			// pressed.
			if (focused) {
				if (currentState != stateSelected) {
					sprite.setActionIndex(stateSelected);
				}
			} else if (pressed) {
				if (currentState != statePressed) {
					sprite.setActionIndex(statePressed);
				}
			} else {
				if (currentState != stateNormal) {
					sprite.setActionIndex(stateNormal);
				}
			}
			sprite.update();
			sprite.paint(g);
		}
	}

	/**
	 * The sprite is resolved once, and again after configure. If the image fails to load it stays
	 * null, and the lookup is tried again on the next size pass.
	 */
	protected final void applySize(int width, int height) {
		if (sprite == null) {
			// sprites are shared through the context's cache, keyed by sprite and image name
			StyleRegistry context = registry;
			String spxKeyName = spxName;
			String imageKey = imageName;
			StringBuffer keyBuffer = new StringBuffer();
			// The key joins both names, for example spx "a" and image "b" give "<spx>a&b</spx>",
			// so widgets with the same pair share one SpriteX.
			String cacheKey = keyBuffer.append("<spx>").append(spxKeyName).append("&").append(imageKey).append("</spx>").toString();
			SpriteX sprite = (SpriteX)context.imageLoader.getObject(cacheKey);
			if (sprite == null) {
				Image image = context.loadImage(imageKey);
				// A SpriteX is built and cached only when its image loads.
				if (image != null) {
					sprite = new SpriteX(context.imageLoader, spxKeyName, image);
					context.imageLoader.putObject(cacheKey, sprite);
				}
			}
			this.sprite = sprite;
		}

		int spriteWidth = 0;
		int spriteHeight = 0;
		if (sprite != null) {
			spriteWidth = Math.max(0, sprite.getMaxWidth());
			spriteHeight = Math.max(0, sprite.getMaxHeight());
		}

		// A model size of -1 takes the offered size and -2 sizes the content to the sprite, which
		// is 0 when no sprite loaded. Any other value is used as a fixed size.
		if (model.width == -1) {
			setWidth(width);
		} else if (model.width == -2) {
			setContentWidth(spriteWidth);
		} else {
			setWidth(model.width);
		}

		if (model.height == -1) {
			setHeight(height);
		} else if (model.height == -2) {
			setContentHeight(spriteHeight);
		} else {
			setHeight(model.height);
		}

		invalidate();
	}

	public final void configure(String spxName, String imageName, int stateNormal, int stateSelected, int statePressed) {
		AttributeSet attrs = attributes;
		attrs.putString("spx", spxName, false);
		attrs.putString("img", imageName, false);
		attrs.putInt("state_normal", stateNormal, false);
		attrs.putInt("state_selected", stateSelected, false);
		attrs.putInt("state_pressed", statePressed, false);
		// Drops the sprite held, so the next size pass resolves the new resource.
		sprite = null;
		requestLayout();
	}
}
