/*
 * Abstract base for a soft-key bar widget. attach binds it to a MenuController and shares that
 * controller's left and right item vectors. draw then translates to the widget's position, clips
 * to its size and calls the subclass's paint. The left and right button rectangles are created on
 * first use and kept in screen coordinates.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class SoftCmd extends Widget {

	static {
		Logger.getLogger("SoftCmd");
	}
	
	public MenuController owner;
	public Vector leftItems;
	public Vector rightItems;
	public int reservedHeight;
	
	public Font font;

	/**
	 * 元素在显示屏幕上工作的包围盒.
	 */
	public final Rect getLeftButton() {
		// Created on first access, so callers never receive null.
		if (this.leftButton == null) {
			this.leftButton = new Rect();
		}
		return this.leftButton;
	}
	
	/**
	 * 元素的点击范围.
	 */

	public final Rect getRightButton() {
		if (this.rightButton == null) {
			this.rightButton = new Rect();
		}
		return this.rightButton;
	}

	private Rect leftButton;
	private Rect rightButton;
	
	public final void setLeftButton(int x, int y, int width, int height) {
		if (this.leftButton == null) {
			this.leftButton = new Rect();
		}
		
		// The stored x and y include this widget's offset. With a non-zero offset, a call
		// repeating the same arguments still passes this check and writes the same values again.
		if (this.leftButton.width != width 
			|| this.leftButton.height != height
			|| this.leftButton.x != x
			|| this.leftButton.y != y) {

			this.leftButton.width = width;
			this.leftButton.height = height;
			this.leftButton.x = this.x + x;
			this.leftButton.y = this.y + y;
		}
	}

	public final void setRightButton(int x, int y, int width, int height) {
	
		if (this.rightButton == null) {
			this.rightButton = new Rect();
		}

		if (this.rightButton.width != width 
			|| this.rightButton.height != height
			|| this.rightButton.x != x
			|| this.rightButton.y != y) {

			this.rightButton.width = width;
			this.rightButton.height = height;
			// As in setLeftButton, the stored position is offset by this widget's x and y.
			this.rightButton.x = this.x + x;
			this.rightButton.y = this.y + y;
		}
	}


	/**
	 * 重绘回调函数.
	 */

	protected abstract void paint(final Graphics g);

	final int getReservedHeight() {
		return this.reservedHeight;
	}

	/**
	 * 构造函数
	 */
	public SoftCmd() {
	}

	public SoftCmd(int width, int height) {
		// Keeps the current position and sets only the size.
		this.setBounds(this.x, this.y, width, height);
		// The height also becomes the reserved height.
		this.reservedHeight = height;
	}

	/**
	 * 特殊操作状态通知通道.
	 */
	protected void onResize(int width) {
	}

	/**
	 * 渲染指定的Widget资源.
	 * 
	 * <p>
	 * 被渲染的Widget以坐标原点为基点(0,0).
	 * </p>
	 */
	final void draw(final Graphics g) {

		// Nothing is drawn before attach has set owner.
		if (this.owner == null) return;
		
		g.translate(this.x, this.y);
		// The clip is set in translated coordinates, so it covers exactly the widget's own width
		// and height.
		g.setClip(0, 0, this.width, this.height);
		this.paint(g);
		g.translate(-this.x, -this.y);
	}
	
	final void attach(MenuController controller) {
		this.owner = controller;
		// The vectors are shared with the controller by reference, so changes made on either side
		// are visible to both.
		this.leftItems = this.owner.leftItems;
		this.rightItems = this.owner.rightItems;
	}

}
