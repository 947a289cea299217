package app;

import java.awt.FileDialog;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import org.junit.Test;
import text.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class OpenFileTest {
    /**
     * The frame's modal file dialog, answered as its user would: the desktop's own dialog runs on a
     * thread of its own, and closing it from a test races its start (seen to hang), so this one
     * answers as soon as it is shown.
     */
    static class Answering extends FileDialog {
        String dir, file;
        int shown;

        Answering(java.awt.Frame owner) {
            super(owner, Strings.get(968), FileDialog.LOAD);
        }

        @SuppressWarnings("deprecation")
        public void show() {
            shown++;
            // Null directory and file are what a cancelled FileDialog reports.
            setDirectory(dir);
            setFile(file);
        }
    }

    @Test
    public void theChosenFileIsKeptAndCancelKeepsIt() throws Exception {
        Game g = Game.start();
        try {
            // Swaps the frame's private dialog for this one, so the menu item opens it.
            Field f = g.frame.getClass().getDeclaredField("fileDialog");
            f.setAccessible(true);
            Answering d = new Answering(g.frame);
            f.set(g.frame, d);
            MenuItem item = g.frame.getMenuBar().getMenu(0).getItem(0);
            assertEquals(Strings.get(968), item.getLabel());
            // With the trailing slash, the kept path is simply dir + file.
            d.dir = g.saveDir.getPath() + "/";
            d.file = "table.txt";
            item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
            assertEquals(d.dir + "table.txt", g.pool.statusText);
            d.dir = d.file = null; // cancelled
            item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
            // A cancel keeps the path chosen before.
            assertEquals(g.saveDir.getPath() + "/table.txt", g.pool.statusText);
            // The frame reuses one dialog rather than making a new one each time; both opens went
            // through it.
            assertSame(d, f.get(g.frame));
            assertEquals(2, d.shown);
        } finally {
            g.close();
        }
    }
}
