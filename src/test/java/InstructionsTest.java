/*
 * Checks the instructions screen, which menu item 2 opens. The text from resource ins.d is wrapped
 * into non-blank lines at most 150 pixels wide and split into pages, which the arrow keys move
 * through. Fire or the left soft key goes back to the menu, and item 2 stays selected. A second
 * test calls the private wrapText by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.Test;

public class InstructionsTest {
    @Test
    public void instructionsAreWrappedPagedAndLeft() throws Exception {
        ShooterCanvas canvas = Phone.toMenu(false);
        Phone.choose(2);
        assertEquals(11, canvas.screen);
        String text = new Scanner(getClass().getResourceAsStream("/ins.d"), "US-ASCII").useDelimiter("\\A").next();
        List<String> lines = canvas.textLines;
        for (String line : lines) {
            assertFalse(line.trim().isEmpty());
            assertTrue(line, ShooterCanvas.font.stringWidth(line.trim()) <= 150);
        }
        // every forced break starts a line, and no word is lost
        for (String paragraph : text.split("\n")) {
            String start = paragraph.trim().substring(0, 8);
            assertTrue(paragraph, lines.stream().anyMatch(line -> line.trim().startsWith(start)));
        }
        // Comparing the word sequences shows that wrapping drops, adds and reorders no word,
        // whatever spacing it leaves.
        assertEquals(Arrays.asList(text.replace("\n", " ").trim().split(" +")),
                Arrays.asList(String.join(" ", lines).trim().split(" +")));

        // Ceiling division: for example, 23 lines at 10 per page give (23 + 9) / 10 = 3 pages.
        assertEquals((lines.size() + canvas.linesPerPage - 1) / canvas.linesPerPage, canvas.pageCount);
        assertTrue(canvas.pageCount > 1);
        Phone.click(Phone.DOWN);
        assertEquals(1, canvas.pageIndex);
        Phone.click(Phone.UP);
        // The second UP at page 0 must leave the index at 0 rather than wrap to the last page.
        Phone.click(Phone.UP);
        assertEquals(0, canvas.pageIndex);
        Phone.click(Phone.FIRE);
        assertEquals(3, canvas.screen);
        assertEquals(2, ShooterCanvas.menuSelection);
        Phone.choose(2);
        Phone.click(Phone.SOFT_LEFT);
        assertEquals(3, canvas.screen);
    }

    @Test
    public void twoForcedBreaksInARowMakeNoBlankLine() throws Exception {
        Phone.start();
        Method wrap = ShooterCanvas.class.getDeclaredMethod("wrapText", String.class, int.class);
        wrap.setAccessible(true);
        // Two newlines with only a space between them must give no empty line.
        Vector<?> lines = (Vector<?>) wrap.invoke(null, "one \n \n two", 150);
        assertEquals(Arrays.asList("one", "two"),
                lines.stream().map(line -> line.toString().trim()).collect(Collectors.toList()));
    }
}
