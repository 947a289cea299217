/*
 * Pins the fixed-point conventions of FixedMath and Vector3: 32768 stands for 1.0 and a full turn
 * is 32768 angle units, so 8192 is a quarter turn. The sine table is built once before the tests,
 * because the lookups depend on it.
 */
package app.raster;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FixedMathTest {
    @BeforeClass
    public static void table() {
        FixedMath.initSineTable();
    }

    @Test
    public void angleOfCoversEveryQuadrantFromTheZAxis() {
        FixedMath m = new FixedMath();
        // angleOf(x, z) measures from the +z axis toward +x. (1, 0) gives a quarter turn, 8192,
        // and (0, -1) gives a half turn, 16384. Negative x gives negative angles, and (0, 0) gives
        // 0.
        assertEquals(0, m.angleOf(0, 0));
        assertEquals(0, m.angleOf(0, 32768));
        assertEquals(8192, m.angleOf(32768, 0));
        assertEquals(-8192, m.angleOf(-32768, 0));
        assertEquals(16384, m.angleOf(0, -32768));
        assertEquals(4096, m.angleOf(32768, 32768));
        assertEquals(12288, m.angleOf(32768, -32768));
        assertEquals(-12288, m.angleOf(-32768, -32768));
        // Components as large as 1 << 30 give the same eighth turn, 4096, as unit ones.
        assertEquals(4096, m.angleOf(1 << 30, 1 << 30));
    }

    @Test
    public void sineAndCosineLookupAtTheQuartersAndWrap() {
        assertEquals(0, FixedMath.sineLookup(0));
        assertEquals(32767, FixedMath.sineLookup(8192));
        assertEquals(0, FixedMath.sineLookup(16384));
        assertEquals(-32767, FixedMath.sineLookup(24576));
        assertEquals(-32767, FixedMath.sineLookup(-8192));
        assertEquals(32767, FixedMath.sineLookup(32768 + 8192));
        // Results are scaled by 32767, so the peak is 32767. At an eighth turn the sine is 23170,
        // about 32767 divided by the square root of 2.
        assertEquals(23170, FixedMath.sineLookup(4096));
        assertEquals(32767, FixedMath.cosineLookup(0));
        assertEquals(0, FixedMath.cosineLookup(8192));
        assertEquals(-32767, FixedMath.cosineLookup(16384));
    }

    @Test
    public void squareRootsInFixedPoint() {
        assertEquals(0, FixedMath.integerSqrt(0));
        // The root keeps the 32768 scale, so the root of 1.0 is 1.0 and the root of 4.0 is 2.0. A
        // raw 1 gives 181, about the square root of 32768.
        assertEquals(32768, FixedMath.integerSqrt(32768));
        assertEquals(65536, FixedMath.integerSqrt(4 * 32768));
        // A negative argument gives the root of its magnitude.
        assertEquals(65536, FixedMath.integerSqrt(-4 * 32768));
        assertEquals(181, FixedMath.integerSqrt(1));
        // vectorLength returns the exact fixed-point hypotenuse: (3, 4) and (-3, -4) both give 5.
        assertEquals(5 << 15, FixedMath.vectorLength(3 << 15, 4 << 15));
        assertEquals(5 << 15, FixedMath.vectorLength(-3 << 15, -4 << 15));
        // The quick norm estimate takes the largest component whole, in whatever place it stands.
        assertEquals(5, Vector3.approxNorm(1, 2, 5));
        assertEquals(Vector3.approxNorm(5 << 15, 0, 1 << 15), Vector3.approxNorm(1 << 15, 0, -5 << 15));
    }
}
