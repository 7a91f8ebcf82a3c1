/*
 * Drives GameCanvas on the event thread: start a game, place a piece with place, fill rows, force
 * a drop with dropFrame, then check state, score, board and painted pixels. The type constants
 * index GameCanvas.PIECES. Playable columns run from 1 to 10 between wall columns 0 and 11, and
 * row 15 is the floor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PlayTest extends MidletTest {

    static final int L = 1, SQUARE = 3, LINE = 4, T = 6;

    @Test
    public void fireStartsPlayAndThePieceFallsAsFramesPass() throws Throwable {
        final int[] y = new int[1];
        onEventThread(() -> {
            startPlay();
            assertEquals(RUNNING, game.state);
            y[0] = game.pieceY;
        });
        // Here the real frame loop runs, so the piece must fall on its own once the drop interval
        // has passed; the extra second is a margin.
        Thread.sleep(game.dropInterval + 1000);
        onEventThread(() -> assertTrue(game.pieceY > y[0]));
    }

    @Test
    public void keysMoveTurnAndDropThePiece() throws Throwable {
        onEventThread(() -> {
            startPlay();
            place(SQUARE, 0, 5, 0);
            // Six LEFT presses from column 5 stop at 1, because the wall blocks column 0; ten
            // RIGHT presses stop at 9, because the square is two cells wide and fills columns 9
            // and 10.
            for (int i = 0; i < 6; i++) {
                pressAction(Canvas.LEFT);
            }
            assertEquals(1, game.pieceX);
            for (int i = 0; i < 10; i++) {
                pressAction(Canvas.RIGHT);
            }
            assertEquals(9, game.pieceX);

            place(L, 0, 4, 0);
            pressAction(Canvas.UP);
            assertSame(GameCanvas.L_B, game.shape);
            // Upright against the right wall, the line has no room to lie down.
            place(LINE, 0, 9, 0);
            pressAction(Canvas.UP);
            assertEquals(0, game.rotation);
            assertSame(GameCanvas.LINE_A, game.shape);

            // DOWN moves one row at once. Moving lastKeyEventTime back by holdThreshold makes the
            // next paint treat the key as held and move another row; after the release, the same
            // shift moves nothing.
            place(SQUARE, 0, 5, 0);
            pressAction(Canvas.DOWN);
            assertEquals(1, game.pieceY);
            game.lastKeyEventTime -= game.holdThreshold;
            paint();
            assertEquals(2, game.pieceY);
            screen.keyReleased(screen.getKeyCode(Canvas.DOWN));
            game.lastKeyEventTime -= game.holdThreshold;
            paint();
            assertEquals(2, game.pieceY);
        });
    }

    @Test
    public void landedPiecesLockAndFullRowsFlashThenClear() throws Throwable {
        onEventThread(() -> {
            startPlay();
            // The square on rows 14 and 15 rests on the floor, so the forced drop locks it for 5
            // points and a new piece appears at row 0.
            place(SQUARE, 0, 5, 14);
            dropFrame();
            assertEquals(5, game.score);
            assertTrue(game.board[15][5] != 0 && game.board[14][6] != 0);
            assertEquals(0, game.pieceY);

            int tiles = colourOf(game.background, 0);
            int picture = colourOf(game.overlay, 0);
            // Below the lowest cells, the tiles cover the bottom row until it clears.
            assertEquals(tiles, pixel(GameCanvas.buffer, 60, 125));
            // Row 15 now holds 1 to 4, the locked square in 5 and 6, then 7 and 8, and the new
            // square fills 9 and 10, so the row is full: 5 + 5 for two locks plus 100 for one
            // line.
            fill(15, 1, 4);
            fill(15, 7, 8);
            place(SQUARE, 0, 9, 14);
            dropFrame();
            assertEquals(FLASHING, game.state);
            assertEquals(5 + 5 + 100, game.score);
            paint();
            assertEquals(colourOf(game.cell, 7), pixel(GameCanvas.buffer, 51, 119));
            // The flash lasts until the eighth paint after the drop, then play resumes.
            for (int i = 0; i < 7; i++) {
                paint();
            }
            assertEquals(RUNNING, game.state);
            // The row above moved down into the cleared one.
            assertTrue(game.board[15][1] == 0 && game.board[15][5] != 0 && game.board[14][5] == 0);
            // boardHeightUsed goes down by one for each cleared line: 15 here, then 13 after the
            // two lines below.
            assertEquals(15, game.boardHeightUsed);
            assertEquals(picture, pixel(GameCanvas.buffer, 60, 125));

            // Rows 14 and 15 are both completed by the square at columns 1 and 2, and two lines at
            // once score 300: 110 + 5 + 300.
            fill(15, 3, 4);
            fill(15, 7, 8);
            fill(14, 3, 10);
            place(SQUARE, 0, 1, 14);
            dropFrame();
            for (int i = 0; i < 8; i++) {
                paint();
            }
            assertEquals(110 + 5 + 300, game.score);
            assertEquals(13, game.boardHeightUsed);
            assertEquals(0, game.board[15][3]);
        });
    }

    @Test
    public void theSixteenthLineWinsTheLevelAndFireStartsTheNext() throws Throwable {
        onEventThread(() -> {
            startPlay();
            int level = Game.level;
            long dropInterval = game.dropInterval;
            int picture = colourOf(game.overlay, 0);
            // With boardHeightUsed at 1, the next cleared line is the last one and wins the level.
            game.boardHeightUsed = 1;
            fill(15, 3, 10);
            place(SQUARE, 0, 1, 14);
            dropFrame();
            for (int i = 0; i < 8; i++) {
                paint();
            }
            assertEquals(LEVEL_COMPLETE, game.state);
            assertEquals(level + 1, Game.level);
            assertEquals(level + 1, saved()[0]);

            // The first FIRE shows the level info over the old picture; the second FIRE and two
            // paints start the next level with faster drops and a new picture.
            pressAction(Canvas.FIRE);
            paint();
            assertEquals(LEVEL_INFO, game.state);
            assertEquals(picture, pixel(frame, 88, 60));
            pressAction(Canvas.FIRE);
            paint();
            paint();
            assertEquals(RUNNING, game.state);
            assertEquals(level + 1, game.level);
            assertTrue(game.dropInterval < dropInterval);
            assertNotEquals(picture, pixel(GameCanvas.buffer, 5, 5));
            assertEquals(colourOf(game.overlay, 0), pixel(GameCanvas.buffer, 5, 5));
        });
    }

    @Test
    public void aPieceThatCannotSpawnEndsTheGame() throws Throwable {
        onEventThread(() -> {
            startPlay();
            // The score is put 50 above the high score so the game over has to raise it. The rows
            // 0 and 1 filled from columns 4 to 8 block the spawn place, so the next piece after
            // the lock cannot appear.
            game.score = Game.highScore + 50;
            fill(0, 4, 8);
            fill(1, 4, 8);
            place(SQUARE, 0, 1, 14);
            dropFrame();
            assertEquals(GAME_OVER, game.state);
            int high = game.score;
            assertEquals(high, Game.highScore);
            assertEquals(high, saved()[1]);

            // FIRE on the game over screen goes back to the menu with the score and the board
            // cleared.
            pressAction(Canvas.FIRE);
            paint();
            assertEquals(MENU, game.state);
            assertEquals(0, game.score);
            assertTrue(game.board[0][5] == 0 && game.board[15][1] == 0);

            // A lower score leaves the high score as it is.
            startPlay();
            game.gameOver();
            assertEquals(high, Game.highScore);
            assertEquals(high, saved()[1]);
        });
    }

    @Test
    public void theStarKeyWinsTheLevel() throws Throwable {
        onEventThread(() -> {
            startPlay();
            int level = Game.level;
            // Config.CHEATS is true, so the star key completes the level at once.
            press(Canvas.KEY_STAR);
            assertEquals(LEVEL_COMPLETE, game.state);
            assertEquals(level + 1, Game.level);
        });
    }

    @Test
    public void aLineClearEmptiesTheTopRow() throws Throwable {
        onEventThread(() -> {
            startPlay();
            // clearLines moves the rows above each full row down by one, so row 0's cell lands in
            // row 1, and row 0 becomes empty inside its walls.
            game.board[0][3] = 5;
            fill(1, 1, 10);
            game.isFull[1] = true;
            game.clearLines();
            assertTrue(game.board[0][0] == 1 && game.board[0][11] == 1);
            for (int x = 1; x <= 10; x++) {
                assertEquals(0, game.board[0][x]);
            }
            assertEquals(5, game.board[1][3]);
        });
    }

    @Test
    public void aPaintedFrameShowsTheFallingPieceInItsColour() throws Throwable {
        onEventThread(() -> {
            startPlay();
            place(T, 0, 4, 3);
            paint();
            // The middle cell of the T's lower row: board column 5, row 4.
            int x = game.contentOffsetX + 5 * 8 - 8 + 4;
            int y = game.contentOffsetY + 4 * 8 + 4;
            assertEquals(colourOf(game.cell, T), pixel(frame, x, y));
            // The tiles stay on the board; beside it the level's picture shows.
            assertEquals(colourOf(game.overlay, 0), pixel(frame, 5, 5));
        });
    }
}
