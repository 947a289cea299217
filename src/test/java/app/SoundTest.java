package app;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SoundTest {
    @Test
    public void soundItemFlipsMutedRelabelsAndSaves() throws Exception {
        Game g = Game.start();
        try {
            File save = Game.saveFile(g.saveDir);
            assertFalse(g.pool.muted);
            assertTrue(g.menuShowing(476));
            g.key('S');
            g.waitSelected(465);
            assertTrue(g.pool.muted);
            g.waitFor("saved muted", () -> saved(save) == 1); // save word 2, bit 0
            g.key('S');
            g.waitSelected(476);
            assertFalse(g.pool.muted);
            g.waitFor("saved sound on", () -> saved(save) == 0);
        } finally {
            g.close();
        }
    }

    static int saved(File save) {
        try {
            return Files.readAllBytes(save.toPath())[4] & 1;
        } catch (Exception e) {
            return -1;
        }
    }
}
