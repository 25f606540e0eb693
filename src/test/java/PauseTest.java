/*
 * Checks the pause menu. Item 0 resumes play, and hiding the canvas pauses the game. Item 1
 * restarts at level 0, item 2 opens settings, which the left soft key leaves, and item 3 saves to
 * store C and returns to the main menu with Continue selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuContinuesRestartsOpensSettingsAndSaves() throws Exception {
        ShooterCanvas canvas = Phone.toMenu(false);
        Phone.newGame();
        Phone.takeTarget();
        Phone.pause();
        Phone.choose(0);
        assertEquals(5, canvas.screen);

        // the phone hides the canvas, say for a call
        Phone.run(() -> Display.getDisplay(MidletHost.midlet).setCurrent(new Form("call")));
        Phone.waitForScreen(17);
        // The canvas is shown again so that the following clicks reach it.
        Phone.run(() -> Display.getDisplay(MidletHost.midlet).setCurrent(canvas));

        Phone.choose(1);
        Phone.waitForScreen(13);
        assertEquals(0, ShooterCanvas.level);
        assertEquals(0, ShooterCanvas.score);
        assertEquals(5, ShooterCanvas.targetsLeft);
        Phone.fire();
        Phone.pause();
        Phone.choose(2);
        assertEquals(18, canvas.screen);
        Phone.click(Phone.SOFT_LEFT);
        assertEquals(17, canvas.screen);

        Phone.choose(3);
        assertEquals(3, canvas.screen);
        assertTrue(Phone.storeExists("C"));
        assertTrue(ShooterCanvas.hasSave);
        assertEquals(0, ShooterCanvas.menuSelection);
    }
}
