/*
 * Chooses side spin by dragging from below the cue ball, up 18 pixels and then right 18, in
 * 6-pixel steps 70 ms apart. It checks that the spin is set without a shot, then strikes across
 * the table and checks that the path bends after the cushion.
 */
package app;

import java.awt.Event;
import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SpinTest {
    @Test
    public void dragUpThenRightChoosesSideSpinThatBendsThePathAtTheCushion() throws Exception {
        Game g = Game.play();
        Pool p = g.pool;
        SpriteBody cue = p.cursorCell;
        try {
            g.click(500, (cue.clipTop + cue.clipBottom) / 2);
            g.waitFor("aim across", () -> p.heading > 7000 && p.heading < 9400);
            int x = (cue.clipLeft + cue.clipRight) / 2;
            int y = cue.clipBottom + 40;
            int z0 = cue.posZ;

            g.mouse(Event.MOUSE_DOWN, x, y);
            for (int i = 1; i <= 3; i++) {
                Game.sleep(70);
                g.mouse(Event.MOUSE_DRAG, x, y - 6 * i);
            }
            for (int i = 1; i <= 3; i++) {
                Game.sleep(70);
                g.mouse(Event.MOUSE_DRAG, x + 6 * i, y - 18);
            }
            Game.sleep(100);
            // The release comes at the end of the L, 18 pixels right of and 18 above the press.
            g.mouse(Event.MOUSE_UP, x + 18, y - 18);
            Game.sleep(200);
            assertEquals(Strings.get(70), p.statusLabel.toString());
            assertEquals(1, p.velocityDirX);
            assertEquals(cue.posZ, z0);

            g.drag(x, y, 0, 20);
            g.waitFor("the strike", () -> cue.velocity.xComp > 0);
            // An eighth keeps the starting path within about 7 degrees of the aim.
            assertTrue("no spin before contact", Math.abs(cue.velocity.zComp) < cue.velocity.xComp / 8);
            g.waitFor("the turn to pass", () -> !p.playerTurn);
            assertTrue("the spin bent the path after the cushion", cue.posZ > z0 + 150000);
        } finally {
            g.close();
        }
    }
}
