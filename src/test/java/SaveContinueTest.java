/*
 * Picks the second sheep, buys one training upgrade with 1000 money, and leaves the training so
 * that the game is saved. It then clears money, sheep and the second stat in memory and continues
 * from the main menu, expecting the saved values back. Finally, with a save present, a new game
 * leads to screen 10 rather than to the sheep choice.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SaveContinueTest {

    @Test
    public void continueRestoresMoneySheepAndStats() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.key(Game.FIRE);
        Game.screen(7);
        Game.closeDialog();
        Game.keys(Game.RIGHT, Game.FIRE);
        Game.screen(8);
        Game.key(Game.DOWN);
        Game.screen(15);
        Game.closeDialog();
        Game.set("bonusPoints2", 1000);
        Game.key(Game.FIRE);
        Game.closeDialog();
        int money = Game.i("bonusPoints2");
        int speed = Game.ints("hungerLevels")[1];
        // Leaving the training saves; back to the main menu.
        Game.key(Game.RIGHT_SOFT);
        Game.screen(8);
        Game.key(Game.RIGHT_SOFT);
        Game.screen(2);

        // Zeroing these in memory makes the asserts below prove that the values come from the
        // saved record; countJ was 1 after the single RIGHT.
        Game.set("bonusPoints2", 0);
        Game.set("countJ", 0);
        Game.ints("hungerLevels")[1] = 0;
        Game.key(Game.FIRE);
        Game.screen(8);
        assertEquals(money, Game.i("bonusPoints2"));
        assertEquals(1, Game.i("countJ"));
        assertEquals(speed, Game.ints("hungerLevels")[1]);

        // With a saved game, a new game asks first.
        Game.key(Game.RIGHT_SOFT);
        Game.screen(2);
        Game.keys(Game.DOWN, Game.FIRE);
        Game.screen(10);
    }
}
