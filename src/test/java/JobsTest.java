/*
 * Each test drives one job a player can do, end to end. It starts the MIDlet through Phone, then
 * acts as the phone would, with key codes and commandAction calls. Because the canvas works on its
 * own threads, each step waits with Phone.await until the game state or the current Displayable
 * changes. Checks read public MIDlet and canvas fields and sample pixels from frames drawn into
 * off-screen images. Some tests restart the MIDlet to confirm what the record stores kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job the game offers, each through a MIDlet that the emulator starts afresh.
 */
public class JobsTest {
    private TileMatchMidlet midlet;
    private TileMatchCanvas canvas;

    private void startToMenu() {
        midlet = Phone.startToMenu();
        canvas = midlet.canvas;
    }

    /** Sets a tile in the hidden row, soft-drops the piece onto the board and waits for the end. */
    private void playToGameOver() {
        // A tile in row 3 makes the next spawn end the game. Holding DOWN soft-drops the current
        // piece so it locks quickly, and the next spawn follows.
        canvas.board[3][0] = 1;
        canvas.keyPressed(Phone.DOWN);
        Phone.await("game over", () -> canvas.gameOverShown);
        // Released only after game over, so the key release reaches the game-over screen.
        canvas.keyReleased(Phone.DOWN);
    }

    @Test
    public void startShowsSplashThenMenuOnKey() {
        midlet = Phone.start();
        canvas = midlet.canvas;
        assertNotNull(midlet.mainScreen);
        Phone.await("canvas", () -> Phone.current() == canvas);
        // The first logo is 100 pixels wide; once loading finishes, logoImage is replaced by one
        // 132 pixels wide, with loadProgress at 100.
        Phone.await("logo", () -> canvas.logoImage != null);
        assertEquals(100, canvas.logoImage.getWidth());
        Phone.await("splash loaded", () -> canvas.splashDone);
        assertEquals(132, canvas.logoImage.getWidth());
        assertEquals(100, canvas.loadProgress);
        assertEquals(7, canvas.gameState);
        // One select on the splash moves straight to state 1; the menu list becomes current after
        // that.
        Phone.pressAndRelease(Phone.SELECT);
        assertEquals(1, canvas.gameState);
        Phone.await("main menu", () -> Phone.current() == canvas.mainMenu);
    }

    @Test
    public void mainMenuListsTheEntriesAndContinueDuringAGame() {
        startToMenu();
        String[] s = midlet.strings;
        assertEquals(s[40], canvas.mainMenu.getTitle());
        // Before any game the menu has Play, Help, Options, High scores, About and Exit, in that
        // order.
        assertArrayEquals(new String[]{s[28], s[3], s[20], s[2], s[11], s[10]}, Phone.labels(canvas.mainMenu));
        Phone.play();
        Phone.pressAndRelease(Phone.RIGHT_SOFT);
        Phone.await("pause menu", () -> Phone.current() == canvas.mainMenu);
        // In the pause menu, Continue is added at the top and New game takes Play's place.
        assertArrayEquals(new String[]{s[1], s[34], s[3], s[20], s[2], s[11], s[10]}, Phone.labels(canvas.mainMenu));
    }

    @Test
    public void playMovesThePieceAndLeavesTheBoardAfterGameOver() {
        startToMenu();
        Phone.play();
        assertEquals(0, canvas.score);
        assertEquals(1, canvas.level);
        // Piece tiles are values 1 to 6; 6 is the star wildcard drawn below.
        for (int i = 0; i < 3; i++) {
            assertTrue(canvas.currentPiece[i] >= 1 && canvas.currentPiece[i] <= 6);
        }
        Phone.pressAndRelease(Phone.LEFT);
        // pieceX is in pixels, 15 per column, so 15 is column 1; moveDir 0 shows that the sliding
        // step has finished.
        Phone.await("piece moved left", () -> canvas.pieceX == 15 && canvas.moveDir == 0);
        Image frame = Image.createImage(132, 176);
        canvas.drawBoard(frame.getGraphics());
        int[] pixels = new int[132 * 176];
        frame.getRGB(pixels, 0, 132, 0, 0, 132, 176);
        // The bottom-right pixel of the 132x176 frame must show the board background colour.
        assertEquals("background", 0x202840, pixels[176 * 132 - 1] & 0xFFFFFF);
        assertEquals("score digit", 0xFFFF80, pixels[122 * 132 + 95] & 0xFFFFFF);
        frame = Image.createImage(132, 176);
        // Tiles are 15 pixels wide, drawn at x 0 and x 15.
        canvas.drawTile(frame.getGraphics(), 1, 0, 0);
        canvas.drawTile(frame.getGraphics(), 6, 15, 0);
        frame.getRGB(pixels, 0, 132, 0, 0, 132, 176);
        // Row 14 at x 14 and x 29 is the last pixel column of each tile; x 30 lies past the
        // wildcard and keeps the white of a new mutable image.
        assertEquals("tile 1", 0xE03030, pixels[14 * 132 + 14] & 0xFFFFFF);
        assertEquals("wildcard", 0xE0E0E0, pixels[14 * 132 + 29] & 0xFFFFFF);
        assertEquals("beside the wildcard", 0xFFFFFF, pixels[14 * 132 + 30] & 0xFFFFFF);
        playToGameOver();
        Phone.await("menu after the game", () -> Phone.current() == canvas.mainMenu);
        // The finished game is dropped, so the menu offers Play again instead of Continue.
        assertFalse(canvas.initialized);
        assertEquals(midlet.strings[28], canvas.mainMenu.getString(0));
    }

