/*
 * Moves a ball-like PhysicsBody around a fixed table outline and above a floor. limitStep and
 * limitStepAgainst each take a proposed time step. They either apply a collision response and
 * return the step unchanged, or return a shorter step for the caller to use. The outline is kept
 * in the static trackPoints, and the first constructor builds its edge normals into trackNormals.
 * A body that leaves the outline skips the floor test, and isPocketed detaches it once it sinks
 * far enough; render points one shared Material at each body's own texels before drawing.
 */
package app;

import text.Strings;

import app.raster.FixedMath;
import app.raster.Material;
import app.raster.Model;
import app.raster.PhysicsBody;
import app.raster.Vector3;

public class SpriteBody extends PhysicsBody {
    static final boolean DEBUG = false;
    static final boolean TRACE = false;
    static final int RADIUS = 0x9000;
    static final int RADIUS_SQUARED = 0xa200;
    static final int DIAMETER = 0x12000;
    static final int DIAMETER_SQUARED = 0x28800;
    /**
     * CONTACT_FAR and CONTACT_NEAR sit just either side of DIAMETER (0x12400 > 0x12000 > 0x11c00);
     * limitStepAgainst compares squared centre distances with their squared forms.
     */
    static final int CONTACT_FAR = 0x12400;
    static final int CONTACT_NEAR = 0x11c00;
    static final int CONTACT_FAR_SQUARED = 0x29a20;
    static final int CONTACT_NEAR_SQUARED = 0x27620;
    static final int FLOOR_LEVEL = 0xb000;
    static final int WALL_BOUNCE = 0x6ccc;
    static final int FLOOR_BOUNCE = 0x6666;
    static final int JAW_BOUNCE = 0x1999;
    static final int WALL_FRICTION = 0xa3;
    static final int FLOOR_FRICTION = 0x147;
    static final int DROP_LIMIT = 0x12000;
    static final int CUSHION_X = 0xb7000;
    static final int CUSHION_Z = 0x177000;
    static final int OUTER_X = 0xc7000;
    static final int OUTER_Z = 0x187000;
    static final int RAIL_X = 0xd0000;
    static final int RAIL_Z = 0x18c000;
    static final int FRAME_X = 0xD8000;
    static final int END_CUSHION_X = 0xa4ccc;
    static final int SIDE_POCKET_UPPER_X = 0xe1000;

    static final int SIDE_POCKET_LOWER_X = 0xe1200;
    static final int CORNER_POCKET_X = 0xc8000;
    static final int CORNER_POCKET_Z = 0x197000;
    static final int CORNER_BACK_X = 0xdf000;
    static final int CORNER_BACK_Z = 0x188000;
    static final int CUSHION_END_Z = 0x163333;
    static final int SIDE_CUSHION_Z = 0x17000;
    static final int SIDE_POCKET_WIDTH = 0x12000;
    static final int SIDE_POCKET_Z = 0x9000;
    static final int FRAME_SPAN = 0x48000;

    /**
     * Set by limitStep only when an edge with an axis-aligned normal, which gets WALL_BOUNCE,
     * stops the body; nothing here clears it.
     */
    boolean hitCushion;

    static final int INV_SQRT2 = 23170;
    /**
     * Outputs of segmentDistance, static and so shared by every body; they change only when it
     * returns a real distance rather than 0x7fffffff.
     */
    static int nearestT, nearestDx, nearestDz;

    int[] textureData;
    /**
     * One Material shared by all bodies, found by name on the first render.
     */
    static Material renderer;

