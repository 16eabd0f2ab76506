package iec.octopusblast;

import static iec.octopusblast.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: on a landscape (640x360) screen the game asks to turn the phone and ignores keys. */
public class OrientationTest {

    @Test
    public void landscapeShowsTheMessageAndIgnoresKeys() throws Exception {
        boot(640, 360);
        waitFor("the message", () -> bool(canvas(), "unsupportedOrientation"), 5000);
        pause(3000);
        assertEquals("the logos wait", 21, num(menu(), "state"));
        set(menu(), "state", Integer.valueOf(0));
        key(SOFT_RIGHT);
        assertEquals("the sound prompt is not answered", 2, num(menu(), "volumeLevel"));
        assertEquals(true, bool(menu(), "introShowing"));
    }
}
