package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class SoftCmd extends Widget {

	static {
		Logger.getLogger("SoftCmd");
	}
	
	public MenuController owner;
	public Vector items;
	public Vector subItems;
	public int priority;
	
	public Font font;

	/**
	 * 元素在显示屏幕上工作的包围盒.
	 */
	public final Rect getBounds() {
		// Created on first use, so callers never get null.
		if (this.bounds == null) {
			this.bounds = new Rect();
		}
		return this.bounds;
	}
	
	/**
	 * 元素的点击范围.
	 */

	public final Rect getHitArea() {
		if (this.hitArea == null) {
			this.hitArea = new Rect();
		}
		return this.hitArea;
	}

	private Rect bounds;
	private Rect hitArea;
	
	public final void setBounds2(int x, int y, int width, int height) {
		if (this.bounds == null) {
			this.bounds = new Rect();
		}
		
		if (this.bounds.width != width 
			|| this.bounds.height != height
			|| this.bounds.x != x
			|| this.bounds.y != y) {

			this.bounds.width = width;
			this.bounds.height = height;
			// Stored x and y are the arguments offset by this widget's own x and y.
			this.bounds.x = this.x + x;
			this.bounds.y = this.y + y;
		}
	}

	public final void setHitArea(int x, int y, int width, int height) {
	
		if (this.hitArea == null) {
			this.hitArea = new Rect();
		}

		if (this.hitArea.width != width 
			|| this.hitArea.height != height
			|| this.hitArea.x != x
			|| this.hitArea.y != y) {

			this.hitArea.width = width;
			this.hitArea.height = height;
			// As in setBounds2, the stored position is offset by this widget's x and y.
			this.hitArea.x = this.x + x;
			this.hitArea.y = this.y + y;
		}
	}


	/**
	 * 重绘回调函数.
	 */

	protected abstract void paint(final Graphics g);

	final int getPriority() {
		return this.priority;
	}

	/**
	 * 构造函数
	 */
	public SoftCmd() {
	}

	public SoftCmd(int x, int y) {
		this.setBounds(this.x, this.y, x, y);
		// The second argument also becomes the priority.
		this.priority = y;
	}

	/**
	 * 特殊操作状态通知通道.
	 */
	protected void onSelected(int button) {
	}

	/**
	 * 渲染指定的Widget资源.
	 * 
	 * <p>
	 * 被渲染的Widget以坐标原点为基点(0,0).
	 * </p>
	 */
	final void draw(final Graphics g) {

		// Nothing is drawn until attach has set an owner.
		if (this.owner == null) return;
		
		g.translate(this.x, this.y);
		// The clip is in translated coordinates, limiting paint to the widget's own area; it is
		// not restored afterwards.
		g.setClip(0, 0, this.width, this.height);
		this.paint(g);
		g.translate(-this.x, -this.y);
	}
	
	final void attach(MenuController controller) {
		this.owner = controller;
		// The item vectors are shared with the controller, so changes on either side are seen by
		// both.
		this.items = this.owner.leftItems;
		this.subItems = this.owner.rightItems;
	}

}
