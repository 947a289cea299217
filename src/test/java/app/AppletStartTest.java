package app;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import org.junit.Test;
import text.Strings;
import v.awt.Vapplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The applet start a browser makes, from a host the site list (Strings 920) does not hold. */
public class AppletStartTest {
    @Test
    public void onAnUnlistedHostTheGameWaitsInIsReadyAndUsesNoLocalFiles() throws Exception {
        File dir = Files.createTempDirectory("pool").toFile();
        // The save folder is an empty temporary directory, so any file the game stored would show
        // in the final count.
        System.setProperty(Strings.get(11), dir.getPath());
        // Nothing is contacted: init reads only the code base's host name.
        URL base = new URL("http://example.invalid/");
        Vapplet applet = new Vapplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        // The page shows the applet at its size before the browser calls init.
        Frame page = new Frame();
        page.setLayout(null);
        page.add(applet);
        applet.setBounds(0, 0, 640, 640);
        page.setSize(700, 700);
        page.setVisible(true);
        applet.init();
        applet.start();
        // The game thread reaches the site lock and stays there.
        Thread game = null;
        long end = System.currentTimeMillis() + 20000;
        // Finds the game thread by its stack: any thread inside Vapplet.isReady, polled every 50
        // ms for up to 20 s.
        while (game == null && System.currentTimeMillis() < end) {
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (inIsReady(t))
                    game = t;
            Thread.sleep(50);
        }
        assertTrue("the game thread never reached isReady", game != null);
        // A second later it must still be there, so isReady holds the thread instead of returning.
        Thread.sleep(1000);
        assertTrue(game.isAlive() && inIsReady(game));
        // Hosted, the save file is neither written nor read, and nothing else was stored.
        byte[] data = new byte[94];
        // Both calls refuse. The buffer stays untouched and the folder stays empty.
        assertFalse(applet.store(Strings.get(1), data));
        assertFalse(applet.loadInto(Strings.get(1), data));
        assertArrayEquals(new byte[94], data);
        assertEquals(0, dir.list().length);
    }

    static boolean inIsReady(Thread t) {
        for (StackTraceElement e : t.getStackTrace())
            if (e.getClassName().equals(Vapplet.class.getName()) && e.getMethodName().equals("isReady"))
                return true;
        return false;
    }
}
