package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a list of TileMap frames from a stream and reports the largest sizes over all of
 * them.
 */
public final class FrameSetLoader {

    private ResourceLoader loader;
    public MapView navigator;
    public Vector frames;
    public boolean scrollPending;

    public FrameSetLoader(ResourceLoader loader) {
        super();
        this.loader = loader;
        this.frames = new Vector();
        scrollPending = false;
    }

    /**
     * Reads, in order, a UTF version string, a start marker, an int frame count, that many
     * TileMaps and an end marker. Frames are appended, so a second call adds to those already
     * held, and scrollPending is left unchanged.
     */
    public final void load(int viewWidth, int viewHeight,DataInputStream in) throws IOException,FormatException{
        String version = in.readUTF();
        long start = in.readLong();
        // The version is compared only after the start marker is read, so a bad version still
        // consumes the eight marker bytes.
        if(!"QK2.0".equals(version))
            throw new FormatException("Incorrect Version:"+version);
        // the frame list is enclosed by fixed start and end markers
        if(start != 0xaaaaaaaa)
            throw new IOException(start + " is not a start flag");
        int count = in.readInt();
        // A zero or negative count reads no frames, but the end marker is still required.
        for(int i=0;i<count;i++){
            TileMap t =  new TileMap(viewWidth, viewHeight,loader);
            t.read(in);
            frames.addElement(t);
        }
        long end = in.readLong();
        if(end != 0xbbbbbbbb)
            throw new IOException(end + " is not a end flag");
    }

    public final int getMaxRows(){
        int rows = 0;
        for(int i=frames.size()-1;i>=0;--i){
            TileMap t = (TileMap)frames.elementAt(i);
            rows = Math.max(rows, t.rows);
        }
        return rows;
    }

    public final int getMaxColumns(){
        int columns = 0;
        for(int i=frames.size()-1;i>=0;--i){
            TileMap t = (TileMap)frames.elementAt(i);
            columns = Math.max(columns, t.columns);
        }
        return columns;
    }

    /**
     * Largest movable width over all frames; 0 when there are none.
     */
    public final int getMovableWidth(){
        int right = 0;
        for(int i=frames.size()-1;i>=0;--i){
            TileMap t = (TileMap)frames.elementAt(i);
            right = Math.max(right, t.getMovableWidth());
        }
        return right;
    }

    /**
     * Largest movable height over all frames; 0 when there are none.
     */
    public final int getMovableHeight(){
        int bottom = 0;
        for(int i=frames.size()-1;i>=0;--i){
            TileMap t = (TileMap)frames.elementAt(i);
            bottom = Math.max(bottom, t.getMovableHeight());
        }
        return bottom;
    }

}
