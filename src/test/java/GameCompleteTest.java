/*
 * Checks the end of the game. After seven cleared levels and a save, taking the last level's
 * targets leaves level at 8. Fire then shows screen 14 and the save store C is gone, and the right
 * soft key leads to screen 10, the name entry that HighScoreTest also uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GameCompleteTest {
    @Test
    public void clearingTheLastLevelWinsTheGame() throws Exception {
        ShooterCanvas canvas = Phone.toMenu(false);
        Phone.newGame();
        for (int level = 0; level < 7; level++) {
            Phone.clearLevel();
        }
        Phone.saveAndContinue();
        while (canvas.screen == 5) {
            Phone.takeTarget();
        }
        assertEquals(8, ShooterCanvas.level);
        Phone.click(Phone.FIRE);
        assertEquals(14, canvas.screen);
        assertFalse(Phone.storeExists("C"));
        Phone.click(Phone.SOFT_RIGHT);
        assertEquals(10, canvas.screen);
    }
}
