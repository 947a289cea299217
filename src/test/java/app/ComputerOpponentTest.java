package app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ComputerOpponentTest {
    // save word 2: portrait 38 (1 << 9), the computer to play at level 1 (1 << 1) or 3 (3 << 1)
    static final int LEVEL1 = 1 << 9 | 1 << 1, LEVEL3 = 1 << 9 | 3 << 1, MODE2 = 2 << 3, HUMAN_SOLIDS = 256;

    static int chosen(int flags, int... balls) throws Exception {
        // The computer's choice of target is read before any shot, as the saved game loads.
        Game g = Game.saved(Game.record(flags, 0, 0, balls));
        try {
            return g.pool.cursorIndex;
        } finally {
            g.close();
        }
    }

    @Test
    public void itPotsOneOfItsOwnBallsAndItsPortraitReacts() throws Exception {
        // 8-ball, the computer has the stripes: the solid 1 is the easier ball, the stripe 9 is its own
        Game g = Game.saved(Game.record(LEVEL1 | HUMAN_SOLIDS, 0, 0,
                0, -200000, 1000000, 1, -700000, 1400000, 9, 655360, 1271398, 8, 0, -1300000));
        try {
            g.key('R');
            g.waitFor("portrait", () -> g.pool.messageSprite.hasParent() && g.pool.messageSprite.frame == 38);
            g.waitFor("pleased portrait", () -> g.pool.messageSprite.frame == 39);
            // Word 3 holds the scores; 1 means the computer's pot counted.
            g.waitFor("the pot counted", () -> Game.word(g.pool.saveData, 3) == 1);
            // cells[i] is ball i + 1, so cells[8] is the 9 and cells[0] the 1.
            assertFalse(g.pool.cells[8].hasParent());
            assertTrue(g.pool.cells[0].hasParent());
        } finally {
            g.close();
        }
    }

    @Test
    public void itSkipsABlockedPathForAPottableBall() throws Exception {
        int[] board = {0, 0, 0, 1, 655360, 1271398, 2, 0, -900000};
        // With a clear path the 1 (index 0) is chosen. With the 3 in the way, the 2 (index 1) is
        // chosen.
        assertEquals(0, chosen(LEVEL1 | MODE2, board));
        // the 3 stands between the cue ball and the 1
        int[] blocked = {0, 0, 0, 1, 655360, 1271398, 2, 0, -900000, 3, 327680, 635699};
        assertEquals(1, chosen(LEVEL1 | MODE2, blocked));
    }

    @Test
    public void atLevelThreeItTriesTheShotFirstAndAvoidsAnEarlyEight() throws Exception {
        // 8-ball, open table: the 8 is the easiest ball, but potting it now loses
        int[] board = {0, 600000, 1200000, 8, 700000, 1400000, 1, -300000, -300000, 2, -200000, -300000,
                3, -100000, -300000, 4, 0, -300000, 5, 100000, -300000, 6, 200000, -300000, 7, 300000, -300000};
        // At level 1 the easiest ball, the 8 (index 7), is picked. Level 3 must pick another.
        assertEquals(7, chosen(LEVEL1, board));
        int choice = chosen(LEVEL3, board);
        assertTrue(choice >= 0 && choice != 7);
    }

    @Test
    public void withTheStripesAnEightPottedBeforeItsGroupIsRejected() throws Exception {
        // The computer has the stripes (the human the solids) and the 9 is left; the cue ball lines
        // the 8 up with the top right corner pocket.
        Game g = Game.saved(Game.record(LEVEL3 | HUMAN_SOLIDS, 0, 0,
                0, 100000, 870000, 8, 700000, 1470000, 9, -500000, -1000000));
        try {
            // evaluateMove is private, so it is called by reflection. Integer.MAX_VALUE marks a
            // rejected shot.
            java.lang.reflect.Method m = Pool.class.getDeclaredMethod("evaluateMove", int.class, int.class, int.class);
            m.setAccessible(true);
            assertEquals(Integer.MAX_VALUE, m.invoke(g.pool, 700000, 1470000, 1000000));
        } finally {
            g.close();
        }
    }
}
