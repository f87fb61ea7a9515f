import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Boots the game in MicroEmulator without a window, through its MIDlet class loader, and reaches
 * the game's class and statics as that loader loaded them. Each test class runs in a JVM of its
 * own (see the build), so each boots a fresh game.
 */
final class Game {

    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MIDlet midlet;
    static Class<?> canvas;

    static void boot() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "PMMIDlet" });
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
        waitFor("the canvas", () -> get("instance") != null);
        screen(1);
    }

    static Field field(String name) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static boolean b(String name) {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Object... args) {
        try {
            for (Method m : canvas.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    static String text(int group, int index) {
        return (String) call("getString", (group << 16) | index);
    }

    /**
     * Presses and releases a key on the canvas, each held for a few frames and, for up to 2 s
     * more, until the game has taken it in, so that a slow frame cannot join two presses.
     */
    static void key(int code) {
        Object c = get("instance");
        int bits = (Integer) call("keyBits", code);
        try {
            canvas.getMethod("keyPressed", int.class).invoke(c, code);
            held(bits, true);
            canvas.getMethod("keyReleased", int.class).invoke(c, code);
            held(bits, false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void held(int bits, boolean down) throws InterruptedException {
        Thread.sleep(120);
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if ((i(down ? "keysLatched" : "flags") & bits) == 0) {
                return;
            }
        }
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the game runs screen id (its bank in the screen table). */
    static void screen(int id) throws Exception {
        waitFor("screen " + id + " (now " + i("cellY") + ")", () -> i("cellY") == id);
        Thread.sleep(100);
    }

    /** The colour of a pixel of the screen as the game last drew it. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) get("screenImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether the rows from top to bottom of the screen hold ink of the menu font. */
    static boolean inked(int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 128; x++) {
                if (pixel(x, y) == 0xF8F8F0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The row of the results list (screen 16) drawn in the player's pulsing shade, read from a
     * frame that shows all four rows; the others are light grey.
     */
    static int resultRow() throws Exception {
        int[] row = new int[1];
        waitFor("the results list", () -> {
            row[0] = -1;
            for (int k = 0; k < 4; k++) {
                int c = pixel(18, 37 + 19 * k);
                int grey = c & 0xFF;
                if (c != grey * 0x10101 || grey < 96 || grey > 0xB4 || grey < 0xB4 && row[0] >= 0) {
                    return false;
                }
                row[0] = grey < 0xB4 ? k : row[0];
            }
            return row[0] >= 0;
        });
        return row[0];
    }

    static boolean dialog() {
        return (Boolean) call("isDialogActive");
    }

    /** Presses select while a dialog box shows, until none has come up for a second. */
    static void closeDialog() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 10; quiet++) {
            if (System.currentTimeMillis() > end) {
                fail("the dialog does not close");
            }
            Thread.sleep(100);
            // A close that no frame has carried out yet stands as pending kind 10.
            if (dialog() && i("pendingKind") != 10) {
                key(FIRE);
                quiet = 0;
            }
        }
    }

    /**
     * Starts the race that select starts, past the race type's tutorial. A remark on the
     * standings takes a select of its own.
     */
    static void startRace() throws Exception {
        set("finished", true);
        waitFor("the race", () -> {
            key((Long) get("pausedAt") != -1L ? RIGHT_SOFT : FIRE);
            return !b("finished");
        });
    }

    static void race(boolean brake) throws Exception {
        startRace();
        finishRace(brake);
    }

    /**
     * Runs the race on: presses select through the start, runs on GO, brakes past the line when
     * told to, and, while the sheep neither runs nor brakes, closes messages and ends the race
     * once all have stopped.
     */
    static void finishRace(boolean brake) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!b("finished")) {
            if (System.currentTimeMillis() > end) {
                fail("the race did not end: phase " + i("phase") + ", states " + java.util.Arrays.toString(ints("enemyState"))
                        + ", x " + java.util.Arrays.toString(ints("enemyX")) + ", dialog " + dialog() + ", crashed " + b("playerCrashed"));
            }
            Thread.sleep(30);
            int phase = i("phase");
            int state = ints("enemyState")[0];
            if (phase < 4 || phase == 4 && !dialog() || phase >= 6 && state != 1 && state != 2
                    || brake && state == 1 && ints("enemyX")[0] <= 0) {
                key(FIRE);
            }
        }
    }

    /** Whether the game's own thread still runs. */
    static boolean running() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** From the language screen to the main menu, in English with sound off. */
    static void toMainMenu() throws Exception {
        key(FIRE);
        screen(0);
        keys(DOWN, FIRE);
        screen(19);
        waitFor("the title at rest", () -> (Boolean) call("isTitleIdle"));
        key(FIRE);
        screen(2);
    }

    /** From the league map into the selected league, to its standings. */
    static void enterLeague() throws Exception {
        key(FIRE);
        screen(13);
        key(FIRE);
        screen(14);
    }

    /** From the main menu through a new game with the first sheep to the league map. */
    static void newGame() throws Exception {
        key(FIRE);
        screen(7);
        closeDialog();
        key(FIRE);
        screen(8);
    }
}