    /**
     * Works on the move from savedPosition to the current position. Edge tests run only once the
     * body is past the cushion box: posX = 0xc0000 exceeds CUSHION_X (0xb7000) and is tested
     * against every edge, while the first out-of-bounds test needs more than OUTER_X (0xc7000).
     */
    public final int limitStep(int step) {
        boolean hitFlag = false;
        boolean outOfBounds = false;
        int bodyA = posX;
        int bodyB = posZ;
        if (bodyA < -CUSHION_X || bodyA > CUSHION_X || bodyB < -CUSHION_Z || bodyB > CUSHION_Z) {
            int x = savedPosition.xComp;
            int z = savedPosition.zComp;
            int dx = bodyA - x;
            int dz = bodyB - z;
            // Starting prev at the last vertex makes the first edge the closing one, from the
            // final point back to the first, so all 24 edges are tested.
            int count = trackPoints.length;
            int prevX = trackPoints[count - 2];
            int prevZ = trackPoints[count - 1];
            for (int index = 0; index < count; index += 2) {
                int nextX = trackPoints[index];
                int nextZ = trackPoints[index + 1];
                // segmentIntersect returns a negative sentinel when there is no crossing, so the
                // range test rejects it; otherwise w is where along the move the edge is crossed.
                int w = segmentIntersect(x, z, bodyA, bodyB, prevX, prevZ, nextX, nextZ);
                if (w >= 0 && w <= 0x8000) {
                    int nx = trackNormals[index];
                    int nz = trackNormals[index + 1];
                    int loss = WALL_BOUNCE;
                    // Edges whose normal has both components non-zero are the diagonal ones and
                    // bounce with JAW_BOUNCE.
                    if (nx != 0 && nz != 0)
                        loss = JAW_BOUNCE;
                    if (applyConstraint(nx, 0, nz, loss, WALL_FRICTION)) {
                        hitFlag = true;
                        if (loss == WALL_BOUNCE)
                            hitCushion = true;
                        // Scales the move down to the part beyond the crossing point.
                        dx = FixedMath.fixedMultiply(0x8000 - w, dx);
                        dz = FixedMath.fixedMultiply(0x8000 - w, dz);

                        // while the remaining move is still large, retry with a shorter step
                        int remaining = FixedMath.fixedMultiply(dx, dx) + FixedMath.fixedMultiply(dz, dz);
                        if (remaining > 0x20) {
                            // The shortened step keeps only the fraction w of the step before the
                            // crossing; it is held at 1 or more and is returned only when it is
                            // really shorter.
                            int shortStep = FixedMath.fixedMultiply(w, step);
                            if (shortStep == 0)
                                shortStep = 1;
                            if (shortStep < step)
                                return shortStep;
                        }
                        // For a small remainder the body is pushed back by it instead, and the
                        // loop goes on to test the remaining edges.
                        posX -= dx;
                        posZ -= dz;
                    }
                }
                prevX = nextX;
                prevZ = nextZ;
            }

            // These tests use bodyA and bodyB, the position before any push-back above. Beyond the
            // outer box is out in every case. Only when no edge was hit, passing OUTER_Z within
            // the end-cushion x band also counts, as does passing OUTER_X within either side z
            // band between SIDE_CUSHION_Z and CUSHION_END_Z.
            if (bodyA < -OUTER_X || bodyA > OUTER_X || bodyB > OUTER_Z || bodyB < -OUTER_Z)
                outOfBounds = true;
            if (!outOfBounds && !hitFlag) {
                if ((bodyA > -END_CUSHION_X && bodyA < END_CUSHION_X) && (bodyB < -OUTER_Z || bodyB > OUTER_Z))
                    outOfBounds = true;
                else if ((bodyB < CUSHION_END_Z && bodyB > SIDE_CUSHION_Z) && (bodyA < -OUTER_X || bodyA > OUTER_X))
                    outOfBounds = true;
                else if ((bodyB > -CUSHION_END_Z && bodyB < -SIDE_CUSHION_Z) && (bodyA < -OUTER_X || bodyA > OUTER_X))
                    outOfBounds = true;
            }
        }
        // A positive diff means posY is below FLOOR_LEVEL; through && short-circuiting,
        // out-of-bounds bodies never reach applyConstraint, so their posY is not held at the
        // floor.
        int diff = FLOOR_LEVEL - posY;
        if (!outOfBounds && diff > 0 && applyConstraint(0, 0x8000, 0, FLOOR_BOUNCE, FLOOR_FRICTION)) {
            // For a deep or fast crossing the step is cut to the part before the floor, step times
            // (fall - diff) over fall: a fall of 0x4000 with 0x3000 of it under the floor keeps a
            // quarter of the step.
            if (diff > 0x2000 || velocity.yComp >= 0x30000) {
                int fall = savedPosition.yComp - posY;
                if (fall > diff)
                    return FixedMath.divideFixed(FixedMath.fixedMultiply(step, fall - diff), fall);
            }
            posY = FLOOR_LEVEL - 1;
            velocity.yComp = -1;
        }
        return step;
    }

