/*
 * Keeps a stack of screens on a Display and always shows the top one after a push or pop. The
 * constructor seeds the stack with the current screen if there is one. All changes lock the
 * vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DisplayStack {

	private Display display;
	private Vector stack;

	public DisplayStack(Display display) {
		stack = new Vector();
		this.display = display;
		push(display.getCurrent());
	}

	public final void push(Displayable disp) {
		if (disp == null) {
			return;
		}

		synchronized (stack) {
			stack.addElement(disp);
			showTop();
		}
	}

	/**
	 * Removes the given screen wherever it sits. It returns the new top, or null if the screen was
	 * absent or the stack is now empty.
	 */
	public final Displayable pop(Displayable disp) {
		synchronized (stack) {
			if (stack.removeElement(disp)) {
				showTop();
				if (!stack.isEmpty()) {
					return (Displayable)stack.lastElement();
				}
			}

			return null;
		}
	}

	private void showTop() {
		if (!stack.isEmpty()) {
			display.setCurrent((Displayable)stack.lastElement());
		}
	}

}
