/*
 * Script binding for MIDP fonts. The module table offers getFont and getDefaultFont, and each
 * returns a new font object built by the second create with the Font as its native instance. Both
 * the module and every font object receive the same numeric constants from addConstants. apply
 * serves indexes 0 and 1 without looking at the native instance, and every other index only after
 * testing whether that instance is a Font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The Font module and the font objects, mirroring javax.microedition.lcdui.Font. The module's
 * native instance is the key "Font", so the font methods work on font objects only.
 */
public final class FontLib extends VmFunction {

    /**
     * Indexes 0 and 1 are factory functions usable on the module; 2 to 13 query a font object.
     */
    private static final String[] methodNames = {
        "getFont",              // 0
        "getDefaultFont",       // 1
        "stringWidth",          // 2
        "charWidth",            // 3
        "substringWidth",       // 4
        "getHeight",            // 5
        "getBaselinePosition",  // 6
        "getFace",              // 7
        "getStyle",             // 8
        "getSize",              // 9
        "isBold",               // 10
        "isItalic",             // 11
        "isPlain",              // 12
        "isUnderlined",         // 13
    };

    private static final String[] constantNames = {
        "FACE_SYSTEM", "FACE_MONOSPACE", "FACE_PROPORTIONAL",
        "STYLE_PLAIN", "STYLE_BOLD", "STYLE_ITALIC", "STYLE_UNDERLINED",
        "SIZE_SMALL", "SIZE_MEDIUM", "SIZE_LARGE",
    };

    /**
     * Parallel to constantNames: entry i of each array forms one pair, so both arrays must keep
     * the same order and length.
     */
    private static final int[] constantValues = {
        Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL,
        Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED,
        Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE,
    };

    public static ScriptObject create(ScriptContext context) {
        ScriptObject table = createMethodTable(context, "Font", methodNames, new FontLib().getClass());
        addConstants(table);
        return table;
    }

    public static ScriptObject create(ScriptContext context, Font font) {
        ScriptObject table = createMethodTable(context, font, methodNames, new FontLib().getClass());
        addConstants(table);
        return table;
    }

    private static void addConstants(ScriptObject table) {
        for (int i = 0; i < constantNames.length; i++) {
            // Style values are bit flags that scripts can add: STYLE_BOLD 1 plus STYLE_ITALIC 2
            // gives 3, a bold italic style for getFont.
            table.put(constantNames[i], ScriptContext.fromLong(constantValues[i]));
        }
    }

    public final int apply(CallFrame frame, int argCount) {
        switch (getIndex()) {
            case 0:
                require(argCount == 3, "getFont requires: face, style, size");
                // Arguments go in the order face, style, size, and the result is a new table, so
                // two equal requests give two distinct script objects.
                return pushValue(frame, create(context, Font.getFont(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2))));
            case 1:
                return pushValue(frame, create(context, Font.getDefaultFont()));
            default:
                break;
        }

        // On the module table this instance is the string "Font", so calling stringWidth there
        // gives false to checkArgumentCount.
        Object instance = getNativeInstance();
        checkArgumentCount(instance instanceof Font);
        Font font = (Font) instance;
        switch (getIndex()) {
            case 2:
                require(argCount == 1, "Number of Arguments Error.");
                return pushInt(frame, font.stringWidth(toStringArg(frame, 0)));
            case 3:
                require(argCount == 1, "Number of Arguments Error.");
                return pushInt(frame, font.charWidth(toChar(frame, 0)));
            case 4:
                require(argCount == 3, "substringWidth requires: str, offset, len");
                return pushInt(frame, font.substringWidth(toStringArg(frame, 0), toInt(frame, 1), toInt(frame, 2)));
            case 5:
                return pushInt(frame, font.getHeight());
            case 6:
                return pushInt(frame, font.getBaselinePosition());
            case 7:
                return pushInt(frame, font.getFace());
            case 8:
                // The style is the OR of the style flags; isPlain in case 12 holds only when it is
                // 0.
                return pushInt(frame, font.getStyle());
            case 9:
                return pushInt(frame, font.getSize());
            case 10:
                return pushBoolean(frame, font.isBold());
            case 11:
                return pushBoolean(frame, font.isItalic());
            case 12:
                return pushBoolean(frame, font.isPlain());
            case 13:
                return pushBoolean(frame, font.isUnderlined());
            default:
                return 0;
        }
    }
}
