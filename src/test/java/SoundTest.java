import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 15: clips from /sound.bin at the code's events, none while sound is off. */
public class SoundTest {
    @After
    public void stop() {
        // JUnit runs this after every test, failed ones too, so each test's game is stopped before
        // the next one starts.
        Phone.stop();
    }

    /** Kicks off a quick match with fire, a pass, and waits until the ball is in play. */
    private static void kickOff() {
        Menus.go(208, Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the kickoff", 30000, () -> Phone.getInt("Game.screenState") == 4
                && Phone.getInt("Battle.state") == 2 && Phone.getInt("Battle.phase") == 3);
        // The second fire is the kickoff pass whose clip 1 clipsPlayAtTheirEvents expects.
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", 10000, () -> Phone.getInt("Battle.state") == 0);
        // The kick sets play going just before its sound: let the frame end.
        Phone.frames(1);
    }

    /** The title jingle plays on into the kit screen, its confirm stops it; a pass plays clip 1. */
    @Test
    public void clipsPlayAtTheirEvents() {
        Phone.startToMainMenu(true);
        // Kept so the jingle itself can be asked after the kickoff whether it still plays,
        // whatever clip is current by then.
        Object jingle = Phone.get("Game.currentClip");
        assertTrue(Menus.playing(jingle, 8));
        kickOff();
        assertFalse("the kit screen's confirm stops the jingle", (Boolean) Phone.get(jingle, "playing"));
        assertTrue("the kickoff pass", Menus.playing(Phone.get("Game.currentClip"), 1));
    }

    @Test
    public void noClipPlaysWhileSoundIsOff() {
        Phone.startToMainMenu(false);
        assertNull("no title jingle", Phone.get("Game.currentClip"));
        kickOff();
        assertNull("no pass sound", Phone.get("Game.currentClip"));
    }
}
