package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

public final class TiledLayerBinding extends VmFunction {

    private static final String[] methodNames = {"create", "getX", "getY", "move", "paint", "getWidth",
        "getHeight", "isVisible", "setVisible", "setPosition", "createAnimatedTile", "fillCells", "getAnimatedTile",
        "getCell", "getCellHeight", "getCellWidth", "getColumns", "getRows", "setAnimatedTile", "setCell", "setStaticTileSet"};

    public static ScriptObject createBinding(ScriptContext owner) {

        VmFunction binding = new TiledLayerBinding();

        return VmFunction.createMethodTable(owner, "TiledLayer", methodNames, binding.getClass());
    }

    public final int apply(CallArgs args, int numargs) {
        switch (this.getIndex()) {

            case 0: {// create
                VmFunction.require(numargs == 5, "parameters requires: columns, rows, image, tileWidth, tileHeight");

                int columns = intArg(args, 0);
                int rows = intArg(args, 1);

                ScriptObject image = objectArg(args, 2);
                Object data = image.get("__native_instance");
                if (!(data instanceof Image)) {
                    data = args.getConverter().convert(data);
                }

                VmFunction.require(data instanceof Image, "3rd parameter has to be an Image Object.");

                Image img = (Image) data;
                int tileWidth = intArg(args, 3);
                int tileHeight = intArg(args, 4);
                TiledLayer inst = new TiledLayer(columns, rows, img, tileWidth, tileHeight);

                return this.returnObject(args, VmFunction.createMethodTable(args.context.owner, inst, methodNames, new TiledLayerBinding().getClass()));
            }

            case 1: { // getX
                TiledLayer nativeInstance = (TiledLayer) this.getNativeInstance();
                return this.returnInt(args, nativeInstance.getX());
            }

            case 2: { // getY
                TiledLayer nativeInstance = (TiledLayer) this.getNativeInstance();
                return this.returnInt(args, nativeInstance.getY());
            }

            case 3: { // move
                TiledLayer nativeInstance = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 2, "Number of Arguments Error.");
                nativeInstance.move(intArg(args, 0), intArg(args, 1));
            }
            break;

            case 4: { // paint
                TiledLayer layer = (TiledLayer) this.getNativeInstance();

                VmFunction.require(numargs == 1, "Number of Arguments Error.");
                Object value = this.rawArg(args, 0);
                if (value instanceof ScriptObject) {
                    ScriptObject obj = (ScriptObject) value;
                    Object target = obj.get("__native_instance");
                    if (target instanceof DrawContext) {
                        DrawContext dc = (DrawContext) target;
                        value = dc.graphics;
                    }
                }
                layer.paint((Graphics) value);
            }
            break;

            case 5: { //getWidth
                Layer layer = (TiledLayer) this.getNativeInstance();
                return returnInt(args, layer.getWidth());
            }

            case 6: { // getHeight
                Layer layer = (TiledLayer) this.getNativeInstance();
                return returnInt(args, layer.getHeight());
            }

            case 7: { // isVisible
                Layer layer = (TiledLayer) this.getNativeInstance();
                return this.returnBoolean(args, layer.isVisible());
            }

            case 8: { // setVisible
                Layer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 1, "setVisible requires a boolean value");
                layer.setVisible(booleanArg(args, 0));
            }
            break;

            case 9: { // setPosition
                Layer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 2, "setPosition requires: x, y");
                layer.setPosition(intArg(args, 0), intArg(args, 1));
            }
            break;

            case 10: { // createAnimatedTile
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 1, "setPosition requires: staticTileIndex");
                layer.createAnimatedTile(intArg(args, 0));
            }
            break;

            case 11: { // fillCells
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 5, "fillCells requires: col, row, numCols, numRows, tileIndex");
                layer.fillCells(intArg(args, 0), intArg(args, 1), intArg(args, 2), intArg(args, 3), intArg(args, 4));
            }
            break;

            case 12: { // getAnimatedTile
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 1, "getAnimatedTile requires: animatedTileIndex");
                layer.getAnimatedTile(intArg(args, 0));
            }
            break;

            case 13: { // getCell
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 2, "getCell requires: col, row");
                return returnInt(args, layer.getCell(intArg(args, 0), intArg(args, 1)));
            }

            case 14: { // getCellHeight
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                return returnInt(args, layer.getCellHeight());
            }

            case 15: { // getCellWidth
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                return returnInt(args, layer.getCellWidth());
            }

            case 16: { //getColumns
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                return returnInt(args, layer.getColumns());
            }

            case 17: { //getRows
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                return returnInt(args, layer.getRows());
            }

            case 18: { // setAnimatedTile
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 2, "setAnimatedTile requires: animatedTileIndex, staticTileIndex");
                layer.setAnimatedTile(intArg(args, 0), intArg(args, 1));
            }
            break;

            case 19: { // setCell
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                return TiledLayerBinding.setCell(args, numargs, layer);
            }

            case 20: { // setStaticTileSet
                TiledLayer layer = (TiledLayer) this.getNativeInstance();
                VmFunction.require(numargs == 3, "setStaticTileSet requires: image, tileWidth, tileHeight");

                ScriptObject image = objectArg(args, 0);
                Object data = image.get("__native_instance");
                if (!(data instanceof Image)) {
                    data = args.getConverter().convert(data);
                }

                VmFunction.require(data instanceof Image, "setStaticTileSet first argument has to be a Image");
                layer.setStaticTileSet((Image) data, intArg(args, 1), intArg(args, 2));
            }
            break;

        }


        return 0;
    }

    private static int setCell(CallArgs args, int argc, TiledLayer layer) {
        VmFunction.require(argc == 3, "setCell requires: col, row, tileIndex");
        int col = intArg(args, 0);
        int row = intArg(args, 1);
        int tileIndex = intArg(args, 2);
        try {
            layer.setCell(col, row, tileIndex);
        } catch (Exception e) {
            vmLib.error("col=" + col + ",row=" + row + ",index=" + tileIndex);
        }
        return 0;
    }
}
