package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;

/**
 * Map window built from one stream: tile layers, then the trigger index. The collision map is
 * loaded separately by file id.
 */
public final class MapView extends NativeWindow {

	static {
		Logger.getLogger("MapImpl");
	}

	private ResourceIndex triggers;
	private FrameSetLoader layers;
	private CollisionMap collision;

	protected MapView(ScriptContext ctx, WidgetManager manager,
			int cxRag, int cyRag) {
		super(ctx, manager, cxRag, cyRag);
		layers = new FrameSetLoader(ctx.getResourceLoader());
		collision = new CollisionMap(ctx.getResourceLoader());
		triggers = new ResourceIndex(this);
		// Only this constructor sets the navigator, so onMoveEnd fires only for maps built this
		// way.
		layers.navigator = this;
	}

	protected MapView(ScriptContext ctx, WidgetManager manager,
			int cxRag, int cyRag, int width, int height) {
		super(ctx, manager, cxRag, cyRag, width, height);
		layers = new FrameSetLoader(ctx.getResourceLoader());
		collision = new CollisionMap(ctx.getResourceLoader());
		triggers = new ResourceIndex(this);
	}

	public final void paint(Graphics canvas) {
		FrameSetLoader chars = layers;
		boolean move = false;
		Vector rlaChars = chars.frames;

		// Each paint moves every layer toward its origin by at most scaleX/scaleY pixels. Example:
		// dx = -10 with scaleX 4 moves -4.
		for (int i = rlaChars.size() - 1; i >= 0; --i) {
			TileMap chapter = (TileMap)rlaChars.elementAt(i);
			boolean moved;
			chapter.layer.paint(canvas);

			Layer layerInCurrentChapter = (Layer)chapter.layer;
			int sx = layerInCurrentChapter.getX();
			int sy = layerInCurrentChapter.getY();
			if (sx == chapter.originX &&
					sy == chapter.originY) {
				moved = false;
			} else {
				int dx = chapter.originX - sx;
				int dy = chapter.originY - sy;
				int nx = (dx != 0) ?
					dx / Math.abs(dx) : 0;
				int ny = (dy != 0) ?
					dy / Math.abs(dy) : 0;
				float stepX = dx;
				float stepY = dy;
				if (Math.abs(dx) > chapter.scaleX) {
					stepX = chapter.scaleX * nx;
				}
				if (Math.abs(dy) > chapter.scaleY) {
					stepY = chapter.scaleY * ny;
				}
				layerInCurrentChapter.move((int) stepX, (int) stepY);
				moved = true;
			}
			move |= moved;
		}
		// Runs when no layer moved and a scroll is pending. onMoveEnd then fires once, and loaded
		// is cleared.
		if (!(move || !chars.loaded)) {
			chars.loaded = false;
			if (chars.navigator != null) {
				NativeWindow nav = chars.navigator;
				Closure eventHandler = (Closure) nav.owner.get("onMoveEnd");
				if (eventHandler != null) {
					nav.invokeHandler(eventHandler, new Object[] { nav.owner,
								null, null });
				}
			}
		}
		super.paint(canvas);
	}

	public final boolean load(ScriptContext ctx, String fileId) {
		try {
			InputStream in = ctx.openStream(fileId);
			// A missing or empty stream leaves the map unchanged and still returns true. Triggers
			// must be read after the layers, from the same stream.
			if (in != null && in.available() > 0) {
				DataInputStream inflow = new DataInputStream(in);
				layers.load(getWidth(), getHeight(), inflow);
				triggers.read(inflow);
				inflow.close();
				collision.load(fileId);
			}
		} catch (FormatException e) {
			return false;
		} catch (IOException e) {
			return false;
		}	
		return true;
	}

	/**
	 * Throws NoSuchElementException when no layers are loaded.
	 */
	public final String getFirstLayerName() {
		Vector frames = layers.frames;
		TileMap chapterRLA =
			(TileMap) frames.firstElement();

		return chapterRLA.name;
	}

	/**
	 * Returns the layers' height.
	 */
	public final int getTileWidth() {
		return layers.getHeight();
	}

	public final int getTileHeight() {
		return layers.getWidth();
	}

	public final int getTileCountX() {
		return layers.getRight();
	}

	public final int getTileCountY() {
		return layers.getBottom();
	}

	/**
	 * Sets the per-paint step size of every layer, not its position.
	 */
	public final void setOffset(int cxRag, int cySpan) {
		Vector rlaChars = layers.frames;
		for (int i = rlaChars.size() - 1; i >= 0; --i) {
			TileMap charsI = (TileMap)rlaChars.elementAt(i);
			charsI.scaleX = cxRag;
			charsI.scaleY = cySpan;
		}
	}

