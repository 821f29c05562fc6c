/*
 * Runs a falling-three-tile matching game on a fixed 176-pixel-high full-screen canvas, along with
 * its splash screen, menus, options and sound playback. A small state machine in changeState
 * switches between title (7), menus (1 and 8), play (2) and form screens. Every switch first nulls
 * the worker-thread fields, so the running loop, which compares Thread.currentThread() to its
 * field, ends. run() serves three threads: a menu thread that performs a queued state change, a
 * title thread that loads assets and animates the splash, and a game thread that calls updateGame
 * each frame and blits the result. Key events become bit masks and, during play, a pendingAction
 * that updateGame applies only when the falling piece sits on the 15-pixel grid; sounds live in
 * parallel slot arrays that prefetchSound trims by play count.
 */
import com.siemens.mp.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Acts as the game canvas, the media listener, the Runnable for all three worker threads and the
 * command listener for every form and list it creates; the final board fields are set in the
 * constructor before the init chain runs.
 */
public class TileMatchCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public TileMatchMidlet midlet;
    private Graphics gameGraphics;
    public int[] pixelBuffer;
    public int[] colorBuffer;
    public int canvasWidth;
    public int canvasHeight;
    public int viewX;
    public int viewY;
    public boolean active = true;
    /**
     * Entry i equals 1 << i. keyToMask ORs keyBits[i] for each index whose keyCodes entry equals
     * the pressed code, so a code listed at two indices, such as 42, 48 or 35, sets two bits.
     */
    private static final int[] keyBits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    protected Thread gameThread;
    private int frameDelay;
    public static boolean exitRequested;
    public static boolean restartRequested;
    public byte[] sineTable;
    Thread titleThread;
    public Image logoImage;
    public Image progressImage;
    public Image pointerImage;
    public int loadProgress;
    boolean splashDone;
    /**
     * Screen state: 7 title, 1 and 8 main menu, 2 play, 3 scores, 4 help, 5 about, 6 options;
     * nextState holds where back or cancel returns to.
     */
    int gameState = 7;
    int nextState = 7;
    boolean initialized;
    protected int backgroundColor;
    protected int progressX;
    protected int progressY;
    protected int progressWidth;
    protected int progressHeight;
    protected int foregroundColor;
    int pointerX;
    int pointerY;
    boolean blinkOn;
    /**
     * Parallel to keyBits by index; initGame overwrites entries 14 to 20, and the zero entry at
     * index 12 matches only a key code of 0.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35};
    /**
     * For the first twelve keyCodes entries, keyToMask also ORs the keyMasks value at the same
     * index; handleInput reads bits 65536, 131072, 262144, 524288 and 1048576 as play actions, and
     * some entries carry two of them, such as 327680 = 65536 + 262144.
     */
    private int[] keyMasks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
    Command continueCommand;
    Command pauseCommand;
    protected int soundOption = -1;
    protected int musicOption = -1;
    protected int vibrationOption = -1;
    protected int graphicsOption = -1;
    String[] optionNames;
    boolean[] optionValues;
    private Vector extraEntries = new Vector();
    long elapsedMs;
    long lastTimeMs;
    boolean visibleFlag;
    Displayable currentDisplayable;
    protected long keysHeld;
    protected long keysPressed;
    /**
     * State saved by hideNotify so showNotify can restart the title or game thread; gameLoop
     * resets it to -1 after acting on 2.
     */
    int pendingState;
    static final String[] soundExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] soundMimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    /**
     * The sound arrays are parallel and indexed by slot: a slot whose soundIds entry is 0 counts
     * as free, soundCount is one past the highest slot in use, and soundCapacity is the array
     * length, grown five at a time.
     */
    Player[] players;
    InputStream[] soundStreams;
    int[] soundFormats;
    short[] soundIds;
    short[] soundPlayCounts;
    boolean[] soundReleaseOnEnd;
    int soundCount;
    int soundCapacity;
    /**
     * prefetchSound keeps at most maxPlayers players PREFETCHED or STARTED, and it also evicts
     * while bytesLoaded, the summed length of loaded sound data, exceeds memoryLimit.
     */
    public int maxPlayers;
    public int activePlayers;
    public int memoryLimit;
    public int bytesLoaded;
    /**
     * When true and memory is within the limit, an evicted player is only stopped and deallocated;
     * otherwise it is closed and its slot's player set to null.
     */
    boolean deallocateOnRelease;
    String playLabel;
    String optionsLabel;
    String scoresLabel;
    String helpLabel;
    String instructionsLabel;
    String aboutLabel;
    String exitLabel;
    String continueLabel;
    public Command okCommand;
    public Command cancelCommand;
    public Command backCommand;
    public Command exitCommand;
    public Command extraCommand;
    Form instructionsForm;
    Form aboutForm;
    Form messageForm;
    List optionsList;
    public List mainMenu;
    Image[] menuIcons;
    Thread menuThread;
    int pendingTask;
    TileMatchMidlet midletRef;
    public final int levelCount;
    public final int colorPalette;
    /**
     * One mask per tile value: 0 (empty) has no bits, 1 to 5 each have their own bit, and 6, the
     * wildcard, has all bits. Three masks ANDed are nonzero only for same-colored tiles or
     * wildcards: tiles 2, 6, 2 give 2, while 2, 6, 3 give 0.
     */
    public final int[] matchMask;
    public final int screenWidth;
    public final int screenHeight;
    public final int boardColumns;
    public final int boardRows;
    public int boardX;
    public int boardY;
    public int cursorCol;
    public int cursorRow;
    /**
     * Falling piece position in pixels, 15 per cell, with pieceY counted from hidden row 0, so
     * drawing subtracts 60 for the four hidden rows; cursorCol and cursorRow are these values
     * divided by 15.
     */
    public int pieceX;
    public int pieceY;
    /**
     * Pixels still to fall: updateGame moves the piece 8 pixels per frame while this is positive,
     * and each drop tick or soft-drop step adds one 15-pixel row.
     */
    public int dropOffset;
    public int moveDir;
    /**
     * -1 none, 1 cycle colors, 2 left, 5 right, 6 soft drop, 8 rotate; set by handleInput and
     * consumed only on a grid-aligned frame.
     */
    public int pendingAction;
    public int level;
    public int score;
    /**
     * Countdowns in ms: clearTimer runs before dropRows and lockTimer before the next clearLines
     * check; while either is positive the piece does not move.
     */
    public int dropTimer;
    public int clearTimer;
    public int lockTimer;
    public int dropInterval;
    public int matchCount;
    /**
     * Up to 20 flying tiles, each {start x, start y, tile image index, sine phase, progress};
     * progress grows by 25 per frame, and matchCount says how many are live.
     */
    public int[][] matchTiles;
    public int comboCount;
    public int piecesPlaced;
    public int hintX;
    public int hintY;
    /**
     * Milliseconds since the last sparkle: below 300 it picks one of three hint images at 100 ms
     * each, and clearLines sets it to 1000 so no sparkle shows right after a clear.
     */
    public int hintTimer;
    /**
     * Compared against random(6) when the next piece is generated; spawnPiece sets it back to 0
     * after every spawn, so a chain affects only one generation.
     */
    public int wildcardChance;
    public int animFrame;
    public int flashFrame;
    public long deltaMs;
    public long lastFrameMs;
    public long nowMs;
    /**
     * boardGraphics draws into offscreenImage, which drawFrame blits during play;
     * offscreenGraphics draws into backBufferImage, which holds the static board and is rebuilt
     * only when redrawNeeded is set.
     */
    public Graphics boardGraphics;
    public Graphics offscreenGraphics;
    public Image offscreenImage;
    public Image backBufferImage;
    public Image[] tileImages;
    public Image[] hintImages;
    public Image[] tileImagesAlt;
    public Image frameImage;
    public Image gameOverImage;
    public Image[] comboImages;
    public Image backgroundImage;
    public byte[] sineLookup;
    /**
     * 14 rows by 6 columns of tile values 0 to 6. Rows 0 to 3 are hidden above the 10 visible
     * rows, and a tile left in row 3 ends the game at the next spawn.
     */
    public byte[][] board;
    public byte[] currentPiece;
    public byte[] nextPiece;
    public byte[] scratchByte;
    public byte[] scratchByteTwo;
    public boolean quitRequested;
    public boolean flashing;
    public boolean redrawNeeded;
    public boolean[][] matchFlags;
    public boolean gameOver;
    public boolean pieceRotated;
    public boolean boardRunning;
    public boolean softDropFlag;
    /**
     * Tracks whether a player is playing, from playerUpdate events; game effects start only while
     * it is false, so they do not overlap.
     */
    public boolean soundStarted;
    public boolean gameOverShown;
    public DigitFont scoreFont;
    public DigitFont animatedSprite;

    /**
     * Must run before any drawing: it switches to full screen before reading the size for the
     * viewport, and it caches the Graphics that repaintCanvas draws into.
     */
    public void attachMidlet(TileMatchMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        setViewport(0, 0, getWidth(), getHeight());
        gameGraphics = getGraphics();
    }

    /**
     * Draws one frame through drawFrame and flushes it; on any exception the frame is skipped and
     * the Graphics is fetched again for the next one.
     */
    public void repaintCanvas() {
        try {
            drawFrame(gameGraphics);
            flushGraphics();
        } catch (Exception e) {
            gameGraphics = getGraphics();
        }
    }

    public void setViewport(int viewX, int viewY, int width, int height) {
        this.viewX = viewX;
        this.viewY = viewY;
        // A size change drops both pixel buffers so they are rebuilt at the new size.
        if (width != canvasWidth || height != canvasHeight) {
            colorBuffer = null;
            pixelBuffer = null;
        }
        canvasWidth = width;
        canvasHeight = height;
    }

    /**
     * Fixed height that the layout depends on, giving for example progressY 156 and pointerY 169.
     */
    public int getHeight() {
        return 176;
    }

    public void onOptionToggled(int index, boolean value) {
    }

    /**
     * Loads the sine table from resource 5 and places the 6-pixel progress bar in the middle
     * third, 20 pixels above the bottom, with the pointer 10 by 7 pixels in from the bottom-right.
     * It then replaces some key codes and sizes the options array.
     */
    public void initGame(TileMatchMidlet midlet) throws IOException {
        attachMidlet(midlet);
        sineTable = TileMatchMidlet.readResource(5);
        progressX = getWidth() / 3;
        progressY = getHeight() - 20;
        progressWidth = getWidth() / 3;
        progressHeight = 6;
        backgroundColor = 16777215;
        foregroundColor = 0;
        pointerX = getWidth() - 10;
        pointerY = getHeight() - 7;
        // Entry 14 is the code that handleKeys' 16384 bit stands for; entry 13, matched by the
        // 8192 bit, keeps its value.
        keyCodes[14] = -4;
        keyCodes[15] = -1;
        keyCodes[16] = -61;
        keyCodes[17] = -62;
        keyCodes[18] = -59;
        keyCodes[19] = -60;
        keyCodes[20] = -26;
        allocateOptions();
    }

    /**
     * Sound always takes index 0 and each name in optionNames adds one more, so with optionNames
     * null the array holds a single value. Music, vibration and graphics stay at index -1 unless
     * assigned, so setOption does not match them.
     */
    int allocateOptions() {
        int count = 0;
        soundOption = count++;
        if (optionNames != null) {
            count += optionNames.length;
        }
        optionValues = new boolean[count];
        return count;
    }

    public boolean[] getOptions() {
        return optionValues;
    }

    /**
     * Reads the '1'/'0' string stored under cfg, defaulting to all ones, and copies only as many
     * characters as both it and optionValues hold. It then applies every value so the midlet flags
     * match; stored 1011 with two options gives true, false.
     */
    void loadOptions() {
        String stored = midlet.readStorage("cfg");
        if (stored == null) {
            stored = "1111";
        }
        for (int i = 0; i < Math.min(stored.length(), optionValues.length); i++) {
            optionValues[i] = stored.charAt(i) == '1';
        }
        applyOptions(optionValues);
    }

    /**
     * Stores one character per option, '1' for on, so loadOptions reads it back index for index.
     */
    void saveOptions() {
        String stored = "";
        for (int i = 0; i < optionValues.length; i++) {
            stored = new StringBuffer().append(stored).append(optionValues[i] ? '1' : '0').toString();
        }
        midlet.writeStorage("cfg", stored, true);
    }

    /**
     * Walks from the last index to the first, calling setOptionAndRefresh for each so that the
     * options list icons follow too.
     */
    public void applyOptions(boolean[] values) {
        for (int i = values.length - 1; i >= 0; i--) {
            setOptionAndRefresh(i, values[i]);
        }
    }

    /**
     * Sound and music exclude each other: turning one on while the other is enabled switches the
     * other off through setOptionAndRefresh, which calls back here, and turning one off stops the
     * players.
     */
    public void setOption(int index, boolean value) {
        optionValues[index] = value;
        if (index == soundOption) {
            midlet.soundEnabled = value;
            if (value && musicOption != -1 && midlet.musicEnabled) {
                setOptionAndRefresh(musicOption, false);
            }
            if (!value) {
                stopAllSounds(1);
            }
        } else if (index == musicOption) {
            midlet.musicEnabled = value;
            if (value && soundOption != -1 && midlet.soundEnabled) {
                setOptionAndRefresh(soundOption, false);
            }
            if (!value) {
                stopAllSounds(0);
            }
        } else if (index == vibrationOption) {
            midlet.vibrationEnabled = value;
        } else if (index == graphicsOption) {
            midlet.graphicsEnabled = value;
            onOptionToggled(0, value);
        }
    }

    public boolean isOptionOn(int index) {
        return optionValues[index];
    }

    /**
     * First tries a PNG named from the id in upper-case hex, so id 52 gives /_34.png. It then
     * tries the packed resource with the same id and throws IOException if neither exists.
     */
    public Image loadImage(int id) throws IOException {
        try {
            return Image.createImage(new StringBuffer().append("/_").append(Integer.toHexString(id).toUpperCase()).append(".png").toString());
        } catch (Exception e) {
            // fall back to the packed resource data
            byte[] data = TileMatchMidlet.readResource(id);
            if (data != null) {
                return Image.createImage(data, 0, data.length);
            }
            throw new IOException();
        }
    }

    /**
     * Runs on either the title thread or the game thread. On the title thread it shows the splash,
     * loads all assets once, then toggles blinkOn every 250 ms, ending when changeState replaces
     * titleThread. On the game thread it drops the splash crops and runs gameLoop.
     */
    public void runTitleLoop() {
        int ticks = 0;
        Thread current = Thread.currentThread();
        if (current == titleThread) {
            if (!splashDone) {
                loadSplashImages();
                try {
                    loadAssets();
                    splashDone = true;
                } catch (Exception e) {
                }
                if (pauseCommand != null) {
                    addCommand(pauseCommand);
                }
            }
            while (Thread.currentThread() == titleThread) {
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                }
                blinkOn = !blinkOn;
                repaintCanvas();
                ticks++;
                // Twenty 250 ms ticks, so the menu appears about five seconds after loading unless
                // a key press in handleKeys gets there first.
                if (ticks == 20) {
                    changeState(1);
                    return;
                }
            }
        } else if (current == gameThread) {
            // paintScreen is synchronized on this as well, so these images are not dropped while
            // it is drawing them.
            synchronized (this) {
                pointerImage = null;
                progressImage = null;
                System.gc();
            }
            gameLoop();
        }
    }

    public void setLoadProgress(int loadProgress) {
        this.loadProgress = loadProgress;
        repaintCanvas();
    }

    /**
     * Draws only the title state. Before loading finishes it shows a bar filled to (loadProgress -
     * 1) * progressWidth / 100, so 51% of the bar at 52. Afterwards progressImage, a crop of the
     * logo, covers the bar and paintOverlay draws the pointer.
     */
    public synchronized void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (gameState == 7) {
            if (logoImage != null) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.drawImage(logoImage, (getWidth() - logoImage.getWidth()) / 2, (getHeight() - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            if (splashDone) {
                if (progressImage != null) {
                    graphics.drawImage(progressImage, progressX, progressY, Graphics.TOP | Graphics.LEFT);
                }
                paintOverlay(graphics);
            } else if (loadProgress > 0) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(progressX, progressY, ((loadProgress - 1) * progressWidth) / 100, progressHeight);
                graphics.setColor(foregroundColor);
                graphics.drawRect(progressX, progressY, progressWidth - 1, progressHeight - 1);
            }
        }
    }

    /**
     * While blinkOn is false, or once a continue command exists, it paints pointerImage back over
     * the pointer area. Otherwise it draws five shrinking lines, 9, 7, 5, 3 and 1 pixels wide,
     * forming a downward triangle with a one-pixel foreground shadow.
     */
    public void paintOverlay(Graphics graphics) {
        if (!blinkOn || continueCommand != null) {
            if (pointerImage != null) {
                graphics.drawImage(pointerImage, pointerX, pointerY, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        // blinking arrow in the corner
        for (int i = 0; i < 5; i++) {
            graphics.setColor(foregroundColor);
            graphics.drawLine(pointerX + i + 1, pointerY + i + 1, (pointerX + 9) - i, pointerY + i + 1);
            graphics.setColor(backgroundColor);
            graphics.drawLine(pointerX + i, pointerY + i, (pointerX + 8) - i, pointerY + i);
        }
    }

    /**
     * Shows image 0 for two seconds, then makes image 2 the logo. It copies the parts of the logo
     * under the progress bar and under the 10 by 10 pointer into progressImage and pointerImage,
     * offsetting the draw by each target position so paintScreen can paint them back. Failures are
     * swallowed, leaving whichever images loaded.
     */
    public void loadSplashImages() {
        try {
            logoImage = loadImage(0);
            repaintCanvas();
            Thread.sleep(2000);
        } catch (Exception e) {
        }
        try {
            logoImage = loadImage(2);
            progressImage = Image.createImage(progressWidth, progressHeight);
            progressImage.getGraphics().drawImage(logoImage, ((getWidth() - logoImage.getWidth()) / 2) - progressX, ((getHeight() - logoImage.getHeight()) / 2) - progressY, Graphics.TOP | Graphics.LEFT);
            pointerImage = Image.createImage(10, 10);
            pointerImage.getGraphics().drawImage(logoImage, ((getWidth() - logoImage.getWidth()) / 2) - pointerX, ((getHeight() - logoImage.getHeight()) / 2) - pointerY, Graphics.TOP | Graphics.LEFT);
            repaintCanvas();
        } catch (Exception e) {
        }
    }

    /**
     * Passes the score to the midlet; gameLoop uses the returned value as the next state.
     */
    public int computeResult() {
        return midlet.submitScore(getScoreValue());
    }

    /**
     * When restarted by showNotify after the canvas was hidden during play, it goes to the menu
     * instead of resuming unless restartRequested is set. Each frame measures delta, runs
     * updateGame, clears the one-frame keysPressed bits and repaints. An exception in updateGame
     * ends the loop.
     */
    public void gameLoop() {
        lastTimeMs = System.currentTimeMillis();
        if (pendingState == 2) {
            pendingState = -1;
            if (restartRequested) {
                restartRequested = false;
            } else {
                changeState(8);
                return;
            }
        }
        while (Thread.currentThread() == gameThread) {
            long now = System.currentTimeMillis();
            long delta = now - lastTimeMs;
            lastTimeMs = now;
            elapsedMs += delta;
            // elapsedMs from 0 to 249 gives true, from 250 to 499 false, and so on.
            blinkOn = ((elapsedMs / 250) & 1) == 0;
            // Set by requestExit: the state the midlet returns replaces play, and back from there
            // leads to the menu, state 1.
            if (exitRequested) {
                changeState(computeResult());
                nextState = 1;
                return;
            }
            try {
                updateGame(delta);
            } catch (Exception e) {
                return;
            }
            keysPressed = 0L;
            repaintCanvas();
            try {
                // Sleeps for the rest of the frame but at least 5 ms, so frameDelay 50 after a 12
                // ms frame sleeps 38 ms; with frameDelay 0 it only yields.
                if (frameDelay > 0) {
                    Thread.sleep(Math.max(5L, frameDelay - (System.currentTimeMillis() - now)));
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }

    public int getGameState() {
        return gameState;
    }

    /**
     * visibleFlag records whether this canvas is current, and hideNotify checks it before saving
     * the state.
     */
    public void showScreen(Displayable screen) {
        Display display = Display.getDisplay(midlet);
        currentDisplayable = screen;
        visibleFlag = screen == this;
        if (display != null) {
            display.setCurrent(screen);
        }
    }

    /**
     * Each switch saves the old state in nextState, nulls the thread fields so running loops end,
     * and clears the keys and the exit flag before setting up the new screen. gameState is updated
     * only after the switch.
     */
    public void changeState(int state) {
        nextState = gameState;
        stopThreads();
        keysPressed = 0L;
        keysHeld = 0L;
        exitRequested = false;
        switch (state) {
            case 1:
                // Case 1 swaps the pause command for continue, then falls into case 8 to build and
                // show the main menu.
                if (pauseCommand != null) {
                    removeCommand(pauseCommand);
                    addCommand(continueCommand);
                }
            case 8:
                logoImage = null;
                buildMainMenu();
                showMainMenuScreen();
                break;
            case 2:
                // A new board is set up only when no game is in progress; otherwise play resumes.
                // Back from play then leads to the menu, state 8.
                if (!initialized) {
                    if (!isDemo()) {
                        resetBoard();
                    } else {
                        onResumeGame();
                    }
                }
                nextState = 8;
                showGameScreen();
                initialized = true;
                gameThread = new Thread(this);
                gameThread.start();
                break;
            case 3:
                showScores();
                break;
            case 4:
                showMessageScreen();
                break;
            case 5:
                showAboutScreen();
                break;
            case 6:
                showOptionsScreen();
                break;
            case 7:
                showScreen(this);
                titleThread = new Thread(this);
                titleThread.start();
                break;
        }
        gameState = state;
    }

    public void onResumeGame() {
    }

    public void onTick(long keys) {
        handleKeys(keys);
    }

    public void onEvent(long keys) {
    }

    /**
     * On the title screen any key after loading opens the menu; during play, bit 16384 or 8192
     * does the same.
     */
    public void handleKeys(long keys) {
        if (gameState == 7) {
            if (splashDone) {
                changeState(1);
            }
        } else if (gameState == 2 && ((keys & 16384) > 0 || (keys & 8192) > 0)) {
            changeState(8);
        }
    }

    /**
     * Example: keyCode 53 matches index 5 only, giving keyBits 32 plus keyMasks 1048576, which is
     * 1048608; handleInput reads that as rotate.
     */
    int keyToMask(int keyCode) {
        int result = 0;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCode == keyCodes[i]) {
                result |= keyBits[i];
            }
        }
        // keypad keys also map to the game action masks
        for (int i = 0; i < keyMasks.length; i++) {
            if (keyCode == keyCodes[i]) {
                result |= keyMasks[i];
            }
        }
        return result;
    }

    /**
     * keysPressed collects presses until gameLoop clears it after the next frame, while keysHeld
     * keeps bits until release; handleInput runs straight from the key event.
     */
    public void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        keysPressed |= mask;
        keysHeld |= mask;
        if (mask != 0) {
            handleInput(mask);
        }
    }

    /**
     * Clears only this key's bits, so other held keys stay set.
     */
    public void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        keysHeld &= ~mask;
        if (mask != 0) {
            onKeysReleased(mask);
        }
    }

    public void keyRepeated(int keyCode) {
    }

    public void resumeState() {
        changeState(nextState);
    }

    /**
     * Nulling the fields is what stops the loops, since each loop checks that the current thread
     * is still the one stored in its field.
     */
    public void stopThreads() {
        gameThread = null;
        titleThread = null;
    }

    /**
     * Restarts the thread for the state saved by hideNotify; for play, gameLoop then goes to the
     * menu unless restartRequested is set.
     */
    public void showNotify() {
        if (pendingState == 7) {
            titleThread = new Thread(this);
            titleThread.start();
            pendingState = -1;
        } else if (pendingState == 2) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Acts only when this canvas was current, so hiding while a form is shown does not overwrite
     * pendingState.
     */
    public void hideNotify() {
        if (visibleFlag) {
            stopThreads();
            pendingState = gameState;
            visibleFlag = false;
        }
    }

    /**
     * Makes gameLoop end the game on its next frame; clearing initialized makes the next play
     * start a fresh board.
     */
    public void requestExit() {
        initialized = false;
        exitRequested = true;
    }

    public void onMenuCommand(Command command, Displayable displayable) {
        if (command == continueCommand || command == pauseCommand) {
            handleKeys(16384L);
        }
    }

    /**
     * Sets up five sound slots, allows three prefetched players and allows 32000 bytes of sound
     * data before eviction starts.
     */
    public void initSound(TileMatchMidlet midlet) throws IOException {
        initGame(midlet);
        this.midlet = midlet;
        resizeSoundSlots(5);
        maxPlayers = 3;
        deallocateOnRelease = false;
        memoryLimit = 32000;
    }

    public void playSound(int channel, int soundId) {
        playSoundLoop(channel, soundId, 1, false);
    }

    public void playSoundLoop(int channel, int soundId, int loops, boolean releaseOnEnd) {
        playSoundVolume(channel, soundId, loops, releaseOnEnd, 100);
    }

    /**
     * Channel 0 needs music on, channels 1 and up need sound on, and channel -1 plays if either is
     * on. It loads or reuses the slot, rewinds to the start and counts the play, so eviction keeps
     * frequently used sounds. Any failure is ignored.
     */
    public void playSoundVolume(int channel, int soundId, int loops, boolean releaseOnEnd, int volume) {
        if (channel == 0 && !midlet.musicEnabled) {
            return;
        }
        if (channel >= 1 && !midlet.soundEnabled) {
            return;
        }
        if (!midlet.musicEnabled && !midlet.soundEnabled) {
            return;
        }
        try {
            int slot = loadSound(soundId);
            soundReleaseOnEnd[slot] = releaseOnEnd;
            players[slot].setLoopCount(loops);
            try {
                ((VolumeControl) players[slot].getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e) {
            }
            try {
                players[slot].setMediaTime(0L);
            } catch (MediaException e) {
            }
            players[slot].start();
            soundPlayCounts[slot]++;
        } catch (Exception e) {
        }
    }

    /**
     * Stops every loaded player in the slots below soundCount.
     */
    public void stopAllSounds(int channel) {
        for (int i = 0; i < soundCount; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (MediaException e) {
                }
            }
        }
    }

    public void onPlayerEvent(Player player, String event, Object data) {
        // Finds the slot holding this player; a player in no slot leaves slot equal to soundCount
        // and is ignored.
        if (event.equals(END_OF_MEDIA) || event.equals(STOPPED) || event.equals(DEVICE_UNAVAILABLE) || event.equals(CLOSED)) {
            int slot = 0;
            while (slot < soundCount && players[slot] != player) {
                slot++;
            }
            // The release flag is cleared before releasing. The "closed" event that releasePlayer's
            // close() raises then finds it false and does not release the slot again.
            if (slot < soundCount && soundReleaseOnEnd[slot]) {
                soundReleaseOnEnd[slot] = false;
                releaseSound(soundIds[slot]);
            }
        }
    }

    /**
     * Reuses the slot already holding soundId or takes a free one. Data comes from the packed
     * resource, with a format index taken from the midlet's media type, or else from a file /_<hex
     * id>.<ext> tried in soundExtensions order; id 160 first tries /_A0.mid. The matching index
     * picks the MIME type for the player.
     */
    public int loadSound(int soundId) throws MediaException, IOException {
        int slot = findSoundSlot(soundId);
        if (slot == -1) {
            slot = allocateSoundSlot();
            soundIds[slot] = (short) soundId;
            soundPlayCounts[slot] = 0;
        }
        if (soundStreams[slot] == null) {
            byte[] data = TileMatchMidlet.readResource(soundId);
            int format = 0;
            if (data == null) {
                // try every known file extension
                while (format < soundExtensions.length) {
                    data = TileMatchMidlet.readFileBytes(new StringBuffer().append("/_").append(Integer.toHexString(soundId).toUpperCase()).append(".").append(soundExtensions[format]).toString());
                    if (data != null) {
                        break;
                    }
                    format++;
                }
                if (data == null) {
                    throw new IOException();
                }
            } else {
                format = midlet.mediaTypeBase() - 3;
            }
            // A stream is counted from when its data is read until it is dropped.
            bytesLoaded += data.length;
            soundStreams[slot] = new ByteArrayInputStream(data);
            soundFormats[slot] = format;
        }
        // ByteArrayInputStream.reset returns to the start, so a reused stream plays from its first
        // byte.
        soundStreams[slot].reset();
        if (players[slot] == null) {
            players[slot] = Manager.createPlayer(soundStreams[slot], soundMimeTypes[soundFormats[slot]]);
            players[slot].addPlayerListener(this);
        }
        prefetchSound(slot);
        return slot;
    }

    /**
     * Closes the player, subtracts the stream's length from bytesLoaded and frees the slot by
     * setting its id to 0. soundCount shrinks only when the last slot is freed; gaps are refilled
     * by allocateSoundSlot.
     */
    public void releaseSound(int soundId) {
        int slot = findSoundSlot(soundId);
        if (slot != -1) {
            try {
                releasePlayer(slot, false);
                if (soundStreams[slot] != null) {
                    soundStreams[slot].reset();
                    bytesLoaded -= soundStreams[slot].available();
                }
                soundStreams[slot] = null;
                soundIds[slot] = 0;
                if (slot == soundCount - 1) {
                    soundCount--;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces all six arrays with new ones of the given capacity and copies the first soundCount
     * entries into each, so the arrays always share one length.
     */
    private void resizeSoundSlots(int capacity) {
        Player[] oldPlayers = players;
        boolean[] oldReleaseOnEnd = soundReleaseOnEnd;
        short[] oldIds = soundIds;
        short[] oldCounts = soundPlayCounts;
        InputStream[] oldStreams = soundStreams;
        int[] oldFormats = soundFormats;
        players = new Player[capacity];
        soundIds = new short[capacity];
        soundReleaseOnEnd = new boolean[capacity];
        soundPlayCounts = new short[capacity];
        soundStreams = new InputStream[capacity];
        soundFormats = new int[capacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, players, 0, soundCount);
            System.arraycopy(oldReleaseOnEnd, 0, soundReleaseOnEnd, 0, soundCount);
            System.arraycopy(oldIds, 0, soundIds, 0, soundCount);
            System.arraycopy(oldCounts, 0, soundPlayCounts, 0, soundCount);
            System.arraycopy(oldStreams, 0, soundStreams, 0, soundCount);
            System.arraycopy(oldFormats, 0, soundFormats, 0, soundCount);
        }
        soundCapacity = capacity;
    }

    private int findSoundSlot(int soundId) {
        int slot = 0;
        while (slot < soundCount && soundIds[slot] != soundId) {
            slot++;
        }
        if (slot < soundCount) {
            return slot;
        }
        return -1;
    }

    /**
     * Takes the first slot below soundCount whose id is not positive. If there is none it appends
     * a slot, growing capacity by five when full, for example from 5 to 10 when a sixth sound
     * arrives.
     */
    private int allocateSoundSlot() {
        int slot = 0;
        while (slot < soundCount && soundIds[slot] > 0) {
            slot++;
        }
        if (slot == soundCount) {
            if (soundCount == soundCapacity) {
                resizeSoundSlots(soundCapacity + 5);
            }
            soundCount++;
        }
        return slot;
    }

    /**
     * activePlayers counts the PREFETCHED and STARTED players. A player already in one of these
     * states is reused as is.
     */
    private void prefetchSound(int slot) {
        int state = players[slot].getState();
        if (state != Player.PREFETCHED && state != Player.STARTED) {
            // free the least used players until there is room
            while (activePlayers >= maxPlayers || bytesLoaded > memoryLimit) {
                int victim = -1;
                int fewest = Integer.MAX_VALUE;
                for (int other = 0; other < soundCount; other++) {
                    if (slot != other && players[other] != null) {
                        int otherState = players[other].getState();
                        // While over memory, any other loaded player qualifies, not only
                        // prefetched or started ones; the lowest play count wins, and on a tie the
                        // first one found.
                        if ((otherState == Player.PREFETCHED || otherState == Player.STARTED || bytesLoaded > memoryLimit) && soundPlayCounts[other] < fewest) {
                            victim = other;
                            fewest = soundPlayCounts[other];
                        }
                    }
                }
                // With no candidate left, the player stays unprefetched and activePlayers is
                // unchanged.
                if (victim == -1) {
                    return;
                }
                releasePlayer(victim, deallocateOnRelease);
            }
            try {
                players[slot].prefetch();
                activePlayers++;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Lowers activePlayers if the player held resources. Over memoryLimit the player is always
     * closed and its data stream dropped, subtracting the stream's length from bytesLoaded, which
     * is what lets the eviction loop in prefetchSound end.
     */
    private void releasePlayer(int slot, boolean deallocate) {
        int state = players[slot].getState();
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            activePlayers--;
        }
        if (bytesLoaded > memoryLimit) {
            deallocate = false;
        }
        if (deallocate) {
            try {
                players[slot].stop();
                players[slot].deallocate();
            } catch (Exception e) {
            }
        } else {
            players[slot].close();
            players[slot] = null;
        }
        if (bytesLoaded > memoryLimit) {
            try {
                soundStreams[slot].reset();
                bytesLoaded -= soundStreams[slot].available();
                soundStreams[slot] = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs the rest of the init chain: initSound, and through it initGame, come first, so midlet
     * is set before createCommands reads it. The labels kept here are the same String objects
     * later put in the menu, which dispatchCommand compares by identity.
     */
    public void initMenus(TileMatchMidlet midlet) throws IOException {
        initSound(midlet);
        createCommands();
        playLabel = midlet.strings[1];
        helpLabel = midlet.strings[3];
        optionsLabel = midlet.strings[20];
        scoresLabel = midlet.strings[2];
        exitLabel = midlet.strings[10];
        instructionsLabel = midlet.strings[34];
        createInstructionsForm();
        // Seven icons from ids 6 to 12, each null if missing; indices 5 and 6 serve as the off and
        // on marks in the options list.
        menuIcons = new Image[7];
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = loadImageOrNull(6 + i);
        }
        createMessageForm(midlet.strings[39]);
        aboutLabel = midlet.strings[11];
        aboutForm = new Form(midlet.strings[11]);
        aboutForm.append(new StringBuffer().append(midlet.strings[36]).append(" 2.5.5\n(2004/07/31 12:43h)").toString());
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(backCommand);
    }

    public void createInstructionsForm() {
        instructionsForm = new Form(midlet.strings[34]);
        instructionsForm.append(midlet.strings[35]);
        instructionsForm.addCommand(okCommand);
        instructionsForm.addCommand(cancelCommand);
        instructionsForm.setCommandListener(this);
    }

    /**
     * The first row is continueLabel: strings[1] once a game is running, otherwise strings[14] in
     * demo or strings[28]. Instructions appear only in demo or during a game. Extra entries show
     * if flag bit 1 is set before a game starts or bit 2 during one, so flags 3 show in both.
     */
    public void buildMainMenu() {
        boolean demo = isDemo();
        mainMenu = new List(midlet.strings[40], List.IMPLICIT);
        continueLabel = midlet.strings[initialized ? 1 : demo ? 14 : 28];
        mainMenu.append(continueLabel, menuIcons[0]);
        if (demo || initialized) {
            mainMenu.append(instructionsLabel, menuIcons[0]);
        }
        // entries come in triples: label, icon, visibility flags
        Vector entries = getExtraEntries();
        if (entries != null) {
            for (int i = 0; i < entries.size() / 3; i++) {
                int flags = ((Integer) entries.elementAt((i * 3) + 2)).intValue();
                if ((!initialized && (flags & 1) == 1) || (initialized && (flags & 2) == 2)) {
                    mainMenu.append((String) entries.elementAt(i * 3), (Image) entries.elementAt((i * 3) + 1));
                }
            }
        }
        mainMenu.append(helpLabel, menuIcons[1]);
        mainMenu.append(optionsLabel, menuIcons[2]);
        mainMenu.append(scoresLabel, menuIcons[3]);
        mainMenu.append(aboutLabel, menuIcons[1]);
        mainMenu.append(exitLabel, menuIcons[4]);
        mainMenu.setCommandListener(this);
        if (extraCommand != null) {
            mainMenu.addCommand(extraCommand);
        }
        mainMenu.addCommand(exitCommand);
    }

    /**
     * Supplies no extra entries; buildMainMenu accepts null.
     */
    public Vector getExtraEntries() {
        return null;
    }

    /**
     * Returns null instead of throwing when an image is missing; used for the optional menu icons.
     */
    Image loadImageOrNull(int id) {
        try {
            return loadImage(id);
        } catch (Exception e) {
            return null;
        }
    }

    public void createMessageForm(String text) {
        messageForm = new Form(midlet.strings[3]);
        messageForm.append(text);
        messageForm.setCommandListener(this);
        messageForm.addCommand(backCommand);
    }

    /**
     * Lists the midlet's scores one per line in the form "1. name value", numbering from 1.
     */
    public void showScores() {
        Form form = new Form(midlet.strings[2]);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < midlet.scoreCount; i++) {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(midlet.scoreNames[i]);
            buffer.append(" ");
            buffer.append(midlet.scoreValues[i]);
            buffer.append("\n");
        }
        form.append(buffer.toString());
        form.addCommand(backCommand);
        form.setCommandListener(this);
        showScreen(form);
    }

    public void showMainMenuScreen() {
        showScreen(mainMenu);
    }

    public void showGameScreen() {
        showScreen(this);
    }

    public void showMessageScreen() {
        showScreen(messageForm);
    }

    public void showAboutScreen() {
        showScreen(aboutForm);
    }

    /**
     * Rows are appended in option order, so a row index equals its option index, which
     * setOptionAndRefresh and dispatchCommand rely on; applyOptions then sets each row's icon.
     */
    public void showOptionsScreen() {
        optionsList = new List(midlet.strings[20], List.IMPLICIT);
        if (soundOption != -1) {
            optionsList.append(midlet.strings[4], null);
        }
        if (musicOption != -1) {
            optionsList.append(midlet.strings[5], null);
        }
        if (vibrationOption != -1) {
            optionsList.append(midlet.strings[6], null);
        }
        if (graphicsOption != -1) {
            optionsList.append(midlet.strings[7], null);
        }
        if (optionNames != null) {
            for (int i = 0; i < optionNames.length; i++) {
                optionsList.append(optionNames[i], null);
            }
        }
        optionsList.setCommandListener(this);
        optionsList.addCommand(backCommand);
        applyOptions(optionValues);
        showScreen(optionsList);
    }

    /**
     * Updates the row's icon only once optionsList exists, using the option index as the row
     * index.
     */
    public void setOptionAndRefresh(int index, boolean value) {
        setOption(index, value);
        if (optionsList != null) {
            String label = optionsList.getString(index);
            optionsList.set(index, label, value ? menuIcons[6] : menuIcons[5]);
        }
    }

    public void onMessage(String text) {
    }

    /**
     * Back or cancel returns to nextState on a new thread. OK on the instructions form starts a
     * fresh board and play, and OK elsewhere opens the menu. An options row toggles its value. In
     * the main menu, exit resumes a running game or destroys the midlet, other rows map to states
     * through launchTask, and unknown labels go to onMessage.
     */
    public void dispatchCommand(Command command, Displayable displayable) {
        onMenuCommand(command, displayable);
        if (command == backCommand || command == cancelCommand) {
            launchTask(nextState);
        } else if (command == okCommand) {
            if (displayable == instructionsForm) {
                resetBoard();
                launchTask(2);
            } else {
                changeState(1);
            }
        }
        if (displayable == optionsList && command == List.SELECT_COMMAND) {
            int selectedIndex = optionsList.getSelectedIndex();
            setOptionAndRefresh(selectedIndex, !isOptionOn(selectedIndex));
        } else if (displayable == mainMenu) {
            if (command == exitCommand) {
                if (initialized) {
                    launchTask(2);
                } else {
                    midlet.destroyApp(true);
                }
            } else {
                // labels are compared by identity
                String selected = mainMenu.getString(mainMenu.getSelectedIndex());
                if (selected == continueLabel) {
                    launchTask(2);
                } else if (selected == instructionsLabel) {
                    nextState = 1;
                    showScreen(instructionsForm);
                } else if (selected == helpLabel) {
                    launchTask(4);
                } else if (selected == scoresLabel) {
                    launchTask(3);
                } else if (selected == aboutLabel) {
                    launchTask(5);
                } else if (selected == optionsLabel) {
                    launchTask(6);
                } else if (selected == exitLabel) {
                    midlet.destroyApp(true);
                } else {
                    onMessage(selected);
                }
            }
        }
    }

    /**
     * The state change runs on menuThread, which run() routes to changeState with pendingTask.
     */
    void launchTask(int task) {
        pendingTask = task;
        menuThread = new Thread(this);
        menuThread.start();
    }

    /**
     * Dispatches on which thread is running; any thread other than menuThread goes to
     * runTitleLoop, which tells the title and game threads apart itself.
     */
    public void run() {
        if (Thread.currentThread() == menuThread) {
            changeState(pendingTask);
        } else {
            runTitleLoop();
        }
    }

    public void setupMidlet(TileMatchMidlet midlet) throws IOException {
        initMenus(midlet);
    }

    /**
     * Replaces the midlet's center command on its main screen with one labeled strings[21]. OK and
     * back share label strings[32] and the center key icon, and exit has an empty label.
     */
    public void createCommands() {
        midlet.mainScreen.removeCommand(midlet.centerCommand);
        midlet.centerCommand = new com.siemens.mp.lcdui.Command(midlet.strings[21], Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
        midlet.mainScreen.addCommand(midlet.centerCommand);
        okCommand = new com.siemens.mp.lcdui.Command(midlet.strings[32], Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
        cancelCommand = new Command(midlet.strings[13], Command.BACK, 0);
        backCommand = new com.siemens.mp.lcdui.Command(midlet.strings[32], Command.BACK, 0, Resource.getCenterKeyIcon(1));
        exitCommand = new Command("", Command.BACK, 0);
    }

    public void commandAction(Command command, Displayable displayable) {
        dispatchCommand(command, displayable);
    }

    public void setMidletAndInit(TileMatchMidlet midletRef) throws IOException {
        setupMidlet(midletRef);
        // midletRef is set only after the whole setup chain has run.
        this.midletRef = midletRef;
    }

    public boolean isDemo() {
        return false;
    }

    /**
     * Empties all 14 rows, then calls spawnPiece twice: the first call fills nextPiece and the
     * second moves it to currentPiece and draws a new next. lastFrameMs is set 10 ms back, so the
     * first updateGame delta is positive.
     */
    public void resetBoard() {
        soundStarted = false;
        hintTimer = 1000;
        gameOverShown = false;
        quitRequested = false;
        gameOver = false;
        pendingAction = -1;
        softDropFlag = false;
        level = 1;
        score = 0;
        piecesPlaced = 0;
        dropInterval = 1500;
        dropTimer = 1500;
        redrawNeeded = true;
        for (int row = 0; row < 14; row++) {
            for (int col = 0; col < boardColumns; col++) {
                board[row][col] = 0;
            }
        }
        spawnPiece();
        spawnPiece();
        boardRunning = true;
        lastFrameMs = System.currentTimeMillis() - 10;
        System.gc();
    }

    /**
     * Runs one frame: random hint sparkles, then one of three phases (lock wait before a match
     * check, clear wait before gravity, or moving the piece). It then builds offscreenImage from
     * the back buffer plus flying tiles, hint, piece, next-piece window, combo banner and
     * game-over image.
     */
    public void updateGame(long elapsed) {
        nowMs = System.currentTimeMillis();
        deltaMs = nowMs - lastFrameMs;
        lastFrameMs = nowMs;
        hintTimer += deltaMs;
        // After 300 ms without a sparkle, each frame where random(5) returns 0 picks a random
        // visible cell; if it holds a tile, a sparkle is placed within a few pixels of it.
        if (hintTimer > 300 && TileMatchMidlet.random(5) == 0) {
            cursorCol = TileMatchMidlet.random(boardColumns);
            cursorRow = TileMatchMidlet.random(boardRows);
            if (board[4 + cursorRow][cursorCol] != 0) {
                hintX = boardX + (cursorCol * 15) + TileMatchMidlet.random(8) - 4;
                hintY = boardY + (cursorRow * 15) + TileMatchMidlet.random(8) - 4;
                hintTimer = 0;
            }
        }
        if (!gameOver) {
            // A positive lockTimer means dropRows ran and set 500 ms. When it expires, clearLines
            // either finds matches, starting another clearTimer round, or the chain ends here.
            if (lockTimer > 0) {
                lockTimer -= deltaMs;
                if (lockTimer <= 0) {
                    if (clearLines()) {
                        redrawNeeded = true;
                    } else {
                        // The chain length sets the wildcard chance of the next piece. A two-step
                        // chain sets wildcardChance to 1, a four-step chain to 3.
                        wildcardChance = comboCount - 1;
                        comboCount = 0;
                        // every eight placed pieces advance the level
                        if (piecesPlaced == 8) {
                            // Sound 164 plays once and its slot is released when it ends.
                            if (!soundStarted) {
                                playSoundLoop(-1, 164, 1, true);
                            }
                            piecesPlaced = 0;
                            level = Math.min(level + 1, 99);
                            if (level < 18) {
                                // Below level 18 the interval is 2700 minus 32 per level minus 16
                                // times sineLookup[level * 4], so level 2 gives 2700 - 64 - 16 *
                                // sineLookup[8]; from level 18 on it stays at 130 ms.
                                dropInterval = 2700 - ((level << 5) + (sineLookup[level << 2] << 4));
                            } else {
                                dropInterval = 130;
                            }
                            redrawNeeded = true;
                        }
                    }
                }
            } else if (clearTimer > 0) {
                // clearTimer is 1 right after a landing, so gravity runs on the next frame, and
                // 1000 after a clear, so the flying tiles play first.
                clearTimer -= deltaMs;
                if (clearTimer <= 0) {
                    dropRows();
                    redrawNeeded = true;
                }
            } else {
                // Timed drops begin only once the piece has fully entered at pieceY 45; each
                // dropInterval adds one row to dropOffset.
                if (pieceY >= 45) {
                    dropTimer -= deltaMs;
                    if (dropTimer < 0) {
                        dropTimer = dropInterval;
                        dropOffset += 15;
                    }
                }
                // Only one move per frame: sideways 6 pixels, or down 8 while dropOffset remains.
                // From pieceX 30, a right move passes 36 and 42 and reaches 48, which snaps to 45
                // on the third frame.
                if (moveDir == 0) {
                    if (dropOffset > 0) {
                        dropOffset -= 8;
                        pieceY += 8;
                    }
                } else if (moveDir < 0) {
                    pieceX -= 6;
                } else if (moveDir > 0) {
                    pieceX += 6;
                }
                cursorCol = pieceX / 15;
                cursorRow = pieceY / 15;
                // pending actions only apply when the piece is aligned to the grid
                if (pieceX % 15 < 6 && pieceY % 15 < 8) {
                    if (dropOffset < 0) {
                        dropOffset = 0;
                    }
                    // Snapping, for example pieceY 46 to 45, absorbs the overshoot of the 8-pixel
                    // steps; any negative dropOffset left by that overshoot has just been set to
                    // 0.
                    pieceX -= pieceX % 15;
                    pieceY -= pieceY % 15;
                    moveDir = 0;
                    if (pendingAction == 1) {
                        // Cycles the colors upward: {a, b, c} becomes {b, c, a}.
                        byte swap = currentPiece[0];
                        currentPiece[0] = currentPiece[1];
                        currentPiece[1] = currentPiece[2];
                        currentPiece[2] = swap;
                        pendingAction = -1;
                    } else if (pendingAction == 2 && cursorCol > 0 && board[cursorRow][cursorCol - 1] == 0) {
                        if (pieceRotated || (board[cursorRow + 1][cursorCol - 1] == 0 && board[cursorRow + 2][cursorCol - 1] == 0)) {
                            moveDir = -1;
                            pendingAction = -1;
                        }
                    } else if (pendingAction == 5 && ((!pieceRotated && cursorCol < 5 && board[cursorRow][cursorCol + 1] == 0) || (pieceRotated && cursorCol < 3 && board[cursorRow][cursorCol + 3] == 0))) {
                        if (pieceRotated || (board[cursorRow + 1][cursorCol + 1] == 0 && board[cursorRow + 2][cursorCol + 1] == 0)) {
                            moveDir = 1;
                            pendingAction = -1;
                        }
                    } else if (pendingAction == 6) {
                        // Soft drop adds a row on each aligned frame and stays pending while the
                        // key is held, until onKeysReleased clears softDropFlag.
                        dropOffset += 15;
                        if (!softDropFlag) {
                            pendingAction = -1;
                        }
                    } else if (pendingAction == 8) {
                        // Rotation pivots on the middle tile: vertical at column c, rows r to r +
                        // 2, becomes horizontal on row r + 1, columns c - 1 to c + 1, which needs
                        // c from 1 to 4 and that row free. The reverse needs the column c + 1
                        // cells above, at and below free; a blocked rotation is dropped.
                        if (!pieceRotated && cursorCol > 0 && cursorCol < 5 && board[cursorRow + 1][cursorCol - 1] == 0 && board[cursorRow + 1][cursorCol] == 0 && board[cursorRow + 1][cursorCol + 1] == 0) {
                            pieceX -= 15;
                            pieceY += 15;
                            pieceRotated = true;
                            cursorCol = pieceX / 15;
                            cursorRow = pieceY / 15;
                        } else if (pieceRotated && cursorRow < 13 && board[cursorRow - 1][cursorCol + 1] == 0 && board[cursorRow][cursorCol + 1] == 0 && board[cursorRow + 1][cursorCol + 1] == 0) {
                            pieceX += 15;
                            pieceY -= 15;
                            pieceRotated = false;
                            cursorCol = pieceX / 15;
                            cursorRow = pieceY / 15;
                        }
                        pendingAction = -1;
                    }
                }
                // A vertical piece lands at cursorRow 11, filling rows 11 to 13, or on a tile
                // below its bottom; a horizontal one lands at row 13 or on any tile under its
                // three cells. The tiles are written in, clearTimer 1 starts gravity and matching,
                // and spawnPiece brings in the next piece at once.
                if ((!pieceRotated && (cursorRow == 11 || board[cursorRow + 3][cursorCol] != 0)) || (pieceRotated && (cursorRow == 13 || board[cursorRow + 1][cursorCol] != 0 || board[cursorRow + 1][cursorCol + 1] != 0 || board[cursorRow + 1][cursorCol + 2] != 0))) {
                    if (!pieceRotated) {
                        for (int k = 0; k < 3; k++) {
                            board[cursorRow + k][cursorCol] = currentPiece[k];
                        }
                    } else {
                        for (int k = 0; k < 3; k++) {
                            board[cursorRow][cursorCol + k] = currentPiece[k];
                        }
                    }
                    piecesPlaced++;
                    clearTimer = 1;
                    if (!flashing) {
                        flashing = true;
                    }
                    spawnPiece();
                    redrawNeeded = true;
                }
            }
        } else if (!gameOverShown) {
            // On game over, sound 163 plays once and the landing flash stops; a key release then
            // sets quitRequested.
            if (!soundStarted) {
                playSoundLoop(-1, 163, 1, true);
            }
            gameOverShown = true;
            flashing = false;
        }
        // The landing flash lasts three frames.
        if (flashing) {
            flashFrame++;
        }
        if (flashFrame == 3) {
            flashing = false;
            flashFrame = 0;
        }
        // The back buffer holds board, level and score and is rebuilt only when something changed;
        // every frame starts by copying it into offscreenImage.
        if (redrawNeeded) {
            drawBoard(offscreenGraphics);
            redrawNeeded = false;
        }
        boardGraphics.setClip(0, 0, getWidth(), getHeight());
        boardGraphics.drawImage(backBufferImage, 0, 0, 0);
        // cleared tiles fly towards the score display
        for (int i = 0; i < matchCount; i++) {
            // Each tile eases from its start toward (95, 122) by progress / 256, so x 40 at
            // progress 128 gives 40 + 55 * 128 / 256 = 67. A wobble of size spread is added from
            // the table at the phase and at the phase plus 64; at 25 per frame progress passes 256
            // after about ten frames.
            int spread = 10 + ((sineLookup[matchTiles[i][4] & 255] * 20) >> 8);
            drawSprite(boardGraphics, tileImagesAlt[matchTiles[i][2]], matchTiles[i][0] + (((95 - matchTiles[i][0]) * matchTiles[i][4]) >> 8) + ((sineLookup[matchTiles[i][3] & 255] * spread) >> 8), matchTiles[i][1] + (((122 - matchTiles[i][1]) * matchTiles[i][4]) >> 8) + ((sineLookup[64 + matchTiles[i][3] & 255] * spread) >> 8), 0);
            matchTiles[i][3] += 22;
            matchTiles[i][4] += 25;
        }
        // The hint image index is hintTimer / 100, so 0 to 99 ms shows the first image and 200 to
        // 299 ms the third.
        if (hintTimer < 300) {
            drawSprite(boardGraphics, hintImages[hintTimer / 100], hintX, hintY, 0);
        }
        if (!pieceRotated) {
            for (int i = 0; i < 3; i++) {
                // A vertical piece draws its tiles a row apart starting 60 pixels above pieceY, so
                // tiles still in hidden rows lie above the board area.
                drawTile(boardGraphics, currentPiece[i], boardX + pieceX, boardY + ((i - 4) * 15) + pieceY);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                drawTile(boardGraphics, currentPiece[i], boardX + pieceX + (i * 15), (boardY - 60) + pieceY);
            }
        }
        // The next-piece window is clipped to 15 by 45 at (106, 22). While pieceY < 22 the current
        // piece slides down out of it at twice its fall speed; after that nextPiece slides in from
        // above and comes to rest at y 23 once pieceY reaches 45.
        boardGraphics.setClip(106, 22, 15, 45);
        if (pieceY < 22) {
            for (int i = 0; i < 3; i++) {
                drawTile(boardGraphics, currentPiece[i], 107, 23 + (i * 15) + (pieceY * 2));
            }
        } else {
            for (int i = 0; i < 3; i++) {
                drawTile(boardGraphics, nextPiece[i], 107, 23 - (Math.max(0, 45 - pieceY) * 2) + (i * 15));
            }
        }
        drawSprite(boardGraphics, frameImage, 106, 22, 0);
        boardGraphics.setClip(0, 0, getWidth(), getHeight());
        // The banner for chain steps 2 to 5 uses comboImages 0 to 3 and blinks four frames on,
        // four frames off.
        if (comboCount > 1 && (animFrame & 7) < 4) {
            drawSprite(boardGraphics, comboImages[comboCount - 2], ((90 - comboImages[comboCount - 2].getWidth()) >> 1) + boardX, (screenHeight - comboImages[comboCount - 2].getHeight()) >> 1, 0);
        }
        if (gameOver) {
            drawSprite(boardGraphics, gameOverImage, (screenWidth - gameOverImage.getWidth()) >> 1, (screenHeight - gameOverImage.getHeight()) >> 1, 0);
        }
        animFrame++;
        // A key release after game over leads here: the board is emptied and redrawn, and
        // requestExit makes gameLoop end the game.
        if (quitRequested) {
            boardRunning = false;
            for (int row = 0; row < 14; row++) {
                for (int col = 0; col < boardColumns; col++) {
                    board[row][col] = 0;
                }
            }
            drawBoard(boardGraphics);
            requestExit();
        }
    }

    /**
     * Ends the game if any tile sits in hidden row 3. Otherwise the next piece becomes current,
     * and a new next gets colors random(4) + 1 below level 3 or random(5) + 1 from level 3 on,
     * redrawn until the three are not all equal. The position resets to pieceX 30 at the top with
     * 45 pixels to fall in.
     */
    public void spawnPiece() {
        // a tile in the hidden top rows ends the game
        for (int col = 0; col < boardColumns; col++) {
            if (board[3][col] > 0) {
                gameOver = true;
            }
        }
        if (!gameOver) {
            for (int i = 0; i < 3; i++) {
                currentPiece[i] = nextPiece[i];
            }
            do {
                for (int i = 0; i < 3; i++) {
                    nextPiece[i] = (byte) (TileMatchMidlet.random(Math.min(5, 4 + (level / 3))) + 1);
                }
            } while (nextPiece[0] == nextPiece[1] && nextPiece[0] == nextPiece[2]);
            if (TileMatchMidlet.random(6) < wildcardChance) {
                // The middle tile becomes the wildcard 6 when random(6) falls below
                // wildcardChance.
                nextPiece[1] = 6;
            }
        }
        pieceX = 30;
        pieceY = 0;
        dropOffset = 45;
        wildcardChance = 0;
        pieceRotated = false;
    }

    /**
     * Marks each line of three cells whose masks share a bit, horizontal, vertical or either
     * diagonal, tested from every middle cell, so overlapping lines and wildcards combine. Each
     * marked cell is emptied, adds up to three flying tiles (20 at most) and scores multiplier *
     * (comboCount + 1) with multiplier 5, 10, 15 and so on in scan order; three cells score 30 on
     * the first chain step and 60 on the second.
     */
    public boolean clearLines() {
        int multiplier = 5;
        boolean cleared = false;
        for (int row = 4; row < 14; row++) {
            for (int col = 0; col < boardColumns; col++) {
                matchFlags[row][col] = false;
            }
        }
        // mark every run of three matching tiles in any direction
        for (int row = 4; row < 14; row++) {
            for (int col = 0; col < boardColumns; col++) {
                byte tile = board[row][col];
                if (tile != 0) {
                    if (col > 0 && col < 5 && (matchMask[board[row][col - 1]] & matchMask[tile] & matchMask[board[row][col + 1]]) != 0) {
                        matchFlags[row][col - 1] = true;
                        matchFlags[row][col] = true;
                        matchFlags[row][col + 1] = true;
                    }
                    if (row < 13 && (matchMask[board[row - 1][col]] & matchMask[tile] & matchMask[board[row + 1][col]]) != 0) {
                        matchFlags[row - 1][col] = true;
                        matchFlags[row][col] = true;
                        matchFlags[row + 1][col] = true;
                    }
                    if (col > 0 && col < 5 && row < 13 && (matchMask[board[row - 1][col - 1]] & matchMask[tile] & matchMask[board[row + 1][col + 1]]) != 0) {
                        matchFlags[row - 1][col - 1] = true;
                        matchFlags[row][col] = true;
                        matchFlags[row + 1][col + 1] = true;
                    }
                    if (col > 0 && col < 5 && row < 13 && (matchMask[board[row + 1][col - 1]] & matchMask[tile] & matchMask[board[row - 1][col + 1]]) != 0) {
                        matchFlags[row + 1][col - 1] = true;
                        matchFlags[row][col] = true;
                        matchFlags[row - 1][col + 1] = true;
                    }
                }
            }
        }
        matchCount = 0;
        for (int row = 4; row < 14; row++) {
            for (int col = 0; col < boardColumns; col++) {
                if (matchFlags[row][col]) {
                    byte tileType = board[row][col];
                    for (int part = 0; part < 3; part++) {
                        if (matchCount < 20) {
                            matchTiles[matchCount][0] = boardX + (col * 15) + TileMatchMidlet.random(15) - 8;
                            matchTiles[matchCount][1] = boardY + ((row - 4) * 15) + TileMatchMidlet.random(15) - 8;
                            // A wildcard flies as a randomly chosen one of the five tile images.
                            matchTiles[matchCount][2] = tileType == 6 ? TileMatchMidlet.random(5) : tileType - 1;
                            matchTiles[matchCount][3] = 64 + TileMatchMidlet.random(128);
                            matchTiles[matchCount][4] = 0;
                            matchCount++;
                        }
                    }
                    score += multiplier * (comboCount + 1);
                    multiplier += 5;
                    board[row][col] = 0;
                    cleared = true;
                }
            }
        }
        // A clear counts as one more chain step, capped at 5, and waits 1000 ms before gravity.
        if (cleared) {
            hintTimer = 1000;
            if (!soundStarted) {
                playSoundLoop(-1, 162, 1, true);
            }
            comboCount = Math.min(comboCount + 1, 5);
            clearTimer = 1000;
        }
        return cleared;
    }

    /**
     * Compacts each column downward within visible rows 4 to 13, keeping the tile order and
     * filling the top with zeros; rows 11 to 13 holding 3, 0, 2 become 0, 3, 2. Hidden rows 0 to 3
     * are not moved. It ends the flying tiles and waits 500 ms before the next match check.
     */
    public void dropRows() {
        byte previous = 0;
        int moved = 0;
        // let the tiles of each column fall down onto the floor
        for (int col = 0; col < boardColumns; col++) {
            int writeRow = 13;
            for (int row = 13; row >= 4; row--) {
                if (board[row][col] != 0) {
                    board[writeRow--][col] = board[row][col];
                    if (previous == 0) {
                        moved = 1;
                    }
                }
                previous = board[row][col];
            }
            while (writeRow >= 4) {
                board[writeRow--][col] = 0;
            }
        }
        matchCount = 0;
        lockTimer = 500;
    }

    /**
     * handleKeys runs first and may leave play. During play each action bit overwrites
     * pendingAction in turn, so when one mask carries several bits the last one checked wins;
     * 327680 ends as 1.
     */
    public void handleInput(long keys) {
        onTick(keys);
        if (getGameState() != 2) {
            return;
        }
        if (boardRunning) {
            if ((65536 & keys) > 0) {
                pendingAction = 2;
            }
            if ((131072 & keys) > 0) {
                pendingAction = 5;
            }
            if ((262144 & keys) > 0) {
                pendingAction = 1;
            }
            if ((1048576 & keys) > 0) {
                pendingAction = 8;
            }
            if ((524288 & keys) > 0) {
                pendingAction = 6;
                softDropFlag = true;
            }
        }
    }

    /**
     * Any key release ends soft drop and, after game over, asks updateGame to quit.
     */
    public void onKeysReleased(long keys) {
        onEvent(keys);
        softDropFlag = false;
        if (gameOver) {
            quitRequested = true;
        }
    }

    public int getScoreValue() {
        return score;
    }

    public void drawSprite(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Tiles 1 to 5 use tileImages[tile - 1]; the wildcard 6 cycles through three sprite frames,
     * advancing every four game frames.
     */
    public void drawTile(Graphics graphics, int tile, int x, int y) {
        if (tile != 6) {
            drawSprite(graphics, tileImages[tile - 1], x, y, 0);
        } else {
            animatedSprite.setFrame((animFrame >> 2) % 3);
            animatedSprite.draw(graphics, x, y);
        }
    }

    /**
     * Draws the visible rows, then the level as two digits at x 105 and 112, then the score as
     * five digits from right to left ending at x 123. Score 1234 shows as 01234, and digits beyond
     * five are dropped.
     */
    public void drawBoard(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardColumns; col++) {
                if (board[row + 4][col] > 0) {
                    drawTile(graphics, board[row + 4][col], boardX + (col * 15), boardY + (row * 15));
                }
            }
        }
        scoreFont.setFrame(level / 10);
        scoreFont.draw(graphics, 105, 98);
        scoreFont.setFrame(level % 10);
        scoreFont.draw(graphics, 112, 98);
        int value = score;
        for (int digit = 4; digit >= 0; digit--) {
            scoreFont.setFrame(value % 10);
            scoreFont.draw(graphics, 95 + (digit * 7), 122);
            value /= 10;
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
        // The slot release in onPlayerEvent runs first, then soundStarted follows the event.
        onPlayerEvent(player, event, data);
        if (event.equals(END_OF_MEDIA) || event.equals(STOPPED) || event.equals(DEVICE_UNAVAILABLE) || event.equals(CLOSED)) {
            soundStarted = false;
        } else if (event.equals(STARTED)) {
            soundStarted = true;
        }
    }

    /**
     * GameCanvas(false) keeps key events flowing to keyPressed. The final layout fields and board
     * arrays are set before setMidletAndInit runs the init chain, which draws the screen and loads
     * data.
     */
    public TileMatchCanvas(TileMatchMidlet midlet) throws IOException {
        super(false);
        levelCount = 5;
        colorPalette = 6;
        matchMask = new int[]{0, 1, 2, 4, 8, 16, -1};
        screenWidth = getWidth();
        screenHeight = getHeight();
        boardColumns = 6;
        boardRows = 10;
        board = new byte[14][boardColumns];
        currentPiece = new byte[3];
        nextPiece = new byte[3];
        scratchByte = new byte[1];
        scratchByteTwo = new byte[1];
        matchFlags = new boolean[14][boardColumns];
        soundStarted = false;
        setMidletAndInit(midlet);
    }

    /**
     * Runs on the title thread while the progress bar steps from 10 to 100. It creates both
     * screen-sized images and loads combo images 20 to 23, tiles 52 to 56 and their flying
     * versions 57 to 61, the frame, hints 15 to 17, the 15 by 15 wildcard sprite, the 6 by 7
     * digits and the game-over image. Any failed load throws, leaving splashDone false.
     */
    public void loadAssets() throws IOException {
        playSound(-1, 160);
        boardX = 3;
        boardY = 1;
        if (boardY > 32767) {
            boardY = -(boardY - 32768);
        }
        matchTiles = new int[20][5];
        setLoadProgress(10);
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        boardGraphics = offscreenImage.getGraphics();
        backBufferImage = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = backBufferImage.getGraphics();
        setLoadProgress(20);
        sineLookup = sineTable;
        comboImages = new Image[5];
        for (int i = 0; i < 4; i++) {
            comboImages[i] = loadImage(20 + i);
        }
        setLoadProgress(30);
        backgroundImage = loadImage(3);
        setLoadProgress(40);
        tileImages = new Image[5];
        tileImagesAlt = new Image[5];
        for (int i = 0; i < 5; i++) {
            tileImages[i] = loadImage(52 + i);
            tileImagesAlt[i] = loadImage(57 + i);
        }
        setLoadProgress(50);
        frameImage = loadImage(14);
        hintImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            hintImages[i] = loadImage(15 + i);
        }
        setLoadProgress(60);
        animatedSprite = new DigitFont(loadImage(24), 15, 15);
        setLoadProgress(70);
        scoreFont = new DigitFont(loadImage(33), 6, 7);
        setLoadProgress(80);
        gameOverImage = loadImage(43);
        setLoadProgress(90);
        System.gc();
        pendingAction = -1;
        boardRunning = true;
        setLoadProgress(100);
    }

    /**
     * During play only the composed offscreenImage is drawn; every other state goes through
     * paintScreen.
     */
    public void drawFrame(Graphics graphics) {
        if (getGameState() != 2) {
            paintScreen(graphics);
        } else {
            graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
