/*
 * Soft-key command made of a label and a type byte. Without the qk-reverseCmd property, type 0 is
 * the left key and 1 the right. Reversal swaps the two for every instance, and a type other than 0
 * or 1 is neither.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class SoftKeyCommand {
	private byte type = 0;
	private String label = null;

	private String displayLabel = null;
	// swaps the left and right command when the qk-reverseCmd property is "true"
	private static final boolean reverseCmd = GameMidlet.instance.getAppProperty("qk-reverseCmd") != null ? "true".equalsIgnoreCase(GameMidlet.instance.getAppProperty("qk-reverseCmd")) : false;
	
	public SoftKeyCommand(String label, byte type) {
		this.label = label;
		this.type = type;
		displayLabel = label;
	}

	/**
	 * Leaves both labels null, so labelWidth is passed a null string unless a subclass sets one.
	 */
	protected SoftKeyCommand(byte type) {
		this.type = type;
	}

	public Object getLabel() {
		return this.label;
	}
	
	public Object getDisplayLabel() {
		return displayLabel;
	}

	public final boolean isLeft() {
		if (reverseCmd) {
			return (type == 1);
		}
		
		return (type == 0);
	}

	public final boolean isRight() {
		if (reverseCmd) {
			return (type== 0);
		}
		
		return (type == 1);
	}

	public int labelWidth(Font font) {
		return font.stringWidth(this.label);
	}

	/**
	 * The height depends only on the font, not on the label.
	 */
	public int labelHeight(Font font) {
		return font.getHeight();
	}
}
