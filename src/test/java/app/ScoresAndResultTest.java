/*
 * Plays out the end of a 9-ball game from a saved record that holds one earlier result. It checks
 * the score dimming and the result table, then racks again and checks the results written back.
 */
package app;

import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScoresAndResultTest {
    /**
     * These are alpha values for the score labels, and the idle side's DIM is half of BRIGHT.
     */
    static final int DIM = 16384, BRIGHT = 32768;

    @Test
    public void theEndShowsTheResultWithTheLastResultsAndAKeyRacksAgain() throws Exception {
        // 9-ball, the computer (level 1) to play, only the 9 left; one earlier result: won 3 to 5 at level 2
        byte[] record = Game.record(1 << 9 | 3 << 3 | 1 << 1, 0, 0, 0, 0, 0, 9, 655360, 1271398);
        // Word 37 holds 3 << 8 | 5 = 773, and word 38 holds 8 | 2 = 10.
        Game.word(record, 37, 3 << 8 | 5);
        Game.word(record, 38, 8 | 2);
        Game g = Game.saved(record);
        try {
            g.key('R');
            g.waitFor("idle human dimmed", () -> g.pool.scoreLabelLeft.alpha == DIM && g.pool.scoreLabelRight.alpha == BRIGHT);
            g.waitFor("result", () -> Game.texts(g.pool).contains(Strings.get(208)));
            List<String> shown = Game.texts(g.pool);
            int at = shown.indexOf(Strings.get(208));
            // The first row after the heading is this game, 0 to 1, and the next is the earlier
            // result.
            assertEquals("0\t1\t" + Strings.get(226) + Strings.get(238), shown.get(at + 1));
            assertEquals("3\t5\t" + Strings.get(230) + Strings.get(242), shown.get(at + 2));
            assertEquals(Strings.get(217), shown.get(at + 5));
            g.key('x');
            g.waitFor("new rack", () -> g.pool.cells[0].hasParent() && !Game.texts(g.pool).contains(Strings.get(208)));
            assertEquals(0, g.pool.scoreLabelRight.getValue());
            assertTrue(g.pool.playerTurn);
            assertEquals(BRIGHT, g.pool.scoreLabelLeft.alpha);
            assertEquals(DIM, g.pool.scoreLabelRight.alpha);
        } finally {
            g.close();
        }
        byte[] saved = Files.readAllBytes(Game.saveFile(g.saveDir).toPath());
        // The new result takes words 37 and 38, and the earlier score pair 773 moves down to word
        // 39.
        assertEquals(1, Game.word(saved, 37));
        assertEquals(1, Game.word(saved, 38));
        assertEquals(3 << 8 | 5, Game.word(saved, 39));
    }
}
