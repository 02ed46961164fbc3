/*
 * Builds the script object for a render window and runs its native methods. createItem makes a
 * RenderWindow, wraps it in a method table of the inherited window names plus two constructor
 * names, and makes that table the window's owner. apply hands indices below the inherited count to
 * the superclass; the other two build an ImageSprite or ImageTable, append it to the window's
 * renders under the context lock, and return a SpriteFunctions object for it. RenderWindow.paint
 * then draws each visible, enabled entry after the superclass paint, holding the engine lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * gui.createRender: a window that, after the script's paint, draws the image sprites and image
 * tables made through it. Its table is the window names plus createImageSprite and
 * createImageTable, whose objects scripts reach through SpriteFunctions.
 */
public final class ImageLib extends DisplayableBinding {

    private static final String[] functionNames;

    static {
        String[] renderFunctions = {"createImageSprite", "createImageTable"};
        // apply treats indices from DisplayableBinding.methodNames.length up as these two names in
        // this order, so this array's order must match its switch.
        functionNames = withMethodNames(renderFunctions);
    }

    public static ScriptObject createItem(ScriptContext context, int width, int height) {
        RenderWindow window = new RenderWindow(context, context.widgets, width, height);
        ScriptObject table = createMethodTable(context, window, functionNames, new ImageLib().getClass());
        // The owner is set only once the table exists, so the window and its script table refer to
        // each other.
        window.setOwner(table);
        return table;
    }

    public static ScriptObject createItem(ScriptContext context, int x, int y, int width, int height) {
        RenderWindow window = new RenderWindow(context, context.widgets, x, y, width, height);
        ScriptObject table = createMethodTable(context, window, functionNames, new ImageLib().getClass());
        window.setOwner(table);
        return table;
    }

    public final int apply(CallFrame frame, int argCount) {
        // Indices below base belong to the inherited window methods; for example, base + 1 selects
        // createImageTable.
        int base = DisplayableBinding.methodNames.length;
        if (getIndex() < base) {
            return super.apply(frame, argCount);
        }
        Object instance = getNativeInstance();
        // The cast below relies on the instance being a RenderWindow, the condition passed to
        // checkArgumentCount.
        checkArgumentCount(instance instanceof RenderWindow);
        RenderWindow window = (RenderWindow) instance;
        RenderBase render;
        switch (getIndex() - base) {
            case 0: // createImageSprite(x, y, speed)
                require(argCount == 3, "createImageSprite requires: x, y, speed");
                // x and y are read as ints and speed as a double from the first three arguments.
                render = new ImageSprite(toInt(frame, 0), toInt(frame, 1), toDouble(frame, 2));
                break;
            case 1: // createImageTable(images, points)
                require(argCount == 2, "createImageTable requires: images, points");
                render = new ImageTable(toScriptObject(frame, 0), toScriptObject(frame, 1));
                break;
            default:
                // An index past the two known names pushes nothing and reports zero results.
                return 0;
        }
        // The list is appended under the context lock while paint walks it under the engine lock.
        synchronized (context) {
            window.renders.addElement(render);
        }
        // The new drawable is returned to the script as a SpriteFunctions object, one result.
        return pushValue(frame, SpriteFunctions.create(context, render));
    }

    /**
     * Paints its drawables, in creation order, after the script's paint unless that paint reports
     * the window handled.
     */
    static final class RenderWindow extends NativeWindow {
        /**
         * Drawables are only appended, so list order is both creation order and paint order.
         */
        final Vector renders = new Vector();

        RenderWindow(ScriptContext context, WidgetManager manager, int width, int height) {
            super(context, manager, width, height);
        }

        RenderWindow(ScriptContext context, WidgetManager manager, int x, int y, int width, int height) {
            super(context, manager, x, y, width, height);
        }

        public final void paint(Graphics g) {
            super.paint(g);
            // handled is read right after super.paint; when it is true the drawables are skipped
            // for this frame.
            if (handled) {
                return;
            }
            synchronized (engine) {
                for (int i = 0; i < renders.size(); i++) {
                    RenderBase render = (RenderBase) renders.elementAt(i);
                    if (render.getVisible() && render.getEnabled()) {
                        // The translation is saved before each drawable so the catch can restore
                        // it for the next one.
                        int tx = g.getTranslateX();
                        int ty = g.getTranslateY();
                        try {
                            render.paint(g);
                        } catch (RuntimeException e) {
                            // A sprite without an image yet draws nothing; its translation is
                            // undone.
                            g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
                        }
                    }
                }
            }
        }
    }
}
