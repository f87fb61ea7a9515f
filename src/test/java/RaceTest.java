import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RaceTest {

    /**
     * Starts the race and closes its messages, up to the racers' run in the last 1.5 s of the
     * countdown.
     */
    static void startRaceToTheEndOfTheCountdown() throws Exception {
        Game.startRace();
        Game.waitFor("the end of the countdown", () -> {
            if (Game.i("phase") < 4 || Game.i("phase") == 4 && !Game.dialog()) {
                Game.key(Game.FIRE);
            }
            return Game.b("autoRepeat");
        });
    }

    @Test
    public void racesOfEachTypeWithAFalseStartAndABarrierCrash() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.newGame();
        Game.enterLeague();
        // A message on the standings takes the first select for itself.
        Game.call("startDialog", 1, "Ready?");
        Game.waitFor("the message", () -> Game.dialog());
        Game.key(Game.FIRE);
        Game.waitFor("the message to close", () -> !Game.dialog());
        assertEquals(14, Game.i("cellY"));

        // A sprint: the sheep that waits at the start, then brakes, gets a place and its points.
        startRaceToTheEndOfTheCountdown();
        // Until the field runs the sheep stays on screen, then the camera follows the field.
        int camera = Game.i("cameraX");
        assertTrue(camera < -35);
        Game.waitFor("the camera to follow the field", () -> Game.i("cameraX") > camera);
        Game.finishRace(true);
        Game.screen(16);
        assertEquals(0, Game.i("currentIndex"));
        assertTrue(Game.ints("enemyScore")[0] >= 1);
        Game.key(Game.FIRE);
        Game.screen(14);

        // Hurdles, with a start during the countdown: the sheep is out of the race.
        startRaceToTheEndOfTheCountdown();
        Game.key(Game.FIRE);
        assertEquals(3, Game.ints("enemyState")[0]);
        assertTrue(((boolean[]) Game.get("enemyDead"))[0]);
        Game.finishRace(false);
        Game.screen(16);
        assertEquals(2, Game.i("currentIndex"));
        Game.key(Game.FIRE);
        Game.screen(14);

        // A free start without braking: the barrier costs energy and puts the sheep out. A hit
        // that leaves a little energy drains the panel to it, and the race ends.
        int full = Game.ints("enemyHp")[0];
        Thread hit = new Thread(() -> {
            try {
                while (Game.ints("enemyState")[0] != 4) {
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                return;
            }
            Game.ints("enemyHp")[0] = 1000000;
        });
        hit.setDaemon(true);
        hit.start();
        Game.race(false);
        assertEquals(1, Game.i("currentIndex"));
        Game.screen(16);
        assertTrue(Game.ints("enemyHp")[0] < full);
        assertEquals(0, Game.ints("enemyScore")[0]);
        assertEquals(3, Game.resultRow());
    }
}
