import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Helpers for the menu and tournament tests: key sequences, fields of live objects, the shipped
 * data files read on their own, and a match taken to its results screen.
 */
final class Menus {
    /** /db.bin as shipped, to check what the game reads from it. */
    static final byte[] DB = file("/db.bin");

    private Menus() {
    }

    /**
     * Presses the keys one after another, then waits for the menu they lead to, the end of the
     * frame that set it (which loads what the menu shows) and one frame of the menu itself.
     */
    static void go(int menu, int... keys) {
        for (int key : keys) {
            Phone.press(key);
        }
        Phone.waitForMenu(menu);
        Phone.frames(2);
    }

    static int round() {
        return Phone.getInt("Game.round");
    }

    static byte[][][] fixtures() {
        return (byte[][][]) Phone.get("Game.fixtures");
    }

    /** Types 0 4 1 7 on the main menu, which unlocks the cheat menu in matches. */
    static void unlockCheats() {
        for (int key : new int[] {'0', Phone.LEFT, '1', '7'}) {
            Phone.press(key);
        }
        assertTrue("cheats unlocked", (Boolean) Phone.get("Game.cheatsEnabled"));
    }

    /**
     * Plays the match on screen to the results (210): kicks off with fire when the home team has
     * the ball, opens the cheat menu once the ball is in play, sets the score while the match is
     * frozen behind it, and ends regulation time with '1'. A level score must not need a
     * shootout.
     */
    static void playToResults(int home, int away) {
        Phone.waitFor("the match", 30000, () -> Phone.getInt("Game.screenState") == 4);
        long end = System.currentTimeMillis() + 30000;
        while (!(Boolean) Phone.get("Game.cheatMenuVisible")) {
            assertTrue("the cheat menu opens in play", System.currentTimeMillis() < end);
            if (Phone.getInt("Battle.state") == 0) {
                Phone.press('*');
            } else if (Phone.getInt("Battle.phase") == 3) {
                // A kickoff or restart waiting for the human taker, or a goal replay: fire goes on.
                Phone.press(Phone.FIRE);
            } else {
                Phone.frames(1);
            }
        }
        Phone.set(Phone.get("Battle.home"), "score", home);
        Phone.set(Phone.get("Battle.away"), "score", away);
        Phone.press('1');
        Phone.waitForMenu(210);
    }

    /** Makes every Game.randomRange(min, max) return min + value from now on; below 0, chance again. */
    static void fixRandom(int value) {
        Phone.set("Game.random", value < 0 ? new Random() : new Random() {
            @Override
            public int nextInt() {
                return value;
            }
        });
    }

    /** Whether the AudioClip stand-in holds clip id of /sound.bin and plays it. */
    static boolean playing(Object clip, int id) {
        return clip != null && Phone.get(clip, "data") == ((byte[][]) Phone.get("Game.soundData"))[id]
                && (Boolean) Phone.get(clip, "playing");
    }

    /** A resource of the game as the build ships it. */
    static byte[] file(String name) {
        try (InputStream in = Menus.class.getResourceAsStream(name)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    static int s16(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) << 8 | b[off + 1] & 0xFF);
    }

    /**
     * Name of team t as shown: offset and length at 49 + 16t in /db.bin, the bytes from 2989;
     * three names with umlauts are stored as placeholders.
     */
    static String teamName(int t) {
        int p = 49 + 16 * t;
        String name = new String(DB, 2989 + s16(DB, p), DB[p + 2], StandardCharsets.US_ASCII);
        return name.equals("sp1") ? "TÜRKEI" : name.equals("sp2") ? "DÄNEMARK" : name.equals("sp3") ? "MÜNCHEN" : name;
    }

    /** Kit colour row of team t in /db.bin: kit 0 at +6, kit 1 at +9. */
    static int kitColour(int t, int kit) {
        return DB[49 + 16 * t + 6 + 3 * kit];
    }

    /** Copy of a byte[][][] of the game, such as Game.fixtures. */
    static byte[][][] copy(byte[][][] a) {
        byte[][][] c = new byte[a.length][][];
        for (int i = 0; i < a.length; i++) {
            c[i] = new byte[a[i].length][];
            for (int j = 0; j < a[i].length; j++) {
                c[i][j] = a[i][j].clone();
            }
        }
        return c;
    }
}
