import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {

    private static final String STORE_NAME = "game";

    public static Screen canvas;
    public static int level = 1;
    public static int highScore;
    public static boolean pauseRequested;
    public static Sprite logoSprite;

    private static Vector texts;
    private static final Random random = new Random();

    protected void startApp() {
        // startApp runs again after every pause; the game is made only the first time.
        if (canvas != null) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first record added to a store gets id 1, and saveHighScore keeps the data in
            // that record.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The order must match saveHighScore: the level first, then the high score.
                level = in.readInt();
                highScore = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Without saved data the game starts at level 1 with no high score.
        }
        canvas = new Screen(this);
        // GameCanvas reads the screen size in static fields, so full screen has to come first.
        canvas.setFullScreenMode(true);
        // GameCanvas is created only after full screen mode is set, so it reads the full screen
        // size.
        canvas.game = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        // Only a flag is set here; a running game pauses on its next frame and clears the flag.
        pauseRequested = true;
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Saves the level and the high score together, as one record.
    public static void saveHighScore() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.writeInt(highScore);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds record 1; every later save overwrites it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // The game goes on unsaved.
        }
    }

    public static int randomInt(int n) {
        // Gives 0 to n - 1; n must be positive, or Random throws IllegalArgumentException.
        return random.nextInt(n);
    }

    // Loads the string table, one string a line, and the logo; they are kept after the first call.
    public static void loadResources() {
        if (texts != null) {
            return;
        }
        texts = new Vector();
        try {
            Reader in = new InputStreamReader(Game.class.getResourceAsStream("/text.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            // A '\r' before a '\n' stays at the end of its line; the index passed to text is the
            // line number counted from 0.
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c == '\n') {
                    texts.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            // The last line is added even when empty, so a trailing newline leaves one empty
            // string at the end.
            texts.addElement(line.toString());
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("/text.txt");
        }
        logoSprite = Sprite.loadById(0, 64);
    }

    /**
     * Throws if loadResources has not run yet or if i is past the last line.
     */
    public static String text(int i) {
        return (String) texts.elementAt(i);
    }

    /**
     * Draws s with its top left at (x, y) and returns its width. An x of 10000 centres it across
     * the screen, and a null g only measures.
     */
    public static int drawText(Graphics g, String s, int x, int y) {
        Font font = Font.getDefaultFont();
        int width = font.stringWidth(s);
        if (g != null) {
            if (x == 10000) {
                // Shift binds looser than minus, so this halves the free space: 176 wide and 60 of
                // text gives x = 58.
                x = GameCanvas.canvasWidth - width >> 1;
            }
            g.setFont(font);
            g.setColor(0xffffff);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return width;
    }

}
