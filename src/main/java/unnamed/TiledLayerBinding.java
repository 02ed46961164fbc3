/*
 * Exposes MIDP TiledLayer to scripts as a method table named TiledLayer. createBinding registers
 * the names in methodNames, and apply switches on getIndex(), the position of the called name in
 * that array. create builds a TiledLayer and returns a new method table bound to it, while every
 * other case acts on the TiledLayer held as this function's native instance. Cases that produce a
 * value push it onto the call frame, and the rest fall through to return 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

public final class TiledLayerBinding extends VmFunction {

    /**
     * Order matters: each name's index is its case number in apply, so inserting a name shifts
     * every later case.
     */
    private static final String[] methodNames = {"create", "getX", "getY", "move", "paint", "getWidth",
        "getHeight", "isVisible", "setVisible", "setPosition", "createAnimatedTile", "fillCells", "getAnimatedTile",
        "getCell", "getCellHeight", "getCellWidth", "getColumns", "getRows", "setAnimatedTile", "setCell", "setStaticTileSet"};

    public static ScriptObject createBinding(ScriptContext owner) {

        return VmFunction.createMethodTable(owner, "TiledLayer", methodNames, new TiledLayerBinding().getClass());
    }

    public final int apply(CallFrame args, int numargs) {
        switch (this.getIndex()) {

            case 0: {// create
                // Expects columns, rows, an image script object, tile width and tile height, in
                // that order.
                VmFunction.require(numargs == 5, "parameters requires: columns, rows, image, tileWidth, tileHeight");

                int columns = toInt(args, 0);
                int rows = toInt(args, 1);

                ScriptObject image = toScriptObject(args, 2);
                // The image's __native_instance may already be an Image, or a value
                // TableConverter.toImage can turn into one; anything else fails the require below.
                Object data = image.get("__native_instance");
                if (!(data instanceof Image)) {
                    data = TableConverter.toImage(data);
                }

                VmFunction.require(data instanceof Image, "3rd parameter has to be an Image Object.");

                Image img = (Image) data;
                int tileWidth = toInt(args, 3);
                int tileHeight = toInt(args, 4);
                TiledLayer inst = new TiledLayer(columns, rows, img, tileWidth, tileHeight);

                // The new table is built on the calling stack's runtime and wraps inst, so later
                // calls through it reach this TiledLayer by way of getNativeInstance.
                return this.pushValue(args, VmFunction.createMethodTable(args.stack.runtime, inst, methodNames, new TiledLayerBinding().getClass()));
            }

            case 1: { // getX
                // Getters like this one take no arguments and do not check numargs.
                TiledLayer nativeInstance = (TiledLayer) this.getNativeInstance();
                return this.pushInt(args, nativeInstance.getX());
            }

            case 2: { // getY
                TiledLayer nativeInstance = (TiledLayer) this.getNativeInstance();
                return this.pushInt(args, nativeInstance.getY());
            }

            case 3: { // move
                TiledLayer nativeInstance = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 2, "Number of Arguments Error.");
                nativeInstance.move(toInt(args, 0), toInt(args, 1));
            }
            break;

            case 4: { // paint
                TiledLayer layer = (TiledLayer) this.getNativeInstance();

                VmFunction.require(numargs == 1, "Number of Arguments Error.");
                // The argument may be a raw Graphics, or a script object whose __native_instance
                // is a ValueBox holding one, which is unwrapped here; any other value reaches the
                // cast and throws ClassCastException.
                Object value = this.toObject(args, 0);
                if (value instanceof ScriptObject) {
                    ScriptObject obj = (ScriptObject) value;
                    Object target = obj.get("__native_instance");
                    if (target instanceof ValueBox) {
                        ValueBox dc = (ValueBox) target;
                        value = (Graphics) dc.value;
                    }
                }
                layer.paint((Graphics) value);
            }
            break;

            case 5: { //getWidth
                Layer layer = (TiledLayer) this.getNativeInstance();
                return pushInt(args, layer.getWidth());
            }

            case 6: { // getHeight
                Layer layer = (TiledLayer) this.getNativeInstance();
                return pushInt(args, layer.getHeight());
            }

            case 7: { // isVisible
                Layer layer = (TiledLayer) this.getNativeInstance();
                return this.pushBoolean(args, layer.isVisible());
            }

            case 8: { // setVisible
                Layer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 1, "setVisible requires a boolean value");
                layer.setVisible(toBoolean(args, 0));
            }
            break;

            case 9: { // setPosition
                Layer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 2, "setPosition requires: x, y");
                layer.setPosition(toInt(args, 0), toInt(args, 1));
            }
            break;

            case 10: { // createAnimatedTile
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 1, "setPosition requires: staticTileIndex");
                // Pushes the index TiledLayer assigns to the new animated tile, which MIDP makes
                // negative.
                return pushInt(args, layer.createAnimatedTile(toInt(args, 0)));
            }

            case 11: { // fillCells
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 5, "fillCells requires: col, row, numCols, numRows, tileIndex");
                // Arguments are passed to TiledLayer.fillCells as col, row, numCols, numRows and
                // tileIndex.
                layer.fillCells(toInt(args, 0), toInt(args, 1), toInt(args, 2), toInt(args, 3), toInt(args, 4));
            }
            break;

            case 12: { // getAnimatedTile
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 1, "getAnimatedTile requires: animatedTileIndex");
                return pushInt(args, layer.getAnimatedTile(toInt(args, 0)));
            }

            case 13: { // getCell
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 2, "getCell requires: col, row");
                return pushInt(args, layer.getCell(toInt(args, 0), toInt(args, 1)));
            }

            case 14: { // getCellHeight
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                return pushInt(args, layer.getCellHeight());
            }

            case 15: { // getCellWidth
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                return pushInt(args, layer.getCellWidth());
            }

            case 16: { //getColumns
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                return pushInt(args, layer.getColumns());
            }

            case 17: { //getRows
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                return pushInt(args, layer.getRows());
            }

            case 18: { // setAnimatedTile
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 2, "setAnimatedTile requires: animatedTileIndex, staticTileIndex");
                layer.setAnimatedTile(toInt(args, 0), toInt(args, 1));
            }
            break;

            case 19: { // setCell
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                // Handled by the helper so that a failed setCell reports its coordinates rather
                // than a bare exception.
                return TiledLayerBinding.setCell(args, numargs, layer);
            }

            case 20: { // setStaticTileSet
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 3, "setStaticTileSet requires: image, tileWidth, tileHeight");

                ScriptObject image = toScriptObject(args, 0);
                Object data = image.get("__native_instance");
                if (!(data instanceof Image)) {
                    data = TableConverter.toImage(data);
                }

                // Uses the same image conversion as create before swapping the layer's tile set.
                VmFunction.require(data instanceof Image, "setStaticTileSet first argument has to be a Image");
                layer.setStaticTileSet((Image) data, toInt(args, 1), toInt(args, 2));
            }
            break;

        }


        // Cases that only change the layer end here and return 0.
        return 0;
    }

    /**
     * Requires three arguments; any exception from TiledLayer.setCell, such as a cell or tile
     * index out of range, is reported through vmLib.error, e.g. "col=3,row=5,index=9".
     */
    private static int setCell(CallFrame args, int argc, TiledLayer layer) {
        VmFunction.require(argc == 3, "setCell requires: col, row, tileIndex");
        int col = toInt(args, 0);
        int row = toInt(args, 1);
        int tileIndex = toInt(args, 2);
        try {
            layer.setCell(col, row, tileIndex);
        } catch (Exception e) {
            vmLib.error("col=" + col + ",row=" + row + ",index=" + tileIndex);
        }
        return 0;
    }
}
