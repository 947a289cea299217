/*
 * Checks cue-ball placement entered with *: at the break, arrow and digit keys move the cue ball
 * and Enter fixes it, and in practice a click on a ball puts the cue ball beside it at a gap of at
 * least 73000 from every ball.
 */
package app;

import java.awt.Event;
import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CueBallPlacementTest {
    @Test
    public void atTheBreakArrowsMoveTheCueBallBehindTheLineAndFirePlacesIt() throws Exception {
        Game g = Game.play();
        Pool p = g.pool;
        SpriteBody cue = p.cursorCell;
        try {
            int x0 = cue.posX;
            g.key('*');
            assertEquals(Strings.get(41), p.statusLabel.toString());
            g.key(Event.LEFT);
            g.key('4');
            // LEFT and 4 together move the cue ball 65536 in x.
            assertEquals(x0 - 65536, cue.posX);
            for (int i = 0; i < 12; i++)
                g.key(Event.UP);
            // Twelve UP presses end at -786432, the z it still has after Enter.
            assertEquals(-786432, cue.posZ);
            g.key(Event.ENTER);
            assertFalse(p.statusLabel.hasParent());
            assertTrue(cue.hasParent());
            assertEquals(-786432, cue.posZ);
            assertTrue(p.playerTurn);
        } finally {
            g.close();
        }
    }

    @Test
    public void inPracticeAClickPlacesTheCueBallOnABallAndItIsPushedClear() throws Exception {
        Game g = Game.start();
        Pool p = g.pool;
        SpriteBody cue = p.cursorCell;
        try {
            g.keys("NP");
            g.waitFor("practice", () -> g.menu() == null && p.gameMode == 1);
            // Holding key code 10 for 100 ms plays a shot; codes under 1000 are posted as
            // KEY_PRESS, not KEY_ACTION.
            g.hold(10, 100);
            g.waitFor("the shot to end", () -> !p.firstMove);
            g.key('*');
            Game.sleep(300);
            SpriteBody apex = p.cells[0];
            // The ball with the lowest posZ; on a tie the strict comparison keeps the earlier
            // ball.
            for (SpriteBody b : p.cells)
                if (b.posZ < apex.posZ)
                    apex = b;
            g.clickOn(apex);
            g.waitFor("placed", () -> !p.statusLabel.hasParent());
            for (SpriteBody b : p.cells)
                assertTrue("clear of ball " + b.tag, dist(b, cue) >= 73000);
            assertTrue("next to the clicked ball", dist(apex, cue) < 200000);
        } finally {
            g.close();
        }
    }

    static int dist(SpriteBody a, SpriteBody b) {
        // Distance in the x-z plane only, with posY left out.
        return app.raster.FixedMath.vectorLength(a.posX - b.posX, a.posZ - b.posZ);
    }
}
