/*
 * Builds a billboard model of one textured quad: four corner vertices, two triangles sharing
 * vertices 0 and 2, texture coordinates from 0 to 512, plus the eight bounding-box slots.
 */
package app.raster;

public class QuadModel extends Model {
    public QuadModel() {
        billboard = true;
        // Twelve slots: the four corners and the eight slots that computeBounds fills.
        allocVertices(12);
        allocFaces(2);
    }

    private final void setVertex(int v, int x, int y, int z, int s) {
        vertexX[v] = (short) FixedMath.fixedMultiply(x, s);
        vertexY[v] = (short) FixedMath.fixedMultiply(y, s);
        vertexZ[v] = (short) FixedMath.fixedMultiply(z, s);
    }

    public final void setQuad(int scale, int colorIdx, int s0, int s1, int s2,
                              int s3, int s4, int s5, int s6, int s7, int s8,
                              int s9, int s10, int s11) {
        shadeR = scale;
        // scale is kept in shadeR, and each coordinate is multiplied by its reciprocal.
        int recip = FixedMath.reciprocal(scale);
        setVertex(0, s0, s1, s2, recip);
        setVertex(1, s3, s4, s5, recip);
        setVertex(2, s6, s7, s8, recip);
        setVertex(3, s9, s10, s11, recip);
        computeBounds();
        faceA[0] = 0;
        faceB[0] = 1;
        faceC[0] = 2;
        faceA[1] = 0;
        faceB[1] = 2;
        faceC[1] = 3;
        faceColors[0] = (byte) colorIdx;
        faceColors[1] = (byte) colorIdx;
        texU[0] = 0;
        texU[1] = 0;
        texU[2] = 512;
        texU[3] = 512;
        texV[0] = 0;
        texV[1] = 512;
        texV[2] = 512;
        texV[3] = 0;
    }
}
