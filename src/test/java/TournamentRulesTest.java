import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The rules under the tournament: group ranking, saved progress, the round advance (214). */
public class TournamentRulesTest {
    /** Game.swapOrders: the slots that meet in each group matchday, two matches a day. */
    private static final int[][] PAIRINGS = {{0, 1, 2, 3}, {0, 2, 1, 3}, {0, 3, 1, 2}};

    @After
    public void stop() {
        Phone.stop();
    }

    /** Starts the game and opens the new/continue screen (203) of the world cup or the club cup. */
    private static void toCup(boolean restart, int cup) {
        if (restart) {
            Phone.restart();
            Phone.toMainMenu(false);
        } else {
            Phone.startToMainMenu(false);
        }
        Menus.go(218, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        if (cup == 1) {
            Phone.press(Phone.DOWN);
        }
        Menus.go(203, Phone.FIRE);
    }

    /** Puts the result of our match on the results screen (210) and confirms it. */
    private static void confirmResult(int home, int away, int next) {
        Phone.set(Phone.get("Battle.home"), "score", home);
        Phone.set(Phone.get("Battle.away"), "score", away);
        // Setting the state directly skips playing the match; the scores set just above are the
        // result that gets confirmed.
        Phone.call("Game.setMenuState", 210);
        Menus.go(next, Phone.FIRE);
    }

    /** Group slots 2 and 3 tie on points and rank by goal difference, 0 and 1 by goals scored. */
    @Test
    public void groupTableRanksByPointsThenGoalDifferenceThenGoals() {
        Phone.start();
        // State 9 is the sound prompt, reached only after both loaders (see StartTest), so the
        // fixtures exist by then.
        Phone.waitFor("the game", 30000, () -> Phone.getInt("Game.screenState") == 9);
        // Matches in fixture order: 0-1, 2-3, 0-2, 1-3, 0-3, 1-2.
        int[][] goals = {{1, 1}, {0, 0}, {0, 3}, {0, 1}, {1, 2}, {0, 3}};
        for (int m = 0; m < 6; m++) {
            Menus.fixtures()[0][m][2] = (byte) goals[m][0];
            Menus.fixtures()[0][m][3] = (byte) goals[m][1];
        }
        // Worked table: slot 2 draws 0-0 and wins 3-0 twice (7 points, 6-0); slot 3 draws and wins
        // 1-0 and 2-1 (7 points, 3-1), so goal difference +6 against +2 puts slot 2 first. Slots 0
        // and 1 both have 1 point and -4; slot 0 scored 2 to slot 1's 1.
        short[][] table = new short[4][7];
        int[] ranked = new int[4];
        // Round 3 counts all three matchdays.
        Phone.set("Game.round", 3);
        Phone.call("Game.rankGroup", 0, table, ranked);
        assertArrayEquals(new int[] {2, 3, 0, 1}, ranked);
        // Points, won, lost, drawn, goals for, goals against.
        assertArrayEquals(new short[] {7, 2, 0, 1, 6, 0}, Arrays.copyOf(table[2], 6));
        assertArrayEquals(new short[] {7, 2, 0, 1, 3, 1}, Arrays.copyOf(table[3], 6));
        assertArrayEquals(new short[] {1, 0, 2, 1, 2, 6}, Arrays.copyOf(table[0], 6));
        assertArrayEquals(new short[] {1, 0, 2, 1, 1, 5}, Arrays.copyOf(table[1], 6));
        // After one matchday only its two matches count: four draws.
        Phone.set("Game.round", 1);
        // Matchday one is 0-1 at 1-1 and 2-3 at 0-0, so every slot has exactly one draw.
        Phone.call("Game.rankGroup", 0, table, ranked);
        for (short[] row : table) {
            assertEquals(1, row[0]);
        }
    }

    /** The world cup's 8 groups come back whole after a restart, and stay out of the club cup. */
    @Test
    public void worldCupProgressSurvivesARestartApartFromTheClubCup() {
        toCup(false, 0);
        assertEquals(0, Menus.round());
        byte[] order = new byte[32];
        for (int i = 0; i < 32; i++) {
            // 7 shares no factor with 32, so i * 7 % 32 is a permutation of 0..31: 0, 7, 14, 21,
            // 28, 3, ...
            order[i] = (byte) (i * 7 % 32);
        }
        byte[][][] fixtures = Menus.fixtures();
        for (int g = 0; g < 8; g++) {
            for (int m = 0; m < 6; m++) {
                for (int i = 0; i < 4; i++) {
                    // Every entry differs (0..191, those over 127 stored as negative bytes), so
                    // any moved or dropped value shows up.
                    fixtures[g][m][i] = (byte) (g * 24 + m * 4 + i);
                }
            }
        }
        // Copied before the save so the expected values cannot change with the game's arrays.
        byte[][][] saved = Menus.copy(fixtures);
        Phone.set("Game.shuffledOrder", order);
        Phone.set("Game.homeTeam", 5);
        Phone.set("Game.playerIndex", 4);
        Phone.set("Game.round", 2);
        Phone.set("Game.difficulty", 2);
        Phone.call("Game.saveMatch", true);

        toCup(true, 0);
        assertEquals(2, Menus.round());
        assertEquals(5, Phone.getInt("Game.homeTeam"));
        assertEquals(4, Phone.getInt("Game.playerIndex"));
        assertEquals(2, Phone.getInt("Game.difficulty"));
        assertFalse((Boolean) Phone.get("Game.eliminated"));
        assertArrayEquals(order, (byte[]) Phone.get("Game.shuffledOrder"));
        for (int g = 0; g < 8; g++) {
            // Only the six group matches of each group are compared.
            assertArrayEquals("group " + g, Arrays.copyOf(saved[g], 6), Arrays.copyOf(Menus.fixtures()[g], 6));
        }
        Menus.go(218, Phone.SOFT1);
        Menus.go(203, Phone.DOWN, Phone.FIRE);
        assertEquals("no club cup saved", 0, Menus.round());
    }

    /**
     * After the third matchday a group winner's progress is saved. Club 37 (drawn 5th) plays in
     * group 2, and club 40 in its place in group 1 is bottom there: a check that took the club's
     * number for its place in the draw would count 37 out and skip the save.
     */
    @Test
    public void lastGroupMatchdaySavesATeamThatGoesThrough() {
        toCup(false, 1);
        // Places 5 and 8 are swapped: club 37 (draw number 5) sits at place 8, slot 0 of group 2,
        // and club 40 at place 5, slot 1 of group 1.
        byte[] order = {0, 1, 2, 3, 4, 8, 6, 7, 5, 9, 10, 11, 12, 13, 14, 15};
        // Slots 0 and 3 of every group win both first matchdays.
        int[][] goals = {{1, 0}, {0, 1}, {1, 0}, {0, 1}, {0, 0}, {0, 0}};
        // Fixture m meets the slots of pair m % 2 on matchday m / 2; for m = 3 that is
        // PAIRINGS[1], slot 1 against slot 3.
        for (int g = 0; g < 4; g++) {
            for (int m = 0; m < 6; m++) {
                int[] slots = PAIRINGS[m / 2];
                byte[] f = Menus.fixtures()[g][m];
                // order holds draw numbers 0..15, while clubs are numbered from 32.
                f[0] = (byte) (order[4 * g + slots[m % 2 * 2]] + 32);
                f[1] = (byte) (order[4 * g + slots[m % 2 * 2 + 1]] + 32);
                f[2] = (byte) goals[m][0];
                f[3] = (byte) goals[m][1];
            }
        }
        Phone.set("Game.shuffledOrder", order);
        Phone.set("Game.homeTeam", 37);
        // Club 43 is draw number 11 at place 11, slot 3 of group 2, slot 0's opponent on matchday
        // three; the 2-0 gives club 37 nine points.
        Phone.set("Game.awayTeam", 43);
        Phone.set("Game.playerIndex", 2);
        Phone.set("Game.round", 2);
        confirmResult(2, 0, 211);
        assertEquals(3, Menus.round());
        Phone.set("Game.round", 0);
        Phone.call("Game.saveMatch", false);
        assertEquals("progress saved after the group stage", 3, Menus.round());
        assertFalse("first in its group", (Boolean) Phone.get("Game.eliminated"));
    }

    /**
     * A quarter-final lost ends the cup on 207 without saving; the other winners (ties broken for
     * side a, chance fixed at 1-1) fill the semi-finals.
     */
    @Test
    public void knockoutDefeatEndsTheCup() {
        toCup(false, 1);
        for (int k = 0; k < 4; k++) {
            Menus.fixtures()[0][k][0] = (byte) (33 + k);
            Menus.fixtures()[0][k][1] = (byte) (40 + k);
        }
        Phone.set("Game.homeTeam", 33);
        Phone.set("Game.awayTeam", 40);
        Phone.set("Game.round", 3);
        Phone.set("Game.matchCount", 4);
        // The fixed chance is undone right after the confirm, so only the results filled in there
        // use it.
        Menus.fixRandom(1);
        confirmResult(0, 2, 207);
        Menus.fixRandom(-1);
        assertEquals(4, Menus.round());
        assertTrue("out", (Boolean) Phone.get("Game.eliminated"));
        // Our quarter-final stays as played: 33 lost 0-2 to 40.
        assertEquals("[33, 40, 0, 2]", Arrays.toString(Menus.fixtures()[0][0]));
        assertEquals("[34, 41, 2, 1]", Arrays.toString(Menus.fixtures()[0][1]));
        // The semi-finals take the quarter-final winners in order: 40 and 34, then 35 and 36.
        assertEquals("[40, 34]", Arrays.toString(Arrays.copyOf(Menus.fixtures()[1][0], 2)));
        assertEquals("[35, 36]", Arrays.toString(Arrays.copyOf(Menus.fixtures()[1][1], 2)));
        Phone.call("Game.saveMatch", false);
        assertEquals("nothing saved", 0, Menus.round());
        Menus.go(201, Phone.FIRE);
    }
}
