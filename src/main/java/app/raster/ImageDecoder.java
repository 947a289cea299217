/*
 * Decodes a byte stream into tagged pixel words and draws those words onto an int canvas. Each
 * word has a type in bits 29-31. Type 0 is a transparent pixel and type 7 a plain copied pixel;
 * both keep in bits 24-28 how many pixels of the same run follow (at most 31). Types 1-6 hold
 * pre-scaled colors that are mixed with the canvas in fixed ratios. decodeImage writes this form,
 * and blitSprite reads it from pixels, either run by run at full size and alpha, or sampled pixel
 * by pixel when scaled or translucent.
 */
package app.raster;

/**
 * Decodes and draws run-length encoded images.
 */
public class ImageDecoder extends FixedMath {

    /**
     * Type 7 in the top three bits, used to tag plain pixels as copy runs.
     */
    static final int TYPE_BITS_MASK = 0xe0000000;
    public static final int TYPE_BIT_SHIFT = 29;
    public static final int BLOCK_SIZE = 32;
    public static final int LITERAL_LIMIT = 128;
    public static final int BASE_RUN = 16;
    /**
     * Control bytes 128-133 pick a blend type, and bytes 134-149 start transparent runs.
     */
    public static final int CONTROL_BASE = LITERAL_LIMIT + 6;
    public static final int INDEX_BITS = 6;
    public static final int CACHE_SIZE = 106;
    /**
     * Bytes 150-255 index the 106-entry color ring.
     */
    public static final int CACHE_BASE = 150;
    public static final int COPY_TYPE = 7;
    public static final int TYPE_SHIFT = 3;
    /**
     * An extended run byte gives a blend type in its low three bits and a run length beyond
     * BASE_RUN in the rest.
     */
    public static final int COPY_MASK = (1 << TYPE_SHIFT) - 1;
    /**
     * Decoded pixels of the current image.
     */
    public int[] pixels;
    short sourceY;
    short height;
    short sourceX;
    /**
     * Row width of pixels in words; blitSprite uses it as the source row step.
     */
    short stride;
    boolean recentlyUsed;
    byte format;
    /**
     * When set, the unscaled full-alpha path copies whole rows without reading tags.
     */
    boolean opaque;
    /**
     * Shared by all instances and cleared at the start of each decode, so a ring index refers only
     * to colors of the image being decoded.
     */
    public static int[] cache;

