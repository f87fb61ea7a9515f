import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PracticeTest {

    @Test
    public void practiceRaceAlone() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.keys(Game.DOWN, Game.FIRE);
        Game.screen(17);
        Game.race(true);
        assertEquals(10, Game.i("currentRow"));
        assertEquals(1, Game.i("enemyCount"));
        assertEquals(1, Game.ints("deltaRanks")[0]);
        Game.screen(17);
    }
}
