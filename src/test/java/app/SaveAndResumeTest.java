/*
 * Checks the save file round trip: a crafted record is written to a temp dir, read at start,
 * resumed with R into pool state and written back at close. A soft practice shot shows that ball
 * positions are packed as signed words, and a file one byte short is ignored in favour of a new
 * rack.
 */
package app;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The 94-byte save record: 16-bit words, low byte first (0 first day, 1 code, 2 flags, 3 scores, 4 aim, 5-36 ball x/z). */
public class SaveAndResumeTest {
    /** A saved board (words 0 and 1 left 0: a new install, no code) with balls off the pockets. */
    static byte[] board(int flags, int left, int right) {
        byte[] d = new byte[94];
        Game.word(d, 2, flags);
        // The left score goes in the high byte and the right in the low, so 3 and 5 give 773.
        Game.word(d, 3, left << 8 | right);
        Game.word(d, 4, 1234);
        Game.word(d, 5, 0);
        Game.word(d, 6, -2000);
        // The balls sit on a 5-by-3 grid, ball i at x = -1000 + (i % 5) * 500 and z = -400 + (i /
        // 5) * 400, which puts ball 7 at 0, 0.
        for (int i = 0; i < 15; i++) {
            Game.word(d, 7 + 2 * i, -1000 + i % 5 * 500);
            Game.word(d, 8 + 2 * i, -400 + i / 5 * 400);
        }
        return d;
    }

    @Test
    public void rResumesTheSavedGameAndExitWritesItBack() throws Exception {
        File dir = Files.createTempDirectory("pool").toFile();
        // portrait 41, left player's group, player's turn, 8-ball, level 2, sound off
        byte[] d = board(4 << 9 | 0x80 | 0x40 | 0 << 3 | 2 << 1 | 1, 3, 5);
        // Word 13 is ball index 3's x, since ball i's x is word 7 + 2i, which is why the loop
        // below expects index 3 to be missing.
        Game.word(d, 13, 6400); // ball 4 pocketed
        Files.write(Game.saveFile(dir).toPath(), d);
        Game g = Game.start(dir);
        try {
            assertTrue(g.menuShowing(448));
            assertTrue(g.menuShowing(465));
            g.key('R');
            g.waitFor("menu closed", () -> g.menu() == null);
            Pool p = g.pool;
            assertEquals(0, p.gameMode);
            assertEquals(41, p.difficulty);
            assertEquals(2, p.speedLevel);
            assertTrue(p.muted && p.leftTurn && !p.rightTurn && p.playerTurn);
            assertEquals(3, p.scoreLabelLeft.getValue());
            assertEquals(5, p.scoreLabelRight.getValue());
            assertEquals(1234, p.heading);
            // Saved positions are shifted left by 9 on load, so -2000 becomes -1024000.
            assertEquals(-2000 << 9, p.cursorCell.posZ);
            for (int i = 0; i < 15; i++) {
                assertEquals(i != 3, p.cells[i].hasParent());
                if (i != 3)
                    assertEquals((-1000 + i % 5 * 500) << 9, p.cells[i].posX);
            }
        } finally {
            g.close();
        }
        byte[] back = Files.readAllBytes(Game.saveFile(dir).toPath());
        // Words 2 to 46 cover bytes 4 to 93, which is the whole record except words 0 and 1.
        for (int i = 2; i < 47; i++)
            assertEquals("word " + i, Game.word(d, i), Game.word(back, i));
    }

    @Test
    public void aSoftShotInPracticeWritesTheBallsAsSignedWords() throws Exception {
        File dir = Files.createTempDirectory("pool").toFile();
        // 0x40 | 8 = 72 gives mode 1, the player's turn and no scores.
        Files.write(Game.saveFile(dir).toPath(), board(0x40 | 1 << 3, 0, 0));
        Game g = Game.start(dir);
        try {
            g.key('R');
            g.waitFor("menu closed", () -> g.menu() == null);
            g.hold(10, 200);
            g.waitFor("shot packed", () -> Game.word(g.pool.saveData, 6) != -2000);
        } finally {
            g.close();
        }
        byte[] back = Files.readAllBytes(Game.saveFile(dir).toPath());
        // After the shot, the file must hold the live positions shifted right by 9.
        assertEquals(g.pool.cursorCell.posZ >> 9, Game.word(back, 6));
        for (int i = 0; i < 15; i++) {
            SpriteBody b = g.pool.cells[i];
            assertEquals(b.posX >> 9, Game.word(back, 7 + 2 * i));
            assertEquals(b.posZ >> 9, Game.word(back, 8 + 2 * i));
        }
        boolean negative = false;
        // The ball x words, 7 to 35 in steps of 2, start negative in two of the five columns, so a
        // negative value must come back as a signed word.
        for (int i = 7; i < 37; i += 2)
            negative |= Game.word(back, i) < 0;
        assertTrue(negative);
    }

    @Test
    public void aShortFileRacksANewGame() throws Exception {
        File dir = Files.createTempDirectory("pool").toFile();
        byte[] d = board(0x40, 0, 0);
        byte[] shortFile = new byte[93];
        System.arraycopy(d, 0, shortFile, 0, 93);
        Files.write(Game.saveFile(dir).toPath(), shortFile);
        Game g = Game.start(dir);
        try {
            assertFalse(g.menuShowing(448));
            // With the short file ignored, the fresh save data holds 32767 in word 5 instead of
            // the board's 0.
            assertEquals(32767, Game.word(g.pool.saveData, 5));
        } finally {
            g.close();
        }
    }
}
