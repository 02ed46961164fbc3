/*
 * Script binding for drawing with MIDP Graphics. create ties a method table to a ValueBox, and
 * apply reads the box's current value on every call, tests that it is a Graphics, then runs the
 * method chosen by getIndex(), whose values follow the positions in methodNames. Arguments are
 * converted from the caller's frame in the Java method's own order; setters and drawing calls
 * return 0 while getters push one value. Fonts and images cross over through FontLib tables and
 * TableConverter.toImage.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Graphics object, mirroring javax.microedition.lcdui.Graphics. Its native instance is a
 * ValueBox whose value is the Graphics to draw on; the box is read on every call, since paint
 * replaces its value each time.
 */
public final class GraphicsFunctions extends VmFunction {

    /**
     * Each position is the case number in apply; inserting a name shifts every later case.
     */
    private static final String[] methodNames = {
        "setColor",         // 0
        "getColor",         // 1
        "setFont",          // 2
        "getFont",          // 3
        "drawLine",         // 4
        "drawRect",         // 5
        "fillRect",         // 6
        "drawRoundRect",    // 7
        "fillRoundRect",    // 8
        "drawArc",          // 9
        "fillArc",          // 10
        "fillTriangle",     // 11
        "drawString",       // 12
        "drawSubstring",    // 13
        "drawChar",         // 14
        "drawImage",        // 15
        "drawRegion",       // 16
        "drawRGB",          // 17
        "setClip",          // 18
        "clipRect",         // 19
        "getClipX",         // 20
        "getClipY",         // 21
        "getClipWidth",     // 22
        "getClipHeight",    // 23
        "translate",        // 24
        "getTranslateX",    // 25
        "getTranslateY",    // 26
        "setStrokeStyle",   // 27
    };

    /**
     * Because the table holds the box, not the Graphics, one table stays usable across paints
     * while the box's value changes.
     */
    public static ScriptObject create(ScriptContext context, ValueBox box) {
        return createMethodTable(context, box, methodNames, new GraphicsFunctions().getClass());
    }

    /**
     * The Graphics currently held by the box (null outside paint for the context's own box).
     */
    public final Object getGraphics() {
        return ((ValueBox) getNativeInstance()).value;
    }

