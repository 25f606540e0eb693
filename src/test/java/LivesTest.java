import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

        Phone.pause();
        Phone.choose(3);
        Phone.waitForScreen(3);
        assertTrue(Phone.storeExists("C"));
        Phone.choose(0);
        Phone.waitForScreen(13);
        Phone.fire();
        Phone.gameOver();
        assertEquals(0, ShooterCanvas.lives);
        assertFalse(Phone.storeExists("C"));

        // 10 points do not make the high scores
        Phone.click(Phone.SOFT_RIGHT);
        Phone.waitForScreen(3);
        assertFalse(ShooterCanvas.hasSave);
        assertEquals(1, ShooterCanvas.menuSelection);
    }
}