    /**
     * Writes words into target from index 0. The only exit is reaching limit right after an
     * extended transparent-run byte. currentIndex marks the end of the last blended pixel, which
     * lets a control byte find the plain pixels written since then.
     */
    final void decodeImage(int[] target, byte[] data, int pos, int limit) {
        int copyType = 0;
        int workMark = 0;
        int[] ringBuffer = cache;
        // A reused ring is zeroed, so an index not yet filled in this decode yields 0.
        if (ringBuffer == null) ringBuffer = cache = new int[CACHE_SIZE];
        else for (int i = 0; i < 106; i++) ringBuffer[i] = 0;

        // Next slot to overwrite; it wraps after 105, so the oldest color is replaced first.
        int ringIndex = 0;
        int currentIndex = 0;

        do {
            int next = data[pos++] & 0xff;

            // A recently used color from the ring buffer.
            if (next >= CACHE_BASE) {
                target[workMark++] = ringBuffer[next - CACHE_BASE];
                continue;
            }

            // The value is a new color packed into 15 bits.
            if (next < LITERAL_LIMIT) {
                int packed = next << 8 | data[pos++] & 0xff;
                // Each 5-bit channel moves to the top of its byte: red bits 10-14 to 19-23, green
                // 5-9 to 11-15 and blue 0-4 to 3-7. For example, packed 0x7fff gives 0xf8f8f8.
                int unpacked = (packed & 0x7c00) << 9 | (packed & 0x3e0) << 6 | (packed & 0x1f) << 3;
                ringBuffer[ringIndex++] = unpacked;
                if (ringIndex == 106) ringIndex = 0;
                target[workMark++] = unpacked;
                continue;
            }

            // The value must be a control byte: mark the plain pixels written since the
            // last blended pixel as copy runs.
            int startPtr = workMark - currentIndex;

            // Pixels 32 or more before the end get the longest run length.
            while (startPtr >= BLOCK_SIZE) {
                int i = workMark - startPtr;
                // 0xff000000 sets type 7 with a count of 31, which is a run of 32, since at least
                // 32 plain pixels remain from here.
                target[i] |= 0xff000000;
                startPtr--;
            }

            // The rest carry the number of pixels that follow them.
            while (startPtr != 0) {
                int remaining = startPtr - 1;
                int index = workMark - startPtr;
                // remaining is how many plain pixels follow this one. For example, three pixels
                // get 2, 1 and 0, so blitSprite copies 3, 2 or 1 pixels depending on which of them
                // it enters the run at.
                target[index] |= TYPE_BITS_MASK | remaining << 24;
                startPtr = remaining;
            }

            // Transparent runs.
            while (next >= CONTROL_BASE) {
                int skip = next - CONTROL_BASE;
                // Bytes 135-149 give runs of 1-15 pixels directly.
                if (skip == 0) {
                    if (pos == limit) return;
                    int offset = data[pos++] & 0xff;
                    // Gives 16-47 pixels from the top five bits and replaces copyType with the low
                    // three. For example, 0x29 gives 5 + 16 = 21 pixels and type 1.
                    skip = offset >> TYPE_SHIFT;
                    copyType = offset & COPY_MASK;
                    skip += BASE_RUN;
                }

                while (skip >= BLOCK_SIZE) {
                    skip--;
                    // Equal to 31 << 24: type 0 with a run of 32, written while more than 31
                    // pixels remain.
                    target[workMark++] = 520093696;
                }

                // Any leftover pixels?
                while (skip-- > 0) target[workMark++] = skip << 24;

                next = data[pos++] & 0xff;
                // A cache index would also pass the loop test, so it must break out here; a byte
                // of 128-133 or a literal ends the loop through the test itself.
                if (next >= CACHE_BASE) break;
            }

            // A control byte below CONTROL_BASE sets the blend type.
            if (next >= LITERAL_LIMIT && next < CONTROL_BASE) {
                // Bytes 128-133 map to types 1-6.
                copyType = next - (LITERAL_LIMIT - 1);
                next = data[pos++] & 0xff;
            }

            int pixel;

            // Pixel value exists in the cache.
            if (next >= CACHE_BASE) {
                pixel = ringBuffer[next - CACHE_BASE];
            }

            // New pixel value, remembered in the cache.
            else {
                int packed = next << 8 | data[pos++] & 0xff;
                int unpacked = (packed & 0x7c00) << 9 | (packed & 0x3e0) << 6 | (packed & 0x1f) << 3;
                ringBuffer[ringIndex++] = unpacked;
                if (ringIndex == 106) ringIndex = 0;
                pixel = unpacked;
            }

            // Pre-scale the color according to the blend type.
            if (copyType <= 2) {
                // Type 1 keeps 1/8 of each channel, types 0 and 2 keep a quarter, 3 and 4 a half,
                // and 5 and above 1/2 + 1/4. These match the share blitSprite gives the source;
                // for example, 0xf8f8f8 at type 3 becomes 0x7c7c7c.
                if (copyType == 1) pixel = pixel >> 3 & 0x1f1f1f;
                else pixel = pixel >> 2 & 0x3f3f3f;
            } else if (copyType <= 4) {
                pixel = pixel >> 1 & 0x7f7f7f;
            } else {
                pixel = (pixel >> 1 & 0x7f7f7f) + (pixel >> 2 & 0x3f3f3f);
            }

            target[workMark++] = copyType << TYPE_BIT_SHIFT | pixel;
            // Later control bytes tag only the plain pixels written after this blended one.
            currentIndex = workMark;
        } while (true);
    }

