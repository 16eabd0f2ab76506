/*
 * Takes one stage through the ways it pauses and resumes: the left soft key pressed twice, a tap
 * on the pause label, ten seconds without input, and the host's pauseApp. It then drives the pause
 * menu by keys and taps. gameState 0 is play and 3 is paused. Backdating pauseStart checks that
 * resuming moves the level's clocks on by the time spent paused.
 */
package iec.octopusblast;

import static iec.octopusblast.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: what pauses a stage, the pause menu, and resuming with the clocks moved on. */
public class PauseTest {

    /**
     * Reads one of the level's long millisecond clocks, such as lastRaiseTime.
     */
    private static long clock(Object level, String name) {
        return ((Long) get(level, name)).longValue();
    }

    @Test
    public void theStagePausesAndItsMenuWorks() throws Exception {
        Object level = stage(1);
        Object menu = menu();
        set(menu, "animState", Integer.valueOf(5));
        // With animState forced to 5, the first press only shows the pause label and the second
        // one pauses.
        key(SOFT_LEFT);
        assertEquals("the first press shows the label", 0, num(level, "gameState"));
        key(SOFT_LEFT);
        assertEquals("paused", 3, num(level, "gameState"));
        set(level, "pauseStart", Long.valueOf(System.currentTimeMillis() - 5000));
        // pauseStart was pushed 5 s back, so resuming must add at least 5000 to lastRaiseTime.
        long raise = clock(level, "lastRaiseTime");
        key(SOFT_LEFT);
        assertEquals("resumed", 0, num(level, "gameState"));
        assertTrue("the clocks move on by the pause", clock(level, "lastRaiseTime") >= raise + 5000);
        // The pause label sits at (50, 620). One tap pauses and the next resumes.
        tap(50, 620);
        assertEquals("a tap on the label", 3, num(level, "gameState"));
        tap(50, 620);
        assertEquals(0, num(level, "gameState"));
        set(level, "lastInputTime", Long.valueOf(System.currentTimeMillis() - 10500));
        // lastInputTime 10.5 s back passes the 10-second idle limit, so a frame within 150 ms
        // pauses the stage.
        pause(150);
        assertEquals("10 seconds without input", 3, num(level, "gameState"));
        // Resumes, so that pauseApp below is what pauses the stage again.
        key(SOFT_LEFT);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("the host pauses the MIDlet", 3, num(level, "gameState"));
        // startApp does not resume play; the stage stays paused.
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals("and it stays paused", 3, num(level, "gameState"));

        // Up wraps to menuIndex 3. Two down presses then reach the Sound entry.
        key(UP);
        assertEquals("up wraps", 3, num(level, "menuIndex"));
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals("Sound", 2, num(menu, "state"));
        // Sound is drawn by the menu, so the canvas switches to its menu state 0.
        assertEquals(0, num(canvas(), "state"));
        key(SOFT_LEFT);
        assertEquals("back to the paused stage", 1, num(canvas(), "state"));
        assertEquals(3, num(level, "gameState"));
        // Taps on pause-menu rows at y 230, 295 and 360 pick Sound, Help and Main menu.
        tap(180, 295);
        assertEquals("Help, tapped", 3, num(menu, "state"));
        key(SOFT_LEFT);
        assertEquals(1, num(canvas(), "state"));
        tap(180, 230);
        assertEquals("Sound, tapped", 2, num(menu, "state"));
        // Fire in Sound returns straight to the paused stage.
        key(FIRE);
        assertEquals(3, num(level, "gameState"));
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        // Restart puts the stage back into its "Level N" intro, gameState 1.
        assertEquals("Restart", 1, num(level, "gameState"));
        set(level, "gameState", Byte.valueOf((byte) 3));
        // The stage is forced back to paused so that the tap at y 360 lands on Main menu.
        tap(180, 360);
        assertEquals("Main menu leaves to the stage select", 12, num(canvas(), "state"));
        waitFor("the stage to be let go", () -> get(canvas(), "level") == null, 2000);
        // The host pauses and restarts during the loading screen. The sound level must stay 2 and
        // the stage select must still appear.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals("the host pauses it on the way", 2, num(menu, "volumeLevel"));
        waitFor("the stage select", () -> num(canvas(), "state") == 0, 5000);
        assertEquals(7, num(menu, "state"));
    }
}
