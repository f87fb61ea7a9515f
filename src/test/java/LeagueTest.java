import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LeagueTest {

    @Test
    public void pointsByPlaceTallyStandingsAndTheLeaguePrize() throws Exception {
        Game.boot();
        Game.toMainMenu();
        Game.newGame();
        Game.enterLeague();
        int[] totals = null;
        for (int race = 0; race < 3; race++) {
            Game.race(true);
            Game.screen(16);
            // Finishers get 4, 3, 2, 1 points by place; a sheep that is out gets none.
            int[] points = Game.ints("enemyScore").clone();
            // The results list the racers by place, a sheep that is out last.
            assertEquals(points[0] == 0 ? 3 : 4 - points[0], Game.resultRow());
            int[] sorted = points.clone();
            Arrays.sort(sorted);
            for (int k = 0; k < 4; k++) {
                assertEquals(sorted[3 - k] == 0 ? 0 : 4 - k, sorted[3 - k]);
            }
            totals = Game.ints("enemyHits").clone();
            for (int k = 0; k < 4; k++) {
                totals[k] += points[k];
            }
            if (race == 0) {
                // The tally moves the points into the league totals.
                Game.waitFor("the tally", () -> Arrays.stream(Game.ints("enemyScore")).sum() == 0);
                Thread.sleep(1200);
                assertEquals(Arrays.toString(totals), Arrays.toString(Game.ints("enemyHits")));
            }
            if (race == 2) {
                // The sheep wins the league: its message has to be closed before the map.
                Game.ints("enemyHits")[0] += 100;
                totals[0] += 100;
                Game.set("bonusPoints2", 1000);
            }
            Game.key(Game.FIRE);
            if (race < 2) {
                Game.screen(14);
                assertEquals(Arrays.toString(totals), Arrays.toString(Game.ints("enemyHits")));
            }
        }
        Game.screen(18);
        int place = 0;
        for (int k = 1; k < 4; k++) {
            place += totals[k] > totals[0] ? 1 : 0;
        }
        assertEquals(1000 + (place < 3 ? ((int[][]) Game.get("bonusTable"))[9][place] : 0), Game.i("bonusPoints2"));
        // On to the map, which offers the training first when an upgrade is affordable.
        Game.waitFor("the message", () -> Game.dialog());
        Game.closeDialog();
        Game.key(Game.FIRE);
        Game.screen(9);
        assertTrue(Game.dialog());
        Game.key(Game.FIRE);
        Game.screen(8);
        assertFalse(Game.dialog());
        Game.key(Game.DOWN);
        Game.screen(15);
    }
}
