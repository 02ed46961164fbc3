/*
 * Splits text into tokens and records the delimiter that followed each one, then lays the tokens
 * out into lines no wider than a given width. wrap keeps its place in lineIndex and charIndex, so
 * repeated calls with the same token vector resume where the previous call stopped. A token too
 * wide for the width is broken into characters by wrapChars, which throws if a single character is
 * wider than the width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

final class TextWrapper {
	Vector lines;
	private Vector separators;
	int lineIndex;
	int charIndex;
	int lineLength;

	public TextWrapper(String text, String delimiter) {
		lines = this.split(text, delimiter);
		this.charIndex = 0;
		this.lineIndex = 0;
		if (!this.lines.isEmpty()) {
			this.lineLength = ((String) this.lines.firstElement()).length();
		}

	}

	/**
	 * A delimiter is recorded only when the tokenizer reports a non-null one. Separator i
	 * therefore pairs with token i only while every earlier token had a delimiter.
	 */
	private Vector split(String input, String delimiter) {
		Vector tokens = new Vector();
		this.separators = new Vector();
		Tokenizer tokenizer = new Tokenizer(input, delimiter);

		while (tokenizer.position < tokenizer.input.length()) {
			tokens.addElement(tokenizer.nextToken());
			if (tokenizer.delimiter != null) {
				this.separators.addElement(tokenizer.delimiter);
			}
		}

		return tokens;
	}

	/**
	 * The loop stops after one counted row, but lines can gain several entries first: a finished
	 * token is stored without counting a row unless its separator is "\n". A token that fits is
	 * appended, with a non-newline separator placed before it and counted as one space width.
	 */
	Vector wrap(Vector strs, Font font, int width, int maxRow) {
		int len = strs.size();
		int row = 0;
		StringBuffer str = new StringBuffer();
		Vector lines = new Vector();

		int curWidth = 0;
		int spaceWidth = font.stringWidth(" ");

		// only a single output row is produced per call
		while (this.lineIndex < len && row < 1) {

			String word = (String) strs.elementAt(this.lineIndex);
			String lineBreak = null;
			if (this.lineIndex < this.separators.size()) {
				// fetch next line delimiter
				lineBreak = (String) this.separators.elementAt(this.lineIndex);
			}

			this.lineLength = word.length();
			String subword = word.substring(this.charIndex, this.lineLength);
			int wordWidth = font.stringWidth(subword);

			// With width 50 and 30 already used, a 25-wide piece (55) does not fit. An empty line
			// then falls back to character wrapping, and a non-empty line is flushed.
			if (curWidth + wordWidth <= width) {
				// append current word to current output line
				curWidth += wordWidth;
				if (!lines.isEmpty()) {
					if (lineBreak != null
							&& !lineBreak.equalsIgnoreCase("\r\n")
							&& !lineBreak.equalsIgnoreCase("\n")) {
						str.append(lineBreak + subword);
						curWidth += spaceWidth;
					} else {
						str.append(subword);
					}
				} else {
					str.append(subword);
				}
				this.lineIndex++;
				if (this.lineIndex >= len) {
					lines.addElement(str.toString());
					row++;
				} else if (this.charIndex + subword.length() >= this.lineLength) {
					lines.addElement(str.toString());
					if ((lineBreak != null) && lineBreak.equalsIgnoreCase("\n")) {
						row++;
					}
				}

				this.charIndex = 0;
				this.lineLength = 0;

			} else {
				if (str.length() == 0) {
					// handle char wrapping
					int curSize = lines.size();
					// The limit 1 - row allows one more line here. The returned index is where the
					// next call resumes inside the same token.
					this.charIndex = wrapChars(word, font, width, 1 - row,
							this.charIndex, lines);
					row += lines.size() - curSize;
					if (this.charIndex >= this.lineLength) {
						this.charIndex = 0;
						this.lineLength = 0;
						// The token is consumed only if wrapChars actually emitted characters.
						if (lines.size() - curSize > 0) {
							this.lineIndex++;
						}
					}
				} else {
					// current line is full
					lines.addElement(str.toString());
					this.charIndex = 0;
					this.lineLength = 0;
					row++;
				}

				curWidth = 0;
				str.setLength(0);
			}
		}

		return lines;
	}

	/**
	 * Do wrap on chars
	 * 
	 * @param line
	 * @param font
	 * @param maxWidth
	 * @param maxRow
	 * @param currentChar
	 * @param lines
	 * @return the index of the first char not yet wrapped
	 */
	private static int wrapChars(String line, Font font, int maxWidth,
			int maxRow, int currentChar, Vector lines) {
		char[] chars = line.toCharArray();
		int curChar = currentChar;
		int len = chars.length;
		int width = 0;
		int charWidth;
		int row = 0;

		StringBuffer aLine = new StringBuffer();

		// Characters are added greedily while the running width stays within maxWidth. With
		// 10-wide characters and maxWidth 25, each line gets two characters.
		while (curChar < len && row < maxRow) {

			charWidth = font.charWidth(chars[curChar]);
			if (width + charWidth <= maxWidth) {
				// append char to current output line
				width += charWidth;
				aLine.append(chars[curChar++]);
				if (curChar >= len) {
					lines.addElement(aLine.toString());
					row++;
				}
			} else {
				if (aLine.length() == 0) {

					// One char's width should be less than wrap width.
					throw new IllegalArgumentException(
							"Width is small than a char's, width=" + maxWidth
									+ ",char=" + chars[curChar]);
				} else {
					// current line is full
					lines.addElement(aLine.toString());
					row++;

					aLine.setLength(0);
					width = 0;
				}
			}
		}
		return curChar;
	}

}
