/*
 * Lays out a container's visible children in one row or one column, placing each after the
 * previous one plus a gap. It reports the summed length and the largest cross size as
 * childrenWidth and childrenHeight.
 */
package unnamed;

/**
 * Stacks its visible children along its orientation (1 vertical, 0 horizontal) with vgap or hgap
 * between them.
 */
public class LinearLayout extends ChildContainer {
	// Set by bindModel inside UiView's constructor, so it has no initializer.
	protected int orientation;

	public LinearLayout(StyleRegistry registry, AttributeSet attributes) {
		this(registry, "LinearLayout", attributes);
	}

	protected LinearLayout(StyleRegistry registry, String tag, AttributeSet attributes) {
		super(registry, tag, attributes);
	}

	/**
	 * Any orientation other than 0 is laid out vertically.
	 */
	protected void bindModel(AttributeSet attributes) {
		this.orientation = attributes.getInt("orientation", 1);
	}

	/**
	 * Example: vertical, vgap 5, visible children 20 and 30 high gives y positions 0 and 25,
	 * childrenHeight 55, and childrenWidth equal to the wider child.
	 */
	protected void layoutChildren(int width, int height) {
		int position = 0;
		int breadth = 0;
		boolean first = true;
		for (int i = 0; i < this.children.size(); i++) {
			UiView child = (UiView) this.children.elementAt(i);
			// Hidden children get neither a gap nor space.
			if (!child.isVisible()) {
				continue;
			}
			child.measure(width, height);
			if (!first) {
				position += (this.orientation == 0) ? this.hgap : this.vgap;
			}
			first = false;
			if (this.orientation == 0) {
				child.setLocation(position, 0);
				position += child.getMeasuredWidth();
				breadth = Math.max(breadth, child.getMeasuredHeight());
			} else {
				child.setLocation(0, position);
				position += child.getMeasuredHeight();
				breadth = Math.max(breadth, child.getMeasuredWidth());
			}
		}
		if (this.orientation == 0) {
			this.childrenWidth = position;
			this.childrenHeight = breadth;
		} else {
			this.childrenWidth = breadth;
			this.childrenHeight = position;
		}
	}
}
