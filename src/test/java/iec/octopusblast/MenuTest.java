/*
 * Drives the main menu carousel and the screens it opens, reading the game's fields by name
 * through Phone. Menu state matches the entry opened: 2 for Sound, 3 and 4 for Help and About, 5
 * for Exit, 7 for stage select. Each test depends on mainMenu finding the canvas and the menu at
 * state 0, so each test but the last closes what it opened.
 */
package iec.octopusblast;

import static iec.octopusblast.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2, 3, 7 and 8: the main menu and the screens it opens. Each test starts and ends at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The menu engine object is reached through Phone. Its fields are read by name because its
     * class can't be named here.
     */
    private Object menu;

    /**
     * Runs before each test. bootToMenu boots only once, so here it just waits for menu state 0
     * and answers the sound prompt if it shows.
     */
    @Before
    public void mainMenu() throws Exception {
        menu = bootToMenu();
        assertEquals(0, num(canvas(), "state"));
        assertEquals(0, num(menu, "state"));
    }

    /** Slides the carousel to an entry with the right key. */
    private void choose(int item) {
        // item must be one the carousel reaches (1 to 5 by the wrap asserts below), or this never
        // ends.
        while (num(menu, "selectedItem") != item) {
            key(RIGHT);
        }
    }

    private static void slideBack(Object board) {
        // scrollOffset goes back to 0 when a page's slide finishes. The wait fails after 2 s.
        waitFor("the page to slide back", () -> num(board, "scrollOffset") == 0, 2000);
    }

    @Test
    public void helpAndAboutAreWrappedToTheDialogAndScrollWithinTheirText() {
        // Items 3 and 4 are Help and About. Each opens a state equal to its item number and holds
        // wrapped text in its dragSlider.
        for (int item = 3; item <= 4; item++) {
            choose(item);
            key(FIRE);
            assertEquals(item, num(menu, "state"));
            Object text = get(menu, "dragSlider");
            Vector<?> lines = (Vector<?>) get(text, "lines");
            Font font = (Font) get(text, "font");
            int width = num(text, "areaWidth");
            assertTrue(lines.size() > 1);
            for (Object line : lines) {
                // Every wrapped line must fit areaWidth when measured in the slider's own font.
                assertTrue("wider than the dialog: " + line, font.stringWidth((String) line) <= width);
            }
            key(UP);
            assertEquals("never above the top", 0, num(text, "scrollOffset"));
            key(DOWN);
            int max = num(text, "maxScroll");
            assertEquals("down scrolls a text longer than the dialog", max > 0, num(text, "scrollOffset") > 0);
            // A drag of 2*max+50 px upward goes beyond what the text can scroll, so the offset
            // must clamp at maxScroll. For example, max 120 drags from y 400 to y 110.
            drag(100, 400, 100, 400 - 2 * max - 50);
            assertEquals("never past the end", max, num(text, "scrollOffset"));
            // Dragging 30 px down moves back 30 from the end, so the offset becomes max-30, or 0
            // when max is under 30.
            drag(100, 200, 100, 230);
            assertEquals(Math.max(0, max - 30), num(text, "scrollOffset"));
            key(SOFT_LEFT);
            assertEquals(0, num(menu, "state"));
        }
    }

    @Test
    public void mainMenuCarouselWrapsAndOpensEntries() {
        // From entry 1, left wraps to 5 and right wraps back to 1, so the carousel has five
        // entries.
        choose(1);
        key(LEFT);
        assertEquals("1 wraps to 5", 5, num(menu, "selectedItem"));
        key(RIGHT);
        assertEquals("5 wraps to 1", 1, num(menu, "selectedItem"));
        // At y 570 on the 360-wide screen, x 320 is the right arrow, x 40 the left arrow and x 180
        // the centre. Two left taps from entry 2 go to 1 and then 5.
        tap(320, 570);
        assertEquals("right arrow", 2, num(menu, "selectedItem"));
        tap(40, 570);
        tap(40, 570);
        assertEquals("left arrow", 5, num(menu, "selectedItem"));
        tap(180, 570);
        assertEquals("a tap on the centre opens Exit", 5, num(menu, "state"));
        // A tap near the bottom-left corner works as the left soft key and cancels the dialog
        // without marking it shown.
        tap(50, 620);
        assertEquals("the left soft key cancels", 0, num(menu, "state"));
        assertFalse(bool(menu, "exitDialogShown"));
        choose(2);
        key(FIRE);
        assertEquals("fire opens Sound", 2, num(menu, "state"));
        // Closes Sound so the menu is back at state 0 for the next test.
        key(SOFT_LEFT);
    }

    @Test
    public void soundSettingsStayWithinZeroToFiveAndBackRestores() {
        choose(2);
        key(FIRE);
        assertEquals(2, num(menu, "state"));
        // Five right presses from level 2 would give 7, but the level stops at 5.
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
        }
        assertEquals(5, num(menu, "volumeLevel"));
        // At y 200, taps beside the bar step the level and stop at the ends. At y 260 the bar
        // takes its value from x: 130 gives 2, and a drag ending at 250 gives 5.
        tap(320, 200);
        assertEquals("a tap right of the bar stops at 5", 5, num(menu, "volumeLevel"));
        tap(40, 200);
        assertEquals("a tap left of the bar steps down", 4, num(menu, "volumeLevel"));
        tap(130, 260);
        assertEquals("a tap on the bar sets it", 2, num(menu, "volumeLevel"));
        drag(130, 260, 250, 260);
        assertEquals("a drag on the bar sets it", 5, num(menu, "volumeLevel"));
        // Back restores the level held when Sound opened (2), undoing every change made on this
        // screen.
        key(SOFT_LEFT);
        assertEquals("Back restores it", 2, num(menu, "volumeLevel"));
        assertEquals(0, num(menu, "state"));
        key(FIRE);
        // Reopened: four down presses take 2 to 0 without going below, and fire keeps the new
        // level.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        assertEquals(0, num(menu, "volumeLevel"));
        key(FIRE);
        assertEquals("OK keeps it", 0, num(menu, "volumeLevel"));
        assertEquals(0, num(menu, "state"));
        // Two up presses take 0 back to 2, and the right soft key leaves it there, so later tests
        // find the sound on.
        key(FIRE);
        key(UP);
        key(UP);
        key(SOFT_RIGHT);
        assertEquals(2, num(menu, "volumeLevel"));
    }

    @Test
    public void stageSelectPagesMovesAndOpensAStage() {
        choose(1);
        key(FIRE);
        assertEquals(7, num(menu, "state"));
        // board is the stage-select object. cellLabels holds one label per row and column: the
        // stage number when open, "n" when locked, "w" past stage 20.
        Object board = get(menu, "board");
        String[][] labels = (String[][]) get(board, "cellLabels");
        assertEquals("1", labels[0][0]);
        assertEquals("stage 2 is locked on a new record store", "n", labels[0][1]);
        assertEquals("past stage 20", "w", labels[6][2]);
        assertEquals(0, num(board, "cursorRow"));
        assertEquals(0, num(board, "cursorCol"));
        // The page's rows are 0 to 3, so four down presses return the cursor to row 0.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        assertEquals("down wraps to the page's top row", 0, num(board, "cursorRow"));
        // Key code 35 is the MIDP pound key. It turns to page 1, whose cursor rows start at 4, and
        // the page slides in before scrollOffset settles.
        key(35);
        assertEquals(1, num(board, "pageIndex"));
        assertTrue("the page slides", num(board, "scrollOffset") != 0);
        slideBack(board);
        assertEquals(4, num(board, "cursorRow"));
        key(RIGHT);
        key(DOWN);
        key(DOWN);
        assertEquals(6, num(board, "cursorRow"));
        // Right from row 6, middle column, would reach the cell past stage 20, so the page turns
        // back to 0 instead.
        key(RIGHT);
        assertEquals("stage 21 is skipped: the page turns", 0, num(board, "pageIndex"));
        slideBack(board);
        // A 200 px leftward drag turns to page 1.
        drag(300, 300, 100, 300);
        assertEquals("a drag turns the page", 1, num(board, "pageIndex"));
        slideBack(board);
        // Key code 42 is the MIDP star key. Here it turns back to page 0.
        key(42);
        slideBack(board);
        assertEquals(0, num(board, "pageIndex"));
        key(SOFT_RIGHT);
        slideBack(board);
        key(RIGHT);
        key(RIGHT);
        key(UP);
        assertEquals("up wraps to the bottom, past the cells after stage 20", 5, num(board, "cursorRow"));
        key(42);
        slideBack(board);
        // The taps take cells 105 px apart from x 22, with the first row near y 140. So x 177 hits
        // the second cell, stage 2, which is still locked, and x 72 hits stage 1.
        tap(22 + 105 + 50, 80 + 60);
        assertEquals("a locked stage stays shut", 0, num(canvas(), "state"));
        key(SOFT_LEFT);
        assertEquals(0, num(menu, "state"));
        key(FIRE);
        tap(22 + 50, 80 + 60);
        // Opening a stage passes through the loading screen (canvas state 12) before the stage
        // itself (state 1).
        assertEquals("the loading screen", 12, num(canvas(), "state"));
        waitFor("the stage", () -> num(canvas(), "state") == 1, 10000);
        Object level = level();
        assertNotNull(level);
        assertEquals(1, num(level, "levelIndex"));
        // The level keeps the very board it was opened from.
        assertSame(board, get(level, "stageMenu"));
    }
}
