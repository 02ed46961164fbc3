/*
 * URL-encodes strings in form style: letters, digits, '-', '_', '.' and '*' pass through, a space
 * becomes '+', and every other character is written through an OutputStreamWriter in the chosen
 * charset, with each resulting byte emitted as '%' plus two uppercase hex digits. The default
 * charset comes from the microedition.encoding property, falling back to UTF-8, and is set once in
 * the static block.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder
{
  private static boolean[] safeChars = new boolean[256];
  private static String encoding = "";
  
  static {
    int i;
    for (i = 97; i <= 122; i++) {
      UrlEncoder.safeChars[i] = true;
    }
    for (i = 65; i <= 90; i++) {
      UrlEncoder.safeChars[i] = true;
    }
    for (i = 48; i <= 57; i++) {
      UrlEncoder.safeChars[i] = true;
    }
    UrlEncoder.safeChars[32] = true;
    UrlEncoder.safeChars[45] = true;
    UrlEncoder.safeChars[95] = true;
    UrlEncoder.safeChars[46] = true;
    UrlEncoder.safeChars[42] = true;
    
    encoding = System.getProperty("microedition.encoding");
    if (UrlEncoder.encoding == null || UrlEncoder.encoding.trim().length() == 0) {
      UrlEncoder.encoding = "UTF-8";
    }
  }
  
  private UrlEncoder()
  {
  }
  
  public static String encode(String inputString)
  {
    return encode(inputString, encoding);
  }
  
  public static String encode(String inputString, String encoding)
  {
    boolean encoded = false;
    boolean needNewWriter = false;
    
    char  c = '\000';
    
    StringBuffer result = new StringBuffer(inputString.length());
    
    ByteArrayOutputStream writerBuffer = new ByteArrayOutputStream(10);
    OutputStreamWriter writer = null;
    try {
      writer = new OutputStreamWriter(writerBuffer, encoding);
    } catch (UnsupportedEncodingException uee) {
      // fall back to the platform encoding, also for the writers made again below
      encoding = UrlEncoder.encoding;
      try
      {
        writer = new OutputStreamWriter(writerBuffer, UrlEncoder.encoding);
      } catch (UnsupportedEncodingException uee2) {}
    }
    
    for (int i = 0; i < inputString.length(); i++) {
      c = inputString.charAt(i);
      
      // Characters from 256 up are never looked up in the 256-entry table and always take the
      // encoded path.
      if ((c < 'Ā') && safeChars[c]) {
        if (c == ' ') {
          c = '+';
          encoded = true;
        }
        result.append(c);
        needNewWriter = true;

      }
      else
      {
        try
        {
          // a fresh writer is needed after a run of unencoded characters
          if (needNewWriter) {
            writer = new OutputStreamWriter(writerBuffer, encoding);
            needNewWriter = false;
          }
          
          if (writer != null)
          {
            writer.write(c);
          }
          
          // keep a surrogate pair together
          if ((c >= 55296) && (c <= 56319) && (i + 1 < inputString.length())) {
            char lowSurrogate = inputString.charAt(i + 1);
            if ((lowSurrogate >= 56320) && (lowSurrogate <= 57343)) {
              writer.write(lowSurrogate);
              i++;
            }
          }
          
          writer.flush();
        } catch (IOException e) {
          // On a write failure the character is dropped and the buffer cleared so its partial
          // bytes do not leak into the next character's output.
          writerBuffer.reset();
          
          continue;
        }
        
        byte[] bytes = writerBuffer.toByteArray();
        for (int j = 0; j < bytes.length; j++) {
          result.append('%');
          // The mask keeps sign extension out: byte 0xC3 (-61) shifted right by 4 is -4, and & 0xF
          // makes it 12, which toHexDigit turns into 'c' and the next step into 'C', giving %C3.
          char ch = toHexDigit(bytes[j] >> 4 & 0xF, 16);
          
          if (isAsciiLetter(ch)) {
            ch = (char)(ch - ' ');
          }
          result.append(ch);
          ch = toHexDigit(bytes[j] & 0xF, 16);
          
          if (isAsciiLetter(ch)) {
            ch = (char)(ch - ' ');
          }
          result.append(ch);
        }
        
        writerBuffer.reset();
        encoded = true;
      }
    }
    // If nothing was replaced the original string object is returned rather than the copy.
    return (encoded) ? result.toString() : inputString;
  }
  
  private static boolean isAsciiLetter(char ch)
  {
    if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')))
    {
      return true;
    }
    return false;
  }
  
  private static char toHexDigit(int value, int radix)
  {
    if (value >= 16 || value < 0) {
      return '\000';
    }
    if (value < 10) {
      return (char)(48 + value);
    }
    // 87 + value maps 10..15 to 'a'..'f', for example 87 + 12 = 99, which is 'c'; out-of-range
    // values give the NUL character.
    return (char)(87 + value);
  }
}
