package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A map layer's files: the tileset image (imagePath) and the layer data (layerPath), opened through
 * the owner.
 */
public class FileEntry {
	protected ResourceLoader owner;
	protected String imagePath;
	protected String layerPath;

	public FileEntry(ResourceLoader owner) {
		this.owner = owner;
	}

	public void read(DataInputStream in) throws IOException {
		this.imagePath = in.readUTF();
		this.layerPath = in.readUTF();
	}
}
