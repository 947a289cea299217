/*
 * Starts a new game and checks its first screen: the frame title, a 640 by 640 applet, game mode
 * 2, and the balls, cursor cell and player sprite all attached to the scene.
 */
package app;

import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void newInstallOpensTheMainMenuOverARackedTable() throws Exception {
        Game g = Game.start();
        try {
            assertEquals(Strings.get(950), g.frame.getTitle());
            assertEquals(640, g.applet.getWidth());
            assertEquals(640, g.applet.getHeight());
            assertEquals(2, g.pool.gameMode);
            for (SpriteBody ball : g.pool.cells)
                assertTrue(ball.hasParent());
            assertTrue(g.pool.cursorCell.hasParent());
            assertTrue(g.pool.playerSprite.hasParent());
        } finally {
            // Closing in finally releases the game even when an assertion fails.
            g.close();
        }
    }
}
