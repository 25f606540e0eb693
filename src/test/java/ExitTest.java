/*
 * Checks that the main menu's item 5 exits: fire on it leaves the canvas on screen 0 and removes
 * the MIDlet's context from MicroEmulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        ShooterCanvas canvas = Phone.toMenu(false);
        while (ShooterCanvas.menuSelection != 5) {
            Phone.click(Phone.DOWN);
        }
        // The context exists while the MIDlet runs, so its absence afterwards shows the destroy
        // went through.
        assertNotNull(MIDletBridge.getMIDletContext(MidletHost.midlet));
        Phone.press(Phone.FIRE);
        assertEquals(0, canvas.screen);
        assertNull(MIDletBridge.getMIDletContext(MidletHost.midlet));
    }
}
