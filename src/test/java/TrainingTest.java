/*
 * Buys the first stat in the training. With no money, both the stat and the money stay as they
 * were. With 1000, the stat rises by 163840 and the costTable entry for the current level is
 * charged.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TrainingTest {

    @Test
    public void aPurchaseRaisesTheStatAndCostsItsPrice() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.newGame();
        Game.key(Game.DOWN);
        Game.screen(15);
        Game.closeDialog();
        int speed = Game.ints("hungerLevels")[0];
        int level = (Integer) Game.call("getStatLevel", 0, 0);

        // No money: refused.
        Game.key(Game.FIRE);
        assertEquals(speed, Game.ints("hungerLevels")[0]);
        assertEquals(0, Game.i("bonusPoints2"));
        Game.closeDialog();

        Game.set("bonusPoints2", 1000);
        Game.key(Game.FIRE);
        assertEquals(speed + 163840, Game.ints("hungerLevels")[0]);
        assertEquals(1000 - Game.ints("costTable")[level], Game.i("bonusPoints2"));
        Game.closeDialog();

        // At the top level nothing more is sold.
        Game.ints("hungerLevels")[0] = 1310720 + 5 * 163840;
        Game.key(Game.FIRE);
        assertEquals(1310720 + 5 * 163840, Game.ints("hungerLevels")[0]);
    }
}
