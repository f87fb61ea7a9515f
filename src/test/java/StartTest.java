/*
 * Boots to the main menu and checks its seven entries, the second one named New game, the selected
 * index 1 and sound left off.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartTest {

    @Test
    public void startsThroughLanguageSoundAndTitleToTheMainMenu() throws Exception {
        Game.boot();
        Game.toMainMenu();
        assertEquals("New game", Game.call("getFrameName", 1));
        assertEquals(7, Game.call("getFrameCount"));
        assertEquals(1, Game.call("getFrameIndex"));
        assertFalse(Game.b("soundOn"));
    }
}
