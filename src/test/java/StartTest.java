/*
 * Checks the start of the MIDlet and pausing: the menu after a restart with the saved high score,
 * the soft key toggling pause, and pauseApp taking effect on the next frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends MidletTest {

    @Test
    public void startShowsTheMenuWithLevelOneAndTheHighScoreHeld() throws Throwable {
        onEventThread(() -> {
            // The high score is saved and then zeroed, so the 1234 seen after the restart has to
            // come from the record.
            Game.highScore = 1234;
            Game.saveHighScore();
            Game.highScore = 0;
            // Start again over the record just held, as a new start of the MIDlet would.
            Game.canvas = null;
            screen.midlet.startApp();
            screen = Game.canvas;
            game = screen.game;
            assertEquals(176, GameCanvas.canvasWidth);
            assertEquals(220, GameCanvas.canvasHeight);
            assertEquals(MENU, game.state);
            assertEquals("Level", game.levelStr);
            assertEquals(1, game.level);
            assertEquals("High score", game.HSStr);
            assertEquals(1234, Game.highScore);
            assertEquals("Press FIRE", game.pressToStartStr);
        });
    }

    @Test
    public void leftSoftKeyPausesAndResumes() throws Throwable {
        onEventThread(() -> {
            startPlay();
            assertEquals(RUNNING, game.state);
            // The frame delay is 5 ms during play and 200 ms while paused; the second soft key
            // press resumes without a paint, and the pending state stays 0, so the frame loop goes
            // on.
            assertEquals(5, Screen.getFrameDelay());
            press(Screen.LEFT_SOFT);
            paint();
            assertEquals(PAUSED, game.state);
            assertEquals(200, Screen.getFrameDelay());
            assertEquals("Resume", game.resumeStr);
            assertEquals("Exit", game.exitStr);
            press(Screen.LEFT_SOFT);
            assertEquals(RUNNING, game.state);
            assertEquals(5, Screen.getFrameDelay());
            assertEquals(0, game.getPendingState());
        });
    }

    @Test
    public void pauseAppPausesARunningGameOnItsNextFrame() throws Throwable {
        onEventThread(() -> {
            startPlay();
            // pauseApp only sets pauseRequested; the next paint pauses the game and clears the
            // flag.
            screen.midlet.pauseApp();
            paint();
            assertEquals(PAUSED, game.state);
            assertTrue(!Game.pauseRequested);
        });
    }
}
