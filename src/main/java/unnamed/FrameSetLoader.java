package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a list of TileMap frames from a stream and reports the largest pixel extents over all of
 * them.
 */
public final class FrameSetLoader {

    private ResourceLoader loader;
    public MapView navigator;
    public Vector frames;
    public boolean loaded;

    public FrameSetLoader(ResourceLoader loader) {
        super();
        this.loader = loader;
        this.frames = new Vector();
        loaded = false;
    }

    /**
     * Reads, in order, a UTF version string, a start marker, an int frame count, that many
     * TileMaps and an end marker. Frames are appended, so a second call adds to those already
     * held, and loaded is left unchanged.
     */
    public final void load(int width, int height,DataInputStream in) throws IOException,FormatException{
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
            TileMap t =  new TileMap(width, height,loader);
            t.read(in);
            frames.addElement(t);
        }
        long end = in.readLong();
        if(end != 0xbbbbbbbb)
            throw new IOException(end + " is not a end flag");
    }

    public final int getWidth(){
        int width = 0;
        for(int i=frames.size()-1;i>=0;--i){
            TileMap t = (TileMap)frames.elementAt(i);
            width = Math.max(width, t.height);
        }
        return width;
    }

    public final int getHeight(){
        int height = 0;
        for(int i=frames.size()-1;i>=0;--i){
            TileMap t = (TileMap)frames.elementAt(i);
            height = Math.max(height, t.width);
        }
        return height;
    }

    /**
     * Largest pixel width over all frames; 0 when there are none.
     */
    public final int getRight(){
        int right = 0;
        for(int i=frames.size()-1;i>=0;--i){
            TileMap t = (TileMap)frames.elementAt(i);
            right = Math.max(right, t.getPixelWidth());
        }
        return right;
    }

    /**
     * Largest pixel height over all frames; 0 when there are none.
     */
    public final int getBottom(){
        int bottom = 0;
        for(int i=frames.size()-1;i>=0;--i){
            TileMap t = (TileMap)frames.elementAt(i);
            bottom = Math.max(bottom, t.getPixelHeight());
        }
        return bottom;
    }

}
