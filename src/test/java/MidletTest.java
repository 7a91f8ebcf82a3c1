import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator, in-process and without a display, once for each test class. */
public abstract class MidletTest {

    // GameCanvas's states.
    static final int MENU = 0, RUNNING = 2, PAUSED = 3, LEVEL_COMPLETE = 4, LEVEL_INFO = 5, GAME_OVER = 8, FLASHING = 10;

    static Screen screen;
    static GameCanvas game;
    static Image frame;

    interface Step {
        void run() throws Exception;
    }

    @BeforeClass
    public static void startMidlet() {
        // With the system class loader, the test and the MIDlet share one set of static fields, so
        // Game.canvas can be read here.
        Headless.main(new String[] {"--usesystemclassloader", "Game"});
        screen = Game.canvas;
        game = screen.game;
        // This off-screen image has the canvas size, so a paint into it lays out like the screen
        // does.
        frame = Image.createImage(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }

    /** Runs the step on the event thread, where the frame loop paints, so that no frame comes in between. */
    static void onEventThread(final Step step) throws Throwable {
        // An array, so that the lambda can hand the failure back to the test thread.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(screen.midlet).callSerially(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        // A timeout means the step never ran at all.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run the step");
        }
        if (failure[0] != null) {
            // Rethrows on the test thread, so JUnit reports assertion failures from the step.
            throw failure[0];
        }
    }

    /** A new game from the menu: FIRE, then the frame that starts play. */
    static void startPlay() {
        game.reset(true);
        pressAction(Canvas.FIRE);
        paint();
    }

    static void press(int keyCode) {
        screen.keyPressed(keyCode);
    }

    static void pressAction(int gameAction) {
        press(screen.getKeyCode(gameAction));
    }

    static void paint() {
        screen.paint(frame.getGraphics());
    }

    /** A frame once the drop time has passed. */
    static void dropFrame() {
        // Moving lastDropTime back one interval makes the next frame treat the drop as due.
        game.lastDropTime -= game.dropInterval;
        paint();
    }

    static void place(int type, int rotation, int x, int y) {
        game.pieceType = type;
        game.rotation = rotation;
        // The shape is set along with the type and rotation, so all three agree.
        game.shape = GameCanvas.PIECES[type][rotation];
        game.pieceX = x;
        game.pieceY = y;
    }

    static void fill(int row, int fromColumn, int toColumn) {
        for (int x = fromColumn; x <= toColumn; x++) {
            // A 1 marks a filled cell; columns 0 and 11 are the walls and hold 1.
            game.board[row][x] = 1;
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so only the colour is compared.
        return rgb[0] & 0xffffff;
    }

    static int colourOf(Sprite sprite, int frameIndex) {
        Image image = Image.createImage(sprite.width, sprite.height);
        sprite.draw(image.getGraphics(), frameIndex, 0, 0);
        return pixel(image, 0, 0);
    }

    /** The level and the high score as the game saved them in its RecordStore. */
    static int[] saved() throws Exception {
        // The name must match Game.STORE_NAME; false makes a missing store throw instead of being
        // created.
        RecordStore store = RecordStore.openRecordStore("game", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] values = {in.readInt(), in.readInt()};
        store.closeRecordStore();
        return values;
    }
}
