/*
 * Draws a string followed by a decimal counter with a bitmap font, on top of the node's colour
 * fill. The counter lives in a byte array of ASCII digits kept lowest place first, so increment
 * can carry in place and setValue and setDigits can drop places beyond the capacity. Each of
 * these, like setText, ends in measure, which recomputes width, height and textHash. textHash and
 * textColor join the inherited state hash, so updateTransform re-clips the node when its content
 * changes. setDigitCapacity has to run before any digit setter because it allocates the array.
 */
package app.raster;

import java.io.IOException;
import java.io.InputStream;
import text.Strings;

public class TextNode extends SceneNode
{
    /**
     * Copied into each new node's font field when the node is created, so setDefaultFont affects
     * only nodes made afterwards.
     */
    static BitmapFont defaultFont;
    String text;

    // value
    byte[] digits; // ASCII digits, lowest place first
    int digitCount; // number of used digits
    int digitCapacity; // maximum places

    // text layout
    BitmapFont font = defaultFont;
    /**
     * Likewise copied into textColor at creation, so later changes reach only new nodes.
     */
    public static int defaultTextColor;
    int textColor = defaultTextColor;

    static final int KIND_TEXT = 2;

    /**
     * Sum of the character codes seen by the last measure, text and digits alike.
     */
    int textHash;

    /**
     * Text content and colour also change what is drawn, so they take part in the hash.
     */
    protected final int computeStateHash(int x, int y, int p)
    {
        return super.computeStateHash(x, y, p) + (textHash << 3) + textColor;
    }

    /**
     * Goes through getValue and setValue, so the result is rewritten from the integer and limited
     * to digitCapacity places.
     */
    public final void decrement()
    {
        setValue(getValue() - 1);
    }

    protected final void render(int[] buf, int stride, int base,
                          int clipLeft, int clipTop, int clipRight, int clipBot)
    {
        // A parent alpha of 0x8000 leaves the node's own value; otherwise an own value of 0x8000
        // takes the parent's, and anything else is multiplied with it.
        int alpha = this.alpha;

        if (parent != null && parent.alpha != 0x8000)
        {
            if (alpha == 0x8000)
                alpha = parent.alpha;
            else
                alpha = FixedMath.fixedMultiply(alpha, parent.alpha);
        }

        int c = color;
        blendPixels(buf, stride, base, clipLeft, clipTop, clipRight, clipBot,
            c, c >> 24);

        String str = this.text;
        // A counter made without text draws only its digits.
        int len = str == null ? 0 : str.length();

        // The pen starts 2 pixels (0x10000) right of the origin, matching the 2-pixel start of
        // each line in measure.
        int x = originX + 0x10000, y = originY;

        int kern = font.lineHeight << 15;

        // One line height above the clip top; a glyph is drawn only when its y lies below this, so
        // a line that reaches into the clip from above is still drawn.
        int top = (clipTop << 15) - (kern);

        int i = 0;

        for (;;)
        {
            if (i >= len)
                break;

            char ch = str.charAt(i);

            if (ch == '\n')
            {
                /* Stop drawing if we're out of bounds. */
                y += kern;
                x = originX + 0x10000;

                if (y >> 15 > clipBot)
                    break;
            }
            else
            {
                if (ch == '\t')
                {
                    // Tab stops are computed from the pixel distance to the line start; tabAdvance
                    // returns pixels, which are scaled to fixed point.
                    int offset = x - originX >> 15;
                    int stop = font.tabAdvance(offset) << 15;

                    x += stop;
                }
                else
                {
                    int w = font.charWidth(ch);

                    if (w != 0)
                    {
                        /* Don't draw if there's no width or chardef. */
                        if (ch != ' ')
                        {
                            /* Don't draw blanks. */
                            int cx = x >> 15, cy = y;

                            // A glyph is skipped when its horizontal extent misses the clip;
                            // drawGlyph still gets the full clip and the fixed-point pen position.
                            int ex = cx + w;

                            if (cx < clipLeft)
                                cx = clipLeft;

                            if (ex > clipRight)
                                ex = clipRight;

                            if (cx < ex && cy > top)
                            {
                                /* Rasterize glyph into output rect. */
                                font.drawGlyph(ch, buf, stride, base,
                                    clipLeft, clipTop, clipRight, clipBot, x, y, textColor, alpha);
                            }
                        }

                        /* Advance right edge to start of next char. */
                        x += w << 15;
                    }
                }
            }

            i++;
        }

        // Digits continue on the text's last line, highest place first.
        int kv = digitCount - 1;

        while (kv >= 0)
        {
            char ch = (char) digits[kv--];

            int w = font.charWidth(ch) << 15;

            if (w != 0 && ch != ' ')
                font.drawGlyph(ch, buf, stride, base, clipLeft, clipTop, clipRight, clipBot,
                           x, y, textColor, this.alpha);

            x += w;
        }
    }

    public TextNode()
    {
    }

    public TextNode(String text)
    {
        setText(text);
    }

    public static final BitmapFont getDefaultFont()
    {
        return defaultFont;
    }

    public final int getValue()
    {
        // Reads from the highest place down, subtracting the code of '0'; example: stored
        // '3','2','1' give 123.
        int n = 0;
        int den = digitCount - 1;

        while (den >= 0)
        {
            int ch = digits[den--];
            n *= 10;
            n += ch - 48;
        }

        return n;
    }

