package app;

import java.awt.Event;
import app.raster.SceneNode;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainMenuTest {
    @Test
    public void arrowsMoveTheHighlightAndEnterKeyOrClickChoose() throws Exception {
        Game g = Game.start();
        try {
            // New install: N is highlighted; no resume item until a game is on the table.
            g.waitSelected(439);
            assertFalse(g.menuShowing(448));
            // Down from N highlights the next item.
            g.key(Event.DOWN);
            g.waitSelected(476);
            // Two Ups from the second item pass the first and wrap round.
            g.key(Event.UP);
            g.key(Event.UP);
            g.waitSelected(504); // wraps to the last item
            g.key(Event.DOWN);
            g.waitSelected(439);
            g.key('\b'); // the first Backspace only moves to E
            g.waitSelected(504);
            g.key(Event.DOWN);
            g.key(Event.ENTER); // Enter on N opens the mode menu
            g.waitFor("mode menu", () -> g.menuShowing(509));
            g.key(Event.ESCAPE);
            g.waitFor("main menu", () -> g.menuShowing(439));
            g.key('N');
            g.waitFor("mode menu", () -> g.menuShowing(509));
            g.key('S');
            g.waitFor("play", () -> g.menu() == null);
            // Once a game is on the table, the main menu gains the resume item and highlights it.
            g.menuFromPlay();
            assertTrue(g.menuShowing(448));
            g.waitSelected(448);
            // A click on a row chooses it: the R row resumes play.
            SceneNode row = TouchLayoutTest.row(g, 'R');
            g.click(TouchLayoutTest.x(row), TouchLayoutTest.y(row));
            // Play is back when no menu is showing and the icon bar is in the scene again.
            g.waitFor("play", () -> g.menu() == null && g.pool.menuView.hasParent());
        } finally {
            g.close();
        }
    }
}
