/*
 * Runs a falling-block puzzle on a J2ME canvas, holding the walled board, the current and next
 * piece, the score and a state machine driven by paint and the key handlers. Each paint call blits
 * an off-screen buffer that holds the settled field, draws the falling piece and the next preview
 * over it, and then runs one step of the current state. In the running state that step drops the
 * piece on a timer; a landing goes through lockPiece, the flashing state, clearLines and
 * spawnPiece. Key handlers move and rotate the piece through canMove, which both tests and commits
 * a position, and use the fire and soft keys to move between states. drawField must rerun after
 * every board change so the buffer matches the board, and a level ends when boardHeightUsed, which
 * starts at ROWS and falls by one per cleared row, reaches zero.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas {

    /**
     * Each shape is a row-major grid where 1 marks a block; that value is added to the piece's
     * colour offset when it is stored in the board.
     */
    public static final byte[][] S_A = {
        {1, 1, 0},
        {0, 1, 1}
    };

    public static final byte[][] S_B = {
        {0, 1},
        {1, 1},
        {1, 0}
    };

    public static final byte[][] L_A = {
        {1, 1, 1},
        {0, 0, 1}
    };

    public static final byte[][] L_B = {
        {0, 1},
        {0, 1},
        {1, 1}
    };

    public static final byte[][] L_C = {
        {1, 0, 0},
        {1, 1, 1}
    };

    public static final byte[][] L_D = {
        {1, 1},
        {1, 0},
        {1, 0}
    };

    public static final byte[][] J_A = {
        {0, 0, 1},
        {1, 1, 1}
    };

    public static final byte[][] J_B = {
        {1, 0},
        {1, 0},
        {1, 1}
    };

    public static final byte[][] J_C = {
        {1, 1, 1},
        {1, 0, 0}
    };

    public static final byte[][] J_D = {
        {1, 1},
        {0, 1},
        {0, 1}
    };

    public static final byte[][] SQUARE = {
        {1, 1},
        {1, 1}
    };

    public static final byte[][] LINE_A = {
        {0, 1},
        {0, 1},
        {0, 1},
        {0, 1}
    };

    public static final byte[][] LINE_B = {
        {0, 0, 0, 0},
        {1, 1, 1, 1}
    };

    public static final byte[][] Z_A = {
        {0, 1, 1},
        {1, 1, 0}
    };

    public static final byte[][] Z_B = {
        {1, 0},
        {1, 1},
        {0, 1}
    };

    public static final byte[][] T_A = {
        {0, 1, 0},
        {1, 1, 1}
    };

    public static final byte[][] T_B = {
        {0, 1, 0},
        {0, 1, 1},
        {0, 1, 0}
    };

    public static final byte[][] T_C = {
        {0, 0, 0},
        {1, 1, 1},
        {0, 1, 0}
    };

    public static final byte[][] T_D = {
        {0, 1, 0},
        {1, 1, 0},
        {0, 1, 0}
    };

    /**
     * PIECES[type][rotation] selects a shape; rotation wraps through 0..3 with & 3, so two-state
     * pieces list each shape twice and the square four times, e.g. UP on type 4 at rotation 1
     * (LINE_B) selects rotation 2, LINE_A.
     */
    public static final byte[][][][] PIECES = {
        {S_A, S_B, S_A, S_B},
        {L_A, L_B, L_C, L_D},
        {J_A, J_B, J_C, J_D},
        {SQUARE, SQUARE, SQUARE, SQUARE},
        {LINE_A, LINE_B, LINE_A, LINE_B},
        {Z_A, Z_B, Z_A, Z_B},
        {T_A, T_B, T_C, T_D}
    };

    /**
     * Type i gets offset i << 4, so a stored cell carries its type in the high nibble: a J block
     * is 0x20 + 1 = 0x21, and v >> 4 in drawCell gives frame 2; the largest value, 0x61, still
     * fits a byte.
     */
    public static final byte[] PIECE_COLOR_OFFSETS = {
        0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60
    };

    public static final int THEME_COUNT = Screen.THEME_COUNT;

    /**
     * Only used divided by 10, giving a flash of 8 frames in lockPiece.
     */
    private static final int FRAME_INTERVAL = 80;

    /**
     * These static fields read Game.canvas when the class is first initialised, so Game.canvas
     * must already exist at that point.
     */
    public static final int canvasWidth = Game.canvas.getWidth();
    public static final int canvasHeight = Game.canvas.getHeight();

    /**
     * The shift binds looser than the minus, so this is (canvasWidth - 81) / 2, centring the
     * 81-pixel board; a 176-pixel canvas gives 47.
     */
    public int boardX = canvasWidth - 81 >> 1;
    public int boardY = 0;
    public int contentOffsetX = boardX;
    /**
     * Raises the field so its bottom snaps to 8-pixel steps: a 180-pixel canvas gives 180 % 8 = 4
     * and -(8 - 4) - 1 = -5, while a height that is a multiple of 8 gives -1.
     */
    public int contentOffsetY = -(BLOCK_SIZE - (canvasHeight % BLOCK_SIZE == 0 ? BLOCK_SIZE : canvasHeight % BLOCK_SIZE)) - 1;
    public int boardWidth = 81;

    /**
     * Static, so the image outlives an instance; reset creates it only while it is null, sized to
     * the theme sprite.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    /**
     * While non-null, the next drawField paints it into the buffer once and then swaps in the
     * level overlay.
     */
    public Sprite theme;
    public Sprite overlay;
    public Sprite background;
    public Sprite cell;
    public Sprite nextPreview;

    public String exitStr;
    public String resumeStr;
    public String pressToStartStr;
    public String nameStr;
    public String levelStr;
    public String levelCompleteStr;
    public String loseStr;
    public String scoreStr;
    public String HSStr;

    /**
     * ROWS + 1 rows by COLS + 2 columns; reset sets column 0, column COLS + 1 and row ROWS to 1 as
     * walls and floor, and 0 means empty.
     */
    public byte[][] board;
    public byte[][] shape;
    public byte[][] nextShape;
    /**
     * Starts at ROWS and falls by one per cleared row; drawField shows background only over this
     * many rows, and zero ends the level.
     */
    public int boardHeightUsed;
    /**
     * Board cell of the shape's top-left corner, changed by canMove and spawnPiece.
     */
    public int pieceX;
    public int pieceY;
    public int pieceType;
    public int nextType;
    public int rotation;
    public int nextRotation;
    /**
     * Milliseconds between timed drops, taken from DROP_TIMINGS by level in reset.
     */
    public long dropInterval;

    public int score;
    public int level;
    /**
     * Frames left in the flashing state; paint counts it down to zero.
     */
    public int flashDuration;
    public boolean[] isFull;
    public int fieldHeight;
    public int state;
    public boolean blink;
    /**
     * prevFrameDelay and origState are saved on pause and restored by resumeFromPause.
     */
    public int prevFrameDelay;
    public int origState;
    public int pendingState;
    public long lastDropTime;
    public long lastKeyEventTime;
    /**
     * Milliseconds between soft-drop steps while DOWN is held.
     */
    public long holdThreshold;
    public boolean dirty;
    public boolean downKeyDown;

    /**
     * Indexed by level, with the last entry reused past the end: level 3 gives 600 ms, level 25
     * gives 10 ms.
     */
    public static final int[] DROP_TIMINGS = { 1000, 1000, 800, 600, 400, 300, 250, 200, 180, 160, 140, 120, 100, 90, 80, 70, 60, 50, 40, 30, 20, 10 };

    /**
     * Seeds the piece and preview fields with type 0 so they are set before reset(true), which
     * allocates the board, loads resources and spawns the real pieces; level is read first because
     * reset picks the theme and speed from it.
     */
    public GameCanvas() {
        fieldHeight = canvasHeight;

        level = Game.level;

        dirty = true;

        pendingState = 0;

        pieceType = 0;

        rotation = 0;

        shape = PIECES[pieceType][rotation];

        nextType = 0;
        nextRotation = 0;
        nextShape = PIECES[pieceType][rotation];

        // One flag per board row, so the floor row's index is also valid.
        isFull = new boolean[ROWS + 1];

        pieceX = 1;

        pieceY = 1;

        downKeyDown = false;

        reset(true);
    }

    /**
     * Raises both the global and this instance's level so the next reset(false) picks the new
     * theme and drop speed; the complete screen then waits for FIRE.
     */
    public final void advanceToNextLevel() {
        Game.level++;
        level++;
        Game.saveHighScore();

        state = STATE_LEVEL_COMPLETE;
    }

    /**
     * FIRE moves MENU to START, which paint turns into RUNNING; LEVEL_COMPLETE goes to LEVEL_INFO,
     * then LOADING, then STARTUP, whose reset returns to RUNNING; GAME_OVER goes to
     * GAME_OVER_MENU, whose reset returns to MENU.
     */
    private static final int STATE_MENU = 0;

    private static final int STATE_START = 1;

    private static final int STATE_RUNNING = 2;

    private static final int STATE_PAUSED = 3;

    private static final int STATE_LEVEL_COMPLETE = 4;

    private static final int STATE_LEVEL_INFO = 5;

    private static final int STATE_STARTUP = 6;

    private static final int STATE_LOADING = 7;

    private static final int STATE_GAME_OVER = 8;

    private static final int STATE_GAME_OVER_MENU = 9;

    private static final int STATE_FLASHING_LINES = 10;

    private static final int BLOCK_SIZE = 8;

    private static final int COLS = 10;

    private static final int ROWS = 16;

    public final void paint(Graphics g) {
        // The loading state draws nameStr once and then moves straight to startup, so the next
        // paint reloads the level.
        if (state == STATE_LOADING) {
            overlay.draw(g, 0, 0, 0);
            // An x of 10000 centers the text across the screen (see Game.drawText).
            Game.drawText(g, nameStr, 10000, (canvasHeight - Game.logoSprite.height >> 1) - (Config.TEXT_HEIGHT >> 1));
            state = STATE_STARTUP;
        } else {
            // Startup draws nothing and the level info screen shows only the overlay before its
            // text.
            if (state != STATE_STARTUP) {
                if (state == STATE_LEVEL_INFO) {
                    overlay.draw(g, 0, 0, 0);
                } else {
                    // The buffer is rebuilt every flashing frame because drawField picks the flash
                    // frame from the parity of flashDuration.
                    if (state == STATE_FLASHING_LINES) {
                        drawField();
                    }

                    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

                    if (state != STATE_MENU) {
                        // Moves the origin to board coordinates; the reverse translate follows, so
                        // the preview and text use screen coordinates.
                        g.translate(contentOffsetX, contentOffsetY);

                        // draw the falling piece
                        int colorBase = PIECE_COLOR_OFFSETS[pieceType];
                        // Skipped in these states because lockPiece has already copied the piece
                        // into the board.
                        if (state != STATE_FLASHING_LINES && state != STATE_LEVEL_COMPLETE) {
                            for (int r = 0; r < shape.length; r++) {
                                for (int c = 0; c < shape[0].length; c++) {
                                    byte cellVal = shape[r][c];
                                    if (cellVal > 0) {
                                        // A block at shape cell (r, c) lands in board cell (pieceY
                                        // + r, pieceX + c); with pieceX 5 and c 1 that is x 48,
                                        // which drawCell shifts to 40.
                                        drawCell(g, (pieceX + c) * BLOCK_SIZE, (pieceY + r) * BLOCK_SIZE, colorBase + cellVal);
                                    }
                                }
                            }
                        }

                        g.translate(-contentOffsetX, -contentOffsetY);

                        // draw next preview
                        int nextBase = PIECE_COLOR_OFFSETS[nextType];
                        for (int r = 0; r < nextShape.length; r++) {
                            for (int c = 0; c < nextShape[0].length; c++) {
                                byte cellVal = nextShape[r][c];
                                if (cellVal > 0) {
                                    // The frame is the type index; preview blocks sit on a 3-pixel
                                    // grid whose left edge is 16 pixels inside the board's right
                                    // edge, e.g. column 2 at contentOffsetX + boardWidth - 10.
                                    nextPreview.draw(g,
                                            (cellVal + nextBase) >> 4,
                                            contentOffsetX + boardWidth + (c * 3) - 16,
                                            (r * 3) + 4);
                                }
                            }
                        }
                    }
                }
            }

            switch(state) {
                case STATE_MENU:
                    // A 200 ms frame delay with blink toggled each frame makes the prompt flash,
                    // and dirty is set again every frame.
                    Screen.setFrameDelay(200);
                    drawMenu(g, new StringBuffer().append(levelStr).append(" ").append(level).toString(), new StringBuffer().append(HSStr).append(" ").append(Game.highScore).toString(), false);
                    blink = !blink;
                    markDirty();
                    break;
                case STATE_START:
                    // Restores the fast frame delay and drops any stale pause request before play
                    // starts.
                    Screen.setFrameDelay(5);
                    Game.pauseRequested = false;
                    state = STATE_RUNNING;
                    break;
                case STATE_RUNNING:
                    // drop using delta time, support soft drop
                    long now = System.currentTimeMillis();
                    // With dropInterval 600 and holdThreshold 100, a held DOWN drops every 100 ms,
                    // otherwise every 600 ms; both timestamps reset on each drop, so the soft drop
                    // repeats at holdThreshold.
                    boolean doDrop = (downKeyDown && (now - lastKeyEventTime >= holdThreshold)) || (now - lastDropTime >= dropInterval);
                    if (doDrop) {
                        lastDropTime = now;
                        lastKeyEventTime = now;
                        // canMove has already moved the piece when it returns true, so only a
                        // blocked drop lands the piece.
                        if (!canMove(0, 1)) {
                            // award small points for landing a piece
                            score += 5;
                            // lockPiece returns true when it started the flash; the next piece
                            // then waits for the flashing branch.
                            if (!lockPiece()) {
                                // try spawn immediately
                                if (!spawnPiece()) gameOver();
                            }
                        }
                    }

                    // If pause requested, enter paused state
                    if (Game.pauseRequested) {
                        Game.pauseRequested = false;
                        // Saves the same values as enterPause so resumeFromPause can restore them.
                        origState = state;
                        prevFrameDelay = Screen.getFrameDelay();
                        state = STATE_PAUSED;
                    }
                    break;
                case STATE_PAUSED:
                    Screen.setFrameDelay(200);
                    if (blink) {
                        Game.drawText(g, resumeStr, 1, canvasHeight - Config.TEXT_HEIGHT - 1);
                        // drawText with a null Graphics is called for its return value, taken as
                        // the text width, so the exit label ends one pixel from the right edge.
                        Game.drawText(g, exitStr, canvasWidth - Game.drawText(null, exitStr, 0, 0) - 1, canvasHeight - Config.TEXT_HEIGHT - 1);
                    }
                    blink = !blink;
                    markDirty();
                    break;
                case STATE_LEVEL_COMPLETE:
                    Screen.setFrameDelay(200);
                    drawMenu(g, levelCompleteStr, null, false);
                    blink = !blink;
                    markDirty();
                    break;
                case STATE_LEVEL_INFO:
                    // showNow moves the prompt to the bottom line; this state sets no frame delay
                    // and does not mark dirty.
                    drawMenu(g, "", null, true);
                    blink = !blink;
                    break;
                case STATE_STARTUP:
                    // reload the level
                    reset(false);
                    break;
                case STATE_GAME_OVER:
                    Screen.setFrameDelay(200);
                    drawMenu(g, loseStr, new StringBuffer().append(scoreStr).append(" ").append(score).toString(), false);
                    blink = !blink;
                    markDirty();
                    break;
                case STATE_GAME_OVER_MENU:
                    // reset(true) allocates an empty board, zeroes the score and returns to MENU.
                    reset(true);
                    break;
                case STATE_FLASHING_LINES:
                    // Flash handling
                    flashDuration--;
                    if (flashDuration == 0) {
                        // false means boardHeightUsed reached zero, so the level ends instead of
                        // spawning.
                        if (clearLines()) {
                            drawField();
                            if (!spawnPiece()) gameOver();
                            else {
                                Screen.setFrameDelay(5);
                                Game.pauseRequested = false;
                                state = STATE_RUNNING;
                                // Restarting the drop clock gives the new piece a full interval
                                // before its first timed drop.
                                lastDropTime = System.currentTimeMillis();
                            }
                        } else {
                            drawField();
                            advanceToNextLevel();
                        }
                    }
                    break;
            }
        }
    }

    public final void drawField() {
        // The theme is painted into the buffer once; the overlay for this level's theme id then
        // replaces it.
        if (theme != null) {
            theme.draw(bufferGraphics, 0, 0, 0);
            theme = null;
            overlay = Sprite.loadById(1 + (level - 1) % THEME_COUNT, 64);
        }

        // The overlay fills the board column, then clipRect narrows drawing to the top
        // boardHeightUsed rows, so background covers only those rows; after 3 clears, 13 rows give
        // 104 pixels of background.
        setClipArea(bufferGraphics, boardX, boardY, boardWidth, fieldHeight);

        overlay.draw(bufferGraphics, 0, 0, 0);

        bufferGraphics.clipRect(0, 0, canvasWidth, boardHeightUsed * BLOCK_SIZE);

        // Tiles the whole canvas and relies on the clip to limit what shows.
        for (int j = 0; j < canvasHeight; j += background.height) {
            for (int i = 0; i < canvasWidth; i += background.width) {
                background.draw(bufferGraphics, 0, i, j);
            }
        }

        // Draws a 3-pixel bar at the bottom of the background region, e.g. y 101 to 103 for 13
        // rows; none at full height.
        if (boardHeightUsed < ROWS) {
            bufferGraphics.setColor(0x669999);
            bufferGraphics.fillRect(boardX, boardHeightUsed * BLOCK_SIZE - 3, boardWidth, 3);
        }

        // The clip is widened before the cells are drawn so blocks below the narrowed region still
        // appear.
        setClipArea(bufferGraphics, 0, 0, canvasWidth, canvasHeight);
        bufferGraphics.translate(contentOffsetX, contentOffsetY);

        int cellVal = 0;
        boolean flashEffect = (state == STATE_FLASHING_LINES) && ((flashDuration & 1) == 0);
        for (int y = 0; y < ROWS; y++) {
            // Only the COLS play columns are drawn; the wall columns are skipped.
            for (int x = 1; x < COLS + 1; x++) {
                cellVal = board[y][x];
                if (flashEffect && isFull[y]) {
                    cellVal = PIECE_COLOR_OFFSETS.length << 4;
                }
                if (cellVal > 0) {
                    drawCell(bufferGraphics, x * BLOCK_SIZE, y * BLOCK_SIZE, cellVal);
                }
            }
        }

        bufferGraphics.translate(-contentOffsetX, -contentOffsetY);

        // Leaves the buffer's clip at full canvas size for later drawing.
        setClipArea(bufferGraphics, 0, 0, canvasWidth, canvasHeight);
    }

    public final void markDirty() {
        dirty = true;
    }

    public final void drawCell(Graphics g, int x, int y, int v) {
        // The frame is the type nibble; the x shift makes column 1 start at translated x 0, so the
        // 10 play columns span 80 of the board's 81 pixels.
        cell.draw(g, v >> 4, x - BLOCK_SIZE, y);
    }

    public final void setClipArea(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    // lockPiece: apply colored piece to board, compute cleared lines and start flash if needed
    public final boolean lockPiece() {
        int colorBase = PIECE_COLOR_OFFSETS[pieceType];
        // copy piece to board
        for (int i = 0; i < shape.length; i++) {
            for (int j = 0; j < shape[0].length; j++) {
                if (shape[i][j] > 0) {
                    board[pieceY + i][pieceX + j] = (byte) (colorBase + shape[i][j]);
                }
            }
        }

        // detect completed rows within piece bounds
        int lines = 0;
        // Only rows the piece covers can have become full; the scan includes the wall cells, which
        // are 1, so a row is full when all COLS play cells are set.
        for (int i = 0; i < shape.length; i++) {
            int y = pieceY + i;
            isFull[y] = true;
            for (int x = 0; x < COLS + 2; x++) {
                if (board[y][x] == 0) {
                    isFull[y] = false;
                    break;
                }
            }
            if (isFull[y]) {
                lines++;
                // trigger flash loop for a number of frames
                state = STATE_FLASHING_LINES;
                // 80 / 10 = 8 frames, shown at the 200 ms delay set next.
                flashDuration = FRAME_INTERVAL / 10;
                Screen.setFrameDelay(200);
            }
        }

        // simple scoring: 1 line = 100, 2 = 300, 3 = 500, 4 = 800
        switch(lines) {
            case 1: score += 100; break;
            case 2: score += 300; break;
            case 3: score += 500; break;
            case 4: score += 800; break;
            default: break;
        }

        // After marking, if no lines found return false so caller spawns next
        drawField();
        return state == STATE_FLASHING_LINES;
    }

    // clearLines: remove full rows, return false once the level's line quota is used up
    public final boolean clearLines() {
        for (int row = 0; row < isFull.length; row++) {
            if (isFull[row]) {
                // shift down rows above
                for (int rr = row; rr > 0; rr--) {
                    // Each full row is removed by copying every row above it down one, walking
                    // from this row up to row 0; row 0's play cells are then emptied. Rows are
                    // scanned top to bottom, so a full row lower down is still in place when its
                    // turn comes.
                    System.arraycopy(board[rr - 1], 0, board[rr], 0, COLS + 2);
                }
                // Starting at 1 keeps row 0's wall cells while its play cells are emptied.
                for (int x = 1; x < COLS + 1; x++) board[0][x] = 0;
                isFull[row] = false;
                // Each cleared row counts against the level's quota.
                boardHeightUsed--;
            }
        }
        return boardHeightUsed > 0;
    }

    public final boolean spawnPiece() {
        // New pieces start at column 5 of the top row.
        pieceX = COLS >> 1;
        pieceY = 0;
        pieceType = nextType;
        rotation = nextRotation;
        shape = nextShape;

        nextType = Game.randomInt(PIECES.length);
        nextRotation = Game.randomInt(3);
        nextShape = PIECES[nextType][nextRotation];

        // canMove(0, 0) tests the spawn cells without moving; false makes callers end the game.
        return canMove(0, 0);
    }

    public final void enterPause(boolean leftKey) {
        origState = state;
        prevFrameDelay = Screen.getFrameDelay();
        state = STATE_PAUSED;
    }

    /**
     * This does not change the state; it only records STATE_PAUSED in pendingState, which
     * getPendingState returns, and Screen's loop then ends the MIDlet.
     */
    public final void requestExit() {
        Screen.setFrameDelay(prevFrameDelay);
        pendingState = STATE_PAUSED;
    }

    /**
     * Tests the shape at the offset position and, on success, commits it, so callers use it both
     * to move and, with (0, 0), to test the current spot.
     */
    public final boolean canMove(int dx, int dy) {
        int newX = pieceX + dx;
        int newY = pieceY + dy;
        for (int i = 0; i < shape.length; i++) {
            for (int j = 0; j < shape[0].length; j++) {
                // There are no bounds checks here. The walls in column 0 and column COLS + 1,
                // and the floor in row ROWS, are nonzero, so a move into them fails
                // before any index can run past the board.
                if (shape[i][j] > 0 && board[i + newY][j + newX] > 0) {
                    return false;
                }
            }
        }
        pieceX = newX;
        pieceY = newY;
        return true;
    }

    public final void resumeFromPause() {
        Screen.setFrameDelay(prevFrameDelay);
        state = origState;
        markDirty();
    }

    public final void keyPressed(int keyCode, int gameAction) {
        // The left soft key toggles pause and is ignored on the level screens.
        if (isLeftSoftKey(keyCode)) {
            if (state == STATE_LEVEL_COMPLETE || state == STATE_LEVEL_INFO) {
                return;
            }
            if (state == STATE_PAUSED) {
                resumeFromPause();
            } else {
                enterPause(true);
            }
            return;
        }

        // The right soft key pauses, or asks to exit when already paused.
        if (isRightSoftKey(keyCode)) {
            if (state == STATE_LEVEL_COMPLETE || state == STATE_LEVEL_INFO) {
                return;
            }
            if (state == STATE_PAUSED) {
                requestExit();
            } else {
                enterPause(false);
            }
            return;
        }

        switch(keyCode) {
            case Canvas.KEY_STAR:
                if (Config.CHEATS) {
                    advanceToNextLevel();
                }
                break;
            default:
                switch(gameAction) {
                    case Canvas.UP:
                        if (state == STATE_RUNNING) {
                            // Steps to the next rotation, so 3 wraps to 0; if the new shape
                            // overlaps, (rotation + 3) & 3 goes back one step.
                            rotation = (rotation + 1) & 3;
                            shape = PIECES[pieceType][rotation];
                            if (!canMove(0, 0)) {
                                rotation = (rotation + 3) & 3;
                                shape = PIECES[pieceType][rotation];
                            }
                        }
                        break;
                    case Canvas.LEFT:
                        if (state == STATE_RUNNING) canMove(-1, 0);
                        break;
                    case Canvas.RIGHT:
                        if (state == STATE_RUNNING) canMove(1, 0);
                        break;
                    case Canvas.DOWN:
                        if (state == STATE_RUNNING) {
                            // A blocked DOWN lands the piece exactly as a blocked timed drop does.
                            if (!canMove(0, 1)) {
                                // piece cannot fall further: lock it
                                score += 5;
                                if (!lockPiece()) if (!spawnPiece()) gameOver();
                            } else {
                                // Starts the hold timing that the running state uses for soft
                                // drop.
                                downKeyDown = true;
                                lastKeyEventTime = System.currentTimeMillis();
                            }
                        }
                        break;
                    case Canvas.FIRE:
                        switch(state) {
                            case STATE_MENU:
                                state = STATE_START;
                                break;
                            case STATE_LEVEL_COMPLETE:
                                state = STATE_LEVEL_INFO;
                                break;
                            case STATE_LEVEL_INFO:
                                state = STATE_LOADING;
                                break;
                            case STATE_GAME_OVER:
                                state = STATE_GAME_OVER_MENU;
                                break;
                            default: break;
                        }
                        break;
                    default: break;
                }
                break;
        }
    }

    public final void keyReleased(int keyCode, int gameAction) {
        // Only releasing DOWN ends the soft drop; the soft keys are excluded first.
        if (!isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode) && gameAction == Canvas.DOWN) {
            downKeyDown = false;
        }
    }

    public final boolean isLeftSoftKey(int keyCode) { return keyCode == Screen.LEFT_SOFT; }

    public final boolean isRightSoftKey(int keyCode) { return keyCode == Screen.RIGHT_SOFT; }

    public final int getPendingState() { return pendingState; }

    public final void gameOver() {
        // The high score is saved only when beaten.
        if (score > Game.highScore) {
            Game.highScore = score;
            Game.saveHighScore();
        }
        state = STATE_GAME_OVER;
    }

    public final void reset(boolean newGame) {
        if (newGame) {
            state = STATE_MENU;
            // Only a new game gets a fresh board, so reset(false) keeps the blocks already placed.
            board = new byte[ROWS + 1][COLS + 2];
            score = 0;
        } else {
            Game.pauseRequested = false;
            state = STATE_RUNNING;
        }
        blink = true;
        dirty = true;

        // Walls and floor are rewritten on every reset, which leaves an existing board's edges
        // unchanged.
        for (int i = 0; i < ROWS + 1; i++) {
            board[i][0] = 1;
            board[i][COLS + 1] = 1;
        }
        for (int i = 0; i < COLS + 2; i++) {
            board[ROWS][i] = 1;
        }

        // Theme ids cycle through 1..THEME_COUNT, so level 1 and level THEME_COUNT + 1 both use id
        // 1.
        int themeId = 1 + (level - 1) % THEME_COUNT;
        // The old overlay is dropped before System.gc and the sprite loads so its memory is no
        // longer referenced.
        overlay = null;
        System.gc();

        Game.loadResources();

        theme = new Sprite(2112, themeId);

        background = Sprite.load("/k20.hex", 64);
        cell = Sprite.load("/k21.hex", 64);
        nextPreview = Sprite.load("/k22.hex", 64);

        if (buffer == null) {
            buffer = Image.createImage(theme.width, theme.height);
            bufferGraphics = buffer.getGraphics();
        }

        // Each level starts with the full quota of ROWS cleared rows.
        boardHeightUsed = ROWS;

        // Runs after theme is set, so it paints the theme and loads the overlay that later frames
        // draw.
        drawField();

        nameStr = Game.text(9);
        resumeStr = Game.text(0);
        exitStr = Game.text(14);
        pressToStartStr = Game.text(6);
        levelStr = Game.text(5);
        levelCompleteStr = Game.text(7);
        loseStr = Game.text(8);
        scoreStr = Game.text(11);
        HSStr = Game.text(10);
        dropInterval = DROP_TIMINGS[Math.min(level, DROP_TIMINGS.length - 1)];
        // Half the drop interval, capped at 100 ms: level 3 gives min(100, 300) = 100, level 20
        // gives min(100, 10) = 10.
        holdThreshold = Math.min(100L, dropInterval >> 1);
        lastDropTime = System.currentTimeMillis();

        Screen.setFrameDelay(5);

        if (newGame) {
            // The first call only fills the next-piece slot; the second moves it into play and
            // draws a new preview.
            spawnPiece();
            spawnPiece();
        } else if (!spawnPiece()) {
            gameOver();
        }
    }

    public final void drawMenu(Graphics g, String line1, String line2, boolean showNow) {
        // The gap is halved when there is no second line, so a single line sits closer to the
        // prompt.
        int gap = (Config.TEXT_HEIGHT + Config.TEXT_GAP) / (line2 == null ? 2 : 1);
        // The shift binds looser than the minus, so this is (canvasHeight - TEXT_HEIGHT) / 2.
        int centerY = canvasHeight - Config.TEXT_HEIGHT >> 1;

        Game.drawText(g, line1, 10000, centerY - gap);

        if (line2 != null) {
            Game.drawText(g, line2, 10000, centerY);
        }

        if (blink) {
            // showNow puts the prompt on the bottom line; otherwise it sits one gap below the
            // centre.
            int y = showNow ? canvasHeight - Config.TEXT_HEIGHT - 1 : centerY + gap;
            Game.drawText(g, pressToStartStr, 10000, y);
        }
    }

}