    @Test
    public void pauseContinuesTheSameBoardOrStartsANewOne() {
        startToMenu();
        Phone.play();
        // Marks the board and score so the test can tell the same game from a new one.
        canvas.board[13][5] = 2;
        canvas.score = 77;
        Phone.pressAndRelease(Phone.RIGHT_SOFT);
        Phone.await("pause menu", () -> canvas.gameState == 8);
        // Pausing stops the game thread and sets its field to null.
        assertNull(canvas.gameThread);
        Phone.play();
        assertEquals(77, canvas.score);
        assertEquals(2, canvas.board[13][5]);

        Phone.pressAndRelease(Phone.RIGHT_SOFT);
        Phone.await("pause menu", () -> canvas.gameState == 8);
        Phone.choose(midlet.strings[34]);
        Phone.await("new game form", () -> Phone.current() == canvas.instructionsForm);
        // Cancelling the new-game question returns to the menu and keeps the current game's score.
        canvas.commandAction(canvas.cancelCommand, canvas.instructionsForm);
        Phone.await("menu after cancel", () -> Phone.current() == canvas.mainMenu);
        assertEquals(77, canvas.score);
        Phone.choose(midlet.strings[34]);
        canvas.commandAction(canvas.okCommand, canvas.instructionsForm);
        Phone.await("new board", () -> canvas.gameState == 2 && Phone.current() == canvas);
        assertEquals(0, canvas.score);
        assertEquals(0, canvas.board[13][5]);

        Phone.pressAndRelease(Phone.RIGHT_SOFT);
        Phone.await("pause menu", () -> canvas.gameState == 8);
        // From the pause menu, exitCommand resumes play and restarts the game thread.
        canvas.commandAction(canvas.exitCommand, canvas.mainMenu);
        Phone.await("play resumed", () -> canvas.gameState == 2 && canvas.gameThread != null);
    }

    @Test
    public void helpShowsTheHelpTextAndBackReturns() {
        startToMenu();
        Phone.choose(midlet.strings[3]);
        Phone.await("help", () -> Phone.current() == canvas.messageForm);
        assertEquals(midlet.strings[39], Phone.text(canvas.messageForm));
        canvas.commandAction(canvas.backCommand, canvas.messageForm);
        Phone.await("menu", () -> Phone.current() == canvas.mainMenu);
    }

    @Test
    public void aboutShowsNameAndVersionAndBackReturns() {
        startToMenu();
        Phone.choose(midlet.strings[11]);
        Phone.await("about", () -> Phone.current() == canvas.aboutForm);
        String text = Phone.text(canvas.aboutForm);
        // The about text starts with the game title and also carries the version text.
        assertTrue(text, text.startsWith(midlet.strings[36]) && text.indexOf("2.5.5") > 0);
        canvas.commandAction(canvas.backCommand, canvas.aboutForm);
        Phone.await("menu", () -> Phone.current() == canvas.mainMenu);
    }

    @Test
    public void soundOptionTogglesAndIsReadBackAfterExit() {
        startToMenu();
        Phone.choose(midlet.strings[20]);
        Phone.await("options", () -> canvas.optionsList != null && Phone.current() == canvas.optionsList);
        List options = canvas.optionsList;
        assertEquals(midlet.strings[4], options.getString(0));
        boolean before = midlet.soundEnabled;
        // Icon 6 marks an option that is on and icon 5 one that is off.
        assertSame(canvas.menuIcons[before ? 6 : 5], options.getImage(0));
        options.setSelectedIndex(0, true);
        // Selecting the entry flips the flag and swaps its icon in the same call.
        canvas.commandAction(List.SELECT_COMMAND, options);
        assertEquals(!before, midlet.soundEnabled);
        assertSame(canvas.menuIcons[before ? 5 : 6], options.getImage(0));
        canvas.commandAction(canvas.backCommand, options);
        Phone.await("menu", () -> Phone.current() == canvas.mainMenu);
        // Exit ends the MIDlet, which saves the options; the new MIDlet must read the flipped
        // sound flag back.
        Phone.choose(midlet.strings[10]);
        assertEquals(!before, Phone.start().soundEnabled);
        assertEquals(!before, Phone.canvas.isOptionOn(0));
    }

