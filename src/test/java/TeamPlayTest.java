import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * How each team plays (Battle.update): the computer tackles, passes and shoots, its keeper
 * meets shots, and the human's other players go back to their places. Home attacks +x in the
 * first half and is human; away is the computer.
 */
public class TeamPlayTest {
    @After
    public void stop() {
        Phone.stop();
    }

    private static int stat(int team, String name) {
        // The column comes from the game's own statShots or statPasses field, so the test follows
        // whatever order the game keeps.
        return ((short[][]) Phone.get("Game.matchStats"))[team][Phone.getInt("Game." + name)];
    }

    @Test
    public void computerTacklesThenPassesOrShoots() {
        Pitch.toMatch(false);
        Pitch.kickOff();

        // A home midfielder with the ball among the away team, and no key pressed: the
        // computer's nearest player runs at him and tackles.
        Object mine = Pitch.unit(0, 6);
        Pitch.between(() -> {
            Pitch.put(mine, 30000, 0, 0, 0, 0, 0);
            Phone.set(mine, "facing", 2);
            Pitch.put(Pitch.ball(), 31000, 0, 0, 0, 0, 0);
            Pitch.freeBall(6);
        });
        // A one-element array lets the lambda hand the found player out, since a captured local
        // must be effectively final.
        Object[] tackler = new Object[1];
        Phone.waitFor("a computer player to tackle", 30000, () -> {
            // Slot 0 is the keeper (see keeperMeetsAShotAtHim), so only outfield slots 1 to 10 are
            // searched.
            for (int k = 1; k < 11; k++) {
                int state = Pitch.getInt(Pitch.unit(1, k), "state");
                if (state == 5 || state == 6) {
                    tackler[0] = Pitch.unit(1, k);
                    return true;
                }
            }
            return false;
        });
        // The tackle may be judged a foul while it lasts; the human then takes the free kick.
        Phone.waitFor("the tackle to end", 10000, () -> {
            int state = Pitch.getInt(tackler[0], "state");
            return state != 5 && state != 6;
        });
        // Without a foul, play goes on and no free kick is waited for.
        if (Phone.getInt("Battle.state") == Pitch.FREE_KICK) {
            Pitch.waitState(Pitch.FREE_KICK, 3, 20000);
            Phone.press(Phone.FIRE);
            Pitch.waitState(Pitch.PLAY, -1, 20000);
        }

        // In front of the home goal its holder shoots or passes within a few decisions.
        Object striker = Pitch.unit(1, 9);
        // Shots and passes are summed so the test passes whichever the computer picks.
        int before = stat(1, "statShots") + stat(1, "statPasses");
        Pitch.between(() -> {
            Object h = Phone.get("Unit.holder");
            // Nobody may hold the ball at this point; then only the striker and the ball are
            // moved.
            if (h != null) {
                Pitch.invoke(h, "disengage");
                Pitch.invoke(h, "returnToIdle");
            }
            // Home attacks +x in the first half, so its goal is at -x, and -95000 puts the away
            // striker in front of it.
            Pitch.put(striker, -95000, 4000, 0, 0, 0, 0);
            Phone.set(striker, "facing", 6);
            Pitch.put(Pitch.ball(), -96000, 4000, 0, 0, 0, 0);
            Pitch.freeBall(6);
        });
        Phone.waitFor("a shot or pass by the computer", 30000,
                () -> stat(1, "statShots") + stat(1, "statPasses") > before);
    }

    @Test
    public void keeperMeetsAShotAtHim() {
        Pitch.toMatch(false);
        Pitch.kickOff();
        Object keeper = Pitch.unit(1, 0);
        int y = Pitch.getInt(keeper, "posY");
        Pitch.loose(Pitch.unit(0, 9), 100000, y, 2000, 4000, 0);
        Pitch.between(() -> Phone.set("Actor.ballState", 2));
        Phone.waitFor("the keeper to dive", 10000, () -> Pitch.getInt(keeper, "state") == 7);
        Phone.frames(20);
        // Home still on 0 means the shot did not go in.
        assertEquals("saved", 0, Pitch.getInt(Pitch.team(0), "score"));
    }

    @Test
    public void humanTeamKeepsItsShape() {
        Pitch.toMatch(false);
        Pitch.kickOff();

        // A home defender who is not selected, put on the far touchline of the away half, runs
        // back toward his place near his own goal.
        Object back = Pitch.unit(0, 2);
        // A selected player follows the human's keys, so this test needs one that is not selected.
        assertTrue(!(Boolean) Phone.get(back, "selected"));
        Pitch.between(() -> Pitch.put(back, 100000, 80000, 0, 0, 0, 0));
        Phone.frames(60);
        assertTrue("back toward his place: " + Phone.get(back, "posX") + "," + Phone.get(back, "posY"),
                Pitch.getInt(back, "posX") < 60000 && Pitch.getInt(back, "posY") < 60000);
    }
}
