/*
 * Checks practice mode, mode 1 in save word 2: a missed shot keeps the turn, and a cleared table
 * is racked again. Both cases start from save records resumed with R.
 */
package app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PracticeTest {
    // save word 2: portrait 38, mode 1, human to play
    static final int PRACTICE = 1 << 9 | 1 << 3 | 64;

    @Test
    public void theTurnNeverPasses() throws Exception {
        // the cue ball runs straight up and misses the 5
        Game g = Game.saved(Game.record(PRACTICE, 0, 0, 0, 0, -600000, 5, 600000, 1000000));
        try {
            g.key('R');
            g.hold(10, 400);
            // The shot is over once save word 6, the cue ball's z packed as -600000 >> 9 = -1172,
            // has changed.
            g.waitFor("shot ended", () -> Game.word(g.pool.saveData, 6) != -600000 >> 9);
            assertTrue(g.pool.playerTurn);
            // cells[4] is the 5, and the miss leaves it on the table.
            assertTrue(g.pool.cells[4].hasParent());
            assertFalse(g.pool.scoreLabelRight.hasParent());
            assertEquals(64, Game.word(g.pool.saveData, 2) & 64);
        } finally {
            g.close();
        }
    }

    @Test
    public void aClearedTableIsRackedAgain() throws Exception {
        // No ball follows the cue ball in this record, so the table starts cleared.
        Game g = Game.saved(Game.record(PRACTICE, 0, 0, 0, 0, -600000));
        try {
            g.key('R');
            g.hold(10, 400);
            g.waitFor("new rack", () -> {
                // Racked again means all 15 cells are back on the table.
                for (SpriteBody b : g.pool.cells)
                    if (!b.hasParent())
                        return false;
                return true;
            });
            assertEquals(1, g.pool.gameMode);
            assertTrue(g.pool.playerTurn);
        } finally {
            g.close();
        }
    }
}
