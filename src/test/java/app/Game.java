package app;

import app.raster.MenuView;
import app.raster.RenderBuffer;
import app.raster.SceneNode;
import app.raster.TextNode;
import java.awt.Event;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import text.Strings;
import v.awt.Vapplet;

import static org.junit.Assert.assertTrue;

/**
 * The program as Vapp.main joins it (a Vapp window holding a Vapplet that hosts a Pool), with its
 * save folder in a temporary directory, fed input the way the window feeds it.
 */
public class Game {
    /**
     * Volatile: raised on the game's thread and read by close on the test thread.
     */
    static volatile int exits;

    static {
        // The game ends the process when it stops; here the exit is counted and refused, so that
        // a test can end one game and start another.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is granted, so only exits behave differently.
            public void checkPermission(Permission p) {
            }

            // Only exits called from v.awt code are counted and refused. An exit from anywhere
            // else goes through.
            public void checkExit(int status) {
                for (StackTraceElement e : new Throwable().getStackTrace())
                    if (e.getClassName().startsWith("v.awt.")) {
                        exits++;
                        throw new SecurityException("exit");
                    }
            }
        });
        // The refused exit surfaces as an uncaught SecurityException on the game thread; this
        // keeps it out of the output.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (!(e instanceof SecurityException))
                e.printStackTrace();
        });
    }

    public final Frame frame;
    public final Vapplet applet;
    public final Pool pool;
    public final File saveDir;

    Game(File saveDir) throws Exception {
        this.saveDir = saveDir;
        System.setProperty(Strings.get(11), saveDir.getPath());
        // Vapp's constructor is reached by reflection, with the Pool as its RenderBuffer.
        Constructor<?> c = Class.forName("v.awt.Vapp").getDeclaredConstructor(RenderBuffer.class, String.class);
        c.setAccessible(true);
        pool = new Pool();
        frame = (Frame) c.newInstance(pool, Strings.get(950));
        // The hosted applet comes from Vapp's "applet" field.
        Field f = frame.getClass().getDeclaredField("applet");
        f.setAccessible(true);
        applet = (Vapplet) f.get(frame);
        applet.start();
    }

    /** A new install: an empty save folder; waits for the main menu. */
    public static Game start() throws Exception {
        return start(Files.createTempDirectory("pool").toFile());
    }

    public static Game start(File saveDir) throws Exception {
        Game g = new Game(saveDir);
        g.waitFor("main menu", () -> g.menuShowing(439));
        return g;
    }

    /** Ends the game as the window's stop does and closes the window. */
    public void close() {
        // Counted before stop, so the wait ends only on the exit this stop causes.
        int before = exits;
        applet.stop();
        waitFor("game end", () -> exits > before);
        frame.dispose();
    }

    public void waitFor(String what, BooleanSupplier cond) {
        // Polls every 20 ms and fails the test after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    void post(int id, int key) {
        applet.handleEvent(new Event(applet, System.currentTimeMillis(), id, 0, 0, key, 0));
    }

    /** Presses and releases a key: a java.awt.Event key code or a typed character. */
    public void key(int key) {
        // Codes from 1000 up (Event.LEFT is 1006) go as KEY_ACTION events. Characters and Enter
        // (10) go as KEY_PRESS.
        boolean action = key >= 1000;
        post(action ? Event.KEY_ACTION : Event.KEY_PRESS, key);
        sleep(30);
        post(action ? Event.KEY_ACTION_RELEASE : Event.KEY_RELEASE, key);
        sleep(150);
    }

    public void keys(String s) {
        for (char c : s.toCharArray())
            key(c);
    }

    public void hold(int key, int ms) {
        boolean action = key >= 1000;
        post(action ? Event.KEY_ACTION : Event.KEY_PRESS, key);
        sleep(ms);
        post(action ? Event.KEY_ACTION_RELEASE : Event.KEY_RELEASE, key);
    }

    public void mouse(int id, int x, int y) {
        applet.handleEvent(new Event(applet, System.currentTimeMillis(), id, x, y, 0, 0));
    }

    public void click(int x, int y) {
        mouse(Event.MOUSE_DOWN, x, y);
        sleep(60);
        mouse(Event.MOUSE_UP, x, y);
        sleep(150);
    }

    /** The menu shown over the game (not the in-game icon bar), or null. */
    public MenuView menu() {
        for (SceneNode n = pool.firstChild; n != null; n = n.nextSibling)
            if (n instanceof MenuView && n != pool.menuView)
                return (MenuView) n;
        return null;
    }

    public boolean menuShowing(int offset) {
        MenuView m = menu();
        return m != null && texts(m).contains(shown(offset));
    }

    /** An item's label as a touch menu shows it: without its "K " key prefix. */
    public static String shown(int offset) {
        String s = Strings.get(offset);
        // "K abc" shows as "abc". A string of two characters or fewer, or with no space second, is
        // returned as it is.
        return s.length() > 2 && s.charAt(1) == ' ' ? s.substring(2) : s;
    }

    /** The texts shown in a subtree, in order. */
    public static List<String> texts(SceneNode node) {
        List<String> out = new ArrayList<>();
        collect(node, out);
        return out;
    }

    static void collect(SceneNode node, List<String> out) {
        if (node instanceof TextNode)
            out.add(node.toString());
        for (SceneNode c = node.firstChild; c != null; c = c.nextSibling)
            collect(c, out);
    }

    /** The label of the highlighted item of the shown menu. */
    public String selected() {
        TextNode t = menu().getSelectedTextItem();
        return t == null ? null : t.toString();
    }

    /** Waits until the shown menu highlights the item at this offset (relabelled items keep "K "). */
    public void waitSelected(int offset) {
        // valueOf copes with no highlighted item, and endsWith also accepts a label that kept its
        // "K " prefix.
        waitFor("highlight " + offset, () -> menu() != null && String.valueOf(selected()).endsWith(shown(offset)));
    }

    /** In play, Esc opens the icon bar (when closed) and Esc again the main menu. */
    public void menuFromPlay() {
        if (!pool.cursorActive) {
            key(Event.ESCAPE);
            waitFor("icon bar open", () -> pool.cursorActive || menu() != null);
        }
        if (menu() == null)
            key(Event.ESCAPE);
        waitFor("main menu", () -> menuShowing(439));
    }

    /** A new install with the main menu closed by Esc: the player's turn at the break. */
    public static Game play() throws Exception {
        Game g = start();
        g.key(Event.ESCAPE);
        g.waitFor("play", () -> g.menu() == null);
        sleep(300);
        return g;
    }

    /** Clicks the centre of a node's screen box. */
    public void clickOn(SceneNode n) {
        click((n.clipLeft + n.clipRight) / 2, (n.clipTop + n.clipBottom) / 2);
    }

    /** Presses at (x, y), drags by (dx, dy) in five moves a frame apart, and releases. */
    public void drag(int x, int y, int dx, int dy) {
        mouse(Event.MOUSE_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            sleep(70);
            // Intermediate points are i/5 of the way: a drag by 60 moves to +12, +24, ... +60.
            mouse(Event.MOUSE_DRAG, x + dx * i / 5, y + dy * i / 5);
        }
        sleep(150);
        mouse(Event.MOUSE_UP, x + dx, y + dy);
        sleep(150);
    }

    /**
     * A 94-byte save record: flags (word 2), scores (3), heading (4) and the balls given as slot, x, z
     * (slot 0 the cue ball, 1-15 the balls); the other balls are off the table.
     */
    public static byte[] record(int flags, int scores, int heading, int... balls) {
        byte[] d = new byte[94];
        // Every slot starts at x 3276800 >> 9 = 6400, z 0, which leaves the balls not listed off
        // the table.
        for (int slot = 0; slot < 16; slot++)
            word(d, 5 + 2 * slot, 3276800 >> 9);
        word(d, 2, flags);
        word(d, 3, scores);
        word(d, 4, heading);
        for (int i = 0; i < balls.length; i += 3) {
            // Positions are stored >> 9, so only multiples of 512 survive: 655360 becomes 1280.
            word(d, 5 + 2 * balls[i], balls[i + 1] >> 9);
            word(d, 6 + 2 * balls[i], balls[i + 2] >> 9);
        }
        return d;
    }

    public static void word(byte[] record, int index, int value) {
        // Little-endian: 0x1234 is stored as 0x34 then 0x12. Only the low 16 bits are kept.
        record[2 * index] = (byte) value;
        record[2 * index + 1] = (byte) (value >> 8);
    }

    /** The save file in a save folder. */
    public static File saveFile(File dir) {
        return new File(dir, Strings.get(1) + Strings.get(21));
    }

    /** Starts with the record in the save folder (main menu shown). */
    public static Game saved(byte[] record) throws Exception {
        File dir = Files.createTempDirectory("pool").toFile();
        // Written before start, so the game finds the record when it launches.
        Files.write(saveFile(dir).toPath(), record);
        return start(dir);
    }

    /** The heading (a turn is 32768) that aims along dx, dz. */
    public static int heading(int dx, int dz) {
        // heading(1, 0) is 8192, a quarter turn. The mask maps negative angles into 16384..32767.
        return (int) Math.round(Math.atan2(dx, dz) / (2 * Math.PI) * 32768) & 0x7fff;
    }

    public static int word(byte[] record, int index) {
        // Read as a signed 16-bit value: bytes 0xff, 0xff give -1, matching the signed positions
        // stored >> 9.
        return (short) ((record[2 * index] & 0xff) | record[2 * index + 1] << 8);
    }
}
