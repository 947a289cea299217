package app.raster;

/**
 * Movable body stepped by ConstraintSolver. Bodies with a null parent are skipped by the solver
 * and report no area.
 */
public class PhysicsBody extends SceneNode {

    public static final boolean DEBUG_ENABLED = false;

    public static final int MAX_EXTENT = 8192;
    public static final int DEFAULT_MARGIN = 32;
    public static final int GRAVITY = -12954957;

    public static final int FIXED_MODE = 1;

    public static final int UNIT_SCALE = 1024;

    static final boolean ACTIVE_FLAG = true;
    public Vector3 projected;
    Vector3 tempVector;

    /**
     * Margin added around the collision bounds.
     */
    public int margin;

    public Vector3 acceleration;
    Vector3 savedVelocity;
    public Vector3 velocity;
    public Vector3 correction;
    public Vector3 impulse;
    Vector3 offset;

    Vector3 newAcceleration;

    public int gravity;

    public int rollRate;

    int boundLeft;
    int boundTop;
    int boundRight;
    int boundBottom;

    /**
     * Marked as obstructed.
     */
    public boolean hitBall;

    /**
     * Next body in the solver's list.
     */
    PhysicsBody next;

    /**
     * Orientation vector.
     */
    Quaternion orientation;
    Quaternion tempRotation;

    public Vector3 savedPosition;
    public Vector3 tempPoint;

    /**
     * Approximate length of the velocity.
     */
    public int speed;

    public PhysicsBody() {
        acceleration = new Vector3();
        tempVector = new Vector3();
        tempRotation = new Quaternion();
        orientation = new Quaternion();
        offset = new Vector3();
        correction = new Vector3();
        impulse = new Vector3();
        savedPosition = new Vector3();
        savedVelocity = new Vector3();
        newAcceleration = new Vector3();
        projected = new Vector3();
        velocity = new Vector3();
        // gravity is added as the y component of the acceleration, so it acts as a constant
        // vertical pull when the velocity is zero.
        gravity = GRAVITY;
        tempPoint = new Vector3();
    }

    public final void computeAcceleration() {

        // Length of the velocity.
        speed = velocity.approxLength();
        if (speed != 0) {

            newAcceleration.copyFrom(velocity);
            newAcceleration.negate();

            // invLen and scaleFactor both come from fixedMultiply, so a zero result clears both
            // the acceleration and the velocity rather than scaling by zero.
            int invLen = fixedMultiply(FIXED_MODE, speed);

            // Compute the scale component.
            int scaleFactor = fixedMultiply(invLen, speed);
            if (scaleFactor != 0) {
                newAcceleration.multiply(scaleFactor);
            } else {
                newAcceleration.setComponents(0, 0, 0);
                velocity.setComponents(0, 0, 0);
            }

            // Gravity is added after scaling, so the y pull applies whether or not the
            // scaled part was cleared.
            newAcceleration.addComponents(0, gravity, 0);
        } else {
            newAcceleration.setComponents(0, gravity, 0);
        }

        acceleration.copyFrom(newAcceleration);
    }

    public int limitStepAgainst(PhysicsBody body, int elapsed) {
        return elapsed;
    }

    public int limitStep(int elapsed) {
        return elapsed;
    }

    public final boolean applyConstraint(int x, int y, int z, int mode, int amount) {

        // Dot product of object velocity with surface normal.
        tempPoint.setComponents(x, y, z);
        int contact = velocity.dotProduct(tempPoint);

        // Only a negative dot product means the body is moving into the surface; otherwise nothing
        // changes and false is returned.
        if (contact >= 0) return false;

        // Move the object away from the surface.
        int d = -fixedMultiply(32768 + mode, contact);
        correction.copyFrom(tempPoint);
        correction.multiply(d);
        velocity.addVector(correction);

        // Calculate velocity tangent to the surface.
        tempVector.setCross(tempPoint, velocity);
        tempVector.setCross(tempVector, tempPoint);

        tempVector.negate();
        tempVector.normalize();

        int friction = velocity.dotProduct(tempVector);

        if (friction != 0) {
            impulse.copyFrom(tempVector);
            impulse.multiply(fixedMultiply(amount, d));
            velocity.addVector(impulse);
        }

        return true;
    }

    public final boolean isMoving() {
        if (parent == null) return false;

        // Twice the margin is subtracted because updateBounds adds the margin on both sides of the
        // box.
        int padding = margin << 1;
        return boundRight - boundLeft - padding > 0 || boundBottom - boundTop - padding > 0;
    }

    public final void setVelocity(int x, int y, int z) {
        velocity.setComponents(x, y, z);
    }

    final void revert() {
        // Restores the position and velocity stored by saveState, so a rejected step leaves no
        // trace.
        projected.copyFrom(savedPosition);
        moveTo(projected.xComp, projected.yComp, projected.zComp);
        velocity.copyFrom(savedVelocity);
        hitBall = false;
    }

    final void saveState() {
        projected.setComponents(posX, posY, posZ);
        savedPosition.copyFrom(projected);
        savedVelocity.copyFrom(velocity);
    }

    final void updateBounds(int step) {
        velocity.addScaled(acceleration, step);
        projected.addScaled(velocity, step);
        moveTo(projected.xComp, projected.yComp, projected.zComp);

        // The bounds cover both the old position (savedPosition) and the new one, ordered so that
        // left is at most right and top at most bottom.
        int minX = posX;
        int minZ = posZ;
        int maxX = savedPosition.xComp;
        int maxZ = savedPosition.zComp;
        if (minX > maxX) {
            int swap = minX;
            minX = maxX;
            maxX = swap;
        }
        if (minZ > maxZ) {
            int swap = minZ;
            minZ = maxZ;
            maxZ = swap;
        }
        boundLeft = minX - margin;
        boundRight = maxX + margin;
        boundTop = minZ - margin;
        boundBottom = maxZ + margin;
    }

    final void updateOrientation(int step) {
        int dx = velocity.xComp;
        int dz = velocity.zComp;

        // No horizontal movement, no rotation.
        if (dx == 0 && dz == 0) return;

        // The offset is perpendicular to the horizontal motion (-dz, 0, dx), so the body rolls in
        // the direction it moves.
        offset.setComponents(fixedMultiply(-dz, rollRate) << 1, 0, fixedMultiply(dx, rollRate) << 1);
        tempRotation.multiplyVector(orientation, offset);
        tempRotation.scale(step);
        orientation.add(tempRotation);
        // Normalising after every addition keeps the quaternion at unit length despite fixed-point
        // rounding.
        orientation.normalize();
        orientation.toMatrix(this);
    }
}
