import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MapTest {

    @Test
    public void picksALeagueAndWithoutItsFeeGoesToNotEnoughMoney() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.newGame();
        assertEquals(9, Game.i("currentRow"));
        // The first league is the leftmost.
        Game.key(Game.LEFT);
        assertEquals(9, Game.i("currentRow"));
        Game.key(Game.RIGHT);
        assertEquals(8, Game.i("currentRow"));
        Game.key(Game.FIRE);
        Game.screen(11);
        Game.key(Game.FIRE);
        Game.screen(8);
        // Exactly the fee is enough.
        Game.set("bonusPoints2", ((int[]) Game.get("levelPoints"))[8]);
        Game.key(Game.FIRE);
        Game.screen(13);
        Game.key(Game.RIGHT_SOFT);
        Game.screen(8);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.screen(13);
    }
}
