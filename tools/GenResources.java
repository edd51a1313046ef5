// GenResources: writes every resource file the game opens into one directory, deterministically.
// Run: java tools/GenResources.java src/main/resources   (JDK 17 single-file launcher, no dependencies)
//
// All art is a BLANK PLACEHOLDER: one flat colour per image, tile, glyph cell or sprite frame, at the
// sizes the drawing code cuts out, transparent where the code draws over it. Fonts are flat glyph
// cells, so text shows as blocks. Sounds are short dummy byte runs. Team and player names are
// invented; all texts are plain English. Replace any file with real content of the same layout.
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class GenResources {

    static Path dir;

    // 23 kit colour rows (RGB444 with a non-zero top nibble = opaque). Row 6 is the keepers'
    // palette (Sprite.initTables), so it is left out of the team kits; row 13 is the base row.
    static final int[] ROWS = { 0xE22, 0x22E, 0xFFF, 0xFE2, 0x6BF, 0x099, 0xC0C, 0xF80, 0x118, 0x812, 0x111, 0x72A,
            0xF9C, 0x888, 0xDB3, 0xA24, 0x3CC, 0x8E6, 0x642, 0x0EE, 0xCAF, 0x444, 0x880 };
    static final int FONT0 = 0xFFFFFFFF, FONT1 = 0xFF60E0FF; // font style 0 (white), style 1 (light cyan)

    public static void main(String[] args) throws Exception {
        // The output directory is set before any writer runs, since Out.save and png resolve their
        // names against it.
        dir = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(dir);
        oBin(); playerGli(); goalkeeperGli(); dbBin(); formBin(); soundBin();
        fontHuge(); fontHugeAou(); fontMini(); fontMiniAou(); menuNet(); menuScore(); matchReferee();
        logo(); splash(); menuBg(); mainBar(); menuFlag(); menuCup(); numberBig(); fontMedium();
        menuInterface(); vsGoal(); field1(); field2(); ballPng(); goalPng(); markerPng(); popupPng();
    }

    // ---- writers: u8/u16/s32 big-endian (DataOutputStream), s32 little-endian, UTF, RLE ----
    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        Out u8(int v) throws IOException { writeByte(v); return this; }
        Out u16(int v) throws IOException { writeShort(v); return this; }
        Out s32(int v) throws IOException { writeInt(v); return this; }
        /**
         * write(int) keeps the low 8 bits, so the low byte goes first: 60 is written 3C 00 00 00.
         */
        Out s32le(int v) throws IOException { write(v); write(v >> 8); write(v >> 16); write(v >> 24); return this; }
        Out utf(String s) throws IOException { writeUTF(s); return this; }
        // One byte per run: (run-1) << bits | palette index; runs up to 256 >> bits pixels.
        Out rle(int[] px, int bits) throws IOException {
            // The index sits in the low bits and the run length minus one above them, so an index
            // must be below 1 << bits or it spills into the count. With bits 5 a run holds at most
            // 8 pixels: a 16x24 frame of index 2 is 48 bytes of E2. With bits 0 only index 0 fits
            // and a run holds 256.
            for (int i = 0; i < px.length; ) {
                int n = 1;
                while (n < 256 >> bits && i + n < px.length && px[i + n] == px[i]) n++;
                writeByte((n - 1) << bits | px[i]);
                i += n;
            }
            return this;
        }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        void save(String name) throws IOException { Files.write(dir.resolve(name), bytes()); }
    }

    static int[] fill(int w, int h, int v) { int[] p = new int[w * h]; Arrays.fill(p, v); return p; }

    // Glyph strip: cell g is rowH rows high, its first widths[g] columns set to v, the rest 0.
    static int[] glyphs(int w, int rowH, int[] widths, int v) {
        int[] p = new int[w * rowH * widths.length];
        // Widths above the cell are clipped to w; columns past a glyph's width stay 0.
        for (int g = 0; g < widths.length; g++)
            for (int y = 0; y < rowH; y++)
                Arrays.fill(p, (g * rowH + y) * w, (g * rowH + y) * w + Math.min(widths[g], w), v);
        return p;
    }

    static void png(String name, int w, int h, int[] argb) throws IOException {
        // An image with no pixel below full alpha is saved without an alpha channel; any 0 pixel,
        // as in glyph strips, keeps it.
        boolean opaque = Arrays.stream(argb).allMatch(c -> c >>> 24 == 0xFF);
        BufferedImage img = new BufferedImage(w, h, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, argb, 0, w);
        ImageIO.write(img, "png", dir.resolve(name).toFile());
    }

    // GLI image (Game.loadGliImage): header, palettes of ARGB ints, RLE of palette indices.
    static void gli(String name, int w, int h, int bits, int[][] pals, int[] px) throws IOException {
        Out o = new Out();
        // Palette count and palette size are single bytes, so 255 at most each; px must hold
        // exactly w*h indices, all below 1 << bits.
        o.s32(0).u16(w).u16(h).u8(0).u8(bits).s32(0).u8(pals.length).u8(pals[0].length);
        for (int[] pal : pals) for (int c : pal) o.s32(c);
        o.rle(px, bits).save(name);
    }

    static int argb(int rgb444) { // same expansion as Game.toRgb
        // Each 4-bit channel is doubled into 8 bits: 0xE22 gives 0xFFEE2222.
        return 0xFF000000 | (rgb444 & 0xF00) * 0x1100 | (rgb444 & 0xF0) * 0x110 | (rgb444 & 0xF) * 0x11;
    }

    // ---- /o.bin: skipped table, texts, map, actors, sprites (Game.loadData) ----
    static void oBin() throws IOException {
        Out o = new Out();
        o.u16(0);                                        // leading table: 0 entries
        String[] t = texts();
        o.u16(t.length);
        for (String s : t) o.s32(0);                     // offset table, skipped by the reader
        for (String s : t) o.utf(s);
        int w = 145, h = 49;                             // map of 16-px tiles, world origin at (1159,392)
        // The length counts the six u16 fields after it plus two bytes a tile: 12 + 145*49*2 =
        // 14222.
        o.u16(1).s32(12 + w * h * 2).u16(0).u16(0).u16(w).u16(h).u16(16).u16(16);
        // Each tile is judged at its centre pixel, cx*16+8, cy*16+8.
        for (int cy = 0; cy < h; cy++)
            for (int cx = 0; cx < w; cx++) o.u8(mapTile(cx * 16 + 8, cy * 16 + 8)).u8(0xFF);
        // actors: 20 players, 2 keepers, ball, 3 markers, popup (no goal objects)
        int[] types = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 4, 4, 4, 5 };
        o.u16(0).u16(types.length);
        for (int type : types) {
            int[] b = type <= 1 ? new int[] { -8, -24, 8, 0 } : type == 2 ? new int[] { -4, -8, 4, 0 } : new int[4];
            o.u16(0).u8(type).u8(0).u8(0).u8(0).u16(0).u16(0).u16(b[0]).u16(b[1]).u16(b[2]).u16(b[3]);
        }
        o.u16(6);                                        // sprite n serves actor type n
        o.u16(0).u16(114); anims(o, 129, 5, 1, i -> 0);  // 0 players (GLI): ids 0..128
        o.u16(0).u16(114); anims(o, 32, 5, 1, i -> 0);   // 1 keepers (GLI): ids 0..31
        o.u16(0).u16(111); sheet(o, new int[][] { { 0, 0, 6, 6 } }, new int[][] { { 0, -3, -6 } });
        anims(o, 1, 1, 1, i -> 0);                       // 2 ball
        o.u16(0).u16(112); sheet(o, new int[][] { { 0, 0, 16, 16 } }, new int[][] { { 0, -8, -16 } });
        anims(o, 1, 1, 1, i -> 0);                       // 3 goal (no actor uses it)
        o.u16(0).u16(113);                               // 4 markers: arrow, shadow, miss, score
        sheet(o, new int[][] { { 0, 0, 8, 8 }, { 8, 0, 8, 4 }, { 16, 0, 8, 8 }, { 24, 0, 8, 8 } },
                new int[][] { { 0, -4, -8 }, { 1, -4, -2 }, { 2, -4, -8 }, { 3, -4, -8 } });
        // Entries 11 and 12 show frame 1 (shadow), 18 frame 2 (miss) and 19 frame 3 (score); every
        // other entry shows the arrow.
        anims(o, 22, 1, 1, i -> i == 11 || i == 12 ? 1 : i == 18 ? 2 : i == 19 ? 3 : 0);
        o.u16(0).u16(115); sheet(o, new int[][] { { 0, 0, 64, 14 } }, new int[][] { { 0, 0, 0 } });
        anims(o, 4, 1, 50, i -> 0);                      // 5 popup: one 50-tick part, then it hides
        o.save("o.bin");
    }

    static int mapTile(int px, int py) { // 0 outside the pitch, 1 pitch, 2 goal mouth (behind the goal line)
        double dx = px - 1159, dy = py - 392;            // inverse of Game.worldToScreen, z = 0
        // The forward map this undoes is dx = (325x + 310y) / 65536, dy = (103y - 108x) / 65536;
        // 66955 = 325*103 + 310*108 is its determinant.
        double x = 65536 * (103 * dx - 310 * dy) / 66955, y = 65536 * (108 * dx + 325 * dy) / 66955;
        // The goal mouth is a strip 8192 deep past either goal line and 9728 to each side of y =
        // 0; the pitch test below needs |x| <= 135168, so the two never overlap.
        if (Math.abs(y) <= 9728 && Math.abs(x) > 135168 && Math.abs(x) <= 135168 + 8192) return 2;
        return Math.abs(x) <= 135168 && Math.abs(y) <= 86016 ? 1 : 0;
    }

    // Non-GLI sprite body: regions {x,y,w,h}; frames of one part {region, dx, dy}.
    static void sheet(Out o, int[][] regions, int[][] frames) throws IOException {
        // Region width and height are single bytes, so a region is at most 255 pixels each way.
        o.u16(regions.length);
        for (int[] r : regions) o.u16(r[0]).u16(r[1]).u8(r[2]).u8(r[3]);
        o.u16(frames.length);
        for (int[] f : frames) o.u16(0).u8(1).u16(f[0]).u16(0).u16(f[1]).u16(f[2]);
    }

    // Animation table: n entries of `parts` parts, each shown d ticks, frame = frame(id).
    static void anims(Out o, int n, int parts, int d, java.util.function.IntUnaryOperator frame) throws IOException {
        o.u16(n);
        for (int i = 0; i < n; i++) {
            o.u8(0).u8(parts);
            int f = frame.applyAsInt(i);
            // Each part is two bytes: the frame's low 8 bits, then d << 2 with the frame's high
            // bits in the bottom two. So frames stay below 1024 and d below 64; d = 50 with frame
            // 0 gives 00 C8.
            for (int k = 0; k < parts; k++) o.u8(f & 0xFF).u8(d << 2 | f >> 8);
        }
    }

    static String[] texts() {
        String[] t = new String[116];
        Arrays.fill(t, "");
        String[] a = { "MAIN MENU", "MATCH SETUP", "SELECT TEAMS", "SELECT KITS", "STATISTICS", "GROUP TABLE",
                "KNOCKOUT", "COMPETITION", "OK", "BACK", "SELECT", "YES", "NO", "QUICK MATCH", "FRIENDLY",
                "TOURNAMENT", "OPTIONS", "HELP", "QUIT", "SOUND", "CREDITS", "MATCH LENGTH", "DIFFICULTY" };
        System.arraycopy(a, 0, t, 0, a.length);          // 0..22; 0-7 and 15-18, 20 are f0 titles
        t[24] = "GROUP";                                 // f1
        t[25] = "EASY"; t[26] = "NORMAL"; t[27] = "HARD";
        t[28] = "WORLD CUP"; t[29] = "CLUB CUP";         // also f0 billboard
        t[30] = "NATIONAL TEAMS"; t[31] = "CLUB TEAMS";
        t[34] = "ATTACK"; t[35] = "DEFEND";
        t[37] = "HOME KIT"; t[38] = "AWAY KIT";
        t[39] = "RESUME"; t[40] = "OPTIONS"; t[41] = "END MATCH"; t[42] = "QUIT GAME"; // 41 also f0 title
        t[43] = "NEW TOURNAMENT"; t[44] = "CONTINUE";
        String[] heads = { "NO", "PTS", "W", "D", "L", "GD" };
        System.arraycopy(heads, 0, t, 45, 6);
        t[55] = "1ST HALF"; t[56] = "2ND HALF"; t[57] = "EXTRA TIME 1"; t[58] = "EXTRA TIME 2"; t[59] = "END OF";
        t[60] = "GOAL KICK"; t[61] = "CORNER"; t[62] = "FREE KICK"; t[63] = "THROW IN"; // f1 banners
        t[64] = "PENALTY"; t[65] = "OFFSIDE"; t[66] = "FOUL";
        t[67] = "CONTROL"; t[68] = "SKIP";
        t[70] = "YOU GO THROUGH"; t[71] = "YOU ARE OUT";   // f0 billboard
        t[72] = "LOADING MATCH"; t[73] = "PAUSED"; t[75] = "ENABLE SOUND?"; t[76] = "PRESS FIRE";
        t[78] = "START A NEW TOURNAMENT"; t[79] = "NO SAVED TOURNAMENT"; t[81] = "ROUND";
        t[82] = "VS";                                    // f0 and system font
        String[] stats = { "SHOTS", "ON TARGET", "CORNERS", "SET PIECES", "FOULS", "OFFSIDES" };
        System.arraycopy(stats, 0, t, 84, 6);
        t[92] = "PRESS FIRE TO CONTINUE";
        t[93] = "UP AND DOWN TO CHOOSE, FIRE TO SELECT";
        t[94] = "LEFT AND RIGHT TO CHANGE";
        t[95] = "LEFT AND RIGHT TO CHANGE THE TEAM";
        // System font: ^ ends a line (the last line too), a leading - makes it yellow, | prints the version.
        t[96] = "-CREDITS^Placeholder build^Art, texts and sounds^are generated stand-ins^^-VERSION^|^";
        t[97] = "-MOVE^Joystick or keys 1-9^-PASS AND TACKLE^Fire or 5^-LONG PASS^Hold # and release^"
                + "-SHOOT^Hold 0 and release^-PAUSE^Right soft key^";
        t[98] = "Loading...";
        String[] tips = { "TIP: HOLD 0 LONGER^FOR A HARDER SHOT", "TIP: HOLD # FOR^A LONG PASS",
                "TIP: PRESS FIRE NEAR^A RIVAL TO TACKLE", "TIP: WATCH THE^STAMINA BAR",
                "TIP: STAY ONSIDE", "TIP: KEEP THE BALL^MOVING", "TIP: AIM AWAY^FROM THE KEEPER",
                "TIP: THE RIGHT SOFT^KEY PAUSES" };
        System.arraycopy(tips, 0, t, 99, 8);
        t[109] = "WorldCup"; t[110] = "ClubCup";          // record store names
        t[111] = "ball.png"; t[112] = "goal.png"; t[113] = "marker.png"; t[115] = "popup.png";
        return t;
    }

    // ---- player sprite files (Sprite.loadResource): one 16x24 frame of palette index 2 ----
    // Index 2 takes its colour from the kit row (buildTable copies entries 2-9 from range2Row).
    static Out spriteGli() throws IOException {
        Out o = new Out();
        // The shift is also the palette size: 5 bits give indices 0..31, matching the 32 colours
        // per row written below.
        int shift = 5;                                   // same in both files, <= 5
        int[] px = fill(16, 24, 2);
        Out rle = new Out().rle(px, shift);
        o.s32(0).u8(shift).s32(rle.bytes().length).u8(ROWS.length).u8(32);
        for (int row : ROWS)
            for (int s = 0; s < 32; s++) o.u16(s == 0 ? 0 : 0xF000 | row); // step 0 transparent
        o.write(rle.bytes());
        // u8 keeps the low byte, so the offsets -8 and -24 are stored as F8 and E8.
        o.u16(1).u8(16).u8(24).u8(-8).u8(-24).s32(0);    // 1 frame: w, h, ox, oy; RLE offset 0
        return o;
    }
    static void playerGli() throws IOException { spriteGli().save("player2005.gli"); }
    static void goalkeeperGli() throws IOException { spriteGli().u16(-1).u16(0).save("goalkeeper2005.gli"); } // no hand patch

    // ---- /db.bin: 49 team records, 539 player records, names (Game.loadTeam/loadPlayers) ----
    // 0..31 national teams, 32..47 clubs, 48 only read as a code. sp1/sp2/sp3 are the placeholders
    // Game.loadTeam replaces by names with umlauts.
    static final String[] TEAMS = ("Germany/GER,France/FRA,Italy/ITA,Spain/ESP,England/ENG,Netherlands/NED,"
            + "Portugal/POR,Brazil/BRA,Argentina/ARG,sp1/TUR,sp2/DEN,Sweden/SWE,Norway/NOR,Poland/POL,Czechia/CZE,"
            + "Croatia/CRO,Greece/GRE,Russia/RUS,Ukraine/UKR,Scotland/SCO,Ireland/IRL,Belgium/BEL,Switzerland/SUI,"
            + "Austria/AUT,USA/USA,Mexico/MEX,Japan/JPN,Korea/KOR,Nigeria/NGA,Cameroon/CMR,Senegal/SEN,Australia/AUS,"
            + "Northvale/NVL,Eastmere/EMR,Westholm/WHM,Southby/SBY,Lakeburg/LKB,Hillmark/HMK,Stonebury/STB,"
            + "Oakhaven/OKH,sp3/MUN,Redmoor/RDM,Greenholt/GHT,Irondale/IRD,Ashwick/ASW,Brackton/BRK,Dunmere/DNM,"
            + "Corlby/CRL,All Stars/ALL").split(",");
    static final String[] SYL = { "BA", "KO", "RI", "DEN", "MA", "LU", "TOR", "VE", "SA", "NI", "GOR", "PE", "LIN",
            "DA", "RO", "MEL" };
    static final String[] END = { "", "S", "O", "EN", "A" };

    /**
     * Skipping row 6 maps k = 6 to row 7 and k = 21 to row 22, the last.
     */
    static int kitRow(int k) { return k < 6 ? k : k + 1; } // k = 0..21 -> rows without 6

    static void dbBin() throws IOException {
        // Layout of the 7083 bytes: 49 team records of 16 bytes from 49 to 832, 539 player records
        // of 4 bytes from 833 to 2988, then names from 2989, which leaves 4094 bytes for names.
        byte[] db = new byte[7083];
        Map<String, Integer> names = new HashMap<>();
        // Reset because it is static: without it a second run would place names after the first
        // run's.
        nameEnd = 0;
        for (int t = 0; t < 49; t++) {
            int p = 49 + 16 * t;
            // The two kit rows are 11 apart in a cycle of 22, so a team's second kit never matches
            // its first.
            int c1 = kitRow(t % 22), c2 = kitRow((t + 11) % 22);
            String[] team = TEAMS[t].split("/");
            putShort(db, p, name(db, names, team[0]));
            // Names are stored back to back with no end mark, so this length byte is what bounds
            // each one.
            db[p + 2] = (byte) team[0].length();
            System.arraycopy(team[1].getBytes("US-ASCII"), 0, db, p + 3, 3);
            db[p + 6] = db[p + 7] = db[p + 8] = (byte) c1;  // kit 1: shirt, shorts, socks rows
            db[p + 9] = db[p + 10] = db[p + 11] = (byte) c2; // kit 2
            db[p + 12] = 0;                               // formation index into form.bin
            // Team 2's first player is written as 23 and read as record 22.
            putShort(db, p + 13, 1 + 11 * t);             // first player record (reader subtracts 1)
            // t % 32 / 8 gives 0 for teams 0-7 up to 3 for 24-31, and clubs 32-47 repeat 0 and 1;
            // team 0 gets 0x31.
            db[p + 15] = (byte) ((3 - t % 32 / 8) << 4 | (t * 3 + 1) % 4); // two 2-bit ratings
            for (int i = 0; i < 11; i++) {
                int k = 11 * t + i, q = 833 + 4 * k;
                // Player 0 is BA + DEN = BADEN, stored with length byte 1.
                String n = SYL[k * 7 % 16] + SYL[(k * 5 + 3) % 16] + END[k % 5];
                putShort(db, q, name(db, names, n));
                db[q + 2] = (byte) (n.length() - 4);      // 4..11 chars
                // The byte cast keeps the low 8 bits; player 0 gets 29.
                db[q + 3] = (byte) (k * 73 + 29);         // four 2-bit skills, stored as 3 - value
            }
        }
        Files.write(dir.resolve("db.bin"), db);
    }

    static void putShort(byte[] b, int p, int v) { b[p] = (byte) (v >> 8); b[p + 1] = (byte) v; }

    // Stores a name once in the string area from offset 2989 and returns its offset there.
    static int nameEnd;
    /**
     * Equal names share one copy, so offsets can repeat across records; a name that would run past
     * byte 7083 throws before any of it is written.
     */
    static int name(byte[] db, Map<String, Integer> names, String s) throws IOException {
        if (names.containsKey(s)) return names.get(s);
        if (2989 + nameEnd + s.length() > db.length) throw new IllegalStateException("db.bin names overflow");
        System.arraycopy(s.getBytes("US-ASCII"), 0, db, 2989 + nameEnd, s.length());
        names.put(s, nameEnd);
        nameEnd += s.length();
        return names.get(s);
    }

    // ---- /form.bin: one 4-4-2; per slot and set (0 kickoff, 1 attacking, 2 defending) x,y in 1024s ----
    static void formBin() throws IOException {
        int[][] f = { // slot: kickoff x,y | attacking x,y | defending x,y   (x toward the attacked goal)
                { -125, 0, -110, 0, -127, 0 },                                      // 0 keeper
                { -88, -54, -40, -60, -105, -50 }, { -92, -18, -50, -18, -110, -16 }, // 1-4 defenders
                { -92, 18, -50, 18, -110, 16 }, { -88, 54, -40, 60, -105, 50 },
                { -45, -58, 20, -64, -70, -54 }, { -50, -18, 5, -20, -80, -18 },      // 5-8 midfield
                { -50, 18, 5, 20, -80, 18 }, { -45, 58, 20, 64, -70, 54 },
                { -4, -10, 70, -18, -35, -14 }, { -4, 10, 70, 18, -35, 14 } };      // 9-10 forwards
        Out o = new Out();
        o.u8(1).u8(0);                                   // count 1; byte 0 of the record: marking mode 0
        // Values must fit a signed byte, -128..127; u8 stores -125 as 83.
        for (int[] slot : f) for (int v : slot) o.u8(v);  // offset 1 + slot*6 + set*2
        o.save("form.bin");
    }

    // ---- /sound.bin: 4 skipped bytes, 14 LE offsets, 13 dummy clips of (m+1)*16 bytes of value m+1 ----
    static void soundBin() throws IOException {
        Out o = new Out();
        o.s32(0);
        // Four skipped bytes and 14 offsets make a 60-byte header, so clip 0 starts at 60.
        int off = 60;
        // The 14th offset is the end of clip 12: 60 + 16 * (1 + ... + 13) = 1516, the file length,
        // so clip m spans offset m to offset m + 1.
        for (int m = 0; m <= 13; m++) { o.s32le(off); off += (m + 1) * 16; }
        // Each clip is filled with m + 1, which tells the clips apart by content.
        for (int m = 0; m < 13; m++) { byte[] c = new byte[(m + 1) * 16]; Arrays.fill(c, (byte) (m + 1)); o.write(c); }
        o.save("sound.bin");
    }

    // ---- GLI images: fonts have 2 palettes (style 0, style 1) of {transparent, colour} ----
    static final int[][] FONT_PALS = { { 0, FONT0 }, { 0, FONT1 } };
    static final int[] W0 = { 12, 11, 11, 12, 11, 11, 11, 13, 6, 10, 13, 10, 14, 13, 11, 11, 11, 13, 11, 11, 11, 11,
            15, 14, 11, 8, 8, 16, 8 };                    // Game.glyphWidths[0]
    static final int[] W2 = { 4, 4, 4, 4, 4, 4, 4, 4, 1, 3, 4, 3, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 4, 3, 4, 4, 1, 4,
            4, 4, 4, 4, 4, 4, 4, 2, 2, 3, 2, 3, 4, 4, 4, 4, 4 }; // Game.glyphWidths[2]
    /**
     * A strip's height must be glyph count times row height so that w*h matches the pixels: 29 x
     * 14 = 406 here, then 3 x 17 = 51, 46 x 5 = 230 and 3 x 7 = 21.
     */
    static void fontHuge() throws IOException { gli("menu_font_huge.gli", 16, 406, 1, FONT_PALS, glyphs(16, 14, W0, 1)); }
    static void fontHugeAou() throws IOException { gli("menu_font_huge_aou.gli", 12, 51, 1, FONT_PALS, glyphs(12, 17, new int[] { 12, 12, 12 }, 1)); }
    static void fontMini() throws IOException { gli("menu_font_mini.gli", 4, 230, 1, FONT_PALS, glyphs(4, 5, W2, 1)); }
    static void fontMiniAou() throws IOException { gli("menu_font_mini_aou.gli", 5, 21, 1, FONT_PALS, glyphs(5, 7, new int[] { 4, 4, 4 }, 1)); }
    static void menuNet() throws IOException { // grid lines every 12 px, transparent between (drawn over menu_bg)
        int[] px = new int[176 * 12];
        // Row 0 and every 12th column are index 1, the grid colour; the rest is 0, transparent.
        for (int i = 0; i < px.length; i++) px[i] = i < 176 || i % 176 % 12 == 0 ? 1 : 0;
        gli("menu_net.gli", 176, 12, 1, new int[][] { { 0, 0xFF4A6A4A } }, px);
    }
    /**
     * With bits 0 every pixel must be index 0, so these two images are one flat colour.
     */
    static void menuScore() throws IOException { gli("menu_score.gli", 61, 10, 0, new int[][] { { 0xFF102060 } }, new int[61 * 10]); }
    static void matchReferee() throws IOException { gli("match_referee.gli", 38, 42, 0, new int[][] { { 0xFF202020 } }, new int[38 * 42]); }

    // ---- PNGs ----
    static void logo() throws IOException { png("logo.png", 120, 40, fill(120, 40, 0xFF2060C0)); }
    static void splash() throws IOException { png("splash_en.png", 176, 220, fill(176, 220, 0xFF102040)); }
    static void menuBg() throws IOException { png("menu_bg.png", 176, 170, fill(176, 170, 0xFF1F4F2F)); }
    static void mainBar() throws IOException { // rows 0-23 selected entry, 24-39 other entries, 41 separator
        int[] p = new int[176 * 42];
        for (int y = 0; y < 42; y++)
            Arrays.fill(p, y * 176, y * 176 + 176, y < 24 ? 0xFFE08000 : y < 40 ? 0xFF405060 : 0xFF000000);
        png("menu_mainmenu_bar.png", 176, 42, p);
    }
    static void menuFlag() throws IOException { // 13x10 cell per team t at rows (t+1)*10: its kit-1 colour
        int[] p = new int[13 * 500];
        // Cell 0 is grey; cell c holds team c - 1's kit-1 colour, the same kitRow(t % 22) that
        // dbBin writes as c1.
        for (int c = 0; c < 50; c++) Arrays.fill(p, c * 130, c * 130 + 130, c == 0 ? 0xFF808080 : argb(ROWS[kitRow((c - 1) % 22)]));
        png("menu_flag.png", 13, 500, p);
    }
    static void menuCup() throws IOException { png("menu_cup.png", 125, 108, fill(125, 108, 0xFFD0A020)); }
    /**
     * Ten digit cells of 12 rows give height 120.
     */
    static void numberBig() throws IOException { png("menu_number_big.png", 12, 120, glyphs(12, 12, new int[] { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 }, FONT0)); }
    static void fontMedium() throws IOException {
        int[] w1 = { 9, 8, 8, 8, 8, 8, 9, 9, 5, 8, 9, 7, 10, 9, 9, 8, 8, 8, 8, 8, 9, 9, 10, 10, 8, 8, 6, 7, 7, 8, 6, 7,
                7, 7, 7, 7, 9, 9, 9, 0, 0, 0, 0, 0 };   // Game.glyphWidths[1]
        // 44 widths at 6 rows give height 264; the last five glyphs are empty.
        png("menu_font_medium.png", 10, 264, glyphs(10, 6, w1, FONT0));
    }
    static void menuInterface() throws IOException { // rows 0-22 (frames, drawn over the bars) transparent
        int[] p = new int[70 * 35];
        // Only rows 23 to 34 are filled; rows 0-22 stay 0, so the PNG keeps its alpha channel.
        Arrays.fill(p, 70 * 23, p.length, 0xFF40C040);
        png("menu_interface.png", 70, 35, p);
    }
    static void vsGoal() throws IOException { png("match_vsgoal.png", 128, 18, fill(128, 18, 0xFFFFD000)); }
    static void field1() throws IOException { // tiles: 0 outside the pitch, 1 pitch, 2 goal mouth
        int[] p = new int[48 * 16], c = { 0xFF1E5A1E, 0xFF34A034, 0xFFF0F0F0 };
        // Pixel column i % 48 / 16 picks tile 0, 1 or 2, the same numbers mapTile writes.
        for (int i = 0; i < p.length; i++) p[i] = c[i % 48 / 16];
        png("field_2005_1.png", 48, 16, p);
    }
    static void field2() throws IOException { png("field_2005_2.png", 16, 16, new int[256]); } // overlay: unused, transparent
    static void ballPng() throws IOException { png("ball.png", 6, 6, fill(6, 6, 0xFFFFFFFF)); }
    static void goalPng() throws IOException { png("goal.png", 16, 16, fill(16, 16, 0xFFFFFFFF)); }
    static void markerPng() throws IOException { // 8x8 cells: arrow yellow, shadow black, miss red, score green
        int[] p = new int[32 * 8], c = { 0xFFFFFF00, 0xFF000000, 0xFFFF0000, 0xFF00FF00 };
        // The four 8-pixel cells line up with the marker regions at x 0, 8, 16 and 24 in oBin; the
        // shadow region uses only the top 4 rows.
        for (int i = 0; i < p.length; i++) p[i] = c[i % 32 / 8];
        png("marker.png", 32, 8, p);
    }
    static void popupPng() throws IOException { png("popup.png", 64, 14, fill(64, 14, 0xFFFF8000)); }
}
