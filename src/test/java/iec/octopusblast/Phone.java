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

    /** Boots the game on a 360x640 phone, waits through the logos and turns the sound on at the prompt. */
    static Object bootToMenu() throws Exception {
        boot(360, 640);
        Object menu = menu();
        waitFor("the sound prompt", () -> num(menu, "state") == 0, 15000);
        if (bool(menu, "introShowing")) {
            key(SOFT_LEFT);
        }
        return menu;
    }

    /**
     * Opens stage 1 from the stage select the first time, then plays stage n through the pause
     * menu's Restart; returns the level once "Level N" has slid away.
     */
    static Object stage(int n) throws Exception {
        if (midlet == null || num(canvas(), "state") != 1) {
            if (midlet != null && num(menu(), "state") == 7) {
                key(SOFT_LEFT);
            }
            Object menu = bootToMenu();
            while (num(menu, "selectedItem") != 1) {
                key(RIGHT);
            }
            key(FIRE);
            key(FIRE);
            waitFor("the stage", () -> num(canvas(), "state") == 1, 10000);
        }
        Object level = level();
        set(level, "levelIndex", Integer.valueOf(n));
        set(level, "levelText", String.valueOf(n));
        set(level, "menuIndex", Integer.valueOf(0));
        set(level, "gameState", Byte.valueOf((byte) 3));
        key(FIRE);
        waitFor("Level " + n, () -> num(level, "gameState") == 1, 2000);
        set(level, "stateOffset", Integer.valueOf(1000));
        waitFor("play", () -> num(level, "gameState") == 0, 2000);
        return level;
    }

    /**
     * Lays out a 15-row board whose first rows are the given ones; the rest is filler of kind 7.
     * The view stays where a stage starts, rows 0 to 5 visible; selection and clocks are cleared.
     */
    static int[][] board(Object level, int[]... top) {
        int[][] grid = new int[15][7];
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < 7; c++) {
                grid[r][c] = r < top.length ? top[r][c] : 7;
            }
        }
        set(level, "selRow", Integer.valueOf(-1));
        set(level, "selCol", Integer.valueOf(-1));
        ((java.util.Vector<?>) get(level, "selectedCells")).removeAllElements();
        long now = System.currentTimeMillis();
        for (String clock : new String[] {"lastMoveTime", "lastSelectTime", "flashStart"}) {
            set(level, clock, Long.valueOf(0));
        }
        for (String clock : new String[] {"lastRaiseTime", "lastInputTime", "lastBubbleTime"}) {
            set(level, clock, Long.valueOf(now));
        }
        set(level, "scrollRow", Integer.valueOf(-6));
        set(level, "rows", Integer.valueOf(15));
        set(level, "grid", grid);
        return grid;
    }

    /** Taps the cell at a board row and column. */
    static void tapCell(Object level, int row, int col) {
        int size = num(level, "cellWidth");
        tap(num(level, "gridX") + col * size + size / 2, num(level, "gridY") + (row - num(level, "scrollRow")) * size + size / 2);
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
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        pause(150);
    }

    static void tap(int x, int y) {
        DisplayAccess display = display();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        pause(150);
    }

    /** Press, two drag steps and release; MicroEmulator merges drags that queue up, so each waits its turn. */
    static void drag(int x1, int y1, int x2, int y2) {
        DisplayAccess display = display();
        display.pointerPressed(x1, y1);
        pause(60);
        display.pointerDragged((x1 + x2) / 2, (y1 + y2) / 2);
        pause(60);
        display.pointerDragged(x2, y2);
        pause(60);
        display.pointerReleased(x2, y2);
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
