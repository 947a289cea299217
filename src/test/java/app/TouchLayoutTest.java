/*
 * Drives a started game through pointer and key events in touch mode. It first checks that the
 * main menu has six rows, each with one icon frame and one label tagged like its row. It then
 * presses on one row, drags to another and releases there, goes back to the menu, starts play, and
 * uses the icon bar to reopen the menu. The helpers row, x and y find a drawn row by its key and
 * turn a node's clip rectangle into the centre point that the pointer events aim at.
 */
package app;

import app.raster.MenuView;
import app.raster.SceneNode;
import app.raster.TextNode;
import java.awt.Event;
import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TouchLayoutTest {
    @Test
    public void menusAreTouchRowsAndTheIconBarAnswersClicks() throws Exception {
        Game g = Game.start();
        try {
            assertTrue(MenuView.touchMode);
            int rows = 0;
            for (SceneNode row = g.menu().firstChild; row != null; row = row.nextSibling, rows++) {
                int images = 0, labels = 0;
                for (SceneNode c = row.firstChild; c != null; c = c.nextSibling) {
                    // Either frame 27 or frame 28 counts as the row's image. A text node counts as
                    // its label only when its tag matches the row's tag.
                    images += c.frame == 27 || c.frame == 28 ? 1 : 0;
                    labels += c instanceof TextNode && c.tag == row.tag ? 1 : 0;
                }
                assertEquals(1, images);
                assertEquals(1, labels);
            }
            assertEquals(6, rows);
            // A press highlights the row under it, the highlight follows the pointer, the release
            // chooses: pressed on A, released on H opens the help.
            g.mouse(Event.MOUSE_DOWN, x(row(g, 'A')), y(row(g, 'A')));
            // The press alone only moves the highlight to row A's item. Nothing is chosen until
            // the release.
            g.waitSelected(486);
            int hx = x(row(g, 'H')), hy = y(row(g, 'H'));
            g.mouse(Event.MOUSE_DRAG, hx, hy);
            g.waitSelected(491);
            g.mouse(Event.MOUSE_UP, hx, hy);
            g.waitFor("help", () -> g.menu() == null
                    && Game.texts(g.pool).stream().anyMatch(t -> t.startsWith(Strings.get(662))));
            g.key('x');
            g.waitFor("main menu", () -> g.menuShowing(439));
            g.keys("NS");
            g.waitFor("play", () -> g.menu() == null && g.pool.menuView.hasParent());
            // The closed bar shows one cell; a click on it opens the bar, whose '0' icon opens the menu.
            SceneNode cell = g.pool.menuView.firstChild;
            // The cell's clip edges stay zero until it is drawn, so its centre is not clicked
            // before this wait.
            g.waitFor("bar drawn", () -> cell.clipRight > 0);
            g.click(x(cell), y(cell));
            g.waitFor("bar open", () -> g.pool.cursorActive);
            // Opening the bar moves the cell more than 48 px above the bottom edge. The second
            // click re-reads the cell's clip rectangle, so it lands on the icon's new place.
            g.waitFor("menu icon moved", () -> cell.clipBottom < g.pool.height - 48);
            g.click(x(cell), y(cell));
            g.waitFor("main menu", () -> g.menuShowing(439));
        } finally {
            g.close();
        }
    }

    /** The shown menu's row for this key, once drawn. */
    static SceneNode row(Game g, char key) {
        // A one-element array lets the lambda store the row it finds, since a lambda can only
        // capture effectively final locals.
        SceneNode[] row = new SceneNode[1];
        g.waitFor("row " + key, () -> {
            // The loop body is empty: the header alone advances to the row whose tag equals the
            // key, or to null.
            for (row[0] = g.menu().firstChild; row[0] != null && row[0].tag != key; row[0] = row[0].nextSibling)
                ;
            // A row counts as found only once its bottom clip edge is non-zero, that is, once it
            // has been drawn, so that its centre is a real screen point.
            return row[0] != null && row[0].clipBottom > 0;
        });
        return row[0];
    }

    static int x(SceneNode n) {
        // Integer midpoint of the clip edges; for clipLeft 8 and clipRight 56 it gives 32.
        return (n.clipLeft + n.clipRight) / 2;
    }

    static int y(SceneNode n) {
        return (n.clipTop + n.clipBottom) / 2;
    }
}
