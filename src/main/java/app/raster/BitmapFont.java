/*
 * Loads a bitmap font from a resource stream and draws its glyphs into an int pixel array.
 * loadFont fills the character range, the per-glyph widths, an offset table and one shared
 * run-length byte array. charWidth, stringWidth and tabAdvance measure text from those tables.
 * drawGlyph decodes one glyph's runs into the destination with coverage blending and, for unscaled
 * text, a shadow. Measuring and drawing need a successful loadFont first, because the tables stay
 * null until then.
 */
package app.raster;

import text.Strings;

import java.io.IOException;
import java.io.InputStream;

public class BitmapFont extends FixedMath {
    public static final int FLAG_A = 4;
    static final int GLYPH_SPACING = 16;
    public static final int SHADE_OPAQUE = 15;
    public static final int LINE_SPACING = 16;
    public static final int GLYPH_ROW_LIMIT = 28;

    /**
     * Run-length data of every glyph, back to back; glyph i owns the bytes from glyphOffsets[i] up
     * to glyphOffsets[i + 1].
     */
    byte[] glyphData;
    int ascent;
    int lineHeight;
    int maxChar;
    InputStream stream;
    int minChar;
    /**
     * One entry per glyph plus a closing total, so an empty glyph has equal neighbouring offsets;
     * glyph sizes 3, 0, 5 give offsets 0, 3, 3, 8.
     */
    int[] glyphOffsets;
    int spaceWidth;
    int tabWidth;
    short[] glyphWidths;

    final int charWidth(char c) {
        if (c == ' ') {
            return spaceWidth;
        }
        // Characters outside the loaded range take no width instead of failing.
        if (c < minChar || c > maxChar) {
            return 0;
        }
        int idx = c - minChar;
        return glyphWidths[idx];
    }

