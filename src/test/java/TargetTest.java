/*
 * Checks targets over three levels. The first take scores 10, adds one enemy and moves the target.
 * Taking the rest clears level 0 with 40 points, and walls appear on the next level. Reaching
 * level 2 gives back a lost life and sets eight targets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TargetTest {
    @Test
    public void targetsScoreAddEnemiesAndClearLevels() throws Exception {
        ShooterCanvas canvas = Phone.toMenu(false);
        Phone.newGame();
        int[] before = { ShooterCanvas.targetX, ShooterCanvas.targetY };
        long[] enemies = new long[1];
        Phone.run(() -> {
            Phone.clearField();
            ShooterCanvas.playerX = ShooterCanvas.targetX;
            ShooterCanvas.playerY = ShooterCanvas.targetY - 8;
        });
        // The enemies are counted in the poll that sees the take, before clearField removes what
        // the take added.
        Phone.waitFor(() -> {
            enemies[0] = Arrays.stream(ShooterCanvas.enemyX).filter(x -> x != -1979).count();
            return ShooterCanvas.targetsLeft == 4 && Phone.clearField();
        });
        assertEquals(10, ShooterCanvas.score);
        assertEquals(1, enemies[0]);
        // Comparing x * 1000 + y catches a move along either axis.
        assertNotEquals(before[0] * 1000 + before[1], ShooterCanvas.targetX * 1000 + ShooterCanvas.targetY);

        while (canvas.screen == 5) {
            Phone.takeTarget();
        }
        // the last target clears the level and scores nothing
        assertEquals(6, canvas.screen);
        // Four takes at 10 points each, with the fifth scoring nothing, give 40.
        assertEquals(40, ShooterCanvas.score);
        assertEquals(1, ShooterCanvas.level);
        assertEquals(3, ShooterCanvas.lives);
        Phone.click(Phone.FIRE);
        Phone.waitForScreen(13);
        assertEquals(5, ShooterCanvas.targetsLeft);
        // -1979 marks an empty slot, as clearField writes it, so any other value shows a wall in
        // slot 0.
        assertTrue(ShooterCanvas.wallX[0] != -1979);

        // the third level gives back a lost life
        Phone.fire();
        Phone.hitPlayer();
        assertEquals(2, ShooterCanvas.lives);
        Phone.fire();
        Phone.clearLevel();
        assertEquals(2, ShooterCanvas.level);
        assertEquals(3, ShooterCanvas.lives);
        assertEquals(8, ShooterCanvas.targetsLeft);
    }
}
