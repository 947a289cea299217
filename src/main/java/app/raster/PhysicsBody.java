package app.raster;

/**
 * Movable body stepped by ConstraintSolver. Bodies with a null parent are skipped by the solver
 * and report no area.
 */
public class PhysicsBody extends SceneNode {

    public static final boolean DEBUG_ENABLED = false;

    public static final int MAX_EXTENT = 8192;
    public static final int DEFAULT_MARGIN = 32;
    public static final int DEFAULT_COLOR = -12954957;

    public static final int FIXED_MODE = 1;

    public static final int UNIT_SCALE = 1024;

    static final boolean ACTIVE_FLAG = true;
    public Vector3 projected;
    Vector3 tempVector;

    /**
     * Margin added around the collision bounds.
     */
    public int margin;

    public Vector3 transform;
    Vector3 savedPosition;
    public Vector3 position;
    public Vector3 correction;
    public Vector3 impulse;
    Vector3 offset;

    Vector3 localTransform;

    public int restLength;

    public int scale2;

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

    public Vector3 restPosition;
    public Vector3 tempPoint;

    /**
     * Approximate length of the position vector.
     */
    public int length;

    public PhysicsBody() {
        transform = new Vector3();
        tempVector = new Vector3();
        tempRotation = new Quaternion();
        orientation = new Quaternion();
        offset = new Vector3();
        correction = new Vector3();
        impulse = new Vector3();
        restPosition = new Vector3();
        savedPosition = new Vector3();
        localTransform = new Vector3();
        projected = new Vector3();
        position = new Vector3();
        // restLength starts at DEFAULT_COLOR and is added as the y component of the transform, so
        // it acts as a constant vertical pull when position is zero.
        restLength = DEFAULT_COLOR;
        tempPoint = new Vector3();
    }

    public final void updateTransform() {

        // Length of the position vector.
        length = position.approxLength();
        if (length != 0) {

            localTransform.copyFrom(position);
            localTransform.negate();

            // invLen and scaleFactor both come from fixedMultiply, so a zero result clears both
            // the transform and the position rather than scaling by zero.
            int invLen = fixedMultiply(FIXED_MODE, length);

            // Compute the scale component.
            int scaleFactor = fixedMultiply(invLen, length);
            if (scaleFactor != 0) {
                localTransform.multiply(scaleFactor);
            } else {
                localTransform.setComponents(0, 0, 0);
                position.setComponents(0, 0, 0);
            }

            // The rest length is added after scaling, so the y pull applies whether or not the
            // scaled part was cleared.
            localTransform.addComponents(0, restLength, 0);
        } else {
            localTransform.setComponents(0, restLength, 0);
        }

        transform.copyFrom(localTransform);
    }

    public int limitStepAgainst(PhysicsBody body, int elapsed) {
        return elapsed;
    }

    public int limitStep(int elapsed) {
        return elapsed;
    }

    public final boolean applyConstraint(int x, int y, int z, int mode, int amount) {

        // Dot product of object position with surface normal.
        tempPoint.setComponents(x, y, z);
        int contact = position.dotProduct(tempPoint);

        // Only a negative dot product means the body is moving into the surface; otherwise nothing
        // changes and false is returned.
        if (contact >= 0) return false;

        // Move the object away from the surface.
        int d = -fixedMultiply(32768 + mode, contact);
        correction.copyFrom(tempPoint);
        correction.multiply(d);
        position.addVector(correction);

        // Calculate velocity tangent to the surface.
        tempVector.setCross(tempPoint, position);
        tempVector.setCross(tempVector, tempPoint);

        tempVector.negate();
        tempVector.normalize();

        int friction = position.dotProduct(tempVector);

        if (friction != 0) {
            impulse.copyFrom(tempVector);
            impulse.multiply(fixedMultiply(amount, d));
            position.addVector(impulse);
        }

        return true;
    }

    public final boolean isMoving() {
        if (parent == null) return false;

        // Twice the margin is subtracted because updateBounds adds the margin on both sides of the
        // box.
        int halfWidth = margin << 1;
        return boundRight - boundLeft - halfWidth > 0 || boundBottom - boundTop - halfWidth > 0;
    }

    public final void setVelocity(int x, int y, int z) {
        position.setComponents(x, y, z);
    }

    final void revert() {
        // Restores the rotation and position stored by saveState, so a rejected step leaves no
        // trace.
        projected.copyFrom(restPosition);
        moveTo(projected.xComp, projected.yComp, projected.zComp);
        position.copyFrom(savedPosition);
        hitBall = false;
    }

    final void saveState() {
        projected.setComponents(posX, posY, posZ);
        restPosition.copyFrom(projected);
        savedPosition.copyFrom(position);
    }

    final void updateBounds(int velocity) {
        position.addScaled(transform, velocity);
        projected.addScaled(position, velocity);
        moveTo(projected.xComp, projected.yComp, projected.zComp);

        // The bounds cover both the old rotation (restPosition) and the new one, ordered so that
        // left is at most right and top at most bottom.
        int i = posX;
        int max = posZ;
        int per = restPosition.xComp;
        int len = restPosition.zComp;
        if (i > per) {
            int swap = i;
            i = per;
            per = swap;
        }
        if (max > len) {
            int swap2 = max;
            max = len;
            len = swap2;
        }
        boundLeft = i - margin;
        boundRight = per + margin;
        boundTop = max - margin;
        boundBottom = len + margin;
    }

    final void updateOrientation(int velocity) {
        int dx = position.xComp;
        int dz = position.zComp;

        // No horizontal movement, no rotation.
        if (dx == 0 && dz == 0) return;

        // The offset is perpendicular to the horizontal motion (-dz, 0, dx), so the body rolls in
        // the direction it moves.
        offset.setComponents(fixedMultiply(-dz, scale2) << 1, 0, fixedMultiply(dx, scale2) << 1);
        tempRotation.multiplyVector(orientation, offset);
        tempRotation.scale(velocity);
        orientation.add(tempRotation);
        // Normalising after every addition keeps the quaternion at unit length despite fixed-point
        // rounding.
        orientation.normalize();
        orientation.toMatrix(this);
    }
}
