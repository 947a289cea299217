/*
 * Each test builds the smallest state by hand and checks one pixel or one count. The first blits a
 * 1x1 sprite into 1x1 buffers at two scales. The second fills a triangle with a texture into an
 * 8x8 rasterizer, reaching the private rasterizeTriangle by reflection. The third attaches a 4x4
 * RenderBuffer to an 8x8 parent and counts the parent's dirty entries after one child frame.
 */
package app.raster;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The pixel rules under every screen: sprite blending, translucent textures and buffer frames. */
public class RenderTest {
    @Test
    public void anEighthSpritePixelBlendsTheSameScaledAndUnscaled() {
        ImageDecoder d = new ImageDecoder();
        // Type 1 in the bits at TYPE_BIT_SHIFT makes the blend take an eighth off the destination
        // and add the sprite colour: 0x808080 - 0x101010 + 0x102030 = 0x8090a0.
        d.pixels = new int[] {1 << ImageDecoder.TYPE_BIT_SHIFT | 0x102030};
        d.stride = 1;
        d.height = 1;
        int[] unscaled = {0x808080}, scaled = {0x808080};
        d.blitSprite(unscaled, 1, 1, 0, 0, 1, 1, 0, 0, 32768, 0, 32768);
        // The only difference between the two blits is the scale argument, 65536 against 32768,
        // and both must produce the same pixel.
        d.blitSprite(scaled, 1, 1, 0, 0, 1, 1, 0, 0, 65536, 0, 32768);
        assertEquals(0x808080 - 0x101010 + 0x102030, unscaled[0] & 0xffffff);
        assertEquals(unscaled[0] & 0xffffff, scaled[0] & 0xffffff);
    }

    @Test
    public void anOpaqueTexelOfATranslucentTextureShowsItsColour() throws Exception {
        SoftwareRasterizer r = new SoftwareRasterizer();
        r.width = 8;
        r.maxX = 8;
        r.maxY = 8;
        r.pixelBuffer = new int[64];
        Arrays.fill(r.pixelBuffer, 0x404040);
        r.depthBuffer = new int[64];
        Texture t = new Texture();
        int[] texels = new int[16];
        // Every texel is 0xff0000c0 and the texture is loaded with its last flag true. The pixel
        // must still come out as plain 0x0000c0, with none of the 0x404040 background left.
        Arrays.fill(texels, 0xff0000c0);
        t.load("t", texels, 4, 4, true);
        r.material = new Material();
        r.material.texture = t;
        Method fill = SoftwareRasterizer.class.getDeclaredMethod("rasterizeTriangle", int.class, int.class,
                int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        fill.setAccessible(true);
        int w = 1 << 20;
        // Pixel (1, 2), at index 2 * 8 + 1 in the 8-wide buffer, lies inside the filled triangle.
        fill.invoke(r, 0, 0, w, 0, 0, 0, 0, 16 << 15, w, 0, 0, 0, 16 << 15, 16 << 15, w, 0, 0, 0);
        assertEquals(0x0000c0, r.pixelBuffer[2 * 8 + 1]);
    }

    @Test
    public void aChildBufferWithoutAnOutputDrawsAFrameIntoItsParent() {
        RenderBuffer parent = new RenderBuffer(), child = new RenderBuffer();
        parent.setSize(8, 8);
        // Cleared after sizing, so any count seen later comes from the child's frame.
        parent.dirtyCount = 0;
        child.setSize(4, 4);
        parent.addChild(child);
        child.nextFrame();
        // One frame of a child with no output adds 4 to the parent's dirty count.
        assertEquals(4, parent.dirtyCount);
    }
}
