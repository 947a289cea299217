/*
 * Checks aiming in play: keys turn the heading and pick a target ball, a click on a ball aims at
 * it, and a drag that starts away from the balls turns only the camera yaw.
 */
package app;

import java.awt.Event;
import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class AimTest {
    /**
     * Heading from the cue ball to a ball in the x-z plane, masked to 0..32767 so it compares
     * directly with p.heading.
     */
    static int angle(Pool p, SpriteBody to) {
        SpriteBody cue = p.cursorCell;
        return p.angleOf(to.posX - cue.posX, to.posZ - cue.posZ) & 0x7fff;
    }

    /**
     * Shortest angular gap on a 32768 turn: the subtraction binds before the mask, so a=100,
     * b=32700 gives d=168, and a=0, b=100 gives 32668, folded to 100.
     */
    static int diff(int a, int b) {
        int d = a - b & 0x7fff;
        return d > 16384 ? 32768 - d : d;
    }

    @Test
    public void keysTurnAndStepTargetsAClickAimsAtABallADragOffTheTableOrbits() throws Exception {
        Game g = Game.play();
        Pool p = g.pool;
        try {
            g.key(Event.LEFT);
            assertEquals(32, p.heading);
            g.key('6');
            assertEquals(0, p.heading);
            g.key(Event.UP);
            g.key('2');
            SpriteBody target = p.cells[p.cursorIndex];
            assertEquals(Strings.get(54), p.statusLabel.toString());
            assertEquals(p.cursorIndex + 1, p.statusLabel.getValue());
            assertEquals(angle(p, target), p.heading);
            g.key('8');
            assertEquals(p.heading, p.cameraYaw);

            // The nearest ball of the rack, clicked in the follow view with the aim turned away.
            g.keys("4444444444");
            SpriteBody apex = p.cells[0];
            // The ball with the lowest posZ; on a tie the strict comparison keeps the earlier
            // ball.
            for (SpriteBody b : p.cells)
                if (b.posZ < apex.posZ)
                    apex = b;
            g.clickOn(apex);
            // The tolerance is 150 of a 32768 turn, about 1.6 degrees.
            assertTrue("aimed at the clicked ball", diff(angle(p, apex), p.heading) < 150);
            assertEquals(Strings.get(54), p.statusLabel.toString());

            int heading = p.heading;
            // The drag starts at (320, 30) and moves 60 pixels right, so the heading must stay as
            // it was while the camera yaw moves.
            g.drag(320, 30, 60, 0);
            assertEquals(heading, p.heading);
            assertNotEquals(heading, p.cameraYaw);
        } finally {
            g.close();
        }
    }
}
