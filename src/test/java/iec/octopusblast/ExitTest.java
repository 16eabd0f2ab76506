/*
 * Boots to the main menu, opens the Exit dialog (menu state 5), cancels it with the left soft key,
 * reopens it and confirms with the right soft key. It then waits up to 5 s for the emulator's
 * current MIDlet to differ from the one Phone booted.
 */
package iec.octopusblast;

import static iec.octopusblast.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: the exit dialog, cancelled and then confirmed. */
public class ExitTest {

    @Test
    public void rightSoftKeyInTheExitDialogEndsTheMidlet() throws Exception {
        Object menu = bootToMenu();
        key(LEFT);
        key(FIRE);
        assertEquals(5, num(menu, "state"));
        key(SOFT_LEFT);
        assertEquals("cancelled", 0, num(menu, "state"));
        key(FIRE);
        key(SOFT_RIGHT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }
}
