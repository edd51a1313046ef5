/*
 * Checks that the game, once started to the sound prompt, holds exactly what the shipped resource
 * files contain, by reading each file independently with its own layout. One test walks /o.bin in
 * order, skipping tables and comparing texts, map size, actor types and sprite count, then checks
 * the team units and markers, the sound clips and the formations. The other compares team codes,
 * and each team loaded into slot 1, against /db.bin. Each test stops the phone afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

/** The data readers against the shipped files, read here on their own by their layouts. */
public class DataTest {
    @After
    public void stop() {
        Phone.stop();
    }

    private static int type(Object actor) {
        // Reads the actor's type field reflectively and unboxes it as an Integer.
        return (Integer) Phone.get(actor, "type");
    }

    /** /o.bin (texts, map, actors, sprites), /sound.bin and /form.bin as the startup reads them. */
    @Test
    public void startupReadsTextsMapActorsSpritesSoundsAndFormations() throws IOException {
        Phone.start();
        // Screen state 9 is the sound prompt; by then the startup has read every file checked
        // here.
        Phone.waitFor("the sound prompt", 30000, () -> Phone.getInt("Game.screenState") == 9);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Menus.file("/o.bin")));
        // A count followed by 4 bytes per entry, skipped unread.
        in.skipBytes(in.readUnsignedShort() * 4);
        String[] texts = new String[in.readUnsignedShort()];
        // Each text has a 4-byte entry before the strings, skipped; readUTF then reads each string
        // in order.
        in.skipBytes(texts.length * 4);
        for (int i = 0; i < texts.length; i++) {
            texts[i] = in.readUTF();
        }
        assertArrayEquals(texts, (String[]) Phone.get("Game.texts"));
        int offsets = in.readUnsignedShort();
        // The first offset less 12 gives the tile bytes: the 12 are the 4 bytes skipped before the
        // width, the two shorts and the 4 skipped after them. An offset of 112 leaves 100 tile
        // bytes.
        int tileBytes = in.readInt() - 12;
        // The first offset is already read, so only offsets - 1 remain, plus 4 more bytes.
        in.skipBytes((offsets - 1) * 4 + 4);
        assertEquals(in.readUnsignedShort(), Phone.getInt("Game.mapWidth"));
        assertEquals(in.readUnsignedShort(), Phone.getInt("Game.mapHeight"));
        in.skipBytes(4 + tileBytes);
        in.skipBytes(in.readUnsignedShort() * 4);
        Object[] actors = (Object[]) Phone.get("Actor.objects");
        assertEquals(in.readUnsignedShort(), actors.length);
        Object[] sprites = (Object[]) Phone.get("Sprite.all");
        for (Object actor : actors) {
            // Each actor record is 18 bytes: 2 skipped, the type byte, then 15 skipped; records
            // match Actor.objects in order.
            in.skipBytes(2);
            assertEquals(in.readUnsignedByte(), type(actor));
            in.skipBytes(15);
            assertSame("sprite n draws actor type n", sprites[type(actor)], Phone.get(actor, "animation"));
        }
        assertEquals(in.readUnsignedShort(), sprites.length);

        // What the match needs from the actors: 11 units a side, keeper first, ball, markers, popup.
        HashSet<Object> distinct = new HashSet<>();
        for (String side : new String[] {"Battle.home", "Battle.away"}) {
            Object[] units = (Object[]) Phone.get(Phone.get(side), "units");
            for (int slot = 0; slot < 11; slot++) {
                assertNotNull(side + " " + slot, units[slot]);
                // Slot 0 is the keeper, type 1; the other ten slots are type 0.
                assertEquals(slot == 0 ? 1 : 0, type(units[slot]));
                distinct.add(units[slot]);
            }
        }
        for (String marker : new String[] {"playerMarker", "targetMarker", "overlay"}) {
            assertEquals(marker, 4, type(Phone.get("Actor." + marker)));
            distinct.add(Phone.get("Actor." + marker));
        }
        // The 22 units and 3 markers are 25 distinct objects, so no actor serves twice.
        assertEquals(25, distinct.size());
        assertEquals("the ball", 2, type(Phone.get("Actor.ball")));
        assertEquals("the popup", 5, type(Phone.get("Actor.popup")));

        // 13 clips after 4 bytes and 14 little-endian offsets, each in a buffer of its own size.
        byte[] sound = Menus.file("/sound.bin");
        byte[][] clips = (byte[][]) Phone.get("Game.soundData");
        assertEquals(13, clips.length);
        for (int m = 0; m < 13; m++) {
            // Clip m runs from the offset at 4 + 4m to the next one, so clip 0 lies between the
            // offsets at bytes 4 and 8.
            int from = leInt(sound, 4 + 4 * m), to = leInt(sound, 8 + 4 * m);
            byte[] expected = Arrays.copyOfRange(sound, from, to);
            assertArrayEquals("clip " + m, expected, clips[m]);
        }

        byte[] form = Menus.file("/form.bin");
        assertEquals(form[0], Phone.getInt("Game.formationCount"));
        // The first byte is the count, and it is followed by that many 67-byte records.
        assertArrayEquals(Arrays.copyOfRange(form, 1, 1 + form[0] * 67), (byte[]) Phone.get("Game.formations"));
    }

    /** /db.bin: every team's code, and name, kit, ratings and players as loadTeam reads them. */
    @Test
    public void teamsLoadFromTheDatabase() {
        Phone.start();
        Phone.waitFor("the sound prompt", 30000, () -> Phone.getInt("Game.screenState") == 9);
        byte[] db = Menus.DB;
        String[] codes = (String[]) Phone.get("Game.teamCodes");
        for (int t = 0; t < 49; t++) {
            // Team records are 16 bytes from byte 49, with a 3-character ASCII code at +3. All 49
            // codes are checked, but only 48 teams are loaded below.
            assertEquals(new String(db, 49 + 16 * t + 3, 3, StandardCharsets.US_ASCII), codes[t]);
        }
        for (int t = 0; t < 48; t++) {
            // The results are read at index 1 and compared with kit 0.
            Phone.call("Game.loadTeam", 1, t, 0);
            assertEquals(Menus.teamName(t), ((String[]) Phone.get("Game.teamNames"))[1]);
            assertEquals(Menus.kitColour(t, 0), ((byte[]) Phone.get("Game.kitColors"))[1]);
            byte[] ratings = ((byte[][]) Phone.get("Game.teamRatings"))[1];
            // Byte +15 packs two 2-bit ratings, in bits 4–5 and bits 0–1; 0x21 gives 2 and 1.
            assertEquals(db[49 + 16 * t + 15] >> 4 & 3, ratings[0]);
            assertEquals(db[49 + 16 * t + 15] & 3, ratings[1]);
            int first = Menus.s16(db, 49 + 16 * t + 13);
            String[] players = ((String[][]) Phone.get("Game.playerNames"))[1];
            for (int i = 0; i < 11; i++) {
                // Player records take 4 bytes each from byte 833, and the first index is 1-based.
                // The name starts at 2989 plus the signed offset, and its length is the low 3 bits
                // of +2 plus 4.
                int p = 833 + 4 * (first + i - 1);
                String player = new String(db, 2989 + Menus.s16(db, p), (db[p + 2] & 7) + 4, StandardCharsets.US_ASCII);
                assertEquals("team " + t + " player " + i, player, players[i]);
            }
        }
    }

    private static int leInt(byte[] b, int off) {
        // Little-endian: bytes 10 00 00 00 give 16.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }
}
