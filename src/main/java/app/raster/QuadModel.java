package app.raster;

/**
 * A two-triangle quad: four corners plus eight box slots make the twelve vertices, and two faces
 * share a colour.
 */
public class QuadModel extends Model {
    public QuadModel() {
        hasBounds = true;
        allocNormals(12);
        allocVertices(2);
    }

    private final void setVertex(int v, int x, int y, int z, int s) {
        lightX[v] = (short) FixedMath.fixedMultiply(x, s);
        lightY[v] = (short) FixedMath.fixedMultiply(y, s);
        lightZ[v] = (short) FixedMath.fixedMultiply(z, s);
    }

    public final void setQuad(int scale, int colorIdx, int s0, int s1, int s2,
                              int s3, int s4, int s5, int s6, int s7, int s8,
                              int s9, int s10, int s11) {
        shadeR = scale;
        // Corners are divided by the scale, which is kept in shadeR to restore size later.
        int recip = FixedMath.reciprocal(scale);
        setVertex(0, s0, s1, s2, recip);
        setVertex(1, s3, s4, s5, recip);
        setVertex(2, s6, s7, s8, recip);
        setVertex(3, s9, s10, s11, recip);
        computeBounds();
        // Faces 0-1-2 and 0-2-3 split the quad along the 0-2 diagonal.
        vertexX[0] = 0;
        vertexY[0] = 1;
        vertexZ[0] = 2;
        vertexX[1] = 0;
        vertexY[1] = 2;
        vertexZ[1] = 3;
        faceColors[0] = (byte) colorIdx;
        faceColors[1] = (byte) colorIdx;
        // Texture coordinates map the corners to a 512 by 512 square.
        normalX[0] = 0;
        normalX[1] = 0;
        normalX[2] = 512;
        normalX[3] = 512;
        normalY[0] = 0;
        normalY[1] = 512;
        normalY[2] = 512;
        normalY[3] = 0;
    }
}
