/*
 * Checks that continuing a saved game restores its whole state. The test clears six levels, pauses
 * right after a take, saves, zeroes score and lives, and continues from the main menu. It then
 * compares two snapshots of level, score, lives, player, target, walls and enemies: one taken
 * before saving and one taken after the restore.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.stream.IntStream;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueRestoresTheSavedGameWithEveryWall() throws Exception {
        ShooterCanvas canvas = Phone.toMenu(false);
        Phone.newGame();
        for (int level = 0; level < 6; level++) {
            Phone.clearLevel();
        }
        // the take adds an enemy; the game is paused before it moves
        int left = ShooterCanvas.targetsLeft;
        Phone.run(() -> {
            Phone.clearField();
            ShooterCanvas.playerX = ShooterCanvas.targetX;
            ShooterCanvas.playerY = ShooterCanvas.targetY - 8;
        });
        // Soft-left is pressed inside the same event-thread poll that sees the take, so play
        // pauses before any frame can move the new enemy; screen 17 is the screen Phone.pause
        // waits for.
        Phone.waitFor(() -> {
            if (ShooterCanvas.targetsLeft < left) {
                canvas.keyPressed(Phone.SOFT_LEFT);
            }
            return canvas.screen == 17;
        });
        int[] saved = Phone.call(ContinueTest::state);
        Phone.choose(3);
        Phone.waitForScreen(3);

        // Zeroed so that the restore, not values left over from play, has to bring them back.
        Phone.run(() -> {
            ShooterCanvas.score = 0;
            ShooterCanvas.lives = 0;
        });
        Phone.choose(0);
        Phone.waitForScreen(13);
        assertArrayEquals(saved, Phone.call(ContinueTest::state));
    }

    static int[] state() {
        return IntStream.concat(IntStream.of(ShooterCanvas.level, ShooterCanvas.score, ShooterCanvas.lives,
                ShooterCanvas.targetsLeft, ShooterCanvas.playerX, ShooterCanvas.playerY, ShooterCanvas.targetX,
                ShooterCanvas.targetY), IntStream.concat(pairs(ShooterCanvas.wallX, ShooterCanvas.wallY),
                        pairs(ShooterCanvas.enemyX, ShooterCanvas.enemyY))).toArray();
    }

    /** The used slots as sorted x * 1000 + y values, since a restore packs them. */
    static IntStream pairs(int[] x, int[] y) {
        // -1979 is the value clearField writes into empty slots; x * 1000 + y packs each pair into
        // one number to sort.
        return IntStream.range(0, x.length).filter(i -> x[i] != -1979).map(i -> x[i] * 1000 + y[i]).sorted();
    }
}
