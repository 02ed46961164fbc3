package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/** 瓦片地图 */
public final class TileMap extends FileEntry {
    public float speedX = 1;
    public float speedY = 1;
    public String name;
    public TiledLayer layer;
    public int originX;
    public int originY;
    short columns, rows;
    private int viewWidth;
    private int viewHeight;
    private byte tileWidth;
    private byte tileHeight;
    private byte[] cells;
    private byte[] header = new byte[7];
    private byte flag;

    public TileMap(int viewWidth, int viewHeight, ResourceLoader owner) {
        super(owner);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * The name is read before the base entry fields because the stream is sequential. The image
     * then comes from imagePath and the layer from layerPath.
     */
    public final void read(DataInputStream input) {
        try {
            this.name = input.readUTF();
            super.read(input);
            InputStream stream = this.owner.openStream(this.imagePath);
            Image image = Image.createImage(stream);
            stream.close();
            stream = this.owner.openStream(this.layerPath);
            readLayer(new DataInputStream(stream), image);
        } catch (Throwable x) {
            // Rethrows the original exception unchanged, so a checked IOException escapes without
            // a throws clause.
            throw sneakyThrow(x);
        }
    }

    private void readLayer(DataInputStream input, Image image) {
        try {
            input.read(this.header);

            this.flag = input.readByte();

            // Flag 'B' means one-byte unsigned dimensions (0 to 255). Any other flag means
            // two-byte little-endian dimensions.
            if (flag == 'B') {
                this.columns = (short) input.readUnsignedByte();
                this.rows = (short) input.readUnsignedByte();
            } else {
                this.columns = readShort(input);
                this.rows = readShort(input);
            }
            this.tileWidth = input.readByte();
            this.tileHeight = input.readByte();
            this.cells = new byte[this.columns * this.rows];
            input.readFully(this.cells);
            this.layer = new TiledLayer(columns, rows, image, this.tileWidth, this.tileHeight);
            int n = 0;
            for (int j = 0; j < this.rows; ++j) {
                for (int i = 0; i < this.columns; ++i) {
                    // Cells are stored row-major, so n equals j * columns + i. TiledLayer tiles
                    // start at 1 because 0 means empty, so a stored 0 becomes tile 1.
                    this.layer.setCell(i, j, this.cells[n++] + 1);
                }
            }
        } catch (Throwable x) {
            throw sneakyThrow(x);
        }
    }

    private static short readShort(InputStream i) throws IOException {
        int ch1 = i.read();
        int ch2 = i.read();
        // If either byte is -1 (end of stream), the OR is negative.
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        // Little-endian: bytes 0x34 then 0x12 give 0x1234, which is 4660.
        return (short) ((ch1) + (ch2 << 8));
    }

    public final int getMovableWidth() {
        // For example, 16-pixel tiles, 20 columns and viewWidth 8 give 16 * 20 - 8 = 312.
        return this.tileWidth * this.columns - this.viewWidth;
    }

    public final int getMovableHeight() {
        return this.tileHeight * this.rows - this.viewHeight;
    }

    /** 重新抛出受检异常而无需声明 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
