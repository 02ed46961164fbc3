/*
 * String helpers that keep no state between calls: a clock timestamp for log lines, splitting on a
 * separator, replacement of the first or of every occurrence of a substring, and text wrapping
 * through TextWrapper with CRLF as the default line separator.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class StringUtils {
	
	public static final String LINE_SEPARATOR = String.valueOf('\r') + String.valueOf('\n');
	
	/**
	 * Builds "[hh:mm:ss.mmm]" in the default time zone with zero padding, e.g. 9:05:03 and 7 ms
	 * gives "[09:05:03.007]"; Calendar.HOUR is the 12-hour field, so hours run from 0 to 11.
	 */
	public static String timestamp() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date(System.currentTimeMillis()));
		
		int hour = calendar.get(Calendar.HOUR);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int millis = calendar.get(Calendar.MILLISECOND);
		
		StringBuffer buf = new StringBuffer();
		
		buf.append("[");
		if (hour < 10) {
			buf.append("0" + hour);
		} else { 
			buf.append(hour);
		}
		
		buf.append(":");
		if (minute < 10) {
			buf.append("0" + minute);
		} else { 
			buf.append(minute);
		}
		
		buf.append(":");
		if (second < 10) {
			buf.append("0" + second);
		} else { 
			buf.append(second);
		}
		
		buf.append(".");
		if (millis < 10) {
			buf.append("00" + millis);
		} else if (millis < 100) {
			buf.append("0" + millis);
		} else { 
			buf.append(millis);
		}
		
		buf.append("]");

		return buf.toString();
	}
	
	/**
	 * Empty pieces between or before separators are kept, but a trailing separator adds none:
	 * "a||b" gives ["a", "", "b"], "|a" gives ["", "a"], "a|" gives ["a"] and "" gives an empty
	 * array.
	 */
	public static String[] split(String path, String sep) {
		boolean done = false;
		Vector pathVector = new Vector();
		
		while(!done) {
			int idx = path.indexOf(sep);
			if (idx == -1) {
				idx = path.length();
				done = true;
				if (idx == 0) {
					break;
				}
			}
			
			pathVector.addElement(path.substring(0, idx));
			if (!done) {
				path = path.substring(idx + sep.length());
			}
		}
		
		String[] result = new String[pathVector.size()];
		pathVector.copyInto(result);
		return result;
	}
	
	/**
	 * Replaces only the leftmost occurrence of find, and returns str unchanged when there is none.
	 */
	public static String replaceFirst(String str, String find, String replace) {
		int index;
		if ((index = str.indexOf(find)) != -1) {
			String before = str.substring(0, index);
			String after = str.substring(index + find.length(), str.length());
			return before + replace + after;
		}
		
		return str;
	}
		
	/**
	 * Returns str unchanged when any argument is null or when find does not occur.
	 */
	public static String replaceAll(String str, String find, String replace) {
		if (str == null || find == null || replace == null) {
			return str;
		}
		
		int firstMatch;
		if ((firstMatch = str.indexOf(find)) == -1) {
			return str;
		}
		
		char[] oldChars = find.toCharArray();
		char[] newChars = replace.toCharArray();
		int oldLength = oldChars.length;
		int newLength = newChars.length;
		StringBuffer output = new StringBuffer();
		
		char[] inputs;
		int inputLength = (inputs = str.toCharArray()).length;
		int start = 0;
		int matchIndex = firstMatch;
		
		// Each pass copies the text before the current match, writes the replacement, then
		// searches for the next match starting just after the replaced one, so matches never
		// overlap: replacing "aa" in "aaa" with "b" gives "ba".
		do {
			int index;
			for (index = start; index < matchIndex; ++index) {
				output.append(inputs[index]);
			}
			
			start = index + oldLength;
			
			for (int i = 0; i < newLength; i++) {
				output.append(newChars[i]);
			}
			
			int matched = 0;
			int foundIndex = -1;
			
			for(int pos = start; pos < inputLength; ++pos) {
				if (matched < oldLength && inputs[pos] != oldChars[matched++]) {
					// restart the search one past where this partial match began
					pos -= matched - 1;
					matched = 0;
				}

				if (matched == oldLength) {
					foundIndex = pos - oldLength + 1;
					break;
				}
			}
			
			matchIndex = foundIndex;
			// With no further match, the rest of the input is copied.
			if (foundIndex == -1) {
				for(int k = start; k < inputLength; ++k) {
					output.append(inputs[k]);
				}
			}
		} while(matchIndex != -1);
		
		return output.toString();
	}
	
	public static Vector wrap(String text, Font font, int width, int indent) {
		return wrapText(LINE_SEPARATOR, text, font, width, indent);
	}
	
	/**
	 * Each pass asks the wrapper for lines of width minus indent and keeps only the last one it
	 * returns, or null if it returns none; the loop runs while lineIndex and charIndex show lines
	 * or characters still left in the wrapper.
	 */
	public static Vector wrapText(String separator, String text, Font font, int width, int indent) {
		Vector output = new Vector();
		
		TextWrapper wrapper = new TextWrapper(text, separator);
		while (wrapper.lineIndex < wrapper.lines.size() || wrapper.charIndex < wrapper.lineLength) {
			Vector wrapped = wrapper.wrap(wrapper.lines, font, width - indent, 1);
			output.addElement(!wrapped.isEmpty() ? (String) wrapped.lastElement() : null);
		}

		return output;
	}
}
