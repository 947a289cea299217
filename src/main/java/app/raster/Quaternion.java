/*
 * Holds a rotation as a quaternion in 15-bit fixed point, starting at identity with w = 32768.
 * PhysicsBody rolls a body by building a rate with multiplyVector, scaling it by the time step and
 * adding it to its orientation. It then calls normalize before toMatrix writes the rotation into
 * the body.
 */
package app.raster;

/**
 * <code>Quaternion</code> is used to represent rotation in 3D space.
 */
public class Quaternion extends FixedMath {

    // Identity rotation by default.
    int qw = 32768;

    /**
     * Vector part; qw holds the scalar part.
     */
    int qx;
    int qy;
    int qz;

    /**
     * The diagonal uses the squared-terms form, which is a pure rotation only for a unit
     * quaternion, and PhysicsBody calls this after normalize. Each off-diagonal sum is doubled by
     * the shift, which binds after the addition.
     */
    final void toMatrix(AffineMatrix m) {
        int _00 = fixedMultiply(qw, qw);
        int _11 = fixedMultiply(qx, qx);
        int _22 = fixedMultiply(qy, qy);
        int _33 = fixedMultiply(qz, qz);

        m.m00 = _00 + _11 - _22 - _33;
        m.m10 = fixedMultiply(qx, qy) + fixedMultiply(qw, qz) << 1;
        m.m20 = fixedMultiply(qx, qz) - fixedMultiply(qw, qy) << 1;
        m.m01 = fixedMultiply(qx, qy) - fixedMultiply(qw, qz) << 1;
        m.m11 = _00 - _11 + _22 - _33;
        m.m21 = fixedMultiply(qy, qz) + fixedMultiply(qw, qx) << 1;
        m.m02 = fixedMultiply(qx, qz) + fixedMultiply(qw, qy) << 1;
        m.m12 = fixedMultiply(qy, qz) - fixedMultiply(qw, qx) << 1;
        m.m22 = _00 - _11 - _22 + _33;
    }

    final void scale(int v) {
        setComponents(fixedMultiply(qw, v), fixedMultiply(qx, v), fixedMultiply(qy, v), fixedMultiply(qz, v));
    }

    public final void add(Quaternion a) {
        qw += a.qw;
        qx += a.qx;
        qy += a.qy;
        qz += a.qz;
    }

    public final void multiplyVector(Quaternion a, Vector3 n) {
        // Sets this to a times the pure quaternion (0, n): w = -(a.v · n) and vector = a.w n + a.v
        // × n.
        setComponents(
                -(fixedMultiply(a.qx, n.xComp) + fixedMultiply(a.qy, n.yComp) + fixedMultiply(a.qz, n.zComp)),
                fixedMultiply(a.qw, n.xComp) + fixedMultiply(a.qy, n.zComp) - fixedMultiply(a.qz, n.yComp),
                fixedMultiply(a.qw, n.yComp) + fixedMultiply(a.qz, n.xComp) - fixedMultiply(a.qx, n.zComp),
                fixedMultiply(a.qw, n.zComp) + fixedMultiply(a.qx, n.yComp) - fixedMultiply(a.qy, n.xComp)
        );
    }

    final void normalize() {
        // Squares are summed as long because four components near 32768 square to about 2^32,
        // which is beyond int range.
        int length = integerSqrt((long) qw * qw + (long) qx * qx + (long) qy * qy + (long) qz * qz >> 15);
        // A zero quaternion is left as it is.
        if (length <= 0) return;

        int invLen = reciprocal(length);
        scale(invLen);
    }

    public final void setComponents(int w, int x, int y, int z) {
        qw = w;
        qx = x;
        qy = y;
        qz = z;
    }
}
