/*
 * Checks start-up: the menu object begins in state 21 for the first logo and later reaches state 0
 * with the sound prompt up, where the left soft key sets volumeLevel 2 and the right sets 0. Name
 * order runs the left-key test first, and the right-key test raises the prompt again by hand.
 */
package iec.octopusblast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 1: the logos, then the sound prompt over the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

    /**
     * Waits up to 15 s for menu state 0. boot starts the MIDlet only when none is running, so
     * later calls find the menu already there.
     */
    private static Object prompt() throws Exception {
        Phone.boot(360, 640);
        Object menu = Phone.menu();
        Phone.waitFor("the sound prompt", () -> Phone.num(menu, "state") == 0, 15000);
        return menu;
    }

    @Test
    public void leftSoftKeyAtTheSoundPromptTurnsSoundOn() throws Exception {
        Phone.boot(360, 640);
        // Holds only when this boot call started the MIDlet; after that, boot does nothing and the
        // logos are long gone.
        assertEquals("the first logo", 21, Phone.num(Phone.menu(), "state"));
        Object menu = prompt();
        assertTrue(Phone.bool(menu, "introShowing"));
        Phone.key(Phone.SOFT_LEFT);
        assertFalse(Phone.bool(menu, "introShowing"));
        assertEquals(0, Phone.num(Phone.canvas(), "state"));
        assertEquals(2, Phone.num(menu, "volumeLevel"));
    }

    @Test
    public void rightSoftKeyAtTheSoundPromptTurnsSoundOff() throws Exception {
        Object menu = prompt();
        // The earlier test already answered the prompt, so it is shown again before the right soft
        // key answers it.
        Phone.set(menu, "introShowing", Boolean.TRUE);
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(Phone.bool(menu, "introShowing"));
        assertEquals(0, Phone.num(menu, "volumeLevel"));
    }
}
