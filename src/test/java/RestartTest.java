import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/**
 * The restarts of a ball out of play, as Actor.move awards them and Battle runs them: the team
 * that did not touch it last gets it, on the right spot, and each restart runs back to open play
 * with the camera following the ball again. Home attacks +x in the first half.
 */
public class RestartTest {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void goalKickCornerAndThrowIn() {
        Pitch.toMatch(false);
        Pitch.kickOff();
        Object ball = Pitch.ball();

        // Over the away goal line off a home attacker: a goal kick for the away keeper.
        Pitch.loose(Pitch.unit(0, 9), 135500, 30000, 0, 1500, 0);
        Pitch.waitState(Pitch.GOAL_KICK, -1, 5000);
        // Checked before phase 3, while play is stopped where the ball left.
        assertNotEquals("the camera stops where the ball went out", 0, Phone.getInt("Game.cameraMode"));
        Pitch.waitState(Pitch.GOAL_KICK, 3, 10000);
        assertEquals(1, Phone.getInt("Battle.restartTeam"));
        assertSame(Pitch.unit(1, 0), Phone.get("Battle.setPieceTaker"));
        assertEquals(119552, Pitch.getInt(ball, "posX"));
        assertEquals(10240, Pitch.getInt(ball, "posY"));
        backToPlay();

        // Over the same line off an away defender: a corner for home on that side, which the
        // human takes with fire.
        Pitch.loose(Pitch.unit(1, 3), 135500, -30000, 0, 1500, 0);
        Pitch.waitState(Pitch.CORNER, 3, 10000);
        assertEquals(0, Phone.getInt("Battle.restartTeam"));
        assertSame(Pitch.team(0), Phone.get(Phone.get("Battle.setPieceTaker"), "side"));
        assertEquals(134400, Pitch.getInt(ball, "posX"));
        assertEquals(-85248, Pitch.getInt(ball, "posY"));
        Phone.frames(5);
        // Five frames on, the human's taker still waits in phase 3 for fire.
        assertEquals("the human taker waits", 3, Phone.getInt("Battle.phase"));
        Phone.press(Phone.FIRE);
        backToPlay();

        // Over the touchline off a home player: an away throw-in where it crossed, the ball on
        // the line and an away thrower just outside; the throw stays in play.
        throwIn();
        backToPlay();
        Phone.frames(4);
        assertEquals(Pitch.PLAY, Phone.getInt("Battle.state"));
    }

    private static void throwIn() {
        // y 86500 with vy 1500 crosses the touchline at x 20000. The asserts below keep that x,
        // with the thrower at 86528 and the ball at 86016.
        Pitch.loose(Pitch.unit(0, 5), 20000, 86500, 0, 0, 1500);
        Pitch.waitState(Pitch.THROW_IN, 3, 10000);
        assertEquals(1, Phone.getInt("Battle.restartTeam"));
        Object taker = Phone.get("Battle.setPieceTaker");
        assertSame(Pitch.team(1), Phone.get(taker, "side"));
        assertEquals(20000, Pitch.getInt(taker, "posX"));
        assertEquals(86528, Pitch.getInt(taker, "posY"));
        assertEquals(20000, Pitch.getInt(Pitch.ball(), "posX"));
        assertEquals(86016, Pitch.getInt(Pitch.ball(), "posY"));
    }

    private static void backToPlay() {
        Pitch.waitState(Pitch.PLAY, -1, 15000);
        // Two frames for the camera to switch back to following the ball.
        Phone.frames(2);
        assertEquals("the camera follows play", 0, Phone.getInt("Game.cameraMode"));
    }
}
