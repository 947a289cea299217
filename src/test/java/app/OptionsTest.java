/*
 * Walks the options menu from the mode menu. Each Down step raises the level, shows that level's
 * portrait and stores its frame as difficulty, and stepping past the last level keeps it. After V
 * and Esc, difficulty is 0.
 */
package app;

import java.awt.Event;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OptionsTest {
    @Test
    public void theHighlightSetsTheLevelAndVTurnsThePortraitOff() throws Exception {
        Game g = Game.start();
        try {
            g.key('N');
            g.waitFor("mode menu", () -> g.menuShowing(509));
            assertTrue(g.pool.messageSprite.hasParent()); // the level's portrait
            assertEquals(38, g.pool.messageSprite.frame);
            g.key('O');
            g.waitFor("options", () -> g.menuShowing(587));
            g.waitSelected(587);
            // Portrait frames for levels 1 to 3, in the order that Down reaches them from item
            // 587.
            int[] portraits = {35, 32, 41};
            for (int level = 1; level <= 3; level++) {
                g.key(Event.DOWN);
                int want = portraits[level - 1];
                g.waitFor("portrait", () -> g.pool.messageSprite.frame == want);
                assertEquals(level, g.pool.speedLevel);
                assertEquals(want, g.pool.difficulty);
            }
            g.key(Event.UP);
            g.waitFor("level 2", () -> g.pool.messageSprite.frame == 32);
            g.key(Event.DOWN);
            // The first Down returns to level 3, and the second leaves the levels for item 637.
            g.key(Event.DOWN); // onto the portrait item: the level stays
            g.waitSelected(637);
            assertEquals(3, g.pool.speedLevel);
            g.key('V');
            g.waitSelected(649);
            g.key(Event.ESCAPE);
            g.waitFor("mode menu", () -> g.menuShowing(509));
            assertEquals(0, g.pool.difficulty);
        } finally {
            g.close();
        }
    }
}