    /**
     * x and y carry 15 fraction bits, so only their integer parts place the glyph; scale uses the
     * same format, with 32768 meaning unscaled. Pixels are written only inside clipX0 to clipX1 -
     * 1 and clipY0 to clipY1 - 1.
     */
    final void drawGlyph(int c, int[] dst, int dstStride, int unused1, int clipX0, int clipY0, int clipX1,
            int clipY1, int x, int y, int color, int scale) {
        if (c < minChar || c > maxChar) {
            return;
        }
        int idx = c - minChar;
        int dataStart = glyphOffsets[idx];
        int dataEnd = glyphOffsets[idx + 1];
        if (dataStart == dataEnd) {
            return;
        }
        int clipRight = clipX1 - 1;
        int clipBottom = clipY1 - 1;
        // Both limits end two below the clip edge, so a shadow written two pixels right and two
        // rows down of a drawn pixel stays inside the clip.
        clipRight--;
        clipBottom--;
        int colorR = color >> 16 & 255;
        int colorG = color >> 8 & 255;
        int colorB = color & 255;
        int colorHalf = color >> 1 & 8355711;
        int glyphWidth = glyphWidths[idx];
        byte[] rle = glyphData;
        int penX = x >> 15;
        // Runs fill the glyph box row by row; reaching wrapX sends the pen back to penX on the
        // next row, and a run may cross rows.
        int wrapX = penX + glyphWidth;
        int pixX = penX;
        int pixY = y >> 15;

        // Each byte: high nibble is the run length (0 means 16), low nibble the coverage
        while (dataStart < dataEnd) {
            int byteVal = rle[dataStart++] & 255;
            int run = byteVal >> 4;
            if (run == 0) {
                run = 16;
            }
            int alpha = byteVal & 15;
            // Scaled coverage: 7 at scale 16384 gives 8 * 16384 >> 15 = 4. At scale 32768 this
            // step is skipped, so full coverage stays 15 and takes the opaque path instead of
            // becoming 16.
            if (alpha != 0 && scale != 32768) {
                alpha = (alpha + 1) * scale >> 15;
            }
            if (alpha == 0) {
                // Transparent runs only move the pen; a 16-pixel run in a 5-wide glyph wraps three
                // rows and ends at column 1.
                for (pixX += run; pixX >= wrapX; pixY++) {
                    pixX -= glyphWidth;
                }
                continue;
            }
            while (run-- != 0) {
                if (pixX >= clipX0 && pixX < clipX1 && pixY >= clipY0 && pixY < clipY1) {
                    int writePos = pixY * dstStride + pixX;
                    if (alpha == SHADE_OPAQUE) {
                        dst[writePos] = color;
                    } else if (alpha == 8) {
                        dst[writePos] = (dst[writePos] >> 1 & 8355711) + colorHalf;
                    } else {
                        // Other coverage levels move each channel from the background toward the
                        // colour by alpha/16.
                        int bg = dst[writePos];
                        int bgR = bg >> 16 & 255;
                        int bgG = bg >> 8 & 255;
                        int bgB = bg & 255;
                        dst[writePos] = bgR + ((colorR - bgR) * alpha >> 4) << 16
                                | bgG + ((colorG - bgG) * alpha >> 4) << 8
                                | bgB + ((colorB - bgB) * alpha >> 4);
                    }
                    // Unscaled text gets a drop shadow two pixels down and right
                    if (scale == 32768 && pixX < clipRight && pixY < clipBottom) {
                        int shPos = writePos + dstStride + dstStride + 2;
                        int shadowBg = dst[shPos];
                        // Strong coverage halves the shadowed pixel; weaker coverage takes a
                        // quarter off each channel.
                        if (alpha > 7) {
                            dst[shPos] = shadowBg >> 1 & 8355711;
                        } else {
                            dst[shPos] = (shadowBg & 16777215)
                                    - (shadowBg >> 2 & 4144959);
                        }
                    }
                }
                pixX++;
                if (pixX == wrapX) {
                    pixY++;
                    pixX = penX;
                }
            }
        }
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    public final boolean loadFont(ResourceSource src, String name) {
        try {
            StringBuffer sb =
                    new StringBuffer(Strings.get(426));
            sb.append(name);
            stream = src.openStream(sb.toString());
            if (stream == null) {
                return false;
            }

            // Stream order: space width, line height, ascent, first and last character; then per
            // glyph a data size and, only when that size is non-zero, a width; then the data
            // length and the data bytes.
            spaceWidth = readVarint();
            // A tab stop falls every eight space widths.
            tabWidth = spaceWidth << 3;
            lineHeight = readVarint();
            ascent = readVarint();
            minChar = readVarint();
            maxChar = readVarint();

            int count = maxChar - minChar + 1;
            glyphOffsets = FixedMath.allocInts(count + 1);
            glyphWidths = FixedMath.allocShorts(count);

            int accum = 0;
            for (int i = 0; i < count; i++) {
                glyphOffsets[i] = accum;
                int size = readVarint();
                accum += size;
                if (size != 0) {
                    glyphWidths[i] = (short) readVarint();
                }
            }
            glyphOffsets[count] = accum;

            int remaining = readVarint();
            glyphData = FixedMath.allocBytes(remaining);
            int pos = 0;
            // read may return fewer bytes than asked, so the loop runs until the whole block has
            // arrived; an early end of stream becomes an IOException.
            do {
                int bytesRead = stream.read(glyphData, pos, remaining);
                if (bytesRead == -1) {
                    throw new IOException(Strings.get(946));
                }
                pos += bytesRead;
                remaining -= bytesRead;
            } while (remaining != 0);

            stream.close();
            stream = null;
            return true;
        } catch (IOException e) {
            // Any read failure closes the stream and returns false, leaving the tables possibly
            // half filled.
            try {
                stream.close();
            } catch (IOException closeFailed) {
            }
            stream = null;
            return false;
        }
    }

    private final int readByte() throws IOException {
        int b = stream.read();
        if (b == -1) {
            throw new IOException(Strings.get(946));
        }
        return b;
    }

    // Big-endian base-128 integer; a set high bit means more bytes follow
    private final int readVarint() throws IOException {
        int v = readByte();
        if (v >= 128) {
            v &= 127;
            int b;
            do {
                b = readByte();
                // Bytes 0x81 0x05 give 1, then 1 << 7 | 5 = 133.
                v = v << 7 | b & 127;
            } while (b >= 128);
        }
        return v;
    }

    public final int stringWidth(String text) {
        // Two pixels of margin on each side. Tabs are measured from the pen including the left
        // margin, so with tabWidth 32 a leading tab advances 30, to 32.
        int x = 2;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\t') {
                x += tabAdvance(x);
            } else {
                x += charWidth(text.charAt(i));
            }
        }
        return x + 2;
    }

    /**
     * With tabWidth 32, a pen at 40 advances 24 to reach 64, and a pen at 64 advances 32.
     */
    final int tabAdvance(int currentX) {
        // Always from 1 to tabWidth, so a pen already on a stop moves to the next one.
        return tabWidth - currentX % tabWidth;
    }
}
