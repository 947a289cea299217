package app;

import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FirstToEightTest {
    // save word 2: portrait 38, mode 2, computer to play, opponent level 1 / 3
    static final int LEVEL1 = 1 << 9 | 2 << 3 | 1 << 1, LEVEL3 = 1 << 9 | 2 << 3 | 3 << 1;
    // the 1 near the top right pocket, the cue ball on the line to it, the 2 far aside
    static final int[] BOARD = {0, 308838, 599146, 1, 655360, 1271398, 2, -600000, -1300000};

    @Test
    public void aPotScoresForTheShooterWhoKeepsTheTurn() throws Exception {
        Game g = Game.saved(Game.record(LEVEL1, 0, 0, BOARD));
        try {
            g.key('R');
            // Word 3 at 1 and bit 64 clear: the computer scored and keeps the turn, and the
            // human's score stays 0.
            g.waitFor("the pot counted", () -> Game.word(g.pool.saveData, 3) == 1);
            assertEquals(0, Game.word(g.pool.saveData, 2) & 64);
            assertEquals(0, g.pool.scoreLabelLeft.getValue());
        } finally {
            g.close();
        }
    }

    @Test
    public void theGameEndsWhenAScoreReachesEight() throws Exception {
        // Starting from 7, one pot reaches 8 and ends the game while the 2 (cells[1]) is still on
        // the table.
        Game g = Game.saved(Game.record(LEVEL3, 7, 0, BOARD));
        try {
            g.key('R');
            g.waitFor("result", () -> Game.texts(g.pool).contains(Strings.get(208)));
            assertEquals(8, g.pool.scoreLabelRight.getValue());
            assertTrue(g.pool.cells[1].hasParent());
        } finally {
            g.close();
        }
    }
}
