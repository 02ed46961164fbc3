package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A view that holds child views: the child list, the selected child, key and touch routing to it,
 * and the layout of the children. moveNext steps toward index 0 (up/left) and movePrevious toward
 * the end (down/right), the way ScrollView's key handling uses them.
 */
public abstract class ChildContainer extends UiView {
	public Vector children = new Vector();
	public int selectedIndex = -1;
	public Positioned positioned;
	protected int childrenWidth;
	protected int childrenHeight;

	protected ChildContainer(StyleRegistry registry, String tag, AttributeSet attributes) {
		super(registry, tag, attributes);
	}

	public void addView(UiView child) {
		this.children.addElement(child);
		child.setLayout(this);
	}

	public void removeAllViews() {
		for (int i = 0; i < this.children.size(); i++) {
			((UiView) this.children.elementAt(i)).setLayout(null);
		}
		this.children.removeAllElements();
		this.selectedIndex = -1;
		clearRendering();
	}

	public int indexOfChild(UiView child) {
		return this.children.indexOf(child);
	}

	public UiView getChildAt(int index) {
		if (index < 0 || index >= this.children.size()) {
			return null;
		}
		return (UiView) this.children.elementAt(index);
	}

	public UiView findViewById(String id) {
		if (id == null) {
			return null;
		}
		if (id.startsWith("@view/")) {
			id = id.substring("@view/".length());
		}
		for (int i = 0; i < this.children.size(); i++) {
			UiView child = (UiView) this.children.elementAt(i);
			String childId = child.elementId;
			if (childId != null && childId.startsWith("@view/")) {
				childId = childId.substring("@view/".length());
			}
			if (id.equals(childId)) {
				return child;
			}
			if (child instanceof ChildContainer) {
				UiView found = ((ChildContainer) child).findViewById(id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The width the children may use: the positioned source's, else the parent's, else this
	 * view's content width.
	 */
	public int getValidWidth() {
		if (this.positioned instanceof Component) {
			// the test screen's UiPanel: Component.getX() is its position, not its size
			return ((Component) this.positioned).getBoundsWidth();
		}
		if (this.positioned != null) {
			return this.positioned.getX();
		}
		if (this.layout != null) {
			return this.layout.getValidWidth();
		}
		return this.contentWidth;
	}

	public int getValidHeight() {
		if (this.positioned instanceof Component) {
			// the test screen's UiPanel: Component.getY() is its position, not its size
			return ((Component) this.positioned).getBoundsHeight();
		}
		if (this.positioned != null) {
			return this.positioned.getY();
		}
		if (this.layout != null) {
			return this.layout.getValidHeight();
		}
		return this.contentHeight;
	}

	public UiView getSelectedItem() {
		return getChildAt(this.selectedIndex);
	}

	/**
	 * Selects a focusable child and returns the selected index afterwards.
	 */
	public int selectItem(UiView item) {
		int index = indexOfChild(item);
		if (index >= 0 && index != this.selectedIndex && canFocus(item)) {
			setSelection(this.selectedIndex, index);
		}
		return this.selectedIndex;
	}

	public int selectByIndex(int index) {
		return selectItem(getChildAt(index));
	}

	public void setSelection(int from, int to) {
		UiView old = getChildAt(from);
		if (old != null) {
			old.clearFocus();
		}
		this.selectedIndex = to;
		UiView item = getChildAt(to);
		if (item != null) {
			item.requestFocus();
		}
	}

	public void changeFocus(UiView from, UiView to) {
		setSelection(indexOfChild(from), indexOfChild(to));
	}

	public boolean press(UiView child) {
		return child.invokeAction();
	}

	public boolean canFocus(UiView view) {
		return view.isVisible() && view.isFocusable();
	}

	/**
	 * Selects the nearest focusable child before the selection (from the end when none is selected).
	 */
	public boolean moveNext() {
		int start = (this.selectedIndex < 0) ? this.children.size() : this.selectedIndex;
		for (int i = start - 1; i >= 0; i--) {
			if (canFocus(getChildAt(i))) {
				setSelection(this.selectedIndex, i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Selects the nearest focusable child after the selection (the first one when none is selected).
	 */
	public boolean movePrevious() {
		for (int i = this.selectedIndex + 1; i < this.children.size(); i++) {
			if (canFocus(getChildAt(i))) {
				setSelection(this.selectedIndex, i);
				return true;
			}
		}
		return false;
	}

	public boolean selectNext() {
		for (int i = this.selectedIndex + 1; i < this.children.size(); i++) {
			if (canFocus(getChildAt(i))) {
				setSelection(this.selectedIndex, i);
				return true;
			}
		}
		return false;
	}

	public boolean selectPrevious() {
		for (int i = this.selectedIndex - 1; i >= 0; i--) {
			if (canFocus(getChildAt(i))) {
				setSelection(this.selectedIndex, i);
				return true;
			}
		}
		return false;
	}

	public boolean skipViews(int count) {
		boolean moved = false;
		for (int i = Math.abs(count); i > 0; i--) {
			if (!((count > 0) ? selectNext() : selectPrevious())) {
				break;
			}
			moved = true;
		}
		return moved;
	}

	public boolean handleKey(UiView sender, Point event) {
		UiView selected = getSelectedItem();
		if (selected != null && selected.handleKey(this, event)) {
			return true;
		}
		if (event.isPressed()) {
			switch (event.gameAction) {
			case 1:
			case 2:
				if (moveNext()) {
					return true;
				}
				break;
			case 5:
			case 6:
				if (movePrevious()) {
					return true;
				}
				break;
			default:
				break;
			}
		}
		return super.handleKey(sender, event);
	}

	public boolean handleTouch(UiView sender, Marker marker) {
		int px = marker.x - this.x;
		int py = marker.y - this.y;
		for (int i = this.children.size() - 1; i >= 0; i--) {
			UiView child = (UiView) this.children.elementAt(i);
			if (canFocus(child) && child.containsPoint(px, py)) {
				if (marker.isPressed() && child != getSelectedItem()) {
					changeFocus(getSelectedItem(), child);
				}
				return child.handleTouch(this, marker.offsetBy(this.x, this.y));
			}
		}
		return super.handleTouch(sender, marker);
	}

	public void clearFocus() {
		super.clearFocus();
		onReset();
	}

	public void clearRendering() {
	}

	public void positionView(UiView child) {
		measureChild(child);
		updateLayout();
	}

	public void measureChild(UiView child) {
		child.measure(getResolvedWidth(), getResolvedHeight());
	}

	public int getResolvedWidth() {
		return this.contentWidth;
	}

	public int getResolvedHeight() {
		return this.contentHeight;
	}

	public void updateLayout() {
		layoutChildren(getResolvedWidth(), getResolvedHeight());
		onPostLayout();
	}

	/**
	 * Measures every child where it stands; the content extent is their bounding box.
	 */
	protected void layoutChildren(int width, int height) {
		int right = 0;
		int bottom = 0;
		for (int i = 0; i < this.children.size(); i++) {
			UiView child = (UiView) this.children.elementAt(i);
			child.measure(width, height);
			right = Math.max(right, child.x + child.getMeasuredWidth());
			bottom = Math.max(bottom, child.y + child.getMeasuredHeight());
		}
		this.childrenWidth = right;
		this.childrenHeight = bottom;
	}

	public void onPostLayout() {
	}

	public void onReset() {
	}

	/**
	 * fill_parent (-1) takes the offered size and a fixed size is used as given; wrap_content (-2)
	 * lays the children out in the offered size and then takes their extent.
	 */
	protected void applySize(int width, int height) {
		setWidth(this.model.width < 0 ? width : this.model.width);
		setHeight(this.model.height < 0 ? height : this.model.height);
		layoutChildren(getResolvedWidth(), getResolvedHeight());
		if (this.model.width == -2) {
			setContentWidth(this.childrenWidth);
		}
		if (this.model.height == -2) {
			setContentHeight(this.childrenHeight);
		}
		onPostLayout();
		invalidate();
	}

	/**
	 * isDirty() means "measured" here: applySize ends with invalidate().
	 */
	protected void paintChildren(Graphics g) {
		for (int i = 0; i < this.children.size(); i++) {
			UiView child = (UiView) this.children.elementAt(i);
			if (!child.isDirty()) {
				measureChild(child);
			}
			g.translate(child.x, child.y);
			try {
				child.paint(g);
			} finally {
				g.translate(-child.x, -child.y);
			}
		}
	}
}
