import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts TileMatchMidlet in MicroEmulator, headless, on the Siemens device, as the phone does,
 * and gives the tests the phone's entry points. Record stores live in memory for the whole run,
 * so a restart reads back what the last MIDlet stored.
 */
final class Phone {
    static final int LEFT = -61;
    static final int RIGHT = -62;
    static final int DOWN = -60;
    static final int SELECT = -26;
    static final int RIGHT_SOFT = -4;

    static TileMatchMidlet midlet;
    static TileMatchCanvas canvas;

    /** Starts a fresh MIDlet, destroying the one before, and returns once startApp is done. */
    static TileMatchMidlet start() {
        if (canvas != null) {
            canvas.stopThreads();
        }
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--device", "siemens/device.xml", "TileMatchMidlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (TileMatchMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        return midlet;
    }

    /** Starts a fresh MIDlet and leaves the splash with a key once the assets are loaded. */
    static TileMatchMidlet startToMenu() {
        start();
        await("splash loaded", () -> canvas.splashDone);
        canvas.keyPressed(SELECT);
        canvas.keyReleased(SELECT);
        await("main menu", () -> current() == canvas.mainMenu);
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for the condition, then for the show and hide events the phone has queued so far. */
    static void await(String what, BooleanSupplier condition) {
        waitUntil(what, condition);
        AtomicBoolean drained = new AtomicBoolean();
        Display.getDisplay(midlet).callSerially(() -> drained.set(true));
        waitUntil("queued display events", drained::get);
    }

    private static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static String[] labels(List list) {
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getString(i);
        }
        return labels;
    }

    /** Picks the menu entry with this label, as the phone does on select. */
    static void choose(String label) {
        await("main menu", () -> current() == canvas.mainMenu);
        List menu = canvas.mainMenu;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                menu.setSelectedIndex(i, true);
                canvas.commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        fail("no menu entry " + label);
    }

    static void play() {
        choose(midlet.strings[canvas.initialized ? 1 : 28]);
        await("the board", () -> canvas.gameState == 2 && current() == canvas);
    }

    static void pressAndRelease(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }
}