    /**
     * Ripple carry: a place passing '9' becomes '0' and the next place is raised; past the top
     * place a new '0' is added and raised to '1' on the next pass, so 99 becomes 100. When the
     * count already equals digitCapacity the carry is dropped, so 999 with capacity 3 becomes 000.
     * With no digits nothing changes.
     */
    public final void increment()
    {
        int i = 0;

        for (;;)
        {
            if (i >= digitCount)
                break;

            digits[i] += 1;

            if (digits[i] > 57)
            {
                digits[i] = 48;
                i++;

                if (i == digitCount)
                {
                    /* Add a higher place. */
                    if (i == digitCapacity)
                        break;

                    digits[i] = 48;
                    digitCount++;
                }
            }
            else
            {
                break;
            }
        }

        measure();
    }

    public final void measure()
    {
        // A node with a child takes the child's size and leaves textHash as it was.
        if (firstChild != null)
        {
            width = firstChild.width;
            height = firstChild.height;
            return;
        }

        textHash = 0;

        // Without a font the size is left unchanged and textHash stays 0.
        if (font == null)
            return;

        // Every line starts at 2 pixels. Height is the font's line height, plus one more for
        // each newline.
        int w = 2, h = font.lineHeight;
        int kv = (digitCount - 1);
        int m = 0;
        int totalHeight = h;
        String str = text;

        if (str != null) // text pass
        {
            int L = str.length();

            for (int k = 0; k < L; k++)
            {
                char ch = str.charAt(k);
                textHash += ch;

                if (ch == '\n')
                {
                    totalHeight += h;
                    if (w > m)
                        m = w;
                    w = 2;
                }
                else if (ch == '\t')
                {
                    // tabAdvance gets the current line width including the 2-pixel start, as
                    // render does.
                    w += font.tabAdvance(w);
                }
                else
                {
                    w += font.charWidth(ch);
                }
            }
        }

        // Digits add to the width of the last line only.
        while (kv >= 0)
        {
            char ch1 = (char) digits[kv--];
            textHash += ch1;
            w += font.charWidth(ch1);
        }

        if (w > m)
            m = w;

        width = m;
        height = totalHeight;
    }

    /*
     * Stores the buffer's characters as digits, lowest place first,
     * up to digitCapacity.
     */
    public final void setDigits(StringBuffer decVal)
    {
        // A null buffer clears the counter and returns before measure, leaving the old size.
        digitCount = 0;

        if (decVal == null)
            return;

        int k = decVal.length();
        k--;

        // Walks from the last character so the lowest place comes first; characters are stored as
        // given, without checking that they are digits. Example: "12345" with capacity 3 stores
        // '5','4','3', shown as 345.
        while (k >= 0)
        {
            digits[digitCount++] = (byte) decVal.charAt(k--);

            if (digitCount == digitCapacity)
                break;
        }

        measure();
    }

    public static final void setDefaultFont(BitmapFont font)
    {
        defaultFont = font;
    }

    public final void loadTextResource(ResourceSource rs, String id)
    {
        // The path is a prefix from Strings joined with id; a null stream leaves the node
        // unchanged.
        StringBuffer res = new StringBuffer(Strings.get(426));
        res.append(id);
        String path = res.toString();
        InputStream in = rs.openStream(path);

        if (in == null)
            return;

        StringBuffer sb = new StringBuffer();

        try
        {
            for (;;)
            {
                // Each byte becomes one char with no charset decoding; after an IOException the
                // characters read so far are still wrapped and shown.
                int k = in.read();

                if (k == -1)
                    break;

                sb.append((char) k);
            }

            in.close();
        }
        catch (IOException ignore)
        {/* ignore */}

        wrapText(sb);
    }

    public final void setText(String text)
    {
        this.text = text;
        measure();
    }

    /*
     * Change the value displayed by the widget. Digits are stored
     * lowest place first, up to digitCapacity places.
     */
    public final void setValue(int value)
    {
        digitCount = 0;
        // The do-while writes at least one digit, so 0 shows as "0"; example: 12345 with capacity
        // 3 stores 5, 4, 3 and shows 345.
        do
        {
            digits[digitCount++] = (byte) (48 + value % 10);
            value /= 10;
        }
        while (value != 0 && digitCount < digitCapacity);

        measure();
    }

    public final void setDigitCapacity(int n)
    {
        // Allocates a fresh zeroed array and needs a font. The added width reserves room for n '0'
        // characters until the next measure recomputes it.
        digitCapacity = n;
        digits = new byte[this.digitCapacity];
        width += (this.digitCapacity * font.charWidth('0'));
    }

    public final void wrapText(StringBuffer src)
    {
        if (font == null)
            font = defaultFont;

        // Lines are wrapped against the node's current width, each starting at 2 pixels as in
        // measure.
        int w = 2, maxw = width;
        int ws_index = -1, ws_offset = 0;
        int L = src.length();

        for (int i = 0; i < L; i++)
        {
            char ch = src.charAt(i);

            if (ch == '\n')
            {
                // A new line has no space to break at yet.
                w = 2;
                ws_index = -1;
                ws_offset = 0;
                continue;
            }

            w += font.charWidth(ch);

            if (ch == ' ')
            {
                ws_offset = w;
                ws_index = i;
            }

            // On overflow the last space on the line becomes a newline and w keeps only the width
            // after it. Example with maxw 30 and 5-pixel characters: "aaa bbbb" reaches 32 at the
            // second b, so the space turns into a newline and w drops from 32 to 10. A line with
            // no space is not broken.
            if (w > maxw)
            {
                w -= ws_offset;
                if (ws_index != -1)
                    src.setCharAt(ws_index, '\n');
                ws_index = -1;
                ws_offset = 0;
            }
        }

        setText(src.toString());
    }

    public static final void setDefaultTextColor(int color)
    {
        TextNode.defaultTextColor = color;
    }

    public final String toString()
    {
        return text;
    }
}
