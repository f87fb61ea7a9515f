/*
 * Boots to the main menu, moves down five entries, selects, then waits for the game's thread to
 * stop.
 */
import org.junit.Test;

public class ExitTest {

    @Test
    public void exitFromTheMainMenuEndsTheGame() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor("the game to end", () -> !Game.running());
    }
}
