import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 5: a quick match as the human plays it, from the kickoff to a goal and the next kickoff. */
public class MatchTest {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void kickOffRunScoreAndKickOffAgain() {
        Pitch.toMatch(false);
        Object ball = Pitch.ball();

        // The human's centre forward waits on the spot with the ball, and the clock stands.
        Pitch.waitState(Pitch.KICKOFF, 3, 20000);
        Phone.frames(5);
        assertEquals(3, Phone.getInt("Battle.phase"));
        assertSame(Pitch.unit(0, 10), Phone.get("Unit.selectedUnit"));
        assertEquals(0, Pitch.getInt(ball, "posX"));
        assertEquals(0L, ((Number) Phone.get("Game.elapsedMillis")).longValue());

        // Fire passes: play is open, the ball rolls and the clock runs.
        Phone.press(Phone.FIRE);
        Pitch.waitState(Pitch.PLAY, -1, 10000);
        int[] away = new int[22];
        for (int k = 0; k < 11; k++) {
            away[2 * k] = Pitch.getInt(Pitch.unit(1, k), "posX");
            away[2 * k + 1] = Pitch.getInt(Pitch.unit(1, k), "posY");
        }
        Phone.frames(10);
        assertTrue("the ball moves", Math.abs(Pitch.getInt(ball, "posX")) + Math.abs(Pitch.getInt(ball, "posY")) > 4000);
        assertTrue("the clock runs", ((Number) Phone.get("Game.elapsedMillis")).longValue() > 0);
        int moved = 0;
        for (int k = 0; k < 11; k++) {
            Object u = Pitch.unit(1, k);
            if (Math.abs(Pitch.getInt(u, "posX") - away[2 * k]) + Math.abs(Pitch.getInt(u, "posY") - away[2 * k + 1]) > 512) {
                moved++;
            }
        }
        assertTrue("the computer's players move, " + moved, moved >= 3);

        // The selected player takes the ball put at his feet, and runs with it where the key
        // points: left on the screen is -x -y on the pitch.
        Object sel = Phone.get("Unit.selectedUnit");
        Pitch.between(() -> {
            Pitch.put(sel, -60000, 30000, 0, 0, 0, 0);
            Phone.set(sel, "facing", 6);
            Pitch.put(ball, -61000, 30000, 0, 0, 0, 0);
        });
        Phone.waitFor("the selected player to take the ball", 10000, () -> Phone.get("Unit.holder") == sel);
        Phone.hold(Phone.LEFT, 20);
        assertTrue("runs left: " + Phone.get(sel, "posX"), Pitch.getInt(sel, "posX") < -64000);
        assertTrue("and up: " + Phone.get(sel, "posY"), Pitch.getInt(sel, "posY") < 26000);
        assertSame(sel, Phone.get("Unit.holder"));
        assertSame(sel, Phone.get("Unit.selectedUnit"));

        // A shot into the away net counts for home and rests in the net.
        Pitch.shootIntoNet(0);
        Pitch.waitState(Pitch.GOAL, -1, 5000);
        assertEquals(1, Pitch.getInt(Pitch.team(0), "score"));
        assertEquals(0, Pitch.getInt(Pitch.team(1), "score"));
        Phone.frames(12);
        int x = Pitch.getInt(ball, "posX");
        assertTrue("in the net: " + x, x > 135168 && x <= 140800);

        // The replay runs out by itself, then the away team, which conceded, kicks off and the
        // computer plays it.
        Phone.waitFor("the replay", 20000, () -> Phone.getInt("Game.screenState") == 2 && Phone.getInt("Game.currentMenu") == 50);
        Pitch.waitState(Pitch.KICKOFF, 3, 30000);
        assertEquals(1, Phone.getInt("Battle.restartTeam"));
        assertSame(Pitch.unit(1, 10), Phone.get("Battle.setPieceTaker"));
        assertEquals(0, Pitch.getInt(ball, "posX"));
        Pitch.waitState(Pitch.PLAY, -1, 15000);
        Phone.frames(5);
        assertTrue("the away kickoff moves the ball", Pitch.getInt(ball, "posX") != 0 || Pitch.getInt(ball, "posY") != 0);
        assertEquals(1, Pitch.getInt(Pitch.team(0), "score"));

        // A standing player is drawn for all 8 facings from the frames of up to down: each
        // facing on the left is its twin on the right, mirrored.
        Object mate = Pitch.unit(0, Phone.get("Unit.holder") == Pitch.unit(0, 5) ? 6 : 5);
        int[] frame = new int[8];
        boolean[] flip = new boolean[8];
        Pitch.between(() -> {
            for (int f = 0; f < 8; f++) {
                Phone.set(mate, "facing", f);
                Pitch.invoke(mate, "returnToIdle");
                frame[f] = Pitch.getInt(mate, "currentFrame");
                flip[f] = (Boolean) Phone.get(mate, "flipX");
            }
        });
        assertTrue("up and down are not mirrored", !flip[0] && !flip[4]);
        for (int f = 1; f < 4; f++) {
            assertTrue("facing " + f + " and " + (8 - f), frame[f] == frame[8 - f] && !flip[f] && flip[8 - f]);
        }

        // The post turns a ball driven square at it back, sharing the speed left between x and
        // y; with the randoms at their lowest, all of it stays on x.
        int[] vel = new int[2];
        Pitch.between(() -> {
            Object holder = Phone.get("Unit.holder");
            if (holder != null) {
                Pitch.invoke(holder, "disengage");
                Pitch.invoke(holder, "returnToIdle");
            }
            Pitch.put(ball, 134168, -9728, 2048, 2000, 0, 0);
            Phone.set("Actor.ballState", 3);
            Menus.fixRandom(0);
            Pitch.invoke(ball, "tickLogic");
            Menus.fixRandom(-1);
            vel[0] = Pitch.getInt(ball, "velX");
            vel[1] = Pitch.getInt(ball, "velY");
        });
        assertTrue("back off the post: " + vel[0], vel[0] < -800);
        assertEquals(0, vel[1]);
    }
}
