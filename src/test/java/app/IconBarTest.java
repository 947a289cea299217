/*
 * Plays through the icon bar: each icon is found by its tag among the menu view's children,
 * clicked, and the pool field that its key would change is checked. The bar is then folded with h,
 * opened into the main menu and back, and finally the fire icon is held down to strike.
 */
package app;

import java.awt.Event;
import app.raster.SceneNode;
import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IconBarTest {
    /**
     * Walks the siblings until one has a tag equal to key, so an icon with that tag must exist.
     */
    static SceneNode icon(Pool p, char key) {
        SceneNode n = p.menuView.firstChild;
        while (n.tag != key)
            n = n.nextSibling;
        return n;
    }

    @Test
    public void eachIconDoesWhatItsKeyDoes() throws Exception {
        Game g = Game.play();
        Pool p = g.pool;
        SpriteBody cue = p.cursorCell;
        try {
            g.clickOn(icon(p, '0'));
            assertTrue("the bar opens", p.cursorActive);
            g.clickOn(icon(p, '4'));
            assertEquals(32, p.heading);
            g.clickOn(icon(p, '6'));
            assertEquals(0, p.heading);
            int throttle = p.throttle;
            g.clickOn(icon(p, '1'));
            // Icon 1 lowers the throttle by 589824 and icon 7 puts it back.
            assertEquals(throttle - 589824, p.throttle);
            g.clickOn(icon(p, '7'));
            assertEquals(throttle, p.throttle);
            g.clickOn(icon(p, '2'));
            assertEquals(Strings.get(54), p.statusLabel.toString());
            g.clickOn(icon(p, '8'));
            assertEquals(p.heading, p.cameraYaw);
            g.key('h');
            assertFalse("h folds the bar", p.cursorActive);

            g.clickOn(icon(p, '0'));
            // The first click opens the bar again, and the second, with the bar open, brings up
            // the main menu.
            g.clickOn(icon(p, '0'));
            g.waitFor("the main menu", () -> g.menuShowing(439));
            g.key(Event.ESCAPE);
            g.waitFor("play", () -> g.menu() == null);

            g.clickOn(icon(p, '0'));
            SceneNode fire = icon(p, '5');
            // The fire icon is pressed at its centre, held for about 120 ms and released, after
            // which the cue ball must move with positive z velocity.
            g.mouse(java.awt.Event.MOUSE_DOWN, (fire.clipLeft + fire.clipRight) / 2, (fire.clipTop + fire.clipBottom) / 2);
            Game.sleep(120);
            g.mouse(java.awt.Event.MOUSE_UP, (fire.clipLeft + fire.clipRight) / 2, (fire.clipTop + fire.clipBottom) / 2);
            g.waitFor("the strike", () -> cue.velocity.zComp > 0);
        } finally {
            g.close();
        }
    }
}
