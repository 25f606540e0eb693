/*
 * Checks the settings screen from menu item 3. Fire toggles sound and the right and left keys set
 * it on and off. On the volume row they step the volume by 5 within 0 to 100. The right soft key
 * keeps the values in store A, and the left soft key brings back the stored ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void settingsToggleSoundStepVolumeAndKeepOrRestore() throws Exception {
        ShooterCanvas canvas = Phone.toMenu(true);
        Phone.choose(3);
        assertEquals(8, canvas.screen);
        Phone.click(Phone.FIRE);
        assertFalse(ShooterCanvas.soundEnabled);
        Phone.click(Phone.RIGHT);
        assertTrue(ShooterCanvas.soundEnabled);
        Phone.click(Phone.LEFT);
        assertFalse(ShooterCanvas.soundEnabled);

        Phone.click(Phone.DOWN);
        // From the stored 50, one step right gives 55.
        Phone.click(Phone.RIGHT);
        assertEquals(55, ShooterCanvas.volume);
        // Ten more steps would reach 105, so 100 shows the upper clamp; 21 steps down likewise
        // stop at 0.
        for (int i = 0; i < 10; i++) {
            Phone.click(Phone.RIGHT);
        }
        assertEquals(100, ShooterCanvas.volume);
        for (int i = 0; i < 21; i++) {
            Phone.click(Phone.LEFT);
        }
        assertEquals(0, ShooterCanvas.volume);
        Phone.click(Phone.SOFT_RIGHT);
        assertEquals(3, canvas.screen);
        // Store A holds sound, then volume, as bytes, both 0 here.
        assertArrayEquals(new byte[] { 0, 0 }, Phone.record("A"));

        // leaving with the left soft key restores the stored values
        Phone.choose(3);
        // Starting from 0 with sound off: RIGHT on the volume row gives 5, then UP and fire turn
        // sound on.
        Phone.click(Phone.RIGHT);
        Phone.click(Phone.UP);
        Phone.click(Phone.FIRE);
        assertEquals(5, ShooterCanvas.volume);
        assertTrue(ShooterCanvas.soundEnabled);
        Phone.click(Phone.SOFT_LEFT);
        assertEquals(3, canvas.screen);
        assertEquals(0, ShooterCanvas.volume);
        assertFalse(ShooterCanvas.soundEnabled);
    }
}
