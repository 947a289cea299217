/*
 * Standalone window that hosts a Vapplet running a Pool game, with a single menu whose two items
 * pick a file or quit. handleEvent turns the quit item into a window-destroy event, and any window
 * destroy disposes the frame and exits the process.
 */
package v.awt;

import text.Strings;

import app.raster.RenderBuffer;

import app.Pool;

import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;

class Vapp extends Frame {
    static final boolean DEBUG = false;
    static final boolean VERBOSE = false;
    Vapplet applet;
    FileDialog fileDialog;

    /**
     * For the quit item, rewriting e.id to WINDOW_DESTROY lets the second switch handle it the
     * same way as closing the window.
     */
    public final boolean handleEvent(Event e) {
        switch (e.id) {
            case Event.ACTION_EVENT:
                String arg = (String) e.arg;
                if (arg.equals(Strings.get(504)))
                    e.id = Event.WINDOW_DESTROY;
                else if (arg.equals(Strings.get(968))) {
                    // The load dialog is created once and reused; show blocks until a file is
                    // picked or the dialog is cancelled.
                    if (fileDialog == null)
                        fileDialog = new FileDialog(this, Strings.get(968), FileDialog.LOAD);
                    fileDialog.show();
                    arg = fileDialog.getFile();
                    // A cancelled or empty choice leaves statusText untouched; the cast needs
                    // applet.game to be a Pool.
                    if (arg != null && arg.length() != 0)
                        ((Pool) applet.game).statusText =
                                fileDialog.getDirectory() + arg;
                }
                break;
        }
        switch (e.id) {
            case Event.WINDOW_DESTROY:
                dispose();
                System.exit(0);
                break;
        }
        return super.handleEvent(e);
    }

    Vapp(RenderBuffer game, String title) {
        setResizable(false);
        setTitle(title);
        // The two commands that handleEvent answers.
        Menu menu = new Menu(title);
        menu.add(new MenuItem(Strings.get(968)));
        menu.add(new MenuItem(Strings.get(504)));
        MenuBar menuBar = new MenuBar();
        menuBar.add(menu);
        setMenuBar(menuBar);
        applet = new Vapplet();
        // 640 by 640 sets the applet's preferred size, which pack then uses to size the frame.
        applet.attachGame(game, 640, 640);
        add(applet);
        pack();
        show();
        // Focus goes to the applet so that its handleEvent receives key events.
        applet.requestFocus();
    }

    public final void layout() {
        super.layout();
    }

    public static final void main(String a[]) {
        // init is never called on this path, so hostName stays null, which Vapplet treats as
        // running without a host.
        new Vapp(new Pool(), Strings.get(950)).applet.start();
    }
}
