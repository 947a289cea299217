/*
 * Builds small archives in memory in the reader's byte format and checks that ArchiveReader
 * decodes raw and JPEG entries, reads across segment files, rereads evicted entries, and fails on
 * bad data without hanging or drawing. Segments implements ResourceSource over a map of segment
 * files. It counts opens and hands JPEG decoding to a real Vapplet. The helpers write
 * variable-length integers, single-colour run images and entry headers, then join them into a
 * whole archive cut into 32768-byte segment files.
 */
package app.raster;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Test;
import text.Strings;
import v.awt.Vapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ArchiveReaderTest {
    /** Serves an archive's segments from memory; images are decoded by the real host. */
    static class Segments implements ResourceSource {
        final Map<String, byte[]> files = new HashMap<>();
        final Vapplet host = new Vapplet();
        /**
         * Counts every openStream call, including calls for names with no file, so a test can tell
         * whether a segment was opened again.
         */
        int opened;

        public InputStream openStream(String name) {
            opened++;
            byte[] b = files.get(name);
            // An unknown name yields null, not an exception.
            return b == null ? null : new ByteArrayInputStream(b);
        }

        public boolean decodeJpeg(byte[] data, int offset, int length, int width, int height, int[] pixels,
                                  int pixelOffset) {
            return host.decodeJpeg(data, offset, length, width, height, pixels, pixelOffset);
        }

        public void setActive(boolean active) {
        }

        public boolean playClip(String name, boolean loop) {
            return false;
        }

        public void quit() {
        }

        public String getSiteName() {
            return null;
        }

        public boolean isReady() {
            return true;
        }

        public void showArea(int x, int y, int right, int bottom) {
        }

        public int currentTime() {
            return 0;
        }

        public void sleep(int duration) {
        }

        public boolean loadInto(String resourceName, byte[] data) {
            return false;
        }

        public boolean store(String resourceName, byte[] data) {
            return false;
        }
    }

    /**
     * Writes v big-endian in 7-bit groups. Every group except the last has bit 128 set, and the
     * last has it clear. For 200: 200 >> 7 is 1, written as 129, then 200 & 127 = 72 is written as
     * 72.
     */
    static void varint(ByteArrayOutputStream o, int v) {
        if (v >= 128) {
            varint7(o, v >> 7);
            o.write(v & 127);
        } else
            o.write(v);
    }

    /**
     * Writes the higher groups, each flagged with 128 to say that more bytes follow. Recursing
     * before writing puts the most significant group first.
     */
    static void varint7(ByteArrayOutputStream o, int v) {
        if (v >= 128)
            varint7(o, v >> 7);
        o.write(v & 127 | 128);
    }

    /** An 'r' image of one 15-bit colour: the colour, then "same again" per pixel, then the end. */
    static byte[] plain(int rgb15, int pixels) {
        // Two colour bytes, then pixels - 1 repeat codes (150), then the end code (134), so the
        // colour itself covers the first pixel. A 2x2 image of 4 pixels takes 6 bytes.
        byte[] b = new byte[pixels + 2];
        b[0] = (byte) (rgb15 >> 8);
        b[1] = (byte) rgb15;
        Arrays.fill(b, 2, pixels + 1, (byte) 150);
        b[pixels + 1] = (byte) 134;
        return b;
    }

    /**
     * Header: mode, width, height and two zero fields, each as a varint, followed by the data
     * arrays back to back. Modes 114, 106 and 111 are the characters 'r', 'j' and 'o'.
     */
    static byte[] entry(int mode, int w, int h, byte[]... data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, mode);
        varint(o, w);
        varint(o, h);
        varint(o, 0);
        varint(o, 0);
        for (byte[] d : data)
            o.write(d, 0, d.length);
        return o.toByteArray();
    }

    /**
     * Layout: entry count, then 623 plus the largest entry length, then each entry's length and
     * one-letter name, then all entry bytes. The whole is cut into 32768-byte files named name +
     * segment index + Strings.get(26).
     */
    static Segments archive(String name, byte[]... entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, entries.length);
        int max = 0;
        for (byte[] e : entries)
            max = Math.max(max, e.length);
        varint(o, 623 + max);
        for (int i = 0; i < entries.length; i++) {
            varint(o, entries[i].length);
            // Each name is written as length 1 followed by one letter, so entry i is named 'a' + i
            // and indexOf("c") finds entry 2.
            o.write(1);
            o.write('a' + i);
        }
        for (byte[] e : entries)
            o.write(e, 0, e.length);
        byte[] all = o.toByteArray();
        Segments s = new Segments();
        // Segment i covers bytes from i * 32768 up to the next boundary or the end. The loop stops
        // once i * 32768 reaches the length, so an exact multiple leaves no empty trailing file.
        for (int i = 0; i * 32768 < all.length; i++)
            s.files.put("/" + name + i + Strings.get(26),
                    Arrays.copyOfRange(all, i * 32768, Math.min(all.length, (i + 1) * 32768)));
        return s;
    }

    static int unpack(int rgb15) {
        // Moves each 5-bit field of a 15-bit colour to the top of its 8-bit channel: 0x7c00
        // becomes 0xf80000, 0x03e0 becomes 0x00f800, and 0x001f becomes 0x0000f8.
        return (rgb15 & 0x7c00) << 9 | (rgb15 & 0x3e0) << 6 | (rgb15 & 0x1f) << 3;
    }

    static void assertPlain(ImageDecoder e, int w, int h, int rgb) {
        assertNotNull(e);
        assertEquals(w, e.stride);
        assertEquals(h, e.height);
        // Only the low 24 bits are compared, so the top byte the decoder keeps is ignored.
        for (int p : e.pixels)
            assertEquals(rgb, p & 0xffffff);
    }

    @Test
    public void readsRawAndJpegEntriesAcrossASegmentBoundary() throws Exception {
        BufferedImage im = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 16; x++)
                im.setRGB(x, y, 0x3060c0);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", jpg);
        byte[] j = jpg.toByteArray();
        // The first 623 bytes of every 'j' image are the shared header that entry 0 carries.
        byte[] header = Arrays.copyOf(j, 623);
        byte[] body = Arrays.copyOfRange(j, 623, j.length);
        // The 200x200 entry alone is 40002 data bytes, more than one 32768-byte file, so it must
        // run across a segment boundary.
        Segments s = archive("t",
                entry(114, 2, 2, header, plain(0x7c00, 4)),
                entry(106, 16, 8, new byte[] {0}, body),
                entry(114, 200, 200, plain(0x03e0, 40000)),
                entry(111, 4, 4, plain(0x001f, 16)));
        assertTrue(s.files.size() >= 2);
        ArchiveReader a = new ArchiveReader(s, "t", 0);
        assertEquals(2, a.indexOf("c"));
        assertPlain(a.getEntry(0), 2, 2, unpack(0x7c00));
        ImageDecoder jp = a.getEntry(1);
        assertEquals(16, jp.stride);
        for (int p : jp.pixels) {
            // JPEG is lossy, so each channel of every pixel only has to lie within 8 of 0x30, 0x60
            // and 0xc0.
            assertTrue(Math.abs((p >> 16 & 255) - 0x30) < 8);
            assertTrue(Math.abs((p >> 8 & 255) - 0x60) < 8);
            assertTrue(Math.abs((p & 255) - 0xc0) < 8);
        }
        assertPlain(a.getEntry(2), 200, 200, unpack(0x03e0));
        assertPlain(a.getEntry(3), 4, 4, unpack(0x001f));
        // The entry written with mode 111 comes back with opaque set.
        assertTrue(a.getEntry(3).opaque);
        // An evicted entry is read again, reopening the earlier segment.
        int opened = s.opened;
        // The open count was taken before eviction, so a larger count afterwards proves a segment
        // file was opened again.
        a.evictRange(2, 2);
        assertPlain(a.getEntry(2), 200, 200, unpack(0x03e0));
        assertTrue(s.opened > opened);
    }

    /**
     * The 20-second timeout turns a decode that never returns into a test failure.
     */
    @Test(timeout = 20000)
    public void anEntryThatFailsToLoadDrawsNothing() throws Exception {
        // A 'j' image whose bytes are no image at all: the decode fails instead of waiting for ever.
        byte[] junk = new byte[200];
        Arrays.fill(junk, (byte) 7);
        // Entry 0 carries 623 zero bytes where the shared JPEG header goes, so entry 1's junk body
        // is decoded after a header that is no JPEG header either.
        Segments s = archive("u",
                entry(114, 2, 2, new byte[623], plain(0x7c00, 4)),
                entry(106, 4, 4, new byte[] {0}, junk),
                entry(114, 200, 200, plain(0x03e0, 40000)));
        ArchiveReader a = new ArchiveReader(s, "u", 0);
        // A failed decode still yields an entry object rather than null.
        assertNotNull(a.getEntry(1));
        // A read error in the second segment: the entry is not loaded and drawing it draws nothing.
        Segments failing = new Segments() {
            // Every file opens normally except segment 1, whose stream throws on the first read.
            // Entry 2 is longer than one segment, so it reaches into segment 1.
            public InputStream openStream(String name) {
                if (!name.equals("/u1" + Strings.get(26)))
                    return super.openStream(name);
                return new InputStream() {
                    public int read() throws IOException {
                        throw new IOException(name);
                    }
                };
            }
        };
        // The same segment bytes are copied in, so the thrown read is the only difference from the
        // first archive.
        failing.files.putAll(s.files);
        a = new ArchiveReader(failing, "u", 0);
        assertNull(a.getEntry(2));
        int[] canvas = new int[16];
        // The canvas starts all zero; index 5, inside the 4x4 area, stays zero.
        a.renderEntry(2, canvas, 4, 4, 0, 0, 4, 4, 0, 0, 32768, 0, 32768);
        assertEquals(0, canvas[5]);
    }
}
