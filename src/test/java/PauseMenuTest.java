/*
 * Uses the pause menu that the right soft key opens during a league race. Select on the first
 * entry resumes the race, the third entry returns to the map on screen 8, and the fifth ends the
 * MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class PauseMenuTest {

    /**
     * Needs a league already entered, as each caller does before calling it.
     */
    static void startRaceAndPause() throws Exception {
        Game.startRace();
        Game.key(Game.RIGHT_SOFT);
        Game.screen(21);
    }

    @Test
    public void continueQuitToTheMapAndExit() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.newGame();
        Game.enterLeague();
        startRaceAndPause();
        Game.key(Game.FIRE);
        // confirmExit turning false marks the race as running again, and finished must still be
        // false.
        Game.waitFor("the race again", () -> !Game.b("confirmExit"));
        assertFalse(Game.b("finished"));

        Game.key(Game.RIGHT_SOFT);
        Game.screen(21);
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.screen(8);

        Game.enterLeague();
        startRaceAndPause();
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor("the game to end", () -> !Game.running());
    }
}
