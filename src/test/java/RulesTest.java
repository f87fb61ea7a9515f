import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest {

    @Test
    public void keysAndSavedState() throws Exception {
        Game.boot();
        // A press released before the next frame is still seen once.
        Object canvas = Game.get("instance");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, Game.DOWN);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, Game.DOWN);
        Game.waitFor("the next language", () -> (Integer) Game.call("getFrameIndex") == 1);
        Thread.sleep(200);
        assertEquals(1, Game.call("getFrameIndex"));
        // The soft keys also carry their own bits, and an unknown key none.
        assertEquals(0x801, Game.call("keyBits", -6));
        assertEquals(0x1004, Game.call("keyBits", -7));
        assertEquals(0, Game.call("keyBits", 99));

        // A second pause keeps the timer paused.
        Game.call("setPaused", true);
        Game.call("setPaused", true);
        long paused = (Long) Game.call("getElapsedTime");
        Thread.sleep(100);
        assertEquals(paused, Game.call("getElapsedTime"));
        Game.call("setPaused", false);
        // An entry that is no image loads as none.
        assertNull(Game.call("loadImage", (short) 133, -27065));

        // No record, then a short one: nothing loads.
        assertFalse((Boolean) Game.call("loadState"));
        Game.call("saveData", (Object) new byte[] { 1, 0, 0, 0, 0 });
        assertFalse((Boolean) Game.call("loadState"));
        Game.set("bonusPoints2", 1234);
        Game.call("saveState");
        Game.set("bonusPoints2", 0);
        assertTrue((Boolean) Game.call("loadState"));
        assertEquals(1234, Game.i("bonusPoints2"));
    }
}
