import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Job 8: a match that ends with a lead goes to the results, with the statistics it counted. */
public class ResultsTest {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void aLeadAtFullTimeShowsTheResults() {
        Pitch.toMatch(false);
        Pitch.kickOff();
        Phone.frames(10);

        // The human's forward, the ball at his feet before the away goal, holds '0' and shoots:
        // the shot is counted for home.
        Object sel = Phone.get("Unit.selectedUnit");
        Pitch.between(() -> {
            // The ball lies 1000 ahead of the forward along x, at rest.
            Pitch.put(sel, 100000, 0, 0, 0, 0, 0);
            Phone.set(sel, "facing", 2);
            Pitch.put(Pitch.ball(), 101000, 0, 0, 0, 0, 0);
            Pitch.freeBall(3);
        });
        // Identity check: the selected unit itself must be the holder.
        Phone.waitFor("the forward to take the ball", 10000, () -> Phone.get("Unit.holder") == sel);
        Phone.hold('0', 6);
        // Row 0 is home's counters, column 0 the shots, as the assert message says.
        short[][] stats = (short[][]) Phone.get("Game.matchStats");
        Phone.waitFor("the shot", 5000, () -> stats[0][0] == 1);

        // Whatever the shot does, the ball goes in, and the second half runs out at once.
        Pitch.shootIntoNet(0);
        Pitch.waitState(Pitch.GOAL, -1, 5000);
        Phone.waitFor("the replay", 20000, () -> Phone.getInt("Game.currentMenu") == 50);
        // Fire skips the rest of the replay.
        Phone.press(Phone.FIRE);
        Pitch.waitState(Pitch.KICKOFF, -1, 10000);
        Pitch.between(() -> {
            // Second half with a 1 ms length, so the period ends on the next frame and home leads
            // 1-0.
            Phone.set("Game.matchPhase", 2);
            Phone.set("Game.matchLengthMillis", 1);
        });
        // Menu 210 is the results.
        Phone.waitForMenu(210);
        assertEquals(1, Pitch.getInt(Pitch.team(0), "score"));
        assertEquals(0, Pitch.getInt(Pitch.team(1), "score"));
        assertEquals("shots", 1, stats[0][0]);

        Phone.press(Phone.FIRE);
        Phone.waitForMenu(201);
    }
}
