/*
 * Decodes form-urlencoded text: '+' becomes a space, and %XX escapes become bytes decoded in a
 * given charset, with UTF-8 as the default.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class UrlDecoder {
    private static String ENCODING = "UTF-8";


    /**
     * Returns null instead of throwing when the charset is not supported.
     */
    public static String decode(String s) {
        String str = null;
        try {
            str = decodeWithCharset(s, ENCODING);
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }

    public static String decodeWithCharset(String s, String enc) throws UnsupportedEncodingException {
        boolean needToChange = false;
        int numChars = s.length();
        StringBuffer sb = new StringBuffer();
        int i = 0;

        // Only an empty charset name is rejected up front; an unknown one throws only when new
        // String is reached for an escape.
        if (enc.length() == 0) {
            throw new UnsupportedEncodingException ("URLDecoder: empty string enc parameter");
        }

        char c;
        while (i < numChars) {
            c = s.charAt(i);
            switch (c) {
                case '+':
                    sb.append(' ');
                    i++;
                    needToChange = true;
                    break;
                case '%':
                    // Consecutive escapes are gathered into one byte array and decoded together,
                    // so a multi-byte sequence such as "%C3%A9" becomes one character;
                    // (numChars-i)/3 is the most escapes the rest of the string can hold.
                    try {
                        byte[] bytes = new byte[(numChars-i)/3];
                        int pos = 0;

                        while ( ((i+2) < numChars) &&
                                (c=='%')) {
                            bytes[pos++] =
     (byte) Integer.parseInt(s.substring(i+1,i+3),16);
                            i+= 3;
                            if (i < numChars)
                                c = s.charAt(i);
                        }

                        // A '%' with fewer than two characters after it, as in "a%4", ends
                        // decoding with IllegalArgumentException, as do non-hex digits in the
                        // catch below.
                        if ((i < numChars) && (c=='%'))
                            throw new IllegalArgumentException(
     "URLDecoder: Incomplete trailing escape (%) pattern");

                        sb.append(new String(bytes, 0, pos, enc));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException(
     "URLDecoder: Illegal hex characters in escape (%) pattern - "
     + e.getMessage());
                    }
                    needToChange = true;
                    break;
                default:
                    sb.append(c);
                    i++;
                    break;
            }
        }

        // When nothing was decoded, the input string itself is returned.
        return (needToChange? sb.toString() : s);
    }

}
