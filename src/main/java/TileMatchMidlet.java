/*
 * Holds the state the game shares with TileMatchCanvas: the text table, four option flags, a
 * five-entry high score table, and the main form and its command. startApp shows a loading form,
 * builds the canvas, loads the stored scores and options, and then hands control to the canvas in
 * state 7. Jar resources are read through readResource and readFileBytes. Scores and settings
 * persist as one UTF-8 string in record 1 of a named record store, through readStorage and
 * writeStorage. submitScore keeps the table sorted best first and saves it after each entry, and
 * destroyApp has the canvas save its options before ending.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TileMatchMidlet extends MIDlet {
    /**
     * Texts by index; the canvas compares menu labels by identity, so each label is its own
     * literal.
     */
    public String[] strings = {
        "Player", "Continue", "High scores", "Help", "Sound", "Music", "Vibration", "Graphics", null, null,
        "Exit", "About", null, "Cancel", "Demo", null, null, null, null, null,
        "Options", "Select", null, null, null, null, null, null, "Play", null,
        null, null, "OK", null, "New game", "Start a new game? The current board is lost.", "Tile Match", null, null,
        "Drop the falling columns of three tiles. Three or more of one colour in a row, a column or a diagonal clear and score; "
            + "tiles above then fall and may clear again for a chain bonus. The star tile matches any colour.\n"
            + "4/6 or left/right: move\n2 or up: cycle colours\n5 or select: turn flat/upright\n8 or down: drop faster\n"
            + "Right soft key: pause.\nEvery 8 pieces the level rises. The game ends when the tiles reach the top.",
        "Main menu"};
    /**
     * Option flags shared with the canvas; startApp has the canvas load them, and destroyApp has
     * it save them.
     */
    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean vibrationEnabled;
    public boolean graphicsEnabled;
    /**
     * Number of filled entries in scoreNames and scoreValues, from 0 to 5; entries 0 to
     * scoreCount-1 stay sorted best first.
     */
    public int scoreCount;
    public String[] scoreNames = new String[5];
    public int[] scoreValues = new int[5];
    public Form mainScreen;
    public Command centerCommand;
    public TileMatchCanvas canvas;
    private static final Random randomSource = new Random();

    /**
     * The packed resource id is the jar resource "/_" + uppercase hex id, with no extension.
     */
    public static byte[] readResource(int id) {
        // For example, id 162 is hex "a2", upper-cased to give the path "/_A2".
        return readFileBytes(new StringBuffer().append("/_").append(Integer.toHexString(id).toUpperCase()).toString());
    }

    public static byte[] readFileBytes(String path) {
        InputStream in = TileMatchMidlet.class.getResourceAsStream(path);
        // A resource missing from the jar gives null, the same result as a failed read.
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            // Reads 512-byte chunks until read returns -1 at end of stream; a read of 0 also ends
            // the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static int random(int n) {
        return randomSource.nextInt(n);
    }

    public String readStorage(String name) {
        try {
            // Passing false makes a missing store throw, which the outer catch turns into null; an
            // empty store also gives null, and only record 1 is ever read.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                if (store.getNumRecords() == 0) {
                    return null;
                }
                return new String(store.getRecord(1), "UTF-8");
            } finally {
                // Runs on both return paths, so the store is closed whether or not it held a
                // record.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void writeStorage(String name, String value, boolean create) {
        try {
            // With create false, a missing store throws and the write is silently dropped; any
            // other failure is swallowed the same way.
            RecordStore store = RecordStore.openRecordStore(name, create);
            byte[] data = value.getBytes("UTF-8");
            // An empty store gets its first record added; otherwise record 1, the one readStorage
            // reads, is overwritten in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Packed sounds are MIDI, index 0 of soundMimeTypes.
     */
    public int mediaTypeBase() {
        return 3;
    }

    /**
     * The final score enters the table when it is above 0 and the table has room or it beats the
     * lowest entry. Returns the state to show next: 3 (the table) or 8 (the menu).
     */
    public int submitScore(int score) {
        // A score of 0 or less never enters. A full table rejects any score not strictly above the
        // last entry, so with a lowest entry of 20, a score of 20 returns 8.
        if (score <= 0 || (scoreCount == scoreValues.length && score <= scoreValues[scoreCount - 1])) {
            return 8;
        }
        // Starts at the first free slot, or at the last slot when the table is full, whose entry
        // is then overwritten. For example, full 70,60,50,20,10 with 30: rank 4 takes 20, then 50
        // is not below 30, so 30 lands at rank 3.
        int rank = Math.min(scoreCount, scoreValues.length - 1);
        // The strict comparison leaves an equal older score above the new one.
        while (rank > 0 && scoreValues[rank - 1] < score) {
            scoreNames[rank] = scoreNames[rank - 1];
            scoreValues[rank] = scoreValues[rank - 1];
            rank--;
        }
        // Every entry is named with strings[0], "Player".
        scoreNames[rank] = strings[0];
        scoreValues[rank] = score;
        scoreCount = Math.min(scoreCount + 1, scoreValues.length);
        saveScores();
        return 3;
    }

    /**
     * Stored as one "name\nscore\n" pair per entry, best first.
     */
    void saveScores() {
        // For example, entries Player 30 and Player 20 are stored as "Player\n30\nPlayer\n20\n".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < scoreCount; i++) {
            buffer.append(scoreNames[i]).append('\n').append(scoreValues[i]).append('\n');
        }
        writeStorage("scores", buffer.toString(), true);
    }

    void loadScores() {
        String stored = readStorage("scores");
        // Zeroed first, so a missing or empty store leaves an empty table.
        scoreCount = 0;
        int start = 0;
        while (stored != null && scoreCount < scoreValues.length) {
            int nameEnd = stored.indexOf('\n', start);
            int valueEnd = nameEnd < 0 ? -1 : stored.indexOf('\n', nameEnd + 1);
            // A pair without its closing newline ends parsing, and the trailing part is ignored.
            if (valueEnd < 0) {
                break;
            }
            scoreNames[scoreCount] = stored.substring(start, nameEnd);
            scoreValues[scoreCount] = Integer.parseInt(stored.substring(nameEnd + 1, valueEnd));
            scoreCount++;
            start = valueEnd + 1;
        }
    }

    /**
     * The first call builds the game behind the loading screen; later calls, after pauseApp,
     * leave the resume to the canvas's showNotify.
     */
    public void startApp() {
        // A canvas already exists on every call after a successful first one.
        if (canvas != null) {
            return;
        }
        mainScreen = new Form(strings[36]);
        mainScreen.append("Loading...");
        centerCommand = new Command(strings[21], Command.SCREEN, 0);
        mainScreen.addCommand(centerCommand);
        Display.getDisplay(this).setCurrent(mainScreen);
        // If construction throws, canvas stays null and the error text shows on the loading form,
        // so a later startApp call tries to build the canvas again.
        try {
            canvas = new TileMatchCanvas(this);
        } catch (IOException e) {
            mainScreen.append(e.toString());
            return;
        }
        // Scores and options are loaded before state 7, which the tests see as the splash screen.
        loadScores();
        canvas.loadOptions();
        canvas.changeState(7);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // canvas is null when the first startApp failed to build it; nothing is saved then.
        if (canvas != null) {
            canvas.saveOptions();
        }
        notifyDestroyed();
    }
}
