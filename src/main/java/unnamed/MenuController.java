/*
 * Runs the left and right soft-key menus of a SoftCmd bar, keeping two command lists, which list
 * is open, the selected index and per-side pressed flags. handleKey passes soft-key codes to
 * handleSoftKey and otherwise moves the selection in the open list, while handleTouch hit-tests
 * the open list and then the bar's buttons. Both paths end in fireCommand, which hands the
 * selected command to the owner's widget layers or inputListener and closes the menu. Changes to
 * the lists repaint the bar through refresh.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * 菜单控制器类，用于设置菜单、处理菜单事件
 * 
 */
public final class MenuController {
	/**
	 * Set once in the static initializer from the "Command-keycode" property.
	 */
	private static final int leftKeyCode;
	private static final int rightKeyCode;
	Vector leftItems;
	Vector rightItems;
	private boolean rightPressed;
	private boolean leftPressed;
	private SoftCmd softCmd;
	private int selectedIndex;
	/**
	 * -1 means no list is open, 0 the left list, 1 the right list.
	 */
	private byte mode;

	public MenuController(SoftCmd softCmd) {
		mode = -1;
		selectedIndex = 0;
		leftItems = new Vector();
		rightItems = new Vector();
		this.softCmd = softCmd;
	}

	/**
	 * 新增菜单项
	 * 
	 * @param cmd
	 */
	public final void addItem(SoftKeyCommand cmd) {
		// A command that is neither left nor right is not stored, though the bar is still
		// repainted.
		if (cmd == null) {
			return;
		}
		if (cmd.isLeft()) {
			leftItems.addElement(cmd);
		} else if (cmd.isRight()) {
			rightItems.addElement(cmd);
		}
		refresh();
	}

	/**
	 * 移除菜单项
	 * 
	 * @param cmd
	 */
	public final synchronized  void removeItem(SoftKeyCommand cmd) {
		if (cmd == null) {
			return;
		}
		
		if (cmd.isLeft()) {
			leftItems.removeElement(cmd);
		} else if (cmd.isRight()) {
			rightItems.removeElement(cmd);
		}
		// Mode and selectedIndex are kept, so the index may now point past a shortened list; the
		// selected-item getters then return null.
		resetState();
		refresh();
	}

	/**
	 * 清空菜单栏
	 * 
	 */
	public final synchronized  void clear() {
		leftItems.removeAllElements();
		rightItems.removeAllElements();
		resetState();
		refresh();
	}

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	private void closeMenu() {
		mode = -1;
		selectedIndex = 0;
		resetState();
	}

	private void resetState() {
		leftPressed = false;
		rightPressed = false;
	}

	static {
		// Runs when the class first loads and reads through GameMidlet.instance, so that instance
		// has to be set by then.
		String keys = GameMidlet.instance.getAppProperty("Command-keycode");
		if (keys == null) {
			// 默认左右软键键码
			keys = "-6,-7";
		}
		// The value is "left,right" keycodes; fewer than two parts makes ks[1] throw, and a
		// non-number makes parseInt throw.
		String ks[] = StringUtils.split(keys, ",");
		leftKeyCode = Integer.parseInt(ks[0]);
		rightKeyCode = Integer.parseInt(ks[1]);
	}

	final void refresh() {
		softCmd.repaintRegion();
	}

	final void setBounds(int left, int top, int width, int height) {
		softCmd.setBounds(left, top, width, height);
	}

	public final boolean overlaps(int x, int y, int width, int height) {
		int startX = softCmd.x;
		int startY = softCmd.y;
		int endX = softCmd.x + softCmd.width;
		int endY = softCmd.y + softCmd.height;
		// Edges are inclusive, so rectangles that only touch count: a bar at x 0 with width 10 and
		// a rectangle starting at x 10 overlap.
		if (startX <= x + width && endX >= x && startY <= y + height && endY >= y) {
			return true;
		}
		return false;
	}

	public final boolean isOwnerVisible() {
		return softCmd.isVisible();
	}

	public final byte getMode() {
		return mode;
	}

	public final boolean isLeftPressed() {
		return leftPressed;
	}

	public final boolean isRightPressed() {
		return rightPressed;
	}

