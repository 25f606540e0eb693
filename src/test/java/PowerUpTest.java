/*
 * Checks power-ups on level 2, after two cleared levels. The first one appears only with the fifth
 * target taken, scores 30 and starts powerTimer just under 200. Each later type is put on the
 * first one's spot by take. In the checks, type 2 makes the next target score 20, type 1 makes a
 * touching enemy vanish for 40 points with no life lost, type 0 slows enemies, and type 3 moves
 * the player 5 pixels a frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PowerUpTest {
    /**
     * Holds the first power-up's x and y, so that take can put every later one at the same spot.
     */
    static int[] spot = new int[2];

    @Test
    public void powerUpsAppearAfterTheirDelayAndWorkByType() throws Exception {
        ShooterCanvas canvas = Phone.toMenu(false);
        Phone.newGame();
        Phone.clearLevel();
        Phone.clearLevel();
        // the delay is 4 targets, so the fifth brings a power-up
        for (int take = 1; take <= 5; take++) {
            assertEquals(-1979, ShooterCanvas.powerUpX);
            int left = ShooterCanvas.targetsLeft;
            Phone.run(() -> {
                Phone.clearField();
                ShooterCanvas.playerX = ShooterCanvas.targetX;
                ShooterCanvas.playerY = ShooterCanvas.targetY - 8;
            });
            // Parking in the same poll that sees the take keeps the player off the new power-up
            // and enemy before the next check.
            Phone.waitFor(() -> ShooterCanvas.targetsLeft < left && Phone.park());
        }
        assertTrue(ShooterCanvas.powerUpX != -1979);
        spot[0] = ShooterCanvas.powerUpX;
        spot[1] = ShooterCanvas.powerUpY;
        int score = ShooterCanvas.score;
        take(ShooterCanvas.powerUpKind);
        assertEquals(score + 30, ShooterCanvas.score);
        // Between 190 and 200 allows for the frames that ran since the power-up was taken.
        assertTrue(ShooterCanvas.powerTimer > 190 && ShooterCanvas.powerTimer < 200);

        take(2);
        score = ShooterCanvas.score;
        Phone.takeTarget();
        assertEquals(score + 20, ShooterCanvas.score);

        take(1);
        score = ShooterCanvas.score;
        Phone.run(() -> {
            ShooterCanvas.enemyX[0] = ShooterCanvas.playerX;
            ShooterCanvas.enemyY[0] = ShooterCanvas.playerY + 12;
            ShooterCanvas.enemySpeed[0] = 0;
        });
        // Under type 1, the enemy put on the player is removed instead of costing a life.
        Phone.waitFor(() -> ShooterCanvas.enemyX[0] == -1979);
        assertEquals(score + 40, ShooterCanvas.score);
        assertEquals(5, canvas.screen);
        assertEquals(3, ShooterCanvas.lives);

        // slowed: one pixel on every other frame instead of 4 a frame, down the open middle lane
        take(0);
        // The timer is read in the same event-thread turn as the placement, so elapsed frames
        // count from there.
        int[] start = Phone.call(() -> {
            ShooterCanvas.enemyX[0] = 88;
            ShooterCanvas.enemyY[0] = 60;
            ShooterCanvas.enemyDirection[0] = 3;
            ShooterCanvas.enemySpeed[0] = 4;
            return new int[] { ShooterCanvas.powerTimer };
        });
        Phone.waitFor(() -> ShooterCanvas.powerTimer <= start[0] - 10);
        int[] end = Phone.call(() -> new int[] { ShooterCanvas.powerTimer, ShooterCanvas.enemyY[0] });
        // Worked bound: if the timer drops by 10, the enemy may move at most (10 + 1) / 2 = 5
        // pixels, where full speed would give 40.
        assertTrue(end[1] - 60 <= (start[0] - end[0] + 1) / 2);

        // faster: 5 pixels a frame instead of 3
        take(3);
        int[] from = Phone.call(() -> {
            Phone.clearField();
            ShooterCanvas.playerX = 10;
            ShooterCanvas.playerY = ShooterCanvas.hudHeight;
            canvas.keyPressed(Phone.RIGHT);
            return new int[] { ShooterCanvas.powerTimer, ShooterCanvas.playerX };
        });
        Phone.waitFor(() -> ShooterCanvas.powerTimer <= from[0] - 5);
        int[] to = Phone.call(() -> {
            canvas.keyReleased(Phone.RIGHT);
            return new int[] { ShooterCanvas.powerTimer, ShooterCanvas.playerX };
        });
        // The timer drops by one per frame, so 6 frames must move the player exactly 30 pixels.
        assertEquals(5 * (from[0] - to[0]), to[1] - from[1]);
    }

    /**
     * Puts a power-up of the type where the first one stood and the player onto it, with the target
     * out of reach meanwhile, then parks the player.
     */
    static void take(int type) throws Exception {
        Phone.run(() -> {
            Phone.clearField();
            // Shifted 1000 to the left, the target's box cannot meet the player's box while the
            // player stands on the spot.
            ShooterCanvas.targetBounds.x -= 1000;
            ShooterCanvas.powerUpX = spot[0];
            ShooterCanvas.powerUpY = spot[1];
            ShooterCanvas.powerUpKind = type;
            ShooterCanvas.playerX = spot[0];
            ShooterCanvas.playerY = spot[1] - 8;
        });
        int[] timer = new int[1];
        Phone.waitFor(() -> {
            if (ShooterCanvas.powerUpX != -1979) {
                return false;
            }
            // The shift is undone in the turn that sees the power-up gone, before another frame
            // runs.
            ShooterCanvas.targetBounds.x += 1000;
            timer[0] = ShooterCanvas.powerTimer;
            return Phone.park();
        });
        // a frame moves the player's box over the HUD
        Phone.waitFor(() -> ShooterCanvas.powerTimer < timer[0]);
        assertEquals(type, ShooterCanvas.powerType);
    }
}
