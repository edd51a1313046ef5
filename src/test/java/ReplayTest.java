import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

/** Job 7: the goal replay plays the recorded frames, survives a pause, and fire ends it. */
public class ReplayTest {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void replayPlaysPausesAndEndsOnFire() {
        Pitch.toMatch(false);
        Pitch.kickOff();
        Phone.frames(10);
        Pitch.shootIntoNet(0);
        Phone.waitFor("the replay", 20000, ReplayTest::replaying);

        // Each frame plays the next recorded one.
        int pos = Phone.getInt("Game.replayPos");
        // Three frames are enough for the recorded position to move on.
        Phone.frames(3);
        assertNotEquals(pos, Phone.getInt("Game.replayPos"));

        // Hidden, the game pauses the replay; resume goes on with it where it was.
        Displayable game = Pitch.hideGame();
        // Menu 217 is the pause menu the hidden game opens.
        Phone.waitFor("the pause menu", 10000, () -> Phone.getInt("Game.currentMenu") == 217);
        Pitch.showGame(game);
        // Read after showing again: while menu 217 is up, frames run on but replayPos must stand
        // still.
        pos = Phone.getInt("Game.replayPos");
        Phone.frames(5);
        assertEquals(217, Phone.getInt("Game.currentMenu"));
        assertEquals(pos, Phone.getInt("Game.replayPos"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the replay again", 10000, ReplayTest::replaying);
        Phone.frames(2);
        assertNotEquals(pos, Phone.getInt("Game.replayPos"));

        // Fire ends it before the recording runs out, and the conceding team kicks off.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match", 5000, () -> Phone.getInt("Game.screenState") == 4);
        // The recording's end was not reached, so fire ended it early.
        assertNotEquals(Phone.getInt("Game.replayEnd"), Phone.getInt("Game.replayPos"));
        Pitch.waitState(Pitch.KICKOFF, -1, 10000);
        // Home scored, so away, team 1, kicks off.
        assertEquals(1, Phone.getInt("Battle.restartTeam"));
    }

    private static boolean replaying() {
        // The replay runs as menu 50 on the menu screen.
        return Phone.getInt("Game.screenState") == 2 && Phone.getInt("Game.currentMenu") == 50;
    }
}
