package app.raster;

/**
 * Texels of a material. The array is kept, not copied, so callers may change it in place.
 */
public class Texture {
    public String name;
    public int scaleShift;
    public int[] texels;
    public int width;
    public int height;
    public int sizeShift;
    public boolean translucent;

    /**
     * A square power-of-two texture wraps by mask and gets sizeShift = log2 of its size; any other
     * keeps sizeShift 0.
     */
    public final void load(String name, int[] texels, int width, int height, boolean translucent) {
        this.name = name;
        this.texels = texels;
        this.width = width;
        this.height = height;
        this.translucent = translucent;
        // Reset first so that reloading at a size that doesn't qualify drops the old shift.
        sizeShift = 0;
        // width & (width - 1) is zero only for a power of two, e.g. 64x64 gives sizeShift 6, while
        // 64x32 or 48x48 keep 0. A width of 0 also passes and gives 32.
        if (width == height && (width & width - 1) == 0)
            sizeShift = Integer.numberOfTrailingZeros(width);
    }
}
