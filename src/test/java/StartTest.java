import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void stop() {
        Phone.stop();
    }

    /** Job 1: loading, the sound prompt, the title with its jingle, and fire to the main menu. */
    @Test
    public void loadsThenAsksForSoundThenShowsTheTitleAndOpensTheMainMenu() {
        Phone.start();
        // The screens the loaders pass through, watched more often than frames are painted.
        List<Integer> seen = new ArrayList<>();
        Phone.waitFor("the sound prompt", 30000, () -> {
            int state = Phone.getInt("Game.screenState");
            // A state is added only when it differs from the last one seen, so a screen held over
            // many polls counts once.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
                seen.add(state);
            }
            return state == 9;
        });
        assertEquals("startup loader, menu loader, prompt", Arrays.asList(1, 5, 9), seen);
        // What the two loaders read: texts, sprites, sounds, the team database, the fonts.
        for (String loaded : new String[] {"Game.texts", "Sprite.all", "Game.soundData", "Game.database", "Game.menuBackground"}) {
            assertNotNull(loaded, Phone.get(loaded));
        }
        assertNotNull("the huge font", ((Object[]) Phone.get("Game.fontImages"))[0]);

        // Up and down toggle between on (0) and off (1).
        assertEquals(0, Phone.getInt("Game.selection"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("Game.selection"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.getInt("Game.selection"));
        // With two entries, up from on also goes to off: both keys move to the other entry.
        Phone.press(Phone.UP);
        assertEquals(1, Phone.getInt("Game.selection"));
        Phone.press(Phone.DOWN);
        // Down from off returns to on, so this fire confirms sound on, as checked below.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title", 10000, () -> Phone.getInt("Game.screenState") == 8);
        assertEquals("sound on", 0, Phone.getInt("Game.soundSetting"));
        Phone.waitFor("the title jingle", 10000, () -> Menus.playing(Phone.get("Game.currentClip"), 8));

        Phone.press(Phone.FIRE);
        Phone.waitForMenu(201);
        assertEquals("the first entry", 0, Phone.getInt("Game.selection"));
        assertTrue("the jingle goes on into the menu", Menus.playing(Phone.get("Game.currentClip"), 8));
    }
}
