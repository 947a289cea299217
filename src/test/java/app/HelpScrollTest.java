/*
 * Drives the help screen end to end: H opens it, its text is compared with a bundled resource,
 * then it is scrolled by arrow keys, a mouse drag and clicks on the scroll marks before another
 * key leaves it. The helpers search only the pool's direct children and click the centre of a
 * node's clip box.
 */
package app;

import app.raster.SceneNode;
import app.raster.TextNode;
import java.awt.Event;
import java.io.InputStream;
import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HelpScrollTest {
    @Test
    public void helpShowsResource662AndScrollsWithArrowsAndDrag() throws Exception {
        Game g = Game.start();
        try {
            g.key('H');
            g.waitFor("help", () -> find(g, -1) != null);
            TextNode help = (TextNode) find(g, -1);
            // The resource is decoded as ISO-8859-1, which maps each byte to exactly one char, so
            // the comparison with the node's text is byte for byte.
            try (InputStream in = Pool.class.getResourceAsStream(Strings.get(426) + Strings.get(662))) {
                assertEquals(new String(in.readAllBytes(), "ISO-8859-1"), help.toString());
            }
            assertTrue(help.getHeight() > g.pool.height);
            // At the top, frame 22 and the down mark 21 are shown, and the up mark 20 is not.
            assertTrue(find(g, 22) != null && find(g, 21) != null && find(g, 20) == null);
            g.key(Event.DOWN);
            g.waitFor("scrolled", () -> help.offsetY < 0);
            // offsetY holds pixels shifted left by 15, so the arithmetic shift gives the page
            // height in pixels.
            int page = -(help.offsetY >> 15);
            assertTrue(page > 0 && page % TextNode.getDefaultFont().getLineHeight() == 0);
            g.waitFor("up mark", () -> find(g, 20) != null);
            g.key(Event.UP);
            g.waitFor("scrolled back", () -> help.offsetY == 0);
            g.waitFor("no up mark", () -> find(g, 20) == null);
            g.mouse(Event.MOUSE_DOWN, 300, 400);
            g.mouse(Event.MOUSE_DRAG, 300, 350);
            // Dragging from y 400 to y 350 moves the text up 50 pixels, so offsetY becomes -50 <<
            // 15.
            g.waitFor("drag", () -> help.offsetY == -50 << 15);
            g.mouse(Event.MOUSE_UP, 300, 350);
            // A click on the up or down mark scrolls a page too.
            click(g, find(g, 21));
            // Shift binds looser than minus, so this is (-50 - page) << 15, one page below the
            // dragged spot.
            g.waitFor("down mark", () -> help.offsetY == -50 - page << 15);
            click(g, find(g, 20));
            g.waitFor("up mark", () -> help.offsetY == -50 << 15);
            g.key('x');
            g.waitFor("main menu", () -> g.menuShowing(439));
            assertFalse(help.hasParent());
            g.waitSelected(491);
        } finally {
            g.close();
        }
    }

    static void click(Game g, SceneNode mark) {
        g.click((mark.clipLeft + mark.clipRight) / 2, (mark.clipTop + mark.clipBottom) / 2);
    }

    /** The help text (frame -1) or a scroll mark (archive frame) shown over the game. */
    static SceneNode find(Game g, int frame) {
        for (SceneNode n = g.pool.firstChild; n != null; n = n.nextSibling)
            if (frame == -1 ? n instanceof TextNode && n.getHeight() > g.pool.height : n.frame == frame)
                return n;
        return null;
    }
}
