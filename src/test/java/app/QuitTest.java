/*
 * Runs the program in a fresh JVM once per way of quitting and checks that each way ends it with
 * status 0, with the 94-byte save written only for the two key ways. The child builds the window
 * through the private Vapp constructor by reflection, waits for a menu and sends its way. If it is
 * still alive after sleeping, it exits with 3.
 */
package app;

import app.raster.MenuView;
import app.raster.RenderBuffer;
import app.raster.SceneNode;
import java.awt.Event;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import text.Strings;
import v.awt.Vapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Quitting ends the process, so each way is tried in a child JVM (the program as Vapp.main joins
 * it, without the Game harness's exit guard), which must end by itself.
 */
public class QuitTest {
    @Test
    public void eAndBackspaceTwiceSaveThenEndTheWindowCloseAnd504EndAtOnce() throws Exception {
        // E and two Backspaces save before ending, while the window close and the 504 menu item
        // end without a save.
        for (String way : new String[] {"E", "\b\b", "close", "504"}) {
            File dir = Files.createTempDirectory("pool").toFile();
            // The save directory is passed to the child as a system property, so each run writes
            // into its own temp dir.
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "-D" + Strings.get(11) + "=" + dir,
                    Child.class.getName(), way).inheritIO().start();
            // destroy is reached only when the child is still running after 60 seconds.
            assertTrue(way + " did not end the process", p.waitFor(60, TimeUnit.SECONDS) || !destroy(p));
            assertEquals(0, p.exitValue());
            File save = Game.saveFile(dir);
            // The two key ways are the only ones shorter than 3 characters.
            boolean saves = way.length() < 3;
            assertEquals(way, saves, save.exists());
            if (saves)
                assertEquals(94, save.length());
        }
    }

    static boolean destroy(Process p) {
        p.destroyForcibly();
        return false;
    }

    public static class Child {
        public static void main(String[] a) throws Exception {
            Constructor<?> c = Class.forName("v.awt.Vapp").getDeclaredConstructor(RenderBuffer.class, String.class);
            c.setAccessible(true);
            Pool pool = new Pool();
            Frame frame = (Frame) c.newInstance(pool, Strings.get(950));
            Field f = frame.getClass().getDeclaredField("applet");
            f.setAccessible(true);
            Vapplet applet = (Vapplet) f.get(frame);
            applet.start();
            // No input is sent until the first menu is up.
            while (!menuShown(pool))
                Thread.sleep(50);
            if (a[0].equals("close")) {
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            } else if (a[0].equals("504")) {
                // This is the second item of the first menu in the bar.
                java.awt.MenuItem item = frame.getMenuBar().getMenu(0).getItem(1);
                item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
            } else {
                for (char k : a[0].toCharArray()) {
                    applet.handleEvent(new Event(applet, 0, Event.KEY_PRESS, 0, 0, k, 0));
                    applet.handleEvent(new Event(applet, 0, Event.KEY_RELEASE, 0, 0, k, 0));
                    // The first Backspace only moves the highlight to E, so the second one quits
                    // from there.
                    Thread.sleep(300);
                }
            }
            Thread.sleep(30000);
            // This is reached only if the way did not end the process within 30 s, and status 3
            // then fails the parent's exitValue check.
            System.exit(3);
        }

        static boolean menuShown(Pool pool) {
            for (SceneNode n = pool.firstChild; n != null; n = n.nextSibling)
                if (n instanceof MenuView && n != pool.menuView)
                    return true;
            return false;
        }
    }
}
