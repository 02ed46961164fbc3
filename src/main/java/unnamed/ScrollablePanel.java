/*
 * Hosts an ItemList in a clipped panel that scrolls vertically. scrollOffset runs from 0 down to
 * -maxScroll and is added to each item's y only while that item is painted or hit-tested, so items
 * keep their layout coordinates. updateLayout must run after items are added: it lays them out,
 * derives maxScroll from the lowest item, attaches or drops the ThemedScrollbar and fills
 * visibleItems, the cache of items meeting the list area that painting, key navigation and pointer
 * hit-testing all read. Arrow keys move the focus to the nearest visible item in that direction by
 * squared distance, falling back to list order or to one scrollStep, and each arrow path ends in
 * syncScrollbar. Pointer events go to the KineticScroller while it is active, otherwise to the
 * topmost visible item under the point.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollablePanel extends Widget {
   private int contentHeight;
   private int contentWidth;
   private int sideOffset = 0;
   /**
    * Vertical scroll position: 0 shows the top, -maxScroll the bottom. It is added to item.y for
    * painting and culling and subtracted from pointer y for hit-testing.
    */
   public int scrollOffset = 0;

   private int contentEnd = 0;                 // bottom edge of the lowest item
   private int focusColor;
   private int scrollStep;
   private boolean focusVisible = true;
   protected int maxScroll;                    // how far the content can be scrolled
   public ThemedScrollbar scrollbar;               // the associated scrollbar
   public boolean scrollbarVisible = true;    // attach a scrollbar when the content overflows?
   private Theme config;
   private boolean paintEnabled = true;

   public int backgroundColor = 0xffffff;
   public boolean paintBackground = true;
   /**
    * Orientation handed to attachScrollbar whenever updateLayout finds the content overflowing.
    */
   private int initialScrollbarMode;
   /**
    * Together with scrollbarY, the translation applied just before the scrollbar is painted; only
    * setOrigin sets it.
    */
   int scrollbarX;
   private int scrollbarY;
   private int overscrollMargin = 1;           // to reveal the focus rect
   /**
    * Graphics anchor bits that updateLayout uses to place the table layout inside the content
    * area.
    */
   public int contentAnchor;
   public ItemList itemList;
   private KineticScroller scroller;
   /**
    * Items whose rectangle, shifted by scrollOffset, meets the item list area, in list order. It
    * is empty until updateLayout runs and is replaced, not edited, by refreshVisibleItems after
    * every offset change.
    */
   private Vector visibleItems;
   /**
    * The scrollOffset last seen by syncScrollbar, so that it rebuilds visibleItems only when the
    * offset really moved.
    */
   private int lastScroll;

   /**
    * Centres the panel in the manager, since the subtraction binds before the shift: a 240-wide
    * manager and a 200-wide panel give left 20. The scrollbar mode is always 1, which places the
    * bar at the right.
    */
   public ScrollablePanel(WidgetManager manager, int panelWidth, int panelHeight, int style) {
      this(manager.width - panelWidth >> 1, manager.height - panelHeight >> 1, panelWidth, panelHeight, 1);
   }

   public ScrollablePanel(int left, int top, int panelWidth, int panelHeight, int scrollbarMode) {
      this.lastScroll = this.scrollOffset;
      this.contentAnchor = Graphics.TOP | Graphics.LEFT;
      this.setBounds(left, top, panelWidth, panelHeight);
      // Reserves the scrollbar's width plus a 1-pixel gap. With panelWidth 200 and barsize 6,
      // contentWidth is 193, and attachScrollbar(1) puts the bar at x 194, ending at the panel
      // edge.
      this.contentWidth = panelWidth - 1 - GameMidlet.settings.getInt("scrollbar:barsize");
      this.contentHeight = panelHeight;
      this.itemList = new ItemList(this.contentWidth, this.contentHeight);
      this.setHandler(this.itemList);
      this.config = GameMidlet.settings;
      this.focusColor = this.config.getInt("panel:focusedrect:color");
      this.focusVisible = this.config.getBoolean("panel:focusedrect:visible");
      this.scrollStep = this.config.getInt("panel:scrollstep");
      this.initialScrollbarMode = scrollbarMode;
      this.scroller = new KineticScroller();
      this.visibleItems = new Vector();
   }

   public final void attachScrollbar(int orientation) {
      // The scrollbar is built at most once per attach, from the content size. Orientation 1
      // places it right of the content and 2 below it; any other value creates nothing. The
      // scroller is attached on every call with whatever scrollbar is current.
      if (this.scrollbar == null) {
         if (orientation == 1) {
            this.scrollbar = new ThemedScrollbar((byte)1, this.contentWidth, this.contentHeight);
            this.scrollbar.setLocation(this.contentWidth + 1, 0);
         } else if (orientation == 2) {
            this.scrollbar = new ThemedScrollbar((byte)2, this.contentWidth, this.contentHeight);
            this.scrollbar.setLocation(0, this.contentHeight + 1);
         }
      }

      this.scroller.attach(this, this.scrollbar);
   }

   public final void detachScrollbar() {
      this.scrollbar = null;
      this.scroller.detach();
   }

   public final Position getPosition() {
      return new Position(this.x, this.y);
   }

   public final void addItem(Item item) {
      this.itemList.addItem(item);
   }

   public final Item findItem(String name) {
      return this.itemList.findItem(name);
   }

   public final int indexOfItem(Item item) {
      return this.itemList.indexOf(item);
   }

   private Item getFocusedItem() {
      return this.itemList.getItem(this.itemList.getSelectedIndex());
   }

   /**
    * The width left for items after the scrollbar column, not the full panel width.
    */
   public final int getClipWidth() {
      return this.contentWidth;
   }

   public final void setPaintBackground(boolean paintBackground) {
      this.paintBackground = paintBackground;
   }

   public final void setContentAnchor(int contentAnchor) {
      this.contentAnchor = contentAnchor;
   }

   public final void setLayout(TableLayout layout) {
      this.itemList.setLayout(layout);
   }

   public final synchronized void paint(Graphics graphics) {
      if (this.paintEnabled) {
         try {
            // Items and the scrollbar are drawn in panel-local coordinates. The finally clause
            // restores the caller's translation even if painting throws.
            graphics.translate(this.x, this.y);
            this.paintContents(graphics);
         } finally {
            graphics.translate(-this.x, -this.y);
         }
      }
   }

   public final synchronized void paintContents(Graphics graphics) {
      if (this.paintEnabled) {
         if (this.scroller != null) {
            // Advances the kinetic scroller once per painted frame, before any item position is
            // computed.
            this.scroller.step();
         }

         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         // The caller's clip is saved above and restored at the end, so the panel can intersect it
         // with its own bounds and later replace it for the scrollbar.
         graphics.clipRect(0, 0, this.width, this.height);
         if (this.paintBackground) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, this.width, this.height);
         }

         if (!this.visibleItems.isEmpty()) {
            Item selected = this.itemList.getSelectedItem();
            Enumeration items = this.visibleItems.elements();

            while (items.hasMoreElements()) {
               Item item = (Item)items.nextElement();
               // The selected item is skipped here and drawn after the loop, so its focus border
               // lies above its neighbours.
               if (item != null && selected != item) {
                  int originalY = item.y;
                  // Worked example: panel height 100, item y 150 and height 20, scrollOffset -60
                  // gives shiftedY 90. That is at most 100 and its bottom 110 is at least 0, so
                  // the item is painted.
                  int shiftedY = originalY + this.scrollOffset;
                  if (shiftedY <= this.height && shiftedY + item.getMeasuredHeight() >= 0) {
                     // paintItem draws at item.y, so the field is moved to the screen position
                     // only for this call and restored so the layout coordinates stay unscrolled.
                     item.y = shiftedY;
                     ItemList.paintItem(graphics, item);
                     item.y = originalY;
                  }
               }
            }
         }

         // the focused item is painted last, on top of the others
         Item focused = this.itemList.getSelectedItem();
         if (focused != null) {
            int originalY = focused.y;
            int shiftedY = originalY + this.scrollOffset;
            // The focused item is culled against the item list's height rather than the panel's
            // height.
            if (shiftedY <= this.itemList.getHeight() && shiftedY + focused.getMeasuredHeight() >= 0) {
               focused.y = shiftedY;
               ItemList.paintItem(graphics, focused);
               focused.y = originalY;
               if (this.focusVisible) {
                  // The border is one pixel narrower and shorter than the item, so it sits inside
                  // the item's measured bounds.
                  UiUtil.drawBorder(graphics, this.focusColor, focused.x, shiftedY, focused.getMeasuredWidth() - 1, focused.getMeasuredHeight() - 1);
               }
            }
         }

         if (this.scrollbar != null) {
            try {
               graphics.translate(this.scrollbarX, this.scrollbarY);
               // setClip replaces the panel clip with the scrollbar's own rectangle. The saved
               // caller clip is put back after this block.
               graphics.setClip(this.scrollbar.x, this.scrollbar.y, this.scrollbar.width, this.scrollbar.height);
               this.scrollbar.paint(graphics);
            } finally {
               graphics.translate(-this.scrollbarX, -this.scrollbarY);
            }
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Despite the name, these values only offset where the scrollbar is painted; items are
    * unaffected.
    */
   public final void setOrigin(int originX, int originY) {
      this.scrollbarX = originX;
      this.scrollbarY = originY;
   }

   public final void updateLayout() {
      if (this.scroller != null) {
         this.scroller.reset();
      }

      // With no items, nothing below runs, so maxScroll, the scrollbar and visibleItems keep their
      // old values.
      if (!this.itemList.items.isEmpty()) {
         if (this.itemList.layout != null) {
            int left = AnchorMath.anchorX(this.contentWidth, this.itemList.layout.getWidth(), this.contentAnchor);
            int top = AnchorMath.anchorY(this.contentHeight, this.itemList.layout.getHeight(), this.contentAnchor);
            // Anchoring can yield negative offsets when the layout is larger than the content
            // area; clamping at 0 keeps the first row and column on screen.
            this.itemList.shift(Math.max(0, left), Math.max(0, top));
         }

         this.itemList.doLayout();
         int lowestY = 0;
         Item lowest = null;
         Enumeration items = this.itemList.items.elements();

         while(items.hasMoreElements()) {
            Item item;
            // Picks the item with the greatest top y, where the later one wins a tie because of
            // the >= test. That item's bottom is taken as the content end.
            if ((item = (Item)items.nextElement()).y >= lowestY) {
               lowestY = item.y;
               lowest = item;
            }
         }

         this.contentEnd = lowest.y + lowest.getMeasuredHeight();
         // Worked example: contentEnd 260 and panel height 200 give maxScroll 60. With the focus
         // rect shown and overscrollMargin 1, that becomes 62, so the focus border of the last
         // item can scroll fully into view.
         this.maxScroll = Math.max(this.contentEnd - this.height, 0);
         if (this.maxScroll > 0) {
            if (this.focusVisible) {
               this.maxScroll += this.overscrollMargin << 1;
            }
         } else {
            // When nothing overflows, the room kept for the scrollbar, and any height difference,
            // is handed back to the item list's layout. A 200-wide panel with barsize 6 returns 7
            // pixels of width.
            int spareWidth = this.width - this.contentWidth;
            int spareHeight = this.height - this.contentHeight;
            this.itemList.relayout(spareWidth, spareHeight);
         }

         // A new layout always starts at the top. The scrollbar, if one is already attached, is
         // synced to that before it is attached again or dropped.
         this.scrollOffset = 0;
         if (this.scrollbar != null) {
            this.syncScrollbar();
         }

         this.paintEnabled = true;
         if (this.scrollbarVisible) {
            if (this.maxScroll > 0) {
               this.attachScrollbar(this.initialScrollbarMode);
            } else {
               this.detachScrollbar();
            }
         } else {
            this.detachScrollbar();
         }

         // Must come last, because painting, navigation and hit-testing read only this cache and
         // the positions and offset have just changed.
         this.refreshVisibleItems();
      }

   }

   /**
    * Shifts the limit without clamping. The scroll methods clamp against the new value on their
    * next call.
    */
   public final void adjustMaxScroll(int delta) {
      this.maxScroll += delta;
   }

   public final boolean focusNext() {
      try {
         // focusDown is tried only when focusRight reports false. Scrolling a step comes next,
         // then list order. The finally clause syncs the scrollbar on each return.
         if (this.focusRight() || this.focusDown()) {
            return true;
         } else if (this.maxScroll > 0) {
            this.scrollContentDown(this.scrollStep);
            return true;
         } else {
            return this.itemList.moveFocus(1);
         }
      } finally {
         this.syncScrollbar();
      }
   }

   /**
    * Moves the content up by lowering scrollOffset, never below -maxScroll. Example: offset -50,
    * step 20, maxScroll 62 gives max(-62, -70) = -62. It returns true and rebuilds visibleItems
    * only if the offset changed; syncing the scrollbar is left to the caller.
    */
   private boolean scrollContentDown(int amount) {
      int previous = this.scrollOffset;
      this.scrollOffset = Math.max(-this.maxScroll, this.scrollOffset - amount);
      if (previous != this.scrollOffset) {
         this.refreshVisibleItems();
         return true;
      } else {
         return false;
      }
   }

   private boolean scrollContentUp(int amount) {
      int previous = this.scrollOffset;
      // Clamped to the range -maxScroll to 0: offset -10 with step 20 gives 0, not 10.
      this.scrollOffset = Math.max(-this.maxScroll, Math.min(0, this.scrollOffset + amount));
      if (previous != this.scrollOffset) {
         this.refreshVisibleItems();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Lowers sideOffset by amount but not below 0. It returns true, after rebuilding visibleItems,
    * only when the value changed; focusRight reads false as nothing left to reveal and falls back
    * to list order.
    */
   private boolean shrinkSideOffset(int amount) {
      int previous = this.sideOffset;
      this.sideOffset = Math.max(0, this.sideOffset - amount);
      if (previous != this.sideOffset) {
         this.refreshVisibleItems();
         return true;
      } else {
         return false;
      }
   }

   private boolean growSideOffset(int amount) {
      int previous = this.sideOffset;
      // Bounded at 0 as scrollContentUp bounds scrollOffset, so a left key with nothing further
      // to reveal falls back to the previous item.
      this.sideOffset = Math.min(0, this.sideOffset + amount);
      if (previous != this.sideOffset) {
         this.refreshVisibleItems();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Vertical move with three fallbacks. Content that fits moves in list order at once. Otherwise
    * it picks the nearest visible item below. If there is none and the current item is off screen,
    * it jumps to the nearest visible item or scrolls a step. If the current item is on screen, it
    * scrolls a step and searches again, then at the bottom edge moves in list order.
    */
   private boolean focusDown() {
      if (this.maxScroll <= 0) {
         return this.itemList.moveFocus(1);
      } else {
         Item current = this.getFocusedItem();
         Item next;
         if ((next = this.findBelowItem(current)) == null && this.maxScroll > 0) {
            boolean noNearest = true;
            if (!this.isIndexVisible(this.itemList.getSelectedIndex())) {
               Item nearest;
               // The focused item has scrolled out of the list area, so the focus is pulled back
               // to the visible item closest to its centre instead of searching downward from it.
               if ((nearest = this.findNearestItem(current)) != null) {
                  noNearest = false;
                  next = nearest;
               }

               if (noNearest) {
                  this.scrollContentDown(this.scrollStep);
                  return true;
               }

               if (next != null) {
                  this.scrollToItem(next);
                  return true;
               } else {
                  return false;
               }
            } else {
               // Scrolling may bring new items into visibleItems. The search is repeated from the
               // focused item, and true is returned whether or not one is found, because the view
               // moved.
               if (this.scrollContentDown(this.scrollStep)) {
                  if ((next = this.findBelowItem(this.getFocusedItem())) != null) {
                     this.scrollToItem(next);
                  }

                  return true;
               }

               if (this.itemList.moveFocus(1)) {
                  next = this.getFocusedItem();
                  // moveFocus may succeed yet leave the same item selected; that is treated as no
                  // move.
                  if (next == current) {
                     // moveFocus may succeed yet leave the same item selected; that is treated as
                     // no move.
                     next = null;
                  }
               }

               if (next != null) {
                  this.scrollToItem(next);
                  return true;
               } else {
                  return false;
               }
            }
         } else {
            if (current != next) {
               if (next != null) {
                  // next comes from visibleItems, which passed the same intersection test
                  // scrollToItem uses. scrollToItem therefore hands it the focus directly instead
                  // of scrolling, provided the cache matches the current offset.
                  this.scrollToItem(next);
               }

               return true;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Horizontal counterpart of focusDown using sideOffset in place of scrollOffset. Unlike
    * focusDown, it has no early list-order return when maxScroll is 0, so that case goes straight
    * to the last branch.
    */
   private boolean focusRight() {
      Item current = this.getFocusedItem();
      Item next;
      if ((next = this.findRightItem(current)) == null && this.maxScroll > 0) {
         boolean noNearest = true;
         if (!this.isIndexVisible(this.itemList.getSelectedIndex())) {
            Item nearest;
            if ((nearest = this.findNearestItem(current)) != null) {
               noNearest = false;
               next = nearest;
            }

            if (noNearest) {
               this.shrinkSideOffset(this.scrollStep);
               return true;
            } else if (next != null) {
               this.scrollToItem(next);
               return true;
            } else {
               return false;
            }
         } else {
            if (this.shrinkSideOffset(this.scrollStep)) {
               if ((next = this.findRightItem(this.getFocusedItem())) != null) {
                  this.scrollToItem(next);
               }

               return true;
            } else {
               if (this.itemList.moveFocus(1)) {
                  next = this.getFocusedItem();
                  if (next == current) {
                     next = null;
                  }
               }

               if (next != null) {
                  this.scrollToItem(next);
                  return true;
               } else {
                  return false;
               }
            }
         }
      } else {
         if (current != next) {
            if (next != null) {
               this.scrollToItem(next);
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Mirror of focusDown: it searches above, scrolls with scrollContentUp, and falls back to the
    * previous item in list order.
    */
   private boolean focusUp() {
      if (this.maxScroll <= 0) {
         return this.itemList.moveFocus(-1);
      } else {
         Item current = this.getFocusedItem();
         Item next;
         if ((next = this.findAboveItem(current)) == null && this.maxScroll > 0) {
            boolean noNearest = true;
            if (!this.isIndexVisible(this.itemList.getSelectedIndex())) {
               Item nearest;
               if ((nearest = this.findNearestItem(current)) != null) {
                  noNearest = false;
                  next = nearest;
               }

               if (noNearest) {
                  this.scrollContentUp(this.scrollStep);
                  return true;
               }

               if (next != null) {
                  this.scrollToItem(next);
                  return true;
               } else {
                  return false;
               }
            } else {
               if (this.scrollContentUp(this.scrollStep)) {
                  if ((next = this.findAboveItem(this.getFocusedItem())) != null) {
                     this.scrollToItem(next);
                  }

                  return true;
               }

               if (this.itemList.moveFocus(-1)) {
                  next = this.getFocusedItem();
                  if (next == current) {
                     next = null;
                  }
               }

               if (next != null) {
                  this.scrollToItem(next);
                  return true;
               } else {
                  return false;
               }
            }
         } else {
            if (current != next) {
               if (next != null) {
                  this.scrollToItem(next);
               }

               return true;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * An item inside the list area takes the focus. Otherwise this scrolls at most one scrollStep
    * toward it. It returns the item's index if it moved the focus or scrolled, otherwise the
    * current selected index. Callers compare the result with the old selection to detect a change.
    */
   private int scrollToItem(Item item) {
      int selected = this.itemList.getSelectedIndex();
      int target = this.itemList.indexOf(item);
      if (selected != target) {
         boolean scrolled;
         if (item != null) {
            // The item's on-screen top. It is compared with the item list area, not the panel,
            // matching the test used to build visibleItems.
            int itemY = item.y + this.scrollOffset;
            int itemX = item.x;
            int itemWidth = item.getMeasuredWidth();
            int itemHeight = item.getMeasuredHeight();
            int listWidth = this.itemList.getWidth();
            if (!UiUtil.rectsIntersect(itemX, itemY, itemWidth, itemHeight, 0, 0, listWidth, this.itemList.getHeight())) {
               // Only one scrollStep is taken toward an off-screen item: up when it lies above the
               // area, down when its top is at or past the bottom. Repeated calls walk the view to
               // it.
               if (itemY < 0) {
                  this.scrollContentUp(this.scrollStep);
               } else if (itemY >= this.itemList.getHeight()) {
                  this.scrollContentDown(this.scrollStep);
               }

               this.syncScrollbar();
               scrolled = true;
            } else {
               // The item is at least partly inside the area, so the focus moves from the current
               // selection to it without scrolling.
               this.itemList.changeFocus(this.itemList.getSelectedItem(), item);
               scrolled = true;
            }
         } else {
            // A null item changes nothing and the current index is returned.
            scrolled = false;
         }

         if (scrolled) {
            return target;
         }
      }

      return selected;
   }

   public final void setFocusIndex(int index) {
      int selected = this.itemList.getSelectedIndex();
      if (index < 0 && index >= this.itemList.size() || index == selected) {
         return;
      }

      // Index 0 or below is reached by scrolling to the top, and the last index by scrolling to
      // the bottom. Both pick a visible item there rather than stepping one by one.
      if (index <= 0) {
         this.resetScroll();
      } else if (index == this.itemList.size() - 1) {
         this.scrollToLastItem();
      } else {
         // direction is +1 or -1. distance is never 0 here because equal indexes returned early.
         int distance = index - selected;
         int direction = distance / Math.abs(distance);

         for (int remaining = distance; remaining != 0; remaining -= direction) {
            int previousScroll = this.scrollOffset;
            if (distance > 0) {
               this.focusDown();
            } else if (distance < 0) {
               this.focusUp();
            }

            // a step that only scrolled the content does not count
            if (previousScroll != this.scrollOffset) {
               // Worked example: from index 2 toward 5, remaining starts at 3. A focusDown that
               // only scrolled leaves remaining at 3, so only real focus moves count down. The
               // loop also stops early once the target index is selected.
               remaining += direction;
            }

            if (this.itemList.getSelectedIndex() == index) {
               break;
            }
         }
      }

   }

   private boolean scrollToLastItem() {
      boolean changed = false;
      int selected = this.itemList.getSelectedIndex();
      // Jumps straight to the bottom and rebuilds the cache, so the search below sees only items
      // on the last screen.
      this.scrollOffset = -this.maxScroll;
      this.refreshVisibleItems();
      Item last = null;

      int index = this.visibleItems.size() - 1;

      while(true) {
         if (index < 0) {
            break;
         }

         Item item;
         // Searches backward through visibleItems, which is in list order, for the last item that
         // isVisible. That item is the focus target.
         if ((item = (Item)this.visibleItems.elementAt(index)).isVisible()) {
            last = item;
            break;
         }

         index--;
      }

      // Returns true, and syncs the scrollbar, only when scrollToItem reports an index different
      // from the selection before the jump.
      if (last != null && selected != this.scrollToItem(last)) {
         changed = true;
         this.syncScrollbar();
      }

      return changed;
   }

   public final boolean resetScroll() {
      boolean changed = false;
      int selected = this.itemList.getSelectedIndex();
      this.scrollOffset = 0;
      this.refreshVisibleItems();
      Item nearest;
      // With a null origin, findNearestItem measures from (0, 0), so the visible item whose
      // top-left corner is nearest the top-left of the list area receives the focus.
      if ((nearest = this.findNearestItem(null)) != null && selected != this.scrollToItem(nearest)) {
         changed = true;
         this.syncScrollbar();
      }

      return changed;
   }

   /**
    * Index of the first item in list order that isVisible, or -1 when there is no such item or the
    * list is empty. Scroll position plays no part.
    */
   public final int findFocusableIndex() {
      int result = -1;
      int count = this.itemList.size();

      for(int index = 0; index < count; ++index) {
         if (this.itemList.getItem(index).isVisible()) {
            result = index;
            break;
         }
      }

      return result;
   }

   final void syncScrollbar() {
      if (this.scrollbar != null) {
         // The scrollbar receives the offset and its lower limit. Both are non-positive.
         this.scrollbar.scrollTo(this.scrollOffset, -this.maxScroll);
      }

      // Also catches changes written straight into the public scrollOffset field, which bypass the
      // scroll methods that refresh the cache themselves.
      if (this.lastScroll != this.scrollOffset) {
         this.lastScroll = this.scrollOffset;
         this.refreshVisibleItems();
      }

   }

   private void refreshVisibleItems() {
      // A fresh Vector is built and swapped in, so an Enumeration already running over the old
      // cache is not disturbed. Null entries are skipped.
      Vector visible = new Vector();
      Enumeration items = this.itemList.elements();

      while(items.hasMoreElements()) {
         Item item = (Item)items.nextElement();
         int listWidth = this.itemList.getWidth();
         int listHeight = this.itemList.getHeight();
         // Worked example: list height 200, offset -62, an item at y 250 and height 20 appears at
         // y 188. It meets the area and is kept.
         boolean intersects = item == null ? false : UiUtil.rectsIntersect(item.x, item.y + this.scrollOffset, item.getMeasuredWidth(), item.getMeasuredHeight(), 0, 0, listWidth, listHeight);
         if (intersects) {
            visible.addElement(item);
         }
      }

      this.visibleItems = visible;
   }

   /**
    * Applies the same list-area intersection test as refreshVisibleItems to one index, using the
    * current offset. It gives false when getItem yields null.
    */
   public final boolean isIndexVisible(int index) {
      Item item = this.itemList.getItem(index);
      if (item == null) {
         return false;
      } else {
         int itemY = item.y + this.scrollOffset;
         int itemX = item.x;
         int itemWidth = item.getMeasuredWidth();
         int itemHeight = item.getMeasuredHeight();
         int listWidth = this.itemList.getWidth();
         int listHeight = this.itemList.getHeight();
         return UiUtil.rectsIntersect(itemX, itemY, itemWidth, itemHeight, 0, 0, listWidth, listHeight);
      }
   }

   private Item findNearestItem(Item origin) {
      ItemFilter filter = new ItemFilter();
      Item best = null;
      int originX = 0;
      int originY = 0;
      if (origin != null) {
         // The origin is the centre of the given item, but candidates are measured at their
         // top-left corners. Squared distance avoids a square root, and the strict comparison
         // keeps the earlier item in list order on ties.
         originX = origin.x + (origin.getMeasuredWidth() >> 1);
         originY = origin.y + (origin.getMeasuredHeight() >> 1);
      }

      int bestDistance = Integer.MAX_VALUE;

      // Only the cached visible items that ItemFilter accepts are candidates, so items scrolled
      // out of view are never chosen.
      Enumeration items = this.visibleItems.elements();
      while (items.hasMoreElements()) {
         Item candidate;
         int distance;
         if ((candidate = (Item)items.nextElement()) != origin && filter.accepts(candidate)
               && (distance = UiUtil.distanceSquared(originX, originY, candidate.x, candidate.y)) < bestDistance) {
            bestDistance = distance;
            best = candidate;
         }
      }

      return best;
   }

   private Item findLeftItem(Item origin) {
      ItemFilter filter = new ItemFilter();
      Item best = null;
      int originX = 0;
      int originY = 0;
      if (origin != null) {
         // Measures from the middle of the origin's left edge. Only items whose left x is strictly
         // less qualify.
         originX = origin.x;
         originY = origin.y + (origin.getMeasuredHeight() >> 1);
      }

      int bestDistance = Integer.MAX_VALUE;
      Enumeration items = this.visibleItems.elements();

      while(items.hasMoreElements()) {
         Item candidate;
         // When the loop reaches the origin, it stops if a candidate was already found. Items
         // after the origin in list order are considered only when none before it qualified.
         if ((candidate = (Item)items.nextElement()) == origin) {
            if (best != null) {
               break;
            }
         } else {
            int distance;
            if (candidate.x < originX && filter.accepts(candidate)
                  && (distance = UiUtil.distanceSquared(originX, originY, candidate.x, candidate.y)) < bestDistance) {
               bestDistance = distance;
               best = candidate;
            }
         }
      }

      return best;
   }

   private Item findRightItem(Item origin) {
      ItemFilter filter = new ItemFilter();
      Item best = null;
      int originX = 0;
      int originY = 0;
      if (origin != null) {
         // Measures from the middle of the origin's right edge. A candidate must start strictly
         // right of that edge, so an item whose x equals it is skipped.
         originX = origin.x + origin.getMeasuredWidth();
         originY = origin.y + (origin.getMeasuredHeight() >> 1);
      }

      int bestDistance = Integer.MAX_VALUE;

      Enumeration items = this.visibleItems.elements();
      while (items.hasMoreElements()) {
         Item candidate;
         int distance;
         if ((candidate = (Item)items.nextElement()) != origin && candidate.x > originX && filter.accepts(candidate)
               && (distance = UiUtil.distanceSquared(originX, originY, candidate.x, candidate.y)) < bestDistance) {
            bestDistance = distance;
            best = candidate;
         }
      }

      return best;
   }

   private Item findAboveItem(Item origin) {
      ItemFilter filter = new ItemFilter();
      Item best = null;
      int originX = 0;
      int originY = 0;
      if (origin != null) {
         // Measures from the origin's top-left corner. Candidates must have a top strictly above
         // the origin's top.
         originX = origin.x;
         originY = origin.y;
      }

      int bestDistance = Integer.MAX_VALUE;

      Enumeration items = this.visibleItems.elements();
      while (items.hasMoreElements()) {
         Item candidate;
         int distance;
         if ((candidate = (Item)items.nextElement()) != origin && candidate.y < originY && filter.accepts(candidate)
               && (distance = UiUtil.distanceSquared(originX, originY, candidate.x, candidate.y)) < bestDistance) {
            bestDistance = distance;
            best = candidate;
         }
      }

      return best;
   }

   private Item findBelowItem(Item origin) {
      ItemFilter filter = new ItemFilter();
      Item best = null;
      int originX = 0;
      int originY = 0;
      if (origin != null) {
         originX = origin.x;
         // The origin's bottom row. Example: y 40 and height 20 give 59, so an item starting at y
         // 60 qualifies but one at y 59 does not. A null origin accepts any item with y above 0.
         originY = origin.y + origin.getMeasuredHeight() - 1;
      }

      int bestDistance = Integer.MAX_VALUE;

      Enumeration items = this.visibleItems.elements();
      while (items.hasMoreElements()) {
         Item candidate;
         int distance;
         if ((candidate = (Item)items.nextElement()) != origin && candidate.y > originY && filter.accepts(candidate)
               && (distance = UiUtil.distanceSquared(originX, originY, candidate.x, candidate.y)) < bestDistance) {
            bestDistance = distance;
            best = candidate;
         }
      }

      return best;
   }

   public final int getScrollStep() {
      return this.scrollStep;
   }

   public final int getMaxScroll() {
      return this.maxScroll;
   }

   /**
    * UP and DOWN go through focusUp and focusDown, and RIGHT through focusRight. LEFT does its
    * horizontal search inline. Each then falls back to list order, then to one scroll step. The
    * finally clause keeps the scrollbar in step on every return path.
    */
   public final boolean handleKey(Point event) {
      // Only presses are handled here. Releases and all other game actions fall through to
      // super.handleKey.
      if (event.isPressed()) {
         switch(event.gameAction) {
         case Canvas.UP:
            try {
               if (this.focusUp() || this.itemList.moveFocus(-1)) {
                  return true;
               }
               if (this.maxScroll > 0) {
                  this.scrollContentUp(this.scrollStep);
                  return true;
               }
               return this.itemList.moveFocus(-1);
            } finally {
               this.syncScrollbar();
            }
         case Canvas.LEFT:
            try {
               Item current = this.getFocusedItem();
               Item next;
               boolean moved;
               // The left search is inline but follows the structure of focusRight, with
               // growSideOffset in place of shrinkSideOffset.
               if ((next = this.findLeftItem(current)) == null && this.maxScroll > 0) {
                  if (this.isIndexVisible(this.itemList.getSelectedIndex())) {
                     if (this.growSideOffset(this.scrollStep)) {
                        Item left;
                        if ((left = this.findLeftItem(this.getFocusedItem())) != null) {
                           this.scrollToItem(left);
                        }

                        moved = true;
                     } else {
                        if (this.itemList.moveFocus(-1)) {
                           Item focused;
                           // Reaching the same item again through list order counts as no move.
                           next = (focused = this.getFocusedItem()) == current ? null : focused;
                        }

                        if (next != null) {
                           this.scrollToItem(next);
                           moved = true;
                        } else {
                           moved = false;
                        }
                     }
                  } else {
                     Item nearest;
                     if ((nearest = this.findNearestItem(current)) != null) {
                        this.scrollToItem(nearest);
                        moved = true;
                     } else {
                        this.growSideOffset(this.scrollStep);
                        moved = true;
                     }
                  }
               } else if (current != next && next != null) {
                  this.scrollToItem(next);
                  moved = true;
               } else {
                  moved = false;
               }

               // When no spatial move happened, list order is tried, then one scroll step up, then
               // list order again.
               if (moved || this.itemList.moveFocus(-1)) {
                  return true;
               }
               if (this.maxScroll > 0) {
                  this.scrollContentUp(this.scrollStep);
                  return true;
               }
               return this.itemList.moveFocus(-1);
            } finally {
               this.syncScrollbar();
            }
         case 3:
         case 4:
         default:
            break;
         case Canvas.RIGHT:
            try {
               if (this.focusRight() || this.itemList.moveFocus(1)) {
                  return true;
               }
               if (this.maxScroll > 0) {
                  this.scrollContentDown(this.scrollStep);
                  return true;
               }
               return this.itemList.moveFocus(1);
            } finally {
               this.syncScrollbar();
            }
         case Canvas.DOWN:
            try {
               if (this.focusDown() || this.itemList.moveFocus(1)) {
                  return true;
               }
               if (this.maxScroll > 0) {
                  this.scrollContentDown(this.scrollStep);
                  return true;
               }
               return this.itemList.moveFocus(1);
            } finally {
               this.syncScrollbar();
            }
         }
      }

      return super.handleKey(event);
   }

   public final boolean handlePointer(Marker event) {
      // While the kinetic scroller is active it consumes the touch, for example during a drag.
      // Otherwise the point is hit-tested against the visible items.
      return this.scroller != null && this.scroller.active ? this.scroller.onTouch(event) : this.dispatchPointer(event);
   }

   public final boolean dispatchPointer(Marker event) {
      int localX = event.x - this.x;
      // Converts to unscrolled layout coordinates. Example: panel y 40, offset -62, touch y 100
      // gives 100 - 40 + 62 = 122, the item's own y space.
      int localY = event.y - this.y - this.scrollOffset;

      // Walks the cache from the end so later items win overlaps.
      for(int index = this.visibleItems.size() - 1; index >= 0; --index) {
         Item item;
         if ((item = (Item)this.visibleItems.elementAt(index)).isVisible() && item.containsPoint(localX, localY)) {
            Item selected = this.itemList.getSelectedItem();
            // A press moves the focus to the item. A release is delivered only when it lands on
            // the item that already has focus, so a press then release on one item activates it.
            if (event.isPressed()) {
               if (selected != item) {
                  this.itemList.changeFocus(selected, item);
               }
            } else if (event.isReleased() && selected == item) {
               this.itemList.handleItemEvent(item, event);
            }

            // Any hit on a visible item consumes the event, even when the focus did not change.
            return true;
         }
      }

      return false;
   }

   /**
    * Same hit test as dispatchPointer, but any event on an item only moves the focus and never
    * reaches handleItemEvent.
    */
   public final boolean dispatchPointerPress(Marker event) {
      int localX = event.x - this.x;
      int localY = event.y - this.y - this.scrollOffset;

      for(int index = this.visibleItems.size() - 1; index >= 0; --index) {
         Item item;
         if ((item = (Item)this.visibleItems.elementAt(index)).isVisible() && item.containsPoint(localX, localY)) {
            Item selected = this.itemList.getSelectedItem();
            if (selected != item) {
               this.itemList.changeFocus(selected, item);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Empties the layout and the item list. Until items are added again, updateLayout does nothing
    * and the visibleItems cache keeps its old contents.
    */
   public final void releaseResources() {
      if (this.itemList.layout != null) {
         this.itemList.layout.clearLayout();
      }

      this.itemList.clearItems();
   }
}
