/*
 * Covers 9-ball rules in real play: a fresh rack, a foul for hitting a higher ball first, and the
 * end of the game when the 9 drops. The last two start from save records built with Game.record
 * and resumed with R.
 */
package app;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NineBallTest {
    // save word 2: portrait 38, mode 3, opponent level 1; 64 = human to play
    static final int COMPUTER = 1 << 9 | 3 << 3 | 1 << 1, HUMAN = COMPUTER | 64;

    @Test
    public void newGameRacksNineInADiamondWithTheNineInTheMiddle() throws Exception {
        Game g = Game.start();
        try {
            g.key('N');
            // The first N opens the mode menu, and the second picks mode 3 there.
            g.key('N');
            g.waitFor("9-ball rack", () -> g.pool.gameMode == 3 && g.menu() == null);
            SpriteBody[] cells = g.pool.cells;
            int z9 = cells[8].posZ, before = 0;
            List<Integer> row = new ArrayList<>();
            for (int slot = 0; slot < 15; slot++) {
                assertEquals(slot < 9, cells[slot].hasParent());
                // A diamond with rows of 1, 2, 3, 2 and 1 puts 1 + 2 = 3 balls ahead of the middle
                // row, which holds the 9.
                if (slot < 9 && cells[slot].posZ < z9)
                    before++;
                if (slot < 9 && cells[slot].posZ == z9)
                    row.add(cells[slot].posX);
                // Slot 0 must have the smallest z of the nine, so it heads the rack.
                if (slot < 9)
                    assertTrue(cells[0].posZ <= cells[slot].posZ);
            }
            row.sort(null);
            assertEquals(3, before);
            // Sorted by x, the middle row's centre entry at index 1 must be the 9.
            assertEquals(Integer.valueOf(cells[8].posX), row.get(1));
            assertEquals(0, g.pool.highlightIndex);
        } finally {
            g.close();
        }
    }

    @Test
    public void hittingAnotherBallThanTheLowestFirstIsAFoul() throws Exception {
        // the human's cue ball runs straight up into the 3 while the 1 lies aside
        Game g = Game.saved(Game.record(HUMAN, 0, 0, 0, 0, -600000, 1, -600000, 1000000, 3, 0, 0, 9, 300000, 1200000));
        try {
            g.key('R');
            g.hold(10, 400);
            g.waitFor("foul label", () -> g.pool.statusLabel.hasParent() && g.pool.statusLabel.toString().equals(Strings.get(118)));
            g.waitFor("turn passed", () -> (Game.word(g.pool.saveData, 2) & 64) == 0);
            // the computer gets the cue ball behind the head string
            assertEquals(-1152000 >> 9, Game.word(g.pool.saveData, 6));
            assertEquals(0, Game.word(g.pool.saveData, 3));
        } finally {
            g.close();
        }
    }

    @Test
    public void pottingTheNineEndsTheGame() throws Exception {
        Game g = Game.saved(Game.record(COMPUTER, 0, 0, 0, 0, 0, 9, 655360, 1271398));
        try {
            g.key('R');
            g.waitFor("result", () -> Game.texts(g.pool).contains(Strings.get(208)));
            // With the 9 down, the right-hand score reads 1.
            assertEquals(1, g.pool.scoreLabelRight.getValue());
        } finally {
            g.close();
        }
    }
}
