/*
 * Checks losing lives. A hit shows screen 12 with two lives left, and fire replays the level with
 * all five targets back. After a save and a continue, losing the last life ends the game and
 * deletes store C.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LivesTest {
    @Test
    public void anEnemyCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        ShooterCanvas canvas = Phone.toMenu(false);
        Phone.newGame();
        Phone.takeTarget();
        Phone.hitPlayer();
        assertEquals(12, canvas.screen);
        assertEquals(2, ShooterCanvas.lives);
        Phone.fire();
        assertEquals(5, ShooterCanvas.targetsLeft);

        Phone.saveAndContinue();
        Phone.gameOver();
        assertEquals(0, ShooterCanvas.lives);
        assertFalse(Phone.storeExists("C"));

        // 10 points do not make the high scores
        Phone.click(Phone.SOFT_RIGHT);
        Phone.waitForScreen(3);
        // With no save left, the menu cursor starts on item 1 instead of Continue.
        assertFalse(ShooterCanvas.hasSave);
        assertEquals(1, ShooterCanvas.menuSelection);
    }
}
