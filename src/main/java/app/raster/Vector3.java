/*
 * Mutable three-component vector whose components are 15-bit fixed point values, built on the
 * FixedMath helpers it extends. Every operation changes this vector in place, so a caller that
 * needs the old value copies it first with copyFrom. setCrossScaled and normalize both end by
 * dividing through length to leave a direction.
 */
package app.raster;

/**
 * Basic 3-d vector with fixed-point components.
 */
public class Vector3 extends FixedMath
{
    static final int KIND_VECTOR = 1;
    public int xComp;
    public int yComp;
    public int zComp;

    public final void addVector(Vector3 v)
    {
        addComponents(v.xComp, v.yComp, v.zComp);
    }

    public final void addComponents(int dx, int dy, int dz)
    {
        xComp += dx;
        yComp += dy;
        zComp += dz;
    }

    /**
     * Cross product u × v; the y term is uz·vx − ux·vz with the negation moved onto ux.
     */
    public final void setCross(Vector3 u, Vector3 v)
    {
        setComponents(fixedMultiply(u.yComp, v.zComp) - fixedMultiply(u.zComp, v.yComp),
            fixedMultiply(-u.xComp, v.zComp) + fixedMultiply(u.zComp, v.xComp),
            fixedMultiply(u.xComp, v.yComp) - fixedMultiply(u.yComp, v.xComp));
    }

    public final void setCrossScaled(Vector3 u, Vector3 v)
    {
        long x = multiplyLong(u.yComp, v.zComp) - multiplyLong(u.zComp, v.yComp);
        long y = multiplyLong(-u.xComp, v.zComp) + multiplyLong(u.zComp, v.xComp);
        long z = multiplyLong(u.xComp, v.yComp) - multiplyLong(u.yComp, v.xComp);

        // Halves all three together until each lies within ±2^30, keeping their ratios and so the
        // direction before narrowing to int; normalize then discards the magnitude.
        while (x < -0x40000000 || x > 0x40000000 || y < -0x40000000 || y > 0x40000000 || z < -0x40000000 || z > 0x40000000)
        {
            x >>= 1;
            y >>= 1;
            z >>= 1;
        }

        xComp = (int) x;
        yComp = (int) y;
        zComp = (int) z;

        normalize();
    }

    public final void scaleFixed(int k)
    {
        setComponents(divideFixed(xComp, k), divideFixed(yComp, k), divideFixed(zComp, k));
    }

    public final void negate()
    {
        setComponents(-xComp, -yComp, -zComp);
    }

    public final void normalize()
    {
        int v = length();

        // A length of 1 or less gives the zero vector instead of dividing by a near-zero value.
        if (v > 1)
            scaleFixed(v);
        else
            setComponents(0, 0, 0);
    }

    public final void copyFrom(Vector3 v)
    {
        setComponents(v.xComp, v.yComp, v.zComp);
    }

    public final void setComponents(int newComp, int newComp2, int newComp3)
    {
        xComp = newComp;
        yComp = newComp2;
        zComp = newComp3;
    }

    public final void subtract(Vector3 v)
    {
        addComponents(-v.xComp, -v.yComp, -v.zComp);
    }

    public final void addScaled(Vector3 v, int k)
    {
        xComp += fixedMultiply(v.xComp, k);
        yComp += fixedMultiply(v.yComp, k);
        zComp += fixedMultiply(v.zComp, k);
    }

    public final void multiply(int k)
    {
        setComponents(fixedMultiply(k, xComp), fixedMultiply(k, yComp), fixedMultiply(k, zComp));
    }

    public final int dotProduct(Vector3 v)
    {
        return toInt(dotProductLong(v));
    }

    public final long dotProductLong(Vector3 v)
    {
        // The shift applies to the sum of the three products, not to each one.
        return multiplyLong(xComp, v.xComp) + multiplyLong(yComp, v.yComp) + multiplyLong(zComp, v.zComp) >> 15;
    }

    public final void shiftLeft(int n)
    {
        xComp <<= n;
        yComp <<= n;
        zComp <<= n;
    }

    public final long lengthSquared()
    {
        // Products are taken in long before summing so they cannot overflow int; the sum is then
        // shifted down by 15.
        long sq = xComp * (long) xComp + yComp * (long) yComp + zComp * (long) zComp >> 15;
        return sq;
    }

    public final int length()
    {
        return integerSqrt(lengthSquared());
    }

    public final int approxLength()
    {
        return approxNorm(xComp, yComp, zComp);
    }

    /**
     * Estimates the length without a square root as the largest plus 11/32 of the middle plus 1/4
     * of the smallest absolute value. Example: (3, 4, 0) gives 4 + 1 + 0 = 5.
     */
    public static final int approxNorm(int a, int b, int c)
    {
        int t1, t2;

        if (a < 0)
            a = -a;
        if (b < 0)
            b = -b;
        if (c < 0)
            c = -c;

        if (a < b)
        {
            t1 = a;
            a = b;
            b = t1;
        }

        if (b < c)
        {
            t1 = b;
            b = c;
            c = t1;
        }

        // c is now the smallest, so a last swap puts the largest in a.
        if (a < b)
        {
            t1 = a;
            a = b;
            b = t1;
        }
        t1 = b * 11 >> 5;

        // If b * 11 overflows int the product turns negative and is redone in long.
        if (t1 < 0)
            t1 = (int) ((long) b * 11 >> 5);

        t2 = c >> 2;

        return a + t1 + t2;
    }
}