    @Test
    public void aScoreThatEntersTheTableIsShownAndKept() {
        startToMenu();
        // One more than the current best, so the score enters the table at rank 1.
        int best = 1 + (midlet.scoreCount > 0 ? midlet.scoreValues[0] : 0);
        Phone.play();
        canvas.score = best;
        playToGameOver();
        Phone.await("high scores", () -> canvas.gameState == 3);
        String table = Phone.text((javax.microedition.lcdui.Form) Phone.current());
        // Each table line reads "rank. name score", for example "1. Player 42".
        assertTrue(table, table.startsWith("1. " + midlet.strings[0] + " " + best + "\n"));
        canvas.commandAction(canvas.backCommand, Phone.current());
        Phone.await("menu", () -> Phone.current() == canvas.mainMenu);
        // The new MIDlet loads the table from the scores store.
        TileMatchMidlet restarted = Phone.start();
        assertEquals(best, restarted.scoreValues[0]);
    }

    @Test
    public void soundsPlayThroughMmapiOnlyWhenSoundIsOn() {
        startToMenu();
        canvas.setOption(canvas.soundOption, true);
        // Sound is turned on and the board cleared before three tiles of colour 4 are set on the
        // bottom row.
        canvas.resetBoard();
        // Taken before the clear so the test can check that the player's bytes are given back once
        // it is released.
        int bytes = canvas.bytesLoaded;
        for (int col = 0; col < 3; col++) {
            canvas.board[13][col] = 4;
        }
        assertTrue(canvas.clearLines());
        // A clear starts sound 162 on a player.
        int slot = slotOf(162);
        Player player = canvas.players[slot];
        assertEquals(Player.STARTED, player.getState());
        // endOfMedia releases the finished player: its slot is freed and bytesLoaded returns to
        // the value before the sound.
        canvas.playerUpdate(player, "endOfMedia", null);
        assertEquals(-1, slotOf(162));
        assertEquals(bytes, canvas.bytesLoaded);

        // With sound off, neither a clear nor a direct playSound call creates a player.
        canvas.setOption(canvas.soundOption, false);
        for (int col = 0; col < 3; col++) {
            canvas.board[13][col] = 4;
        }
        assertTrue(canvas.clearLines());
        assertEquals(-1, slotOf(162));
        canvas.playSound(-1, 163);
        assertEquals(-1, slotOf(163));
    }

    /**
     * Returns the slot of a live player for this sound id, or -1 when none is loaded.
     */
    private int slotOf(int soundId) {
        for (int i = 0; i < canvas.soundCount; i++) {
            if (canvas.soundIds[i] == soundId && canvas.players[i] != null) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void exitSavesTheOptionsAndEndsTheMidlet() {
        startToMenu();
        // Blanks cfg first so that the value read after exit can only come from the save done at
        // exit.
        midlet.writeStorage("cfg", "", true);
        Phone.choose(midlet.strings[10]);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // The settings string here is the sound flag alone, stored as 1 or 0.
        assertEquals(midlet.soundEnabled ? "1" : "0", midlet.readStorage("cfg"));
    }

    @Test
    public void hidingStopsTheThreadAndShowingResumesOrGoesToTheMenu() {
        midlet = Phone.start();
        canvas = midlet.canvas;
        Phone.await("splash loaded", () -> canvas.splashDone);
        // Hiding the canvas on the splash stops the title thread; showing it again starts a new
        // title thread and stays in state 7.
        canvas.hideNotify();
        assertNull(canvas.titleThread);
        canvas.showNotify();
        assertTrue(canvas.titleThread.isAlive());
        assertEquals(7, canvas.gameState);

        Phone.pressAndRelease(Phone.SELECT);
        Phone.play();
        // Hiding during play stops the game thread; showing the canvas again opens the pause menu
        // (state 8) with Continue on top, not the board.
        canvas.hideNotify();
        assertNull(canvas.gameThread);
        canvas.showNotify();
        Phone.await("menu after the interruption", () -> canvas.gameState == 8 && Phone.current() == canvas.mainMenu);
        assertEquals(midlet.strings[1], canvas.mainMenu.getString(0));
    }
}
