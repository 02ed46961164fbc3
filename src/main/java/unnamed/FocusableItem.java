package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Focusable canvas item.
 */
public final class FocusableItem extends Item
{
    /** Canvas item width. */
    private int width;
    /** Canvas item height. */
    private int height;

    /**
     * focusTarget drives painting and sizeTarget the size callbacks. paint does nothing while
     * focusTarget is null, and the fire methods require sizeTarget to be set.
     */
    public ActionBinding focusTarget;
    public ActionBinding sizeTarget;

    /**
     * Constructs an instance of the object.
     * @param itemWidth Canvas item width.
     * @param itemHeight Canvas item height.
     */
    public FocusableItem(final int itemWidth, final int itemHeight)
    {
        width = itemWidth;
        height = itemHeight;

        // Adds border, padding and margin on both sides plus 2, and 3 more for height. Example:
        // 100x20 with border 1, padding 2 and margin 0 gives 108x31. These are computed once here,
        // and later setPadding or setMargin calls do not update them.
        super.width = width + (border << 1) + (padding << 1) + (margin << 1) + 2;
        super.height = height + (border << 1) + (padding << 1) + (margin << 1) + 2 + 3;

        focusable = true;
        setFocusable(true);
    }

    //-------------------------------------------------------------------------

    /**
     * Returns item border width.
     * @return Border width in pixels.
     */
    public final int getBorder()
    {
        return border;
    }

    public final void paint(final Graphics g)
    {
        if (focusTarget == null)
        {
            return;
        }
        if (focused)
        {
            final Closure handler = (Closure) focusTarget.model.get("paintFocus");
            // Locked on the engine because currentGraphics.value is shared and must hold this
            // Graphics while the handler runs.
            synchronized (focusTarget.engine)
            {
                if (handler != null)
                {
                    focusTarget.engine.currentGraphics.value = g;
                    focusTarget.engine.call(handler, focusTarget.args);
                }
                else
                {
                    focusTarget.model.get("paint");
                    // Without a paintFocus handler nothing is drawn on this call; only args
                    // is rebuilt for later handler runs.
                    focusTarget.args = new Object[]{focusTarget.model, focusTarget.engine.graphicsTable, null};
                }
            }
        }
        else
        {
            final Closure handler = (Closure) focusTarget.model.get("paintBlur");
            synchronized (focusTarget.engine)
            {
                if (handler != null)
                {
                    focusTarget.engine.currentGraphics.value = g;
                    focusTarget.engine.call(handler, focusTarget.args);
                }
                else
                {
                    focusTarget.model.get("paint");
                    focusTarget.args = new Object[]{focusTarget.model, focusTarget.engine.graphicsTable, null};
                }
            }
        }
    }

    //-------------------------------------------------------------------------

    public final void fireSize()
    {
        Closure handler;
        if ((handler = (Closure) sizeTarget.model.get("onSize")) != null)
        {
            sizeTarget.invoke(handler, new Object[]{sizeTarget.model});
        }
    }

    public final void fireResize(final int newWidth, final int newHeight)
    {
        Closure handler;
        if ((handler = (Closure) sizeTarget.model.get("onResize")) != null)
        {
            // Sizes are passed to the script as values converted from long.
            sizeTarget.invoke(handler,
                new Object[]
                {
                    sizeTarget.model,
                    ScriptContext.fromLong(newWidth),
                    ScriptContext.fromLong(newHeight)
                });
        }
    }

    //-------------------------------------------------------------------------
}
