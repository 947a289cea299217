package app.raster;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenuViewTest {
    @After
    public void touchModeOff() {
        MenuView.touchMode = false;
    }

    /** A list menu of 100 x 20 px rows, clipped as the renderer would clip them. */
    static MenuView list(String... labels) {
        MenuView m = new MenuView();
        m.clipRight = 100;
        m.clipBottom = 20 * labels.length;
        for (String label : labels)
            m.createItem(label);
        int y = 0;
        for (SceneNode n = m.firstChild; n != null; n = n.nextSibling, y += 20) {
            n.clipRight = 100;
            n.clipTop = y;
            n.clipBottom = y + 20;
        }
        return m;
    }

    @Test
    public void theKeyIsTheFirstCharacterAndTouchModeStripsThePrefix() {
        TextNode plain = new MenuView().createItem("N 439");
        assertEquals("N 439", plain.toString());
        assertEquals('N', plain.getTag());
        MenuView.touchMode = true;
        TextNode touch = new MenuView().createItem("N 439");
        assertEquals("439", touch.toString());
        assertEquals('N', touch.getTag());
        assertEquals("AB", new MenuView().createItem("AB").toString()); // no "K " prefix to strip
    }

    @Test
    public void upAndDownWrapAndEnterOrTheKeyChooses() {
        MenuView m = list("A a", "B b", "C c");
        SceneNode a = m.firstChild, b = a.nextSibling, c = b.nextSibling;
        assertSame(a, m.selected);
        assertEquals(0, m.handleInput('\u0004', 0, 0));
        assertSame(b, m.selected);
        assertEquals(32768, b.alpha);
        assertEquals(MenuView.STATE_NORMAL, a.alpha);
        m.handleInput('\u0004', 0, 0);
        m.handleInput('\u0004', 0, 0);
        assertSame(a, m.selected);
        m.handleInput('\u0003', 0, 0);
        assertSame(c, m.selected);
        assertEquals('C', m.handleInput('\n', 0, 0));
        assertEquals('B', m.handleInput('B', 0, 0));
        assertSame(b, m.selected);
        assertEquals('x', m.handleInput('x', 0, 0));
        assertSame(b, m.selected);
    }

    @Test
    public void aPointerChoosesTheRowUnderItAndNothingOutside() {
        MenuView m = list("A a", "B b", "C c");
        assertEquals('B', m.handleInput('\u0005', 50, 30));
        assertSame(m.firstChild.nextSibling, m.selected);
        assertEquals(5, m.handleInput('\u0005', 150, 30));
        assertSame(m.firstChild.nextSibling, m.selected);
        // While held, the highlight follows the pointer and leaves the menu with it.
        m.handlePointer(50, 50);
        assertSame(m.firstChild.nextSibling.nextSibling, m.selected);
        m.handlePointer(150, 50);
        assertNull(m.selected);
        // Icon cells: each cell is hit-tested on its own.
        MenuView bar = new MenuView();
        bar.cellSize = 48;
        SceneNode cell = new SceneNode();
        cell.setTag('0');
        cell.clipLeft = 8;
        cell.clipRight = 56;
        cell.clipTop = 264;
        cell.clipBottom = 312;
        bar.attachItem(cell);
        assertEquals('0', bar.handleInput('\u0005', 30, 300));
        assertEquals(5, bar.handleInput('\u0005', 300, 300));
    }

    @Test
    public void leftAndRightChooseOnlyAnItemWithAColon() {
        MenuView m = list("A a: 1", "B b");
        assertEquals('A', m.handleInput('\u0001', 0, 0));
        assertEquals('A', m.handleInput('\u0002', 0, 0));
        m.handleInput('\u0004', 0, 0);
        assertEquals(1, m.handleInput('\u0001', 0, 0));
        assertEquals(2, m.handleInput('\u0002', 0, 0));
    }

    @Test
    public void aGridOfOneOrThreeIconsLeavesTheLastRightCellEmpty() {
        MenuView bar = new MenuView();
        bar.cellSize = 48;
        bar.createIcon('0', 0);
        bar.layoutItems(640, 640);
        bar.createIcon('2', 0);
        bar.createIcon('8', 0);
        bar.layoutItems(640, 640);
        SceneNode first = bar.firstChild, third = first.nextSibling.nextSibling;
        assertEquals(first.getOffsetX(), third.getOffsetX());
        assertTrue(third.getOffsetY() > first.getOffsetY());
    }
}