    /**
     * Ball-to-ball contact. Beyond CONTACT_FAR nothing happens, and inside CONTACT_NEAR the step
     * is halved while it is above 2. In between, a pair that is closing exchanges velocity along
     * the line of centres.
     */
    public final int limitStepAgainst(PhysicsBody body, int step) {
        tempPoint.setComponents(posX - body.posX,
                posY - body.posY,
                posZ - body.posZ);
        long dist2 = tempPoint.lengthSquared();
        if (dist2 > CONTACT_FAR_SQUARED)
            return step;
        if (step > 2 && dist2 < CONTACT_NEAR_SQUARED)
            return step >> 1;
        tempPoint.normalize();
        // euler aliases the inherited impulse vector, so its previous contents are overwritten;
        // correction is likewise reused as scratch.
        Vector3 euler = impulse;
        euler.copyFrom(velocity);
        euler.subtract(body.velocity);
        // depth is the relative velocity along the unit offset from body to this; a negative value
        // means the two are closing.
        int depth = euler.dotProduct(tempPoint);
        if (depth < 0) {
            hitBall = true;
            body.hitBall = true;
            // Unary minus binds before >>, so this is the negated product shifted right by one;
            // the same correction is added here and subtracted from body, so the two velocity
            // changes are equal and opposite.
            int overlap = -FixedMath.fixedMultiply(0x8000 + 0x8000, depth) >> 1;
            correction.copyFrom(tempPoint);
            correction.multiply(overlap);
            velocity.addVector(correction);
            body.velocity.subtract(correction);
        }
        return step;
    }

    // Squared distance from (x, z) to the segment (x0, z0)-(x1, z1); also keeps the
    // segment parameter and the offset to the nearest point in the static fields.
    static final int segmentDistance(int x, int z, int x0, int z0, int x1, int z1) {
        int dx0 = x1 - x0;
        int dz0 = z1 - z0;
        int d = FixedMath.fixedMultiply(dx0, dx0) + FixedMath.fixedMultiply(dz0, dz0);
        // A zero-length segment has no projection and returns 0x7fffffff (Integer.MAX_VALUE), the
        // same as a point beyond either end.
        if (d == 0)
            return 0x7fffffff;
        int inv = FixedMath.reciprocal(d);
        // w projects the point onto the segment: the dot product with the segment direction, times
        // the reciprocal of its squared length.
        int w = FixedMath.fixedMultiply(FixedMath.fixedMultiply(x - x0, dx0) + FixedMath.fixedMultiply(z - z0, dz0), inv);
        if (w < 0 || w > 0x8000)
            return 0x7fffffff;
        nearestT = w;
        int x2 = x0 + FixedMath.fixedMultiply(w, dx0);
        int z2 = z0 + FixedMath.fixedMultiply(w, dz0);
        int dx = x2 - x;
        int dz = z2 - z;
        nearestDx = dx;
        nearestDz = dz;
        return FixedMath.fixedMultiply(dx, dx) + FixedMath.fixedMultiply(dz, dz);
    }

    /**
     * trackNormals is static, so only the first body builds it. Each edge's normal is stored at
     * the index of its end vertex, which is the same index limitStep reads for the edge from prev
     * to that vertex.
     */
    public SpriteBody() {
        margin = RADIUS;
        rollRate = 0x40000000 / FixedMath.fixedMultiply(205886, RADIUS);
        if (trackNormals == null) {
            int count = trackPoints.length;
            trackNormals = new int[count];
            int x0 = trackPoints[count - 2];
            int z0 = trackPoints[count - 1];
            for (int i = 0; i < count; ) {
                int x1 = trackPoints[i];
                int z1 = trackPoints[i + 1];
                // The normal is (sine, -cosine) of the edge's angle as given by angleOf.
                int angle = angleOf(z1 - z0, x1 - x0);
                trackNormals[i++] = FixedMath.sineLookup(angle);
                trackNormals[i++] = -FixedMath.cosineLookup(angle);
                x0 = x1;
                z0 = z1;
            }
        }
    }

