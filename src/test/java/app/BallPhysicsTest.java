/*
 * Steps hand-placed balls through ConstraintSolver with no game window: each ball is placed at
 * height 45056, given a velocity and added both under one table node and to the solver, then
 * frames runs fixed steps of 64, and the tests read collisions, cushion rebounds and pocketing
 * from the balls' flags, velocities and positions.
 */
package app;

import app.raster.ConstraintSolver;
import app.raster.FixedMath;
import app.raster.SceneNode;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The shot mechanics the play rests on: balls on a table stepped by the solver a frame at a time. */
public class BallPhysicsTest {
    final SceneNode table = new SceneNode();
    final ConstraintSolver solver = new ConstraintSolver();

    /**
     * Sets up the sine table on every call, so each test can run alone.
     */
    SpriteBody ball(int x, int z, int vx, int vz) {
        FixedMath.initSineTable();
        SpriteBody b = new SpriteBody();
        b.moveTo(x, 45056, z);
        b.setVelocity(vx, 0, vz);
        table.addChild(b);
        solver.addBody(b);
        return b;
    }

    void frames(int n) {
        while (n-- > 0)
            solver.solve(64);
    }

    @Test
    public void aHeadOnHitPassesTheSpeedOnAndBothComeToRest() {
        SpriteBody cue = ball(0, 0, 0, 1000000);
        // 0x13000 puts the object ball 77824 units ahead of the cue ball, close enough for a hit
        // within two frames at a speed of 1000000.
        SpriteBody object = ball(0, 0x13000, 0, 0);
        frames(2);
        assertTrue(cue.hitBall && object.hitBall);
        assertTrue("the cue ball stops", Math.abs(cue.velocity.zComp) < 20000);
        assertTrue("the object ball takes the speed", object.velocity.zComp > 900000);
        assertEquals(0, object.velocity.xComp);
        frames(200);
        assertEquals(0, object.velocity.zComp);
        assertFalse(object.isMoving());
        assertTrue(object.posZ < 0x177000);
    }

    @Test
    public void aCushionReflectsTheBallWithSomeLoss() {
        // Starts 0x8000 short of the x limit 0xb7000 (716800 against 749568), so one frame carries
        // it into the cushion.
        SpriteBody b = ball(0xb7000 - 0x8000, 0x80000, 1000000, 0);
        frames(1);
        assertTrue(b.hitCushion);
        assertTrue(b.velocity.xComp < -700000 && b.velocity.xComp > -1000000);
        assertEquals(0, b.velocity.zComp);
        assertTrue(b.posX <= 0xb7000);
    }

    @Test
    public void aBallOverAPocketDropsAndIsReportedOnce() {
        SpriteBody b = ball(0xc0000, 0x180000, 300000, 300000);
        SpriteBody stays = ball(0, 0, 0, 0);
        int frames = 0;
        // The local counter shadows the frames method name; the loop ends on the frame where
        // isPocketed first holds, and the flag reads false again once the ball has left the table.
        while (!b.isPocketed() && ++frames < 20)
            frames(1);
        assertTrue(frames < 20);
        assertFalse(b.hasParent());
        assertFalse(b.isPocketed());
        frames(5);
        assertFalse(stays.isPocketed());
        // The ball at rest ends one unit below the 45056 it was placed at.
        assertEquals(45055, stays.posY);
    }
}
