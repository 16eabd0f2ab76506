/*
 * Ends stage 1 by giving it a board with one last pair and checks the tally: stars, total and best
 * score, and the record written to "octopusBarrier_rms". Name order matters. The first test writes
 * stage 1's record, and the next ones read it back as the best score. stored decodes the raw bytes
 * so they can be compared with the board's levelRecords.
 */
package iec.octopusblast;

import static iec.octopusblast.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 and 10: the stage end's tally, stars and saved records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageEndTest {

    /** Plays a stage down to its last pair, with a score already made, and harvests it for 10 points a block. */
    private static Object lastPair(int stage, int score) throws Exception {
        Object level = stage(stage);
        // Only row 14's first two cells are set, both kind 2. With scrollRow 4 the view, which
        // covers 12 rows as -6 covers rows up to 5, reaches row 14.
        int[][] grid = new int[15][7];
        grid[14][0] = 2;
        grid[14][1] = 2;
        board(level, grid);
        set(level, "scrollRow", Integer.valueOf(4));
        set(level, "pendingScore", Integer.valueOf(score));
        set(level, "idleTicks", Integer.valueOf(100000));
        // Harvesting the pair empties the board (gameState 4). The tally (state 5) must follow
        // within 8 s.
        tapCell(level, 14, 0);
        tapCell(level, 14, 1);
        assertEquals("board cleared", 4, num(level, "gameState"));
        waitFor("the tally", () -> num(level, "gameState") == 5, 8000);
        return level;
    }

    /** The {stars, score} record of a stage as the record store holds it: five base-128 digits each. */
    private static int[] stored(int stage) throws Exception {
        RecordStore store = RecordStore.openRecordStore("octopusBarrier_rms", false);
        byte[] bytes = store.getRecord(stage);
        store.closeRecordStore();
        int[] record = new int[2];
        for (int i = 0; i < 10; i++) {
            // Bytes 0 to 4 hold stars and bytes 5 to 9 the score, seven bits each, lowest first.
            // For example, bytes 42, 28, 1, 0, 0 give 42 + 28·128 + 1·16384 = 20010.
            record[i / 5] += bytes[i] << (7 * (i % 5));
        }
        return record;
    }

    @Test
    public void aClearedStageTalliesItsStarsAndSavesItsRecord() throws Exception {
        // 20000 points beforehand is above the 15000 needed for three stars. The total adds the
        // bonus the tally computed.
        Object level = lastPair(1, 20000);
        int total = num(level, "pendingScore") + num(level, "pendingBonus");
        Object board = get(level, "stageMenu");
        assertArrayEquals(new int[] {3, total}, (int[]) ((Vector<?>) get(board, "levelRecords")).elementAt(0));
        // Scores over 16383 need a third base-128 digit, because 128·128 is 16384.
        assertArrayEquals("written above 16383", new int[] {3, total}, stored(1));
        // Clearing stage 1 writes a {0, 0} record for stage 2 and relabels its cell from "n" to
        // "2".
        assertArrayEquals("the next stage opens", new int[] {0, 0}, stored(2));
        assertEquals("2", ((String[][]) get(board, "cellLabels"))[0][1]);
        assertNull("no best score before this one", get(level, "bestScoreText"));
        // Fire skips to the tally's end, and with no earlier record the best equals this total.
        key(FIRE);
        waitFor("the tally skipped", () -> num(level, "starsEarned") == 3, 3000);
        assertEquals(String.valueOf(total), get(level, "totalScoreText"));
        assertEquals(String.valueOf(total), get(level, "bestScoreText"));
        key(SOFT_RIGHT);
        assertEquals("the next stage", 2, num(level, "levelIndex"));
        assertEquals(1, num(level, "gameState"));
    }

    @Test
    public void bestScoreIsComparedWithTheSavedRecord() throws Exception {
        // Reads the record the first test left, then plays with no extra score so the saved best
        // stays higher.
        int[] best = stored(1);
        Object level = lastPair(1, 0);
        assertEquals(String.valueOf(best[1]), get(level, "bestScoreText"));
        assertArrayEquals("a lower score leaves the record", best, stored(1));
        key(SOFT_LEFT);
        assertEquals("leaves through the loading screen", 12, num(canvas(), "state"));
        waitFor("the stage select", () -> num(canvas(), "state") == 0, 5000);
        assertEquals(7, num(menu(), "state"));
        Object board = get(menu(), "board");
        assertEquals(3, ((int[]) ((Vector<?>) get(board, "levelRecords")).elementAt(0))[0]);
        // With board cleared, reopening the stage select must build it again from the store.
        // loadedStages 2 covers stage 1 and the opened stage 2.
        key(SOFT_LEFT);
        set(menu(), "board", null);
        key(FIRE);
        Object read = get(menu(), "board");
        assertArrayEquals("read again as at a new start", best, (int[]) ((Vector<?>) get(read, "levelRecords")).elementAt(0));
        assertEquals(2, num(read, "loadedStages"));
        // RecordManager sits in the MIDlet's class loader, so it is loaded through the board's
        // loader and called by reflection. Counting again after closeStore must reopen the store
        // and give the same count.
        Class<?> type = Class.forName("unnamed.RecordManager", true, read.getClass().getClassLoader());
        Constructor<?> make = type.getDeclaredConstructor();
        make.setAccessible(true);
        Object records = make.newInstance();
        Method count = type.getMethod("countRecords", String.class);
        Object stages = count.invoke(records, "octopusBarrier_rms");
        type.getMethod("closeStore").invoke(records);
        assertEquals("the store opens again once closed", stages, count.invoke(records, "octopusBarrier_rms"));
    }

    @Test
    public void scoreOfTheLastLinkIsTalliedOnce() throws Exception {
        // 9970 plus the last pair's 2·10 is 9990. It must move into the total once, leaving
        // pendingScore at 0.
        Object level = lastPair(1, 9970);
        waitFor("the stars", () -> num(level, "starsEarned") == 3, 8000);
        assertEquals("9990 moved into the total, no more", 0, num(level, "pendingScore"));
    }

    @Test
    public void starsForTwoThousandEightThousandAndFifteenThousand() throws Exception {
        Object level = lastPair(1, 0);
        key(FIRE);
        // Each case sets a total, resets stateFrames to 14 and clears starsEarned so the stars are
        // counted again. Each bound (2000, 8000, 15000) is tested one point below and exactly at
        // it.
        int[][] cases = {{1999, 0}, {2000, 1}, {7999, 1}, {8000, 2}, {14999, 2}, {15000, 3}};
        for (int[] c : cases) {
            set(level, "totalScoreText", String.valueOf(c[0]));
            set(level, "stateFrames", Integer.valueOf(14));
            set(level, "starsEarned", Byte.valueOf((byte) 0));
            pause(2000);
            assertEquals(c[0] + " points", c[1], num(level, "starsEarned"));
        }
        set(level, "levelIndex", Integer.valueOf(20));
        key(SOFT_RIGHT);
        assertEquals("after stage 20 it leaves", 12, num(canvas(), "state"));
    }
}
