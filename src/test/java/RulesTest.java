/*
 * Checks the game rules by calling the canvas's logic directly. One MIDlet is started once and
 * left in its menu, and every test shares its canvas. Before each test the board is cleared and
 * the combo and timers are zeroed. frames() advances the game one 20 ms updateGame call at a time.
 * The board is indexed [row][column]: row 13 is the bottom and columns run 0 to 5. Piece positions
 * are in pixels, 15 per cell, so pieceY 165 is row 11. Some tests also exercise the high score
 * table, the option defaults and the sound players' memory limits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, through the canvas the MIDlet built. The MIDlet waits in its menu,
 * so no game thread runs and each frame is one call of updateGame.
 */
public class RulesTest {
    /**
     * Static, so the one MIDlet started in startGame serves every test.
     */
    private static TileMatchMidlet midlet;
    private static TileMatchCanvas canvas;

    @BeforeClass
    public static void startGame() {
        midlet = Phone.startToMenu();
        canvas = midlet.canvas;
    }

    @Before
    public void freshBoard() {
        // Resets the board; combo and timers are zeroed too, so state left by an earlier test
        // cannot carry into the next.
        canvas.resetBoard();
        canvas.comboCount = 0;
        canvas.lockTimer = 0;
        canvas.clearTimer = 0;
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            // lastFrameMs is set 20 ms back along with the 20 passed in, so each call counts as
            // exactly one 20 ms frame.
            canvas.lastFrameMs = System.currentTimeMillis() - 20;
            canvas.updateGame(20);
        }
    }

    private void put(byte tile, int[][] cells) {
        for (int i = 0; i < cells.length; i++) {
            canvas.board[cells[i][0]][cells[i][1]] = tile;
        }
    }

    /**
     * Places the tiles on an empty board and runs one clearLines pass. If it reports a clear,
     * every placed cell must now be empty; otherwise all must be unchanged.
     */
    private boolean clears(int[][] cells, byte... tiles) {
        canvas.resetBoard();
        for (int i = 0; i < cells.length; i++) {
            canvas.board[cells[i][0]][cells[i][1]] = tiles[i];
        }
        boolean cleared = canvas.clearLines();
        for (int i = 0; i < cells.length; i++) {
            assertEquals(cleared ? 0 : tiles[i], canvas.board[cells[i][0]][cells[i][1]]);
        }
        return cleared;
    }

    @Test
    public void runsOfThreeClearInEveryDirectionAndTheWildcardJoinsAnyColour() {
        assertTrue("row", clears(new int[][]{{13, 0}, {13, 1}, {13, 2}}, (byte) 1, (byte) 1, (byte) 1));
        assertTrue("column", clears(new int[][]{{11, 4}, {12, 4}, {13, 4}}, (byte) 2, (byte) 2, (byte) 2));
        assertTrue("down diagonal", clears(new int[][]{{11, 0}, {12, 1}, {13, 2}}, (byte) 3, (byte) 3, (byte) 3));
        assertTrue("up diagonal", clears(new int[][]{{13, 3}, {12, 4}, {11, 5}}, (byte) 5, (byte) 5, (byte) 5));
        // 4, 6, 4 clears because the wildcard 6 counts as colour 4.
        assertTrue("wildcard", clears(new int[][]{{13, 0}, {13, 1}, {13, 2}}, (byte) 4, (byte) 6, (byte) 4));
        assertFalse("two colours", clears(new int[][]{{13, 0}, {13, 1}, {13, 2}}, (byte) 4, (byte) 3, (byte) 4));
        assertFalse("gap", clears(new int[][]{{13, 0}, {13, 2}, {13, 3}}, (byte) 1, (byte) 1, (byte) 1));
        // Two wildcards with an empty third cell make no run of three.
        assertFalse("wildcards and an empty cell", clears(new int[][]{{13, 1}, {13, 2}}, (byte) 6, (byte) 6));
    }

    @Test
    public void aClearScoresFiveTenFifteenAndTheComboStopsAtFive() {
        put((byte) 1, new int[][]{{13, 0}, {13, 1}, {13, 2}});
        canvas.clearLines();
        // A first clear of three tiles scores 30 and sets the combo to 1.
        assertEquals(30, canvas.score);
        assertEquals(1, canvas.comboCount);
        // The combo is capped: a clear at combo 5 leaves it at 5.
        canvas.comboCount = 5;
        put((byte) 2, new int[][]{{13, 0}, {13, 1}, {13, 2}});
        canvas.clearLines();
        assertEquals(5, canvas.comboCount);
    }

    @Test
    public void tilesFallIntoTheGapsAndChainsClearAgain() {
        put((byte) 3, new int[][]{{13, 0}, {13, 1}, {13, 2}});
        put((byte) 1, new int[][]{{13, 3}, {12, 1}, {12, 2}});
        assertTrue(canvas.clearLines());
        assertEquals(30, canvas.score);
        // Clearing row 13's columns 0 to 2 leaves colour 1 tiles at (12,1) and (12,2). dropRows
        // moves them down beside the one at (13,3), making a new row of three.
        canvas.dropRows();
        assertEquals(1, canvas.board[13][1]);
        assertEquals(0, canvas.board[12][1]);
        assertTrue(canvas.clearLines());
        assertEquals(2, canvas.comboCount);
        // The chained clear at combo 2 adds 60 to the first clear's 30.
        assertEquals(30 + 60, canvas.score);
    }

    @Test
    public void anUprightPieceLandsOnTheFloorOrOnATile() {
        byte[] piece = canvas.currentPiece.clone();
        // pieceY 165 is row 11, so the upright piece spans rows 11 to 13 in the starting column 2
        // and rests on the floor. One frame locks it, counts it, and starts the next piece at
        // pieceY 0.
        canvas.pieceY = 165;
        canvas.dropOffset = 0;
        frames(1);
        for (int k = 0; k < 3; k++) {
            assertEquals(piece[k], canvas.board[11 + k][2]);
        }
        assertEquals(1, canvas.piecesPlaced);
        assertEquals(0, canvas.pieceY);

        freshBoard();
        piece = canvas.currentPiece.clone();
        canvas.board[13][2] = 5;
        // At pieceY 135 the piece spans rows 9 to 11 and row 12 is still free, so it must not
        // lock; the large dropTimer holds back gravity.
        canvas.pieceY = 135;
        canvas.dropOffset = 0;
        canvas.dropTimer = 100000;
        frames(1);
        assertEquals(0, canvas.board[12][2]);
        // At pieceY 150 the piece spans rows 10 to 12 and rests on the tile at (13,2), so it locks
        // there.
        canvas.pieceY = 150;
        frames(1);
        for (int k = 0; k < 3; k++) {
            assertEquals(piece[k], canvas.board[10 + k][2]);
        }
    }

    @Test
    public void aFlatPieceLandsWhenAnyCellBelowIsFilled() {
        // The flat piece spans columns 0 to 2, and only column 2 has a tile below it.
        canvas.pieceRotated = true;
        canvas.pieceX = 0;
        canvas.pieceY = 165;
        canvas.dropOffset = 0;
        canvas.dropTimer = 100000;
        canvas.board[13][2] = 5;
        frames(1);
        assertEquals(0, canvas.board[11][0]);
        // At row 12 the piece rests on that one tile, and all three cells lock.
        canvas.pieceY = 180;
        frames(1);
        assertTrue(canvas.board[12][0] != 0 && canvas.board[12][1] != 0 && canvas.board[12][2] != 0);
    }

    /** Puts the upright piece at a grid cell with gravity held back and tries one action. */
    private void tryAction(int action, int col, boolean rotated) {
        canvas.pieceRotated = rotated;
        // pieceY 75 puts the piece's top cell in row 5. The four frames give a move time to finish
        // sliding.
        canvas.pieceX = col * 15;
        canvas.pieceY = 75;
        canvas.dropOffset = 0;
        canvas.dropTimer = 100000;
        canvas.pendingAction = action;
        frames(4);
    }

    @Test
    public void movesStopAtTheWallsAndAtTiles() {
        // Action 2 moves left and action 5 moves right. Column 0 is the left limit; the right
        // limit is column 5 upright, or column 3 flat, since the flat piece covers three columns.
        tryAction(2, 0, false);
        assertEquals(0, canvas.pieceX);
        tryAction(5, 5, false);
        assertEquals(75, canvas.pieceX);
        tryAction(5, 3, true);
        assertEquals(45, canvas.pieceX);
        // The upright piece at column 2 covers rows 5 to 7, so the tile at (7,1) blocks a move
        // left. A flat piece lies in row 5 and passes over it.
        canvas.board[7][1] = 4;
        tryAction(2, 2, false);
        assertEquals(30, canvas.pieceX);
        tryAction(5, 2, false);
        assertEquals(45, canvas.pieceX);
        tryAction(2, 2, true);
        assertEquals(15, canvas.pieceX);
    }

    @Test
    public void turnsPivotOnTheMiddleTileUnlessAWallOrATileIsInTheWay() {
        // Action 8 turns the piece, but a turn from column 0 or 5 would put a cell outside the
        // board.
        tryAction(8, 0, false);
        assertFalse(canvas.pieceRotated);
        tryAction(8, 5, false);
        assertFalse(canvas.pieceRotated);
        // Turning the upright piece at rows 5 to 7, column 2, lays it flat across row 6, columns 1
        // to 3; a tile at (6,3) blocks that.
        canvas.board[6][3] = 4;
        tryAction(8, 2, false);
        assertFalse(canvas.pieceRotated);
        canvas.board[6][3] = 0;
        tryAction(8, 2, false);
        assertTrue(canvas.pieceRotated);
        // The middle tile (6,2) stays put, so the flat piece starts at column 1 (pieceX 15) and
        // row 6 (pieceY 90).
        assertEquals(15, canvas.pieceX);
        assertEquals(90, canvas.pieceY);
        // The flat piece in row 5, columns 1 to 3, turns upright through column 2, rows 4 to 6; a
        // tile at (4,2) blocks it.
        canvas.board[4][2] = 4;
        tryAction(8, 1, true);
        assertTrue(canvas.pieceRotated);
        canvas.board[4][2] = 0;
        tryAction(8, 1, true);
        assertFalse(canvas.pieceRotated);
        assertEquals(30, canvas.pieceX);
        byte[] piece = canvas.currentPiece.clone();
        // Action 1 moves each tile up one place and wraps the top tile to the bottom.
        tryAction(1, 2, false);
        assertEquals(piece[1], canvas.currentPiece[0]);
        assertEquals(piece[0], canvas.currentPiece[2]);
    }

    @Test
    public void theLevelRisesEveryEightPiecesAndTheDropIntervalFollowsTheSineTable() {
        canvas.piecesPlaced = 7;
        // With lockTimer at 1, the next frame finishes the lock. The level rises only when
        // piecesPlaced has reached 8, and the count then goes back to 0.
        canvas.lockTimer = 1;
        frames(1);
        assertEquals(1, canvas.level);
        canvas.piecesPlaced = 8;
        canvas.lockTimer = 1;
        frames(1);
        assertEquals(2, canvas.level);
        assertEquals(0, canvas.piecesPlaced);
        // At level 2 the drop interval is 2700 - 464 = 2236.
        assertEquals(2700 - (64 + 25 * 16), canvas.dropInterval);
        // Going from level 17 to 18 gives a drop interval of 130.
        canvas.level = 17;
        canvas.piecesPlaced = 8;
        canvas.lockTimer = 1;
        frames(1);
        assertEquals(130, canvas.dropInterval);
    }

    @Test
    public void aTileInTheHiddenRowEndsTheGame() {
        // A tile in row 4 does not stop a spawn; a tile in row 3 ends the game at the next spawn.
        canvas.board[4][5] = 1;
        canvas.spawnPiece();
        assertFalse(canvas.gameOver);
        canvas.board[3][5] = 1;
        canvas.spawnPiece();
        assertTrue(canvas.gameOver);
        frames(1);
        assertTrue(canvas.gameOverShown);
        // After the game-over screen has been shown, releasing a key asks to leave the game.
        canvas.onKeysReleased(1);
        assertTrue(canvas.quitRequested);
    }

    @Test
    public void keyCodesMapToActionsAndKeypadKeysCarryCombinedMasks() {
        // The arrow, select and right soft keys each map to one mask. Keypad digits combine an
        // action number with extra mask bits, for example 2 | 327680 for '1'.
        assertEquals(65536, canvas.keyToMask(Phone.LEFT));
        assertEquals(131072, canvas.keyToMask(Phone.RIGHT));
        assertEquals(524288, canvas.keyToMask(Phone.DOWN));
        assertEquals(1048576, canvas.keyToMask(Phone.SELECT));
        assertEquals(16384, canvas.keyToMask(Phone.RIGHT_SOFT));
        assertEquals(2 | 327680, canvas.keyToMask('1'));
        assertEquals(1 | 8388608, canvas.keyToMask('0'));
        // Key presses act on pieces only in state 2. The finally block puts back state 1 so the
        // shared canvas stays in its menu state for the other tests.
        canvas.gameState = 2;
        try {
            canvas.keyPressed('1');
            assertEquals(1, canvas.pendingAction);
            // '7' gives action 6 and sets the soft drop flag, which is cleared only when the key
            // is released.
            canvas.keyPressed('7');
            assertEquals(6, canvas.pendingAction);
            assertTrue(canvas.softDropFlag);
            canvas.keyReleased('7');
            assertFalse(canvas.softDropFlag);
            canvas.keyPressed('4');
            assertEquals(2, canvas.pendingAction);
        } finally {
            canvas.gameState = 1;
        }
    }

    @Test
    public void theHighScoreTableKeepsTheBestFiveInOrder() {
        midlet.scoreCount = 0;
        // A score of 0 is rejected with state 8.
        assertEquals(8, midlet.submitScore(0));
        int[] scores = {50, 70, 10, 60, 20};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(3, midlet.submitScore(scores[i]));
        }
        // 10 ties the lowest entry and is rejected; 30 enters and pushes 10 out, leaving 70, 60,
        // 50, 30, 20.
        assertEquals(8, midlet.submitScore(10));
        assertEquals(3, midlet.submitScore(30));
        assertEquals(5, midlet.scoreCount);
        int[] expected = {70, 60, 50, 30, 20};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], midlet.scoreValues[i]);
        }
        // Clearing the count before loadScores shows that the table comes back from the stored
        // scores.
        midlet.scoreCount = 0;
        midlet.loadScores();
        assertEquals(5, midlet.scoreCount);
        assertEquals(20, midlet.scoreValues[4]);
    }

    @Test
    public void optionsDefaultToOnWithoutStoredSettings() throws Exception {
        // Saves sound off, then deletes the store, so loadOptions finds no settings and must fall
        // back to all options on.
        canvas.setOption(0, false);
        canvas.saveOptions();
        RecordStore.deleteRecordStore("cfg");
        assertNull(midlet.readStorage("cfg"));
        canvas.loadOptions();
        assertTrue(midlet.soundEnabled);
    }

    @Test
    public void pastThreePlayersTheLeastPlayedSoundIsReleasedFirst() {
        canvas.setOption(0, true);
        // All sounds are released first so the player count starts at zero.
        for (int i = 0; i < canvas.soundCount; i++) {
            canvas.releaseSound(canvas.soundIds[i]);
        }
        int[] ids = {160, 162, 163};
        // Sound 160 is played three times, 162 twice and 163 once, filling all three players.
        for (int i = 0; i < ids.length; i++) {
            for (int plays = 3 - i; plays > 0; plays--) {
                canvas.playSound(-1, ids[i]);
            }
        }
        assertEquals(3, canvas.activePlayers);
        // A fourth sound releases the least-played one, 163, and the count stays at 3.
        canvas.playSound(-1, 164);
        assertEquals(3, canvas.activePlayers);
        assertNull(playerOf(163));
        assertNotNull(playerOf(162));
        assertNotNull(playerOf(160));

        // With bytesLoaded pushed over memoryLimit, the next play releases sound 164, the
        // least-played one, until the bytes fall below the limit.
        canvas.bytesLoaded = canvas.memoryLimit + 1;
        canvas.playSound(-1, 163);
        assertNull(playerOf(164));
        assertTrue(canvas.bytesLoaded < canvas.memoryLimit);
    }

    /**
     * Returns this sound's player, or null when the id has no slot.
     */
    private Object playerOf(int soundId) {
        for (int i = 0; i < canvas.soundCount; i++) {
            if (canvas.soundIds[i] == soundId) {
                return canvas.players[i];
            }
        }
        return null;
    }
}
