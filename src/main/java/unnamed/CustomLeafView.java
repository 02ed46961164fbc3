/*
 * A leaf view that paints no children and binds no model; its width and height come from its model
 * or, when the model holds -1, from the layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CustomLeafView extends UiView 
{
	public CustomLeafView(StyleRegistry registry) 
	{
		this(registry, null);
	}

	public CustomLeafView(StyleRegistry registry, AttributeSet attributes) 
	{
		this(registry, "CustomView", attributes);
	}

	private CustomLeafView(StyleRegistry registry, String tagName, AttributeSet attributes) 
	{
		super(registry,tagName, attributes);
	}

    protected final void bindModel(AttributeSet attributes)
    {
    }

    protected final void paintChildren(Graphics graphics)
    {
	/* do nothing */
    }
    
    /**
     * A model size of -1 means the layout's valid width or height is used; any other value is
     * applied as given. For example, a model width of -1 and a height of 40 take the layout's
     * width and a height of 40.
     */
    protected final void applySize(int measuredWidth, int measuredHeight)
    {
	if (this.model.width == -1)
	    setWidth(layout.getValidWidth());
	else
	    super.setWidth(this.model.width);

	if (this.model.height == -1)
	    setHeight(layout.getValidHeight());
	else
	    super.setHeight(this.model.height);

	invalidate();
    }
}
