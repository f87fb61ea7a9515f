import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PracticeTest {

    @Test
    public void practiceRaceAlone() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.keys(Game.DOWN, Game.FIRE);
        Game.screen(17);
        // Its one line shows over the title, before the race and after it.
        Game.waitFor("the line", () -> Game.inked(100, 120));
        Game.race(true);
        assertEquals(10, Game.i("currentRow"));
        assertEquals(1, Game.i("enemyCount"));
        assertEquals(1, Game.ints("deltaRanks")[0]);
        Game.screen(17);
        Game.waitFor("the line", () -> Game.inked(100, 120));
    }
}
