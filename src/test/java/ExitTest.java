import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MidletTest {

    @Test
    public void leftThenRightSoftKeyEndsTheMidlet() throws Throwable {
        onEventThread(() -> {
            // The left soft key opens the pause menu, and the right soft key there picks Exit,
            // which sets pending state 3.
            press(Screen.LEFT_SOFT);
            press(Screen.RIGHT_SOFT);
            assertEquals(3, game.getPendingState());
        });
        // The frame loop sees the request on its next turn and ends the MIDlet.
        for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(screen.midlet) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(MIDletBridge.getMIDletContext(screen.midlet));
    }
}
