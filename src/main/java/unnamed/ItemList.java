/*
 * Keeps Item objects in a Vector in insertion order, tracks one selected index, and places each
 * added item through a TableLayout, by default a VerticalLayout spanning the list width. Key
 * events arrive through test and pointer events through handlePointer. In both, the selected or
 * hit item gets the first chance to handle the event, and otherwise the selection moves. Focus
 * changes reach items as onEvent codes: 2 when gaining focus, 3 when losing it, 4 on a pointer
 * release, and 0 or 1 on a fire press or release. swapFocus instead calls onHide and onShow.
 * selectedIndex starts at 0 and is set to -1 by clearSelection, clearItems and removeItemOnly.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Ordered list of items with a selected index and an optional layout.
 */
public final class ItemList implements ContainerListener, Predicate {

    /**
     * An item's position in this Vector is its index for selection, focus moves and getItem.
     */
    protected Vector items = new Vector();
    // the index of the selected item
    private int selectedIndex;

    private int width;
    private int height;
    protected TableLayout layout;
    /**
     * Subtracted from pointer coordinates before hit tests; nothing in this class reassigns it, so
     * it stays (0,0).
     */
    private Position origin = new Position(0, 0);

    public ItemList(int width, int height) {
        this(0, 0, width, height);
    }

    private ItemList(int x, int y, int width, int height) {
        this.width = width;
        this.height = height;

        // set a default layout manager
        layout = new VerticalLayout(this.width);
        layout.initGrid(0, 0, this.width, 0);
    }

    public final void addItem(Item item) {
        // The label is the list size at insertion time, so the third item added gets "2". Labels
        // are not renumbered after removals, so adding after a removal can repeat an existing
        // label.
        item.setLabel("" + items.size());
        // The item is laid out before it is appended, so the layout sees items in list order.
        if (layout != null)
            layout.layout(item);
        items.addElement(item);
    }

    public final void clearSelection() {
        selectedIndex = -1;
    }

    public final void setLayout(TableLayout layout) {
        this.layout = layout;
    }

