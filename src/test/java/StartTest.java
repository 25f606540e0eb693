/*
 * Checks start-up: the sound prompt on screen 19, the splash on screen 1, then screen 16, where
 * all nine images load and the 3-second menu track plays, and finally the main menu on screen 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptSplashAndTitleLeadToTheMainMenu() throws Exception {
        ShooterCanvas canvas = Phone.start();
        assertEquals(19, canvas.screen);
        Phone.click(Phone.SOFT_RIGHT);
        Phone.waitForScreen(1);
        Phone.click(Phone.FIRE);
        Phone.waitForScreen(16);
        Phone.waitFor(() -> canvas.images[8] != null);
        for (int i = 0; i < 9; i++) {
            assertNotNull("art " + i, canvas.images[i]);
        }
        assertNotNull(ShooterCanvas.splashImage);
        assertEquals(3000000, Phone.playing());
        Phone.click(Phone.FIRE);
        Phone.waitForScreen(3);

        // without a save, Continue (item 0) is skipped both ways
        assertFalse(ShooterCanvas.hasSave);
        assertEquals(1, ShooterCanvas.menuSelection);
        // UP from item 1 wraps to item 5, past the hidden item 0, and DOWN from item 5 wraps back
        // to item 1.
        Phone.click(Phone.UP);
        assertEquals(5, ShooterCanvas.menuSelection);
        Phone.click(Phone.DOWN);
        assertEquals(1, ShooterCanvas.menuSelection);
        Phone.click(Phone.DOWN);
        assertEquals(2, ShooterCanvas.menuSelection);
    }
}
