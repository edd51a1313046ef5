import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class GamesPlayedTest {
    @After
    public void stop() {
        Phone.stop();
    }

    private static void confirmQuickMatch() {
        Menus.go(208, Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match loading", 10000, () -> Phone.getInt("Game.screenState") == 6);
    }

    /**
     * Job 14: confirming a match counts it in the "Options" store; the count survives a restart,
     * and while it is 1 the loading screen shows tip 5. Chance is fixed so that tip 5 cannot show
     * by luck.
     */
    @Test
    public void gamesPlayedAreCountedAndSurviveARestart() {
        Phone.startToMainMenu(false);
        assertEquals(0, Phone.getInt("Game.gamesPlayed"));
        Menus.fixRandom(0);
        confirmQuickMatch();
        Phone.waitFor("a tip to be picked", 5000, () -> Phone.getInt("Game.stateTicks") > 2);
        assertEquals(1, Phone.getInt("Game.gamesPlayed"));
        assertEquals("the first game's tip", 5, Phone.getInt("Game.tipIndex"));

        Phone.restart();
        Phone.toMainMenu(false);
        assertEquals("read back from the store", 1, Phone.getInt("Game.gamesPlayed"));
        Menus.fixRandom(0);
        confirmQuickMatch();
        Phone.waitFor("a tip to be picked", 5000, () -> Phone.getInt("Game.stateTicks") > 2);
        assertEquals(2, Phone.getInt("Game.gamesPlayed"));
        assertEquals("a tip by chance", 0, Phone.getInt("Game.tipIndex"));
        // The store holds the new count: read it back the way the menu loader does.
        Phone.set("Game.gamesPlayed", 0);
        Phone.call("Game.saveOptions", false);
        assertEquals(2, Phone.getInt("Game.gamesPlayed"));
    }
}
