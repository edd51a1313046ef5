/*
 * Loads and draws two kinds of sprite, chosen by the name index read from the stream. Any index
 * other than 114 uses a cached image cut into rectangular regions, and each frame is a list of
 * placed, optionally flipped regions drawn through clipping. Index 114 loads a run-length encoded
 * sheet whose frames are decoded into RGB through one of six shared palettes on every draw, unless
 * a prebuilt home or away image exists. Every sprite then reads a table of animation entries. The
 * image cache, colour rows, palettes, scratch buffer and the shift and mask of the last loaded
 * sheet are static and shared by all instances.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public static Sprite[] all;
    /**
     * Indexed by nameIndex minus 111, so sprites with the same name share one decoded image.
     */
    public static Image[] images = new Image[16];

    /**
     * Only compared with 1, together with the goalkeeper bit of the variant, to turn on the hand
     * overlay in buildImage.
     */
    public int sheet;

    private int nameIndex;
    private int imageSlot;
    /**
     * Width and height of the cached image, used to clamp regions and to find region positions
     * inside flipped images.
     */
    private short w;
    private short h;
    /**
     * Four shorts per region: source x, source y, width, height.
     */
    private short[] regions;
    /**
     * Per frame, four shorts per part: region number, flip flags (bit 0 horizontal, bit 1
     * vertical), x offset, y offset.
     */
    private short[][] frameParts;
    /**
     * Four bytes per frame: unsigned width and height, then signed x and y offsets.
     */
    private byte[] frameBounds;
    private byte[] data;
    /**
     * Start of each frame's run-length data within data.
     */
    private int[] rleOffsets;
    /**
     * Per frame, an offset into handRle or -1 for no overlay. Both are only filled for the
     * goalkeeper sheet.
     */
    private short[] handOffsets;
    private byte[] handRle;
    /**
     * When the entry for a frame is non-null, drawSingle draws it directly instead of decoding the
     * frame.
     */
    private Image[] homeImages;
    private Image[] awayImages;
    /**
     * Each entry holds a duration in its top 6 bits and an index in its low 10 bits.
     */
    public short[][] partTable;

    /**
     * Number of low bits of an encoded byte that pick a palette entry. mask keeps those bits. With
     * shift 5, mask is 0xFF >> 3 = 0x1F.
     */
    private static int shift;
    private static int mask;
    private static int[][] colorRows;
    private static int[][] palettes = new int[6][32];
    /**
     * Scratch pixel buffer for buildImage, so a decoded frame may hold at most 768 pixels.
     */
    private static int[] rgb = new int[768];

    // =======================================================================
    public final void read(DataInputStream in) throws Exception {

        // imageSlot indexes the 16-slot image cache, so name indexes other than 114 must lie between
        // 111 and 126.
        nameIndex = in.readUnsignedShort();
        imageSlot = nameIndex - 111;

        // colorRows is static and shared, so the first sprite of name index 114 loads the player file
        // and builds the palettes. Every later one loads the goalkeeper file.
        if (nameIndex == 114) {
            if (colorRows == null) {
                loadResource("/player2005.gli");
                initTables();
            } else {
                loadResource("/goalkeeper2005.gli");
            }
        } else {

            if (images[imageSlot] == null) {
                images[imageSlot] = Image.createImage("/" + Game.texts[nameIndex]);
            }

            w = (short) images[imageSlot].getWidth();
            h = (short) images[imageSlot].getHeight();

            // Each region record is two unsigned shorts, then two unsigned bytes.
            int n = in.readUnsignedShort();
            regions = new short[n << 2];
            for (int j = 0; j < n; ++j) {
                regions[j << 2] = (short) in.readUnsignedShort();
                regions[(j << 2) + 1] = (short) in.readUnsignedShort();
                regions[(j << 2) + 2] = (short) in.readUnsignedByte();
                regions[(j << 2) + 3] = (short) in.readUnsignedByte();
            }

            n = in.readUnsignedShort();
            frameParts = new short[n][];
            for (int j = 0; j < n; ++j) {
                // Two bytes of each frame header are ignored, and the part count m follows.
                in.skipBytes(2);
                int m = in.readUnsignedByte();
                frameParts[j] = new short[m << 2];
                for (int k = 0; k < m << 2; ++k) {
                    frameParts[j][k] = (short) in.readUnsignedShort();
                }
            }
        }

        int n = in.readUnsignedShort();
        partTable = new short[n][];
        for (int j = 0; j < n; ++j) {
            // One byte of each entry header is ignored before the count.
            in.skipBytes(1);
            int m = in.readUnsignedByte();
            partTable[j] = new short[m];
            for (int k = 0; k < m; ++k) {
                // Entries are little-endian, so bytes 0x05, 0x0C give 0x0C05, which is duration 3
                // and index 5.
                int lo = in.readUnsignedByte();
                int hi = in.readUnsignedByte();
                partTable[j][k] = (short) ((hi << 8) + lo);
            }
        }
    }

    // =======================================================================
    private void loadResource(String name) throws Exception {

        // name.getClass() is String.class, so the absolute path is resolved from the root of the
        // class path.
        DataInputStream in = new DataInputStream(name.getClass().getResourceAsStream(name));
        
        in.skipBytes(4);
        shift = in.readUnsignedByte();
        mask = 0xFF >> (8 - shift);

        int dataLength = in.readInt();
        int colors = in.readUnsignedByte();
        int steps = in.readUnsignedByte();

        // Later loads still have to read past the colour table so that the stream stays aligned
        // with the pixel data.
        if (colorRows == null) {
            colorRows = new int[colors][];
            for (int i = 0; i < colors; ++i) {
                colorRows[i] = new int[steps];
                for (int j = 0; j < steps; ++j) {
                    short v = (short) in.readUnsignedShort();
                    // Values whose top four bits are clear are set to 0 before conversion.
                    if ((v & 0xF000) == 0) {
                        v = 0;
                    }
                    colorRows[i][j] = Game.toRgb(v);
                }
            }
        } else {
            for (int i = 0; i < colors; ++i) {
                for (int j = 0; j < steps; ++j) {
                    in.readUnsignedShort();
                }
            }
        }

        data = new byte[dataLength];
        in.readFully(data);

        int frameCount = in.readUnsignedShort();
        frameBounds = new byte[frameCount << 2];
        in.readFully(frameBounds);

        rleOffsets = new int[frameCount];
        for (int i = 0; i < frameCount; ++i) {
            rleOffsets[i] = in.readInt();
        }

        // The reference comparison holds because read passes this same literal, and string
        // literals are interned.
        if (name == "/goalkeeper2005.gli") {
            handOffsets = new short[frameCount];
            for (int i = 0; i < frameCount; ++i) {
                handOffsets[i] = in.readShort();
            }
            handRle = new byte[in.readShort()];
            in.readFully(handRle);
        }

        in.close();
    }

    // =======================================================================
    public static final void initTables() {
        // Palettes 2 to 5 each take all 32 entries from one row. Palettes 0 and 1 both use row 13
        // and differ in the ranges taken from rows 0 and 4.
        buildTable(0, 13, 0, 0, 0);
        buildTable(1, 13, 4, 4, 4);
        buildTable(2, 6, 6, 6, 6);
        buildTable(3, 22, 22, 22, 22);
        buildTable(4, 21, 21, 21, 21);
        buildTable(5, 20, 20, 20, 20);
    }

    // =======================================================================
    public static final void buildTable(int idx, int baseRow, int range2Row, int range24Row, int range21Row) {

        // Each 32-entry palette takes entries 2-9 from range2Row, 21-23 from range21Row, 24-29
        // from range24Row and the rest from baseRow. So colorRows needs at least 23 rows of at least
        // 32 steps.
        System.arraycopy(colorRows[baseRow], 0, palettes[idx], 0, 2);
        System.arraycopy(colorRows[range2Row], 2, palettes[idx], 2, 8);
        System.arraycopy(colorRows[baseRow], 10, palettes[idx], 10, 11);
        System.arraycopy(colorRows[range21Row], 21, palettes[idx], 21, 3);
        System.arraycopy(colorRows[range24Row], 24, palettes[idx], 24, 6);
        System.arraycopy(colorRows[baseRow], 30, palettes[idx], 30, 2);
    }

    // =======================================================================
    public static final int flagsToIndex(boolean flipX, boolean flipY) {
        // The results 0, 1, 2 and 3 match the MIDP transform constants none, mirror-rotate-180
        // (vertical flip), mirror (horizontal flip) and rotate-180 (both flips).
        if (flipX) return flipY ? 3 : 2;
        return flipY ? 1 : 0;
    }

    // =======================================================================
    public static final void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    // =======================================================================
    public static final void drawRegionAt(Graphics g, Image img, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
        g.drawRegion(img, x, y, w, h, transform, dx, dy, anchor);
    }

    // =======================================================================
    public final void drawFrame(Graphics g, int x, int y, boolean mirrorX, boolean mirrorY, int frame, int variant) {
        if (nameIndex == 114) {
            drawSingle(g, x, y, mirrorX, mirrorY, frame, variant);
        } else {
            drawParts(g, x, y, mirrorX, mirrorY, frame);
        }
    }

    // =======================================================================
    private void drawParts(Graphics g, int x, int y, boolean mirrorX, boolean mirrorY, int frame) {

        Image img = images[imageSlot];
        short[] parts = frameParts[frame];

        for (int k = 0; k < parts.length; k += 4) {
            // The region number is shifted left by 2 because each region takes four shorts.
            int idx = (parts[k] & 0xFFFF) << 2;
            int flags = parts[k + 1] & 0xFFFF;

            int sx = regions[idx];
            int sy = regions[idx + 1];
            int pw = regions[idx + 2];
            int ph = regions[idx + 3];

            // Regions are clamped to the image, and a region lying wholly outside it ends with a
            // width or height of 0 or less and is skipped.
            if (sx + pw > w) pw = w - sx;
            if (sy + ph > h) ph = h - sy;

            if (pw > 0 && ph > 0) {
                // A part's own flip is XORed with the caller's mirroring, and mirroring also
                // negates the part's offset.
                boolean flipX = mirrorX ^ (flags & 1) != 0;
                boolean flipY = mirrorY ^ (flags & 2) != 0;

                int dx = x;
                int dy = y;

                if (mirrorX) {
                    dx -= parts[k + 2];
                } else {
                    dx += parts[k + 2];
                }
                if (mirrorY) {
                    dy -= parts[k + 3];
                } else {
                    dy += parts[k + 3];
                }

                // A flipped part is anchored at its right or bottom edge. For example, with
                // mirrorX, x 100, offset 10 and width 8, dx becomes 90 and then 82, so the part
                // covers 82 to 89.
                if (flipX) dx -= pw;
                if (flipY) dy -= ph;

                int transform = flagsToIndex(flipX, flipY);

                // Parts lying wholly outside the 176 by 220 screen are skipped.
                if (dx + pw >= 0 && dx < 176 && dy + ph >= 0 && dy < 220) {
                    int cx = dx;
                    int cy = dy;
                    int cw = pw;
                    int ch = ph;

                    if (cy < 0) { ch += cy - 0; cy = 0; }
                    if (cy + ch > 220) ch = 220 - cy;
                    if (cx < 0) { cw += cx; cx = 0; }
                    if (cx + cw > 176) cw = 176 - cx;

                    // The clip shows only the wanted region, while the whole image (or its
                    // transformed copy) is drawn positioned so that the region lands on the clip.
                    g.setClip(cx, cy, cw, ch);

                    // In a flipped image the region starts at w - sx - pw. For example, w 64, sx
                    // 10 and pw 8 give 46, so the image is drawn at dx - 46.
                    int rx = dx - (flipX ? w - sx - pw : sx);
                    int ry = dy - (flipY ? h - sy - ph : sy);

                    if (transform == 0) {
                        // Anchor 20 is TOP plus LEFT.
                        g.drawImage(img, rx, ry, 20);
                    } else {
                        g.drawRegion(img, 0, 0, w, h, transform, rx, ry, 20);
                    }
                }
            }
        }

        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, 176, 220);
    }

    // =======================================================================
    private void drawSingle(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int variant) {

        int fw = frameBounds[frame << 2] & 0xFF;
        int fh = frameBounds[(frame << 2) + 1] & 0xFF;
        byte ox = frameBounds[(frame << 2) + 2];
        byte oy = frameBounds[(frame << 2) + 3];

        // A horizontal flip moves the left edge to x - fw - ox. With x 50, fw 20 and ox 4, that is
        // 26 instead of 54.
        int dx = x + (flipX ? -fw - ox : ox);
        int dy = y + oy;

        if (dx + fw >= 0 && dx < 176 && dy + fh >= 0 && dy < 220) {

            Image img;

            if (nameIndex == 114) {

                if (variant == 0 && homeImages != null && homeImages[frame] != null) {
                    img = homeImages[frame];
                    if (flipX) {
                        // Transform 2 mirrors horizontally. Anchor 0 is treated by MIDP as
                        // top-left.
                        g.drawRegion(img, 0, 0, fw, fh, 2, dx, dy, 0);
                    } else {
                        g.drawImage(img, dx, dy, 0);
                    }
                    return;

                } else if (variant == 1 && awayImages != null && awayImages[frame] != null) {
                    img = awayImages[frame];
                    if (flipX) {
                        g.drawRegion(img, 0, 0, fw, fh, 2, dx, dy, 0);
                    } else {
                        g.drawImage(img, dx, dy, 0);
                    }
                    return;
                }
            }

            // Without a prebuilt image, every draw decodes the frame and creates a new Image.
            img = buildImage(frame, variant, fw, fh);
            if (flipX) {
                g.drawRegion(img, 0, 0, fw, fh, 2, dx, dy, 0);
            } else {
                g.drawImage(img, dx, dy, 0);
            }
        }
    }

    // =======================================================================
    private Image buildImage(int frame, int variant, int frameW, int frameH) {

        // Bit 7 of variant marks a goalkeeper, and the remaining bits choose one of the six
        // palettes.
        boolean isGK = (variant & 0x80) != 0;
        int palIdx = variant & ~0x80;

        // Pixels skipped by transparent runs keep the values copied from Game.basePixels.
        System.arraycopy(Game.basePixels, 0, rgb, 0, 768);

        int rle = 0;
        int total = frameW * frameH;
        int[] table = palettes[palIdx];
        int rleStart = rleOffsets[frame];

        // run-length decoding: upper bits hold the run length, lower bits the palette index
        while (rle < total) {
            int sample = data[rleStart++] & 0xFF;
            // With shift 5, the byte 0x65 (101) gives a run of 101 >> 5 plus 1 = 4 pixels of
            // palette entry 101 & 31 = 5.
            int count = ((sample >> shift) + 1);
            int paletteIdx = sample & mask;
            int color = table[paletteIdx];

            // A palette entry of 0 is treated as transparent, and its run only advances the
            // position.
            if (color != 0) {
                int end = rle + count;
                while (rle < end) {
                    rgb[rle++] = color;
                }
            } else {
                rle += count;
            }
        }

        // overlay a 5x5 patch stored in handRle for this frame
        if (sheet == 1 && isGK && handOffsets[frame] != -1) {
            int handStart = handOffsets[frame];
            // The overlay starts with a two-byte pixel position, followed by 25 palette indexes in
            // row order.
            int pos = Game.readShort(handRle, handStart);
            handStart += 2;
            for (int j = 0; j < 5; ++j) {
                for (int k = 0; k < 5; ++k) {
                    rgb[pos++] = table[handRle[handStart++]];
                }
                // Moves to the same column on the next row. With frameW 20, a row starting at p
                // ends with pos at p + 5 + 15 = p + 20.
                pos += frameW - 5;
            }
        }

        // Alpha is processed, so transparent pixels of the buffer stay see-through.
        return Image.createRGBImage(rgb, frameW, frameH, true);
    }

    // =======================================================================
    public final int getPartDuration(int idx, int part) {
        // The duration ranges from 0 to 63, so 0xFFFF gives 63.
        return (partTable[idx][part] & 0xFFFF) >> 10;
    }

    // =======================================================================
    public final int getPartIndex(int idx, int part) {
        // The index ranges from 0 to 1023.
        return partTable[idx][part] & 0x3FF;
    }

    // =======================================================================
    public final int getPartCount(int idx) {
        return partTable[idx].length;
    }

}
