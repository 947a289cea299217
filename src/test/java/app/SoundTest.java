/*
 * Checks sound: each named clip plays and parses as audio, and S on the main menu flips muted,
 * swaps the highlight between items 476 and 465, and writes the flag to the save file.
 */
package app;

import java.io.File;
import java.nio.file.Files;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import text.Strings;
import v.awt.Vapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SoundTest {
    @Test
    public void everyClipOpensAndTheSoundItemFlipsMutedRelabelsAndSaves() throws Exception {
        Game g = Game.start();
        try {
            File save = Game.saveFile(g.saveDir);
            assertFalse(g.pool.muted);
            for (int n : new int[] {108, 132, 162, 174, 365, 375, 385, 395, 433, 567}) {
                String name = Strings.get(n);
                assertTrue(name, g.applet.playClip(name, false));
                // Java 17's newAudioClip answers a silent clip even for a missing or unreadable
                // file, so the file is read as sound too.
                AudioSystem.getAudioInputStream(
                        Vapplet.class.getResource(Strings.get(426) + name + Strings.get(428))).close();
            }
            assertTrue(g.menuShowing(476));
            g.key('S');
            g.waitSelected(465);
            assertTrue(g.pool.muted);
            // Byte 4 is the low byte of word 2, since words are stored low byte first.
            g.waitFor("saved muted", () -> saved(save) == 1); // save word 2, bit 0
            g.key('S');
            g.waitSelected(476);
            assertFalse(g.pool.muted);
            g.waitFor("saved sound on", () -> saved(save) == 0);
        } finally {
            g.close();
        }
    }

    /**
     * Any read failure gives -1, which never matches, so waitFor keeps polling instead of
     * throwing.
     */
    static int saved(File save) {
        try {
            return Files.readAllBytes(save.toPath())[4] & 1;
        } catch (Exception e) {
            return -1;
        }
    }
}
