/*
 * Loads frame-based sprite animations from a binary file and plays, draws and hit-tests them. A
 * ResourceLoader supplies input streams and a string-keyed object cache. load parses regions, then
 * frames, then actions; regions are either source rectangles in one image or separate per-region
 * image files. Frames hold modules, collision boxes and reference points, and actions list frame
 * numbers, optionally with a duration for each entry. At run time the action index and sequence
 * index pick the current frame, which update, paint and the collision tests all read. In
 * separate-image mode the region images must be loaded through acquireActionImages or
 * loadAllImages before paint, and instances built from one cached sprite share those images and
 * their reference counts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteX{

    // Result of combining a module's own transform (row) with the action's transform (column).
    private static int[][] transformTable = {{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}};
    private String name;
    private String imagePath;
    /**
     * One row per action, indexed by actionIndex: [row length, sequence length, timing mode,
     * transform, entries]. With timing mode 1 each entry is a (frame, duration) pair; otherwise
     * each entry is a frame number.
     */
    private short[][] actions;
    private int actionCount;
    /**
     * One row per frame, indexed by the frame numbers stored in the action entries. Rows differ in
     * length because the module, collision and reference-point counts vary per frame.
     */
    private short[][] frameData;
    private int frameCount;
    /**
     * Each row is x, y, width, height of a region inside image. This array stays null when the
     * file uses separate region images.
     */
    private short[][] regions;
    private int regionCount;
    /**
     * Selects the action row that every frame, timing and transform query reads. It starts at 0,
     * so those queries need at least one action.
     */
    private int actionIndex;
    /**
     * A position within the current action's sequence, not a frame number; getCurrentFrameIndex
     * maps it to a frame.
     */
    private int sequenceIndex;
    private Image image;
    /**
     * One image per region, loaded on demand. An entry is null until its region is acquired or
     * loadAllImages runs, and it becomes null again once its count reaches zero.
     */
    private Image[] cachedImages;
    /**
     * Per-region count of acquireActionImages calls that marked the region. releaseActionImages
     * decrements it and frees the image at zero.
     */
    private int[] imageRefCounts;
    /**
     * Set from bit value 2 of the file's flags byte. When true, modules draw whole per-region
     * images instead of rectangles of image.
     */
    private boolean separateImages;
    /**
     * Region i's image path is imagePrefix + i + imageSuffix.
     */
    private String imagePrefix;
    private String imageSuffix;
    /**
     * Milliseconds between frames for actions without per-entry durations. At its default of 0,
     * each updateAnimation after the first advances one frame.
     */
    private int frameDelay;
    /**
     * Largest x + width over all region rectangles. It stays 0 in separate-image mode because no
     * rectangles are read.
     */
    private int maxWidth;
    private int maxHeight;
    private int positionX;
    private int positionY;
    /**
     * Set only after a full parse, or copied from a sprite that was. paint and the collision tests
     * do nothing while it is false.
     */
    private boolean ready;
    /**
     * Time in milliseconds at which the current frame began counting, compared against the frame
     * duration or frameDelay.
     */
    private long lastFrameTime;
    /**
     * Cleared by every sequence change, so the next updateAnimation only records its time and does
     * not advance.
     */
    private boolean timerStarted;
    private boolean paused;

    /**
     * load parses or copies the sprite data and uses image for drawing. name and imagePath are not
     * set here, so getName and getImagePath return null for sprites built this way.
     */
    public SpriteX(ResourceLoader loader, String name, Image image) {
        this.load(loader, name, image);
    }

    /**
     * The sprite data is cached under name and the image under imagePath. A cache hit shares the
     * cached arrays by reference rather than copying them as load does. Position, action and
     * sequence start at their defaults.
     */
    public SpriteX(ResourceLoader loader, String name, String imagePath) {
        this.name = name;
        this.imagePath = imagePath;
        SpriteX cached;
        // The loader's single object cache holds both SpriteX and Image values, so the two keys
        // must not collide.
        if ((cached = (SpriteX)loader.getObject(name)) != null) {
            this.actions = cached.actions;
            this.actionCount = cached.actionCount;
            this.frameData = cached.frameData;
            this.frameCount = cached.frameCount;
            this.regions = cached.regions;
            this.regionCount = cached.regionCount;
            this.cachedImages = cached.cachedImages;
            this.imageRefCounts = cached.imageRefCounts;
            this.separateImages = cached.separateImages;
            this.imagePrefix = cached.imagePrefix;
            this.imageSuffix = cached.imageSuffix;
            this.frameDelay = cached.frameDelay;
            this.maxWidth = cached.maxWidth;
            this.maxHeight = cached.maxHeight;
            this.ready = cached.ready;
        } else {
            // Passing null defers the image; it is filled in below from the image cache or the
            // stream.
            this.load(loader, name, null);
        }

        Image cachedImage;
        // In single-image mode a cached image is reused, so one image object backs every sprite
        // that names the same path.
        if ((cachedImage = (Image)loader.getObject(imagePath)) != null) {
            if (this.separateImages) {
                this.imagePrefix = cached.imagePrefix;
                this.imageSuffix = cached.imageSuffix;
                this.cachedImages = cached.cachedImages;
                this.imageRefCounts = cached.imageRefCounts;
            } else {
                this.image = cachedImage;
            }

        } else {
            if (this.separateImages) {
                // Split the path at the last '.' so region images can be named prefix + index + suffix.
                int index = imagePath.length() - 1;

                // Scans backwards for the last '.'. For "hero.png", imageSuffix becomes ".png" and
                // imagePrefix becomes "hero", so region 3 loads "hero3.png". If there is no '.',
                // the whole path becomes the prefix with an empty suffix, unless a suffix was
                // already set.
                while(true) {
                    if (index < 0) {
                        if (this.imageSuffix == null) {
                            this.imagePrefix = imagePath;
                            this.imageSuffix = "";
                        }
                        break;
                    }

                    if (imagePath.charAt(index) == '.') {
                        this.imageSuffix = imagePath.substring(index);
                        this.imagePrefix = imagePath.substring(0, index);
                        break;
                    }

                    --index;
                }

                // Fresh arrays with every image null and every count zero; no region image is read
                // until an acquire or loadAllImages call.
                this.cachedImages = new Image[this.regionCount];
                this.imageRefCounts = new int[this.regionCount];
            } else {
                Image loaded = null;

                // On failure the exception is only printed and image stays null. Nothing is
                // cached, so a later sprite with the same path tries the stream again.
                try {
                    InputStream stream;
                    loaded = Image.createImage(stream = loader.openStream(imagePath));
                    stream.close();
                    // Caching the decoded image lets later sprites with this imagePath skip
                    // decoding.
                    loader.putObject(imagePath, loaded);
                } catch (Exception e) {
                    System.out.println("can't load spx image\n");
                }

                this.image = loaded;
            }

        }
    }

    /**
     * Gives the copy its own action, frame and region arrays; element 0 of each action and frame
     * array is its length. The image and animation state are copied by reference or value. In
     * separate-image mode there are no region rectangles, and the region images and their counts
     * are shared as the path constructor shares them.
     */
    public SpriteX(SpriteX other) {
        this.actionCount = other.actionCount;
        this.frameCount = other.frameCount;
        this.regionCount = other.regionCount;
        this.actions = new short[this.actionCount][];
        this.frameData = new short[this.frameCount][];
        // A null regions array (separate-image mode) stays null, and the loop guard below then
        // skips the rectangle copy.
        this.regions = other.regions == null ? null : new short[this.regionCount][];

        short length;
        int i;
        for(i = 0; i < this.actionCount; ++i) {
            // Each row's own element 0 sets how many shorts to copy. For example, a timed action
            // with 3 entries has length 10 and copies exactly 10 shorts.
            length = other.actions[i][0];
            this.actions[i] = new short[length];
            System.arraycopy(other.actions[i], 0, this.actions[i], 0, length);
        }

        for(i = 0; i < this.frameCount; ++i) {
            length = other.frameData[i][0];
            this.frameData[i] = new short[length];
            System.arraycopy(other.frameData[i], 0, this.frameData[i], 0, length);
        }

        for(i = 0; this.regions != null && i < this.regionCount; ++i) {
            this.regions[i] = new short[4];
            System.arraycopy(other.regions[i], 0, this.regions[i], 0, 4);
        }

        // Position, sequence and timer state are copied too, so the copy continues from the same
        // frame at the same moment.
        this.actionIndex = other.actionIndex;
        this.sequenceIndex = other.sequenceIndex;
        // The image and the region image arrays are shared, not duplicated, so releasing or
        // unloading through one sprite affects the other.
        this.image = other.image;
        this.separateImages = other.separateImages;
        this.cachedImages = other.cachedImages;
        this.imageRefCounts = other.imageRefCounts;
        this.imagePrefix = other.imagePrefix;
        this.imageSuffix = other.imageSuffix;
        this.frameDelay = other.frameDelay;
        this.maxWidth = other.maxWidth;
        this.maxHeight = other.maxHeight;
        this.positionX = other.positionX;
        this.positionY = other.positionY;
        this.ready = other.ready;
        this.lastFrameTime = other.lastFrameTime;
        this.timerStarted = other.timerStarted;
        this.paused = other.paused;
    }

    /**
     * On a cache hit, the arrays are deep-copied from the cached sprite so this instance can be
     * changed on its own; separate-image region images and their counts are shared. Any
     * exception is printed and swallowed. ready is set only after the whole file is parsed, so a
     * failed load leaves the sprite not ready, and painting and collision tests do nothing.
     */
    private void load(ResourceLoader loader, String path, Image sourceImage) {
        try {
            SpriteX cached;
            // The cache key is the sprite file path, so every sprite loaded from one file after
            // the first copies the first parse instead of reading the stream.
            if ((cached = (SpriteX)loader.getObject(path)) != null) {
                this.actionCount = cached.actionCount;
                this.frameCount = cached.frameCount;
                this.regionCount = cached.regionCount;
                this.actions = new short[this.actionCount][];
                this.frameData = new short[this.frameCount][];
                this.regions = cached.regions == null ? null : new short[this.regionCount][];

                short length;
                int i;
                for(i = 0; i < this.actionCount; ++i) {
                    length = cached.actions[i][0];
                    this.actions[i] = new short[length];
                    System.arraycopy(cached.actions[i], 0, this.actions[i], 0, length);
                }

                for(i = 0; i < this.frameCount; ++i) {
                    length = cached.frameData[i][0];
                    this.frameData[i] = new short[length];
                    System.arraycopy(cached.frameData[i], 0, this.frameData[i], 0, length);
                }

                for(i = 0; this.regions != null && i < this.regionCount; ++i) {
                    this.regions[i] = new short[4];
                    System.arraycopy(cached.regions[i], 0, this.regions[i], 0, 4);
                }

                this.actionIndex = cached.actionIndex;
                this.sequenceIndex = cached.sequenceIndex;
                // The image given by the caller is drawn, not the one of the sprite cached first.
                this.image = sourceImage;
                this.separateImages = cached.separateImages;
                this.cachedImages = cached.cachedImages;
                this.imageRefCounts = cached.imageRefCounts;
                this.imagePrefix = cached.imagePrefix;
                this.imageSuffix = cached.imageSuffix;
                this.maxWidth = cached.maxWidth;
                this.maxHeight = cached.maxHeight;
                this.positionX = cached.positionX;
                this.positionY = cached.positionY;
                this.ready = cached.ready;
                this.lastFrameTime = cached.lastFrameTime;
                this.timerStarted = cached.timerStarted;
                this.paused = cached.paused;
            } else {
                // The stream is read strictly in order: header, regions, frames, then actions. Any
                // short read throws, and the load ends with ready still false.
                InputStream stream = loader.openStream(path);
                DataInputStream input = new DataInputStream(stream);
                // SpriteX file magic
                if (input.readInt() != 1397772888) {
                    throw new ScriptException("invalid SpriteX format\n");
                }

                // Only one format version is accepted; any other version byte aborts the load.
                if (input.readByte() != 34) {
                    throw new ScriptException("version no matching\n");
                }

                byte flags;
                // Bit value 1 of the flags byte must be set or parsing stops. Bit value 2 selects
                // separate region images.
                if (((flags = input.readByte()) & 1) != 1) {
                    throw new ScriptException("byte sequence error\n");
                }

                if ((flags & 2) != 0) {
                    this.separateImages = true;
                }

                // The region count is read in both modes. In separate-image mode no rectangles
                // follow it, and the count only sizes the per-region image arrays.
                this.regionCount = input.readInt();
                if (!this.separateImages) {
                    this.regions = new short[this.regionCount][4];

                    for(int i = 0; i < this.regionCount; ++i) {
                        this.regions[i][0] = input.readShort();
                        this.regions[i][1] = input.readShort();
                        this.regions[i][2] = input.readShort();
                        this.regions[i][3] = input.readShort();
                        // The extents track the furthest right and bottom edge of any region. A
                        // region at x 10 with width 20 raises maxWidth to at least 30.
                        this.maxWidth = Math.max(this.maxWidth, this.regions[i][0] + this.regions[i][2]);
                        this.maxHeight = Math.max(this.maxHeight, this.regions[i][1] + this.regions[i][3]);
                    }
                }

                // Frame layout: [length, modules, collisions, reference points, 4 bounds,
                // 4 shorts per module, 4 shorts per collision box, 2 shorts per reference point]
                this.frameCount = input.readInt();
                // Frames are numbered by their order in the file; action entries and
                // getReferencePointCount index this array with those numbers.
                this.frameData = new short[this.frameCount][];

                int frame;
                for(frame = 0; frame < this.frameCount; ++frame) {
                    int moduleCount = input.readInt();
                    int collisionCount = input.readInt();
                    int referenceCount = input.readInt();
                    // For example, 2 modules, 1 collision box and 3 reference points give 8 + 8 +
                    // 4 + 6 = 26 shorts.
                    int length = 8 + (moduleCount << 2) + (collisionCount << 2) + (referenceCount << 1);
                    this.frameData[frame] = new short[length];
                    this.frameData[frame][0] = (short)length;
                    this.frameData[frame][1] = (short)moduleCount;
                    this.frameData[frame][2] = (short)collisionCount;
                    this.frameData[frame][3] = (short)referenceCount;
                    this.frameData[frame][4] = input.readShort();
                    this.frameData[frame][5] = input.readShort();
                    this.frameData[frame][6] = input.readShort();
                    this.frameData[frame][7] = input.readShort();
                    int offset = 8;

                    // paint reads each module as region index, x offset, y offset and transform
                    // flags, in that order.
                    for(int k = 0; k < moduleCount; ++k) {
                        this.frameData[frame][offset + 0] = input.readShort();
                        this.frameData[frame][offset + 1] = input.readShort();
                        this.frameData[frame][offset + 2] = input.readShort();
                        this.frameData[frame][offset + 3] = input.readShort();
                        offset += 4;
                    }

                    // The collision getters read each box as x, y, width and height, with x and y
                    // relative to the sprite position.
                    for(int k = 0; k < collisionCount; ++k) {
                        this.frameData[frame][offset + 0] = input.readShort();
                        this.frameData[frame][offset + 1] = input.readShort();
                        this.frameData[frame][offset + 2] = input.readShort();
                        this.frameData[frame][offset + 3] = input.readShort();
                        offset += 4;
                    }

                    // Each reference point is an (x, y) pair that the reference point getters
                    // read.
                    for(int k = 0; k < referenceCount; ++k) {
                        this.frameData[frame][offset + 0] = input.readShort();
                        this.frameData[frame][offset + 1] = input.readShort();
                        offset += 2;
                    }
                }

                // Action layout: [length, sequence length, timing mode, transform, sequence entries]
                this.actionCount = input.readInt();
                this.actions = new short[this.actionCount][];

                for(int action = 0; action < this.actionCount; ++action) {
                    int sequenceLength = input.readInt();
                    byte timing;
                    int length;
                    // Timing mode 1 stores a duration after each frame number, doubling the entry
                    // area. For 3 entries the row length is 4 + 6 = 10 instead of 4 + 3 = 7.
                    if ((timing = input.readByte()) == 1) {
                        length = 4 + (sequenceLength << 1);
                    } else {
                        length = sequenceLength + 4;
                    }

                    this.actions[action] = new short[length];
                    this.actions[action][0] = (short)length;
                    this.actions[action][1] = (short)sequenceLength;
                    this.actions[action][2] = (short)timing;
                    // The transform is read as an int but stored as a short; paint uses it as the
                    // column of transformTable.
                    this.actions[action][3] = (short)input.readInt();
                    int offset = 4;
                    if (timing == 1) {
                        for(int k = 0; k < sequenceLength; ++k) {
                            this.actions[action][offset] = input.readShort();
                            this.actions[action][offset + 1] = input.readShort();
                            offset += 2;
                        }
                    } else {
                        for(int k = 0; k < sequenceLength; ++k) {
                            this.actions[action][offset] = input.readShort();
                            ++offset;
                        }
                    }
                }

                this.image = sourceImage;
                // ready is set before the sprite is cached, so copies made from the cache start
                // ready.
                this.ready = true;
                stream.close();
                // Registering the parsed sprite under its path is what lets the cache branch
                // above, and the path constructor, reuse it.
                loader.putObject(path, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the region images used by any frame of the given action and counts one reference per
     * region per call, however often the region appears. If the action's frames use region 2 three
     * times and region 5 once, each count rises by 1. Images load through Image.createImage on a
     * resource path, not through the loader. A failed load leaves the entry null but still raises
     * the count. In single-image mode this does nothing.
     */
    public final void acquireActionImages(int action) {
        if (this.separateImages) {
            int[] used = new int[this.cachedImages.length];
            short sequenceLength = this.actions[action][1];
            short timing = this.actions[action][2];
            int offset = 4;
            // Timed sequences store (frame, duration) pairs, so the frame number sits at every
            // second short and the offset steps by 2.
            if (timing == 1) {
                for(int i = 0; i < sequenceLength; ++i) {
                    short frame = this.actions[action][offset];
                    short moduleCount = this.frameData[frame][1];
                    int moduleOffset = 8;

                    for(int k = 0; k < moduleCount; ++k) {
                        short region = this.frameData[frame][moduleOffset];
                        moduleOffset += 4;
                        // Marking the region instead of counting it here is what keeps repeated
                        // uses in one action to a single reference.
                        used[region] = 1;
                    }

                    offset += 2;
                }
            } else {
                for(int i = 0; i < sequenceLength; ++i) {
                    short frame = this.actions[action][offset];
                    short moduleCount = this.frameData[frame][1];
                    int moduleOffset = 8;

                    for(int k = 0; k < moduleCount; ++k) {
                        short region = this.frameData[frame][moduleOffset];
                        moduleOffset += 4;
                        used[region] = 1;
                    }

                    ++offset;
                }
            }

            // Only missing images are loaded, so a region already acquired through another action
            // keeps its image and only gains a count.
            for(int i = 0; i < this.regionCount; ++i) {
                if (used[i] == 1) {
                    if (this.cachedImages[i] == null) {
                        String regionPath = (new StringBuffer()).append(this.imagePrefix).append(i).append(this.imageSuffix).toString();
                        Image loaded = null;

                        try {
                            loaded = Image.createImage(regionPath);
                        } catch (IOException e) {
                            System.out.println("can't load spx image\n");
                        }

                        this.cachedImages[i] = loaded;
                    }

                    ++this.imageRefCounts[i];
                }
            }

        }
    }

    /**
     * Undoes one acquireActionImages call for the same action by walking the same frames. Counts
     * fall only for regions whose image is present, and an image is dropped when its count reaches
     * zero or below, so the next acquire reloads it. Because the arrays are shared between
     * instances built from one cache entry, a release from any of them affects the rest.
     */
    public final void releaseActionImages(int action) {
        if (this.separateImages) {
            int[] used = new int[this.cachedImages.length];
            short sequenceLength = this.actions[action][1];
            short timing = this.actions[action][2];
            int offset = 4;
            if (timing == 1) {
                for(int i = 0; i < sequenceLength; ++i) {
                    short frame = this.actions[action][offset];
                    short moduleCount = this.frameData[frame][1];
                    int moduleOffset = 8;

                    for(int k = 0; k < moduleCount; ++k) {
                        short region = this.frameData[frame][moduleOffset];
                        moduleOffset += 4;
                        used[region] = 1;
                    }

                    offset += 2;
                }
            } else {
                for(int i = 0; i < sequenceLength; ++i) {
                    short frame = this.actions[action][offset];
                    short moduleCount = this.frameData[frame][1];
                    int moduleOffset = 8;

                    for(int k = 0; k < moduleCount; ++k) {
                        short region = this.frameData[frame][moduleOffset];
                        moduleOffset += 4;
                        used[region] = 1;
                    }

                    ++offset;
                }
            }

            for(int i = 0; i < this.regionCount; ++i) {
                if (used[i] == 1 && this.cachedImages[i] != null) {
                    --this.imageRefCounts[i];
                    if (this.imageRefCounts[i] <= 0) {
                        this.cachedImages[i] = null;
                    }
                }
            }

        }
    }

    /**
     * Loads every missing region image and sets each count to exactly 1, replacing earlier counts.
     * A single release of an action then frees its regions. Failed loads are ignored and leave the
     * entry null.
     */
    public final void loadAllImages() {
        if (this.separateImages) {
            for(int i = 0; i < this.regionCount; ++i) {
                if (this.cachedImages[i] == null) {
                    String regionPath = (new StringBuffer()).append(this.imagePrefix).append(i).append(this.imageSuffix).toString();
                    Image loaded = null;

                    try {
                        loaded = Image.createImage(regionPath);
                    } catch (IOException e) {
                    }

                    this.cachedImages[i] = loaded;
                }

                this.imageRefCounts[i] = 1;
            }

        }
    }

    /**
     * Drops every region image and zeroes every count, including those acquired by other sprites
     * that share these arrays. A later paint needs a new acquire or loadAllImages first.
     */
    public final void unloadAllImages() {
        if (this.separateImages) {
            for(int i = 0; i < this.regionCount; ++i) {
                this.cachedImages[i] = null;
                this.imageRefCounts[i] = 0;
            }

        }
    }

    public final String getName() {
        return this.name;
    }

    public final String getImagePath() {
        return this.imagePath;
    }

    // Passing true resumes the animation (restarting its timer if it was paused); false pauses it.
    public final void setRunning(boolean running) {
        // Restarting the clock on resume keeps the paused time from counting toward the current
        // frame's duration.
        if (this.paused && running) {
            this.lastFrameTime = System.currentTimeMillis();
        }

        this.paused = !running;
    }

    public final boolean isRunning() {
        if (!this.paused) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the single-image source for this instance only; the cached image and other sprites
     * are unaffected.
     */
    public final void setImage(Image image) {
        this.image = image;
    }

    public final void setPosition(int x, int y) {
        this.positionX = x;
        this.positionY = y;
    }

    public final void translate(int dx, int dy) {
        this.positionX += dx;
        this.positionY += dy;
    }

    public final int getPositionX() {
        return this.positionX;
    }

    public final int getPositionY() {
        return this.positionY;
    }

    public final int getMaxWidth() {
        return this.maxWidth;
    }

    public final int getMaxHeight() {
        return this.maxHeight;
    }

    /**
     * Clearing ready suppresses painting and every collision test, which all return early or
     * report false.
     */
    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final boolean isReady() {
        return this.ready;
    }

    /**
     * Selecting the current action again returns at once, so the animation does not restart. Any
     * other valid index rewinds to the first entry and restarts timing; an index outside
     * 0..actionCount-1 throws ScriptException.
     */
    public final void setActionIndex(int actionIndex) {
        if (actionIndex == this.actionIndex) {
            return;
        }

        if (actionIndex < 0 || actionIndex >= this.actionCount) {
            throw new ScriptException((new StringBuffer()).append("SpriteX actionIndex OutOfBounds:").append(actionIndex).append("/").append(this.actionCount).toString());
        }

        this.actionIndex = actionIndex;
        this.sequenceIndex = 0;
        this.timerStarted = false;
    }

    public final int getActionIndex() {
        return this.actionIndex;
    }

    public final int getActionCount() {
        return this.actionCount;
    }

    public final void setSequenceIndex(int sequenceIndex) {
        // The valid range comes from the current action's sequence length, so set the action
        // first.
        if (sequenceIndex < 0 || sequenceIndex >= this.getSequenceLength()) {
            throw new ScriptException("Sprite sequenceIndex Index OutoutBounds.");
        }

        this.sequenceIndex = sequenceIndex;
        this.timerStarted = false;
    }

    public final int getSequenceIndex() {
        return this.sequenceIndex;
    }

    /**
     * The transform of the current action; paint treats 0 as untransformed and uses 1 to 7 as the
     * transformTable column.
     */
    private int getTransform() {
        return this.actions[this.actionIndex][3];
    }

    public final void nextFrame() {
        // Wraps to the first entry: with a sequence length of 4, index 3 becomes 0. A sequence
        // length of 0 makes the modulo throw ArithmeticException.
        this.sequenceIndex = (this.sequenceIndex + 1) % this.getSequenceLength();
        this.timerStarted = false;
    }

    public final void previousFrame() {
        // Wraps backwards: index 0 moves to the last entry, length - 1.
        if (this.sequenceIndex == 0) {
            this.sequenceIndex = this.getSequenceLength() - 1;
        } else {
            --this.sequenceIndex;
        }

        this.timerStarted = false;
    }

    /**
     * Advances at most one entry per call, and sets lastFrameTime to now rather than adding the
     * duration, so surplus time is dropped. With a duration of 100, lastFrameTime 1000 and now
     * 1250, one entry is advanced and lastFrameTime becomes 1250. The first call after a sequence
     * change only starts the clock.
     */
    public final void updateAnimation(long now) {
        if (!this.isRunning()) {
            return;
        }

        long elapsed;
        if (this.hasFrameDurations()) {
            if (!this.timerStarted) {
                this.timerStarted = true;
                this.lastFrameTime = now;
            }

            // In timing mode each entry's own duration applies, read from the short after its
            // frame number.
            int duration = this.getCurrentFrameDuration();
            elapsed = now - this.lastFrameTime;
            if (elapsed >= duration) {
                this.nextFrame();
                this.lastFrameTime = now;
            }

        } else {
            if (!this.timerStarted) {
                this.timerStarted = true;
                this.lastFrameTime = now;
            }

            elapsed = now - this.lastFrameTime;
            // Without per-entry durations the single frameDelay applies to every entry of every
            // such action.
            if (elapsed >= this.frameDelay) {
                this.nextFrame();
                this.lastFrameTime = now;
            }

        }
    }

    public final void setFrameDelay(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    public final int getFrameDelay() {
        return this.frameDelay;
    }

    /**
     * Feeds the system clock into updateAnimation; callers with their own time base can call
     * updateAnimation directly.
     */
    public final void update() {
        if (this.isRunning()) {
            long now = System.currentTimeMillis();
            this.updateAnimation(now);
        }
    }

    /**
     * Maps a sequence position to a frame number without bounds checks. In timing mode position 2
     * reads element 4 + 4 = 8; otherwise it reads element 6.
     */
    public final int getFrameIndex(int sequenceIndex) {
        if (this.hasFrameDurations()) {
            return this.actions[this.actionIndex][4 + (sequenceIndex << 1)];
        } else {
            return this.actions[this.actionIndex][sequenceIndex + 4];
        }
    }

    public final int getCurrentFrameIndex() {
        if (this.hasFrameDurations()) {
            return this.actions[this.actionIndex][4 + (this.sequenceIndex << 1)];
        } else {
            return this.actions[this.actionIndex][4 + this.sequenceIndex];
        }
    }

    public final int getSequenceLength() {
        return this.actions[this.actionIndex][1];
    }

    public final boolean hasFrameDurations() {
        if (this.actions[this.actionIndex][2] == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only meaningful in timing mode. Sequence position 2 reads element 4 + 4 + 1 = 9, the
     * duration paired with the frame at element 8.
     */
    public final int getCurrentFrameDuration() {
        return this.actions[this.actionIndex][4 + (this.sequenceIndex << 1) + 1];
    }

    public final int getReferencePointX(int index) {
        int frame = this.getCurrentFrameIndex();
        // Skips the 8 header shorts, the modules and the collision boxes. With 2 modules and 1
        // box, reference point 1 starts at 8 + 8 + 4 + 2 = 22.
        int offset = 8 + (this.frameData[frame][1] << 2) + (this.frameData[frame][2] << 2) + (index << 1);
        short value = this.frameData[frame][offset];
        int result = 0;
        // Transform 0 keeps the stored x and transform 2 negates it. Any other transform
        // contributes 0, so only the position is returned.
        switch(this.getTransform()) {
            case 0:
                result = value;
                break;
            case 2:
                result = -value;
                break;
            default:
                break;
        }

        return result + this.positionX;
    }

    public final int getReferencePointY(int index) {
        int frame = this.getCurrentFrameIndex();
        int offset = 8 + (this.frameData[frame][1] << 2) + (this.frameData[frame][2] << 2) + (index << 1);
        short value = this.frameData[frame][offset + 1];
        short result = 0;
        // Transforms 0 and 2 both keep the stored y; any other transform contributes 0.
        switch(this.getTransform()) {
            case 0:
                result = value;
                break;
            case 2:
                result = value;
                break;
            default:
                break;
        }

        return result + this.positionY;
    }

    /**
     * Throws ScriptException for a frame number outside 0..frameCount-1; unlike the collision
     * getters, this one checks the frame.
     */
    public final int getReferencePointCount(int frame) {
        if (frame < 0 || frame >= this.frameCount) {
            throw new ScriptException("getReferencePointCount error.");
        }

        return this.frameData[frame][3];
    }

    public final int getCurrentReferencePointCount() {
        return this.getReferencePointCount(this.getCurrentFrameIndex());
    }

    /**
     * The frame number is not range-checked, only the box index. With 3 modules, box 1 starts at 8
     * + 12 + 4 = 24, so x, y, width and height sit at 24 to 27. Positions add the sprite position;
     * sizes do not.
     */
    public final int getCollisionX(int frame, int index) {
        if (index < 0 || index >= this.frameData[frame][2]) {
            throw new ScriptException("getCollidesX error");
        } else {
            int offset = 8 + (this.frameData[frame][1] << 2) + (index << 2);
            return this.frameData[frame][offset] + this.positionX;
        }
    }

    public final int getCollisionY(int frame, int index) {
        if (index < 0 || index >= this.frameData[frame][2]) {
            throw new ScriptException("getCollidesY error.");
        } else {
            int offset = 8 + (this.frameData[frame][1] << 2) + (index << 2) + 1;
            return this.frameData[frame][offset] + this.positionY;
        }
    }

    public final int getCollisionWidth(int frame, int index) {
        if (index < 0 || index >= this.frameData[frame][2]) {
            // Unlike the other collision getters, this throws ArrayIndexOutOfBoundsException, not
            // ScriptException.
            throw new ArrayIndexOutOfBoundsException("getCollidesWidth error.");
        } else {
            int offset = 8 + (this.frameData[frame][1] << 2) + (index << 2) + 2;
            return this.frameData[frame][offset];
        }
    }

    public final int getCollisionHeight(int frame, int index) {
        if (index < 0 || index >= this.frameData[frame][2]) {
            throw new ScriptException("getCollidesHeight Error.");
        } else {
            int offset = 8 + (this.frameData[frame][1] << 2) + (index << 2) + 3;
            return this.frameData[frame][offset];
        }
    }

    /**
     * The current-frame helpers follow the current action and sequence, so results change as the
     * animation advances.
     */
    private int currentCollisionX(int index) {
        return this.getCollisionX(this.getCurrentFrameIndex(), index);
    }

    private int currentCollisionY(int index) {
        return this.getCollisionY(this.getCurrentFrameIndex(), index);
    }

    private int currentCollisionWidth(int index) {
        return this.getCollisionWidth(this.getCurrentFrameIndex(), index);
    }

    private int currentCollisionHeight(int index) {
        return this.getCollisionHeight(this.getCurrentFrameIndex(), index);
    }

    private int getCollisionCount() {
        return this.frameData[this.getCurrentFrameIndex()][2];
    }

    /**
     * Tests box otherIndex of the other sprite, in its world coordinates, against this sprite's
     * box ownIndex. The result is false if either sprite is not ready.
     */
    public final boolean collidesWith(SpriteX other, int otherIndex, int ownIndex, int mode) {
        if (other.ready && this.ready) {
            return this.collidesWith(other.currentCollisionX(otherIndex), other.currentCollisionY(otherIndex), other.currentCollisionWidth(otherIndex), other.currentCollisionHeight(otherIndex), ownIndex, mode);
        } else {
            return false;
        }
    }

    /**
     * The image's width and height form the rectangle placed at x, y.
     */
    public final boolean collidesWith(Image image, int x, int y, int ownIndex, int mode) {
        return this.collidesWith(x, y, image.getWidth(), image.getHeight(), ownIndex, mode);
    }

    // Mode 1 tests for overlap, mode 2 tests whether the rectangle lies inside the collision box.
    public final boolean collidesWith(int x, int y, int width, int height, int ownIndex, int mode) {
        // Boxes are read before the mode check, so an invalid ownIndex throws even when the mode
        // is invalid too.
        boolean contained = false;
        if (!this.ready) {
            return false;
        } else {
            int boxX = this.currentCollisionX(ownIndex);
            int boxY = this.currentCollisionY(ownIndex);
            int boxWidth = this.currentCollisionWidth(ownIndex);
            int boxHeight = this.currentCollisionHeight(ownIndex);
            if (mode == 1) {
                // intersects counts touching edges as overlap.
                return intersects(boxX, boxY, boxWidth, boxHeight, x, y, width, height);
            } else if (mode == 2) {
                // The rectangle must lie fully inside the box, edges included. In a box at (0, 0)
                // of size 10 by 10, a 4 by 4 rectangle at (6, 6) fits, since 6 + 4 <= 10; at (7,
                // 6) it does not.
                if (y >= boxY && y + height <= boxY + boxHeight && x >= boxX && x + width <= boxX + boxWidth) {
                    contained = true;
                }

                return contained;
            } else {
                // Modes other than 1 and 2 throw ScriptException.
                throw new ScriptException("ArithmeticException");
            }
        }
    }

    /**
     * Uses box 0 of each current frame in overlap mode. The count checks return false when either
     * frame has no boxes, instead of letting the getters throw.
     */
    public final boolean collidesWithSprite(SpriteX other) {
        if (other.ready && this.ready) {
            if (this.getCollisionCount() != 0 && other.getCollisionCount() != 0) {
                return this.collidesWith(other, 0, 0, 1);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Checks the box count first so a frame without boxes gives false rather than an exception
     * from the getters.
     */
    public final boolean collidesWith(Image image, int x, int y) {
        if (!this.ready) {
            return false;
        } else if (this.getCollisionCount() == 0) {
            return false;
        } else {
            return this.collidesWith(image, x, y, 0, 1);
        }
    }

    public final boolean collidesWith(int x, int y, int width, int height) {
        if (!this.ready) {
            return false;
        } else if (this.getCollisionCount() == 0) {
            return false;
        } else {
            return this.collidesWith(x, y, width, height, 0, 1);
        }
    }

    /**
     * A null Graphics throws ScriptException, and a sprite that is not ready draws nothing.
     * Modules draw in stored order, so later modules cover earlier ones. The caller's clip is
     * saved and restored around drawing.
     */
    public final void paint(Graphics graphics, int x, int y) {
        if (graphics == null) {
            throw new ScriptException("SpriteX Paint Error.");
        } else if (this.ready) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int transform;
            // With transform 0, each module is placed at its stored offset from x, y and tested
            // against the clip before drawing.
            if ((transform = this.getTransform()) == 0) {
                int frame = this.getCurrentFrameIndex();
                short moduleCount = this.frameData[frame][1];
                int offset = 8;
                for (int module = 0; module < moduleCount; module++) {
                    if (this.separateImages) {
                        short region = this.frameData[frame][offset + 0];
                        int drawX = this.frameData[frame][offset + 1] + x;
                        int drawY = this.frameData[frame][offset + 2] + y;
                        short flags = this.frameData[frame][offset + 3];
                        // The region image must already be loaded; a null entry here throws
                        // NullPointerException, so acquire the action's images before painting.
                        int width = this.cachedImages[region].getWidth();
                        int height = this.cachedImages[region].getHeight();
                        int boundsWidth;
                        int boundsHeight;
                        // Flag bit value 4 swaps width and height for the visibility test, so a 10
                        // by 30 module is tested as 30 by 10.
                        if ((flags & 4) != 0) {
                            boundsWidth = height;
                            boundsHeight = width;
                        } else {
                            boundsWidth = width;
                            boundsHeight = height;
                        }
                        // Modules wholly outside the current clip are skipped without a draw call.
                        if (intersects(drawX, drawY, boundsWidth, boundsHeight, clipX, clipY, clipWidth, clipHeight)) {
                            drawClipped(graphics, this.cachedImages[region], 0, 0, width, height, drawX, drawY);
                        }
                    } else {
                        short region = this.frameData[frame][offset + 0];
                        int drawX = this.frameData[frame][offset + 1] + x;
                        int drawY = this.frameData[frame][offset + 2] + y;
                        short flags = this.frameData[frame][offset + 3];
                        short srcX = this.regions[region][0];
                        short srcY = this.regions[region][1];
                        short srcWidth = this.regions[region][2];
                        short srcHeight = this.regions[region][3];
                        short boundsWidth;
                        short boundsHeight;
                        if ((flags & 4) != 0) {
                            boundsWidth = srcHeight;
                            boundsHeight = srcWidth;
                        } else {
                            boundsWidth = srcWidth;
                            boundsHeight = srcHeight;
                        }
                        if (intersects(drawX, drawY, boundsWidth, boundsHeight, clipX, clipY, clipWidth, clipHeight)) {
                            drawClipped(graphics, this.image, srcX, srcY, srcWidth, srcHeight, drawX, drawY);
                        }
                    }
                    offset += 4;
                }
            } else {
                int frame = this.getCurrentFrameIndex();
                short moduleCount = this.frameData[frame][1];
                int offset = 8;
                for (int module = 0; module < moduleCount; module++) {
                    if (this.separateImages) {
                        short region = this.frameData[frame][offset + 0];
                        int drawX = this.frameData[frame][offset + 1] + x;
                        int drawY = this.frameData[frame][offset + 2] + y;
                        short flags = this.frameData[frame][offset + 3];
                        int width = this.cachedImages[region].getWidth();
                        int height = this.cachedImages[region].getHeight();
                        int boundsWidth;
                        int boundsHeight;
                        if ((flags & 4) != 0) {
                            boundsWidth = height;
                            boundsHeight = width;
                        } else {
                            boundsWidth = width;
                            boundsHeight = height;
                        }
                        // offsetX and offsetY are the negated module offsets, because drawX is x
                        // plus the stored offset.
                        int offsetX = x - drawX;
                        int offsetY = y - drawY;
                        // flags must be 0 to 7 or the table lookup throws
                        // ArrayIndexOutOfBoundsException. The combined value only decides whether
                        // the visibility test swaps width and height.
                        int combined = transformTable[flags][transform];
                        // Mirror or rotate the module position around the sprite origin.
                        switch (transform) {
                            // Mirrors across the sprite origin: a module at offset 10 with width
                            // 20 and x of 100 moves from 110..130 to 100 - (20 + 10) = 70..90, the
                            // same span reflected about x 100. Transforms 4 to 7 also swap the x
                            // and y offsets.
                            case 1:
                                drawY = y - (boundsHeight - offsetY);
                                break;
                            case 2:
                                drawX = x - (boundsWidth - offsetX);
                                break;
                            case 3:
                                drawX = x - (boundsWidth - offsetX);
                                drawY = y - (boundsHeight - offsetY);
                                break;
                            case 4:
                                drawX = x - offsetY;
                                drawY = y - offsetX;
                                break;
                            case 5:
                                drawX = x - (boundsHeight - offsetY);
                                drawY = y - offsetX;
                                break;
                            case 6:
                                drawX = x - offsetY;
                                drawY = y - (boundsWidth - offsetX);
                                break;
                            case 7:
                                drawX = x - (boundsHeight - offsetY);
                                drawY = y - (boundsWidth - offsetX);
                                break;
                            default:
                                break;
                        }
                        int combinedWidth;
                        int combinedHeight;
                        if ((combined & 4) != 0) {
                            combinedWidth = height;
                            combinedHeight = width;
                        } else {
                            combinedWidth = width;
                            combinedHeight = height;
                        }
                        if (intersects(drawX, drawY, combinedWidth, combinedHeight, clipX, clipY, clipWidth, clipHeight)) {
                            drawClipped(graphics, this.cachedImages[region], 0, 0, width, height, drawX, drawY);
                        }
                        // The offset advances inside each branch here rather than after the branch
                        // as in the untransformed loop.
                        offset += 4;
                    } else {
                        short region = this.frameData[frame][offset + 0];
                        int drawX = this.frameData[frame][offset + 1] + x;
                        int drawY = this.frameData[frame][offset + 2] + y;
                        short flags = this.frameData[frame][offset + 3];
                        short srcX = this.regions[region][0];
                        short srcY = this.regions[region][1];
                        short srcWidth = this.regions[region][2];
                        short srcHeight = this.regions[region][3];
                        short boundsWidth;
                        short boundsHeight;
                        if ((flags & 4) != 0) {
                            boundsWidth = srcHeight;
                            boundsHeight = srcWidth;
                        } else {
                            boundsWidth = srcWidth;
                            boundsHeight = srcHeight;
                        }
                        // As in the separate-image branch, these are the negated module offsets,
                        // used to reflect the module around x, y.
                        int offsetX = x - drawX;
                        int offsetY = y - drawY;
                        // The combined transform chooses the bounds used for the clip test below;
                        // flags outside 0 to 7 throw.
                        int combined = transformTable[flags][transform];
                        // Mirror or rotate the module position around the sprite origin.
                        switch (transform) {
                            case 1:
                                drawY = y - (boundsHeight - offsetY);
                                break;
                            case 2:
                                drawX = x - (boundsWidth - offsetX);
                                break;
                            case 3:
                                drawX = x - (boundsWidth - offsetX);
                                drawY = y - (boundsHeight - offsetY);
                                break;
                            case 4:
                                drawX = x - offsetY;
                                drawY = y - offsetX;
                                break;
                            case 5:
                                drawX = x - (boundsHeight - offsetY);
                                drawY = y - offsetX;
                                break;
                            case 6:
                                drawX = x - offsetY;
                                drawY = y - (boundsWidth - offsetX);
                                break;
                            case 7:
                                drawX = x - (boundsHeight - offsetY);
                                drawY = y - (boundsWidth - offsetX);
                                break;
                            default:
                                break;
                        }
                        short combinedWidth;
                        short combinedHeight;
                        if ((combined & 4) != 0) {
                            combinedWidth = srcHeight;
                            combinedHeight = srcWidth;
                        } else {
                            combinedWidth = srcWidth;
                            combinedHeight = srcHeight;
                        }
                        // The source rectangle comes from regions while the destination follows
                        // the transformed position.
                        if (intersects(drawX, drawY, combinedWidth, combinedHeight, clipX, clipY, clipWidth, clipHeight)) {
                            drawClipped(graphics, this.image, srcX, srcY, srcWidth, srcHeight, drawX, drawY);
                        }
                        offset += 4;
                    }
                }
            }
            // Restores the clip that was read on entry, so the caller's clip is unchanged after
            // painting.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Edges are inclusive: (0, 0, 10, 10) and (10, 0, 5, 5) share only the line x = 10 yet count
     * as intersecting.
     */
    private static boolean intersects(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        if (otherY + otherHeight >= y && otherY <= y + height && otherX + otherWidth >= x && otherX <= x + width) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws at the stored position set by setPosition and translate.
     */
    public final void paint(Graphics graphics) {
        this.paint(graphics, this.positionX, this.positionY);
    }

    /**
     * Narrows the clip to the destination rectangle and draws the whole image shifted so that
     * pixel (srcX, srcY) lands on (destX, destY). With srcX 32 and destX 100, the image's left
     * edge is drawn at 68 and only columns 32 onward show. An anchor of 0 means top-left
     * placement. The saved clip is restored so the next module is not limited to this rectangle.
     */
    private static void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(destX, destY, width, height);
        graphics.drawImage(image, destX - srcX, destY - srcY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