    protected final void render(int[] drawSpace, int vpX, int vpY, int vpWidth, int vpHeight, int drawXOff, int drawZOff) {
        if (renderer == null)
            renderer = Model.findEntryByName(Strings.get(31));
        // The renderer is shared, so its texels must be pointed at this body's data before every
        // draw.
        renderer.texture.texels = textureData;
        super.render(drawSpace, vpX, vpY, vpWidth, vpHeight, drawXOff, drawZOff);
    }

    // Fraction of the move (x0, z0)-(x1, z1) at which it crosses the edge (x2, z2)-(x3, z3),
    // or 0x80000001 when it does not cross it.
    private final int segmentIntersect(int x0, int z0, int x1, int z1, int x2, int z2,
                                       int x3, int z3) {
        // denom is the cross product of the edge and move directions; zero means they are
        // parallel.
        int denom = FixedMath.fixedMultiply(z3 - z2, x1 - x0) - FixedMath.fixedMultiply(x3 - x2, z1 - z0);
        if (denom == 0)
            return 0x80000001;

        int d1 = FixedMath.fixedMultiply(x3 - x2, z0 - z2) - FixedMath.fixedMultiply(z3 - z2, x0 - x2);
        int d2 = FixedMath.fixedMultiply(x1 - x0, z0 - z2) - FixedMath.fixedMultiply(z1 - z0, x0 - x2);
        // Both numerators zero means the two segments are collinear, which is also reported as no
        // crossing.
        if (d1 == 0 && d2 == 0)
            return 0x80000001;

        // d3 is the crossing position along the edge; it must lie within the edge's 0 to 0x8000
        // span.
        int d3 = FixedMath.divideFixed(d2, denom);
        if (d3 < 0 || d3 > 0x8000)
            return 0x80000001;

        return FixedMath.divideFixed(d1, denom);
    }

    public final boolean setBounds(int x0, int nuFlag, int x1, int z1) {
        // Because - binds before >>, z1 is pushed out by an eighth of (z1 - nuFlag): with nuFlag 0
        // and z1 80 the parent gets 90.
        return super.setBounds(x0, nuFlag, x1, z1 + (z1 - nuFlag >> 3));
    }

    final boolean isPocketed() {
        // Only a body still attached and sunk below -0x19000 counts; removal detaches it, so later
        // calls return false.
        if (parent != null && posY < -0x19000) {
            removeFromParent();
            return true;
        }
        return false;
    }

    /**
     * 24 (x, z) vertices in order around the outline, 48 ints; the last 12 vertices are the first
     * 12 with both coordinates negated.
     */
    static final int[] trackPoints = {
            (int) -0xa4ccc, (int) 0x177000, (int) 0xa4ccc, (int) 0x177000, (int) 0xc8000, (int) 0x197000,
            (int) 0xdf000, (int) 0x188000, (int) 0xb7000, (int) 0x163333, (int) 0xb7000, (int) 0x17000,
            (int) 0xe1000, (int) 0x9000, (int) 0xe1200, (int) -0x9000, (int) 0xb7000, (int) -0x17000,
            (int) 0xb7000, (int) -0x163333, (int) 0xdf000, (int) -0x188000, (int) 0xc8000, (int) -0x197000,
            (int) 0xa4ccc, (int) -0x177000, (int) -0xa4ccc, (int) -0x177000, (int) -0xc8000, (int) -0x197000,
            (int) -0xdf000, (int) -0x188000, (int) -0xb7000, (int) -0x163333, (int) -0xb7000, (int) -0x17000,
            (int) -0xe1000, (int) -0x9000, (int) -0xe1200, (int) 0x9000, (int) -0xb7000, (int) 0x17000,
            (int) -0xb7000, (int) 0x163333, (int) -0xdf000, (int) 0x188000, (int) -0xc8000, (int) 0x197000
    };
    /**
     * Edge normals, built lazily by the constructor and null until the first body exists.
     */
    static int[] trackNormals;

}
