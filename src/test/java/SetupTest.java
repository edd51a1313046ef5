import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

/** The two ways into a free match: the quick match and the friendly's setup screens. */
public class SetupTest {
    @After
    public void stop() {
        Phone.stop();
    }

    private static String[] names() {
        return (String[]) Phone.get("Game.teamNames");
    }

    private static void assertInMatch(int home, int away) {
        Phone.waitFor("the match", 30000, () -> Phone.getInt("Game.screenState") == 4);
        assertEquals(Menus.teamName(home), names()[0]);
        assertEquals(Menus.teamName(away), names()[1]);
        // controlMode 0 is the human, 1 the computer.
        assertEquals("the human plays home", 0, Phone.get(Phone.get("Battle.home"), "controlMode"));
        assertEquals("the computer plays away", 1, Phone.get(Phone.get("Battle.away"), "controlMode"));
    }

    /**
     * Job 3: the random picks are arranged to draw team 31 twice, so the away team must become
     * the next one, wrapping to 0; the kit screen shows both, fire starts the match.
     */
    @Test
    public void quickMatchPicksTwoDifferentTeamsAndStarts() {
        Phone.startToMainMenu(false);
        Menus.fixRandom(31);
        Menus.go(208, Phone.FIRE);
        // Only the draws made while going to menu 208 use the fixed value.
        Menus.fixRandom(-1);
        assertEquals(31, Phone.getInt("Game.homeTeam"));
        assertEquals(0, Phone.getInt("Game.awayTeam"));
        assertNotNull("the kit preview player", Phone.get("Game.unitCursor"));
        Phone.press(Phone.FIRE);
        assertInMatch(31, 0);
    }

    /**
     * Job 4: length and difficulty wrap with left/right; the team grid switches pages, loads the
     * hovered team, skips the home team and steps back; the kits cycle, with the away side in its
     * second kit when the first kits clash; fire starts the match as set up.
     */
    @Test
    public void friendlySetsUpLengthDifficultyTeamsAndKits() {
        Phone.startToMainMenu(false);
        Menus.go(202, Phone.DOWN, Phone.FIRE);
        // From 5 minutes, right runs through the lengths and wraps back; left then picks 3.
        int[] lengths = new int[5];
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
            lengths[i] = Phone.getInt("Game.matchMinutes");
        }
        // From 5 minutes, right goes 7, 10, 20, wraps to 3, then back to 5, so one left from 5
        // gives 3.
        assertArrayEquals(new int[] {7, 10, 20, 3, 5}, lengths);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals("wraps to hard", 2, Phone.getInt("Game.difficulty"));
        Menus.go(206, Phone.FIRE);
        // Three minutes is 180000 ms.
        assertEquals(3 * 60000, Phone.getInt("Game.matchLengthMillis"));

        // Home: left from team 0 turns to the club page at 39, right turns back; each hovered
        // team's name and ratings load.
        assertEquals(Menus.teamName(0), names()[0]);
        Phone.press(Phone.LEFT);
        assertEquals(39, Phone.getInt("Game.homeTeam"));
        assertEquals(Menus.teamName(39), names()[0]);
        // The index for team 39 is 49 + 624 + 15 = 688. Bits 4 and 5 give the first shown rating,
        // bits 0 and 1 the second: 0x21 shows 2 and 1.
        int ratings = Menus.DB[49 + 16 * 39 + 15];
        byte[] shown = ((byte[][]) Phone.get("Game.teamRatings"))[0];
        assertEquals(ratings >> 4 & 3, shown[0]);
        assertEquals(ratings & 3, shown[1]);
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.getInt("Game.homeTeam"));
        // Two downs and one right from 0 reach 17, so each down moves 8 teams.
        for (int key : new int[] {Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE}) {
            Phone.press(key);
        }
        assertEquals(17, Phone.getInt("Game.homeTeam"));
        assertEquals("away starts on team 0", 0, Phone.getInt("Game.selection"));
        // Back undoes the home pick; fire takes it again.
        Phone.press(Phone.SOFT1);
        assertEquals(0, Phone.getInt("Game.pickStage"));
        // Back returns the cursor to the team it had picked.
        assertEquals(17, Phone.getInt("Game.selection"));
        Phone.press(Phone.FIRE);
        // Away: the cursor skips the home team both ways, then turns to 39, whose first kit has
        // the colour of 17's.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        // Two downs reach 16. Right would land on home's 17, so it skips to 18; left from 18 skips
        // back to 16.
        assertEquals(18, Phone.getInt("Game.selection"));
        Phone.press(Phone.LEFT);
        assertEquals(16, Phone.getInt("Game.selection"));
        Phone.press(Phone.LEFT);
        assertEquals(39, Phone.getInt("Game.awayTeam"));
        assertEquals(Menus.teamName(39), names()[1]);
        Menus.go(208, Phone.SOFT2);

        // Precondition: the two first kits really share a colour; otherwise the clash asserts
        // below test nothing.
        assertEquals(Menus.kitColour(17, 0), Menus.kitColour(39, 0));
        // Read once: the asserts after each press expect the game to change this array in place.
        byte[] kits = (byte[]) Phone.get("Game.kitColors");
        assertEquals(Menus.kitColour(17, 0), kits[0]);
        assertEquals("the clash puts away in its second kit", Menus.kitColour(39, 1), kits[1]);
        // The clash is the second combination, so one step right gives home's second kit.
        Phone.press(Phone.RIGHT);
        assertEquals("home second kit", Menus.kitColour(17, 1), kits[0]);
        assertEquals("away first kit", Menus.kitColour(39, 0), kits[1]);
        Phone.press(Phone.LEFT);
        assertEquals(Menus.kitColour(17, 0), kits[0]);
        assertEquals(Menus.kitColour(39, 1), kits[1]);
        Phone.press(Phone.FIRE);
        assertInMatch(17, 39);
        // The setup's difficulty and length carry into the match.
        assertEquals(2, Phone.getInt("Game.difficulty"));
        assertEquals(3 * 60000, Phone.getInt("Game.matchLengthMillis"));
    }
}
