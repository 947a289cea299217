/*
 * Loads the three font resources for string numbers 754, 762 and 770 through a Vapplet host. Their
 * line heights must strictly fall in that order, every printable ASCII character must have a
 * positive width, and a missing name makes loadFont return false. A second test checks that a
 * drawn glyph lights pixels only inside the clip it is given.
 */
package app.raster;

import org.junit.Test;
import text.Strings;
import v.awt.Vapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BitmapFontTest {
    @Test
    public void loadsTheShippedFonts() {
        Vapplet host = new Vapplet();
        int last = Integer.MAX_VALUE;
        for (int offset : new int[] {754, 762, 770}) {
            BitmapFont f = new BitmapFont();
            assertTrue(f.loadFont(host, Strings.get(offset)));
            // Larger screens get larger fonts; every printable character has a width.
            assertTrue(f.getLineHeight() < last);
            last = f.getLineHeight();
            for (char c = ' '; c < 127; c++)
                assertTrue(f.charWidth(c) > 0);
            // A string's width is the sum of its character widths plus 4, so "000" measures three
            // digit widths plus 4.
            assertEquals(f.charWidth('0') * 3 + 4, f.stringWidth("000"));
        }
        assertFalse(new BitmapFont().loadFont(host, "missing"));
    }

    @Test
    public void drawsGlyphsWithinTheClip() {
        BitmapFont f = new BitmapFont();
        assertTrue(f.loadFont(new Vapplet(), Strings.get(754)));
        int[] px = new int[64 * 32];
        // Every lit pixel must lie left of column 8, the clip edge passed in, and at least one
        // pixel must be lit.
        f.drawGlyph('8', px, 64, 0, 0, 0, 8, 32, 0, 0, 0xffffff, 32768);
        int lit = 0;
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 64; x++)
                if (px[y * 64 + x] != 0) {
                    assertTrue(x < 8);
                    lit++;
                }
        assertTrue(lit > 0);
    }
}
