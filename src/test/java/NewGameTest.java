/*
 * Starts a new game, moves the sheep choice two steps right to index 2, and checks that confirming
 * sets flagB and writes that index into byte 4 of the saved record.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NewGameTest {

    @Test
    public void choosesASheepAndSavesTheGame() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.key(Game.FIRE);
        Game.screen(7);
        Game.closeDialog();
        Game.keys(Game.RIGHT, Game.RIGHT);
        assertEquals(2, Game.i("countJ"));
        Game.key(Game.FIRE);
        Game.screen(8);
        assertTrue(Game.b("flagB"));
        byte[] saved = (byte[]) Game.call("loadData");
        assertEquals(2, saved[4]);
    }
}