	/**
	 * Clamps the scroll to [0, pixel size] per layer and stores it negated as the layer origin.
	 * Example: x = -5 gives origin 0. Setting loaded arms the onMoveEnd check in paint.
	 */
	public final void setScroll(int cxRag, int cySpan) {
		FrameSetLoader chars = layers;
		Vector rlaChars = chars.frames;

		for (int i = rlaChars.size() - 1; i >= 0; --i) {
			TileMap rla = (TileMap)rlaChars.elementAt(i);
			int clampedX = cxRag;
			int clampedY = cySpan;

			int u0 = rla.getPixelWidth();
			int v0 = rla.getPixelHeight();

			if (clampedX < 0) {
				clampedX = 0;
			}

			if (clampedY < 0) {
				clampedY = 0;
			}

			if (clampedX > u0) {
				clampedX = u0;
			}

			if (clampedY > v0) {
				clampedY = v0;
			}

			rla.originX = -clampedX;
			rla.originY = -clampedY;
		}
		chars.loaded = true;
	}

	/**
	 * Returns the largest scroll over all layers. It is never negative, because both values start
	 * at 0.
	 */
	public final int[] getOffset() {
		int[] off = new int[] { 0, 0 };
		FrameSetLoader chars = layers;
		Vector rlaChars = chars.frames;
		for (int i = rlaChars.size() - 1; i >= 0; --i) {
			TileMap chapter = (TileMap)rlaChars.elementAt(i);
			off[0] = Math.min(off[0], ((Layer)chapter.layer).getX());
			off[1] = Math.min(off[1], ((Layer)chapter.layer).getY());
		}
		off[0] = -off[0];
		off[1] = -off[1];
		return off;
	}

	public final void readCollision(ScriptObject o) {
		String guid = TableConverter.getString(o, "guid");
		int footX = TableConverter.getInt(o, "footX");
		int footY = TableConverter.getInt(o, "footY");
		int colliWidth = TableConverter.getInt(o, "colliWidth");
		int colliHeight = TableConverter.getInt(o, "colliHeight");
		collision.setObjectBounds(guid, footX, footY, colliWidth, colliHeight);
	}

	public final boolean hasTileFlag(String uuid, int flags) {
		return collision.canMoveDown(uuid, flags);
	}

	public final boolean setTileFlag(String uuid, int flags) {
		return collision.canMoveRight(uuid, flags);
	}

	public final boolean clearTileFlag(String uuid, int flags) {
		return collision.canMoveUp(uuid, flags);
	}

	public final boolean setTileType(String uuid, int type) {
		return collision.canMoveLeft(uuid, type);
	}

	public final int[] getTileBounds(String uuid) {
		return collision.getCellIndices(uuid);
	}

	public final int[][] getTileGrid(String uuid) {
		return collision.getCells(uuid);
	}

	public final boolean isBlockedX(int mx) {
		return collision.isFreeIndex(mx);
	}

	public final boolean isBlocked(int x, int y) {
		return collision.isFreeCell(x, y);
	}

	public final boolean hasEvent(int nMapIndex) {
		return triggers.dispatch(nMapIndex);
	}

	/**
	 * Converts the cell to a map index, then looks up its trigger.
	 */
	public final boolean hasEventAt(int x, int y) {
		int n = collision.toIndex(x, y);
		return triggers.dispatch(n);
	}

	public final void dispatchEvent(StreamHeader ei) {
		Hashtable table = new Hashtable();
		table.put("EventExecute", ei.name);
		table.put("asynFile", ei.digest);
		table.put("asynFunc", ei.kind);
		// EventExecute and EventID both carry ei.name.
		table.put("EventID", ei.name);
		table.put("EventName", ei.path);
		table.put("EventBundle", ei.payload);
		engine.startAsync(table);
	}

	/**
	 * The map's size in pixels, { width, height }: the largest over all layers.
	 */
	private int[] getMapSize() {
		int[] size = new int[] { 0, 0 };
		Vector rlaChars = layers.frames;
		for (int i = rlaChars.size() - 1; i >= 0; --i) {
			Layer layer = ((TileMap) rlaChars.elementAt(i)).layer;
			size[0] = Math.max(size[0], layer.getWidth());
			size[1] = Math.max(size[1], layer.getHeight());
		}
		return size;
	}

	public final boolean canPlaceAt(String obuid, int cxRag, int cySpan) {
		int[] mapSize = getMapSize();
		int maxTileY = mapSize[1];
		int maxTileX = mapSize[0];
		// The limits are inclusive, so a coordinate equal to the map's pixel size passes.
		if (cxRag < 0 || cySpan < 0 || cxRag > maxTileX || cySpan > maxTileY) {
			return false;
		}

		int u0 = collision.toColumn(cxRag);

		int tile = collision.toRow(cySpan);

		// isFreeForObject takes the row before the column.
		return collision.isFreeForObject(obuid, tile, u0);
	}

	public final boolean canWalkAt(int mx, int my) {
		int[] mapSize = getMapSize();
		int maxTileY = mapSize[1];
		int maxTileX = mapSize[0];
		if (mx < 0 || my < 0 || mx > maxTileX || my > maxTileY) {
			return false;
		}

		int u0 = collision.toColumn(mx);

		int row = collision.toRow(my);

		return collision.isFreeCell(row, u0);
	}

}