    public final TableLayout getLayout() {
        return layout;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final Item getItem(int index) {
        return (index >= 0 && index < items.size()) ? (Item) items
                .elementAt(index) : null;
    }

    public final Item findItem(String label) {
        if ((label != null) && !items.isEmpty()) {
            Item item = null;
            int n = items.size() - 1;

            // Searches from the last item to the first, so with repeated labels the most recently
            // added match is returned.
            for (; n >= 0; n--) {
                item = (Item) items.elementAt(n);
                if (label.equals(item.getLabel())) {
                    return item;
                }
            }
        }
        return null;
    }

    public final int indexOf(Item item) {
        if ((item != null) && !items.isEmpty()) {
            return items.indexOf(item);
        }

        return -1;
    }

    /**
     * Removes the item; a selected item loses the focus (state 3) and leaves nothing selected,
     * otherwise the selection stays on its item.
     */
    public final int removeItem(Item item) {
        int index = -1;
        // index is assigned and tested in one step; an item that is not in the list returns -1 and
        // changes nothing.
        if ((index = indexOf(item)) >= 0) {
            Item selected = getSelectedItem();
            if (selected == item) {
                item.onEvent(item, 3);
            }
            items.removeElementAt(index);
            // The selection is recomputed from the previously selected item. If that item was the
            // one removed, or nothing was selected, indexOf gives -1. Otherwise the index follows
            // the item; for example, with item 4 selected, removing item 1 leaves selectedIndex at
            // 3.
            selectedIndex = indexOf(selected);
        }
        return index;

    }

    public static void paintItem(Graphics g, Item item) {
        // Disabled items are not painted.
        if (item.enabled) {
            item.paint(g);
        }

    }

    /**
     * Remove specified item without focus
     * 
     * @param item
     */
    public final void removeItemOnly(Item item) {
        // Removing any item here clears the selection, even when another item was selected, and
        // sends no focus events.
        if (items.contains(item)) {
            if (items.removeElement(item)) {
                selectedIndex = -1;
            }
        }
    }

    public final void clearItems() {
        if (!items.isEmpty()) {
            items.removeAllElements();
        }
        selectedIndex = -1;

    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * call changeItemFocus with hide events on selected item, and display
     * events on the new item.
     */
    private void swapFocus(int old, int index) {
        if (!items.isEmpty()) {
            Item oldItem = null;
            Item newItem = null;

            if ((old >= 0) && (old < items.size())) {
                oldItem = (Item) items.elementAt(old);
            }
            if ((index >= 0) && (index < items.size())) {
                newItem = (Item) items.elementAt(index);
            }

            // onHide is skipped when the old and new positions hold the same item, so re-selecting
            // an item only shows it again.
            if ((oldItem != null) && (oldItem != newItem)) {
                oldItem.onHide();
            }

            newItem.onShow();
        }
    }

    /**
     * Return true-&gt;the selection was moved. False-&gt;selection remains
     * unchanged.
     */
    public final boolean moveSelection(int value) {
        boolean moved = false;
        Item item = null;
        // moveDir is the sign of value, -1 or +1, and the loop widens the step past items that
        // cannot be selected. For example, with index 2 selected, value 1, item 3 unselectable and
        // item 4 selectable, value becomes 2 and the selection moves to 4. Running off either end
        // returns false and leaves the selection as it was.
        int moveDir = value / Math.abs(value);
        while ((selectedIndex + value >= 0)
                && (selectedIndex + value < items.size())) {
            item = (Item) items.elementAt(selectedIndex + value);
            if (item.isSelectable()) {
                moved = true;
                break;
            }
            value += moveDir;
        }
        if (moved) {
            int old = selectedIndex;
            selectedIndex += value;
            swapFocus(old, selectedIndex);
            return true;// 返回是否能移动
        } else {
            return false;
        }
    }

    /**
     * Moves the selection by step and hands the focus from the old item to the new one.
     */
    public final boolean moveFocus(int step) {
        // The old item is captured before moveSelection changes the index, so changeFocus can send
        // it code 3. A successful move therefore fires onHide/onShow through swapFocus and then
        // codes 3 and 2.
        Item item = getSelectedItem();
        if (moveSelection(step)) {
            changeFocus(item, getSelectedItem());
            return true;
        }
        return false;
    }

    /**
     * Measures every item; their places are kept.
     */
    public final void doLayout() {
        // Each item is only validated; setLocation is never called here, so positions stay where
        // the layout or shift put them.
        for (int i = 0; i < items.size(); i++) {
            ((Item) items.elementAt(i)).validate();
        }
    }

    public final int size() {
        return items.size();
    }

    public final Enumeration elements() {
        return items.elements();
    }

    public final Item getSelectedItem() {
        return getItem(selectedIndex);
    }

    /**
     * Send an event to the specified item.
     */
    protected final boolean handleItemEvent(Item item, final Marker marker) {
        if (item != null) {
            // The item's own pointer handling wins. An unhandled release sends code 4, and the
            // item takes focus only if that returns true. Only the first branch makes this method
            // return true.
            if (item.handlePointer(marker)) {
                return true;// Event has been handled.
            } else if (marker.isReleased()) {
                if (item.onEvent(item, 4)) {
                    changeFocus(getSelectedItem(), item);
                }
            }
        }
        return false;
    }

    protected final void changeFocus(Item oldItem, Item newItem) {
        // Sends code 3 to the old item and code 2 to the new one, then points selectedIndex at the
        // new item; an item not in the list gives -1.
        if (oldItem != newItem) {
            if (oldItem != null)
                oldItem.onEvent(oldItem, 3);
            newItem.onEvent(newItem, 2);
            selectedIndex = items.indexOf(newItem);
        }
    }

    public final boolean test(Point event) {
        Item item;
        // For arrows, the item's handler predicate is tried first, then handleKey, and only a
        // press moves the focus. The movement itself is not reported, so the method still returns
        // false. FIRE passes press or release to the item as code 0 or 1 and returns its answer.
        // With no selected item, FIRE returns false.
        switch (event.gameAction) {
            case Canvas.UP:
            case Canvas.LEFT: {
                item = getSelectedItem();
                if (item != null) {
                    if (item.handler != null
                            && item.handler.test(event))
                        return true;
                    else if (item.handleKey(event))
                        return true;

                    else if (event.isPressed()) {
                        // select previous item
                        moveFocus(-1);
                    }
                } else if (event.isPressed()) {
                    // select previous item
                    moveFocus(-1);
                }
                break;

            }
            case Canvas.DOWN:
            case Canvas.RIGHT: {
                item = getSelectedItem();
                if (item != null) {
                    if (item.handler != null
                            && item.handler.test(event))
                        return true;
                    else if (item.handleKey(event))
                        return true;

                    else if (event.isPressed()) {
                        // select next item
                        moveFocus(1);
                    }
                } else if (event.isPressed()) {
                    // select next item
                    moveFocus(1);
                }
                break;

            }
            case Canvas.FIRE: {
                item = getSelectedItem();
                if (item != null) {
                    if (item.handler != null && item.handler.test(event))
                        return true;

                    if (item.handleKey(event))
                        return true;

                    if (event.isPressed())
                        return item.onEvent(item, 0);

                    else
                        return item.onEvent(item, 1);
                }

            }
        }
        return false;
    }

    public final boolean handlePointer(Marker marker) {
        // Press and release go to the first item in list order whose area contains the point,
        // after subtracting origin.
        if (marker.isPressed() || (marker.isReleased())) {
            // iterate through all items. check bounds
            int mx = marker.toPosition().x - origin.x;
            int my = marker.toPosition().y - origin.y;
            int count = items.size();
            for (int i = 0; i < count; i++) {
                Item item = (Item) items.elementAt(i);
                if (item.containsPoint(mx, my)) {
                    return handleItemEvent(item, marker);
                }
            }
        } else if (marker.isDragged()) {
            Position point = marker.toPosition();
            int mx = point.x - origin.x;
            int my = point.y - origin.y;

            Vector items = this.items;
            int itemCount = items.size();

            // Stores the square of the nearest distance from mouse x and
            // mouse y.
            int nearestDist = Integer.MAX_VALUE;

            int currentDistX, currentDistY, currentDist;

            // Stores the index in the items vector of the nearest component.
            int nearestIndex = 0;

            // Loop through all components at this level and compute the nearest
            // one to the pointer.
            for (int i = 0; i < itemCount; i++) {
                Item item = (Item) items.elementAt(i);

                if (!item.isSelectable()) {
                    continue;
                }

                currentDistX = mx
                        - (item.x + (item.getMeasuredWidth() >> 1));
                currentDistY = my
                        - (item.y + (item.getMeasuredHeight() >> 1));
                currentDist = currentDistX * currentDistX + currentDistY
                        * currentDistY;
                if (currentDist < nearestDist) {
                    nearestDist = currentDist;
                    nearestIndex = i;
                }
            }

            // Validate the nearestIndex, but it'll never be < than 0 anyway.
            if ((nearestIndex < items.size()) && (nearestIndex >= 0)) {
                int old = selectedIndex;
                selectedIndex = nearestIndex;

                // Dragging changes only the selection and show/hide state through swapFocus; no
                // onEvent codes are sent, and the method returns false.
                if (old != selectedIndex) {
                    swapFocus(old, selectedIndex);
                }
            }

        }
        return false;
    }

    /**
     * Moves every item by the given offset.
     */
    public final void shift(int dx, int dy) {
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            // Offsets are added to each item's current place rather than replacing it.
            item.setLocation(item.x + dx, item.y + dy);//相对偏移
        }
    }

    /**
     * Clears the layout, then relayouts every item with the given values
     * and adds it to the layout again.
     */
    public final void relayout(int dw, int dh) {
        // The layout is emptied first, so relaying out re-adds every item in list order without
        // keeping the old placements.
        if (layout != null)
            layout.clearAll();
        int n = items.size();
        for (int i = 0; i < n; i++) {
            Item item = (Item) items.elementAt(i);
            item.relayout(dw, dh);
            if (layout != null)
                layout.layout(item);
        }
    }

}