	/**
	 * Wraps around: with 3 items, index 2 moves to 0. With no list open nothing changes.
	 */
	private void selectNext() {
		switch (mode) {
		case 0:
			if (!leftItems.isEmpty()) {
				selectedIndex++;
				if (selectedIndex >= leftItems.size()) {
					selectedIndex = 0;
				}
			}
			break;

		case 1:
			if (!rightItems.isEmpty()) {
				selectedIndex++;
				if (selectedIndex >= rightItems.size()) {
					selectedIndex = 0;
				}
			}
			break;
		}
	}

	/**
	 * Wraps the other way: index 0 moves to size - 1.
	 */
	private void selectPrevious() {
		switch (mode) {
		case 0:
			if (!leftItems.isEmpty()) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = leftItems.size() - 1;
				}
			}
			break;

		case 1:
			if (!rightItems.isEmpty()) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = rightItems.size() - 1;
				}
			}
			break;
		}
	}

	/**
	 * An out-of-range index is ignored and the old selection kept.
	 */
	private void select(int i, Vector vector) {
		if (i >= 0 && i < vector.size()) {
			selectedIndex = i;
		}
	}

	private SoftKeyCommand getLeftSelected() {
		if (selectedIndex < leftItems.size()) {
			return (SoftKeyCommand) leftItems.elementAt(selectedIndex);
		} else {
			return null;
		}
	}

	private SoftKeyCommand getRightSelected() {
		if (selectedIndex < rightItems.size()) {
			return (SoftKeyCommand) rightItems.elementAt(selectedIndex);
		} else {
			return null;
		}
	}

	/**
	 * 处理键盘事件
	 * 
	 * @param owner
	 *            所属对象
	 * @param code
	 *            键盘消息号
	 * @param action
	 *            游戏动作
	 * @param actionType
	 *            键盘事件类型
	 * @return 是否已处理该事件
	 */
	public final boolean handleKey(Component owner, int code, int action, byte actionType) {
		// actionType is 0 for press and 1 for release. Other keys act only while a list is open. UP
		// moves up, DOWN moves down, FIRE fires, and any other key is still consumed.
		boolean fkey = (code == leftKeyCode || code == rightKeyCode);
		// With no list open, a press returns false; a release returns true only if a press was
		// recorded, and other actionType values return false.
		if (!fkey) {
			switch(actionType) {
			case 0:
				switch (mode) {
				case 0:
					leftPressed = true;
					// 1: 上, 6: 下, 8: 确认
					switch (action) {
					case Canvas.UP:
						selectPrevious();
						break;

					case Canvas.DOWN:
						selectNext();
						break;

					case Canvas.FIRE:
						// FIRE reports whatever fireCommand decides, so a command the layers
						// decline leaves the key unconsumed.
						return fireCommand(owner, mode, actionType);
					}
					return true;
				case 1:
					rightPressed = true;
					switch(action) {
					case Canvas.UP:
						selectPrevious();
						break;

					case Canvas.DOWN:
						selectNext();
						break;

					case Canvas.FIRE:
						return fireCommand(owner, mode, actionType);
					}
					return true;
				default:
					return false;
				}
			case 1:
				if (!leftPressed && !rightPressed) {
					return false;
				}
				resetState();
				return true;
			}
			return false;
		}
		return handleSoftKey(owner, code, actionType);
	}
	/**
	 * A release clears that side's flag and returns false. A press fires the selection when its
	 * own list is open, closes the other side's open list, opens its own list at index 0 when it
	 * has several items, or fires a single item at once; index is 0 whenever no list is open,
	 * since only the constructor and closeMenu set mode -1 and both reset it.
	 */
	private boolean handleSoftKey(Component owner, int code, byte actionType) {
		if (code == leftKeyCode) {
			// 按下左键时，如果处于左边选择模式，直接执行相应命令；如果处于右边状态，隐藏；否则显示菜单
			leftPressed = (actionType == 0);
			if (!leftPressed) {
				// 未按下，不需要通知系统
				return false;
			}
			if (mode == 0) {
				// 执行命令
				return fireCommand(owner, (byte) 0, actionType);
			}else if (mode == 1){
				// 隐藏
				closeMenu();
			}else if (leftItems.size() > 1) {
				// 显示
				mode = 0;
				rightPressed = false;
				selectedIndex = 0;
			}else if (this.leftItems.size() == 1) {
				this.fireCommand(owner, (byte) 0, actionType);
			}
		} else if (code == rightKeyCode) {
			rightPressed = (actionType == 0);
			if (!rightPressed) {
				return false;
			}
			if (mode == 1) {
				return fireCommand(owner, (byte) 1, actionType);
			} else if (mode == 0) {
				// 隐藏
				closeMenu();
			}else if (rightItems.size() > 1) {
				// 显示
				mode = 1;
				leftPressed = false;
				selectedIndex = 0;
			}else if(this.rightItems.size() == 1){
				this.fireCommand(owner, (byte) 1, actionType);
			}
			
		}
		// A press with an empty list and no list open still returns true.
		return true;
	}
	
	/**
	 * Overlay widgets, when there are any, take precedence, and the menu closes only if they take the item. Otherwise
	 * inputListener gets the item and the menu always closes.
	 */
	private boolean fireCommand(Component owner, byte side, byte actionType) {
		boolean handled = false;
		if (owner != null && owner.layers != null && owner.layers.hasWidgets()) {
			if (side == 0) {
				handled = owner.layers.handleEvent(new MenuItemHolder(actionType,getLeftSelected()));
			} else if (side == 1) {
				handled = owner.layers.handleEvent(new MenuItemHolder(actionType,getRightSelected()));
			}
			// When the layers decline, the menu stays open and false is returned.
			if (handled) {
				closeMenu();
			}
		} else if (owner.inputListener != null) {
			if (side == 0) {
				owner.inputListener.onResult(new MenuItemHolder(actionType,getLeftSelected()));
			} else if (side == 1) {
				owner.inputListener.onResult(new MenuItemHolder(actionType,getRightSelected()));
			}
			closeMenu();
			handled = true;
		}
		return handled;
	}

	/**
	 * An open list is drawn upward from the bar's top edge, last item lowest, so the loop walks
	 * from the last index, adding each label height: with items 20 high the last one spans y - 20
	 * to y and the one before y - 40 to y - 20. Each row is hit-tested at the widest label seen so
	 * far. The left list sits at x 0 and the right list at the screen's right edge.
	 */
	public final boolean handleTouch(Component owner, final int x, final int y,
			byte actionType) {
		
			if (softCmd == null) {
				return false;
			}
			
			switch (mode) {
			case -1:
				break;
				
			case 0: {
				int mw = 0;
				int mh = 0;
				for (int i = leftItems.size() - 1; i >= 0; i--) {
					SoftKeyCommand cmd = (SoftKeyCommand) leftItems.elementAt(i);
					mw = Math.max(mw, cmd.labelWidth(softCmd.font));
					mh += cmd.labelHeight(softCmd.font);
					if (Rect.containsIn(x, y, 0, softCmd.y - mh, mw, mh)) {
						this.select(i,leftItems);
						return fireCommand(owner, (byte) 0, actionType);
					}
				}
				// After the loop mw and mh are the whole list's size; a touch in a box of that
				// size at the bar's origin counts as a left soft-key event.
				if (Rect.containsIn(x, y, softCmd.x, softCmd.y, mw, mh)) {
					return handleSoftKey(owner, leftKeyCode, actionType);
				}
			}
				// 没有 break，继续按右菜单区域判断
			case 1: {
				int mw = 0;
				int mh = 0;
				int width = GameMidlet.controller.getScreenWidth();
				for (int i = rightItems.size() - 1; i >= 0; i--) {
					SoftKeyCommand cmd = (SoftKeyCommand) rightItems.elementAt(i);
					mw = Math.max(mw, cmd.labelWidth(softCmd.font));
					mh += cmd.labelHeight(softCmd.font);
					if (Rect.containsIn(x, y, width + softCmd.x - mw, softCmd.y
							- mh, mw, mh)) {
						this.select(i,rightItems);
						return fireCommand(owner, (byte) 1, actionType);
					}
				}
				// The right counterpart, a box the size of the right list at the screen's right
				// edge.
				if (Rect.containsIn(x, y, width - mw, softCmd.y, mw, mh)) {
					return handleSoftKey(owner, rightKeyCode, actionType);
				}
			}
				break;
				default:
					return false;
			}
			
			// 回来看下有没有焦点在命令区
				if (this.softCmd.contains(x,y)) {
					if (this.softCmd.getLeftButton().contains(x,y)) {
						return this.handleSoftKey(owner,leftKeyCode, actionType);
					}else if (this.softCmd.getRightButton().contains(x,y)) {
						return this.handleSoftKey(owner,rightKeyCode, actionType);
					}
				}
		return false;
	}
}