    /**
     * Draws the clip box startX..endX by startY..endY on a canvas targetWidth wide, with the
     * sprite's top-left at sheetX, sheetY in 15-bit fixed point; scale and alpha also use 32768 as
     * 1.0. Returns 1 without drawing when scale is 0, and 0 otherwise.
     */
    final int blitSprite(int[] canvas, int targetWidth, int targetHeight, int startX, int startY, int endX, int endY,
                         int sheetX, int sheetY, int scale, int tint, int alpha) {
        if (scale == 0) return 1;
        // Row offset of startY; only the unscaled path adds startX to it.
        int dstIndex = startY * targetWidth;

        int[] src = pixels;
        short srcWidth = stride;
        if (scale == 32768 && alpha == 32768) {
            int width;
            int srcRowIndex;
            int row;
            int h;
            int srcNext;
            int dstNext;
            int srcCol;
            int keyOffset;
            dstIndex += startX;
            width = endX - startX;
            // Source index of the clip corner, with source (0,0) placed at the integer parts of
            // sheetX and sheetY.
            srcRowIndex = (startY - (sheetY >> 15)) * srcWidth + (startX - (sheetX >> 15));
            if (opaque) {
                for (row = startY; row < endY; row++) {
                    System.arraycopy(src, srcRowIndex, canvas, dstIndex, width);
                    srcRowIndex += srcWidth;
                    dstIndex += targetWidth;
                }
            } else {
                keyOffset = 0;
                srcNext = srcWidth - width;
                dstNext = targetWidth - width;

                for (row = startY; row < endY; row++) {
                    // h is the number of pixels left in the row. Runs are cut to h so none crosses
                    // endX, and since each word stores its run length from itself onward, a row
                    // can start mid-run.
                    for (h = width; h > 0; ) {
                        srcCol = src[srcRowIndex];
                        switch (srcCol >>> TYPE_BIT_SHIFT) {
                            case 0:
                                // Transparent run.
                                keyOffset = ((srcCol >> 24) + 1);
                                if (keyOffset > h) keyOffset = h;
                                h -= keyOffset;
                                srcRowIndex += keyOffset;
                                dstIndex += keyOffset;
                                break;
                            case 1: {
                                int dst = canvas[dstIndex];
                                // Keeps 7/8 of the canvas and adds the source's pre-scaled eighth.
                                canvas[dstIndex] = dst - (dst >> 3 & 0x1f1f1f) + srcCol;
                                h--;
                                srcRowIndex++;
                                dstIndex++;
                                break;
                            }
                            case 2: {
                                // Three quarters of the canvas plus the pre-scaled quarter.
                                int quarter = canvas[dstIndex] >> 2 & 0x3f3f3f;
                                canvas[dstIndex] = srcCol + quarter + quarter + quarter;
                                h--;
                                srcRowIndex++;
                                dstIndex++;
                                break;
                            }
                            case 3:
                            case 4:
                                canvas[dstIndex] = srcCol + (canvas[dstIndex] >> 1 & 0x7f7f7f);
                                h--;
                                srcRowIndex++;
                                dstIndex++;
                                break;
                            case 5:
                            case 6:
                                canvas[dstIndex] = srcCol + (canvas[dstIndex] >> 2 & 0x3f3f3f);
                                h--;
                                srcRowIndex++;
                                dstIndex++;
                                break;
                            case 7:
                                // Opaque run copied as is.
                                keyOffset = ((srcCol >> 24 & 0x1f) + 1);
                                if (keyOffset > h) keyOffset = h;
                                System.arraycopy(src, srcRowIndex, canvas, dstIndex, keyOffset);
                                h -= keyOffset;
                                srcRowIndex += keyOffset;
                                dstIndex += keyOffset;
                                break;
                            default:
                                break;
                        }
                    }
                    // Moves both indices from the end of the clip span to the start of the next
                    // row.
                    srcRowIndex += srcNext;
                    dstIndex += dstNext;
                }
            }
            return 0;
        }

        // Scaled or translucent drawing.
        int step = 1073741824 / scale;
        int srcXStart = (startX - (sheetX >> 15)) * step;
        int srcY = (startY - (sheetY >> 15)) * step;
        int colorAlpha = (tint << 24);

        for (int y = startY; y < endY; y++) {
            // Nearest-pixel sampling: the source row is the integer part of srcY.
            int rowBase = (srcY >> 15) * srcWidth;
            srcY += step;
            int srcX = srcXStart;
            for (int x = startX; x < endX; x++) {
                int color = src[rowBase + (srcX >> 15)];
                srcX += step;
                int type = color >>> TYPE_BIT_SHIFT;
                if (type != 0) {
                    // dstIndex holds only the row start here, so x is added for each pixel.
                    int pixelOff = dstIndex + x;
                    int dst = canvas[pixelOff];
                    if (alpha != 32768) {
                        int red = (color >> 16 & 0xff) * alpha;
                        int green = (color >> 8 & 0xff) * alpha;
                        int blue = (color & 0xff) * alpha;
                        int blend;
                        // blend is the canvas weight: 1 - alpha for plain pixels and 1 -
                        // type*alpha/8 for mixed ones. For example, alpha 16384 gives 16384 for
                        // type 7 and 32768 - 8192 = 24576 for type 4.
                        if (type == COPY_TYPE) {
                            blend = 32768 - alpha;
                        } else {
                            blend = 32768 - (type * alpha >> TYPE_SHIFT);
                        }

                        // Blend the source and destination.
                        canvas[pixelOff] = (red + (dst >> 16 & 0xff) * blend >> 15 << 16)
                                + (green + (dst >> 8 & 0xff) * blend >> 15 << 8) + (blue + (dst & 0xff) * blend >> 15);
                    }
                    // Opaque pixel at full alpha.
                    else if (type == COPY_TYPE) {
                        canvas[pixelOff] = color;
                    }
                    // Mix the rest with the destination by type, as the unscaled path does.
                    else if (type == 1) {
                        canvas[pixelOff] = dst - (dst >> 3 & 0x1f1f1f) + color;
                    } else if (type <= 2) {
                        // Reached only for type 2: half plus a quarter of the canvas, as in the
                        // unscaled path.
                        canvas[pixelOff] = color + (dst >> 1 & 0x7f7f7f) + (dst >> 2 & 0x3f3f3f);
                    } else if (type <= 4) {
                        canvas[pixelOff] = color + (dst >> 1 & 0x7f7f7f);
                    } else {
                        canvas[pixelOff] = color + (dst >> 2 & 0x3f3f3f);
                    }
                } else {
                    // Skip a transparent run.
                    int run = (color >> 24) * scale >> 15;
                    // The count after this pixel, scaled to canvas pixels; for example, 31 at
                    // scale 16384 skips 15 more, and srcX advances by the same number of steps.
                    x += run;
                    srcX += step * run;
                }
            }
            dstIndex += targetWidth;
        }

        return 0;
    }
}
