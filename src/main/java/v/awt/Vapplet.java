/*
 * Bridges a RenderBuffer game to AWT, either as an applet or, when hostName is null, as a
 * standalone component. Input events become pressKey and releaseKey calls and pointer or drag
 * fields, and frames flow from game.pixelBuffer through a MemoryImageSource. start launches a
 * thread that runs game.onInit. Each showArea call pushes the changed pixels, asks for a repaint
 * and waits on this object's monitor until paint or stop notifies it. File load and store work
 * only without a host.
 */
package v.awt;

import text.Strings;

import app.raster.RenderBuffer;
import app.raster.ResourceSource;

import app.Pool;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Vapplet extends Applet implements ResourceSource, Runnable {
    int lastWidth, lastHeight;
    RenderBuffer game;
    /**
     * Cleared by run once the game returns; start polls it before launching a new thread.
     */
    volatile boolean running;
    Dimension preferredDimension;
    Image offscreenImage;
    MemoryImageSource pixelSource;
    /**
     * Clips are cached by name so each one is loaded only once.
     */
    Hashtable audioClips = new Hashtable();
    /**
     * Set only in init; null marks a standalone run.
     */
    String hostName;
    int lastMouseX, lastMouseY;

    public final void setActive(boolean active) {
    }

    /**
     * Any exception, such as a missing resource, makes the result false.
     */
    public final boolean playClip(String name, boolean loop) {
        try {
            AudioClip audioClip = (AudioClip) audioClips.get(name);
            if (audioClip == null) {
                audioClip = Applet.newAudioClip(
                        getClass().getResource(Strings.get(426) + name + Strings.get(428)));
                audioClips.put(name, audioClip);
            }
            if (audioClip != null) {
                audioClip.play();
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Under a host the page keeps running; only a standalone run ends the process.
     */
    public final void quit() {
        stop();
        if (hostName == null)
            System.exit(0);
    }

    public final boolean decodeJpeg(byte[] data, int offset, int length, int width,
                                    int height, int[] pixels, int pixelOffset) {
        // The byte range is decoded by the toolkit; the grabber writes width*height pixels into
        // pixels starting at pixelOffset, with a row stride of width.
        Image image = Toolkit.getDefaultToolkit().createImage(data, offset, length);
        PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, pixelOffset, width);
        try {
            // Polls in 20 ms slices until every pixel is grabbed or the image fails; an interrupt
            // ends the wait early.
            do {
            } while (!pg.grabPixels(20) && (pg.getStatus() & ImageObserver.ABORT) == 0);
        } catch (InterruptedException ignored) {
        }
        // flush releases the decoded image once its pixels have been copied.
        image.flush();
        return true;
    }

    public final String getSiteName() {
        // indexOf is a substring test, so any host name contained in that list string matches.
        return (hostName != null
                && Strings.get(920).indexOf(hostName) != -1)
                ? Strings.get(782)
                : Strings.get(938);
    }

    public final boolean handleEvent(Event e) {
        if (game == null)
            return false;
        char button, keyCode = 0;
        switch (e.id) {
            // MOUSE_DOWN falls through to MOUSE_UP: a press first stores the drag origin and
            // zeroes the drag totals, then both cases share the pointer and button-code handling.
            case Event.MOUSE_DOWN:
                lastMouseX = e.x;
                lastMouseY = e.y;
                game.dragX = 0;
                game.dragY = 0;
            case Event.MOUSE_UP:
                game.pointerX = e.x;
                game.pointerY = e.y;
                // The meta modifier marks the right button in AWT and gives code 6, the same code
                // ESCAPE maps to; other buttons give 5.
                button = e.metaDown()
                        ? (char) 6
                        : (char) 5;
                if (e.id == Event.MOUSE_DOWN)
                    game.pressKey(button);
                else
                    game.releaseKey(button);
                return false;
            case Event.KEY_PRESS:
            case Event.KEY_RELEASE:
            case Event.KEY_ACTION:
            case Event.KEY_ACTION_RELEASE:
                char keyPressed = (char) e.key;
                // Maps enter, escape and the four arrow action keys to game key codes; arrow keys
                // also zero pointerX.
                switch (keyPressed) {
                    case Event.ENTER:
                        keyCode = 10;
                        break;
                    case Event.ESCAPE:
                        keyCode = 6;
                        break;
                    case Event.UP:
                        keyCode = 3;
                        game.pointerX = 0;
                        break;
                    case Event.DOWN:
                        keyCode = 4;
                        game.pointerX = 0;
                        break;
                    case Event.LEFT:
                        keyCode = 1;
                        game.pointerX = 0;
                        break;
                    case Event.RIGHT:
                        keyCode = 2;
                        game.pointerX = 0;
                        break;
                    default:
                        // Other keys pass through as their character, so 'a' becomes
                        // pressKey('a').
                        keyCode = keyPressed;
                }
                break;
            case Event.MOUSE_DRAG:
                game.pointerX = e.x;
                game.pointerY = e.y;
                // Drag distance builds up in the drag fields, which a press resets to zero.
                game.dragX += e.x - lastMouseX;
                game.dragY += e.y - lastMouseY;
                lastMouseX = e.x;
                lastMouseY = e.y;
                return false;
            case Event.ACTION_EVENT:
                // Button or menu actions send the first character of their label as one complete
                // press and release.
                keyCode = ((String) e.arg).charAt(0);
                game.pressKey(keyCode);
                game.releaseKey(keyCode);
                return false;
            default:
                return false;
        }
        // Only KEY_PRESS and KEY_ACTION press; the two release events release. Every path returns
        // false, so events keep propagating.
        if (e.id == Event.KEY_PRESS || e.id == Event.KEY_ACTION)
            game.pressKey(keyCode);
        else
            game.releaseKey(keyCode);
        return false;
    }

    public final void init() {
        hostName = getCodeBase().getHost();
        Rectangle bounds = getBounds();
        attachGame(new Pool(), bounds.width, bounds.height);
    }

    public final void attachGame(RenderBuffer g, int width, int height) {
        game = g;
        game.setOutput(this);
        resizeGame(width, height);
    }

    // blocks for good when loaded from a host that is not listed
    public final boolean isReady() {
        // Standalone runs, where hostName is null, pass straight through.
        if (hostName != null)
            while (hostName == null || Strings.get(920).indexOf(hostName) == -1)
                ;
        return true;
    }

    public final InputStream openStream(String name) {
        return getClass().getResourceAsStream(name);
    }

    /**
     * The image source is rebuilt only when the game size changes; notify wakes the render thread
     * waiting in showArea.
     */
    public final synchronized void paint(Graphics g) {
        if (game != null) {
            int width = game.getWidth(),
                    height = game.getHeight();
            if (width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;
                // The masks read each int as 0xRRGGBB, so pixelBuffer must hold width*height
                // entries in that layout.
                DirectColorModel cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
                pixelSource = new MemoryImageSource(width, height, cm,
                        game.pixelBuffer, 0, width);
                // Animated mode lets newPixels in showArea push updates into the existing image.
                pixelSource.setAnimated(true);
                offscreenImage = createImage(pixelSource);
            }
        }
        g.drawImage(offscreenImage, 0, 0, null);
        // Releases a render thread waiting in showArea.
        notify();
    }

    public final boolean loadInto(String resourceName, byte[] data) {
        if (hostName != null)
            return false;
        try {
            // The path is a system-property directory, then the resource name and a fixed suffix.
            FileInputStream fis = new FileInputStream(
                    System.getProperty(Strings.get(11)) + File.separator + resourceName + Strings.get(21));
            int offset = 0, toRead = data.length, read;
            // read may return fewer bytes than asked for, so the loop continues; success needs the
            // buffer filled exactly, so a shorter file gives false.
            while (toRead > 0 && (read = fis.read(data, offset, toRead)) > 0) {
                offset += read;
                toRead -= read;
            }
            fis.close();
            return toRead == 0;
        } catch (IOException e) {
            return false;
        }
    }

    public final boolean store(String resourceName, byte[] data) {
        if (hostName != null)
            return false;
        try {
            FileOutputStream f = new FileOutputStream(
                    System.getProperty(Strings.get(11)) + File.separator + resourceName + Strings.get(21));
            try {
                f.write(data);
            } finally {
                // finally closes the file even when write fails.
                f.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public final Dimension preferredSize() {
        return preferredDimension;
    }

    public final synchronized void showArea(int x, int y, int right, int bottom) {
        // right and bottom are exclusive: x of 10 with right of 50 gives a width of 40.
        int width = right - x,
                height = bottom - y;
        if (pixelSource != null)
            pixelSource.newPixels(x, y, width, height);
        repaint(x, y, width, height);
        try {
            // wait gives up the monitor so the synchronized paint can run; it returns on the
            // notify from paint or from stop.
            wait();
        } catch (InterruptedException ignored) {
        }
    }

    private final void resizeGame(int width, int height) {
        game.setSize(width, height);
        preferredDimension = new Dimension(width, height);
    }

    public final void run() {
        // When onInit returns, hidden is reset for a later start, running is cleared so
        // waitUntilStopped can finish, and quit ends a standalone run.
        game.onInit();
        game.hidden = false;
        running = false;
        quit();
    }

    public final void setSize(int width, int height) {
        super.setSize(width, height);
        // Keeps the game's size and preferredSize in line with the component.
        resizeGame(width, height);
    }

    public final void start() {
        waitUntilStopped();
        running = true;
        new Thread(this).start();
    }

    public final synchronized void stop() {
        // Setting hidden asks the running game loop to stop; a frame waiting in showArea for a
        // paint that a hidden component never gets is woken to see it.
        if (running)
            game.hidden = true;
        notify();
    }

    private final void waitUntilStopped() {
        // Polls every 10 ms until the previous run's thread clears running.
        stop();
        while (running) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public final void sleep(int duration) {
        // Non-positive durations return at once; an interrupt ends the sleep early.
        if (duration > 0) {
            try {
                Thread.sleep(duration);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public final int currentTime() {
        // Milliseconds truncated to int wrap around, but differences between nearby readings stay
        // correct in int arithmetic.
        return (int) System.currentTimeMillis();
    }

    public final synchronized void update(Graphics g) {
        // Skips the default background clear by painting directly.
        paint(g);
    }
}
