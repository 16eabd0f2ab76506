/*
 * Polls stage 10's whale every 10 ms for up to 15 s, stamping the level's input and raise times
 * each round. It asserts that state 0 with phase 2 appears, that x never falls between consecutive
 * state-3 polls, that x passes the right bound, and that x returns to -width.
 */
package iec.octopusblast;

import static iec.octopusblast.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the whale of stage 10 and later. */
public class WhaleTest {

    @Test
    public void theWarningThenTheWhaleSwimsAcrossAndStartsOver() throws Exception {
        Object level = stage(10);
        Object whale = get(level, "whale");
        // Width is the negated starting x, so a start at -80 gives 80.
        int width = -num(whale, "x");
        set(whale, "frame", Integer.valueOf(1000));
        boolean warned = false;
        int lastX = -width;
        int maxX = lastX;
        // Starting at -1 means the first poll never counts as a state-3 step or an exit.
        int state = -1;
        long end = System.currentTimeMillis() + 15000;
        do {
            long now = System.currentTimeMillis();
            set(level, "lastInputTime", Long.valueOf(now));
            set(level, "lastRaiseTime", Long.valueOf(now));
            pause(10);
            int previous = state;
            state = num(whale, "whaleState");
            warned |= state == 0 && num(whale, "phase") == 2;
            int x = num(whale, "x");
            if (state == 3 && previous == 3) {
                assertTrue("it leaves to the right", x >= lastX);
            }
            maxX = Math.max(maxX, x);
            lastX = x;
            // A pass ends only when state 3 is directly followed by -1.
            if (state == -1 && previous == 3) {
                break;
            }
            assertTrue("the whale goes round within 15 s", now < end);
        } while (true);
        assertTrue("the warning shows first", warned);
        // Width 80 with maxX 330 gives 370, which passes.
        assertTrue("out at the right edge: " + maxX, maxX + width / 2 > 360);
        assertEquals("and it starts over from the left", -width, num(whale, "x"));
    }
}
