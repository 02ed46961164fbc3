package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The collision layer of a map: a grid of cells, 0 free and anything else blocked, read from
 * fileId + ".col" (int cols, int rows, short cellW, short cellH, cols*rows bytes, row-major). Without
 * that file every cell is free. Objects are boxes in map pixels whose bottom-centre is the foot
 * point.
 */
public final class CollisionMap {
	private ResourceLoader loader;
	private int cols;
	private int rows;
	private int cellW = 1;
	private int cellH = 1;
	private byte[] cells;
	// guid -> int[] { left, top, width, height }
	private Hashtable objects = new Hashtable();

	public CollisionMap(ResourceLoader loader) {
		this.loader = loader;
	}

	public void load(String fileId) throws IOException {
		this.cells = null;
		InputStream stream = this.loader.openStream(fileId + ".col");
		if (stream == null) {
			return;
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			int c = in.readInt();
			int r = in.readInt();
			int w = in.readShort();
			int h = in.readShort();
			byte[] data = new byte[c * r];
			in.readFully(data);
			this.cols = c;
			this.rows = r;
			this.cellW = w;
			this.cellH = h;
			this.cells = data;
		} finally {
			in.close();
		}
	}

	public int toColumn(int px) {
		return px / this.cellW;
	}

	public int toRow(int py) {
		return py / this.cellH;
	}

	public int toIndex(int col, int row) {
		return row * this.cols + col;
	}

	public boolean isFreeCell(int row, int col) {
		if (this.cells == null) {
			return true;
		}
		return row >= 0 && col >= 0 && row < this.rows && col < this.cols && this.cells[row * this.cols + col] == 0;
	}

	public boolean isFreeIndex(int index) {
		if (this.cells == null) {
			return true;
		}
		return index >= 0 && index < this.cells.length && this.cells[index] == 0;
	}

	public void setObjectBounds(String guid, int footX, int footY, int width, int height) {
		this.objects.put(guid, new int[] { footX - width / 2, footY - height + 1, width, height });
	}

	/**
	 * True when the object, with its foot at the bottom centre of the cell, covers only free cells.
	 */
	public boolean isFreeForObject(String guid, int row, int col) {
		int[] box = (int[]) this.objects.get(guid);
		if (box == null) {
			return isFreeCell(row, col);
		}
		int footX = col * this.cellW + this.cellW / 2;
		int footY = row * this.cellH + this.cellH - 1;
		return isFreeArea(footX - box[2] / 2, footY - box[3] + 1, box[2], box[3]);
	}

	public boolean canMoveUp(String guid, int step) {
		return canShift(guid, 0, -step);
	}

	public boolean canMoveDown(String guid, int step) {
		return canShift(guid, 0, step);
	}

	public boolean canMoveLeft(String guid, int step) {
		return canShift(guid, -step, 0);
	}

	public boolean canMoveRight(String guid, int step) {
		return canShift(guid, step, 0);
	}

	/**
	 * { row, col } of the object's foot cell; null for an unknown object.
	 */
	public int[] getCellIndices(String guid) {
		int[] box = (int[]) this.objects.get(guid);
		if (box == null) {
			return null;
		}
		return new int[] { toRow(box[1] + box[3] - 1), toColumn(box[0] + box[2] / 2) };
	}

	/**
	 * { row, col } of every cell the object's box covers; null for an unknown object.
	 */
	public int[][] getCells(String guid) {
		int[] box = (int[]) this.objects.get(guid);
		if (box == null) {
			return null;
		}
		int col0 = toColumn(box[0]);
		int row0 = toRow(box[1]);
		int col1 = toColumn(box[0] + Math.max(box[2], 1) - 1);
		int row1 = toRow(box[1] + Math.max(box[3], 1) - 1);
		int[][] result = new int[(row1 - row0 + 1) * (col1 - col0 + 1)][];
		int n = 0;
		for (int row = row0; row <= row1; row++) {
			for (int col = col0; col <= col1; col++) {
				result[n++] = new int[] { row, col };
			}
		}
		return result;
	}

	private boolean canShift(String guid, int dx, int dy) {
		int[] box = (int[]) this.objects.get(guid);
		if (box == null) {
			return false;
		}
		return isFreeArea(box[0] + dx, box[1] + dy, box[2], box[3]);
	}

	private boolean isFreeArea(int left, int top, int width, int height) {
		if (this.cells == null) {
			return true;
		}
		if (left < 0 || top < 0 || left + width > this.cols * this.cellW || top + height > this.rows * this.cellH) {
			return false;
		}
		int col0 = floorDiv(left, this.cellW);
		int row0 = floorDiv(top, this.cellH);
		int col1 = floorDiv(left + Math.max(width, 1) - 1, this.cellW);
		int row1 = floorDiv(top + Math.max(height, 1) - 1, this.cellH);
		for (int row = row0; row <= row1; row++) {
			for (int col = col0; col <= col1; col++) {
				if (!isFreeCell(row, col)) {
					return false;
				}
			}
		}
		return true;
	}

	private static int floorDiv(int a, int b) {
		return (a >= 0) ? a / b : -((-a + b - 1) / b);
	}
}
