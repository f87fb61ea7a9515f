import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

        // Back from the standings: "you left the league" over the map, closed as 12 is left.
        Game.key(Game.FIRE);
        Game.screen(14);
        Game.closeDialog();
        Game.key(Game.RIGHT_SOFT);
        Game.screen(12);
        assertTrue(Game.dialog());
        Game.key(Game.RIGHT_SOFT);
        Game.screen(2);
        Game.key(Game.FIRE);
        Game.screen(8);
        assertFalse(Game.dialog());
        // Select on 12 leads to the map, where the fee check holds.
        Game.enterLeague();
        Game.closeDialog();
        Game.key(Game.RIGHT_SOFT);
        Game.screen(12);
        Game.set("bonusPoints2", 0);
        Game.keys(Game.RIGHT, Game.FIRE);
        Game.screen(8);
        assertFalse(Game.dialog());
        Game.keys(Game.RIGHT, Game.FIRE);
        Game.screen(11);
    }
}
