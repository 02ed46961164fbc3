/*
 * Arranges items in a grid whose cells are themselves TableLayouts: a cell with no children holds
 * one item in context, and a cell with children is a nested grid. Cells are kept in a Hashtable
 * keyed by row-major index and are linked to their neighbours above, below and to either side, so
 * growing one cell widens its column, heightens its row and shifts the cells after it. Each call
 * to layout fills the cell at index and moves on, and isComplete tells when every cell is filled.
 * When a later item makes earlier cells grow, markDirty clears laidOut up the parent chain, and
 * relayout then re-runs layout over all cells.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class TableLayout {
    private int hGap;
    protected int vGap;
    private int rows;
    protected int cols;
    /**
     * Largest width and height seen among laid-out child cells.
     */
    protected int maxWidth;
    protected int maxHeight;
    /**
     * Far edge of the latest laid-out child, measured from this grid's origin; width and height
     * grow to cover it.
     */
    int insetX;
    int insetY;
    /**
     * For a grid, the index of the next cell to fill; for a leaf, how many items it has taken, so
     * a 1x1 leaf is complete at 1.
     */
    protected int index;
    /**
     * Child cells keyed by Integer row-major index, so index i sits at row i / cols, column i %
     * cols.
     */
    protected Hashtable children = new Hashtable();
    int x;
    int y;
    int width;
    int height;
    /**
     * above points at the cell one row up and below at the cell one row down; previous and next
     * link the previous and next cell in the same row.
     */
    TableLayout above;
    TableLayout below;
    private TableLayout previous;
    private TableLayout next;
    /**
     * Grid holding this cell; its gaps are the ones used when placing this cell's own children,
     * and it is advanced when this cell fills.
     */
    TableLayout parent;
    /**
     * True once laid out with no size change since; size changes and markDirty clear it, and it
     * gates both the early return in layout and relayout.
     */
    private boolean laidOut;
    /**
     * Item placed in a leaf cell; a grid passes it on to the child it is filling.
     */
    Item context;

    static {
        Logger.getLogger("TableLayout");
    }

    public TableLayout(int cols) {
        this(1, cols, 0, 0);
    }

    public TableLayout(int rows, int cols) {
        this(rows, cols, 0, 0);
    }

    /**
     * Both counts must be nonzero; every cell is created empty and linked during construction.
     */
    public TableLayout(int rows, int cols, int colSpace, int rowSpace) {
        if(rows == 0 || cols == 0) {
            throw new IllegalArgumentException("neither rows nor cols can be zero");
        }
        this.rows = rows;
        this.cols = cols;
        initInsets(colSpace, rowSpace);
    }

    public void initInsets(int colSpace, int rowSpace) {
        initGrid(0, 0, colSpace, rowSpace);
    }

    /**
     * Discards any existing cells and builds rows*cols empty 1x1 cells at the given origin with
     * the given gaps.
     */
    public void initGrid(int origx, int origy, int colSpace, int rowSpace) {
        clearLayout();
        x = origx;
        y = origy;
        hGap = colSpace;
        vGap = rowSpace;
        for (int i = 0; i < rows * cols; i++) {
            putCell(i, new TableLayout());
        }
    }

    /**
     * Unlike clearAll, this drops every child cell, so a grid has no cells until initGrid runs
     * again.
     */
    public final void clearLayout() {
        width = height = 0;
        maxWidth = maxHeight = 0;
        index = 0;
        children.clear();
        context = null;
        laidOut = false;
    }

    /**
     * Keeps the cells but resets sizes, index and item here and recursively in each child, so the
     * same grid can be filled again.
     */
    public final void clearAll() {
        width = height = 0;
        maxWidth = maxHeight = 0;
        index = 0;
        if (!children.isEmpty()) {
            for (Enumeration e = children.elements(); e.hasMoreElements(); ((TableLayout) e.nextElement()).clearAll()) {
            }
        }
        context = null;
        laidOut = false;
    }

    /**
     * Links the cell at index i to its neighbours in both directions and positions it from them;
     * gaps come from this grid's parent, so a grid without one places cells edge to edge. Example:
     * with 3 columns, i = 4 is row 1, column 1, with cell 1 above, 7 below, 3 before and 5 after.
     */
    protected void placeCell(TableLayout tl, int i) {
        if (tl != null) {
            tl.parent = this;
            if (i != 0) {
                int row = i / cols;
                int col = i % cols;
                if (row != 0) {
                    TableLayout t = (TableLayout) children.get(new Integer((row - 1) * cols + col));
                    tl.above = t;
                    if (t != null) {
                        t.below = tl;
                        tl.y = (t.y + t.height + (parent == null ? 0 : parent.vGap));
                    }

                    t = (TableLayout) children.get(new Integer((row + 1) * cols + col));
                    tl.below = t;
                    if (t != null) {
                        t.above = tl;
                        // A cell already below is pushed down only if it would overlap this one.
                        if (t.y <= tl.y) {
                            t.y = (tl.y + tl.height + (parent == null ? 0 : parent.vGap));
                        }
                    }
                }
                else {
                    // First-row cells start at the grid's origin and are then moved to the right
                    // of their previous cell.
                    tl.x = this.x;
                    tl.y = this.y;
                }

                if (col != 0) {
                    TableLayout t = (TableLayout) children.get(new Integer(i - 1));
                    tl.previous = t;
                    if (t != null) {
                        t.next = tl;
                        tl.x = (t.x + t.width + (parent == null ? 0 : parent.hGap));
                    }

                    // The next cell is moved to sit just after this one, keeping the row packed.
                    if (col + 1 < cols) {
                        t = (TableLayout) children.get(new Integer(i + 1));
                        tl.next = t;
                        if (t != null) {
                            t.previous = tl;
                            t.x = (tl.x + tl.width + (parent == null ? 0 : parent.hGap));
                        }
                    }

                }
            }
            else {
                tl.x = this.x;
                tl.y = this.y;
            }
        }
    }

    /**
     * A single-cell leaf; it is complete after one item.
     */
    protected TableLayout() {
        cols = rows = 1;
    }

    /**
     * Widens this cell to the widest cell above it in the column and reports whether it grew.
     */
    private boolean matchColumnWidth() {
        TableLayout tl = this;
        boolean chg = false;
        for (tl = above; tl != null;) {
            if (this.width < tl.width) {
                this.width = tl.width;
                chg = true;
            }
            tl = tl.above;
        }
        return chg;
    }

    /**
     * Heightens this cell to the tallest cell before it in the row and reports whether it grew.
     */
    private boolean matchRowHeight() {
        TableLayout tl = this;
        boolean chg = false;
        for (tl = previous; tl != null;) {
            if (this.height < tl.height) {
                this.height = tl.height;
                chg = true;
            }
            tl = tl.previous;
        }
        return chg;
    }

    /**
     * Raises every shorter cell in this row to this cell's height, which also pushes the cells
     * below each of them down; if any changed while the grid was laid out, that grid and its
     * ancestors are marked for relayout.
     */
    private void spreadHeight() {
        TableLayout tl;
        int raised = 0;
            //spread height along the previous and next chains
            for (tl = previous; tl != null; tl = tl.previous) {
                if (tl.height < height) {
                    tl.setHeight(height);
                    ++raised;
                }
            }

            for (tl = next; tl != null; tl = tl.next) {
                if (tl.height < height) {
                    tl.setHeight(height);
                    ++raised;
                }
            }

        if (raised > 0 && parent.laidOut) {
            parent.markDirty();
        }
    }

    /**
     * Widens every narrower cell in this column, shifting the cells to the right of each, and
     * marks the enclosing grids dirty just as spreadHeight does.
     */
    private void spreadWidth() {
        TableLayout tl;
        int raised = 0;
            //spread width along the above and below chains
            for (tl = above; tl != null; tl = tl.above) {
                if (tl.width < width) {
                    tl.setWidth(width);
                    ++raised;
                }
            }

            for (tl = below; tl != null; tl = tl.below) {
                if (tl.width < width) {
                    tl.setWidth(width);
                    ++raised;
                }
            }

        if (raised > 0 && parent.laidOut) {
            parent.markDirty();
        }
    }

    /**
     * Places one item and returns false only when a grid has no cell left to fill; a grid already
     * laid out and complete returns at once. A grid recurses into the cell at index, while a leaf
     * stores the item, sizes itself and positions it.
     */
    public boolean layout(Item item) {
        if(laidOut && isComplete()) {
            return true;
        }
        if (!children.isEmpty()) {
            if (item != null) {
                context = item;
            }
            // All cells are used, so the item is not placed.
            if (index >= children.size()) {
                return false;
            }
            laidOut = true;
            TableLayout childAt;
            // a missing or already complete cell is replaced by a new one
            if ((childAt = (TableLayout) children.get(new Integer(index))) == null || childAt.isComplete()) {
                childAt = new TableLayout();
                children.put(new Integer(index), childAt);
                placeCell(childAt, index);
                positionCell(childAt);
                advance();
            } else {
                placeCell(childAt, index);
            }
            TableLayout lastChild = null;
            // The child advances this grid's index when it takes the item, so the child just
            // filled is normally at index - 1.
            childAt.layout(context);
            if (index > 0) {
                lastChild = (TableLayout) children.get(new Integer(index - 1));
            } else {
                lastChild = (TableLayout) children.get(new Integer(index));
            }
            maxWidth = Math.max(maxWidth, lastChild.width);
            maxHeight = Math.max(maxHeight, lastChild.height);

            // A nested grid that has filled its last cell moves its own parent on to the next
            // cell.
            if (parent != null && index >= children.size()) {
                parent.advance();
            }
            try {
                // Grow to cover the child's far edge measured from this grid's origin. Example: an
                // origin x of 10 and a child at x 50 with width 30 give an insetX of 70.
                insetX = childAt.x + childAt.width - this.x;
                insetY = childAt.y + childAt.height - this.y;
                this.width = Math.max(this.width, insetX);
                this.height = Math.max(this.height, insetY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs only if all cells are filled and a child's growth has cleared laidOut;
            // positions may change, so the size is measured again afterwards.
            relayout();
            try {
            if (index > 0) {
                lastChild = (TableLayout) children.get(new Integer(index - 1));
            } else {
                lastChild = (TableLayout) children.get(new Integer(index));
            }
                TableLayout tl = lastChild;
                insetX = tl.x + tl.width - this.x;
                insetY = tl.y + tl.height - this.y;
                this.width = Math.max(this.width, insetX);
                this.height = Math.max(this.height, insetY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // A new item counts as filling the leaf; layout(null) from relayout repositions the
            // current item without advancing.
            if (item != null && context != item) {
                context = item;
                advance();
            }
            context.validate();
            
            laidOut = true;
            // Adopt the column's width and the row's height so far before measuring the item.
            matchColumnWidth();
            matchRowHeight();
            // x follows the left neighbour plus the gap, else the cell above, else the parent's
            // origin; y follows the cell above plus the gap, else the parent, else the left
            // neighbour.
            if (previous != null) {
                x = previous.x + previous.width + (parent == null ? 0 : parent.hGap);
            } else if (above != null) {
                x = above.x;
            } else if (parent != null) {
                x = parent.x;
            }
            if (above != null) {
                y = above.y + above.height + (parent == null ? 0 : parent.vGap);
            } else if (parent != null) {
                y = parent.y;
            } else if (previous != null) {
                y = previous.y;
            }
            // width is set before setWidth, so setWidth sees no change and only clears laidOut;
            // the column is widened through spreadWidth.
            if (width < context.getMeasuredWidth()) {
                width = context.getMeasuredWidth();
                spreadWidth();
                setWidth(width);
            }
            if (height < context.getMeasuredHeight()) {
                height = context.getMeasuredHeight();
                spreadHeight();
                setHeight(height);
            }
            int x = this.x;
            int y = this.y;
            int w = width;
            int h = height;
            // The item is offset inside the cell by AnchorMath, based on the cell size, the item
            // size and the anchor.
            context.setLocation(
                    x + AnchorMath.anchorX(w, context.getMeasuredWidth(), context.getAnchor()),
                    y + AnchorMath.anchorY(h, context.getMeasuredHeight(), context.getAnchor()));
            // Tell the enclosing grid that this cell is filled.
            if (parent != null) {
                parent.advance();
            }
        }
        return true;
    }

    /**
     * For a grid, counts the cells still to fill from index onward, summed through nested grids; a
     * leaf returns rows*cols whether or not it holds an item. Example: a 2x3 grid at index 4
     * counts cells 4 and 5 and returns 2.
     */
    public final int countCells() {
        int i = 0;
        if (!children.isEmpty()) {
            for (int j = index; j < children.size(); ++j) {
                i += ((TableLayout) children.get(new Integer(j))).countCells();
            }
        }
        else {
            i = rows * cols;
        }
        return i;
    }

    public final int getMaxWidth() {
        return maxWidth;
    }

    public final int getMaxHeight() {
        return maxHeight;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getRows() {
        return rows;
    }

    public final int getCols() {
        return cols;
    }

    public final void setHGap(int hGap) {
        this.hGap = hGap;
    }

    public final void setVGap(int vGap) {
        this.vGap = vGap;
    }

    /**
     * Valid indices run from 0 to the number of cells minus one.
     */
    public final TableLayout getCell(int i) {
        if (i < 0 || i >= children.size()) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Ilegal Index:").append(i).toString());
        }
        return (TableLayout) children.get(new Integer(i));
    }

    /**
     * Replacing a cell carries over the old cell's links and item and marks this grid for layout;
     * placeCell then re-links and positions the new cell.
     */
    public void putCell(int i, TableLayout tl) {
        TableLayout old;
        if ((old = (TableLayout) children.get(new Integer(i))) != null) {
            tl.above = old.above;
            tl.below = old.below;
            tl.previous = old.previous;
            tl.next = old.next;
            tl.parent = this;
            tl.context = old.context;
            laidOut = false;
        }
        children.put(new Integer(i), tl);
        placeCell(tl, i);
    }

    public final void setOrigin(int left, int top) {
        x = left;
        y = top;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * A grid is complete when every one of its cells is complete; a leaf is complete when index
     * reaches rows*cols.
     */
    public boolean isComplete() {
        if (!children.isEmpty()) {
            for (int j = 0; j < children.size(); ++j) {
                if (!((TableLayout) children.get(new Integer(j))).isComplete()) {
                    return false;
                }
            }
            return true;
        }
        if (cols * rows <= index) {
            return true;
        }
        return false;
    }

    public final void setParent(TableLayout tl) {
        parent = tl;
    }

    /**
     * Counts one more filled cell or item and returns the new count.
     */
    public int advance() {
        return ++index;
    }

    /**
     * Clears laidOut here and in every ancestor, so the next layout pass recomputes them.
     */
    private void markDirty() {
        laidOut = false;
        if (parent != null) {
            parent.markDirty();
        }
    }

    public final int getIndex() {
        return index;
    }

    public final void setY(int top) {
        y = top;
    }

    /**
     * A new cell that starts a row goes to the parent's x, or 0, just below the cell before it;
     * nothing happens at index 0 or mid-row.
     */
    protected final void positionCell(TableLayout tl) {
        TableLayout last;
        if ((last = (TableLayout) children.get(new Integer(index - 1))) == null) {
            return;
        }
        if (index % cols == 0) {
            tl.x = (parent == null ? 0 : parent.x);
            tl.y = (last.y + last.height + (parent == null ? 0 : parent.vGap));
        }
    }

    /**
     * Changes the width and shifts every later cell in the row by the difference; going from 40 to
     * 55, for example, moves each one 15 to the right. Also clears laidOut.
     */
    private void setWidth(int newWidth) {
        int delta = newWidth - width;
        width = newWidth;
        laidOut = false;
        // shift the following cells by the change in width
        if (delta != 0) {
            for (TableLayout tl = next; tl != null; tl = tl.next) {
                tl.x = tl.x + delta;
            }
        }
    }

    /**
     * Changes the height and shifts every cell below in the column by the difference; also clears
     * laidOut.
     */
    private void setHeight(int newHeight) {
        int delta = newHeight - height;
        height = newHeight;
        laidOut = false;
        // shift the following cells by the change in height
        if (delta != 0) {
            for (TableLayout tl = below; tl != null; tl = tl.below) {
                tl.y = tl.y + delta;
            }
        }
    }

    /**
     * Re-runs layout over every cell from 0 once the grid is full and has been marked dirty.
     * laidOut is set first, so the nested calls do not start another relayout unless a child marks
     * the grid dirty again; leaves that lay out again advance index back up.
     */
    protected final void relayout() {
        if (!isComplete() || laidOut) {
            return;
        }
        laidOut = true;
        index = 0;
        for (int j = index; j < children.size(); ++j) {
            ((TableLayout) children.get(new Integer(j))).layout(null);
        }
    }
}
