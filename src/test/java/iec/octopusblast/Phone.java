package iec.octopusblast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots GameMID in MicroEmulator's headless mode inside the test's JVM and drives it the way the
 * host does: key codes and taps through the display, state read by reflection (the game's classes
 * live in the MIDlet class loader, so a test can't name them).
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Object midlet;

    static void boot(int width, int height) throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--resizableDevice", "" + width, "" + height,
                    "--appclasspath", "target/classes", "iec.octopusblast.GameMID"});
            waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null, 10000);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
    }

    /** Boots the game on a 360x640 phone and answers the sound prompt, waiting through the logos. */
    static Object bootToMenu(boolean soundOn) throws Exception {
        boot(360, 640);
        Object menu = menu();
        waitFor("the sound prompt", () -> num(menu, "state") == 0, 15000);
        if (bool(menu, "introShowing")) {
            key(soundOn ? SOFT_LEFT : SOFT_RIGHT);
        }
        return menu;
    }

    static Object canvas() {
        return get(midlet.getClass(), "canvas");
    }

    static Object menu() {
        return get(canvas().getClass(), "engine");
    }

    static Object level() {
        return get(canvas(), "level");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        pause(150);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        pause(150);
    }

    /** Press, two drag steps and release; MicroEmulator merges drags that queue up, so each waits its turn. */
    static void drag(int x1, int y1, int x2, int y2) {
        display().pointerPressed(x1, y1);
        pause(60);
        display().pointerDragged((x1 + x2) / 2, (y1 + y2) / 2);
        pause(60);
        display().pointerDragged(x2, y2);
        pause(60);
        display().pointerReleased(x2, y2);
        pause(150);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** A field of an object, or a static field when the target is a Class. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static boolean bool(Object target, String name) {
        return ((Boolean) get(target, name)).booleanValue();
    }

    private static Field field(Object target, String name) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }
}
