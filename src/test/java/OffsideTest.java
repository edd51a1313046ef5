import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Offside as Battle.isOffside judges a run for a team-mate's high ball, and the free kick the
 * run brings when the runner gets the ball. Home attacks +x in the first half.
 */
public class OffsideTest {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void offsideRunnerGivesAFreeKick() {
        Pitch.toMatch(false);
        Pitch.kickOff();
        Object passer = Pitch.unit(0, 5);
        Object runner = Pitch.unit(0, 9);
        Object defender = Pitch.unit(1, 2);
        boolean[] offside = new boolean[6];
        Pitch.between(() -> {
            // Only the away keeper is goal side of x 50000.
            awayAt(40000);
            Pitch.put(passer, 20000, 0, 0, 0, 0, 0);
            Pitch.put(Pitch.ball(), 20000, 0, 0, 0, 0, 0);
            Pitch.put(runner, 60000, 20000, 0, 0, 0, 0);
            Phone.set("Unit.lastFocus", passer);
            offside[0] = isOffside(runner);
            // Level with the second-last opponent is onside.
            Phone.set(defender, "posX", 60000);
            offside[1] = isOffside(runner);
            Phone.set(defender, "posX", 40000);
            // A ball played by an opponent.
            Phone.set("Unit.lastFocus", defender);
            offside[2] = isOffside(runner);
            Phone.set("Unit.lastFocus", passer);
            // Behind the ball.
            Phone.set(Pitch.ball(), "posX", 70000);
            offside[3] = isOffside(runner);
            // In his own half, though ahead of the ball and of every field player.
            awayAt(-30000);
            Phone.set(Pitch.ball(), "posX", -20000);
            Phone.set(runner, "posX", -5000);
            offside[4] = isOffside(runner);
            Phone.set(runner, "posX", 60000);
            offside[5] = isOffside(runner);
        });
        assertArrayEquals(new boolean[] {true, false, false, false, false, true}, offside);

        // A high ball from the passer to the runner beyond the away field players: the run is
        // offside, and receiving it gives away a free kick on the spot.
        Pitch.between(() -> {
            awayAt(20000);
            Pitch.put(passer, 40000, 40000, 0, 0, 0, 0);
            Pitch.put(runner, 80000, 40000, 0, 0, 0, 0);
            Object holder = Phone.get("Unit.holder");
            if (holder != null) {
                Pitch.invoke(holder, "disengage");
                Pitch.invoke(holder, "returnToIdle");
            }
            Phone.set("Unit.lastFocus", passer);
            Phone.set("Unit.lastFocusTicks", 0);
            Pitch.put(Pitch.ball(), 40000, 40000, 0, 0, 0, 0);
            Phone.call("Actor.launchTowards", 1, 80000, 40000, 0);
            Pitch.freeBall(1);
        });
        Pitch.waitState(Pitch.OFFSIDE, -1, 15000);
        assertEquals(1, Phone.getInt("Battle.restartTeam"));
        assertEquals("offsides", 1, ((short[][]) Phone.get("Game.matchStats"))[0][5]);
        Pitch.waitState(Pitch.OFFSIDE, 3, 10000);
        assertSame(Pitch.team(1), Phone.get(Phone.get("Battle.setPieceTaker"), "side"));
        int x = Pitch.getInt(Pitch.ball(), "posX");
        int y = Pitch.getInt(Pitch.ball(), "posY");
        assertTrue("where he got the ball: " + x + "," + y, Math.abs(x - 80000) < 10240 && Math.abs(y - 40000) < 10240);
        Pitch.waitState(Pitch.PLAY, -1, 15000);
    }

    /** Puts the away field players at x, across the width; the keeper stays in his goal. */
    private static void awayAt(int x) {
        Pitch.put(Pitch.unit(1, 0), 130000, 0, 0, 0, 0, 0);
        for (int k = 1; k < 11; k++) {
            Pitch.put(Pitch.unit(1, k), x, -80000 + 6000 * k, 0, 0, 0, 0);
        }
    }

    private static boolean isOffside(Object unit) {
        return (Boolean) Phone.call("Battle.isOffside", unit);
    }
}
