package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A map layer's files: the tileset image (filePath) and the layer data (fileName), opened through
 * the owner.
 */
public class FileEntry {
	protected ResourceLoader owner;
	protected String filePath;
	protected String fileName;

	public FileEntry(ResourceLoader owner) {
		this.owner = owner;
	}

	public void read(DataInputStream in) throws IOException {
		this.filePath = in.readUTF();
		this.fileName = in.readUTF();
	}
}
