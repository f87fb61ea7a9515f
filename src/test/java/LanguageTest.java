/*
 * Drives the game by key presses to check that choosing a second language in the options changes
 * texts that were already loaded. It first visits the practice race and the training in English,
 * so their texts exist before the switch. It then opens the options and picks a language on screen
 * 20. After that it checks that the league banner, the training stat names and the race stage
 * titles all take the new values. Each step waits on Game.screen for the expected screen number
 * before sending the next key.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LanguageTest {

    @Test
    public void germanFromTheOptionsSwitchesTheTextsNamesAndLeagueBanner() throws Exception {
        Game.boot();
        Game.toMainMenu();
        // A practice race and the training load the race type and stat names in English.
        Game.keys(Game.DOWN, Game.FIRE);
        Game.screen(17);
        Game.race(true);
        Game.screen(17);
        Game.key(Game.RIGHT_SOFT);
        Game.screen(2);
        Game.newGame();
        Game.key(Game.DOWN);
        Game.screen(15);
        Game.closeDialog();
        Game.key(Game.RIGHT_SOFT);
        Game.screen(8);
        Game.key(Game.RIGHT_SOFT);
        Game.screen(2);

        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.screen(5);
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.screen(20);
        Game.keys(Game.DOWN, Game.FIRE);
        Game.screen(5);
        assertEquals(2, Game.i("menuCount"));

        Game.key(Game.RIGHT_SOFT);
        Game.screen(2);
        Game.key(Game.FIRE);
        Game.screen(8);
        Game.waitFor("the league banner", () -> Game.get("leagueBanner") != null);
        int[] pixel = new int[1];
        ((Image) Game.get("leagueBanner")).getRGB(pixel, 0, 1, 5, 5, 1, 1);
        // Only the low 24 bits are compared, so the alpha byte from getRGB is ignored; the banner
        // pixel at (5, 5) must be 0xE53935.
        assertEquals(0xE53935, pixel[0] & 0xFFFFFF);
        Game.key(Game.DOWN);
        Game.screen(15);
        Game.waitFor("the stat names in German",
                () -> "[Tempo, Beschleunigung, Bremsen, Energie]".equals(Arrays.toString((String[]) Game.get("labels2"))));
        // A later visit of the training shows its header too, and keeps it.
        Game.waitFor("the header", () -> {
            // Two samples half a second apart must both find ink at (0, 20), so a header that is
            // drawn once and then overwritten does not pass.
            boolean shown = Game.inked(0, 20);
            Thread.sleep(500);
            return shown && Game.inked(0, 20);
        });

        Game.key(Game.RIGHT_SOFT);
        Game.screen(8);
        Game.key(Game.RIGHT_SOFT);
        Game.screen(2);
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.screen(17);
        Game.startRace();
        assertEquals("[Sprint, Freier Start, Hürdenlauf]", Arrays.toString((String[]) Game.get("stageTitles")));
        assertEquals("[Sprint, Freier Start, Hürdenlauf]", Arrays.toString((String[]) Game.get("statusTexts")));
    }
}
