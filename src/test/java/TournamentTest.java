import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Job 9: a club cup played from the draw to the cup, continued after a restart on the way. */
public class TournamentTest {
    /**
     * Second club, reached by one right from the club page's first entry, 32.
     */
    private static final int HOME = 33;

    @After
    public void stop() {
        Phone.stop();
    }

    /** From the main menu, with cheats unlocked, to the club cup's new/continue screen. */
    private static void toClubCup(boolean fresh) {
        if (fresh) {
            Phone.startToMainMenu(true);
        } else {
            Phone.restart();
            Phone.toMainMenu(true);
        }
        Menus.unlockCheats();
        Menus.go(218, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Menus.go(203, Phone.DOWN, Phone.FIRE);
    }

    /**
     * One group matchday from the table (211): the opponent (213), kits, a 1-0 win, the results,
     * and the other results filled in (chance fixed at 3-3) on the way back to 211.
     */
    private static void playGroupMatch() {
        int day = Menus.round();
        Menus.go(213, Phone.FIRE);
        int away = Phone.getInt("Game.awayTeam");
        assertEquals(Menus.teamName(away), ((String[]) Phone.get("Game.teamNames"))[1]);
        Menus.go(208, Phone.FIRE);
        Phone.press(Phone.FIRE);
        Menus.playToResults(1, 0);
        Menus.fixRandom(3);
        Menus.go(211, Phone.FIRE);
        Menus.fixRandom(-1);
        assertEquals(day + 1, Menus.round());
        int group = Phone.getInt("Game.playerIndex");
        for (int g = 0; g < 4; g++) {
            // Matchday day holds fixtures 2*day and 2*day+1 of every group.
            for (int m = 2 * day; m < 2 * day + 2; m++) {
                byte[] f = Menus.fixtures()[g][m];
                boolean ours = g == group && (f[0] == HOME || f[1] == HOME);
                // Our 1-0 is stored from our side: 1-0 when we are side a, 0-1 when side b.
                String expected = !ours ? "[3, 3]" : f[0] == HOME ? "[1, 0]" : "[0, 1]";
                assertEquals("group " + g + " match " + m, expected, Arrays.toString(Arrays.copyOfRange(f, 2, 4)));
                if (ours) {
                    // One side is HOME, so the sum less HOME is the other club.
                    assertEquals(away, f[0] + f[1] - HOME);
                }
            }
        }
    }

    /** One knockout round from its panel (212): opponent, kits, a 1-0 win, results, the next. */
    private static void playKnockoutMatch(int next) {
        int round = Menus.round();
        Menus.go(213, Phone.FIRE);
        Menus.go(208, Phone.FIRE);
        Phone.press(Phone.FIRE);
        Menus.playToResults(1, 0);
        Menus.go(next, Phone.FIRE);
        assertEquals(round + 1, Menus.round());
        assertFalse("still in", (Boolean) Phone.get("Game.eliminated"));
    }

    @Test
    public void clubCupFromTheDrawToTheCupWithAContinueAfterARestart() {
        toClubCup(true);
        assertEquals("nothing saved", 0, Menus.round());
        // Continue without a saved tournament stays here.
        Phone.press(Phone.DOWN);
        // With nothing saved, continue leaves the screen on 203.
        Menus.go(203, Phone.FIRE);
        // New: 7 minutes, hard, then the team.
        Menus.go(202, Phone.UP, Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Menus.go(206, Phone.FIRE);
        assertEquals("the club page", 32, Phone.getInt("Game.selection"));
        Phone.press(Phone.RIGHT);
        Menus.go(207, Phone.FIRE);
        assertEquals(HOME, Phone.getInt("Game.homeTeam"));

        // The draw: the 16 clubs in 4 groups, each group meeting once per pair over 3 matchdays.
        Menus.go(211, Phone.FIRE);
        // Cloned so later changes the game makes to its array cannot alter what is compared after
        // the restart.
        byte[] order = ((byte[]) Phone.get("Game.shuffledOrder")).clone();
        byte[] sorted = order.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, sorted);
        int group = Phone.getInt("Game.playerIndex");
        for (int g = 0; g < 4; g++) {
            int pairs = 0;
            for (int m = 0; m < 6; m++) {
                int a = Menus.fixtures()[g][m][0] - 32, b = Menus.fixtures()[g][m][1] - 32;
                // A club's slot in group g is its place in the draw less 4*g and must lie in 0..3;
                // indexOf's -1 for a missing club fails the check.
                int sa = indexOf(order, a) - 4 * g;
                int sb = indexOf(order, b) - 4 * g;
                assertTrue("group " + g + " match " + m, sa >= 0 && sa < 4 && sb >= 0 && sb < 4 && sa != sb);
                // Each unordered pair sets its own bit, min*4+max: slots 1 and 3 set bit 7. Six
                // set bits mean all six pairs of the four clubs met.
                pairs |= 1 << (Math.min(sa, sb) * 4 + Math.max(sa, sb));
            }
            assertEquals("six different pairs", 6, Integer.bitCount(pairs));
        }
        // Places 4g..4g+3 of the draw form group g.
        assertEquals("our group", group, indexOf(order, HOME - 32) / 4);
        // The table opens on our group; left/right turn through the four.
        assertEquals(group, Phone.getInt("Game.selection"));
        Phone.press(Phone.LEFT);
        // Left from group 0 wraps round to 3.
        assertEquals((group + 3) % 4, Phone.getInt("Game.selection"));
        Phone.press(Phone.RIGHT);
        assertEquals(group, Phone.getInt("Game.selection"));

        playGroupMatch();
        // Read before the restart, for the length check at the end.
        int firstLength = Phone.getInt("Game.matchLengthMillis");
        byte[][][] saved = Menus.copy(Menus.fixtures());

        // A restart, then continue: the saved progress comes back.
        toClubCup(false);
        assertEquals(1, Menus.round());
        assertEquals(HOME, Phone.getInt("Game.homeTeam"));
        assertEquals(2, Phone.getInt("Game.difficulty"));
        assertEquals(group, Phone.getInt("Game.playerIndex"));
        assertArrayEquals(order, (byte[]) Phone.get("Game.shuffledOrder"));
        for (int g = 0; g < 4; g++) {
            assertArrayEquals(Arrays.copyOf(saved[g], 6), Arrays.copyOf(Menus.fixtures()[g], 6));
        }
        Menus.go(211, Phone.DOWN, Phone.FIRE);
        playGroupMatch();
        int continuedLength = Phone.getInt("Game.matchLengthMillis");
        playGroupMatch();

        // Three wins top the group: side a of the first knockout match of the group's index.
        Menus.go(207, Phone.FIRE);
        assertFalse((Boolean) Phone.get("Game.eliminated"));
        // Side a of the knockout match whose index is our group, in the first knockout round.
        assertEquals(HOME, Menus.fixtures()[0][group][0]);
        Menus.go(212, Phone.FIRE);
        // The quarter-final and semi-final return to the panel; the third match, the final, goes
        // to 207 and round 6.
        playKnockoutMatch(212);
        playKnockoutMatch(212);
        playKnockoutMatch(207);
        assertEquals("the cup is won", 6, Menus.round());
        Phone.waitFor("the cup jingle", 5000, () -> Menus.playing(Phone.get("Game.currentClip"), 10));
        Menus.go(201, Phone.FIRE);

        // The lengths are checked last, so that a wrong one does not hide the rest of the cup.
        assertEquals("7 minutes", 7 * 60000, firstLength);
        assertEquals("continue keeps the saved match length", 7 * 60000, continuedLength);
    }

    private static int indexOf(byte[] a, int value) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
