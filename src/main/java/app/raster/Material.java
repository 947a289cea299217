package app.raster;

/**
 * One entry of the shared colour/texture table: a plain colour, or a texture with a flat-shading
 * flag.
 */
public class Material {
    public String name;
    public int index;
    public int color;
    public boolean flatShaded;
    public Texture texture;
}
