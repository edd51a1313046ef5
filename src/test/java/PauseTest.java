import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

/** Job 6: the pause menu over the frozen match, its entries and their confirms. */
public class PauseTest {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void pauseFreezesTheMatchAndResumeGoesOn() {
        Pitch.toMatch(false);
        Pitch.kickOff();
        Phone.press(Phone.SOFT2);
        Phone.waitForMenu(217);
        assertTrue((Boolean) Phone.get("Game.pausedMatch"));
        long[] frozen = match();
        Phone.frames(10);
        assertEquals(frozen[0], match()[0]);
        assertEquals(frozen[1], match()[1]);
        assertEquals(frozen[2], match()[2]);

        Phone.press(Phone.FIRE);
        Phone.waitFor("the match", 5000, () -> Phone.getInt("Game.screenState") == 4);
        Phone.frames(5);
        assertTrue("the referee's timer runs again", match()[1] > frozen[1]);
        assertTrue("and the clock", match()[2] > frozen[2]);
    }

    @Test
    public void pauseMenuEntriesConfirmAndHiding() {
        Pitch.toMatch(false);
        Pitch.kickOff();

        // Hiding the game pauses it; showing it again keeps the pause menu up.
        Displayable game = Pitch.hideGame();
        Phone.waitFor("the pause menu", 10000, () -> Phone.getInt("Game.currentMenu") == 217
                && Phone.getInt("Game.screenState") == 2);
        Pitch.showGame(game);
        long[] frozen = match();

        // Options, and back to the pause menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(204);
        Phone.press(Phone.SOFT1);
        Phone.waitForMenu(217);
        // End match and quit game ask first, on "no", which leads back to the pause menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(216);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(217);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(216);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(217);
        assertEquals(frozen[0], match()[0]);
        assertEquals(frozen[1], match()[1]);

        // Yes on end match leaves the match for the main menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(216);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(201);
        assertEquals(false, Phone.get("Game.pausedMatch"));
    }

    /**
     * Fails: Game.updateMenu, case 217, the left soft key goes back to screen 4 even when the
     * pause interrupted the goal replay (resumeScreen 2), so the replay never ends,
     * Battle.replaying stays false and Battle.updateGoal waits in state 1 forever.
     */
    @Test
    public void backFromAPausedReplayGoesOnToTheKickoff() {
        Pitch.toMatch(false);
        Pitch.kickOff();
        Phone.frames(10);
        Pitch.shootIntoNet(0);
        Phone.waitFor("the replay", 20000, () -> Phone.getInt("Game.currentMenu") == 50);
        Pitch.showGame(Pitch.hideGame());
        Phone.waitForMenu(217);
        Phone.press(Phone.SOFT1);
        Pitch.waitState(Pitch.KICKOFF, -1, 20000);
    }

    /** The ball's x, the referee's timer and the match clock. */
    private static long[] match() {
        return new long[] {Pitch.getInt(Pitch.ball(), "posX"), Phone.getInt("Battle.timer"),
                ((Number) Phone.get("Game.elapsedMillis")).longValue()};
    }
}
