/*
 * Exposes a MIDP Image to scripts as a table of named methods. Calls on an existing image are
 * dispatched in apply by getIndex. The createImage entry is handled by invokeStatic, which picks
 * an overload from the argument count. newImage and newImageFrom build the script-side tables. The
 * order of methodNames must match the index constants at the end of the class.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageProxy extends VmFunction {

    @Override
    public final int apply(CallFrame cArgs, int nArgs) {

        Object obj = null;
        // A non-Image native instance is converted by TableConverter.toImage before any case below
        // casts it to Image; a null instance is left null.
        if (((obj = this.getNativeInstance()) instanceof Image) == false && obj != null) {
            obj = TableConverter.toImage(obj);
        }

        // getIndex is the called name's position in methodNames: createImage is 0 and getRGB is 6,
        // matching the constants below.
        switch (this.getIndex()) {
            case _IMAGE :
                // createImage does not use the current instance; it builds a new image from the
                // arguments alone.
                return this.invokeStatic(cArgs, nArgs, this.context);

            case _METHOD_GET_GRAPHICS :
                // One ValueBox is made per proxy and reused, so drawing state kept in it lasts
                // across getGraphics calls.
                if (this.graphics == null) {
                    this.graphics = new ValueBox(((Image) obj).getGraphics());
                }
                // A new graphics table is made on each call, but all of them wrap the same cached
                // ValueBox.
                return pushValue(cArgs, GraphicsFunctions.create(this.context, this.graphics));

            case _METHOD_WIDTH :
                return pushInt(cArgs, ((Image) obj).getWidth());

            case _METHOD_HEIGHT :
                return pushInt(cArgs, ((Image) obj).getHeight());

            case _METHOD_IS_MUTABLE :
                return pushBoolean(cArgs, ((Image) obj).isMutable());

            case _METHOD_CREATE_RGB_IMG : {
                require(nArgs == 4, "Number of Arguments Error.");
                // The new image replaces obj only locally and is returned as a fresh script Image;
                // the proxy's own image is unchanged.
                obj = Image.createRGBImage(
                        toIntArray(cArgs, 0),
                        toInt(cArgs, 1),
                        toInt(cArgs, 2),
                        toBoolean(cArgs, 3));
                return pushValue(cArgs, newImageFrom(this.context, obj));
            }

            case _METHOD_GET_RGB : {
                require(nArgs == 4, "Number of Arguments Error.");
                final int x = toInt(cArgs, 0);
                final int y = toInt(cArgs, 1);
                final int width = toInt(cArgs, 2);
                final int height = toInt(cArgs, 3);
                // The buffer holds width*height pixels and the scan length equals width, so rows
                // are packed. For example, 10x4 gives 40 ints, with row r starting at r*10.
                int[] arr = new int[width * height];
                ((Image) obj).getRGB(arr, 0, width, x,  y, width, height);
                return pushIntArray(cArgs, arr);
            }

            default: break;
        }
        // An index not handled above returns 0 without pushing a value.
        return 0;
    }

    /**
     * Builds a new script Image for the static createImage call. The argument count selects the
     * overload: 1 for an image, bytes or resource path; 2 for a blank size; 3 for a slice of a
     * byte array; 6 for a transformed region of a source image.
     */
    private static int invokeStatic(CallFrame cArgs, int nArgs, ScriptContext cxt) {
        //@#@ public createImage(image | bytes | path);
        //@#@ public createImage(width, height);
        //@#@ public createImage(bytes, offset, length);
        //@#@ public createImage(srcImage, x, y, width, height, transform);
        require(nArgs == 1 || nArgs == 2 || nArgs == 3 || nArgs == 6, "Number of Arguments Error.");
        Object resource = null;
        switch (nArgs) {
            case 1 :
                resource = toObject(cArgs, 0);
                if (resource instanceof ScriptObject) {
                    // A script table is unwrapped to its native instance, which the type checks
                    // below then examine.
                    resource = ((ScriptObject) resource).get("__native_instance");
                }
                boolean fromByteArray = false;
                if (resource instanceof byte[]) {
                    byte[] arr = (byte[]) resource;
                    // Decoded bytes become an Image and are flagged, so the check below passes
                    // them through Image.createImage(Image) before wrapping.
                    resource = Image.createImage(arr, 0, arr.length);
                    fromByteArray = true;
                }
                if (resource instanceof ImageProxy) {
                    ImageProxy proxy = (ImageProxy) resource;
                    // A proxy argument shares its native instance and keeps the proxy's own
                    // context rather than cxt.
                    return pushValue(cArgs, newImageFrom(proxy.context, proxy.getNativeInstance()));
                }
                if (resource instanceof Image) {
                    return pushValue(cArgs, newImageFrom(cxt, fromByteArray ? Image.createImage((Image) resource) : resource));
                }

                if (resource instanceof String) {
                    final String path = (String) resource;
                    // A lookup miss throws here; that and any other exception reach the script as
                    // thrown.
                    try {
                        ResourceLoader resources = cxt.getResourceLoader();
                        Image img = resources.getImage(path);
                        if (img != null) {
                            return pushValue(cArgs, newImageFrom(cxt, img));
                        } else {
                            throw new ScriptException(new StringBuffer().append("Can not find Image:").append(path).toString());
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                }
                // A single argument of any other type ends here and returns 0 with nothing pushed.
                break;

            case 2 :
                // MIDP creates a blank mutable image of the given width and height.
                return pushValue(cArgs, newImageFrom(cxt, Image.createImage(toInt(cArgs, 0), toInt(cArgs, 1))));

            case 3 :
                final ScriptObject iSource = toScriptObject(cArgs, 0);
                final int width = toInt(cArgs, 1);
                final int height = toInt(cArgs, 2);
                // Despite their names, width and height are passed as the offset and length within
                // the byte array.
                return pushValue(cArgs, newImageFrom(cxt, Image.createImage(toByteArray(iSource), width, height)));

            case 6 :
                resource = toObject(cArgs, 0);
                Image img = null;
                if (resource instanceof ScriptObject) {
                    img = (Image) ((ScriptObject) resource).get("__native_instance");
                } else
                if (resource instanceof ImageProxy) {
                    img = (Image) ((ImageProxy) resource).getNativeInstance();
                } else
                if (resource instanceof Image) {
                    img = (Image) resource;
                }
                // An argument that is not a table, a proxy or an Image leaves img null and is
                // rejected here.
                requireNonNull(img, "Illegal Arguments Error.");

                final int x = toInt(cArgs, 1);
                final int y = toInt(cArgs, 2);
                final int _width = toInt(cArgs, 3);
                final int _height = toInt(cArgs, 4);
                final int transform = toInt(cArgs, 5);
                // The region at x, y with _width and _height is copied using one of the Sprite
                // transform values.
                return pushValue(cArgs, newImageFrom(cxt, Image.createImage(img, x, y, _width, _height, transform)));

            default:
                break;

        }

        return 0;

    }

    public static ScriptObject newImage(final ScriptContext cxt) {
        // Passes the name "Image" where newImageFrom passes a native instance. The throwaway proxy
        // is made only to obtain its class.
        return VmFunction.createMethodTable(cxt, "Image", methodNames, new ImageProxy().getClass());
    }

    public static ScriptObject newImageFrom(ScriptContext cxt, Object nativeImage) {
        return VmFunction.createMethodTable(cxt, nativeImage, methodNames, new ImageProxy().getClass());
    }

    /**
     * Created lazily on the first getGraphics call and never replaced.
     */
    private ValueBox graphics; // 使用缓冲保存状态.


    //@#@ public Image createImage(...);
    //@#@ public getGraphics();
    //@#@ public int getWidth();
    //@#@ public int getHeight();
    //@#@ public boolean isMutable();
    //@#@ public Image createRGBImage(rgb, width, height, processAlpha);
    //@#@ public int[] getRGB(x, y, width, height);

    private final static String[] methodNames = {
        "createImage",
        "getGraphics",
        "getWidth",
        "getHeight",
        "isMutable",
        "createRGBImage",
        "getRGB"
    };

    /**
     * Each constant is its method's position in methodNames; adding a name means inserting a
     * constant at the same position.
     */
    private static final int _IMAGE = 0;
    private static final int _METHOD_GET_GRAPHICS = _IMAGE + 1;

    private static final int _METHOD_WIDTH = _METHOD_GET_GRAPHICS + 1;
    private static final int _METHOD_HEIGHT = _METHOD_WIDTH + 1;
    private static final int _METHOD_IS_MUTABLE = _METHOD_HEIGHT + 1;
    private static final int _METHOD_CREATE_RGB_IMG = _METHOD_IS_MUTABLE + 1;
    private static final int _METHOD_GET_RGB = _METHOD_CREATE_RGB_IMG + 1;
}
