/*
 * Checks the options screen: left and right set soundOn on the first row and active on the second.
 * Each change of active is written at once to byte 26 of the saved record. The test ends by
 * reopening the language choice from the options, after which the menu holds three entries.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OptionsTest {

    @Test
    public void soundAndVibrationToggleAndVibrationIsSaved() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.screen(5);
        Game.key(Game.LEFT);
        assertTrue(Game.b("soundOn"));
        Game.key(Game.RIGHT);
        assertFalse(Game.b("soundOn"));

        Game.key(Game.DOWN);
        Game.key(Game.RIGHT);
        assertFalse(Game.b("active"));
        assertEquals(0, ((byte[]) Game.call("loadData"))[26]);
        // The same direction again changes nothing.
        Game.key(Game.RIGHT);
        assertFalse(Game.b("active"));
        Game.key(Game.LEFT);
        assertTrue(Game.b("active"));
        assertEquals(1, ((byte[]) Game.call("loadData"))[26]);

        // The language can be chosen again from here.
        Game.keys(Game.DOWN, Game.FIRE);
        Game.screen(20);
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.screen(5);
        assertEquals(3, Game.i("menuCount"));
    }
}
