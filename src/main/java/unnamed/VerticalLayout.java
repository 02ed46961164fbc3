/*
 * Lays out child cells keyed by index and links each cell to the cells above and below it in the
 * same column. Each new cell is positioned below the cell above it. layout either fills the
 * current cell or, when there are no children yet, creates the first one. It then grows width and
 * height to cover the child's extent from this layout's origin. advance moves to the next index
 * and marks height for recomputation.
 */
package unnamed;

/**
 * 一种2-D线性排列布局管理器.
 */
public final class VerticalLayout extends TableLayout {

	static {
		Logger.getLogger("VerticalLayout");
	}

	public VerticalLayout(int hGap) {
		super(1);
		this.insetX = hGap;
		
	}	

	// 初始化迭代步长.
	
	public final void initInsets(int hGap, int vGap) {

		// The current x and y are kept; only the gaps are changed.
		initGrid(x, y, hGap, vGap);
	}



	// 初始化迭代状态
	public final void initGrid(int x, int y, int hGap, int vGap) {

		this.x = x;
		this.y = y;
		this.insetX = hGap;
		this.insetY = vGap;
		// The size restarts at the gap values and grows again as cells are laid out.
		this.width = insetX;
		this.height = insetY;
	}

	// 需要补齐的行记录
	private boolean pending;

	protected final void placeCell(TableLayout cell, int index) {
		cell.setParent(this);

		// Cell 0, like any first-row cell below, gets a parent but no vertical links.
		if (index == 0) return;

		// 计算单元行列编号.
		int r = index / cols;
		// With 2 columns, index 5 gives row 2 and column 1, so the cell above is index 3 and the
		// cell below is index 7.
		int c = index % cols;

		if (r == 0) return;

		// 从相邻对象获取坐标信息.
		int neighbour = (r - 1) * cols + c;
		Object adjacent = children.get(new Integer(neighbour));
		
		// above
		cell.above = (TableLayout) adjacent;
		
		if (adjacent != null) {
			((TableLayout) adjacent).below = cell;
			
			// 根据上个元素包围盒尺寸矫正游标
			cell.setY(((TableLayout) adjacent).y + ((TableLayout) adjacent).height + (parent == null ? 0 : parent.vGap));
			
		}

		neighbour = (r + 1) * cols + c;
		adjacent = children.get(new Integer(neighbour));
		
		// below

		cell.below = (TableLayout) adjacent;

		if (adjacent != null) {
			((TableLayout) adjacent).above = cell;
			
			// A cell below that overlaps or sits above this one is pushed down under it.
			if (((TableLayout) adjacent).y <= cell.y) {
				((TableLayout) adjacent).setY(cell.y + cell.height + (parent == null ? 0 : parent.vGap));
			}
			
		}

	}

	public final boolean layout(Item item) {
		

		TableLayout neighbour;
		TableLayout child;
		
        if (!children.isEmpty()) {

			// 获取环境标签.
			if (item != null) {this.context = item;}

			// 获取当前行元素,已完成的元素需要重新创建.
			child = (TableLayout) children.get(new Integer(index));
			// A completed cell is replaced by a new one under the same index.
			if (child != null && child.isComplete()) {
				child = null;
			}

			boolean createdNow = false;
			if (child == null) {
				child = new TableLayout();
				children.put(new Integer(index), child);
				placeCell(child, index);
				positionCell(child);
				createdNow = true;
			}
			// placeCell runs again here, so a newly created cell is linked twice and an existing
			// one has its links refreshed.
			placeCell(child, index);

			child.layout(context);

			// 更新容器内的参考尺寸
			maxWidth = Math.max(maxWidth, child.getWidth());
			maxHeight = Math.max(maxHeight, child.getHeight());
			width = maxWidth;
			// Height is reset to the child's bottom only for a new cell or after advance;
			// otherwise it is only ever raised by the max below.
			if (createdNow || pending) {
				pending = false;
				height = child.getY() + child.getHeight();
			}

			// 布局调整
			relayout();

			try {

			// 并获取当前布局后的包围盒尺寸
        	insetX = child.getX() + child.getWidth() - x;
        	// These insets are the child's right and bottom edges measured from this layout's
        	// origin.
        	insetY = child.getY() + child.getHeight() - y;

        	// 更新容器内的参考尺寸
        	width = Math.max(width, insetX);
        	height = Math.max(height, insetY);

            } catch (Exception e) {e.printStackTrace();}

			return true;

		}

		// 创建首个元素
		child = new TableLayout();
		children.put(new Integer(index), child);
		// 设置布局环境到首个元素
		placeCell(child, index);

		// 初始化首个元素的绝对定位位置.

		positionCell(child);

		// 获取环境标签,并渲染元素.
        if (item != null) {this.context = item;}

        child.layout(context);

        try {
            // 获取当前布局的包围盒尺寸
            insetX = child.getX() + child.getWidth() - x;
            insetY = child.getY() + child.getHeight() - y;

            // 更新容器内的参考尺寸
            width = Math.max(width, insetX);
            height = Math.max(height, insetY);
        }catch(Exception e){e.printStackTrace();}

		// 布局调整
		relayout();

        try {
        	 // The previous cell's edges are checked after relayout; at index 0 the cell just
        	 // created is used instead.
        	 if (index > 0) {
                 neighbour = (TableLayout) children.get(new Integer(index - 1));
             } else {
                 neighbour = (TableLayout) children.get(new Integer(index));
             }

             // 重新获取当前布局的包围盒尺寸
             insetX = neighbour.getX() + neighbour.getWidth() - x;
             insetY = neighbour.getY() + neighbour.getHeight() - y;

             // 重新更新尺寸矫正
             width = Math.max(width, insetX);
             height = Math.max(height, insetY);
        }catch(Exception e){e.printStackTrace();}

        return true;
	}

    /*
    * 子视图位置信息插入*/
    public final void putCell(int index, TableLayout cell){
        children.put(new Integer(index),cell);
        placeCell(cell, index);
    }

	/**
	 * 布局信息迭代至下一个单元
	 */
	public final int advance() {

		// Forces the next layout call to recompute height from the current cell.
		pending = true;
		return ++index;
	}

	public final boolean isComplete() {
		// Always false, so this layout never reports itself complete.
		return false;
	}

}
