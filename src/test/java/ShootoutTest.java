import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/**
 * The penalty shootout: kicks alternate, home first, each judged 25 frames after the shot; best
 * of five, then sudden death, and it ends, to the results, once one side cannot catch up.
 */
public class ShootoutTest {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void kicksAlternateUntilOneSideCannotCatchUp() {
        toShootout();
        // The human's kick, a shot charged with '0', is judged and away kicks next.
        Phone.hold('0', 4);
        Phone.waitFor("the kick judged", 15000, () -> Phone.getInt("Battle.penaltyCount") == 1);
        assertEquals(Pitch.PENALTY, Phone.getInt("Battle.state"));
        assertEquals(1, Phone.getInt("Battle.restartTeam"));
        boolean[] scored = (boolean[]) Phone.get("Battle.penaltyScored");
        // Shootout goals are counted in the team's score.
        assertEquals(scored[0] ? 1 : 0, Pitch.getInt(Pitch.team(0), "score"));
        // The computer's kick follows, then home's second kicker.
        homeWaits();
        assertEquals(2, Phone.getInt("Battle.penaltyCount"));
        // Home's second kicker is slot 9, after slot 10 opened.
        assertSame(Pitch.unit(0, 9), Phone.get("Battle.setPieceTaker"));

        // Third round, away's kick missed: 2-1 with two kicks each left, home kicks next.
        judge(5, 1, 2, 1, false);
        homeWaits();
        // Kick 6 is home's fourth, taken by slot 7.
        assertSame(Pitch.unit(0, 7), Phone.get("Battle.setPieceTaker"));
        // Sudden death, away answers home's goal: 5-5, home kicks again.
        judge(11, 1, 5, 4, true);
        homeWaits();
        assertEquals(12, Phone.getInt("Battle.penaltyCount"));
        // Fourth round, home scores for 4-0: away's two kicks left cannot catch up.
        judge(6, 0, 3, 0, true);
        Phone.waitForMenu(210);
        assertEquals(4, Pitch.getInt(Pitch.team(0), "score"));
    }

    /**
     * Fails: Battle.judgeShootoutKick counts no kicks left for either side after five each
     * (homeLeft and awayLeft are 0 from the fifth kick on), so in sudden death a home goal ends
     * the shootout before away has taken its kick of the round.
     */
    @Test
    public void suddenDeathWaitsForAwaysReply() {
        toShootout();
        // Kick 10 is home's sixth; going in at 4-4 makes it 5-4, and away must still reply.
        judge(10, 0, 4, 4, true);
        Pitch.waitState(Pitch.PENALTY, 3, 10000);
        assertEquals(1, Phone.getInt("Battle.restartTeam"));
    }

    /**
     * The human's keeper still holds away's kick when it is judged: he lets go, and does not kick
     * it out while the next kick is set up, which would leave the shootout waiting for a kick.
     */
    @Test
    public void aKeeperHoldingTheKickLetsItGo() {
        toShootout();
        Object keeper = Pitch.unit(0, 0);
        judge(1, 1, 0, 0, false, () -> {
            Pitch.invoke(keeper, "beginEngagement");
            // Set in the same pause as the judge fields, so the judging frame finds the keeper
            // holding.
            Phone.set(keeper, "state", 8);
            Phone.set("Unit.holdTicks", 45);
        });
        homeWaits();
        assertEquals(2, Phone.getInt("Battle.penaltyCount"));
    }

    /** Ends extra time level, as the cheat does, and waits for the human's first kicker. */
    private static void toShootout() {
        Pitch.toMatch(false);
        Pitch.kickOff();
        Pitch.between(() -> {
            // Phase 4 ended level goes to the shootout, matchPhase 99.
            Phone.set("Game.matchPhase", 4);
            Phone.call("Game.endPeriod");
        });
        homeWaits();
        assertEquals(99, Phone.getInt("Game.matchPhase"));
        assertSame(Pitch.unit(0, 10), Phone.get("Battle.setPieceTaker"));
        assertEquals(103936, Pitch.getInt(Pitch.ball(), "posX"));
    }

    private static void homeWaits() {
        Phone.waitFor("home's kicker", 30000, () -> Phone.getInt("Battle.state") == Pitch.PENALTY
                && Phone.getInt("Battle.phase") == 3 && Phone.getInt("Battle.restartTeam") == 0);
    }

    /**
     * While home's kicker waits: makes the last kick, the {@code n}th (from 0) by {@code kicker},
     * just struck with the score at home-away before it, going in or not, and lets the referee
     * judge it on the next frame.
     */
    private static void judge(int n, int kicker, int home, int away, boolean in) {
        judge(n, kicker, home, away, in, () -> { });
    }

    /** As above, with {@code also} run in the same pause between frames. */
    private static void judge(int n, int kicker, int home, int away, boolean in, Runnable also) {
        Pitch.between(() -> {
            also.run();
            Phone.set("Battle.state", Pitch.PLAY);
            Phone.set("Battle.phase", 9);
            Phone.set("Battle.penaltyMode", false);
            Phone.set("Battle.penaltyCount", n);
            Phone.set("Battle.restartTeam", kicker);
            Phone.set(Pitch.team(0), "score", home);
            Phone.set(Pitch.team(1), "score", away);
            // matchOver carries whether the kick went in.
            Phone.set("Battle.matchOver", in);
            // Cleared here, so the wait below ends only once the referee sets it again.
            Phone.set("Battle.kickoffReady", false);
            Phone.set("Battle.kickoffTime", Phone.get("Game.frameCounter"));
        });
        // Twenty-five frames at 80 ms are 2 s, within the 5 s wait.
        Phone.waitFor("the kick judged", 5000, () -> (Boolean) Phone.get("Battle.kickoffReady"));
    }
}
