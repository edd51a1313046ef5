import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The main menu and the screens it opens that need no match: options, help, quit. */
public class MenuTest {
    @After
    public void stop() {
        Phone.stop();
    }

    /** Job 2: six entries, up/down wrapping, each entry opens its screen and back returns to it. */
    @Test
    public void mainMenuOpensItsSixScreens() {
        Phone.startToMainMenu(false);
        Phone.press(Phone.UP);
        assertEquals("up wraps to quit", 5, Phone.getInt("Game.selection"));
        Phone.press(Phone.DOWN);
        assertEquals("down wraps to quick match", 0, Phone.getInt("Game.selection"));
        int[] opens = {208, 202, 218, 204, 205, 216};
        for (int entry = 0; entry < 6; entry++) {
            // Fire and the right soft key both confirm.
            Menus.go(opens[entry], entry % 2 == 0 ? Phone.FIRE : Phone.SOFT2);
            Menus.go(201, Phone.SOFT1);
            assertEquals("the menu remembers its entry", entry, Phone.getInt("Game.selection"));
            Phone.press(Phone.DOWN);
        }
        assertEquals(0, Phone.getInt("Game.selection"));
    }

    /** Job 10: sound off stops the playing clip only on leaving; the credits scroll. */
    @Test
    public void optionsToggleSoundAndShowTheCredits() {
        Phone.startToMainMenu(true);
        Object jingle = Phone.get("Game.currentClip");
        Menus.go(204, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.RIGHT);
        assertEquals("off", 1, Phone.getInt("Game.soundSetting"));
        Phone.press(Phone.LEFT);
        assertEquals("on", 0, Phone.getInt("Game.soundSetting"));
        Phone.press(Phone.LEFT);
        assertEquals("off", 1, Phone.getInt("Game.soundSetting"));
        assertTrue("still playing in the menu", Menus.playing(jingle, 8));

        Menus.go(215, Phone.DOWN, Phone.FIRE);
        int top = Phone.getInt("Game.infoScrollY");
        Phone.frames(5);
        assertTrue("the credits scroll up", Phone.getInt("Game.infoScrollY") < top);
        Menus.go(204, Phone.SOFT1);
        Menus.go(201, Phone.SOFT1);
        assertFalse("leaving with sound off stops the clip", (Boolean) Phone.get(jingle, "playing"));
        assertEquals(1, Phone.getInt("Game.soundSetting"));
    }

    /** Job 11: the help text scrolls, starts again below the box once gone, and fire goes back. */
    @Test
    public void helpScrollsAndReturns() {
        Phone.startToMainMenu(false);
        Menus.go(205, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        int top = Phone.getInt("Game.infoScrollY");
        Phone.frames(5);
        assertTrue("the help scrolls up", Phone.getInt("Game.infoScrollY") < top);
        // Far above the box, the text starts again below it. The frame's own step may overwrite
        // the value set from here: set it again until it sticks.
        Phone.waitFor("the text to start again", 10000, () -> {
            int y = Phone.getInt("Game.infoScrollY");
            if (y <= 150 && y > -900) {
                Phone.set("Game.infoScrollY", -1000);
            }
            return y > 150;
        });
        Menus.go(201, Phone.FIRE);
    }

    /** Job 12: no goes back; yes stops the clip, ends the game loop and destroys the MIDlet. */
    @Test
    public void quitAsksThenEndsTheMidlet() throws Exception {
        Phone.startToMainMenu(true);
        Menus.go(216, Phone.UP, Phone.FIRE);
        assertEquals("no is the default", 1, Phone.getInt("Game.selection"));
        Menus.go(201, Phone.FIRE);
        Menus.go(216, Phone.FIRE);
        Phone.press(Phone.UP);
        Object jingle = Phone.get("Game.currentClip");
        // The MIDlet's classes cannot be reached by name once it is gone: keep them.
        Class<?> game = Phone.live("Game");
        java.lang.reflect.Field frame = game.getDeclaredField("frameCounter");
        // Phone.press waits for frames that will not come: press by hand.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(Phone.FIRE);
        display.keyReleased(Phone.FIRE);
        Phone.waitFor("the MIDlet to be destroyed", 10000, () -> MIDletBridge.getMIDletContext().isLauncher());
        long last = frame.getLong(null);
        Thread.sleep(500);
        assertEquals("no more frames", last, frame.getLong(null));
        assertFalse("the clip is stopped", (Boolean) Phone.get(jingle, "playing"));
    }
}
