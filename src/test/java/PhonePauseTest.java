/*
 * Pauses the MIDlet through the emulator's MIDletAccess during a race, then checks that enabled is
 * set and updateTime stops advancing. After startApp and a select key, enabled clears and
 * updateTime moves past its paused value.
 */
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PhonePauseTest {

    @Test
    public void theRaceStopsWhilePausedAndGoesOnAfterSelect() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.newGame();
        Game.enterLeague();
        Game.startRace();
        MIDletAccess access = MIDletBridge.getMIDletAccess(Game.midlet);
        access.pauseApp();
        assertTrue(Game.b("enabled"));
        Thread.sleep(200);
        // Sampled after a short wait and compared again 500 ms later, so any update in between
        // fails the assert.
        long time = (Long) Game.get("updateTime");
        Thread.sleep(500);
        assertEquals(time, (long) (Long) Game.get("updateTime"));
        access.startApp();
        Game.key(Game.FIRE);
        Game.waitFor("the race to go on", () -> !Game.b("enabled") && (Long) Game.get("updateTime") > time);
    }
}
