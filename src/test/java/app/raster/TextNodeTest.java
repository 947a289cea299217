/*
 * Checks TextNode layout with the font for string number 754 installed as the default: wrapping at
 * spaces, one line height per line, width with a 2-pixel margin, and a counter with no text that
 * measures and draws its digits. font() runs first in each test so that nodes are measured with
 * that font.
 */
package app.raster;

import java.util.Arrays;
import org.junit.Test;
import text.Strings;
import v.awt.Vapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TextNodeTest {
    static BitmapFont font() {
        BitmapFont f = new BitmapFont();
        assertTrue(f.loadFont(new Vapplet(), Strings.get(754)));
        TextNode.setDefaultFont(f);
        return f;
    }

    static String wrap(int width, String text) {
        TextNode t = new TextNode();
        t.setSize(width, 0);
        t.wrapText(new StringBuffer(text));
        return t.toString();
    }

    @Test
    public void wrapsAtTheLastSpaceThatFitsAndLeavesALongWord() {
        BitmapFont f = font();
        // The width allows 2 pixels plus four 'a' and one space, exactly "aa aa", so a third "aa"
        // must move to a new line.
        int fits = 2 + 4 * f.charWidth('a') + f.charWidth(' '); // "aa aa" just fits
        assertEquals("aa aa\naa", wrap(fits, "aa aa aa"));
        assertEquals("aa\naa aa", wrap(fits, "aa\naa aa")); // a newline starts the count again
        assertEquals("aaaaaaaa", wrap(fits, "aaaaaaaa")); // no space: left to overflow
        // a space on an earlier line is not where an overflowing later line breaks
        assertEquals("aa aa\naaaaaaaa", wrap(fits, "aa aa\naaaaaaaa"));
    }

    @Test
    public void eachLineIsOneLineHeightHigh() {
        BitmapFont f = font();
        TextNode t = new TextNode("aa\naaa\na");
        assertEquals(3 * f.getLineHeight(), t.getHeight());
        // The width is 2 plus the widest line, "aaa", while the height counts all three lines.
        assertEquals(2 + 3 * f.charWidth('a'), t.getWidth());
    }

    @Test
    public void aCounterWithoutTextMeasuresAndDrawsItsDigits() {
        BitmapFont f = font();
        TextNode t = new TextNode();
        t.setDigitCapacity(2);
        t.setValue(7);
        // With no text, the width is 2 plus the width of the digit shown for 7, not of the
        // two-digit capacity.
        assertEquals(2 + f.charWidth('7'), t.getWidth());
        int[] buf = new int[64 * 64];
        Arrays.fill(buf, 0x808080);
        // The buffer starts all grey, so any changed pixel proves the digits were drawn.
        t.render(buf, 64, 0, 0, 0, 64, 64);
        boolean drawn = false;
        for (int p : buf)
            drawn |= p != 0x808080;
        assertTrue(drawn);
    }
}