    public final int apply(CallFrame frame, int argCount) {
        Object target = getGraphics();
        // When the box is empty, as outside paint, instanceof is false and that result reaches
        // checkArgumentCount before the cast.
        checkArgumentCount(target instanceof Graphics);
        Graphics g = (Graphics) target;
        switch (getIndex()) {
            case 0:
                // One argument is a packed 0xRRGGBB value; three are separate 0-255 components.
                // setColor(0xFF0000) and setColor(255, 0, 0) both give red.
                require(argCount == 1 || argCount == 3, "setColor requires: rgb || red, green, blue");
                if (argCount == 1) {
                    g.setColor(toInt(frame, 0));
                } else {
                    g.setColor(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2));
                }
                return 0;
            case 1:
                return pushInt(frame, g.getColor());
            case 2: {
                require(argCount == 1, "Number of Arguments Error.");
                // The argument must be a table whose native instance is a Font, as made by
                // FontLib's getFont; the Font module table itself holds the string "Font" and
                // fails the check below.
                Object font = toScriptObject(frame, 0).get("__native_instance");
                require(font instanceof Font, "the argument has to be a Font");
                g.setFont((Font) font);
                return 0;
            }
            case 3:
                // Wraps the current font in a fresh font object on each call.
                return pushValue(frame, FontLib.create(context, g.getFont()));
            case 4:
                require(argCount == 4, "drawLine requires: x1, y1, x2, y2");
                g.drawLine(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3));
                return 0;
            case 5:
                require(argCount == 4, "drawRect requires: x, y, width, height");
                g.drawRect(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3));
                return 0;
            case 6:
                require(argCount == 4, "fillRect requires: x, y, width, height");
                g.fillRect(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3));
                return 0;
            case 7:
                require(argCount == 6, "drawRoundRect requires: x, y, width, height, arcWidth, arcHeight");
                g.drawRoundRect(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3), toInt(frame, 4), toInt(frame, 5));
                return 0;
            case 8:
                require(argCount == 6, "fillRoundRect requires: x, y, width, height, arcWidth, arcHeight");
                g.fillRoundRect(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3), toInt(frame, 4), toInt(frame, 5));
                return 0;
            case 9:
                require(argCount == 6, "drawArc requires: x, y, width, height, startAngle, arcAngle");
                // Angles are in degrees, with 0 at three o'clock and positive angles
                // counter-clockwise: startAngle 0 with arcAngle 90 draws the upper-right quarter.
                g.drawArc(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3), toInt(frame, 4), toInt(frame, 5));
                return 0;
            case 10:
                require(argCount == 6, "fillArc requires: x, y, width, height, startAngle, arcAngle");
                g.fillArc(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3), toInt(frame, 4), toInt(frame, 5));
                return 0;
            case 11:
                require(argCount == 6, "fillTriangle requires: x1, y1, x2, y2, x3, y3");
                g.fillTriangle(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3), toInt(frame, 4), toInt(frame, 5));
                return 0;
            case 12:
                require(argCount == 4, "drawString requires: str, x, y, anchor");
                // The anchor combines one horizontal and one vertical Graphics flag, for example
                // TOP 16 plus LEFT 4 gives 20 for the top-left corner.
                g.drawString(toStringArg(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3));
                return 0;
            case 13:
                require(argCount == 6, "drawSubstring requires: str, offset, len, x, y, anchor");
                g.drawSubstring(toStringArg(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3), toInt(frame, 4), toInt(frame, 5));
                return 0;
            case 14:
                require(argCount == 4, "drawChar requires: char, x, y, anchor");
                g.drawChar(toChar(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3));
                return 0;
            case 15: {
                require(argCount == 4, "drawImage requires: image, x, y, anchor");
                // A null from toImage means the argument holds no image, which the require below
                // turns into an error.
                Image img = TableConverter.toImage(toObject(frame, 0));
                require(img != null, "the first argument has to be an Image");
                g.drawImage(img, toInt(frame, 1), toInt(frame, 2), toInt(frame, 3));
                return 0;
            }
            case 16: {
                // The source rectangle is cut from the image, transformed, then placed at the
                // destination by the anchor; a transform of 0 leaves it unrotated and unmirrored.
                require(argCount == 9, "drawRegion requires: image, xSrc, ySrc, width, height, transform, xDest, yDest, anchor");
                Image img = TableConverter.toImage(toObject(frame, 0));
                require(img != null, "the first argument has to be an Image");
                g.drawRegion(img, toInt(frame, 1), toInt(frame, 2), toInt(frame, 3), toInt(frame, 4),
                        toInt(frame, 5), toInt(frame, 6), toInt(frame, 7), toInt(frame, 8));
                return 0;
            }
            case 17:
                require(argCount == 8, "drawRGB requires: rgbData, offset, scanlength, x, y, width, height, processAlpha");
                // Pixel (col, row) of the block comes from rgbData[offset + row * scanlength +
                // col]; with offset 0, scanlength 10 and width 10, row 2 starts at index 20. When
                // processAlpha is true, the top byte of each value is its alpha.
                g.drawRGB(toIntArray(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3), toInt(frame, 4),
                        toInt(frame, 5), toInt(frame, 6), toBoolean(frame, 7));
                return 0;
            case 18:
                require(argCount == 4, "setClip requires: x, y, width, height");
                g.setClip(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3));
                return 0;
            case 19:
                require(argCount == 4, "clipRect requires: x, y, width, height");
                // Unlike setClip, this intersects with the current clip: a clip of 0, 0, 100, 100
                // followed by clipRect(50, 50, 100, 100) leaves 50, 50, 50, 50.
                g.clipRect(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3));
                return 0;
            case 20:
                return pushInt(frame, g.getClipX());
            case 21:
                return pushInt(frame, g.getClipY());
            case 22:
                return pushInt(frame, g.getClipWidth());
            case 23:
                return pushInt(frame, g.getClipHeight());
            case 24:
                require(argCount == 2, "translate requires: x, y");
                // Translation adds to the current origin, so from an origin of 0, calling
                // translate(10, 0) twice makes getTranslateX return 20.
                g.translate(toInt(frame, 0), toInt(frame, 1));
                return 0;
            case 25:
                return pushInt(frame, g.getTranslateX());
            case 26:
                return pushInt(frame, g.getTranslateY());
            case 27:
                require(argCount == 1, "Number of Arguments Error.");
                // Takes Graphics.SOLID (0) or Graphics.DOTTED (1); other values make the Graphics
                // throw IllegalArgumentException.
                g.setStrokeStyle(toInt(frame, 0));
                return 0;
            default:
                return 0;
        }
    }
}
