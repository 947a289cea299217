/*
 * Shoots with the mouse: a click sets the aim across the table, a drag of 2 from below the cue
 * ball changes nothing, and a drag of 20 strikes along that aim until the turn passes.
 */
package app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShootMouseTest {
    @Test
    public void aShortPullCancelsALongerOneStrikesAlongTheAim() throws Exception {
        Game g = Game.play();
        Pool p = g.pool;
        SpriteBody cue = p.cursorCell;
        try {
            // Aim across the table (a click on the bed right of the cue ball), away from the rack.
            g.click(500, (cue.clipTop + cue.clipBottom) / 2);
            g.waitFor("aim across", () -> p.heading > 6000 && p.heading < 10000);
            int heading = p.heading;
            int x = (cue.clipLeft + cue.clipRight) / 2;
            // The pull starts 40 pixels below the cue ball's clip box and is centred across it.
            int y = cue.clipBottom + 40;
            int x0 = cue.posX;

            g.drag(x, y, 0, 2);
            Game.sleep(300);
            assertTrue(p.playerTurn);
            assertEquals(x0, cue.posX);
            assertEquals(heading, p.heading);

            g.drag(x, y, 0, 20);
            g.waitFor("the strike", () -> cue.velocity.xComp > 0);
            // A z speed under a quarter of the x speed keeps the path within about 14 degrees of
            // the x axis.
            assertTrue("along the aim", Math.abs(cue.velocity.zComp) < cue.velocity.xComp / 4);
            g.waitFor("the turn to pass", () -> !p.playerTurn);
            assertTrue(cue.posX != x0);
        } finally {
            g.close();
        }
    }
}
