import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LanguageTest {

    @Test
    public void germanSwitchesTheTextsAndTheLeagueBanner() throws Exception {
        Game.boot();
        Game.keys(Game.DOWN, Game.FIRE);
        Game.screen(0);
        assertEquals(2, Game.i("menuCount"));
        assertEquals("An", Game.text(1, 15));
        Game.keys(Game.DOWN, Game.FIRE);
        Game.screen(19);
        Game.waitFor("the title at rest", () -> (Boolean) Game.call("isTitleIdle"));
        Game.key(Game.FIRE);
        Game.screen(2);
        Game.newGame();
        Game.waitFor("the league banner", () -> Game.get("leagueBanner") != null);
        int[] pixel = new int[1];
        ((Image) Game.get("leagueBanner")).getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(0xE53935, pixel[0] & 0xFFFFFF);
    }
}
