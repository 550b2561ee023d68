/*
 * Checks that CrawlerChecksum gives equal values for equal input and different ones for reordered
 * or changed bytes. It also checks that its String, char-array and single-byte updates agree with
 * the byte-array update when each char is fed as two bytes.
 */
package oracle.ultrasearch.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CrawlerChecksumTest {

    private static long ofBytes(byte[] b) {
        CrawlerChecksum c = new CrawlerChecksum();
        c.reset();
        c.update(b, 0, b.length);
        return c.getValue();
    }

    @Test
    public void equalInputEqualValueAndOrderMatters() {
        assertEquals(ofBytes("same page".getBytes()), ofBytes("same page".getBytes()));
        assertNotEquals(ofBytes(new byte[] {1, 2, 3}), ofBytes(new byte[] {3, 2, 1}));
        assertNotEquals(ofBytes("page one".getBytes()), ofBytes("page two".getBytes()));
    }

    @Test
    public void stringBytesAndCharsAgree() {
        String text = "Gr\u00fc\u00dfe \u20ac";
        CrawlerChecksum s = new CrawlerChecksum();
        s.reset();
        s.update(text);

        // Each char becomes two bytes, high byte first, so the length getLength must report is
        // twice the string length.
        byte[] bytes = new byte[text.length() * 2];
        for (int i = 0; i < text.length(); i++) {
            bytes[2 * i] = (byte) (text.charAt(i) >> 8);
            bytes[2 * i + 1] = (byte) text.charAt(i);
        }
        CrawlerChecksum chars = new CrawlerChecksum();
        chars.reset();
        char[] buf = (text + "tail").toCharArray();
        // Only the first text.length() chars count, so the appended tail must not change the
        // value.
        chars.update(buf, text.length());

        CrawlerChecksum single = new CrawlerChecksum();
        single.reset();
        for (byte b : bytes) {
            // The mask passes each byte as 0 to 255, not as a sign-extended negative int.
            single.update(b & 0xFF);
        }

        assertEquals(ofBytes(bytes), s.getValue());
        assertEquals(s.getValue(), chars.getValue());
        assertEquals(s.getValue(), single.getValue());
        assertEquals(bytes.length, s.getLength());
    }
}
