import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The ends of periods: the teams swap ends and the other team kicks off; level after the second
 * half, extra time follows, and level after it, the shootout. A period here lasts a moment of
 * play: the match length is cut to 1 ms, so each runs out as soon as the ball is played.
 */
public class PeriodTest {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void halvesSwapEndsThenExtraTimeThenShootout() {
        Pitch.toMatch(false);
        Phone.set("Game.matchLengthMillis", 1);
        Pitch.kickOff();

        Pitch.waitState(Pitch.PERIOD_END, -1, 20000);
        assertEquals(45, Phone.getInt("Game.minutes"));
        // Second half: away attacks +x and kicks off.
        period(2, 1);
        // Level at 90 minutes: extra time, home attacking +x again and kicking off.
        Pitch.waitState(Pitch.PERIOD_END, -1, 30000);
        assertEquals(90, Phone.getInt("Game.minutes"));
        period(3, 0);
        Pitch.kickOff();
        // Level at the end of the second extra period (as the first one is taken for it): the
        // shootout, home first.
        Phone.set("Game.matchPhase", 4);
        Pitch.waitState(Pitch.PENALTY, 3, 30000);
        assertEquals(99, Phone.getInt("Game.matchPhase"));
        assertEquals(0, Phone.getInt("Battle.restartTeam"));
        assertEquals(0, Pitch.getInt(Pitch.team(0), "score"));
        assertEquals(0, Pitch.getInt(Pitch.team(1), "score"));
    }

    /** Waits for the kickoff of period {@code n}, by {@code team}, the team now attacking +x. */
    private static void period(int n, int team) {
        Pitch.waitState(Pitch.KICKOFF, 3, 15000);
        assertEquals(n, Phone.getInt("Game.matchPhase"));
        assertEquals(team, Phone.getInt("Battle.restartTeam"));
        assertEquals(team, Phone.getInt("Battle.activeTeam"));
        assertEquals(true, Phone.get(Pitch.team(team), "attacksRight"));
        assertEquals(false, Phone.get(Pitch.team(1 - team), "attacksRight"));
        assertEquals(0L, ((Number) Phone.get("Game.elapsedMillis")).longValue());
    }
}
