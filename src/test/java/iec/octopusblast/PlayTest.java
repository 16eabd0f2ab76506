/*
 * Plays hand-built boards laid out by Phone.board and checks the level's rules by reading its
 * grid. As the tests use them, 0 is empty, small values are kinds, 7 is filler, a harvested cell
 * turns negative, 98 is a bomb and 99 ice. A 2x2 block is four cells sharing the last two digits,
 * with 0, 100, 200 and 300 added for top-left, top-right, bottom-left and bottom-right. Taps go
 * through tapCell, which turns a board row into a screen row by subtracting scrollRow.
 */
package iec.octopusblast;

import static iec.octopusblast.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import org.junit.Test;

/** Job 4: playing a stage. */
public class PlayTest {
    /**
     * One shared all-zero row. board copies values into a fresh grid, so the game never writes
     * into this array.
     */
    private static final int[] EMPTY = new int[7];

    /**
     * Pads the given cells with zeros to seven columns. More than seven cells make arraycopy
     * throw.
     */
    private static int[] row(int... cells) {
        int[] row = new int[7];
        System.arraycopy(cells, 0, row, 0, cells.length);
        return row;
    }

    private static int[][] grid(Object level) {
        return (int[][]) get(level, "grid");
    }

    /** Selects a, then b, and tells whether both were harvested. */
    private static boolean pair(Object level, int r1, int c1, int r2, int c2) {
        tapCell(level, r1, c1);
        tapCell(level, r2, c2);
        // A link counts as harvested when selectedCells is non-empty, and that must agree with the
        // second cell having turned negative.
        boolean harvested = ((Vector<?>) get(level, "selectedCells")).size() > 0;
        assertEquals("the second is harvested", harvested, grid(level)[r2][c2] < 0);
        return harvested;
    }

