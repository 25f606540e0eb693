/*
 * Checks a new game from menu item 1: the ready banner shows level 0, three lives, five targets
 * and no score. In play, RIGHT moves the player right, key 57 moves right and down, and the HUD
 * keeps the player from going higher. An enemy moving up turns back down at the HUD's edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameShowsTheReadyBannerThenKeysMoveThePlayer() throws Exception {
        Phone.toMenu(false);
        Phone.choose(1);
        Phone.waitForScreen(13);
        assertEquals(0, ShooterCanvas.level);
        assertEquals(3, ShooterCanvas.lives);
        assertEquals(5, ShooterCanvas.targetsLeft);
        assertEquals(0, ShooterCanvas.score);
        Phone.fire();

        Phone.run(() -> {
            Phone.clearField();
            ShooterCanvas.playerX = 40;
            ShooterCanvas.playerY = 100;
        });
        hold(Phone.RIGHT);
        assertTrue(ShooterCanvas.playerX > 40);
        assertEquals(100, ShooterCanvas.playerY);
        int x = ShooterCanvas.playerX;
        hold(57);
        assertTrue(ShooterCanvas.playerX > x);
        assertTrue(ShooterCanvas.playerY > 100);

        // the HUD's lower edge stops the player's box, which starts 8 pixels below its y
        Phone.run(() -> ShooterCanvas.playerY = ShooterCanvas.hudHeight - 6);
        hold(Phone.UP);
        assertEquals(ShooterCanvas.hudHeight - 6, ShooterCanvas.playerY);

        // an enemy turns back down at the same edge
        Phone.run(() -> {
            ShooterCanvas.enemyX[0] = 150;
            ShooterCanvas.enemyY[0] = ShooterCanvas.hudHeight + 11;
            ShooterCanvas.enemyDirection[0] = 2;
            ShooterCanvas.enemySpeed[0] = 4;
        });
        int[] turnedAt = new int[1];
        // The assignment inside the condition records the enemy's y at the first poll that sees
        // direction 3; the > 0 only makes it part of the boolean.
        Phone.waitFor(() -> ShooterCanvas.enemyDirection[0] == 3 && (turnedAt[0] = ShooterCanvas.enemyY[0]) > 0);
        assertTrue(turnedAt[0] >= ShooterCanvas.hudHeight + 11);
    }

    /** Holds the key for a few frames, with no enemy about. */
    static void hold(int keyCode) throws Exception {
        Phone.press(keyCode);
        // Sixteen pauses of about 10 ms span several frames; clearing the field between them keeps
        // enemies and power-ups from ending or changing the move.
        for (int i = 0; i < 16; i++) {
            Phone.run(Phone::clearField);
            Thread.sleep(10);
        }
        Phone.release(keyCode);
    }
}
