/*
 * A NativeWindow that shows tile map layers loaded from a stream. Each paint moves every layer a
 * bounded step toward the origin set by setScroll, and the script's onMoveEnd handler fires once
 * scrolling has finished. Walkability, placement and cell queries go to a CollisionMap, and map
 * events go to a ResourceIndex. Map size, offset and layer queries read the loaded layer list, so
 * load comes before them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;

public final class MapView extends NativeWindow {

	static {
		Logger.getLogger("MapImpl");
	}

	private ResourceIndex triggers;
	private FrameSetLoader layers;
	private CollisionMap collision;

	protected MapView(ScriptContext ctx, WidgetManager manager,
			int width, int height) {
		super(ctx, manager, width, height);
		layers = new FrameSetLoader(ctx.getResourceLoader());
		collision = new CollisionMap(ctx.getResourceLoader());
		triggers = new ResourceIndex(this);
		// paint fires onMoveEnd only when navigator is set, which this constructor does and the
		// other one does not.
		layers.navigator = this;
	}

	protected MapView(ScriptContext ctx, WidgetManager manager,
			int x, int y, int width, int height) {
		super(ctx, manager, x, y, width, height);
		layers = new FrameSetLoader(ctx.getResourceLoader());
		collision = new CollisionMap(ctx.getResourceLoader());
		triggers = new ResourceIndex(this);
	}

	public final void paint(Graphics canvas) {
		FrameSetLoader loader = layers;
		boolean move = false;
		Vector frames = loader.frames;

		// Each paint moves every layer toward its origin by at most speedX/speedY pixels. Example:
		// dx = -10 with speedX 4 moves -4.
		for (int i = frames.size() - 1; i >= 0; --i) {
			TileMap map = (TileMap)frames.elementAt(i);
			boolean moved;
			// Each layer is drawn before it moves, so the move shows on the next paint.
			map.layer.paint(canvas);

			Layer layer = map.layer;
			int sx = layer.getX();
			int sy = layer.getY();
			if (sx == map.originX &&
					sy == map.originY) {
				moved = false;
			} else {
				int dx = map.originX - sx;
				int dy = map.originY - sy;
				// nx and ny are the unit direction, -1, 0 or 1. For example, dy 3 with speedY 4
				// moves the full 3.
				int nx = (dx != 0) ?
					dx / Math.abs(dx) : 0;
				int ny = (dy != 0) ?
					dy / Math.abs(dy) : 0;
				float stepX = dx;
				float stepY = dy;
				if (Math.abs(dx) > map.speedX) {
					stepX = map.speedX * nx;
				}
				if (Math.abs(dy) > map.speedY) {
					stepY = map.speedY * ny;
				}
				layer.move((int) stepX, (int) stepY);
				moved = true;
			}
			move |= moved;
		}
		// Runs when no layer moved and a scroll is pending. onMoveEnd then fires once, and
		// scrollPending is cleared.
		if (!(move || !loader.scrollPending)) {
			loader.scrollPending = false;
			if (loader.navigator != null) {
				NativeWindow nav = loader.navigator;
				Closure eventHandler = (Closure) nav.owner.get("onMoveEnd");
				if (eventHandler != null) {
					// The handler gets the owner followed by two nulls.
					nav.invokeHandler(eventHandler, new Object[] { nav.owner,
								null, null });
				}
			}
		}
		// The window's own content is drawn over the map.
		super.paint(canvas);
	}

	/**
	 * Layers and then triggers are read from one stream, and the collision data is loaded
	 * separately by file id. Returns true also when the stream is null or empty, and false only on
	 * FormatException or IOException.
	 */
	public final boolean load(ScriptContext ctx, String fileId) {
		try {
			InputStream in = ctx.openStream(fileId);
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
	 * firstElement throws if no layer has been loaded.
	 */
	public final String getFirstLayerName() {
		Vector frames = layers.frames;
		TileMap firstMap =
			(TileMap) frames.firstElement();

		return firstMap.name;
	}

	/**
	 * Returns the largest column count over the layers.
	 */
	public final int getColumnCount() {
		return layers.getMaxColumns();
	}

	public final int getRowCount() {
		return layers.getMaxRows();
	}

	public final int getMovableWidth() {
		return layers.getMovableWidth();
	}

	public final int getMovableHeight() {
		return layers.getMovableHeight();
	}

	public final void setMoveSpeed(int speedX, int speedY) {
		Vector frames = layers.frames;
		// Each layer gets the same per-paint step limit.
		for (int i = frames.size() - 1; i >= 0; --i) {
			TileMap map = (TileMap)frames.elementAt(i);
			map.speedX = speedX;
			map.speedY = speedY;
		}
	}

	/**
	 * Clamps the scroll to [0, movable size] per layer and stores it negated as the layer origin.
	 * Example: x = -5 gives origin 0. Setting scrollPending arms the onMoveEnd check in paint.
	 */
	public final void setScroll(int x, int y) {
		FrameSetLoader loader = layers;
		Vector frames = loader.frames;

		for (int i = frames.size() - 1; i >= 0; --i) {
			TileMap map = (TileMap)frames.elementAt(i);
			int clampedX = x;
			int clampedY = y;

			int maxX = map.getMovableWidth();
			int maxY = map.getMovableHeight();

			if (clampedX < 0) {
				clampedX = 0;
			}

			if (clampedY < 0) {
				clampedY = 0;
			}

			if (clampedX > maxX) {
				clampedX = maxX;
			}

			if (clampedY > maxY) {
				clampedY = maxY;
			}

			map.originX = -clampedX;
			map.originY = -clampedY;
		}
		loader.scrollPending = true;
	}

	/**
	 * For each axis, takes the most negative layer position and negates it. For example, layers at
	 * x -40 and -10 give 40; positive positions count as 0.
	 */
	public final int[] getOffset() {
		int[] off = new int[] { 0, 0 };
		FrameSetLoader loader = layers;
		Vector frames = loader.frames;
		for (int i = frames.size() - 1; i >= 0; --i) {
			TileMap map = (TileMap)frames.elementAt(i);
			off[0] = Math.min(off[0], map.layer.getX());
			off[1] = Math.min(off[1], map.layer.getY());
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

	public final boolean canMoveDown(String uuid, int step) {
		return collision.canMoveDown(uuid, step);
	}

	public final boolean canMoveRight(String uuid, int step) {
		return collision.canMoveRight(uuid, step);
	}

	public final boolean canMoveUp(String uuid, int step) {
		return collision.canMoveUp(uuid, step);
	}

	public final boolean canMoveLeft(String uuid, int step) {
		return collision.canMoveLeft(uuid, step);
	}

	public final int[] getCellIndices(String uuid) {
		return collision.getCellIndices(uuid);
	}

	public final int[][] getCells(String uuid) {
		return collision.getCells(uuid);
	}

	public final boolean isFreeIndex(int index) {
		return collision.isFreeIndex(index);
	}

	public final boolean isFreeCell(int row, int col) {
		return collision.isFreeCell(row, col);
	}

	public final boolean triggerEvent(int mapIndex) {
		return triggers.dispatch(mapIndex);
	}

	/**
	 * The collision map converts the pixel position into the index the triggers are keyed by.
	 */
	public final boolean triggerEventAt(int x, int y) {
		int n = collision.toIndex(x, y);
		return triggers.dispatch(n);
	}

	public final void dispatchEvent(StreamHeader ei) {
		// Both EventExecute and EventID carry the event's name.
		Hashtable table = new Hashtable();
		table.put("EventExecute", ei.name);
		table.put("asynFile", ei.asyncFile);
		table.put("asynFunc", ei.asyncFunction);
		table.put("EventID", ei.name);
		table.put("EventName", ei.eventName);
		table.put("EventBundle", ei.payload);
		engine.startAsync(table);
	}

	/**
	 * The map's size in pixels, { width, height }: the largest over all layers.
	 */
	private int[] getMapSize() {
		int[] size = new int[] { 0, 0 };
		Vector frames = layers.frames;
		for (int i = frames.size() - 1; i >= 0; --i) {
			Layer layer = ((TileMap) frames.elementAt(i)).layer;
			size[0] = Math.max(size[0], layer.getWidth());
			size[1] = Math.max(size[1], layer.getHeight());
		}
		return size;
	}

	public final boolean canPlaceAt(String guid, int x, int y) {
		int[] mapSize = getMapSize();
		int mapHeight = mapSize[1];
		int mapWidth = mapSize[0];
		// The upper bound is inclusive, so x equal to the map width still passes to the cell
		// lookup.
		if (x < 0 || y < 0 || x > mapWidth || y > mapHeight) {
			return false;
		}

		int col = collision.toColumn(x);

		int row = collision.toRow(y);

		return collision.isFreeForObject(guid, row, col);
	}

	public final boolean canWalkAt(int mx, int my) {
		int[] mapSize = getMapSize();
		int mapHeight = mapSize[1];
		int mapWidth = mapSize[0];
		// Uses the same inclusive pixel bounds as canPlaceAt, then checks the cell alone rather
		// than an object's footprint.
		if (mx < 0 || my < 0 || mx > mapWidth || my > mapHeight) {
			return false;
		}

		int col = collision.toColumn(mx);

		int row = collision.toRow(my);

		return collision.isFreeCell(row, col);
	}

}
