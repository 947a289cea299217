/*
 * Checks the mode menu: each of four keys racks a new game in its mode with the right number of
 * balls, and reopening the menu then highlights that mode's item.
 */
package app;

import java.awt.Event;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ModeMenuTest {
    @Test
    public void eachModeKeyRacksANewGameInThatMode() throws Exception {
        Game g = Game.start();
        try {
            g.key('N');
            g.waitFor("mode menu", () -> g.menuShowing(509));
            g.waitSelected(544); // the current mode, First to 8
            g.key('B');
            g.waitFor("main menu", () -> g.menuShowing(439));
            // Parallel tables: E gives mode 0 and item 509, N gives mode 3 and 523, P gives mode 1
            // and 534, and S gives mode 2 and 544.
            String keys = "ENPS";
            int[] modes = {0, 3, 1, 2};
            int[] shown = {509, 523, 534, 544};
            for (int i = 0; i < 4; i++) {
                g.key('N');
                g.waitFor("mode menu", () -> g.menuShowing(509));
                g.key(keys.charAt(i));
                g.waitFor("play", () -> g.menu() == null);
                assertEquals(modes[i], g.pool.gameMode);
                int balls = 0;
                for (SpriteBody ball : g.pool.cells)
                    balls += ball.hasParent() ? 1 : 0;
                // Mode 3 racks 9 balls and every other mode racks 15, where a ball counts as on
                // the table when it has a parent.
                assertEquals(modes[i] == 3 ? 9 : 15, balls);
                g.menuFromPlay();
                g.key('N');
                g.waitFor("mode menu", () -> g.menuShowing(509));
                g.waitSelected(shown[i]);
                g.key(Event.ESCAPE); // Esc goes back too
                g.waitFor("main menu", () -> g.menuShowing(439));
            }
        } finally {
            g.close();
        }
    }
}