    @Test
    public void aStageLoadsFromItsMapWithItsKindsAndBigBlocks() throws Exception {
        Object level = stage(1);
        String map;
        // The map's second line describes the board's top row. Character c+1 is '1' where column c
        // holds a block.
        try (BufferedReader in = new BufferedReader(new FileReader("src/main/resources/map/1.txt"))) {
            in.readLine();
            map = in.readLine();
        }
        int[][] grid = grid(level);
        assertEquals(15, grid.length);
        for (int c = 0; c < 7; c++) {
            int cell = grid[0][c];
            assertEquals(map.charAt(c + 1) == '1', cell != 0);
            assertTrue("stage 1 has kinds 1 to 3: " + cell, cell >= 0 && cell <= 3);
        }
        // Stage 10 is reached by the pause menu's Restart. Under % 50 every part of a block folds
        // to its kind (153 % 50 = 3). Values 51 to 99 mark top-left parts, whose bottom-right is
        // the value plus 300, one row down and one column right.
        level = stage(10);
        int big = 0;
        grid = grid(level);
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < 7; c++) {
                assertTrue("stage 10 has kinds 1 to 6: " + grid[r][c], grid[r][c] % 50 <= 6);
                if (grid[r][c] > 50 && grid[r][c] < 100) {
                    big++;
                    assertEquals(grid[r][c] + 300, grid[r + 1][c + 1]);
                }
            }
        }
        assertTrue("stage 10 places three 2x2 blocks; the view's bottom splits those it cuts: " + big, big >= 1 && big <= 3);
        assertTrue(bool(level, "hasWhale"));
    }

    @Test
    public void blocksOfOneKindLinkedWithAtMostTwoTurnsAreHarvested() throws Exception {
        Object level = stage(1);
        int[] base = row(7, 7, 7, 7, 7, 7, 7);
        // Filler rows under the test cells give them support, since unsupported blocks fall away.
        board(level, EMPTY, EMPTY, EMPTY, row(1, 1), base, base);
        assertTrue("adjacent", pair(level, 3, 0, 3, 1));
        assertTrue("a line and score pop-ups", ((Vector<?>) get(level, "linkLines")).size() > 0
                && ((Vector<?>) get(level, "popups")).size() >= 4);
        board(level, EMPTY, EMPTY, EMPTY, row(1, 0, 0, 1), base, base);
        assertTrue("straight across free cells", pair(level, 3, 0, 3, 3));
        // From (3,0) the link goes up to (2,0), then right along empty row 2 to (2,2): one turn.
        board(level, EMPTY, EMPTY, row(0, 0, 1), row(1, 7, 7), base, base);
        assertTrue("one turn", pair(level, 3, 0, 2, 2));
        // (3,1) and row 4 are filler, so the link goes up, across row 2 and down: two turns.
        board(level, EMPTY, EMPTY, EMPTY, row(1, 7, 1), base, base);
        assertTrue("two turns", pair(level, 3, 0, 3, 2));
        board(level, row(1, 7, 1), base, base, base, base, base);
        assertTrue("two turns outside the top edge", pair(level, 0, 0, 0, 2));
        // The link leaves the board left of column 0, goes up to row 1, then right through (1,0)
        // into (1,1).
        board(level, EMPTY, row(0, 1), base, row(1, 7), base, base);
        assertTrue("two turns outside the left edge", pair(level, 3, 0, 1, 1));
        // Row 2's filler blocks the route over the top, so every route needs three turns. The link
        // fails, and the second cell becomes the new selection.
        board(level, EMPTY, EMPTY, row(7, 7), row(1, 7, 1), base, base);
        assertFalse("three turns", pair(level, 3, 0, 3, 2));
        assertEquals("the second becomes the selection", 2, num(level, "selCol"));
        board(level, EMPTY, EMPTY, EMPTY, row(1, 2), base, base);
        assertFalse("two kinds", pair(level, 3, 0, 3, 1));
        // 58 % 50 = 8 matches the lone 8. Tapping the block's bottom-right (358) takes the whole
        // block: its top-left turns negative (-158 % 100 = -58) and the tapped cell becomes 0.
        board(level, EMPTY, EMPTY, row(0, 0, 58, 158), row(0, 0, 258, 358, 8), base, base);
        assertTrue("a 2x2 block of the last kind, tapped on its lower right", pair(level, 3, 3, 3, 4));
        int[][] grid = grid(level);
        assertEquals(-58, grid[2][2] % 100);
        assertEquals(0, grid[3][3]);
        // 51 is a block of kind 1 linked with the 1 beside it. A tap on the 1 at (2,1) right after
        // is harvested alone as a combo.
        board(level, EMPTY, EMPTY, row(0, 1), row(1, 51, 151), row(7, 251, 351, 7, 7, 7, 7), base);
        assertTrue("a 2x2 block harvested last", pair(level, 3, 0, 3, 1));
        tapCell(level, 2, 1);
        assertTrue("a tap on its kind next is a combo", grid(level)[2][1] < 0);
    }

    @Test
    public void theCursorMovesOntoABigBlocksTopLeftAndFireSelects() throws Exception {
        Object level = stage(1);
        int[] base = row(7, 7, 7, 7, 7, 7, 7);
        board(level, EMPTY, EMPTY, row(0, 0, 51, 151), row(1, 0, 251, 351), base, base);
        set(level, "cursorRow", Integer.valueOf(3 - num(level, "scrollRow")));
        set(level, "cursorCol", Integer.valueOf(0));
        key(FIRE);
        assertEquals(3, num(level, "selRow"));
        assertEquals(0, num(level, "selCol"));
        // One right press goes to the block's top-left, board row 2, column 2, not to row 3.
        key(RIGHT);
        assertEquals("onto the top-left cell", 2, num(level, "cursorRow") + num(level, "scrollRow"));
        assertEquals(2, num(level, "cursorCol"));
        // Fire links the selected 1 with the block, whose kind is 51 % 50 = 1.
        key(FIRE);
        int[][] grid = grid(level);
        assertTrue("harvested", grid[3][0] < 0 && grid[2][2] < 0);
    }

    @Test
    public void aDragExtendsTheChainAndCombosBringTheIceToolAndSuperCombo() throws Exception {
        Object level = stage(1);
        int[] base = row(7, 7, 7, 7, 7, 7, 7);
        int[][] grid = board(level, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY,
                row(1, 1, 1, 1, 1, 1, 2), row(53, 153, 7, 7, 7, 7, 7), row(253, 353, 7, 7, 7, 7, 7), base, base, base);
        set(level, "scrollRow", Integer.valueOf(3));
        // scrollRow 3 puts board row 9 at view row 6, so y is the centre of the first cell in row
        // 9.
        int size = num(level, "cellWidth");
        int x = num(level, "gridX") + size / 2;
        int y = num(level, "gridY") + 6 * size + size / 2;
        display().pointerPressed(x, y);
        // Each step drags one cell right along row 9, adding the next 1 to a single chain, with
        // pauses so each drag is handled on its own.
        for (int c = 1; c <= 5; c++) {
            pause(80);
            display().pointerDragged(x + c * size, y);
            pause(80);
            // After the third step the second combo has placed an ice tool (99), while super-combo
            // has not started, so flashStart is still 0.
            if (c == 3) {
                boolean ice = false;
                for (int[] cells : grid) {
                    for (int cell : cells) {
                        ice |= cell == 99;
                    }
                }
                assertTrue("the second combo brings an ice tool", ice);
                assertEquals(0L, ((Long) get(level, "flashStart")).longValue());
            }
        }
        display().pointerReleased(x + 5 * size, y);
        pause(80);
        // The release ends the chain with combo count 4, which starts super-combo.
        assertEquals("4", get(level, "comboText"));
        assertTrue("super-combo", ((Long) get(level, "flashStart")).longValue() > 0);
        // During super-combo the visible blocks read kind 1, the 2 at (9,6) and the 2x2 block's
        // cells included.
        assertEquals("the visible blocks become one kind", 1, grid[9][6]);
        assertEquals(1, grid[10][0]);
        assertEquals(1, grid[12][0]);
        set(level, "flashStart", Long.valueOf(System.currentTimeMillis() - 7000));
        // flashStart backdated 7 s ends super-combo on the next frame, and the earlier values come
        // back.
        waitFor("super-combo to end", () -> ((Long) get(level, "flashStart")).longValue() == 0, 1000);
        assertEquals("and are put back", 2, grid[9][6]);
        assertEquals(7, grid[12][0]);
        assertEquals("the 2x2 block too", 53, grid[10][0]);
        assertEquals(353, grid[11][1]);
    }

    @Test
    public void aBombBlowsTheCellsAroundItAndIceFallsDownItsColumn() throws Exception {
        Object level = stage(1);
        int[] base = row(7, 7, 7, 7, 7, 7, 7);
        int[][] grid = board(level, row(0, 0, 0, 3), row(0, 0, 98, 3), row(0, 98, 3, 3, 0, 99),
                row(1, 1, 3, 0, 2, 2, 3), base, base);
        // The cells checked fit a 3x3 blast around the bomb at (2,1), next to the harvested pair.
        // That blast clears (3,2) and (2,2) and catches the bomb at (1,2), whose own 3x3 reaches
        // (0,3). (4,3) lies outside both blasts.
        pair(level, 3, 0, 3, 1);
        pause(200);
        assertEquals("the blast", 0, grid[3][2]);
        assertEquals(0, grid[2][2]);
        assertEquals("a bomb in the blast blows too", 0, grid[0][3]);
        assertEquals("beyond both blasts", 7, grid[4][3]);
        // Harvesting the 2s at (3,4) and (3,5) lets the ice at (2,5) fall. It clears its column
        // down to row 5 and leaves column 6 alone.
        pair(level, 3, 4, 3, 5);
        waitFor("the ice to fall", () -> grid[5][5] == 0, 3000);
        assertEquals(0, grid[4][5]);
        assertEquals("the next column stays", 7, grid[5][6]);
        set(level, "lastBubbleTime", Long.valueOf(System.currentTimeMillis() - 17000));
        // lastBubbleTime backdated 17 s brings a new bomb bubble. Its {row, col} entry must point
        // at a 98.
        waitFor("a bomb now and then", () -> ((Vector<?>) get(level, "bubbles")).size() == 2, 1000);
        int[] at = (int[]) ((Vector<?>) get(level, "bubbles")).elementAt(1);
        assertEquals(98, grid(level)[at[0]][at[1]]);
    }

    @Test
    public void blocksLeftWithNoSupportFallAway() throws Exception {
        Object level = stage(1);
        int[] base = row(7, 7, 7, 7, 7, 7, 7);
        int[][] grid = board(level, EMPTY, EMPTY, row(2, 2), row(1, 0, 1), base, base);
        // The 1s at (3,0) and (3,2) link through the empty (3,1). This leaves the 2s in row 2 with
        // nothing under them, yet they stay until the board is marked dirty.
        pair(level, 3, 0, 3, 2);
        assertEquals(2, grid[2][0]);
        set(level, "dirty", Boolean.TRUE);
        // On the next frame after dirty is set, both 2s are cleared, while the filler at (4,0)
        // stays.
        pause(200);
        assertEquals("unsupported", 0, grid[2][0]);
        assertEquals(0, grid[2][1]);
        assertEquals(7, grid[4][0]);
    }

    @Test
    public void theIceRisesWithAWarningAndPastTheTopTheStageIsOver() throws Exception {
        Object level = stage(1);
        int[] base = row(7, 7, 7, 7, 7, 7, 7);
        board(level, row(1, 2, 3), base, base, base, base, base);
        set(level, "lastRaiseTime", Long.valueOf(System.currentTimeMillis() - 21000));
        // lastRaiseTime 21 s back passes stage 1's raise interval, so the ice rises one row:
        // scrollRow goes from -6 to -5, with no warning yet.
        pause(200);
        assertEquals("one row after the stage's interval", -5, num(level, "scrollRow"));
        assertEquals(0, num(level, "warningTicks"));
        set(level, "scrollRow", Integer.valueOf(-1));
        set(level, "lastRaiseTime", Long.valueOf(1));
        // A raise clock of 1 ms is far past any interval, so from -1 the view reaches 0 and the
        // warning starts.
        pause(200);
        assertEquals(0, num(level, "scrollRow"));
        assertTrue("the warning", num(level, "warningTicks") > 0);
        set(level, "lastRaiseTime", Long.valueOf(1));
        // One more raise at the top ends the stage: gameState 6, with scrollRow held at 0.
        pause(200);
        assertEquals("game over", 6, num(level, "gameState"));
        assertEquals(0, num(level, "scrollRow"));
        // The right soft key retries the stage: its intro again, with the view reset to -6.
        key(SOFT_RIGHT);
        assertEquals("retry", 1, num(level, "gameState"));
        assertEquals(-6, num(level, "scrollRow"));
        set(level, "gameState", Byte.valueOf((byte) 6));
        // The left soft key leaves through the loading screen to the stage select.
        key(SOFT_LEFT);
        assertEquals("leave", 12, num(canvas(), "state"));
        waitFor("the stage select", () -> num(canvas(), "state") == 0, 5000);
        assertEquals(7, num(menu(), "state"));
    }
}
