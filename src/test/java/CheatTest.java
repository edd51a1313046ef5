import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 13: 0 4 1 7 on the main menu unlocks the cheat menu of the match. */
public class CheatTest {
    @After
    public void stop() {
        // Every test starts from a fresh phone.
        Phone.stop();
    }

    @Test
    public void onlyTheWholeCodeUnlocks() {
        Phone.startToMainMenu(false);
        // Any other key in between starts the code again.
        for (int key : new int[] {'0', '4', '9', '1', '7'}) {
            // The '9' breaks the sequence, so the flag must stay off.
            Phone.press(key);
        }
        // Two frames let the last key be handled before the flag is read.
        Phone.frames(2);
        assertFalse((Boolean) Phone.get("Game.cheatsEnabled"));
        for (int key : new int[] {'0', '4', '1', '7'}) {
            Phone.press(key);
        }
        Phone.waitFor("the cheats", 5000, () -> (Boolean) Phone.get("Game.cheatsEnabled"));
    }

    @Test
    public void cheatMenuScoresForEachSideAndEndsRegulation() {
        Pitch.toMatch(true);
        Pitch.kickOff();

        // '*' opens the menu, which stops the match under it.
        Phone.press('*');
        assertTrue((Boolean) Phone.get("Game.cheatMenuVisible"));
        // While the menu is open the referee timer does not move.
        int timer = Phone.getInt("Battle.timer");
        Phone.frames(5);
        assertEquals(timer, Phone.getInt("Battle.timer"));

        // 2 scores for home, and away kicks off after the replay.
        Phone.press('2');
        assertFalse((Boolean) Phone.get("Game.cheatMenuVisible"));
        Pitch.waitState(Pitch.GOAL, -1, 5000);
        // The goal state is given to the conceding team, here away.
        assertEquals(1, Phone.getInt("Battle.restartTeam"));
        assertEquals(1, Pitch.getInt(Pitch.team(0), "score"));
        skipReplay();
        Pitch.waitState(Pitch.PLAY, -1, 15000);

        // 3 scores for away, and home kicks off.
        Phone.press('*');
        Phone.press('3');
        Pitch.waitState(Pitch.GOAL, -1, 5000);
        assertEquals(0, Phone.getInt("Battle.restartTeam"));
        assertEquals(1, Pitch.getInt(Pitch.team(1), "score"));
        skipReplay();
        Pitch.kickOff();

        // 1 ends regulation time; level in a quick match, the shootout follows, home first.
        Phone.press('*');
        Phone.press('1');
        // The wait is for phase 3, when the first taker holds the ball on the spot.
        Pitch.waitState(Pitch.PENALTY, 3, 15000);
        assertEquals(99, Phone.getInt("Game.matchPhase"));
        assertEquals(0, Phone.getInt("Battle.restartTeam"));
        // Kick 0 belongs to home's slot 10.
        assertSame(Pitch.unit(0, 10), Phone.get("Battle.setPieceTaker"));
        assertEquals(103936, Pitch.getInt(Pitch.ball(), "posX"));
        // The cheat goals leave the score level at 1-1, and no shootout goal has been counted yet.
        assertEquals(1, Pitch.getInt(Pitch.team(0), "score"));
        assertEquals(1, Pitch.getInt(Pitch.team(1), "score"));
    }

    private static void skipReplay() {
        Phone.waitFor("the replay", 20000, () -> Phone.getInt("Game.currentMenu") == 50);
        Phone.press(Phone.FIRE);
        Pitch.waitState(Pitch.KICKOFF, -1, 10000);
    }
}
