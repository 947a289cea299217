/*
 * Shoots with the keyboard: a short Enter press with a Down tap inside it strikes the cue ball
 * straight along z with back spin. The test then waits for the ball to stop and the turn to pass.
 */
package app;

import java.awt.Event;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShootKeysTest {
    @Test
    public void holdingEnterStrikesTheCueBallAlongTheAimItRollsToRestAndTheTurnPasses() throws Exception {
        Game g = Game.play();
        Pool p = g.pool;
        SpriteBody cue = p.cursorCell;
        try {
            int z0 = cue.posZ;
            // A short press, with Down (back spin) tapped while it is held.
            g.post(Event.KEY_PRESS, Event.ENTER);
            Game.sleep(60);
            // 1005 is Event.DOWN, posted as an action key while Enter is still held.
            g.post(Event.KEY_ACTION, 1005);
            Game.sleep(30);
            g.post(Event.KEY_ACTION_RELEASE, 1005);
            Game.sleep(30);
            g.post(Event.KEY_RELEASE, Event.ENTER);
            g.waitFor("the strike", () -> cue.velocity.zComp > 0);
            assertEquals(0, cue.velocity.xComp);
            assertTrue("back spin chosen", p.velY < 0);
            g.waitFor("the turn to pass", () -> !p.playerTurn);
            // A gain of more than 50000 in z shows the ball rolled on after the strike.
            assertTrue("rolled forward", cue.posZ > z0 + 50000);
            assertEquals(0, cue.velocity.zComp);
            assertEquals(0, p.scoreLabelLeft.getValue());
        } finally {
            g.close();
        }
    }
}
