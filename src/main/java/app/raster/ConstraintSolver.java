/*
 * Moves registered bodies through a span of simulated time in sub-steps of at most 512 units, and
 * shortens a sub-step whenever a body, or an overlapping pair of bodies, asks for less. Bodies
 * form a singly linked list through their next field, which addBody fills. For each trial
 * sub-step, every body with a parent is saved, moved by updateBounds and asked for limits. Then
 * either all of them are reverted and the sub-step is retried shorter, or it is accepted.
 * saveState must run before updateBounds, because the bounds cover both the saved position and the
 * new one.
 */
package app.raster;

/**
 * Solves positional constraints for a collection of PhysicsBody objects.
 */
public class ConstraintSolver extends FixedMath {

    /**
     * When true, accepted sub-steps skip updateOrientation.
     */
    public boolean commitPositions;
    /**
     * Head of the list; addBody prepends, so bodies are visited newest first.
     */
    PhysicsBody bodies;

    public final void addBody(PhysicsBody body) {
        body.next = bodies;
        bodies = body;
    }

    /**
     * Counts outside 1..200 become 200, and the time to cover is n << 5. For example, n = 200
     * gives 6400 units, taken as twelve sub-steps of 512 and one of 256 when nothing limits them.
     */
    public final void solve(int n) {
        if (n <= 0 || n > 200) n = 200;
        int remainingSteps = n << 5;
        int initialSteps = remainingSteps >> 1;

        for (PhysicsBody body = bodies; body != null; body = body.next) {
            // Acceleration is set once per call, so it stays constant across all sub-steps.
            body.computeAcceleration();
        }

        // Counts retries over the whole call, not per sub-step.
        int iterations = 0;

        while (remainingSteps > 0) {
            int step = remainingSteps;
            if (step > 512) step = 512;

            for (PhysicsBody a = bodies; a != null; a = a.next) {
                if (a.parent != null) a.saveState();
            }

            while (true) {
                for (PhysicsBody b = bodies; b != null; b = b.next) {
                    if (b.parent != null) b.updateBounds(step);
                }

                int allowedStep = step;

                // Find the largest step that no body limits; stop at the first pair that shortens it.
                bodyLoop:
                for (PhysicsBody b = bodies; b != null; b = b.next) {
                    if (b.parent != null) {
                        int bleft = b.boundLeft;
                        int btop = b.boundTop;
                        int bright = b.boundRight;
                        int bbottom = b.boundBottom;
                        // Only x and z velocity count as movement, so a pair where neither body
                        // moves in x or z is never tested.
                        boolean bMoves = b.velocity.xComp != 0 || b.velocity.zComp != 0;

                        // Starting at b.next visits each unordered pair once.
                        for (PhysicsBody a = b.next; a != null; a = a.next) {
                            if (a.parent != null && (bMoves || a.velocity.xComp != 0 || a.velocity.zComp != 0)) {
                                int cleft = a.boundLeft;
                                int ctop = a.boundTop;
                                int cright = a.boundRight;
                                int cbottom = a.boundBottom;

                                // Clips the other box to this one on z, then on x; because the
                                // comparisons are strict, boxes that only touch at an edge are
                                // ignored.
                                if (ctop < btop) ctop = btop;
                                if (cbottom > bbottom) cbottom = bbottom;

                                if (ctop < cbottom) {
                                    if (cleft < bleft) cleft = bleft;
                                    if (cright > bright) cright = bright;

                                    if (cleft < cright) {
                                        int limit = b.limitStepAgainst(a, step);
                                        if (limit < allowedStep) {
                                            allowedStep = limit;
                                            break bodyLoop;
                                        }
                                    }
                                }
                            }
                        }

                        int t = b.limitStep(step);
                        if (t < allowedStep) {
                            allowedStep = t;
                        }
                    }
                }

                // A limit of zero is raised to 1 so that each accepted sub-step makes progress.
                if (allowedStep == 0) allowedStep = 1;
                if (allowedStep < step) {

                    // Every body is reverted before the step is retried with the shorter step.
                    for (PhysicsBody b = bodies; b != null; b = b.next) {
                        if (b.parent != null) b.revert();
                    }

                    // After more than 1000 retries the remaining time is forced to zero, and the
                    // subtraction below then ends the outer loop.
                    if (++iterations > 1000) {
                        remainingSteps = 0;
                    } else {
                        step = allowedStep;
                        // The retry reruns updateBounds from the reverted state without a new
                        // saveState. For example, a step of 512 limited to 100 is retried as 100,
                        // which leaves 412 for later passes.
                        continue;
                    }
                }

                if (!commitPositions) {
                    for (PhysicsBody body = bodies; body != null; body = body.next) {
                        if (body.parent != null) body.updateOrientation(step);
                    }
                }

                remainingSteps -= step;
                break;
            }
        }
    }
}
