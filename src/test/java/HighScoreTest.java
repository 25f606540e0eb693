/*
 * Checks the high-score table: its five default entries and the table screen, that a score tied
 * with the lowest entry is refused, and that a score of 210 is named with the arrow keys, replaces
 * the last entry and is read back by a new canvas.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void aQualifyingScoreIsNamedSortedTrimmedAndKept() throws Exception {
        ShooterCanvas canvas = Phone.toMenu(false);
        assertEquals(Arrays.asList(1000, 800, 600, 400, 200), canvas.highScoreValues);
        assertEquals(5, canvas.highScoreNames.size());
        Phone.choose(4);
        assertEquals(9, canvas.screen);
        Phone.click(Phone.FIRE);
        assertEquals(3, canvas.screen);

        // a tie with the lowest score does not qualify
        Phone.newGame();
        Phone.scoreTo(200);
        assertEquals(200, ShooterCanvas.score);
        Phone.gameOver();
        Phone.click(Phone.SOFT_RIGHT);
        assertEquals(3, canvas.screen);

        Phone.newGame();
        Phone.scoreTo(210);
        Phone.gameOver();
        Phone.click(Phone.SOFT_RIGHT);
        assertEquals(10, canvas.screen);
        // letters, space and digits cycle: a b ... z 0 ... 9 space a
        Phone.click(Phone.DOWN);
        Phone.click(Phone.LEFT);
        Phone.click(Phone.UP);
        Phone.click(Phone.UP);
        Phone.click(Phone.RIGHT);
        Phone.click(Phone.RIGHT);
        Phone.click(Phone.UP);
        Phone.click(Phone.UP);
        Phone.click(Phone.DOWN);
        Phone.click(Phone.FIRE);
        assertEquals(9, canvas.screen);
        assertEquals("b aaa9", ShooterCanvas.playerName);
        assertEquals(Arrays.asList(1000, 800, 600, 400, 210), canvas.highScoreValues);
        assertEquals("b aaa9", canvas.highScoreNames.lastElement());

        // Built on the event thread; the constructor reads the table back from storage, so equal
        // lists show the new entry was stored.
        ShooterCanvas reader = Phone.call(ShooterCanvas::new);
        assertEquals(canvas.highScoreValues, reader.highScoreValues);
        assertEquals(canvas.highScoreNames, reader.highScoreNames);
    }
}
