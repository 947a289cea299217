/*
 * Checks the save-file words and the numeric code field of a started game. find searches the scene
 * tree for a text node showing a given text. shownDigits reads a text node's private digit buffer
 * by reflection to get what the code field shows. One test starts afresh and checks that save word
 * 0 holds the current day and word 1 is zero. The other starts from a prepared board, plays a
 * shot, edits the code field with keys, and checks the stored code and the re-rack that follows a
 * rejected code.
 */
package app;

import java.awt.Event;
import app.raster.SceneNode;
import app.raster.TextNode;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Test;
import text.Strings;

import static app.SaveAndResumeTest.board;
import static app.Game.saveFile;
import static app.Game.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The trial check stays in force: only rejected codes are entered here. */
public class TrialAndCodeTest {
    /**
     * Depth-first search in which the first match wins: the node itself is checked, then each
     * child subtree in sibling order. It returns null when no node shows exactly that text.
     */
    static TextNode find(SceneNode n, String text) {
        if (n instanceof TextNode && text.equals(n.toString()))
            return (TextNode) n;
        for (SceneNode c = n.firstChild; c != null; c = c.nextSibling) {
            TextNode t = find(c, text);
            if (t != null)
                return t;
        }
        return null;
    }

    /** The characters a text node shows after its text (the code field's digits and cursor). */
    static String shownDigits(TextNode t) {
        try {
            Field d = TextNode.class.getDeclaredField("digits"), n = TextNode.class.getDeclaredField("digitCount");
            d.setAccessible(true);
            n.setAccessible(true);
            byte[] b = (byte[]) d.get(t);
            StringBuilder s = new StringBuilder();
            // The buffer holds the characters last-first, so walking from digitCount - 1 down to 0
            // gives them in shown order, ending with the cursor.
            for (int i = n.getInt(t) - 1; i >= 0; i--)
                s.append((char) b[i]);
            return s.toString();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field becomes a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aNewInstallRecordsItsFirstDayAndUOpensTheCodeField() throws Exception {
        Game g = Game.start();
        try {
            assertTrue(g.menuShowing(497));
            assertTrue(g.menuShowing(476)); // sound on: isReady answered true
            g.key('U');
            g.waitFor("code field", () -> find(g.pool, Strings.get(287)) != null);
            assertEquals(Strings.get(299), shownDigits(find(g.pool, Strings.get(287))));
            g.key(Event.ESCAPE);
            g.waitFor("code field closed", () -> find(g.pool, Strings.get(287)) == null);
        } finally {
            g.close();
        }
        byte[] d = Files.readAllBytes(saveFile(g.saveDir).toPath());
        // Word 0 must equal the day number, milliseconds since the epoch divided by 86400000, cut
        // to 16 bits on both sides. Word 1 must still be zero.
        assertEquals(System.currentTimeMillis() / 86400000 & 0xffff, word(d, 0) & 0xffff);
        assertEquals(0, word(d, 1));
    }

    @Test
    public void aShotLeavingALeftScoreAsksForTheCodeAndAWrongOneReRacks() throws Exception {
        File dir = Files.createTempDirectory("pool").toFile();
        // The flags 0x40 | 1 << 3 come to 0x48. With a left score of 3 on the board, the shot
        // below ends with a left score, and that is what brings up the code field.
        Files.write(saveFile(dir).toPath(), board(0x40 | 1 << 3, 3, 0)); // practice, left score 3
        Game g = Game.start(dir);
        try {
            g.key('R');
            g.waitFor("menu closed", () -> g.menu() == null);
            // The held input plays the shot; the code field appears only after it.
            g.hold(10, 200);
            g.waitFor("code field", () -> find(g.pool, Strings.get(287)) != null);
            TextNode field = find(g.pool, Strings.get(287));
            String cursor = Strings.get(299);
            g.keys("129");
            assertEquals("129" + cursor, shownDigits(field));
            g.key(Event.UP); // Up rolls the last digit: 9 -> 0
            assertEquals("120" + cursor, shownDigits(field));
            g.key(Event.DOWN); // Down: 0 -> 9
            assertEquals("129" + cursor, shownDigits(field));
            g.key(Event.BACK_SPACE);
            assertEquals("12" + cursor, shownDigits(field));
            // The field keeps six digits. "12" plus "00005" makes seven, so the leading 1 is
            // pushed out and "200005" is left.
            g.keys("00005"); // a seventh digit pushes out the first
            assertEquals("200005" + cursor, shownDigits(field));
            g.key(Event.ENTER);
            g.waitFor("notice", () -> find(g.pool, Strings.get(323)) != null);
            assertTrue(find(g.pool, Strings.get(342)) != null && find(g.pool, Strings.get(301)) != null);
            // The rejected code is still written to save word 1, cut to 16 bits: 200005 - 3 *
            // 65536 = 3397.
            assertEquals(200005 & 0xffff, word(Files.readAllBytes(saveFile(dir).toPath()), 1) & 0xffff);
            g.key(Event.ENTER);
            // Still expired: the board is cleared and racked anew.
            g.waitFor("re-rack", () -> find(g.pool, Strings.get(323)) == null && g.pool.scoreLabelLeft.getValue() == 0);
            // The cursor cell is back at its racked z position and firstMove is set again, which
            // shows a new rack rather than a continued game.
            assertEquals(-1152000, g.pool.cursorCell.posZ);
            assertTrue(g.pool.firstMove);
        } finally {
            g.close();
        }
    }
}
