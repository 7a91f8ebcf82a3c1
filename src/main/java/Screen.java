/*
 * Runs the game's frame loop on its own thread: each turn repaints, waits for that paint to
 * finish, then sleeps frameDelay milliseconds, until the GameCanvas reports a nonzero pending
 * state and the MIDlet is ended. Painting and key events go straight to the GameCanvas in game, so
 * game must be set before the thread starts. frameDelay is static and shared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Screen extends Canvas implements Runnable {

    public static final int THEME_COUNT = 3;

    public static final int LEFT_SOFT = -6;

    public static final int RIGHT_SOFT = -7;

    // The delay between frames in milliseconds.
    private static int frameDelay;

    public final Game midlet;
    public GameCanvas game;

    public Screen(Game midlet) {
        this.midlet = midlet;
    }

    public static void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    public static int getFrameDelay() {
        return frameDelay;
    }

    // The frame loop: it runs until the game asks to exit, then ends the MIDlet.
    public void run() {
        while (game.getPendingState() == 0) {
            repaint();
            // serviceRepaints blocks until the paint above is done, so frames never queue up
            // behind the sleep.
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        game.paint(g);
    }

    protected void keyPressed(int keyCode) {
        game.keyPressed(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        game.keyReleased(keyCode, getGameAction(keyCode));
    }

}
