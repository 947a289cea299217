/*
 * Holds a 4x4 matrix in 15-bit fixed point, where 32768 stands for 1.0, and builds transforms by
 * right-multiplying it in place. translate, rotateX and rotateY each feed a fixed matrix to
 * multiplyElements, so the order of calls decides the composed result. The translation ends up in
 * row 3 (m30..m32). transform and transformPoint only use the upper 3x3 block, so neither applies
 * that translation.
 */
package app.raster;

/**
 * A 4x4 transform matrix in 15-bit fixed point (32768 = 1.0).
 * Provides identity, multiply, translate and X/Y rotation, and
 * applies to a {@link Vector3}, directly or transposed.
 */
public class AffineMatrix extends FixedMath
{
	int m00;
	int m01;
	int m02;
	int m03;
	int m10;
	int m11;
	int m12;
	int m13;
	int m20;
	int m21;
	int m22;
	int m23;
	int m30;
	int m31;
	int m32;
	int m33;
/**
 * Adds the twelve elements outside column 3, so m03, m13, m23 and m33 do not count.
 */
final int sumComponents()
{
	return m00 + m01 + m02 + m10 + m11 + m12 + m20 + m21 + m22 + m30 + m31 + m32;
}

public AffineMatrix()
{
	setIdentity();
}

/**
 * Replaces this with this times the given matrix, with the arguments in row order. Each new
 * element is a row of this times a column of the argument, shifted right by 15. The old fields are
 * copied to longs first because m00 is overwritten before m01 needs its old value, and 64-bit
 * products avoid int overflow.
 */
private final void multiplyElements(int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2, int j2, int k2, int l2, 
		int i3, int j3, int k3, int l3)
{
	long l4 = m00;
	long l5 = m01;
	long l6 = m02;
	long l7 = m03;
	long l8 = m10;
	long l9 = m11;
	long l10 = m12;
	long l11 = m13;
	long l12 = m20;
	long l13 = m21;
	long l14 = m22;
	long l15 = m23;
	long l16 = m30;
	long l17 = m31;
	long l18 = m32;
	long l19 = m33;
	m00 = (int)(l4 * i + l5 * i1 + l6 * i2 + l7 * i3 >> 15);
	m01 = (int)(l4 * j + l5 * j1 + l6 * j2 + l7 * j3 >> 15);
	m02 = (int)(l4 * k + l5 * k1 + l6 * k2 + l7 * k3 >> 15);
	m03 = (int)(l4 * l + l5 * l1 + l6 * l2 + l7 * l3 >> 15);
	m10 = (int)(l8 * i + l9 * i1 + l10 * i2 + l11 * i3 >> 15);
	m11 = (int)(l8 * j + l9 * j1 + l10 * j2 + l11 * j3 >> 15);
	m12 = (int)(l8 * k + l9 * k1 + l10 * k2 + l11 * k3 >> 15);
	m13 = (int)(l8 * l + l9 * l1 + l10 * l2 + l11 * l3 >> 15);
	m20 = (int)(l12 * i + l13 * i1 + l14 * i2 + l15 * i3 >> 15);
	m21 = (int)(l12 * j + l13 * j1 + l14 * j2 + l15 * j3 >> 15);
	m22 = (int)(l12 * k + l13 * k1 + l14 * k2 + l15 * k3 >> 15);
	m23 = (int)(l12 * l + l13 * l1 + l14 * l2 + l15 * l3 >> 15);
	m30 = (int)(l16 * i + l17 * i1 + l18 * i2 + l19 * i3 >> 15);
	m31 = (int)(l16 * j + l17 * j1 + l18 * j2 + l19 * j3 >> 15);
	m32 = (int)(l16 * k + l17 * k1 + l18 * k2 + l19 * k3 >> 15);
	m33 = (int)(l16 * l + l17 * l1 + l18 * l2 + l19 * l3 >> 15);
}

public final void setIdentity()
{
	setElements(FIXED_ONE, 0, 0, 0, 0, FIXED_ONE, 0, 0, 0, 0, FIXED_ONE, 0, 0, 0, 0, FIXED_ONE);
}

final void multiplyBy(AffineMatrix matrix)
{
	multiplyElements(matrix.m00, matrix.m01, matrix.m02, matrix.m03, matrix.m10, matrix.m11, matrix.m12, matrix.m13, matrix.m20, matrix.m21, matrix.m22, matrix.m23, matrix.m30, matrix.m31, matrix.m32, matrix.m33);
}

/**
 * Works in place, because transformTransposed reads all source components before it writes the
 * target.
 */
public final void transform(Vector3 vector3)
{
	transformTransposed(vector3, vector3);
}

/**
 * Uses the columns of the 3x3 block, so x' = m00*x + m10*y + m20*z. This is the transpose of what
 * transformPoint applies.
 */
private final void transformTransposed(Vector3 target, Vector3 source)
{
	int ac = source.xComp;
	int ad = source.yComp;
	int ae = source.zComp;
	target.setComponents(fixedMultiply(m00, ac) + fixedMultiply(m10, ad) + fixedMultiply(m20, ae), 
			fixedMultiply(m01, ac) + fixedMultiply(m11, ad) + fixedMultiply(m21, ae), 
			fixedMultiply(m02, ac) + fixedMultiply(m12, ad) + fixedMultiply(m22, ae));
}

/**
 * Uses the rows of the 3x3 block, so x' = m00*x + m01*y + m02*z. Its result is wrong if the two
 * vectors are the same object, because it writes while it still reads.
 */
public final void transformPoint(Vector3 vector3, Vector3 vector3_1)
{
	int i = vector3_1.xComp;
	int j = vector3_1.yComp;
	int k = vector3_1.zComp;
	vector3.setComponents(fixedMultiply(m00, i) + fixedMultiply(m01, j) + fixedMultiply(m02, k), 
							fixedMultiply(m10, i) + fixedMultiply(m11, j) + fixedMultiply(m12, k), 
							fixedMultiply(m20, i) + fixedMultiply(m21, j) + fixedMultiply(m22, k));
}

/**
 * The angle uses the units of sineLookup, where 8192 is a quarter turn. For example, i = 8192
 * gives sin = 32767 and cos = 0.
 */
public final void rotateX(int i)
{
	if(i == 0)
		return;
	int j = sineLookup(i);
	int k = cosineLookup(i);
	multiplyElements(FIXED_ONE, 0, 0, 0, 0, k, -j, 0, 0, j, k, 0, 0, 0, 0, FIXED_ONE);
}

/**
 * A zero angle is skipped, since it would multiply by identity.
 */
public final void rotateY(int i)
{
	if(i == 0)
		return;
	int j = sineLookup(i);
	int k = cosineLookup(i);
	multiplyElements(k, 0, j, 0, 0, FIXED_ONE, 0, 0, -j, 0, k, 0, 0, 0, 0, FIXED_ONE);
}

public final void setElements(int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2, int j2, int k2,
		int l2, int i3, int j3, int k3, int l3)
{
	m00 = i;
	m01 = j;
	m02 = k;
	m03 = l;
	m10 = i1;
	m11 = j1;
	m12 = k1;
	m13 = l1;
	m20 = i2;
	m21 = j2;
	m22 = k2;
	m23 = l2;
	m30 = i3;
	m31 = j3;
	m32 = k3;
	m33 = l3;
}

final void assign(AffineMatrix matrix)
{
	setElements(matrix.m00, matrix.m01, matrix.m02, matrix.m03, matrix.m10, matrix.m11, matrix.m12, matrix.m13, matrix.m20, matrix.m21, matrix.m22, matrix.m23, matrix.m30, matrix.m31, matrix.m32, matrix.m33);
}

/**
 * Puts (i, j, k) in the bottom row. For example, the identity translated by (100, 0, 0) gives m30
 * = (32768*100) >> 15 = 100.
 */
public final void translate(int i, int j, int k)
{
	if(i == 0 && j == 0 && k == 0)
		return;
	else
	{
		multiplyElements(FIXED_ONE, 0, 0, 0, 0, FIXED_ONE, 0, 0, 0, 0, FIXED_ONE, 0, i, j, k, FIXED_ONE);
		return;
	}
}

}
