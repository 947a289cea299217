package app;

import java.awt.Event;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EightBallTest {
    // save word 2: portrait 38 (1 << 9), mode 0, opponent level 1 (1 << 1); 64 = human to play
    static final int COMPUTER = 1 << 9 | 1 << 1, HUMAN = COMPUTER | 64, HUMAN_SOLIDS = 256;
    // a ball on the line from the table's centre to the top right pocket, close to the pocket
    static final int PX = 655360, PZ = 1271398, AIM = Game.heading(819200, 1589248);
    // the cue ball on that line, further from the pocket
    static final int CX = 308838, CZ = 599146;
    // the solids in a row near the bottom cushion
    static final int[] LOW_ROW = {1, -600000, -1300000, 2, -450000, -1300000, 3, -300000, -1300000,
            4, -150000, -1300000, 5, 150000, -1300000, 6, 300000, -1300000, 7, 450000, -1300000};

    /**
     * The given balls come first, then the seven solids. A slot listed twice keeps its last
     * position, since later words overwrite.
     */
    static int[] board(int... first) {
        int[] all = new int[first.length + LOW_ROW.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(LOW_ROW, 0, all, first.length, LOW_ROW.length);
        return all;
    }

    @Test
    public void newGameRacksFifteenWithTheEightInTheMiddleAndOpenGroups() throws Exception {
        Game g = Game.start();
        try {
            g.key('N');
            g.key('E');
            g.waitFor("8-ball rack", () -> g.pool.gameMode == 0 && g.menu() == null);
            // cells[7] is the 8. Exactly three balls lie before its row, and it is the middle one
            // of that row.
            int z8 = g.pool.cells[7].posZ, before = 0;
            List<Integer> row = new ArrayList<>();
            for (SpriteBody b : g.pool.cells) {
                assertTrue(b.hasParent());
                if (b.posZ < z8)
                    before++;
                if (b.posZ == z8)
                    row.add(b.posX);
            }
            row.sort(null);
            assertEquals(3, before);
            assertEquals(Integer.valueOf(g.pool.cells[7].posX), row.get(1));
            assertEquals(Strings.get(409), g.pool.scoreLabelLeft.toString());
            assertEquals(Strings.get(417), g.pool.scoreLabelRight.toString());
            assertFalse(g.pool.leftTurn || g.pool.rightTurn);
        } finally {
            g.close();
        }
    }

    @Test
    public void theFirstPotTakesItsGroupAndOwnPotsKeepTheTurn() throws Exception {
        // open table, the computer to play: it pots the stripe 9, so it takes the stripes
        Game g = Game.saved(Game.record(COMPUTER, 0, 0, board(0, CX, CZ, 9, PX, PZ, 8, 600000, -1300000)));
        try {
            g.key('R');
            // The score word reads 7 once the computer's pot of the 9 is counted.
            g.waitFor("the pot counted", () -> Game.word(g.pool.saveData, 3) == 7);
            assertTrue(g.pool.rightTurn);
            assertFalse(g.pool.leftTurn);
            assertEquals(Strings.get(409), g.pool.scoreLabelLeft.toString());
            assertEquals(Strings.get(417), g.pool.scoreLabelRight.toString());
            // Bit 64 of word 2 stays clear, so the computer that potted keeps the turn.
            assertEquals(0, Game.word(g.pool.saveData, 2) & 64);
        } finally {
            g.close();
        }
    }

    @Test
    public void theHumansFirstPotChoosesItsGroupThenTheTrialReracks() throws Exception {
        // Heading AIM sends the cue ball along the line through the 9 to the top right pocket.
        Game g = Game.saved(Game.record(HUMAN, 0, AIM, board(0, CX, CZ, 9, PX, PZ, 8, 600000, -1300000)));
        try {
            g.key('R');
            // Key 10 (Enter) held for 800 ms plays the shot.
            g.hold(10, 800);
            g.waitFor("code panel", () -> Game.texts(g.pool).contains(Strings.get(254)));
            assertTrue(g.pool.leftTurn);
            assertEquals(Strings.get(417), g.pool.scoreLabelLeft.toString());
            assertEquals(7, g.pool.scoreLabelLeft.getValue());
            // Closing the code panel reracks: score 0, the 9 back on the table, no turn marker.
            g.key(Event.ESCAPE);
            g.waitFor("new rack", () -> g.pool.scoreLabelLeft.getValue() == 0 && g.pool.cells[8].hasParent());
            assertFalse(g.pool.leftTurn);
        } finally {
            g.close();
        }
    }

    @Test
    public void theEightAfterTheGroupWinsForTheShooter() throws Exception {
        // the computer has the stripes and none is left: it pots the 8 and the human loses
        Game g = Game.saved(Game.record(COMPUTER | HUMAN_SOLIDS, 7, 0, 0, 0, 0, 1, -600000, -1300000, 8, PX, PZ));
        try {
            g.key('R');
            g.waitFor("result", () -> Game.texts(g.pool).contains(Strings.get(208)));
            assertEquals(8, g.pool.scoreLabelRight.getValue());
        } finally {
            g.close();
        }
    }

    @Test
    public void anEarlyEightLosesForTheShooter() throws Exception {
        // open table: the 8 is the computer's easiest ball, and potting it now wins for the human
        Game g = Game.saved(Game.record(COMPUTER, 0, 0, board(0, 600000, 1200000, 8, 700000, 1400000)));
        try {
            g.key('R');
            g.waitFor("result", () -> Game.texts(g.pool).contains(Strings.get(199)));
            assertTrue(Game.texts(g.pool).contains(Strings.get(143)));
            assertEquals(0, g.pool.scoreLabelLeft.getValue());
        } finally {
            g.close();
        }
    }

    @Test
    public void aScratchGivesBallInHandAndReturnsTheShotsBalls() throws Exception {
        // the human (solids) pots the 1 in the right side pocket with follow; the cue ball follows it
        Game g = Game.saved(Game.record(HUMAN | HUMAN_SOLIDS, 0, 8192, 0, 200000, 0, 1, 550000, 0, 9, -600000, -1300000));
        try {
            g.key('R');
            Game.sleep(300);
            // Up is pressed while Enter is held, which gives the shot follow.
            g.post(Event.KEY_PRESS, Event.ENTER);
            Game.sleep(300);
            g.key(Event.UP);
            Game.sleep(300);
            g.post(Event.KEY_RELEASE, Event.ENTER);
            g.waitFor("scratch label", () -> g.pool.statusLabel.hasParent() && g.pool.statusLabel.toString().equals(Strings.get(357)));
            g.waitFor("turn passed", () -> (Game.word(g.pool.saveData, 2) & 64) == 0);
            byte[] d = g.pool.saveData.clone();
            // Word 6 is the cue ball's z and word 8 the 1's z, both stored >> 9 (-1152000 >> 9 =
            // -2250). Word 3 at 0: the pot didn't score.
            assertEquals(-1152000 >> 9, Game.word(d, 6));
            assertEquals(768000 >> 9, Game.word(d, 8));
            assertEquals(0, Game.word(d, 3));
        } finally {
            g.close();
        }
    }
}
