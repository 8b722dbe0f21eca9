import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Exit ends the MIDlet, and with it the host's image loading for the rest of the test JVM: it
 * runs in a JVM of its own.
 */
public class ExitTest {
    @Test
    public void exitEndsTheMidletFromTheRowAndTheRightSoftKey() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.canvas.state);
        assertFalse(Phone.canvas.running);
        // Exit only clears running, so setting it back lets the same canvas take the second route.
        Phone.canvas.running = true;
        Phone.toMainMenu();
        // Eight steps from row 0 reach the last row, which changes to state 3 like the right key.
        for (int i = 0; i < 8; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.SELECT);
        assertEquals(3, Phone.canvas.state);
        assertFalse(Phone.canvas.running);
    }
}
