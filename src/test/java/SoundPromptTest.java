/*
 * Checks the first-run sound prompt on screen 19: the left soft key turns sound off and the right
 * one turns it on. Each goes to screen 1 and writes sound and volume to store A.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest {
    @Test
    public void softKeysAnswerThePromptAndTheChoiceIsKept() throws Exception {
        Phone.start();
        Phone.click(Phone.SOFT_LEFT);
        Phone.waitForScreen(1);
        assertFalse(ShooterCanvas.soundEnabled);
        assertArrayEquals(new byte[] { 0, 50 }, Phone.record("A"));

        // A second canvas built on the event thread shows the prompt again, where the other soft
        // key flips the stored choice.
        ShooterCanvas second = Phone.call(ShooterCanvas::new);
        assertFalse(ShooterCanvas.soundEnabled);
        assertEquals(19, second.screen);
        Phone.run(() -> {
            second.keyPressed(Phone.SOFT_RIGHT);
            second.keyReleased(Phone.SOFT_RIGHT);
        });
        assertEquals(1, second.screen);
        assertTrue(ShooterCanvas.soundEnabled);
        assertArrayEquals(new byte[] { 1, 50 }, Phone.record("A"));
    }
}
