/*
 * Pages through the help text: up on the first page keeps countH at 0, and down moves it forward.
 * It then opens the about text, whose single page keeps countH at 0 after down.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TextPageTest {

    @Test
    public void helpPagesForwardAndBack() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.screen(3);
        Game.key(Game.UP);
        assertEquals(0, Game.i("countH"));
        Game.key(Game.DOWN);
        int page = Game.i("countH");
        assertTrue(page > 0);
        Game.key(Game.UP);
        assertTrue(Game.i("countH") < page);
        Game.key(Game.RIGHT_SOFT);
        Game.screen(2);
        // The shorter about text has one page of its own.
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.screen(4);
        Game.key(Game.DOWN);
        assertEquals(0, Game.i("countH"));
    }
}
