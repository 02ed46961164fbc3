package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlCodecTest {
    @Test
    public void utf8TextSurvivesEncodeAndDecode() throws Exception {
        String text = "账号 a-b_c.d*e/f?g=h&i";
        String encoded = UrlEncoder.encode(text, "UTF-8");
        assertEquals("%E8%B4%A6%E5%8F%B7+a-b_c.d*e%2Ff%3Fg%3Dh%26i", encoded);
        assertEquals(text, UrlDecoder.decode(encoded));
        // An unknown charset falls back to UTF-8 for every escaped character, also after safe ones.
        assertEquals("a+%E8%B4%A6b%2F", UrlEncoder.encode("a 账b/", "no-such-charset"));
    }
}
