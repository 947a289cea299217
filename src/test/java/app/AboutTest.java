/*
 * Opens a panel with the A key, finds it among the pool's children by one of its texts, and checks
 * that it stays attached until another key detaches it and brings back the main menu with item 486
 * highlighted.
 */
package app;

import app.raster.SceneNode;
import java.util.Arrays;
import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;

public class AboutTest {
    @Test
    public void aboutPanelStaysUntilAKey() throws Exception {
        Game g = Game.start();
        try {
            g.key('A');
            g.waitFor("about", () -> g.menu() == null);
            SceneNode panel = g.pool.firstChild;
            // When no child holds that text, the walk runs off the sibling list and the null then
            // fails inside Game.texts.
            while (!Game.texts(panel).contains(Strings.get(710)))
                panel = panel.nextSibling;
            assertEquals(Arrays.asList(Strings.get(710), Strings.get(685), Strings.get(734), Strings.get(301)),
                    Game.texts(panel));
            Game.sleep(500);
            assertEquals(g.pool, panel.parent);
            g.key('x');
            g.waitFor("main menu", () -> g.menuShowing(439));
            assertEquals(null, panel.parent);
            g.waitSelected(486);
        } finally {
            g.close();
        }
    }
}
