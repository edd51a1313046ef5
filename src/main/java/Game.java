/*
 * Runs the whole game on one Canvas: a thread repaints about every 80 ms, and each paint computes
 * key edges, dispatches on screenState to the startup, title, menu, loading or match code, then
 * advances stateTicks and applies late key releases. Loading is split into numbered steps keyed by
 * stateTicks, so one load spreads over many frames while a progress bar advances. Menus form a
 * second state machine on currentMenu that reads and writes shared static fields such as
 * selection, homeTeam, awayTeam, round and fixtures; these also carry a tournament across matches
 * and into RecordStore records. During a match each frame runs the clock, the Battle, Unit and
 * Actor objects, the camera, a wrapping tile buffer for the pitch, depth-sorted sprites and the
 * HUD, while sprite draws are copied into a ring buffer that replayFrame plays back. Static
 * helpers cover the bitmap font, fixed-point math, key masks and resource decoding.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
    static {
        new Game();
    }

    // results of worldToScreen / screenToWorld
    public static int screenX;
    /**
     * Both fields act as return registers. screenToWorld writes world coordinates into these same
     * fields, so a caller must copy the pair before the next conversion.
     */
    public static int screenY;

    /**
     * Set only by stopMusic. The run loop checks it before each frame, so the current frame
     * finishes and the MIDlet is then destroyed from the loop's thread.
     */
    static boolean quitting;

    /**
     * Counts run-loop iterations, about one per 80 ms frame. It serves as the clock for blinking
     * (frameCounter & 3), the garbage collection every 16 frames, the double-tap interval of
     * isKeyTapped and the flashUntil and exhaustedUntil deadlines.
     */
    public static long frameCounter = 0;
    // 1: startup, 2: menus, 3: match start, 4: match, 5: menu loading, 6: match loading, 8: title, 9: sound prompt
    public static int screenState = 1;
    /**
     * setScreen resets it to 0 and paint adds one at its end, so a state entered from inside paint
     * first runs with the value 1. The loaders' step numbers and updateClock's stateTicks == 1
     * check rely on this.
     */
    public static int stateTicks;   // ticks in the current state
 
    /**
     * Holds the Graphics of the paint call in progress. The static drawing helpers draw through
     * it, so they may run only inside paint.
     */
    private static Graphics graphics;

    /**
     * Both are loaded on the very first startup frame and dropped again when the title screen is
     * left.
     */
    private static Image splashImage;
    private static Image logoImage;

    public static boolean isDrawing; // actor animations advance while set
    static boolean imagesLoaded;

    /**
     * Strings from /o.bin, addressed by fixed indexes throughout the menus. It stays null until
     * loadData has run, which is why the startup screen and drawMeterBar test it before drawing
     * texts[98].
     */
    public static String[] texts;
    /**
     * True only during the first load after startup. It keeps the logo under the progress bar,
     * offsets the bar by 7 so the startup and menu loads look like one bar of 29 steps, and sends
     * loadMenu to the sound prompt (screen 9) instead of a menu.
     */
    static boolean introActive;
  
    /**
     * Scratch ARGB pixels that loadGliImage fills and hands to Image.createRGBImage, so it must
     * hold width × height of the decoded image. Menu loading allocates 8092 ints and match loading
     * 2400, and both release the array once their images exist.
     */
    static int[] pixelBuffer;
    /**
     * Palettes of the .gli being decoded, as [palette][color]. While screenState is 5,
     * loadGliImage writes into the [2][256] arrays that loadMenu allocates, so those images may
     * have at most 2 palettes of 256 colors. On other screens loadGliImage allocates the palettes
     * itself and drops them afterwards.
     */
    static int[][] pixelRows; // palettes of the image being decoded
  
    private static String dataPath = "/o.bin";
    private static Image flagImage;
    private static Image interfaceImage;
    private static Image staminaImage;
    private static Image scoreImage;
    private static Image menuBackground;
    private static Image netImage;
    /**
     * Bitmap fonts indexed by 2 * font + style: the huge font's two palettes fill slots 0 and 1,
     * the medium font image slot 2, and the mini font's two palettes slots 4 and 5. fontImagesAlt
     * holds the umlaut glyphs at the same indexes.
     */
    private static Image[] fontImages = new Image[6];
    private static Image[] fontImagesAlt = new Image[6];
    private static Image digitImage;
    private static Image mainBar;
    private static Image cupImage;
    private static Image vsGoalImage;
    private static Image scoreBackground;
    private static Image refereeImage;
    /**
     * Offscreen surfaces: scoreGraphics draws into the 61×10 scoreImage and staminaGraphics into
     * the 63×6 staminaImage. They are redrawn only when the score, clock or label changes; drawHud
     * and drawStamina just copy the images each frame.
     */
    static Graphics scoreGraphics;
    static Graphics staminaGraphics;
    /**
     * Reset by setMenuState and advanced at the end of updateMenu. A check such as animTicks == 1
     * runs once after a menu opens, and animTicks % 10 < 5 blinks with 5 frames on and 5 off.
     */
    private static int animTicks; // ticks in the current menu
    private static boolean matchStarted; // set for a quick match
    public static int matchMinutes = 3; // match length in minutes

    /** Remembered selection of the main menu. */
    public static int menuCursor;
    public static boolean playIntro;
    /**
     * Random permutation of the tournament's teams, groupCount × 4 entries. Each entry is an
     * offset from the competition's first team (add 32 in competition 1). Group m owns entries 4m
     * to 4m+3, and rankGroup's table rows are positions in that slice.
     */
    static byte[] shuffledOrder;
    /**
     * Pairings of a group's four slots, one row per matchday. Row k plays slot [0] against [1] and
     * [2] against [3]: that gives 0–1 and 2–3, then 0–2 and 1–3, then 0–3 and 1–2, so every pair
     * meets exactly once over the three rows.
     */
    static final byte[][] swapOrders = { { 0, 1, 2,  3 }, { 0, 2, 1,  3 }, { 0,  3,  1, 2 } };
  
    static int playerIndex; // group of the player's team

    /**
     * Chooses what the confirm dialog (menu 216) does. The value 1 comes from the main menu and
     * quits through stopMusic; 0 comes from the pause menu and reloads the menus, abandoning the
     * match.
     */
    private static int menuKind;

    public static boolean pausedMatch; // the match is paused right now
    /**
     * Raw kit byte read from each side's team record; loadTeam passes it to Battle.home.setKit or
     * Battle.away.setKit.
     */
    protected static int kitA;
    protected static int kitB;

    /** Per-side labels shown on the team selection screen. */
    public static String[] sideLabels = new String[2];

    /** Menu opened after loading finishes. */
    public static int menuTarget = 201;

    /** Current menu state in the state machine. */
    private static int currentMenu = menuTarget;
    
    // 1 while a tournament is played
    static int tournamentMode;
    
    /**
     * Cursor shared by every menu and reset to 0 by setMenuState. Its meaning depends on the menu:
     * a row number in most, a team index from 0 to 47 in menu 206, and a group number in menu 211.
     */
    static int selection;
    
    // 0: sound on, 1: sound off
    static int soundSetting;
    
    /**
     * Index 0 to 4 into the match lengths 3, 5, 7, 10 and 20 minutes. Menu 202 cycles it and
     * saveMatch stores it with a tournament.
     */
    static int durationOption = 1;
    /**
     * First team index of the chosen competition, 0 or 32. Menu 202 loads it as side 0 before the
     * team picker opens.
     */
    static int firstTeam;
    /**
     * homeTeam and awayTeam are database team indexes, and the pickers offer 0 to 47. In a
     * tournament homeTeam is the player's team, and the fixture code compares against it.
     */
    static int homeTeam;
    static int awayTeam = 1;
    static int homeKit;
    static int awayKit;
    /**
     * Holds both kit choices in two bits: home kit = kitChoice >> 1 and away kit = kitChoice % 2,
     * so 0 to 3 give (0,0), (0,1), (1,0) and (1,1).
     */
    static int kitChoice;
    /**
     * 0 selects teams 0 to 31 in 8 groups and 1 selects teams 32 to 47 in 4 groups. It also
     * selects which RecordStore holds the saved tournament.
     */
    public static int competition;
    // player shown on the kit selection screen
    private static Unit unitCursor;
    /**
     * Tournament progress. Values 0 to 2 count the group matchdays played, 3 and above are
     * knockout rounds, and reaching 6 (with 4 groups) or 7 (with 8 groups) means the cup is won.
     */
    static int round;
    /**
     * 8 or 4, set in menu 218. It fixes the number of teams (groupCount × 4), the final round
     * number and the size of the saved record.
     */
    private static byte groupCount;
    /**
     * Number of matches in the knockout row being played or decided, 1 << (final round - 1 -
     * round). Menu 214 walks that many matches when it moves the winners on.
     */
    static int matchCount;
    /*
     * [group or round][match][0: team a, 1: team b, 2: goals a, 3: goals b]
     */
    static byte[][][] fixtures = new byte[8][8][4];
    // the player's team is out of the tournament
    static boolean eliminated;
    /**
     * Y of the panel drawn last by drawPanel, plus 2. Menus draw their row texts at listTop + row
     * × 12, so drawPanel has to run first in the same frame.
     */
    private static int listTop;
    private static int scrollX;
    /**
     * Progress of the friendly team picker: 0 picks the home team and 1 the away team. The value 2
     * exists only for the frame in which the away team is confirmed.
     */
    private static int pickStage;
    /**
     * tickerX is the header ticker's x and moves 3 px left per frame; tickerWidth is the width
     * drawText returned for the ticker.
     */
    private static int tickerX;
    private static int tickerWidth;
    /**
     * Y of the scrolling text in drawInfoBox; setMenuState resets it to 130.
     */
    private static int infoScrollY;
    static int tipIndex;
    /**
     * Number of matches started, persisted in the Options record by saveOptions. A value of 1
     * makes the match loading screen show tip 5.
     */
    static int gamesPlayed;
    
    /**
     * Start position given to the home side when matchMode is 2.
     */
    private static int practiceX = -4; 
    private static int practiceY = 8;
    /**
     * startPeriod raises it from 0: 1 and 2 are the halves and 3 and 4 the extra-time halves.
     * endPeriod sets 99 directly for the shootout.
     */
    public static int matchPhase; // period of the match, 99 for penalties
    /**
     * Real milliseconds spent in play during the current period. updateClock adds the time since
     * lastTickMillis and scales the total into game time.
     */
    public static long elapsedMillis;
    private static long lastTickMillis;
    public static int minutes; 
    public static int seconds; 
    /**
     * Seconds value at the last redraw of scoreImage. The clock image is redrawn when seconds has
     * moved 15 or more away from it.
     */
    public static int lastClockSecond; 
    /**
     * Game minutes per period: 45 for phases 1 and 2, 15 for extra time.
     */
    public static int periodLength;
    private static boolean periodOver; // clock stopped at the end of the period
    /**
     * Largest camera origin: the map size in 16-pixel tiles, minus the 176×220 screen, minus 1. A
     * map 40 tiles wide gives 640 - 176 - 1 = 463.
     */
    private static int maxCameraX; 
    private static int maxCameraY; 
    /**
     * Top-left of the view, in the same pixel space that worldToScreen produces. The tile buffer
     * and the actors are drawn relative to it.
     */
    protected static int cameraX; 
    protected static int cameraY; 
    /**
     * Camera step taken by the last follow update. It stops the next step from going the opposite
     * way.
     */
    private static int lastStepX; 
    private static int lastStepY;
    /* 
     * 0: follow the ball or the active player
     * 1: follow the given actor
     * 2: move to a fixed target
     */
    private static int cameraMode;
    /**
     * Makes the next updateCamera jump straight to its goal and redraw all tiles; updateCamera
     * clears it after one use.
     */
    private static boolean snapCamera;
    private static Actor cameraTarget; 
    /* camera accounts for direction the actor is facing */
    private static boolean cameraLookAhead; 
    /**
     * In mode 2 the camera sits at cameraStart + cameraSteps × cameraSpeed >> 8, so speeds are in
     * 1/256 pixel per frame. In modes 0 and 1, cameraSpeedX/Y are reused for the target's
     * frame-to-frame offset, which approach adds to each step.
     */
    private static int cameraGoalX; 
    private static int cameraGoalY; 
    private static int cameraSpeedX; 
    private static int cameraSpeedY; 
    private static int cameraSteps; 
    private static int cameraStartX; 
    private static int cameraStartY;
    /* true once the camera has reached a fixed target */
    public static boolean cameraArrived; 
    /**
     * Map size in tiles as read by readMap. The tile size itself is forced to 16 by
     * createTileBuffer.
     */
    private static int mapWidth; 
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    /**
     * Two bytes per map cell, row by row: the field tile, then the overlay tile. Bits 0x80 and
     * 0x40 are flip flags and the low 6 bits are the tile number; an overlay byte of -1 means no
     * overlay.
     */
    private static byte[] mapTiles; 
    /**
     * Off-screen ring buffer of pitch tiles, slightly larger than the screen. A map pixel (x, y)
     * lives at (x mod bufferWidth, y mod bufferHeight).
     */
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image tileBuffer;
    private static Graphics tileBufferGraphics;
    private static Image fieldTiles;
    private static Image fieldOverlay;
    /**
     * Tiles per row of the field and overlay sheets: the sheet width / 16.
     */
    private static int fieldTilesPerRow;
    private static int overlayTilesPerRow;
    private static boolean redrawAllTiles; 
    /**
     * Tile columns and rows currently drawn in tileBuffer, inclusive. cameraStep compares them
     * with the new view so it draws only what scrolled in.
     */
    private static int bufferLeft;
    private static int bufferTop;
    private static int bufferRight;
    private static int bufferBottom;
    private static int ballAnimCounter;
    /**
     * A value below 10 shows Actor.popup sliding in. drawPopup sets it back to 10 when the
     * animation reports finished.
     */
    public static int popupState = 10;
    /**
     * Set by drawHud only when the Battle state has no banner of its own. The score image, stamina
     * bar and popup are drawn only then.
     */
    private static boolean showHud = true;
    /**
     * Goal banner geometry: a 92×18 piece of vsGoalImage, starting 36 px into the image, slides in
     * from x 238 at 30 px per Battle tick, rests at x 42 and then slides out. At timer 3 the
     * banner is at 238 - 90 = 148.
     */
    public static int goalBannerWidth = 92;
    public static int goalBannerHeight = 18;
    public static int goalBannerSourceX = 36;
    public static int goalBannerX = 42;
    public static int goalBannerY = 80;
    public static int goalBannerSpeed = 30;
    public static int goalBannerStartX = 238;
    private static int goalBannerPos; 
    /**
     * Stamina bar fill is energy × 45 / 110, so energy 110 fills the 45-pixel bar and energy 55
     * fills 22 px.
     */
    private static int staminaWidth; 
    /**
     * X of the popup while it slides in, from 176 down to 96 in 16-pixel steps.
     */
    private static int popupX = 176;
    /**
     * flashUntil and exhaustedUntil are frame numbers compared with frameCounter; the stamina bar
     * blinks until then.
     */
    public static long flashUntil;
    public static boolean flashActive;
    public static long exhaustedUntil;
    public static boolean exhausted;
    /**
     * Glyph widths per font: letters A to Z at 0 to 25, digits at 26 to 35, then the characters of
     * ":.-',%#?¿/" from 36. Font 0's row ends at index 28, so for that font '.', '-' and ''' are
     * moved back by 11 to entries 26 to 28.
     */
    static final byte[][] glyphWidths = { { 12, 11, 11, 12, 11, 11, 11, 13, 6, 10, 13, 10, 14, 13, 11, 11, 11, 13, 11, 11, 11, 11, 15, 14, 11, 8, 8, 16, 8 }, { 9, 8, 8, 8, 8, 8, 9, 9, 5, 8, 9, 7, 10, 9, 9, 8, 8, 8, 8, 8, 9, 9, 10, 10, 8, 8, 6, 7, 7, 8, 6, 7, 7, 7, 7, 7, 9, 9, 9, 0, 0, 0, 0, 0 }, { 4, 4, 4, 4, 4, 4, 4, 4, 1, 3, 4, 3, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 4, 3, 4, 4, 1, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 3, 2, 3, 4, 4, 4, 4, 4 } };
    /**
     * Per font: umlautHeights is the height of one umlaut cell in fontImagesAlt, fontHeights the
     * height of one glyph cell in a font strip, letterSpacing the gap after each glyph, and
     * spaceWidths the advance for any character without a glyph.
     */
    static final byte[] umlautHeights = { 17, 7, 7 };
    static final byte[] fontHeights = { 14, 6, 5 };
    static final byte[] letterSpacing = { 0, 1, 1 };
    static final byte[] spaceWidths = { 6, 4, 3 };
    /**
     * Shared by drawText and measureText as the index where the current line starts. measureText
     * leaves it on the '^' that ends the line, and drawText then steps past it.
     */
    static int textCursor;
    /**
     * Version property of the MIDlet. It is drawn where system-font text contains '|', and
     * drawText shows Debug when the property is missing.
     */
    private static final String appVersion = RealFootball.instance.getAppProperty("MIDlet-Version");
    /**
     * Replay ring buffer of 2580 shorts. A frame is [length, cameraX, cameraY, then 4 shorts per
     * sprite], and its length word lets endFrameRecord drop whole frames from the oldest end.
     * frameRecord builds one frame of up to 131 shorts, room for 32 sprites.
     */
    private static short[] replayBuffer = new short[2580];
    private static short[] frameRecord = new short[131];
    /**
     * replayStart is the oldest stored frame, replayEnd is where the next one goes, and replayPos
     * is the frame replayFrame shows next. replayFilled marks that a frame has been stored, which
     * tells a full buffer from an empty one when start equals end.
     */
    public static int replayStart;
    public static int replayEnd;
    public static int replayPos;
    public static boolean replayFilled;
    /**
     * Per key bit, indexed by log2Floor(mask) from 0 to 13: the frame of the last press and the
     * number of frames between the last two presses, used by isKeyTapped.
     */
    private static long[] lastPressFrame = new long[14];
    private static long[] pressInterval = new long[14];
    private static int frameRecordLength;
    /**
     * keysDown is the live bitmask changed by the key callbacks. keysPressed and keysReleased are
     * its edges, computed once per paint against previousKeys. pendingReleases keeps releases of
     * keys that paint has not yet seen pressed, so a very short press still counts for one frame.
     */
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int previousKeys;
    private static int pendingReleases;
    /**
     * Match variant, read in many places. With 2 the clock stops, most of the HUD is hidden and
     * the away side moves only its goalkeeper; 1 also moves only that keeper; 3 gives the home
     * side controlMode 1; 4 keeps the camera on the ball.
     */
    public static int matchMode;

    // position of the moving marker on the aim bar
    public static int powerMarker;

    /**
     * Direction of powerMarker's bounce between x 114 and x 159 on the aim bar.
     */
    public static boolean markerRising = true;
    public static boolean showAimBar;
  
    private static Random random = new Random();
    public static int speedScale = 365;
    public static int formationCount;
    public static byte[] formations;
    /**
     * statCount is the number of counters per side. The stat names that follow are indexes into
     * the second dimension of matchStats; countStat bumps them, and they are shown on the result
     * screen (0 to 5) and by drawTeamScore.
     */
    public static int statCount = 10;
    public static int statShots = 0;
    public static int statShotsOnTarget = 1;
    public static int statCorners = 2;
    public static int statThrowsAndFreeKicks = 3;
    public static int statFouls = 4;
    public static int statOffsides = 5;
    public static int statPasses = 6;
    public static int statPassesReceived = 7;
    public static int statTackles = 8;
    public static int statSlides = 9;
    /* [side][stat] */
    public static short[][] matchStats = new short[2][statCount];
    /*
     * goal log
     * [i][0]: side credited with the goal
     * [i][1]: player index
     * [i][2]: side of the scorer
     * [i][3]: minutes
     * [i][4]: seconds
     */
    private static byte[][] goalLog = new byte[100][5];
    /* contents of /db.bin */
    static byte[] database;
  
    /**
     * Three-letter codes of the 49 database teams, read from bytes 3 to 5 of each 16-byte team
     * record.
     */
    private static String[] teamCodes = new String[49];
    /* [0] = team a name, [1] = team b name */
    static String[] teamNames = new String[2];
    /* [side][player] */
    public static String[][] playerNames = new String[2][11];
    /**
     * recordResult compares it by reference with playerNames[0] to turn a home player's slot into
     * the index of that player's name.
     */
    public static String[] homeLineup = new String[11];
    /* [side * 77 + player * 7 + attribute] */
    public static byte[] playerAttributes = new byte[154];
    /* [side][rating] */
    public static byte[][] teamRatings = new byte[2][2];
    /**
     * Main colour byte of the kit each side wears. Menu 208 compares the two values to avoid
     * identical kits.
     */
    private static byte[] kitColors = new byte[2];
    /**
     * The clip playing now, kept so that pausing, stopping and resuming can reach it.
     */
    private static AudioClip currentClip;
    /**
     * The 13 sound files from /sound.bin, indexed by the id given to playSound.
     */
    private static byte[][] soundData;
    /**
     * 0, 1 or 2, chosen in menu 202. byDifficulty and byDifficultyFlag pick their easy, normal or
     * hard argument from it.
     */
    public static int difficulty;
    /**
     * Real time for the whole 90 game minutes. The default of 300000 ms is 5 minutes, so one game
     * minute lasts about 3.3 real seconds.
     */
    private static int matchLengthMillis = 300000;
    /**
     * Set when the kit screen starts the match: true in friendlies, and in a tournament only from
     * round 3, the knockouts. canEndMatch reads them to decide whether extra time and penalties
     * follow.
     */
    private static boolean extraTimeAllowed = true;
    private static boolean penaltiesAllowed = true;
    public static final int[] basePixels = new int[768];
    public static final byte[] sharedBytes = new byte[693];
    /**
     * cheatStep counts the correct keys of the unlock sequence so far. Once the sequence
     * completes, cheatsEnabled stays set for the rest of the run, and cheatMenuVisible shows the
     * cheat screen instead of the match.
     */
    private static int cheatStep;
    private static boolean cheatsEnabled;
    private static boolean cheatMenuVisible;
    /**
     * Screen that the pause menu's continue entry returns to: 4 for the match, or 2 when the pause
     * interrupted a replay, in which case menu 50 is reopened.
     */
    static int resumeScreen = 4;
    /**
     * Set by hideNotify when it paused the clip; the next paint plays the clip again.
     */
    static boolean resumeSound;

    /**
     * Projects world x, y and height z into pixel coordinates of the field, stored in
     * screenX/screenY, using fixed-point factors over 256 applied twice. World (0, 0, 0) lands on
     * (1159, 392). World x 25600 gives 25600 × 325 >> 8 = 32500, then >> 8 = 126, so screenX is
     * 1285, and screenY is 392 + (-10800 >> 8) = 349. Raising z moves the point up by z >> 8
     * pixels.
     */
    public static final void worldToScreen(int x, int y, int z) {
    	screenX = 1159 + ((y * 310 >> 8) + (x * 325 >> 8) >> 8);
    	screenY = 392 + ((y * 103 >> 8) + (x * -108 >> 8) - z >> 8);
    }

    /**
     * Inverts worldToScreen for z = 0 by Cramer's rule; 66955 is the determinant 325 × 103 + 310 ×
     * 108 of the projection factors. The results land in screenX (world x) and screenY (world y)
     * in units of 256 world units: pixel (1285, 349) gives (100, -1), close to world (25600, 0).
     */
    public static final void screenToWorld(int x, int y) {
    	screenX = ((y - 392) * 310 - (x - 1159) * 103 << 8) / -66955;
    	screenY = ((x - 1159) * -108 - (y - 392) * 325 << 8) / -66955;
    }

    /**
     * Frame loop for the whole program: it paints synchronously, forces garbage collection every
     * 16th frame, and then yields until 80 ms after the frame began.
     */
    public final void run() {
    	while (!quitting) {
    		// The deadline is taken before painting, so a slow paint shortens the wait instead of
    		// lengthening the frame.
    		long time = System.currentTimeMillis() + 80L;
    		repaint();
    		serviceRepaints();
    		if ((frameCounter & 15L) == 0L) {
    			System.gc();
    		}
    		while (System.currentTimeMillis() < time) {
    			Thread.yield();
    		}
    		frameCounter++;
    	}
    	// Reached once quitting is set by stopMusic; the MIDlet is destroyed from this thread.
    	RealFootball.instance.destroyApp(true);
    	RealFootball.instance = null;
    }

    /**
     * Also ends the game loop: setting quitting makes run() exit and destroy the MIDlet.
     * Exceptions from stopping the clip are ignored so the shutdown still happens.
     */
    private static void stopMusic() {
    	try {
    		if (currentClip != null) {
    			currentClip.stop();
    		}
    	} catch (Exception e) {
    	}
    	quitting = true;
    }

    /**
     * Switches the top-level state. Any setup the new state needs happens in paint's handler when
     * stateTicks reaches the step that handler expects.
     */
    public static final void setScreen(int id) {
    	screenState = id;
    	stateTicks = 0;
    }

    /**
     * Runs one frame. Key edges come first, so every handler in this frame sees the same pressed
     * and released sets; then the handler for screenState runs; then stateTicks++ and the delayed
     * key releases.
     */
    protected final void paint(Graphics g) {
    	graphics = g;
    	updateKeyState();
    	// Resumes a clip paused by hideNotify on the first frame after the canvas is shown again.
    	if (resumeSound && currentClip != null) {
    		currentClip.play(1, 5);
    		resumeSound = false;
    	}
    	
    	switch (screenState) {
    		case 1:
    			// stateTicks is 0 only on the very first paint. That frame loads the logo and
    			// title images and shows the logo at once.
    			if (stateTicks == 0) {
    				try {
    					logoImage = Image.createImage("/logo.png");
    					g.setColor(0);
    					g.fillRect(0, 0, 176, 220);
    					g.drawImage(logoImage, 88, 80, 17);
    					splashImage = Image.createImage("/splash_en.png");
    					System.gc();
    				} catch (Exception e) {
    				}
    			} else {
    				g.setColor(0);
    				g.fillRect(0, 0, 176, 220);
    				g.drawImage(logoImage, 88, 80, 17);
    				// The 29-step bar continues in drawLoadingProgress, which adds 7 during the
    				// first menu load so the two loads fill one bar.
    				drawMeterBar(48, 138, 80, stateTicks, 29);
    				loadStartup();
    				if (texts != null) {
    					g.drawString(texts[98], 88, 200, 17);
    				}
    			}
    			break;
    		case 2:
    			updateMenu();
    			break;
    		case 3:
    			startMatch();
    			setScreen(4);
    			break;
    		case 4:
    			if (cheatsEnabled) {
    				updateCheatMenu();
    				if (cheatMenuVisible) {
    					break;
    				}
    			}
    			// The key of mask 8192 (key code -7) opens the pause menu instead of running this
    			// frame; hideNotify does the same when the canvas is hidden.
    			if (isKeyHeld(8192)) {
    				setScreen(2);
    				setMenuState(217);
    				pausedMatch = true;
    			} else {
    				// Frame order matters: the clock and actors update first, then the camera
    				// moves, cameraStep paints the pitch over the whole screen, the actors go on
    				// top, then the HUD and markers, and the aim bar comes last.
    				updateClock();
    				updateActors();
    				updateCamera(false);
    				cameraStep(cameraX, cameraY);
    				// isDrawing is on only around this drawActors call, so the redraws done under
    				// the pause menus do not advance animations.
    				isDrawing = true;
    				drawActors();
    				isDrawing = false;
    				drawHud();
    				if (Battle.state == 0 || Battle.state == 1 || Battle.state == 2 || Battle.phase > 3 || Battle.timer >= 10010) {
    					Actor.playerMarker.drawAttachedTo(g, cameraX, cameraY, Unit.selectedUnit);
    					Actor.targetMarker.drawAttachedTo(g, cameraX, cameraY, Battle.passTarget);
    				}
    				drawAimBar();
    			}
    			break;
    		case 5:
    			if (introActive) {
    				g.setColor(0);
    				g.fillRect(0, 0, 176, 220);
    				g.drawImage(logoImage, 88, 80, 17);
    			}
    			// Each frame in screen 5 draws the bar first, then runs the loading step for the
    			// current stateTicks.
    			drawLoadingProgress();
    			loadMenu();
    			break;
    		case 6:
    			drawMatchLoading();
    			loadMatch();
    			break;
    		case 7:
    		default:
    			break;
    		case 8:
    			try {
    				// The title sound starts once, on the first frame after the sound prompt
    				// called setScreen(8).
    				if (stateTicks == 1) {
    					playSound(8);
    				}
    				g.drawImage(splashImage, 0, 0, 0);
    			} catch (Exception e) {
    			}
    			// The prompt blinks: shown for 5 frames, hidden for 5.
    			if (stateTicks % 10 < 5) {
    				drawText(g, texts[76], 88, 196, 2, 17, 0);
    			}
    			if (isKeyHeld(256)) {
    				splashImage = null;
    				logoImage = null;
    				System.gc();
    				Thread.yield();
    				try {
    					// The try wraps the loop, so the loop repeats only while createImage
    					// returns null without throwing. An exception leaves mainBar unset and
    					// moves on.
    					while (mainBar == null) {
    						mainBar = Image.createImage("/menu_mainmenu_bar.png");
    					}
    				} catch (Exception e) {
    				}
    				setScreen(2);
    				setMenuState(201);
    			}
    			break;
    		case 9:
    			g.setClip(0, 0, 176, 220);
    			g.setColor(0);
    			g.fillRect(0, 0, 176, 220);
    			g.setClip(0, 0, 176, 220);
    			g.setColor(8355711);
    			g.fillRect(10, 90, 156, 67);
    			drawFrame(8, 88, 160, 70);
    			drawText(g, texts[75], 88, 100, 2, 17, 0);
    			// Two options, texts[11] and texts[12], 13 px apart. Selection 0 turns sound on
    			// and 1 turns it off, matching soundSetting.
    			for (int n = 0; n < 2; n++) {
    				if (n == selection) {
    					g.setClip(0, 0, 176, 220);
    					g.setColor(15634176);
    					g.fillRect(10, 132 + 13 * n, 156, 12);
    				}
    				g.setClip(0, 0, 176, 220);
    				g.setColor(0);
    				g.fillRect(48, 132 + 13 * n + 1, 80, 10);
    				drawText(g, texts[11 + n], 88, 132 + 13 * n + 3, 2, 17, 0);
    			}
    			g.setClip(0, 0, 176, 220);
    			g.setColor(0);
    			for (int n = 0; n < 3; n++) {
    				g.drawLine(10, 132 + (13) * n - 1, 166, 132 + (13) * n - 1);
    			}
    			drawText(g, texts[8], 171, 212, 2, 24, 0);
    			// Mask 17 is the up bit 1 together with the down bit 16, so either key flips
    			// between the two entries.
    			if (isKeyHeld(17)) {
    				selection = 1 - selection;
    			}
    			// 8448 is 256 | 8192, so either confirm key stores the choice and opens the title
    			// screen.
    			if (isKeyHeld(8448)) {
    				soundSetting = selection;
    				setScreen(8);
    			}
    	}
    	
    	stateTicks++;
    	clearKeyEvents();
    }

    /**
     * Startup loading, one step on each odd tick: formations, then /o.bin, then the sounds, then
     * the menu load in screen 5. Even ticks collect garbage and sleep 100 ms, which keeps each
     * paint short so the bar keeps moving. A failing step is printed and not repeated.
     */
    private static void loadStartup() {
    	try {
    		switch (stateTicks) {
    			case 1:
    				introActive = true;
    				loadFormations();
    				break;
    			case 3:
    				loadData();
    				break;
    			case 5:
    				loadSounds();
    				break;
    			case 7:
    				setScreen(5);
    				break;
    			default:
    				System.gc();
    				Thread.sleep(100L);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Menu loading in steps, in the same pattern as loadStartup, ending at tick 23. On an
     * exception stateTicks is decremented, so paint's increment brings the same step back next
     * frame, and the error text is shown meanwhile.
     */
    private static void loadMenu() {
    	try {
    		switch (stateTicks) {
    			case 1:
    				releaseImages();
    				break;
    			case 3:
    				menuBackground = Image.createImage("/menu_bg.png");
    				break;
    			case 5:
    				loadDatabase();
    				cupImage = Image.createImage("/menu_cup.png");
    				break;
    			case 7:
    				mainBar = Image.createImage("/menu_mainmenu_bar.png");
    				flagImage = Image.createImage("/menu_flag.png");
    				break;
    			case 9:
    				// Both buffers must exist before any .gli decode in this state, because in
    				// screen 5 loadGliImage reuses these [2][256] palettes rather than allocating
    				// them.
    				pixelBuffer = new int[8092];
    				pixelRows = new int[2][256];
    				
    				// fontImages are dropped by releaseImages only when imagesLoaded is set, so
    				// these null checks skip decoding on later menu loads.
    				if (fontImages[0] == null) {
    					fontImages[0] = loadGliImage("/menu_font_huge.gli", 0);
    				}
    				if (fontImages[1] == null) {
    					fontImages[1] = loadGliImage("/menu_font_huge.gli", 1);
    				}
    				if (fontImages[2] == null) {
    					fontImages[2] = Image.createImage("/menu_font_medium.png");
    				}
    				break;
    			case 10:
    				if (fontImagesAlt[0] == null) {
    					fontImagesAlt[0] = loadGliImage("/menu_font_huge_aou.gli", 0);
    				}
    				if (fontImagesAlt[1] == null) {
    					fontImagesAlt[1] = loadGliImage("/menu_font_huge_aou.gli", 1);
    				}
    				break;
    			case 11:
    				if (fontImages[4] == null) {
    					fontImages[4] = loadGliImage("/menu_font_mini.gli", 0);
    				}
    				if (fontImages[5] == null) {
    					fontImages[5] = loadGliImage("/menu_font_mini.gli", 1);
    				}
    				break;
    			case 12:
    				if (fontImagesAlt[4] == null) {
    					fontImagesAlt[4] = loadGliImage("/menu_font_mini_aou.gli", 0);
    				}
    				if (fontImagesAlt[5] == null) {
    					fontImagesAlt[5] = loadGliImage("/menu_font_mini_aou.gli", 1);
    				}
    				break;
    			case 13:
    				interfaceImage = Image.createImage("/menu_interface.png");
    				break;
    			case 17:
    				if (netImage == null) {
    					netImage = loadGliImage("/menu_net.gli", 0);
    				}
    				digitImage = Image.createImage("/menu_number_big.png");
    				break;
    			case 19:
    				scoreBackground = loadGliImage("/menu_score.gli", 0);
    				// The last .gli of this load is done, so the palettes are freed.
    				pixelRows = (int[][]) null;
    				break;
    			case 21:
    				// Fresh offscreen images for the scoreboard and the stamina label; the score
    				// image starts black.
    				staminaImage = Image.createImage(63, 6);
    				staminaGraphics = staminaImage.getGraphics();
    				scoreImage = Image.createImage(61, 10);
    				scoreGraphics = scoreImage.getGraphics();
    				scoreGraphics.setClip(0, 0, 61, 10);
    				scoreGraphics.setColor(0);
    				scoreGraphics.fillRect(0, 0, 61, 10);
    				pixelBuffer = null;
    				break;
    			case 23:
    				// On the first load the sound prompt opens instead of a menu, and gamesPlayed
    				// is restored from the Options record.
    				if (introActive) {
    					setScreen(9);
    					introActive = false;
    					saveOptions(false);
    					logoImage = null;
    					System.gc();
    				} else {
    					setScreen(2);
    					// Any later load opens menuTarget, for example 210 after a match or 201
    					// after leaving one.
    					setMenuState(menuTarget);
    				}
    				break;
    			default:
    				System.gc();
    				Thread.sleep(100L);
    		}
    	} catch (Exception e) {
    		stateTicks--;
    		e.printStackTrace();
    		graphics.setColor(0);
    		graphics.fillRect(0, 0, 176, 220);
    		graphics.setColor(16777215);
    		graphics.drawString(e.toString(), 0, 0, 0);
    	}
    }
  
    /**
     * Match loading in the same stepped pattern, ending at tick 27 in screen 3, which runs
     * startMatch once and then goes to screen 4. A failure retries its step, as in loadMenu.
     */
    private static void loadMatch() {
    	try {
    		switch (stateTicks) {
    			case 1:
    				releaseImages();
    				break;
    			case 3:
    				// The ring buffer is created before the field sheets, whose widths drawTiles
    				// needs as tiles per row.
    				createTileBuffer();
    				break;
    			case 7:
    				fieldOverlay = Image.createImage("/field_2005_2.png");
    				break;
    			case 9:
    				fieldTiles = Image.createImage("/field_2005_1.png");
    				// Sheets are cut into 16-pixel tiles, so a sheet has width >> 4 tiles per row;
    				// a 256-pixel-wide sheet holds 16.
    				fieldTilesPerRow = fieldTiles.getWidth() >> 4;
    				overlayTilesPerRow = fieldOverlay.getWidth() >> 4;
    				break;
    			case 11:
    				flagImage = Image.createImage("/menu_flag.png");
    				break;
    			case 13:
    				interfaceImage = Image.createImage("/menu_interface.png");
    				break;
    			case 15:
    				vsGoalImage = Image.createImage("/match_vsgoal.png");
    				break;
    			case 17:
    				// 2400 ints are enough for the referee image decoded next. Outside screen 5,
    				// loadGliImage allocates its own palettes.
    				pixelBuffer = new int[2400];
    				break;
    			case 19:
    				refereeImage = loadGliImage("/match_referee.gli", 0);
    				break;
    			case 21:
    				digitImage = Image.createImage("/menu_number_big.png");
    				break;
    			case 23:
    				scoreBackground = loadGliImage("/menu_score.gli", 0);
    				break;
    			case 25:
    				staminaImage = Image.createImage(63, 6);
    				staminaGraphics = staminaImage.getGraphics();
    				scoreImage = Image.createImage(61, 10);
    				scoreGraphics = scoreImage.getGraphics();
    				scoreGraphics.setClip(0, 0, 61, 10);
    				scoreGraphics.setColor(0);
    				scoreGraphics.fillRect(0, 0, 61, 10);
    				pixelBuffer = null;
    				break;
    			case 27:
    				setScreen(3);
    				break;
    			default:
    				System.gc();
    				Thread.sleep(100L);
    		}
    	} catch (Exception e) {
    		stateTicks--;
    		e.printStackTrace();
    		graphics.setColor(0);
    		graphics.fillRect(0, 0, 176, 220);
    		graphics.setColor(16777215);
    		graphics.drawString(e.toString(), 0, 0, 0);
    	}
    }
  
    /**
     * Drops the references to the menu and match images and to the database before a new set
     * loads, then collects garbage and sleeps 150 ms. fontImages are dropped only when
     * imagesLoaded is set; fontImagesAlt, netImage, the sounds and the texts stay.
     */
    static final void releaseImages() {
    	if (imagesLoaded) {
    		for (int n = 0; n < 6; n++) {
    			fontImages[n] = null;
    		}
    		imagesLoaded = false;
    	}
    	menuBackground = null;
    	interfaceImage = null;
    	scoreBackground = null;
    	mainBar = null;
    	digitImage = null;
    	vsGoalImage = null;
    	refereeImage = null;
    	flagImage = null;
    	scoreImage = null;
    	staminaImage = null;
    	pixelBuffer = null;
    	cupImage = null;
    	tileBuffer = null;
    	tileBufferGraphics = null;
    	fieldOverlay = null;
    	fieldTiles = null;
    	database = null;
    	System.gc();
    	try {
    		Thread.sleep(150L);
    	} catch (Exception exception) {
    	}
    }
  
    /**
     * Decodes a .gli resource: a header with width, height and a bit count b, palettes of 32-bit
     * ARGB colours, then run-length bytes. The low b bits of a byte (mask 255 >> (8 - b)) pick a
     * colour of palette id, and the high bits give the run length minus 1; with b = 4, byte 0x35
     * paints 4 pixels of colour 5. The same file therefore yields a differently coloured image for
     * each palette.
     */
    public static final Image loadGliImage(String name, int id) throws Exception {
    	int index = id;
    	DataInputStream in = new DataInputStream(name.getClass().getResourceAsStream(name));
    	in.skipBytes(4);
    	int width = in.readUnsignedShort();
    	int height = in.readUnsignedShort();
    	in.skipBytes(1);
    	int inversePaletteSize = in.readUnsignedByte();
    	int paletteSize = 255 >> 8 - inversePaletteSize;
    	in.readInt();
    	int paletteChunkCount = in.readUnsignedByte();
    	int colorsPerChunk = in.readUnsignedByte();
    	
    	if (screenState != 5) {
    		pixelRows = new int[paletteChunkCount][];
    	}
    	
    	for (int chunk = 0; chunk < paletteChunkCount; chunk++) {
    		if (screenState != 5) {
    			pixelRows[chunk] = new int[colorsPerChunk];
    		}
    		
    		for (int color = 0; color < colorsPerChunk; color++) {
    			int rgb;
    			
    			// A colour with alpha 0 becomes 0, so every fully transparent entry is the same
    			// value.
    			if (((rgb = in.readInt()) & -16777216) == 0) {
    				rgb = 0;
    			}
    			
    			pixelRows[chunk][color] = rgb;
    		}
    	}
    	
    	// run-length encoded palette indices
    	int pixel = 0;
    	int totalPixels = width * height;
    	while (pixel < totalPixels) {
    		int packed;
    		int run = ((packed = in.readUnsignedByte() & 255) >> inversePaletteSize) + 1;
    		int color = pixelRows[index][packed & paletteSize];
    		int end = pixel + run;
    		
    		while (pixel < end) {
    			pixelBuffer[pixel++] = color;
    		}
    	}
    	in.close();
    	if (screenState != 5) {
    		pixelRows = (int[][]) null;
    	}
    	// createRGBImage with alpha processing reads its pixels from pixelBuffer, which the caller
    	// must have sized beforehand.
    	return Image.createRGBImage(pixelBuffer, width, height, true);
    }
  
    /**
     * Reads /o.bin. A leading table of count × 4 bytes is skipped; then strings, map, actors and
     * sprites follow in that order and must be read in it. Any exception stops the rest silently,
     * leaving the later parts unloaded.
     */
    private static void loadData() {
    	try {
    		DataInputStream in = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
    		int data_size = in.readUnsignedShort();
    		data_size <<= 2;
    		in.skipBytes(data_size);
    		readStrings(in);
    		readMap(in);
    		readActors(in);
    		readSprites(in);
    		in.close();
    	} catch (Exception exception) {
    	}
    }
  
    /**
     * Reads a count, skips an offset table of count ints, then reads count strings in DataInput's
     * modified UTF-8.
     */
    private static void readStrings(DataInputStream in) throws Exception {
    	int count = in.readUnsignedShort();
    	in.skipBytes(count << 2);
    	texts = new String[count];
    	for (int n = 0; n < count; n++) {
    		texts[n] = in.readUTF();
    	}
    }
  
    /**
     * The first entry of the offset table, minus the 12 bytes of the six shorts read after the
     * table, gives the size of the tile data. The camera limits assume 16-pixel tiles.
     */
    private static void readMap(DataInputStream in) throws Exception {
    	int offset_size = in.readUnsignedShort();
    	byte[] offsets = new byte[offset_size <<= 2];
    	in.readFully(offsets);
    	in.readUnsignedShort();
    	in.readUnsignedShort();
    	mapWidth = in.readUnsignedShort();
    	mapHeight = in.readUnsignedShort();
    	tileWidth = in.readUnsignedShort();
    	tileHeight = in.readUnsignedShort();
    	int data_size = readInt(offsets, 0) - 12;
    	mapTiles = new byte[data_size];
    	in.readFully(mapTiles);
    	maxCameraX = (mapWidth << 4) - 176 - 1;
    	maxCameraY = (mapHeight << 4) - 220 - 1;
    }
  
    private static void readActors(DataInputStream in) throws Exception {
    	int offset_size = in.readUnsignedShort();
    	in.skipBytes(offset_size <<= 2);
    	Actor.load(in);
    }
  
    /**
     * Each sprite is preceded by 2 bytes that are skipped. After loading, each actor gets the
     * sprite whose index is its type, so actors must be read first.
     */
    private static void readSprites(DataInputStream in) throws Exception {
    	int count = in.readUnsignedShort();
    	Sprite.all = new Sprite[count];
    	for (int n = 0; n < count; n++) {
    		in.skipBytes(2);
    		Sprite.all[n] = new Sprite();
    		Sprite.all[n].sheet = n;
    		Sprite.all[n].read(in);
    	}
    	for (int n = 0; n < Actor.objectCount; n++) {
    		Actor.objects[n].animation = Sprite.all[Actor.objects[n].type];
    	}
    }
  
    /**
     * Returns 0..count-1 in a random order by swapping each position with a random one, possibly
     * itself; swaps keep every value exactly once. With count 32 the result fills shuffledOrder
     * for 8 groups.
     */
    static final byte[] shuffle(int count) {
    	byte[] a = new byte[count];
    	for (int n = 0; n < count; n++) {
    		a[n] = (byte) n;
    	}
    	for (int n = 0; n < count; n++) {
    		int other = randomRange(0, count - 1);
    		byte c = a[n];
    		a[n] = a[other];
    		a[other] = c;
    	}
    	return a;
    }
  
    /**
     * Change the current menu state and reset menu cursors/timers.
     *
     * @param menu the target menu state id to activate
     */
    public static final void setMenuState(int menu) {
    	currentMenu = menu;
    	animTicks = 0;
    	selection = 0;
    	infoScrollY = 130;
    	scrollX = 176;
      
    	// Team picker: for competition 1 the cursor starts on team 32. Coming back with pickStage
    	// > 0 keeps the away team under the cursor; otherwise the home team restarts at the cursor
    	// and awayTeam is reset.
    	if (menu == 206) {
    		selection = 0;
    		if (competition == 1) {
    			selection = 32;
    		}
    		if (pickStage > 0) {
    			selection = awayTeam;
    		} else {
    			homeTeam = selection;
    			awayTeam = 0;
    		}
    	} else if (menu == 208) {
    		// Kit screen: both teams load their first kits. If their main colours match, the away
    		// side switches to its second kit and kitChoice becomes 1, meaning home kit 0 and away
    		// kit 1.
    		loadTeam(0, homeTeam, 0);
    		loadTeam(1, awayTeam, 0);
    		homeKit = 0;
    		awayKit = 0;
    		kitChoice = 0;
    		if (kitColors[0] == kitColors[1]) {
    			loadTeam(1, awayTeam, 1);
    			awayKit = 1;
    			kitChoice = 1;
    		}
    	} else if (menu == 216) {
    		// The confirm dialog starts on its second entry, the one that cancels, so pressing
    		// confirm at once changes nothing.
    		selection = 1;
    	} else if (menu == 211) {
    		selection = playerIndex;
    	} else if (menu == 201) {
    		selection = menuCursor;
    	} 
    }
  
    /**
     * Wraps number into 0..wrap-1 for any number from -wrap upward: (-1 + 5) % 5 = 4 and (5 + 5) %
     * 5 = 0.
     */
    private static int wrapIndex(int number, int wrap) {
    	return (number + wrap) % wrap;
    }
  
    /**
     * Mask 16 moves to the next row and mask 1 to the previous one, wrapping around num rows.
     */
    static final void moveSelection(int num) {
    	if (isKeyHeld(16)) {
    		selection = wrapIndex(++selection, num);
    	} else if (isKeyHeld(1)) {
    		selection = wrapIndex(--selection, num);
    	} 
    }
  
    /**
     * Runs the menu in currentMenu for one frame. Each case draws its screen and reacts to this
     * frame's key presses, and a case may call setMenuState so a new menu runs from the next
     * frame. The clip is reset and animTicks advanced afterwards.
     */
    private void updateMenu() {
    	switch (currentMenu) {
    		case 50:
    			// Menu 50 plays the replay over the frozen match. replayFrame draws one recorded
    			// frame and returns true when none is left; that, or either confirm key, goes back
    			// to the match.
    			if (replayFrame() || isKeyHeld(256) || isKeyHeld(8192)) {
    				// The live camera position differs from the replayed one, so the whole tile
    				// buffer is repainted.
    				redrawAllTiles = true;
    				Battle.replaying = true;
    				setScreen(4);
    			} else {
    				graphics.setClip(0, 0, 176, 220);
    				graphics.setColor(0);
    				graphics.fillRect(0, 0, 176, 27);
    				graphics.setColor(0);
    				graphics.fillRect(0, 208, 176, 12);
    				if (animTicks % 10 < 5) {
    					drawText(graphics, "R", 5, 8, 0, 20, 0);
    				}
    				drawText(graphics, texts[68], 166, 211, 2, 24, 0);
    			}
    			break;
    		case 51:
    			redrawAllTiles = true;
    			// Menu 51 starts playback at the oldest frame still in the ring buffer.
    			replayPos = replayStart;
    			setMenuState(50);
    			break;
    		case 7:
    		default:
    			break;
    		case 201: {
    			if (animTicks == 1 && playIntro) {
    				playSound(8);
    				playIntro = false;
    			}
    			// Main menu. mainBar stacks the highlighted row (image rows 0 to 23), the normal
    			// row (24 to 39) and a separator (row 41); each entry clips the part it needs and
    			// shifts the image so that part lands at y.
    			drawScreenFrame(texts[0], true, false, false, true);
    			int y = 42;
    			graphics.setClip(0, 42, 176, 1);
    			graphics.drawImage(mainBar, 0, 1, 0);
    			y++;
    			for (int id = 0; id < 6; id++) {
    				if (selection == id) {
    					graphics.setClip(0, y, 176, 24);
    					graphics.drawImage(mainBar, 0, y, 0);
    					drawText(graphics, texts[13 + id], 15, y + 9, 2, 20, 0);
    					y += 24;
    				} else {
    					graphics.setClip(0, y, 176, 16);
    					graphics.drawImage(mainBar, 0, y - 24, 0);
    					drawText(graphics, texts[13 + id], 15, y + 5, 2, 20, 0);
    					y += 16;
    				} 
    				graphics.setClip(0, y, 176, 1);
    				graphics.drawImage(mainBar, 0, y - 24 - 16 - 1, 0);
    				y++;
    			} 
    			// Six entries; updateCheatCode watches the same keys for the unlock sequence.
    			moveSelection(6);
    			if (isKeyHeld(256) || isKeyHeld(8192)) {
    				matchStarted = false;
    				menuCursor = selection;
    				switch (selection) {
    					// Quick match: two random teams from 0 to 31, with away bumped by one when
    					// they are equal (home 31 and away 31 give away 0), then straight to the
    					// kit screen. matchStarted sends the kit screen's back key to the main
    					// menu.
    					case 0:
    						tournamentMode = 0;
    						homeTeam = randomRange(0, 31);
    						awayTeam = randomRange(0, 31);
    						if (awayTeam == homeTeam) {
    							awayTeam = (homeTeam + 1) % 32;
    						}
    						setMenuState(208);
    						matchStarted = true;
    						break;
    					// Friendly: the settings menu (202) first, then the team picker, with
    					// homeTeam 0 and awayTeam 1 as defaults.
    					case 1:
    						tournamentMode = 0;
    						competition = 0;
    						firstTeam = 0;
    						homeTeam = 0;
    						awayTeam = 1;
    						setMenuState(202);
    						break;
    					case 2:
    						// Tournament: progress flags restart, then menu 218 asks for the
    						// competition.
    						tournamentMode = 1;
    						round = 0;
    						eliminated = false;
    						setMenuState(218);
    						break;
    					case 3:
    						setMenuState(204);
    						break;
    					case 4:
    						setMenuState(205);
    						break;
    					case 5:
    						menuKind = 1;
    						setMenuState(216);
    				} 
    			} 
    			updateCheatCode();
    			break;
    		}
    		case 202: {
    			drawScreenFrame(texts[1], true, true, true, true);
    			// Duration options 0..4 map to 3, 5, 7, 10 and 20 minutes: 3 + 2n below 3, else
    			// (n - 2) * 10.
    			int n = (durationOption < 3) ? 3 + (durationOption << 1) : ((durationOption - 2) * 10);
    			matchMinutes = n;
    			drawPanel(11, 74, 160, 2, 80, 47);
    			for (int k = 0; k < 2; k++) {
    				drawText(graphics, texts[21 + k], 22, listTop + k * 12 + 2, 2, 20, (selection == k) ? 1 : 0);
    				if (k == selection) {
    					drawArrowPair(114, listTop + k * 12, 27);
    				}
    			}
    			drawText(graphics, "" + matchMinutes, 114, listTop + 3, 2, 17, (selection == 0) ? 1 : 0);
    			drawText(graphics, texts[25 + difficulty], 114, listTop + 12 + 3, 2, 17, (selection == 1) ? 1 : 0);
    			moveSelection(2);
    			// Left (mask 64) lowers and right (mask 4) raises the value of the selected row,
    			// wrapping around.
    			if (isKeyHeld(64) || isKeyHeld(4)) {
    				switch (selection) {
    					case 0:
    						durationOption = wrapIndex(durationOption + ((isKeyHeld(64)) ? -1 : 1), 5);
    						break;
    					case 1:
    						difficulty = wrapIndex(difficulty + ((isKeyHeld(64)) ? -1 : 1), 3);
    						break;
    				} 
    			} else if (isKeyHeld(256) || isKeyHeld(8192)) {
    				// Confirming fixes the real length, so 5 minutes give 300000 ms. The
    				// competition's first team is loaded as side 0 so the picker can show its name
    				// and ratings.
    				matchLengthMillis = matchMinutes * 60 * 1000;
    				pickStage = 0;
    				selection = 0;
    				setMenuState(206);
    				loadTeam(0, firstTeam, 0);
    			} else if (isKeyHeld(4096)) {
    				setMenuState(201);
    			} 
    			break;
    		}
    		case 203: {
    			// Tournament hub: row 0 starts a new tournament, and row 1 continues the one
    			// restored from the record store in menu 218.
    			drawScreenFrame(texts[15], true, true, true, true);
    			drawPanel(30, 67, 117, 2, 30, 57);
    			drawBand(115, 45);
    			if (selection == 0) {
    				drawText(graphics, texts[78 + ((tournamentMode - 1) << 1)], 88, 127, 2, 17, 0);
    			} else if (round == 0) {
    				drawText(graphics, texts[79 + ((tournamentMode - 1) << 1)], 88, 135, 2, 17, 0);
    			} else {
    				drawBar(graphics, homeTeam, 40, 120);
    				drawText(graphics, teamNames[0], 60, 124, 2, 20, 0);
    				// The last round number is 5 + groupCount / 4: 7 with 8 groups and 6 with 4,
    				// the same values that mean the cup is won.
    				drawText(graphics, texts[81] + "   " + round + " of " + (5 + (groupCount >> 2)), 40, 148, 2, 20, 0);
    			} 
    			for (int k = 0; k < 2; k++) {
    				drawText(graphics, texts[43 + k], 88, listTop + k * 12 + 3, 2, 17, (k == selection) ? 1 : 0);
    			}
    			moveSelection(2);
    			if (isKeyHeld(256) || isKeyHeld(8192)) {
    				if (selection == 0) {
    					round = 0;
    					eliminated = false;
    					setMenuState(202);
    				} else if (round != 0) {
    					// Continuing: a finished or lost tournament shows the cup screen, the
    					// group stage shows the table, and the knockouts show the bracket.
    					if (eliminated || round == (groupCount == 4 ? 6 : 7)) {
    						setMenuState(207);
    					} else if (round < 4) {
    						setMenuState(211);
    					} else {
    						setMenuState(212);
    					} 
    				} 
    			} else if (isKeyHeld(4096)) {
    				setMenuState(218);
    			} 
    			break;
    		}
    		case 204: {
    			// Options. When opened from the pause menu, the frozen match stays visible and no
    			// row is highlighted.
    			drawScreenFrame(texts[16], !pausedMatch, true, true, false);
    			drawPanel(11, 74, 160, 2, 80, 47);
    			for (int k = 0; k < 2; k++) {
    				drawText(graphics, texts[19 + k], 31, listTop + k * 12 + 3, 2, 20, (!pausedMatch && selection == k) ? 1 : 0);
    			}
    			if (selection == 0) {
    				drawArrowPair(114, listTop, 27);
    			}
    			drawText(graphics, texts[11 + soundSetting], 114, listTop + 3, 2, 17, (!pausedMatch && selection == 0) ? 1 : 0);
    			moveSelection(2);
    			if (isKeyHeld(64) || isKeyHeld(4)) {
    				if (selection == 0) {
    					soundSetting = 1 - soundSetting;
    				}
    			} else if (isKeyHeld(256) || isKeyHeld(8192)) {
    				switch (selection) {
    					case 1:
    						setMenuState(215);
    						break;
    				} 
    			} else if (isKeyHeld(4096)) {
    				if (pausedMatch) {
    					setMenuState(217);
    				} else {
    					setMenuState(201);
    				} 
    				// Leaving with sound turned off stops any clip already playing.
    				if (soundSetting == 1 && currentClip != null) {
    					currentClip.stop();
    				}
    			} 
    			break;
    		}
    		case 205:
    			drawScreenFrame(texts[17], true, true, true, false);
    			drawInfoBox(97, 17);
    			if (isKeyHeld(256) || isKeyHeld(4096)) {
    				setMenuState(201);
    			}
    			break;
    		case 206: {
    			// Team picker. Flags sit 8 per row, 17 px apart horizontally and 15 px vertically;
    			// teams 0 to 31 form the first page and 32 to 47 the second. Team 13 on the first
    			// page is column 5, row 1, drawn at (107, 65).
    			drawScreenFrame(texts[2], true, true, true, true);
    			graphics.setClip(0, 0, 176, 220);
    			graphics.setColor(0);
    			graphics.fillRect(0, 132, 176, 56);
    			graphics.setColor(16777215);
    			graphics.drawLine(0, 132, 176, 132);
    			drawBar(graphics, homeTeam, 12, 130);
    			drawText(graphics, teamNames[0], 30, 135, 2, 20, 0);
    			if (tournamentMode == 0) {
    				// In a friendly the away slot shows flag -1 until the away team is picked.
    				drawBar(graphics, -1, 100, 130);
    			}
    			for (int k = 0; k < 2; k++) {
    				drawRatingBar((teamRatings[0][k] + 1), 4, 12, 146 + k * 11);
    				drawText(graphics, texts[34 + k], 57, 146 + k * 11, 2, 20, 0);
    				drawText(graphics, texts[34 + k], 145, 146 + k * 11, 2, 20, 0);
    				drawText(graphics, texts[67], 57, 168, 2, 24, 0);
    				drawText(graphics, texts[67], 142, 168, 2, 24, 0);
    				drawText(graphics, sideLabels[0], 54, 179, 2, 24, 0);
    				if (pickStage == 0) {
    					drawRatingBar(0, 4, 100, 146 + k * 11);
    				}
    			} 
    			// Once the home team is chosen, the away team's name, flag and ratings appear.
    			if (pickStage > 0) {
    				drawBar(graphics, awayTeam, 100, 130);
    				drawText(graphics, teamNames[1], 118, 135, 2, 20, 0);
    				for (int k = 0; k < 2; k++) {
    					drawRatingBar((teamRatings[1][k] + 1), 4, 100, 146 + k * 11);
    				}
    				drawText(graphics, sideLabels[1], 142, 179, 2, 24, 0);
    			} 
    			graphics.setClip(0, 0, 176, 220);
    			graphics.setColor(8355711);
    			graphics.fillRect(7, 45, 162, 65);
    			graphics.setColor(0);
    			graphics.fillRect(7, 110, 162, 12);
    			drawFrame(7, 45, 162, 77);
    			if (selection < 32) {
    				drawText(graphics, texts[30], 88, 113, 2, 17, 0);
    			} else {
    				drawText(graphics, texts[31], 88, 113, 2, 17, 0);
    			} 
    			if (tournamentMode == 0) {
    				drawArrowPair(88, 72, 74);
    			}
    			int x1 = 0;
    			int x2 = 32;
    			if (selection >= 32) {
    				x1 = 32;
    				x2 = 48;
    			} 
    			for (int k = x1; k < x2; k++) {
    				drawBar(graphics, k, 22 + ((k - x1) % 8) * 17, 50 + ((k - x1) >> 3) * 15);
    				graphics.setColor(16777215);
    			} 
    			// The fixed home team gets a white frame when it is on the page shown. Pages hold
    			// 32 teams, so homeTeam >> 5 gives its page.
    			if (pickStage > 0 && (homeTeam >> 5) == (selection >> 5)) {
    				graphics.setClip(0, 0, 176, 220);
    				graphics.drawRect(22 + ((homeTeam - x1) % 8) * 17 - 1, 50 + ((homeTeam - x1) >> 3) * 15 - 1, 14, 11);
    			} 
    			// The yellow cursor frame blinks with 5 frames on and 5 off.
    			if (pickStage <= 2 && animTicks % 10 < 5) {
    				graphics.setClip(0, 0, 176, 220);
    				graphics.setColor(16776960);
    				graphics.drawRect(22 + ((selection - x1) % 8) * 17 - 1, 50 + ((selection - x1) >> 3) * 15 - 1, 14, 11);
    			} 
    			if (isKeyHeld(8448)) {
    				// A tournament needs only the player's team, so it goes to the draw screen
    				// 207. A friendly first fixes the home team and starts the away cursor on team
    				// 1 or 0, whichever is not home; it then fixes the away team and opens the kit
    				// screen.
    				if (tournamentMode == 1 && pickStage == 0) {
    					homeTeam = selection;
    					setMenuState(207);
    					break;
    				} else {
    					if (++pickStage == 1) {
    						homeTeam = selection;
    						selection = ((homeTeam == 0) ? 1 : 0);
    						awayTeam = selection;
    						loadTeam(pickStage, selection, 0);
    					} else {
    						awayTeam = selection;
    						setMenuState(208);
    					} 
    				} 
    			} else if (isKeyHeld(4096)) {
    				// Back undoes one pick and reloads the team under the cursor, or returns to
    				// the settings from the first pick.
    				if (pickStage > 0) {
    					pickStage--;
    					selection = (pickStage == 1) ? awayTeam : homeTeam;
    					loadTeam(pickStage, selection, 0);
    				} else {
    					setMenuState(202);
    				} 
    			} 
    			if (pickStage <= 2) {
    				// pickStage 2 drops back to 1 in the same frame, so the back key on the kit
    				// screen reopens the picker on the away pick.
    				if (pickStage > 1) {
    					pickStage--;
    				}
    				// Mask 85 is 1 | 4 | 16 | 64, any of the four directions.
    				if (isKeyHeld(85)) {
    					if (isKeyHeld(4)) {
    						// At the right edge a friendly changes page. x1 is 0 on page one, so
    						// team 7 jumps to 32, and on page two team 39 jumps to 0; x1..x2
    						// widens to 0..48 for the skip below. A tournament stays on its page.
    						if (selection % 8 == 7) {
    							if (tournamentMode == 0) {
    								selection = 32 - x1;
    								x1 = 0;
    								x2 = 48;
    							} else if (selection != x2 - 1) {
    								selection++;
    							} 
    						} else {
    							selection++;
    						} 
    						// The home team cannot be selected again; the cursor skips over it,
    						// wrapping within the page, or within both after a page switch.
    						if (homeTeam == selection) {
    							selection = x1 + (selection + 1) % (x2 - x1);
    						}
    					} else if (isKeyHeld(64)) {
    						// The left edge mirrors this: team 0 goes to 39 and team 32 goes to 7.
    						if (selection % 8 == 0) {
    							if (tournamentMode == 0) {
    								selection = 32 - x1 + 7;
    								x1 = 0;
    								x2 = 48;
    							} else if (selection != x1) {
    								selection--;
    							} 
    						} else {
    							selection--;
    						} 
    						if (homeTeam == selection) {
    							selection = x1 + (selection - 1 + x2 - x1) % (x2 - x1);
    						}
    					} else if (isKeyHeld(1)) {
    						// Up and down move a whole row and stay on the page; a move that would
    						// leave the page does nothing.
    						if (selection >= x1 + 8) {
    							selection -= 8;
    						}
    						if (homeTeam == selection) {
    							selection = x1 + (selection - 8 + x2 - x1) % (x2 - x1);
    						}
    					} else if (isKeyHeld(16)) {
    						if (selection + 8 < x2) {
    							selection += 8;
    						}
    						if (homeTeam == selection) {
    							selection = x1 + (selection + 8) % (x2 - x1);
    						}
    					} 
    					// The team under the cursor loads at once, so its name and ratings follow
    					// the cursor.
    					loadTeam(pickStage, selection, 0);
    					if (pickStage == 0) {
    						homeTeam = selection;
    					} else {
    						awayTeam = selection;
    					} 
    				} 
    			} 
    			break;
    		}
    		case 207: {
    			// Cup screen, used for the draw intro, for elimination and for victory. Sound 10
    			// plays once when the last round has been reached.
    			int matchday = (groupCount == 4 ? 6 : 7);
    			if (animTicks == 1 && round == matchday) {
    				playSound(10);
    			}
    			graphics.setClip(0, 0, 176, 220);
    			graphics.setColor(416044);
    			graphics.fillRect(0, 0, 176, 220);
    			for (int i = 0; i < 220; i += 12) {
    				graphics.drawImage(netImage, 0, i, 0);
    			}
    			drawBand(145, 29);
    			if (round == matchday) {
    				drawCup(60, 35, 0);
    			} else {
    				drawCup(60, 30, 1);
    			} 
    			String text;
    			if (round >= 3) {
    				text = eliminated ? texts[71] : texts[70];
    			} else {
    				text = (competition == 0) ? texts[28] : texts[29];
    			} 
    			// The message scrolls 5 px per frame from the right edge and restarts once it has
    			// left on the left.
    			int billboardW = drawText(graphics, text, scrollX, 153, 0, 20, 0);
    			scrollX -= 5;
    			if (scrollX + billboardW < 0) {
    				scrollX = 176;
    			}
    			drawText(graphics, texts[76], 88, 210, 2, 17, 1);
    			if (isKeyHeld(256) || isKeyHeld(8192)) {
    				// Finished or out goes to the main menu, round 3 to the knockout bracket, and
    				// round 0 to the group draw below.
    				if (eliminated || round == matchday) {
    					setMenuState(201);
    				} else if (round == 3) {
    					setMenuState(212);
    				} else if (round == 0) {
    					// Group draw. Group m takes shuffledOrder entries 4m to 4m+3. For matchday
    					// k, slot n goes through swapOrders[k] to fixture 2k + n / 2, column n %
    					// 2; for k = 1 that gives fixture 2 = slot 0 against slot 2 and fixture 3
    					// = slot 1 against slot 3. The group holding homeTeam becomes playerIndex.
    					shuffledOrder = shuffle(groupCount << 2);
    					for (int k = 0; k < 3; k++) {
    						for (int m = 0; m < groupCount; m++) {
    							for (int n = 0; n < 4; n++) {
    								if (homeTeam == shuffledOrder[(m << 2) + n] + ((competition == 1) ? 32 : 0)) {
    									playerIndex = m;
    								}
    								fixtures[m][k + k + (n >> 1)][n % 2] = (byte) (shuffledOrder[(m << 2) + swapOrders[k][n]] + ((competition == 1) ? 32 : 0));
    							} 
    						} 
    					} 
    					setMenuState(211);
    				} 
    			} 
    			break;
    		}
    		case 208: {
    			// Kit screen. One player figure is drawn twice, with palettes 0 and 1 for the two
    			// sides' kits, and its animation advances once per frame so both figures move in
    			// step.
    			updateCursorState();
    			drawScreenFrame(texts[3], true, true, true, true);
    			drawBand(54, 21);
    			drawBar(graphics, homeTeam, 15, 60);
    			drawText(graphics, teamNames[0], 33, 63, 2, 20, 0);
    			drawBar(graphics, awayTeam, 148, 60);
    			drawText(graphics, teamNames[1], 143, 63, 2, 24, 0);
    			graphics.setClip(0, 0, 176, 220);
    			graphics.setColor(6778997);
    			graphics.fillRect(8, 86, 160, 48);
    			graphics.setColor(0);
    			graphics.fillRect(8, 134, 160, 12);
    			drawFrame(8, 86, 160, 60);
    			int txt_w = drawText(graphics, texts[37 + homeKit], 60, 138, 2, 17, 0);
    			int txt2_w = drawText(graphics, texts[37 + awayKit], 116, 138, 2, 17, 0);
    			int ar_dx = ((frameCounter & 3L) > 1L) ? 0 : 2;
    			drawArrow(graphics, 54 - (txt_w >> 1) - ar_dx, 140, 3);
    			drawArrow(graphics, 120 + (txt2_w >> 1) + ar_dx, 140, 1);
    			graphics.setClip(0, 0, 176, 220);
    			unitCursor.setAnimation(46, false);
    			unitCursor.animation.drawFrame(graphics, 60, 123, unitCursor.flipX, unitCursor.flipY, unitCursor.currentFrame, 0);
    			unitCursor.updateAnimation();
    			unitCursor.setAnimation(46, false);
    			unitCursor.animation.drawFrame(graphics, 116, 123, unitCursor.flipX, unitCursor.flipY, unitCursor.currentFrame, 1);
    			// Left and right cycle kitChoice through the four kit pairs and reload both teams'
    			// colours.
    			if (isKeyHeld(64) || isKeyHeld(4)) {
    				if (isKeyHeld(64)) {
    					kitChoice = wrapIndex(--kitChoice, 4);
    				} else if (isKeyHeld(4)) {
    					kitChoice = wrapIndex(++kitChoice, 4);
    				} 
    				homeKit = kitChoice >> 1;
    				awayKit = kitChoice % 2;
    				loadTeam(0, homeTeam, homeKit);
    				loadTeam(1, awayTeam, awayKit);
    			} else if (isKeyHeld(256) || isKeyHeld(8192)) {
    				unitCursor = null;
    				if (currentClip != null) {
    					currentClip.stop();
    				}
    				setScreen(6);
    				extraTimeAllowed = penaltiesAllowed = (tournamentMode == 1) ? (round >= 3) : true;
    				gamesPlayed++;
    				saveOptions(true);
    			} else if (isKeyHeld(4096)) {
    				if (tournamentMode == 1) {
    					setMenuState(201);
    					break;
    				} else if (matchStarted) {
    					setMenuState(201);
    				} else {
    					setMenuState(206);
    				} 
    			} 
    			break;
    		}
    		case 210: {
    			// Result screen showing the score and the first six match stats per side.
    			drawScreenFrame(texts[4], true, true, false, true);
    			drawBand(53, 30);
    			if (tournamentMode == 0) {
    				drawBar(graphics, homeTeam, 5, 60);
    				drawBar(graphics, awayTeam, 158, 60);
    			} else {
    				drawBar(graphics, homeTeam, 5, 60);
    				drawBar(graphics, awayTeam, 158, 60);
    			} 
    			drawText(graphics, teamNames[0], 5, 73, 2, 20, 0);
    			drawText(graphics, teamNames[1], 171, 73, 2, 24, 0);
    			drawDigits(graphics, "" + Battle.home.score, 78, 57, 24);
    			drawDigits(graphics, "" + Battle.away.score, 98, 57, 20);
    			drawText(graphics, "-", 88, 57, 0, 17, 0);
    			moveSelection(6);
    			drawPanel(8, 88, 160, 6, 37, 82);
    			for (int k = 0; k < 6; k++) {
    				drawText(graphics, texts[84 + k], 88, listTop + k * 12 + 3, 2, 17, 0);
    				drawText(graphics, "" + matchStats[0][k], 18, listTop + k * 12 + 3, 2, 20, 1);
    				drawText(graphics, "" + matchStats[1][k], 158, listTop + k * 12 + 3, 2, 24, 1);
    			} 
    			// Confirm ends a friendly. In a tournament the match is written into the fixtures,
    			// the other matches get random scores, and menu 214 advances the round.
    			if (isKeyHeld(8448)) {
    				if (tournamentMode == 0) {
    					setMenuState(201);
    					break;
    				} 
    				if (round < 3) {
    					// For each group, m runs over the four team slots of this matchday's two
    					// fixtures (fixture 2 × round + m / 2, column m % 2). The player's match
    					// gets the real score; every other team's goals are a separate random 0 to
    					// 4, so draws can happen.
    					for (int k = 0; k < groupCount; k++) {
    						for (int m = 0; m < 4; m++) {
    							if ((fixtures[k][round + round + (m >> 1)][m % 2] == homeTeam)) {
    								fixtures[k][round + round + (m >> 1)][2 + m % 2] = (byte) Battle.home.score;
    							} else if ((fixtures[k][round + round + (m >> 1)][m % 2] == awayTeam)) {
    								fixtures[k][round + round + (m >> 1)][2 + m % 2] = (byte) Battle.away.score;
    							} else {
    								fixtures[k][round + round + (m >> 1)][2 + m % 2] = (byte) randomRange(0, 4);
    							} 
    						} 
    					} 
    					setMenuState(214);
    				} else {
    					// Knockouts: the player's match is stored in the orientation of its row.
    					// Other matches get random scores, and a tie gives the first team one more
    					// goal, so 2–2 becomes 3–2.
    					for (int k = 0; k < matchCount; k++) {
    						if ((fixtures[round - 3][k][0] == homeTeam)) {
    							fixtures[round - 3][k][2] = (byte) Battle.home.score;
    							fixtures[round - 3][k][3] = (byte) Battle.away.score;
    							continue;
    						} 
    						if ((fixtures[round - 3][k][1] == homeTeam)) {
    							fixtures[round - 3][k][3] = (byte) Battle.home.score;
    							fixtures[round - 3][k][2] = (byte) Battle.away.score;
    							continue;
    						} 
    						fixtures[round - 3][k][2] = (byte) randomRange(0, 4);
    						fixtures[round - 3][k][3] = (byte) randomRange(0, 4);
    						if (fixtures[round - 3][k][2] == fixtures[round - 3][k][3]) {
    							fixtures[round - 3][k][2]++;
    						} 
    					} 
    					setMenuState(214);
    				} 
    			} 
    			break;
    		}
    		case 211: {
    			// Group table; left and right browse the groups (8 or 4).
    			drawScreenFrame(texts[5], true, true, true, true);
    			drawTeamTable();
    			short[][] sTable = new short[4][7];
    			int[] teamSorted = new int[4];
    			rankGroup(selection, sTable, teamSorted);
    			int unitLimit = (competition == 0) ? 32 : 16;
    			if (isKeyHeld(8448)) {
    				// Group stage: the player's opponent is found in this round's fixtures, loaded
    				// as side 1, and the versus screen opens.
    				if (round < 3) {
    					for (int k = 0; k < 4; k++) {
    						if (fixtures[playerIndex][round + round + (k >> 1)][k % 2] == homeTeam) {
    							awayTeam = fixtures[playerIndex][round + round + (k >> 1)][1 - k % 2];
    						} 
    					} 
    					loadTeam(1, awayTeam, 0);
    					setMenuState(213);
    					matchCount = groupCount + groupCount;
    				} else {
    					// Group stage over: the player is out if the player's team ranks third or
    					// fourth in its group. Each group's winner then fills column 0 of knockout
    					// row k and its runner-up column 1 of row groupCount - 1 - k, so with 8
    					// groups the winner of group 0 meets the runner-up of group 7.
    					rankGroup(playerIndex, sTable, teamSorted);
    					// shuffledOrder holds offsets from the competition's first team, hence
    					// homeTeam minus 32 in competition 1.
    					eliminated = ((shuffledOrder[4 * playerIndex + teamSorted[2]] == homeTeam - ((competition == 1) ? 32 : 0)) || (shuffledOrder[4 * playerIndex + teamSorted[3]] == homeTeam - ((competition == 1) ? 32 : 0)));
    					for (int k = 0; k < groupCount; k++) {
    						rankGroup(k, sTable, teamSorted);
    						fixtures[0][k][0] = (byte) (shuffledOrder[(k << 2) + teamSorted[0]] + ((competition == 1) ? 32 : 0));
    						fixtures[0][groupCount - 1 - k][1] = (byte) (shuffledOrder[(k << 2) + teamSorted[1]] + ((competition == 1) ? 32 : 0));
    					} 
    					setMenuState(207);
    				} 
    				break;
    			} 
    			if (isKeyHeld(4096)) {
    				setMenuState(201);
    			} else if (isKeyHeld(4)) {
    				selection = wrapIndex(++selection, unitLimit >> 2);
    			} else if (isKeyHeld(64)) {
    				selection = wrapIndex(--selection, unitLimit >> 2);
    			} 
    			break;
    		}
    		case 212: {
    			// Knockout bracket: confirm finds the next opponent among the 2 × matchCount slots
    			// of this round's row.
    			drawScreenFrame(texts[6], true, true, true, true);
    			drawTeamPanel();
    			if (isKeyHeld(256) || isKeyHeld(8192)) {
    				if (round == (groupCount == 4 ? 6 : 7)) {
    					setMenuState(201);
    					break;
    				} 
    				// matchCount = 1 << (final - 1 - round): with 8 groups, round 3 has 8 matches
    				// and round 6 one; with 4 groups, round 3 has 4.
    				matchCount = 1 << (groupCount == 4 ? 6 : 7) - 1 - round;
    				for (int k = 0; k < matchCount + matchCount; k++) {
    					if (fixtures[round - 3][k >> 1][k % 2] == homeTeam) {
    						awayTeam = fixtures[round - 3][k >> 1][1 - k % 2];
    					} 
    				} 
    				loadTeam(1, awayTeam, 0);
    				setMenuState(213);
    			} else if (isKeyHeld(4096)) {
    				setMenuState(201);
    			} 
    			break;
    		}
    		case 213:
    			// Versus screen with both flags and team codes, shown before the kit screen.
    			graphics.setColor(0);
    			graphics.fillRect(0, 0, 176, 220);
    			drawText(graphics, texts[10], 171, 212, 2, 24, 0);
    			drawBar(graphics, homeTeam, 38, 110);
    			drawBar(graphics, awayTeam, 126, 110);
    			drawText(graphics, teamCodes[homeTeam], 44, 130, 1, 17, 0);
    			drawText(graphics, teamCodes[awayTeam], 132, 130, 1, 17, 0);
    			drawText(graphics, texts[82], 88, 120, 0, 17, 0);
    			graphics.drawString(texts[82], 88, 56, 17);
    			if (isKeyHeld(256) || isKeyHeld(8192)) {
    				setMenuState(208);
    			}
    			break;
    		case 214: {
    			// Menu 214 lasts one frame and moves the tournament on. After a knockout match,
    			// the winner of match k in the row just played goes to row round - 3, match k / 2,
    			// column k % 2, so the winners of matches 0 and 1 meet next; a draw goes to the
    			// first team. The player stays in only if homeTeam is among the winners.
    			if (++round > 3) {
    				eliminated = true;
    				for (int k = 0; k < matchCount; k++) {
    					if (fixtures[round - 4][k][2] >= fixtures[round - 4][k][3]) {
    						fixtures[round - 3][k >> 1][k % 2] = fixtures[round - 4][k][0];
    					} else {
    						fixtures[round - 3][k >> 1][k % 2] = fixtures[round - 4][k][1];
    					} 
    					if (fixtures[round - 3][k >> 1][k % 2] == homeTeam) {
    						eliminated = false;
    					} 
    				} 
    				if (eliminated || round == (groupCount == 4 ? 6 : 7)) {
    					setMenuState(207);
    				} else {
    					setMenuState(212);
    				} 
    			} else {
    				setMenuState(211);
    			} 
    			// The group stage has just ended, so elimination comes from the player's group
    			// rank.
    			if (round == 3) {
    				short[][] sTable = new short[4][7];
    				int[] teamSorted = new int[4];
    				rankGroup(playerIndex, sTable, teamSorted);
    				eliminated = ((shuffledOrder[4 * playerIndex + teamSorted[2]] == homeTeam - ((competition == 1) ? 32 : 0)) || (shuffledOrder[4 * playerIndex + teamSorted[3]] == homeTeam - ((competition == 1) ? 32 : 0)));
    			} 
    			// Progress is saved during the group stage, and in the knockouts while the player
    			// is still in and the winning round has not been reached; a finished or lost
    			// tournament is not saved.
    			if (round < 3) {
    				saveMatch(true);
    			} else if (round <= (groupCount == 4 ? 5 : 6) && !eliminated) {
    				saveMatch(true);
    			} 
    			break;
    		}
    		case 215:
    			drawScreenFrame(texts[20], !pausedMatch, true, true, false);
    			drawInfoBox(96, 20);
    			if (isKeyHeld(4096)) {
    				setMenuState(204);
    			}
    			break;
    		case 216: {
    			// Confirm dialog: its title and action depend on menuKind, and entry 1 or back
    			// returns to where the dialog came from.
    			int titleID = (menuKind == 1) ? 18 : 41;
    			drawScreenFrame(texts[titleID], !pausedMatch, true, true, true);
    			drawPanel(28, 88, 120, 2, 20, 80);
    			for (int k = 0; k < 2; k++) {
    				drawText(graphics, texts[11 + k], 88, listTop + k * 12 + 3, 2, 17, (!pausedMatch && k == selection) ? 1 : 0);
    			}
    			moveSelection(2);
    			if (isKeyHeld(256) || isKeyHeld(8192)) {
    				if (selection == 1) {
    					if (pausedMatch) {
    						setMenuState(217);
    					} else {
    						setMenuState(201);
    					} break;
    				} 
    				if (menuKind == 0) {
    					// Yes from the pause menu abandons the match and reloads the menus into
    					// the main menu; yes from the main menu quits.
    					startLoading();
    					playIntro = true;
    					pausedMatch = false;
    					menuTarget = 201;
    				} else {
    					stopMusic();
    				} 
    			} else if (isKeyHeld(4096)) {
    				if (pausedMatch) {
    					setMenuState(217);
    				} else {
    					setMenuState(201);
    				} 
    			} 
    			break;
    		}
    		case 217:
    			// Pause menu over the frozen match. Back resumes play, and continue returns to
    			// resumeScreen, reopening the replay if a replay was interrupted.
    			cameraStep(cameraX, cameraY);
    			drawActors();
    			drawScreenFrame(texts[73], false, true, false, true);
    			drawPanel(29, 63, 116, 4, 19, 78);
    			for (int k = 0; k < 4; k++) {
    				drawText(graphics, texts[39 + k], 88, listTop + k * 12 + 3, 2, 17, 0);
    			}
    			moveSelection(4);
    			if (isKeyHeld(4096)) {
    				setScreen(4);
    				pausedMatch = false;
    				break;
    			} 
    			if (isKeyHeld(8448)) {
    				switch (selection) {
    					case 0:
    						if (resumeScreen != 4) {
    							setMenuState(50);
    						}
    						setScreen(resumeScreen);
    						resumeScreen = 4;
    						pausedMatch = false;
    						break;
    					case 1:
    						setMenuState(204);
    						break;
    					case 2:
    						menuKind = 0;
    						setMenuState(216);
    						break;
    					case 3:
    						menuKind = 1;
    						setMenuState(216);
    				} 
    			} 
    			break;
    		case 218:
    			// Competition choice. groupCount has to be set before saveMatch(false), whose
    			// record size depends on it; the restore then overwrites round and the saved
    			// groups if a record exists.
    			drawScreenFrame(texts[7], true, true, true, true);
    			drawPanel(28, 88, 120, 2, 20, 80);
    			for (int k = 0; k < 2; k++) {
    				drawText(graphics, texts[28 + k], 88, listTop + k * 12 + 3, 2, 17, (k == selection) ? 1 : 0);
    			}
    			moveSelection(2);
    			if (isKeyHeld(256) || isKeyHeld(8192)) {
    				if (selection == 0) {
    					firstTeam = homeTeam = competition = 0;
    					awayTeam = 1;
    					groupCount = 8;
    				} else {
    					firstTeam = homeTeam = 32;
    					awayTeam = 33;
    					groupCount = 4;
    					competition = 1;
    				} 
    				setMenuState(203);
    				saveMatch(false);
    				loadTeam(0, homeTeam, 0);
    				break;
    			} 
    			if (isKeyHeld(4096)) {
    				setMenuState(201);
    			} 
    			break;
    	} 
    	resetClip();
    	animTicks++;
    }
  
    public static final void resetClip() {
    	graphics.setClip(0, 0, 176, 220);
    }
  
    /**
     * Creates the kit-screen figure once, facing 4 with the first sprite; menu 208 clears it when
     * the match starts.
     */
    private static void updateCursorState() {
    	if (unitCursor == null) {
    		unitCursor = new Unit();
    		unitCursor.facing = 4;
    		unitCursor.animation = Sprite.all[0];
    		unitCursor.setAnimation(46, false);
    	} 
    }
    
    /**
     * Draws a small white arrow whose tip is at (x, y): type 0 points up, 1 right, 2 down and 3
     * left.
     */
    public static final void drawArrow(Graphics g, int x, int y, int type) {
    	g.setClip(0, 0, 176, 220);
    	g.setColor(16777215);
    	switch (type) {
    		case 0:
    			g.drawLine(x, y - 2, x, y - 2);
    			g.drawLine(x - 1, y - 1, x + 1, y - 1);
    			g.drawLine(x - 2, y, x + 2, y);
    			g.drawLine(x - 3, y + 1, x + 3, y + 1);
    			break;
    		case 1:
    			g.drawLine(x - 1, y - 3, x - 1, y + 3);
    			g.drawLine(x, y - 2, x, y + 2);
    			g.drawLine(x + 1, y - 1, x + 1, y + 1);
    			g.drawLine(x + 2, y, x + 2, y);
    			break;
    		case 2:
    			g.drawLine(x, y + 2, x, y + 2);
    			g.drawLine(x - 1, y + 1, x + 1, y + 1);
    			g.drawLine(x - 2, y, x + 2, y);
    			g.drawLine(x - 3, y - 1, x + 3, y - 1);
    			break;
    		case 3:
    			g.drawLine(x + 1, y - 3, x + 1, y + 3);
    			g.drawLine(x, y - 2, x, y + 2);
    			g.drawLine(x - 1, y - 1, x - 1, y + 1);
    			g.drawLine(x - 2, y, x - 2, y);
    		default:
    			break;
    	} 
    }
  
    /**
     * Draws a white outline one pixel outside the given rectangle, with each corner cut and a
     * single pixel set inside it, which gives rounded corners.
     */
    private static void drawFrame(int startX, int startY, int width, int height) {
    	startX--;
    	startY--;
    	width += 2;
    	height += 2;
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(16777215);
    	graphics.drawLine(startX, startY + 2, startX, startY + height - 3);
    	graphics.drawLine(startX + width - 1, startY + 2, startX + width - 1, startY + height - 3);
    	graphics.drawLine(startX + 2, startY, startX + width - 3, startY);
    	graphics.drawLine(startX + 2, startY + height - 1, startX + width - 3, startY + height - 1);
    	graphics.drawLine(startX + 1, startY + 1, startX + 1, startY + 1);
    	graphics.drawLine(startX + width - 2, startY + 1, startX + width - 2, startY + 1);
    	graphics.drawLine(startX + 1, startY + height - 2, startX + 1, startY + height - 2);
    	graphics.drawLine(startX + width - 2, startY + height - 2, startX + width - 2, startY + height - 2);
    }
  
    /**
     * Draws a bordered list of rowCount rows 12 px apart: the selected row in a highlight colour,
     * the others in a base colour, each with a black value box barWidth wide at barX. Two rows
     * need 2 × 12 + 3 = 27 px. In menu 204 the last row gets no value box. It also sets listTop
     * for the caller's text.
     */
    private static void drawPanel(int startX, int startY, int width, int rowCount, int barX, int barWidth) {
    	int fillHeight = rowCount * 12 + 3;
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(0);
    	graphics.fillRect(startX, startY, width, fillHeight);
    	drawFrame(startX, startY, width, fillHeight);
    	graphics.setClip(0, 0, 176, 220);
    	listTop = startY + 2;
    	
    	for (int row = 0; row < rowCount; row++) {
    		if (row == selection) {
    			graphics.setColor(15634176);
    		} else {
    			graphics.setColor(6778997);
    		} 
    		graphics.fillRect(startX + 2, startY + 2 + 12 * row, width - 4, 11);
    		if (currentMenu == 204 && row == rowCount - 1) {
    			break;
    		} 
    		graphics.setClip(0, 0, 176, 220);
    		graphics.setColor(0);
    		graphics.fillRect(startX + barX, startY + 2 + 12 * row + 1, barWidth, 9);
    	} 
    }
  
    /**
     * cupImage holds three pieces: part 0 is the 56-pixel-wide piece at image x 0, part 1 the one
     * at x 56, and part 2 a 15×23 piece at (110, 83).
     */
    private static void drawCup(int x, int y, int part) {
    	if (cupImage == null) {
    		return;
    	} 
    	if (part == 0) {
    		graphics.setClip(x, y, 56, 108);
    		graphics.drawImage(cupImage, x, y, 0);
    	} else if (part == 1) {
    		graphics.setClip(x, y, 56, 108);
    		graphics.drawImage(cupImage, x - 56, y, 0);
    	} else {
    		graphics.setClip(x, y, 15, 23);
    		graphics.drawImage(cupImage, x - 110, y - 83, 0);
    	} 
    }
  
    /**
     * Full-width black band with a white line at its top and bottom edges.
     */
    private static void drawBand(int yStart, int height) {
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(16777215);
    	graphics.fillRect(0, yStart, 176, 1);
    	graphics.setColor(0);
    	graphics.fillRect(0, yStart + 1, 176, height - 2);
    	graphics.setColor(16777215);
    	graphics.fillRect(0, yStart + height - 1, 176, 1);
    }
  
    /**
     * Menu chrome: it clears the screen and draws either the background image or, when paused, the
     * frozen match, then the net pattern, the header bar with the scrolling ticker and the title,
     * and the bottom key labels.
     */
    private static void drawScreenFrame(String headerText, boolean showBackground, boolean showNet, boolean showBottomLabels, boolean showRightLabel) {
    	String header = headerText;
    	boolean drawBackground = showBackground;
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(0);
    	graphics.fillRect(0, 0, 176, 220);
    	if (drawBackground) {
    		graphics.drawImage(menuBackground, 0, 38, 0);
    	} else if (pausedMatch) {
    		cameraStep(cameraX, cameraY);
    		drawActors();
    	} 
    	if (showNet && netImage != null) {
    		graphics.setClip(0, 0, 176, 220);
    		for (int y = 38; y < 220; y += 12) {
    			graphics.drawImage(netImage, 0, y, 0);
    		}
    	} 
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(0);
    	graphics.fillRect(0, 0, 176, 27);
    	graphics.setColor(2442831);
    	graphics.fillRect(0, 27, 176, 11);
    	graphics.setColor(0);
    	graphics.fillRect(0, 208, 176, 12);
    	String ticker;
    	// In the pause menu the ticker lists the teams, clock and score, then each goal with
    	// scorer and time, prefixed with OG when the credited side is not the scorer's side.
    	if (currentMenu == 217) {
    		ticker = teamNames[0] + "  vs  " + teamNames[1] + "    " + minutes + ":" + seconds + "    " + Battle.home.score + " : " + Battle.away.score + "    ";
    		int goalCount = Battle.home.score + Battle.away.score;
    		for (int goal = 0; goal < goalCount; goal++) {
    			if (goalLog[goal][0] != goalLog[goal][2]) {
    				ticker = ticker + "OG ";
    			} 
    			if (goalLog[goal][2] == 0) {
    				ticker = ticker + playerNames[0][goalLog[goal][1]] + " ";
    			} else {
    				ticker = ticker + playerNames[1][goalLog[goal][1]] + " ";
    			} 
    			ticker += " " + goalLog[goal][3] + ":" + goalLog[goal][4] + "   ";
    		} 
    	} else {
    		// Ticker text per menu: texts[93] for 201, 203 and 204; texts[94] for 208, and for 218
    		// before round 3; texts[95] for 202 and 206; nothing for 205; texts[92] for any other
    		// menu.
    		ticker = ((currentMenu != 201 && currentMenu != 203 && currentMenu != 204) ? ((currentMenu != 208 && (currentMenu != 218 || round >= 3)) ? ((currentMenu != 202 && currentMenu != 206) ? ((currentMenu == 205) ? "" : texts[92]) : texts[95]) : texts[94]) : texts[93]);
    	} 
    	// The ticker scrolls 3 px per frame and restarts at x 136 once its right end passes 0.
    	tickerWidth = drawText(graphics, ticker, tickerX, 30, 2, 20, 0);
    	tickerX -= 3;
    	if (tickerX + tickerWidth < 0) {
    		tickerX = 136;
    	} 
    	drawText(graphics, header, 88, 6, 0, 17, 1);
    	if (showBottomLabels) {
    		// In a tournament the kit and table screens show texts[0] bottom left instead of
    		// texts[9].
    		if ((currentMenu != 208 && currentMenu != 211) || tournamentMode != 1) {
    			drawText(graphics, texts[9], 5, 212, 2, 20, 0);
    		} else {
    			drawText(graphics, texts[0], 5, 212, 2, 20, 0);
    		} 
    	} 
    	if (showRightLabel) {
    		drawText(graphics, texts[10], 171, 212, 2, 24, 0);
    	} 
    }
  
    /**
     * Scrolls a text in the system font up 1 px per frame inside the box. drawText with font -1
     * returns the line count for text with '^' breaks, and at 20 px per line the text restarts at
     * y 175 once its end is above y 55.
     */
    private static void drawInfoBox(int textKey, int titleKey) {
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(8355711);
    	graphics.fillRect(5, 65, 166, 98);
    	graphics.setColor(0);
    	graphics.fillRect(5, 163, 166, 12);
    	drawFrame(5, 65, 166, 110);
    	drawText(graphics, texts[titleKey], 88, 166, 2, 17, 0);
    	graphics.setClip(5, 65, 166, 98);
    	graphics.setColor(16777215);
    	int textRows = drawText(graphics, texts[textKey], 88, infoScrollY, -1, 17, 0);
    	--infoScrollY;
    	if (infoScrollY + textRows * 20 < 55) {
    		infoScrollY = 175;
    	} 
    }
  
    /**
     * Progress bar: value is capped at maximum and scaled to width, so 10 of 29 over 80 px fills
     * 27 px.
     */
    private static void drawMeterBar(int x, int y, int width, int value, int maximum) {
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(8355711);
    	graphics.fillRect(x, y, width, 8);
    	graphics.setColor(16741378);
    	if (value > maximum) {
    		value = maximum;
    	} 
    	graphics.fillRect(x, y, value * width / maximum, 8);
    	if (texts != null) {
    		graphics.drawString(texts[98], 88, 200, 17);
    	} 
    }
  
    /**
     * The first load continues the startup bar (7 + ticks, out of 29); later loads use their own
     * 22 steps.
     */
    private static void drawLoadingProgress() {
    	if (introActive) {
    		drawMeterBar(48, 138, 80, stateTicks + 7, 29);
    	} else {
    		drawMeterBar(48, 138, 80, stateTicks, 22);
    	} 
    }
  
    private static void drawMatchLoading() {
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(0);
    	graphics.fillRect(0, 0, 176, 220);
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(8355711);
    	graphics.fillRect(10, 55, 156, 100);
    	graphics.setColor(0);
    	graphics.fillRect(10, 155, 156, 12);
    	drawFrame(10, 55, 156, 112);
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(16777215);
    	drawText(graphics, texts[72], 88, 62, 2, 17, 0);
    	// A random tip out of 8 is chosen every 45 ticks, and the first match ever played forces
    	// tip 5. After tick 10 the home players' names follow one per 3 ticks: tick 13 shows
    	// player 1, and from tick 43 no name is shown.
    	if (stateTicks % 45 == 1) {
    		tipIndex = randomRange(0, 7);
    	}
    	if (gamesPlayed == 1) {
    		tipIndex = 5;
    	} 
    	drawText(graphics, texts[99 + tipIndex], 30, 85, 2, 20, 0);
    	if (stateTicks < 10) {
    		drawText(graphics, teamNames[0] + "   VS   " + teamNames[1], 88, 140, 2, 17, 0);
    	} else if ((stateTicks - 10) / 3 < 11) {
    		drawText(graphics, playerNames[0][(stateTicks - 10) / 3], 88, 140, 2, 17, 0);
    	} 
    	drawMeterBar(48, 157, 80, stateTicks, 26);
    }
  
    private static void drawTeamTable() {	     
    	// rankGroup fills 4 of the 8 rows, and only those 4 are used.
    	short[][] table = new short[8][7];
    	int[] rankedSlots = new int[8];
    	rankGroup(selection, table, rankedSlots);
    	drawBand(55, 21);
    	graphics.setClip(100, 62, 10, fontHeights[2]);
    	// After texts[24], the group's label is one cell of the medium font strip, chosen by
    	// shifting the strip up selection × 6 px under a 5-pixel clip.
    	graphics.drawImage(fontImages[2], 50 + drawText(graphics, texts[24], 50, 62, 1, 20, 0) + 8, 62 - selection * fontHeights[1], 0);
    	drawArrowPair(87, 117, 80);
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(0);
    	graphics.fillRect(13, 84, 150, 68);
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(8355711);
    	graphics.fillRect(16, 97, 144, 52);
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(0);
    	for (int n = 1; n < 4; n++) {
    		graphics.drawLine(13, 97 + n * 13, 163, 97 + n * 13);
    	} 
    	for (int s = 0; s < 6; s++) {
    		graphics.drawLine(43 + s * 20, 98, 43 + s * 20, 147);
    	} 
    	for (int s = 0; s < 6; s++) {
    		drawText(graphics, texts[45 + s], 43 + s * 20 + 10, 88, 2, 17, 0);
    	} 
    	for (int k = 0; k < 4; k++) {
    		int teamIndex;
    		// The player's team flag blinks and the other flags are drawn every frame. Ranks are
    		// table rows (group slots), mapped to teams through shuffledOrder.
    		if ((teamIndex = shuffledOrder[(selection << 2) + rankedSlots[k]] + ((competition == 1) ? 32 : 0)) != homeTeam || animTicks % 10 < 5) {
    			drawBar(graphics, teamIndex, 21, 98 + k * 13);
    		}
    		drawText(graphics, "" + (k + 1), 53, 101 + k * 13, 2, 17, 0);
    		int rankedIndex = rankedSlots[k];
    		// Turns the rankGroup columns (points, wins, losses, draws, goals for, goals
    		// against) into the shown order: played, wins, draws, losses, difference. The order of
    		// these assignments matters: each reads a column before it is overwritten.
    		table[rankedIndex][5] = (short) (table[rankedIndex][4] - table[rankedIndex][5]);
    		table[rankedIndex][4] = table[rankedIndex][2];
    		table[rankedIndex][2] = table[rankedIndex][1];
    		// Column 1 becomes 3 × wins + draws, which is the points value again: 2 wins and 1
    		// draw give 7. Columns 1 to 5 are then shown as points, wins, draws, losses and goal
    		// difference.
    		table[rankedIndex][1] = (short) (table[rankedIndex][2] * 3 + table[rankedIndex][3]);
    		for (int s = 1; s < 6; s++) {
    			drawText(graphics, "" + table[rankedSlots[k]][s], 43 + s * 20 + 10, 101 + k * 13, 2, 17, 0);
    		} 
    	} 
    	drawFrame(13, 84, 150, 68);
    }
  
    /**
     * Scoreboard with flags, names, score and a caption; it is hidden in matchMode 2.
     */
    private static void drawScoreBoard() {
    	if (matchMode == 2) {
    		return;
    	} 
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(8355711);
    	graphics.fillRect(28, 160, 120, 24);
    	graphics.setColor(0);
    	graphics.fillRect(28, 184, 120, 12);
    	drawFrame(28, 160, 120, 36);
    	drawBar(graphics, homeTeam, 40, 164);
    	drawBar(graphics, awayTeam, 121, 164);
    	drawText(graphics, teamNames[0], 32, 178, 2, 20, 0);
    	drawText(graphics, teamNames[1], 144, 178, 2, 24, 0);
    	// In state 1 the home score blinks when restartTeam is 1 and the away score blinks when it
    	// is 0, 3 frames on and 3 off.
    	if (Battle.state != 1 || Battle.restartTeam == 0 || Battle.timer % 6 < 3) {
    		drawDigits(graphics, "" + Battle.home.score, 81, 164, 24);
    	} 
    	if (Battle.state != 1 || Battle.restartTeam == 1 || Battle.timer % 6 < 3) {
    		drawDigits(graphics, "" + Battle.away.score, 95, 164, 20);
    	} 
    	drawText(graphics, "-", 88, 164, 0, 17, 0);
    	String text;
    	// The caption is the period name (texts[54 + matchPhase], or texts[64] in the shootout),
    	// prefixed by texts[59] in state 9. In state 1 outside phase 3 it names the latest scorer
    	// and time, with seconds padded, so 23 and 5 give 23:05.
    	if (Battle.state != 1 || Battle.phase == 3) {
    		text = (matchPhase == 99) ? texts[64] : texts[54 + matchPhase];
    		if (Battle.state == 9) {
    			text = (matchPhase == 99) ? (texts[59] + " " + texts[64]) : (texts[59] + " " + texts[54 + matchPhase]);
    		} 
    	} else {
    		int id = Battle.home.score + Battle.away.score - 1;
    		String text2 = playerNames[goalLog[id][2]][goalLog[id][1]] + " " + goalLog[id][3] + ":";
    		if (goalLog[id][4] < 10) {
    			text2 += '0';
    		}
    		text = text2 + goalLog[id][4];
    	} 
    	drawText(graphics, text, 88, 188, 2, 17, 0);
    }
  
    /**
     * Knockout bracket rows: 8 matches at round 3, halving each round, and half that in
     * competition 1. Row n sits at y 42 + ((2n + 1) × 165 / 2) / rows; with 8 rows, n = 0 gives 42
     * + 82 / 8 = 52. Codes and flags go left and right, and the player's flag blinks.
     */
    private static void drawTeamPanel() {
    	int horizontalCenter = 45;
    	drawBand(horizontalCenter, 165);
    	
    	int rowCount = 8 / (1 + competition) / (1 << round - 3);
    	for (int n = 0; n < rowCount; n++) {
    		int y = horizontalCenter - 3 + ((2 * n + 1) * 165 >> 1) / rowCount;
    		int iconX = 5 + competition * 10;
    		graphics.setClip(0, 0, 176, 220);
    		graphics.setColor(8355711);
    		graphics.fillRect(iconX, y - 2, 30, 15);
    		drawText(graphics, teamCodes[fixtures[round - 3][n][0]], iconX + 1, y + 3, 2, 20, 0);
    		if (fixtures[round - 3][n][0] != homeTeam || animTicks % 10 < 5) {
    			drawBar(graphics, fixtures[round - 3][n][0], iconX + 16, y);
    		}
    		iconX = 171 - competition * 10;
    		graphics.setClip(0, 0, 176, 220);
    		graphics.setColor(8355711);
    		graphics.fillRect(iconX - 30, y - 2, 30, 15);
    		drawText(graphics, teamCodes[fixtures[round - 3][n][1]], iconX - 15, y + 3, 2, 20, 0);
    		if (fixtures[round - 3][n][1] != homeTeam || animTicks % 10 < 5) {
    			drawBar(graphics, fixtures[round - 3][n][1], iconX - 30, y);
    		}
    		graphics.setClip(0, 0, 176, 220);
    		graphics.setColor(66, 113, 148);
    		drawCup(82, 110, 2);
    	} 
    }
  
    /**
     * Adds one match to a group table whose rows are slot numbers 0 to 3. Columns: 0 points (3, 1
     * or 0), 1 wins, 2 losses, 3 draws, 4 goals for, 5 goals against. A 2–1 gives teamA 3 points,
     * a win and goals 2:1, and teamB a loss and goals 1:2.
     */
    static final void updateTable(short[][] table, byte teamA, byte teamB, byte scoreA, byte scoreB) {
    	if (scoreA > scoreB) {
    		table[teamA][0] += 3;
    		table[teamA][1]++;
    		table[teamB][2]++;
    	} else if (scoreA == scoreB) {
    		table[teamA][0]++;
    		table[teamB][0]++;
    		table[teamA][3]++;
    		table[teamB][3]++;
    	} else {
    		table[teamB][0] += 3;
    		table[teamA][2]++;
    		table[teamB][1]++;
    	} 
    	table[teamA][4] += scoreA;
    	table[teamA][5] += scoreB;
    	table[teamB][4] += scoreB;
    	table[teamB][5] += scoreA;
    }
  
    /**
     * Referee banner with a message, held back for the first 10 ticks of the Battle timer.
     */
    private static void drawBanner(String message) {
    	if (Battle.timer < 10) {
    		return;
    	} 
    	drawBand(62, 37);
    	graphics.setClip(134, 46, 38, 42);
    	graphics.drawImage(refereeImage, 134, 46, 0);
    	drawText(graphics, message, 66, 75, 1, 17, 0);
    }
  
    /**
     * Shows a side's name and flag with a caption and one stat counter, such as texts[61] with the
     * corner count. It stays hidden in Battle state 4 and, during phase 3, until the timer reaches
     * 10010. The side shown is restartTeam in phase 3 and the other side otherwise.
     */
    private static void drawTeamScore(String banner, int stat) {
    	if (Battle.timer >= 10010 || Battle.phase != 3) {
    		if (Battle.state == 4) {
    			return;
    		} 
    	} else {
    		return;
    	} 
    	graphics.setClip(0, 0, 176, 220);
    	graphics.setColor(8355711);
    	graphics.fillRect(28, 172, 120, 12);
    	graphics.setColor(0);
    	graphics.fillRect(28, 184, 120, 12);
    	drawFrame(28, 172, 120, 24);
    	int side = (Battle.phase == 3) ? Battle.restartTeam : (1 - Battle.restartTeam);
    	int teamID = (side == 0) ? homeTeam : awayTeam;
    	drawBar(graphics, teamID, 43, 185);
    	drawText(graphics, teamNames[side], 78, 188, 2, 20, 0);
    	drawText(graphics, banner + "  " + matchStats[side][stat], 88, 176, 2, 17, 0);
    }
  
    /**
     * Builds the table of the group from the first round*2 fixtures and sorts its 4 entries into
     * order, best first. Column 6 marks entries already placed.
     */
    static final void rankGroup(int group, short[][] table, int[] order) {
    	for (int i = 0; i < 4; i++) {
    		for (int k = 0; k < 7; k++) {
    			table[i][k] = 0;
    		} 
    	} 
    	// Only the first 2 × round fixtures are counted, the matchdays played so far; from round 3
    	// on all 6 count.
    	for (int n = 0; n < round + round; n++) {
    		// Fixture n's teams are the slots in swapOrders row n / 2 at positions 2 × (n % 2) and
    		// the next one, so fixture 3 is slot 1 against slot 3.
    		updateTable(table, swapOrders[n >> 1][n % 2 + n % 2], swapOrders[n >> 1][n % 2 + n % 2 + 1], fixtures[group][n][2], fixtures[group][n][3]);
    	} 
    	int s;
    	for (s = 0; s < 4; s++) {
    		table[s][6] = 0;
    	} 
    	// order by points, goal difference, goals scored
    	for (s = 0; s < 4; s++) {
    		// Selection sort: each pass picks the best unplaced row. An equal row later in the
    		// scan replaces the current pick, so a full tie goes to the higher row number.
    		order[s] = -1;
    		for (int k = 0; k < 4; k++) {
    			if (table[k][6] == 0) {
    				if (order[s] == -1) {
    					order[s] = k;
    					continue;
    				} 
    				if (table[k][0] > table[order[s]][0]) {
    					order[s] = k;
    					continue;
    				} 
    				if (table[k][0] >= table[order[s]][0]) {
    					if (table[k][4] - table[k][5] > table[order[s]][4] - table[order[s]][5]) {
    						order[s] = k;
    						continue;
    					} 
    					if (table[k][4] - table[k][5] >= table[order[s]][4] - table[order[s]][5]) {
    						if (table[k][4] >= table[order[s]][4]) {
    							order[s] = k;
    						} 
    						continue;
    					} 
    				} 
    			} 
    		} 
    		table[order[s]][6] = 1;
    	} 
    }
  
    /**
     * Record 1 of the Options store holds gamesPlayed as 4 little-endian bytes; true writes it and
     * false reads it back. Any record store error is ignored.
     */
    static final void saveOptions(boolean save) {
    	byte[] buf = new byte[4];
    	try {
    		RecordStore rs = RecordStore.openRecordStore("Options", true);
    		if (save) {
    			for (int i = 0; i < 4; i++) {
    				buf[i] = (byte) (gamesPlayed >> (i << 3) & 255);
    			}
    			if (rs.getNumRecords() == 0) {
    				rs.addRecord(buf, 0, buf.length);
    			} else {
    				rs.setRecord(1, buf, 0, buf.length);
    			} 
    		} else if (rs.getNumRecords() > 0) {
    			rs.getRecord(1, buf, 0);
    			gamesPlayed = 0;
    			for (int i = 0; i < 4; i++) {
    				gamesPlayed |= (buf[i] & 255) << 8 * i;
    			}
    		} 
    		rs.closeRecordStore();
    	} catch (Exception exception) {
    	}
    }
  
    /**
     * One record per competition, in stores named texts[109] and texts[110]: 6 header bytes
     * (duration, difficulty, homeTeam, round, eliminated, playerIndex), groupCount × 4 bytes of
     * shuffledOrder, then 6 fixtures × 4 bytes per group. With 8 groups that is 6 + 32 + 192 = 230
     * bytes.
     */
    static final void saveMatch(boolean save) {
    	boolean isSave = save;
    	RecordStore rs = null;
    	byte[] b = new byte[6 + (groupCount * 6 << 2) + (groupCount << 2)];
    	try {
    		if (competition == 0) {
    			rs = RecordStore.openRecordStore(texts[109], true);
    		} else if (competition == 1) {
    			rs = RecordStore.openRecordStore(texts[110], true);
    		} 
    		if (isSave) {
    			b[0] = (byte) durationOption;
    			b[1] = (byte) difficulty;
    			b[2] = (byte) homeTeam;
    			b[3] = (byte) round;
    			if (eliminated) {
    				b[4] = 1;
    			} else {
    				b[4] = 0;
    			} 
    			b[5] = (byte) playerIndex;
    			System.arraycopy(shuffledOrder, 0, b, 6, groupCount << 2);
    			for (int m = 0; m < groupCount; m++) {
    				for (int w = 0; w < 6; w++) {
    					System.arraycopy(fixtures[m][w], 0, b, 6 + (groupCount << 2) + (m * 6 << 2) + (w << 2), 4);
    				} 
    			} 
    			if (rs.getNumRecords() == 0) {
    				rs.addRecord(b, 0, b.length);
    			} else {
    				rs.setRecord(1, b, 0, b.length);
    			} 
    		} else {
    			round = 0;
    			if (rs.getNumRecords() > 0) {
    				rs.getRecord(1, b, 0);
    				durationOption = b[0];
    				// The restored length applies as if menu 202 had been confirmed.
    				matchLengthMillis = ((durationOption < 3) ? 3 + (durationOption << 1) : ((durationOption - 2) * 10)) * 60 * 1000;
    				difficulty = b[1];
    				homeTeam = b[2];
    				round = b[3];
    				eliminated = (b[4] == 1);
    				playerIndex = b[5];
    				if (shuffledOrder == null || shuffledOrder.length != groupCount << 2) {
    					shuffledOrder = new byte[groupCount << 2];
    				}
    				System.arraycopy(b, 6, shuffledOrder, 0, groupCount << 2);
    				for (int m = 0; m < groupCount; m++) {
    					for (int w = 0; w < 6; w++) {
    						System.arraycopy(b, 6 + (groupCount << 2) + (m * 6 << 2) + (w << 2), fixtures[m][w], 0, 4);
    					} 
    				} 
    			} 
    		} 
    		rs.closeRecordStore();
    	} catch (Exception e) {
    	}
    }
  
    private static void startMatch() {
    	Battle.home.controlMode = 0;
    	Battle.away.controlMode = 1;
    	if (matchMode == 3) {
    		Battle.home.controlMode = 1;
    	} else if (matchMode == 2) {
    		Battle.home.startX = practiceX;
    		Battle.home.startY = practiceY;
    	} 
    	Battle.activeTeam = 0;
    	Battle.home.attacksRight = true;
    	Battle.away.attacksRight = false;
    	for (int n = 0; n < statCount; n++) {
    		matchStats[0][n] = 0;
    		matchStats[1][n] = 0;
    	} 
    	Battle.home.score = 0;
    	Battle.away.score = 0;
    	for (int k = 0; k < 2; k++) {
    		for (int n = 0; n < 11; n++) {
    			Battle.teams[k].units[n].loadFrameTables();
    		} 
    	} 
    	Battle.setState(2, Battle.activeTeam, 0, 0);
    	matchPhase = 0;
    	startPeriod();
    }
  
    public static final void startLoading() {
    	setScreen(5);
    }
  
    public static final boolean canEndMatch() {
    	boolean canEnd = false;
    	if (matchPhase == 2) {
    		canEnd = (!extraTimeAllowed || Battle.home.score != Battle.away.score);
    	} else if (matchPhase == 4) {
    		canEnd = (!penaltiesAllowed || Battle.home.score != Battle.away.score);
    	} else if (matchPhase == 99) {
    		canEnd = true;
    	} 
    	return canEnd;
    }
  
    public static final void endPeriod() {
    	if (canEndMatch()) {
    		startLoading();
    		menuTarget = 210;
    	} else if (matchPhase == 4) {
    		matchPhase = 99;
    		Battle.penaltyCount = 0;
    		Battle.activeTeam = 0;
    		Battle.home.attacksRight = true;
    		Battle.away.attacksRight = false;
    		Battle.setState(8, Battle.activeTeam, 103936, 0);
    	} else {
    		Battle.activeTeam = 1 - Battle.activeTeam;
    		Battle.home.attacksRight = !Battle.home.attacksRight;
    		Battle.away.attacksRight = !Battle.away.attacksRight;
    		Battle.setState(2, Battle.activeTeam, 0, 0);
    		startPeriod();
    	} 
    	try {
    		if (screenState == 5 && currentClip != null) {
    			currentClip.stop();
    		}
    	} catch (Exception exception) {
    	}
    }
  
    private static void startPeriod() {
    	matchPhase++;
    	elapsedMillis = 0L;
    	minutes = (matchPhase == 2) ? 45 : ((matchPhase == 4) ? 15 : 0);
    	seconds = 0;
    	periodOver = false;
    	periodLength = (matchPhase <= 2) ? 45 : 15;
    	updateScoreImage();
    }
  
    private static void updateClock() {
    	if (stateTicks == 1 || Battle.state != 0) {
    		lastTickMillis = System.currentTimeMillis();
    		return;
    	} 
    	if (matchMode != 2 && matchPhase != 99) {
    		if (!periodOver) {
    			long startTime = System.currentTimeMillis();
    			elapsedMillis += startTime - lastTickMillis;
    			lastTickMillis = startTime;
    			// scale real time to 90 game minutes
    			seconds = (int) (elapsedMillis * 5400L / matchLengthMillis);
    			minutes = seconds / 60;
    			seconds %= 60;
    		} 
    		if (minutes >= periodLength) {
    			if (Actor.ballState == 2 || Actor.ballState == 0 || Actor.ballState == 1 || (((Unit.holder == null) ? Unit.lastFocus : Unit.holder).side.attacksRight ? (Actor.ball.posX >= 67584) : (Actor.ball.posX <= -67584))) {
    				periodOver = true;
    			} else {
    				Battle.setState(9, Battle.activeTeam, Actor.ball.posX, Actor.ball.posY);
    				periodOver = false;
    			} 
    			minutes = periodLength;
    			seconds = 0;
    		} 
    		if (matchPhase == 2) {
    			minutes += 45;
    		} else if (matchPhase == 4) {
    			minutes += 15;
    		} 
    		if (seconds > lastClockSecond + 14 || seconds == 0 || seconds + 14 < lastClockSecond) {
    			updateScoreImage();
    			lastClockSecond = seconds;
    		} 
    	} 
    }
  
    private static void updateActors() {
    	for (int id = Actor.objectCount - 1; id >= 0; id--) {
    		Actor actor;
    		if ((actor = Actor.objects[id]).group == 0) {
    			actor.tickLogic();
    		} 
    	} 
    	Unit.autoSelect();
    	if (Battle.isFrozen()) {
    		Actor.ball.move();
    		return;
    	} 
    	Battle.updateMatch();
    	Battle.home.update();
    	Battle.away.update();
    	for (int k = 10; k >= 0; k--) {
    		Battle.home.units[k].move();
    		if (matchMode == 2 || matchMode == 1) {
    			if (k != 0) {
    				continue;
    			} 
    			Battle.away.keeper.move();
    			continue;
    		} 
    		Battle.away.units[k].move();
    	} 
    	Actor.ball.move();
    }
  
    public static final void setCameraFree(boolean smooth) {
    	cameraMode = 0;
    	snapCamera = smooth;
    }
  
    public static final void setFollow(boolean smooth, Actor target, boolean relative) {
    	cameraMode = 1;
    	snapCamera = smooth;
    	cameraTarget = target;
    	cameraLookAhead = relative;
    }
  
    public static final void setCameraTarget(boolean smooth, int x, int y, int speed, int dir) {
    	boolean isSmooth = smooth;
    	int x2 = x;
    	switch (dir) {
    		case 0:
    			x2 -= 29;
    			y -= 20;
    			break;
    		case 1:
    			y -= 20;
    			break;
    		case 2:
    			x2 += 29;
    			y -= 20;
    			break;
    		case 3:
    			x2 += 29;
    			break;
    		case 4:
    			x2 += 29;
    			y += 20;
    			break;
    		case 5:
    			y += 20;
    			break;
    		case 6:
    			x2 -= 29;
    			y += 20;
    			break;
    		case 7:
    			x2 -= 29;
    			break;
    	} 
    	cameraMode = 2;
    	snapCamera = isSmooth;
    	if (cameraGoalX != x2 - 88 || cameraGoalY != y - 110) {
    		cameraGoalX = x2 - 88;
    		cameraGoalY = y - 110;
    		cameraGoalX = clamp(cameraGoalX, 0, maxCameraX);
    		cameraGoalY = clamp(cameraGoalY, 0, maxCameraY);
    		int diffX = Math.abs(cameraGoalX - cameraX);
    		int diffY = Math.abs(cameraGoalY - cameraY);
    		if (diffX == 0 || diffY == 0) {
    			cameraSpeedX = clamp(speed, 0, diffX) << 8;
    			cameraSpeedY = clamp(speed, 0, diffY) << 8;
    		} else if (diffX > diffY) {
    			cameraSpeedX = clamp(speed, 0, diffX) << 8;
    			cameraSpeedY = cameraSpeedX * diffY / diffX;
    		} else {
    			cameraSpeedY = clamp(speed, 0, diffY) << 8;
    			cameraSpeedX = cameraSpeedY * diffX / diffY;
    		} 
    		if (cameraGoalX < cameraX) {
    			cameraSpeedX = -cameraSpeedX;
    		}
    		if (cameraGoalY < cameraY) {
    			cameraSpeedY = -cameraSpeedY;
    		}
    		cameraSteps = 0;
    		cameraStartX = cameraX;
    		cameraStartY = cameraY;
    	} 
    }
  
    public static final void updateCamera(boolean immediate) {
    	if (snapCamera) {
    		immediate = true;
    		snapCamera = false;
    	} 
    	if (cameraMode == 0) {
    		if (matchMode != 4 && ((Unit.holder != null && (Unit.holdTicks > 2 || Battle.state != 0)) || Unit.guardUnit != null)) {
    			if (Unit.holder != null) {
    				cameraTarget = Unit.holder;
    			} else {
    				cameraTarget = Unit.guardUnit;
    			} 
    			cameraLookAhead = true;
    		} else {
    			cameraTarget = Actor.ball;
    			cameraLookAhead = false;
    		} 
    	} 
    	if (cameraMode == 0 || cameraMode == 1) {
    		worldToScreen(cameraTarget.posX, cameraTarget.posY, 0);
    		cameraSpeedX = screenX - cameraTarget.screenX;
    		cameraSpeedY = screenY - cameraTarget.screenY;
    		cameraGoalX = screenX - 88;
    		cameraGoalY = screenY - 110;
    		if (cameraLookAhead) {
    			switch (((Unit) cameraTarget).facing) {
    				case 0:
    					cameraGoalX -= 29;
    					cameraGoalY -= 20;
    					break;
    				case 1:
    					cameraGoalY -= 20;
    					break;
    				case 2:
    					cameraGoalX += 29;
    					cameraGoalY -= 20;
    					break;
    				case 3:
    					cameraGoalX += 29;
    					break;
    				case 4:
    					cameraGoalX += 29;
    					cameraGoalY += 20;
    					break;
    				case 5:
    					cameraGoalY += 20;
    					break;
    				case 6:
    					cameraGoalX -= 29;
    					cameraGoalY += 20;
    					break;
    				case 7:
    					cameraGoalX -= 29;
    					break;
    			}
    		}
    	} 
    	if (immediate) {
    		redrawAllTiles = true;
    		cameraX = cameraGoalX;
    		cameraY = cameraGoalY;
    		lastStepX = 0;
    		lastStepY = 0;
    	} else if (cameraMode == 2) {
    		cameraArrived = false;
    		int x = cameraStartX + (cameraSteps * cameraSpeedX >> 8);
    		int y = cameraStartY + (cameraSteps * cameraSpeedY >> 8);
    		if (isBetween(cameraGoalX, cameraGoalY, cameraX, cameraY, x, y)) {
    			cameraX = cameraGoalX;
    			cameraY = cameraGoalY;
    		} else if (cameraX == cameraGoalX && cameraY == cameraGoalY) {
    			cameraArrived = true;
    		} else {
    			cameraX = x;
    			cameraY = y;
    			cameraSteps++;
    		} 
    	} else {
    		int diffX = cameraGoalX - cameraX;
    		int diffY = cameraGoalY - cameraY;
    		int x = approach(diffX, cameraSpeedX);
    		int y = approach(diffY, cameraSpeedY);
    		// never reverse direction in a single step
    		if ((lastStepX > 0 && x < 0) || (lastStepX < 0 && x > 0)) {
    			x = 0;
    		}
    		if ((lastStepY > 0 && y < 0) || (lastStepY < 0 && y > 0)) {
    			y = 0;
    		}
    		cameraX += x;
    		cameraY += y;
    		lastStepX = x;
    		lastStepY = y;
    	} 
    	cameraX = clamp(cameraX, 0, maxCameraX);
    	cameraY = clamp(cameraY, 0, maxCameraY);
    }
  
    private static int approach(int n, int a) {
    	if ((n >= 0 ? n : -n) > (a >= 0 ? a : -a)) {
    		if (n > 0) {
    			if (n < 16) {
    				n = 1;
    			} else {
    				n = 2;
    			} 
    			if (a > 0) {
    				n += a;
    			} else {
    				n -= a;
    			} 
    		} else {
    			if (n > -16) {
    				n = -1;
    			} else {
    				n = -2;
    			} 
    			if (a < 0) {
    				n += a;
    			} else {
    				n -= a;
    			}
    		}
    	}
    	return n;
    }
  
    private static void createTileBuffer() {
    	tileWidth = 16;
    	tileHeight = 16;
    	bufferWidth = 176 + (tileWidth << 1) - 1 & (tileWidth - 1 ^ 0xFFFFFFFF);
    	bufferHeight = 220 + (tileHeight << 1) - 1 & (tileHeight - 1 ^ 0xFFFFFFFF);
    	tileBuffer = Image.createImage(bufferWidth, bufferHeight);
    	tileBufferGraphics = tileBuffer.getGraphics();
    }
  
    /**
     * Updates the tile ring buffer for a camera position and drawOrder it to the screen. Only newly
     * visible tile columns and rows are drawn, unless a full redraw is flagged.
     */
    private static void cameraStep(int startX, int startY) {
    	int x = startX;
    	int y = startY;
    	int left = x >> 4;
    	int top = y >> 4;
    	int right = x + 176 >> 4;
    	int bottom = y + 220 >> 4;
    	if (redrawAllTiles) {
    		redrawAllTiles = false;
    		drawTiles(left, top, right, bottom);
    		bufferLeft = left;
    		bufferTop = top;
    		bufferRight = right;
    		bufferBottom = bottom;
    	} else {
    		if (bufferLeft != left || bufferRight != right) {
    			int newX;
    			int newX2;
    			if (bufferLeft < left || bufferRight < right) {
    				newX = bufferRight + 1;
    				newX2 = right;
    			} else {
    				newX = left;
    				newX2 = bufferLeft - 1;
    			} 
    			drawTiles(newX, top, newX2, bottom);
    			bufferLeft = left;
    			bufferRight = right;
    		} 
    		if (bufferTop != top || bufferBottom != bottom) {
    			int newY;
    			int newY2;
    			if (bufferTop < top || bufferBottom < bottom) {
    				newY = bufferBottom + 1;
    				newY2 = bottom;
    			} else {
    				newY = top;
    				newY2 = bufferTop - 1;
    			} 
    			drawTiles(left, newY, right, newY2);
    			bufferTop = top;
    			bufferBottom = bottom;
    		} 
    	}
    	// the tile buffer wraps around, so the view may need up to four pieces
    	int srcX = x % bufferWidth;
    	int srcY = y % bufferHeight;
    	int wrapX = (x + 176) % bufferWidth;
    	int wrapY = (y + 220) % bufferHeight;
    	if (wrapX > srcX) {
    		if (wrapY > srcY) {
    			blitBuffer(srcX, srcY, 176, 220, 0, 0);
    		} else {
    			blitBuffer(srcX, srcY, 176, 220 - wrapY, 0, 0);
    			blitBuffer(srcX, 0, 176, wrapY, 0, 220 - wrapY);
    		} 
    	} else if (wrapY > srcY) {
    		blitBuffer(srcX, srcY, 176 - wrapX, 220, 0, 0);
    		blitBuffer(0, srcY, wrapX, 220, 176 - wrapX, 0);
    	} else {
    		blitBuffer(srcX, srcY, 176 - wrapX, 220 - wrapY, 0, 0);
    		blitBuffer(srcX, 0, 176 - wrapX, wrapY, 0, 220 - wrapY);
    		blitBuffer(0, srcY, wrapX, 220 - wrapY, 176 - wrapX, 0);
    		blitBuffer(0, 0, wrapX, wrapY, 176 - wrapX, 220 - wrapY);
    	} 
    	graphics.setClip(0, 0, 176, 220);
    }
  
    private static void drawTiles(int x, int y, int x2, int y2) {
    	int endY = y2;
    	int endX = x2;
    	int yrow = y;
    	int ti = yrow * mapWidth + x;
    	ti += ti;
    	int row_inc = mapWidth - 1 - endX + x;
    	row_inc += row_inc;
    	int dy = (yrow << 4) % bufferHeight;
    	int dx_begin = (x << 4) % bufferWidth;
      
    	for (int ty = yrow; ty <= endY; ty++) {
    		int dx = dx_begin;
    		for (int tx = x; tx <= endX; tx++) {
    			byte fgIndex = mapTiles[ti++];
    			byte bgIndex = mapTiles[ti++];
    			int flags_fg = Sprite.flagsToIndex((fgIndex & 0x80) != 0, (fgIndex & 0x40) != 0);
    			byte fgTile = (byte) (fgIndex & 0x3f);
    			int fgX = fgTile % fieldTilesPerRow << 4;
    			int fgY = fgTile / fieldTilesPerRow << 4;
    			tileBufferGraphics.setClip(dx, dy, tileWidth, tileHeight);
    			if (flags_fg == 0) {
    				Sprite.drawImageAt(tileBufferGraphics, fieldTiles, dx - fgX, dy - fgY, 0);
    			} else {
    				Sprite.drawRegionAt(tileBufferGraphics, fieldTiles, fgX, fgY, tileWidth, tileHeight, flags_fg, dx, dy, 0);
    			} 
    			if (bgIndex != -1) {
    				int flags_bg = Sprite.flagsToIndex((bgIndex & 0x80) != 0, (bgIndex & 0x40) != 0);
    				byte bgTile = (byte) (bgIndex & 0x3f);
    				int bgX = bgTile % overlayTilesPerRow << 4;
    				int bgY = bgTile / overlayTilesPerRow << 4;
    				if (flags_bg == 0) {
    					Sprite.drawImageAt(tileBufferGraphics, fieldOverlay, dx - bgX, dy - bgY, 0);
    				} else {
    					Sprite.drawRegionAt(tileBufferGraphics, fieldOverlay, bgX, bgY, tileWidth, tileHeight, flags_bg, dx, dy, 0);
    				} 
    			} 
    			if ((dx += tileWidth) >= bufferWidth) {
    				dx -= bufferWidth;
    			}
    		} 
    		ti += row_inc;
    		if ((dy += tileHeight) >= bufferHeight) {
    			dy -= bufferHeight;
    		}
    	} 
    }
  
    private static void blitBuffer(int srcX, int srcY, int w, int h, int destX, int destY) {
    	graphics.setClip(destX, destY, w, h);
    	graphics.drawImage(tileBuffer, destX - srcX, destY - srcY, 0);
    }
  
    private static void drawActors() {
    	beginFrameRecord();
    	Actor.visibleCount = 0;
    	int ballX = 0;
    	int ballY = 0;
    	for (int id = 0; id < Actor.objectCount; id++) {
    		Actor actor;
    		if ((actor = Actor.objects[id]).group == 3) {
    			continue;
    		} 
    		actor.updateScreenPosition(cameraX, cameraY);
    		if (!actor.visible) {
    			continue;
    		} 
    		if (actor.group == 2) {
    			actor.draw(graphics, cameraX, cameraY);
    			continue;
    		} 
    		// The ball sorts by a separate point, Actor.shadowX/shadowY, and gets its real position
    		// back after sorting.
    		if (actor.type == 2) {
    			ballX = actor.screenX;
    			ballY = actor.screenY;
    			actor.screenX = Actor.shadowX;
    			actor.screenY = Actor.shadowY;
    		} 
    		if (matchMode == 2 && actor.type == 0) {
    			Unit unit;
    			if ((unit = (Unit) actor).side.playerIndex == 1 && unit.slot != 0) {
    				continue;
    			} 
    		} 
    		// insert sorted by screen y
    		int cnt;
    		for (cnt = 0; cnt < Actor.visibleCount && Actor.drawOrder[cnt].screenY < actor.screenY; cnt++);
    		for (int cnt2 = Actor.visibleCount; cnt2 > cnt; cnt2--) {
    			Actor.drawOrder[cnt2] = Actor.drawOrder[cnt2 - 1];
    		} 
    		Actor.drawOrder[cnt] = actor;
    		Actor.visibleCount++;
    	} 
    	Actor.ball.screenX = ballX;
    	Actor.ball.screenY = ballY;
    	if (Actor.ball.posX > 135168 || Actor.ball.posX < -135168) {
    		int goalIndex = -1;
    		int ballIndex = -1;
    		for (int idx = 0; idx < Actor.visibleCount; idx++) {
    			Actor actor;
    			if ((actor = Actor.drawOrder[idx]).type == 3) {
    				goalIndex = idx;
    				continue;
    			} 
    			if (actor.type == 2) {
    				ballIndex = idx;
    			} 
    		} 
    		if (goalIndex != -1 && ballIndex != -1) {
    			if (goalIndex < ballIndex) {
    				if (!Actor.ballInFront()) {
    					for (int tempIdx = ballIndex; tempIdx > goalIndex; tempIdx--) {
    						Actor.drawOrder[tempIdx] = Actor.drawOrder[tempIdx - 1];
    					} 
    					Actor.drawOrder[goalIndex] = Actor.ball;
    				} 
    			} else if (Actor.ballInFront()) {
    				for (int tempIdx = ballIndex; tempIdx < goalIndex; tempIdx++) {
    					Actor.drawOrder[tempIdx] = Actor.drawOrder[tempIdx + 1];
    				}
    				Actor.drawOrder[goalIndex] = Actor.ball;
    			} 
    		} 
    	} 
    	for (int id = 0; id < Actor.visibleCount; id++) {
    		Actor.drawOrder[id].draw(graphics, cameraX, cameraY);
    	} 
    	if (isDrawing) {
    		for (int id = 0; id < Actor.objectCount; id++) {
    			Actor actor;
    			if ((actor = Actor.objects[id]).type == 2) {
    				// the ball animates faster the faster it moves
    				int distVec = ((actor.velX >= 0) ? actor.velX : -actor.velX) + ((actor.velY >= 0) ? actor.velY : -actor.velY) + ((actor.velZ >= 0) ? actor.velZ : -actor.velZ);
    				if (distVec > 1024) {
    					distVec = 1024;
    				} 
    				int interval = 10 - (distVec >> 6);
    				if (ballAnimCounter++ >= interval && interval < 8) {
    					ballAnimCounter = 0;
    					actor.updateAnimation();
    				} 
    			} else if (actor.group != 3) {
    				actor.updateAnimation();
    			} 
    		} 
    	} 
    	endFrameRecord();
    }
  
    private static void drawHud() {
    	graphics.setClip(0, 0, 176, 220);
    	Actor.overlay.setAnimation(14, true);
    	Actor.overlay.animation.drawFrame(graphics, 170, 216, false, true, Actor.overlay.currentFrame, 0);
    	drawPowerBars();
    	if (matchMode == 2) {
    		return;
    	} 
    	showHud = false;
    	switch (Battle.state) {
    		case 1:
    			if (Battle.timer <= 100) {
    				graphics.setColor(0);
    				drawGoalBanner();
    			} 
    			break;
    		case 2:
    			if (Battle.phase == 3) {
    				drawScoreBoard();
    			}
    			break;
    		case 3:
    			if (Battle.phase == 3) {
    				drawTeamScore(texts[63], statThrowsAndFreeKicks);
    			}
    			if (Battle.timer <= 50) {
    				drawBanner(texts[63]);
    			}
    			break;
    		case 4:
    			if (Battle.phase == 3) {
    				drawTeamScore(null, statShots);
    			}
    			if (Battle.timer <= 50) {
    				drawBanner(texts[60]);
    			}
    			break;
    		case 5:
    			if (Battle.phase == 3) {
    				drawTeamScore(texts[61], statCorners);
    			}
    			if (Battle.timer <= 50) {
    				drawBanner(texts[61]);
    			}
    			break;
    		case 6:
    			if (Battle.phase == 3) {
    				drawTeamScore(texts[62], statThrowsAndFreeKicks);
    			}
    			if (Battle.timer <= 50) {
    				drawBanner(texts[65]);
    				drawTeamScore(texts[65], statOffsides);
    			}
    			break;
    		case 7:
    			if (Battle.phase == 3) {
    				drawTeamScore(texts[62], statThrowsAndFreeKicks);
    			}
    			if (Battle.timer <= 50) {
    				drawBanner(texts[66]);
    				drawTeamScore(texts[66], statFouls);
    			}
    			break;
    		case 8:
    			if (Battle.phase == 3 && Battle.restartTeam == 1) {
    				Actor taker = Battle.home.units[0];
    				if (Battle.penaltyAim == -1) {
    					worldToScreen(taker.posX, taker.posY - 7680, 0);
    					Actor.overlay.screenX = screenX;
    					Actor.overlay.screenY = screenY;
    					Actor.overlay.flipX = true;
    					Actor.overlay.setAnimation(20, true);
    					Actor.overlay.draw(graphics, cameraX, cameraY);
    					Actor.overlay.flipX = false;
    				} else if (Battle.penaltyAim == 1) {
    					worldToScreen(taker.posX, taker.posY + 7680, 0);
    					Actor.overlay.screenX = screenX;
    					Actor.overlay.screenY = screenY;
    					Actor.overlay.flipX = true;
    					Actor.overlay.setAnimation(21, true);
    					Actor.overlay.draw(graphics, cameraX, cameraY);
    					Actor.overlay.flipX = false;
    				} 
    			} 
    			if (Battle.timer <= 50) {
    				if (matchPhase != 99 || Battle.penaltyCount == 0) {
    					graphics.setColor(0);
    					drawBanner(texts[64]);
    				} else {
    					int i;
    					graphics.setClip(0, 0, 176, 220);
    					graphics.setColor(999718);
    					graphics.fillRect(30, 144, 116, 36);
    					graphics.setColor(0);
    					graphics.fillRect(30, 180, 116, 12);
    					graphics.setClip(0, 0, 176, 220);
    					graphics.setColor(8355711);
    					graphics.drawLine(30, 162, 146, 162);
    					for (i = 0; i < 5; i++) {
    						graphics.drawLine(56 + i * 18, 144, 56 + i * 18, 179);
    					} 
    					drawBar(graphics, homeTeam, 35, 148);
    					drawBar(graphics, awayTeam, 35, 166);
    					drawFrame(30, 144, 116, 48);
    					drawText(graphics, texts[64], 88, 183, 2, 17, 0);
    					for (i = 0; i < Battle.penaltyCount % 10; i++) {
    						Actor.overlay.setAnimation(Battle.penaltyScored[i] ? 19 : 18, false);
    						Actor.overlay.animation.drawFrame(graphics, 65 + 18 * (i >> 1), 153 + 18 * (i % 2), false, false, Actor.overlay.currentFrame, 0);
    					} 
    				} 
    			} 
    			break;
    		case 9:
    			drawScoreBoard();
    			break;
    		default:
    			showHud = true;
    			break;
    	} 
    	if (showHud && screenState == 4) {
    		if (Actor.ballState == 1 && !Actor.skidding) {
    			worldToScreen(Actor.targetX, Actor.targetY, 0);
    			Actor.overlay.screenX = screenX;
    			Actor.overlay.screenY = screenY;
    			Actor.overlay.setAnimation(10, true);
    			Actor.overlay.draw(graphics, cameraX, cameraY);
    		} 
    		graphics.setColor(0);
    		new StringBuffer();
    		graphics.setClip(0, 0, 176, 220);
    		graphics.drawImage(scoreImage, 110, 5, 0);
    		drawStamina();
    		drawPopup();
    	} 
    	graphics.setClip(0, 0, 176, 220);
    }
  
    private static void drawPowerBars() {
    	int bar1W = 0;
    	if (Unit.pressMode == 2 || Unit.pressMode == 3 || (Unit.selectedUnit != null && (Unit.selectedUnit.state == 3 || Unit.selectedUnit.state == 4)) || frameCounter < Unit.inputLockUntil) {
    		if (Unit.pressStep != 0) {
    			bar1W = 45 * Unit.pressStep / ((Unit.pressMode == 2) ? 12 : 12);
    			graphics.setClip(113, 194, bar1W, 6);
    			graphics.drawImage(interfaceImage, 113, 166, 0);
    		} 
    		int bar2W = 45 * Unit.pressCount / ((Unit.pressMode == 2) ? 12 : 12);
    		graphics.setClip(113, 194, bar2W, 6);
    		graphics.drawImage(interfaceImage, 113, 171, 0);
    		int greyW = (bar1W > bar2W) ? bar1W : bar2W;
    		graphics.setClip(113 + greyW, 194, 47 - greyW, 6);
    		graphics.setColor(8355711);
    		graphics.fillRect(113 + greyW, 194, 47 - greyW, 6);
    		graphics.setClip(112, 193, 46, 8);
    		graphics.drawImage(interfaceImage, 111, 192, 0);
    		graphics.setClip(159, 194, 15, 6);
    		graphics.drawImage(interfaceImage, 113, 171, 0);
    		graphics.setClip(112, 193, 47, 13);
    		graphics.setColor(16777215);
    		graphics.drawRect(112, 193, 46, 7);
    	} 
    }
  
    public static final void updateScoreImage() {
    	scoreGraphics.setClip(0, 0, 61, 10);
    	scoreGraphics.drawImage(scoreBackground, 0, 0, 0);
    	drawText(scoreGraphics, new StringBuffer().append(Battle.home.score).append("-").append(Battle.away.score).toString(), 14, 3, 2, 17, 0);
    	if (!periodOver || stateTicks % 10 >= 5) {
    		int mins = minutes;
    		StringBuffer buf = new StringBuffer();
    		if (mins < 10) {
    			buf.append('0');
    		}
    		buf.append(mins);
    		buf.append(':');
    		if (seconds < 10) {
    			buf.append('0');
    		} 
    		buf.append(seconds);
    		drawText(scoreGraphics, buf.toString(), 30, 3, 2, 20, 0);
    	} 
    }
  
    private static void drawGoalBanner() {
    	if (Battle.timer >= 35) {
    		drawScoreBoard();
    		return;
    	} 
    	if (Battle.timer < 5) {
    		goalBannerPos = goalBannerStartX - Battle.timer * goalBannerSpeed;
    	} else if (Battle.timer < 15) {
    		goalBannerPos = goalBannerX;
    	} else if (Battle.timer < 21) {
    		goalBannerPos = goalBannerX - (Battle.timer - 15) * goalBannerSpeed;
    	} 
    	if (Battle.timer <= 5 || Battle.timer >= 15 || Battle.timer % 4 >= 2) {
    		graphics.setClip(goalBannerPos, goalBannerY, goalBannerWidth, goalBannerHeight);
    		graphics.drawImage(vsGoalImage, goalBannerPos - goalBannerSourceX, goalBannerY, 0);
    	} 
    }
  
    private static void drawStamina() {
    	Unit controlled = Unit.selectedUnit;
    	if (controlled != null) {
    		if (!exhausted && controlled.side.energy > 107) {
    			exhausted = true;
    			exhaustedUntil = frameCounter + 60L;
    		} 
    		if (exhausted) {
    			if (frameCounter < exhaustedUntil) {
    				graphics.setClip(7, 195, 45, 6);
    				if (frameCounter % 2L == 0L) {
    					graphics.setColor(16777215);
    				} else {
    					graphics.setColor(75421);
    				} 
    				graphics.fillRect(7, 195, 45, 6);
    			} 
    			if (frameCounter >= exhaustedUntil) {
    				exhausted = false;
    				controlled.side.energy = 55;
    			} 
    		} else {
    			staminaWidth = controlled.side.energy * 45 / 110;
    			if (flashActive && frameCounter < flashUntil) {
    				graphics.setClip(7, 195, staminaWidth, 6);
    				if (frameCounter % 2L == 0L) {
    					graphics.setColor(16777215);
    				} else {
    					graphics.setColor(75421);
    				} 
    				graphics.fillRect(7, 195, staminaWidth, 6);
    			} else {
    				graphics.setClip(7, 195, 45, 6);
    				graphics.drawImage(interfaceImage, 7, 167, 0);
    				graphics.setColor(8355711);
    				graphics.fillRect(7 + staminaWidth, 195, 45 - staminaWidth, 6);
    			} 
    			if (frameCounter >= flashUntil) {
    				flashActive = false;
    			} 
    		} 
    	} 
    	graphics.setClip(5, 193, 70, 23);
    	graphics.drawImage(interfaceImage, 5, 193, 0);
    	graphics.setClip(0, 0, 176, 220);
    	graphics.drawImage(staminaImage, 7, 205, 0);
    }
  
    private static void drawPopup() {
    	if (popupState < 10) {
    		if (popupX > 96) {
    			popupX -= 16;
    		}
    		Actor.popup.screenX = popupX + cameraX - 45;
    		if (screenState == 4) {
    			Actor.popup.screenY = 23 + cameraY;
    		} else {
    			Actor.popup.screenY = 9 + cameraY;
    		} 
    		Actor.popup.updateAnimation();
    		Actor.popup.draw(graphics, cameraX, cameraY);
    		if (Actor.popup.finished) {
    			popupState = 10;
    		} 
    	} else {
    		popupX = 176;
    	} 
    }
  
    public static final void setStaminaLabel(String text) {
    	staminaGraphics.setClip(0, 0, 63, 6);
    	staminaGraphics.setColor(0);
    	staminaGraphics.fillRect(0, 0, 63, 6);
    	drawText(staminaGraphics, text, 31, 1, 2, 17, 0);
    }
  
    private static void drawBar(Graphics g, int flag, int x, int y) {
    	g.setClip(x, y, 13, 10);
    	g.drawImage(flagImage, x, y - (flag + 1) * 10, 0);
    	g.setClip(x, y, 15, 11);
    	g.setColor(0);
    	g.drawLine(x + 1, y + 10, x + 13, y + 10);
    	g.fillRect(x + 13, y + 1, 2, 10);
    }
  
    private static void drawArrowPair(int x, int y, int halfWidth) {
    	int blink = ((frameCounter & 3L) > 1L) ? 0 : 2;
    	drawArrow(graphics, x - halfWidth - blink, y + 5, 3);
    	drawArrow(graphics, x + halfWidth + blink, y + 5, 1);
    }
  
    private static void drawRatingBar(int value, int maximum, int x, int y) {
    	graphics.setClip(x, y, 176, 220);
    	graphics.setColor(16775902);
    	graphics.drawRect(x, y, 39, 4);
    	int width = value * 38 / maximum;
    	graphics.setColor(16685312);
    	graphics.fillRect(x + 1, y + 1, width, 3);
    	graphics.setColor(3750265);
    	graphics.fillRect(x + 1 + width, y + 1, 38 - width, 3);
    }
  
    /**
     * Width of the text line starting at textCursor; stops at '^'.
     * Font -1 counts characters of the system font instead.
     */
    private static int measureText(String str, int font_index) {
    	int cx = 0;
    	int num = str.length();
    	graphics.setColor(16777215);
    	for (int i = textCursor; i < num; i++) {
    		char letter;
    		if ((letter = str.charAt(i)) == '^') {
    			textCursor = i;
    			break;
    		} 
    		if (font_index == -1) {
    			if (letter == '-' && i == textCursor) {
    				graphics.setColor(16776960);
    			} else {
    				cx++;
    			} 
    			continue;
    		} 
    		if (letter >= 'A' && letter <= 'Z') {
    			cx += glyphWidths[font_index][letter - 65] + letterSpacing[font_index];
    			continue;
    		} 
    		if (letter <= '9' && letter >= '0') {
    			cx += glyphWidths[font_index][26 + letter - 48] + letterSpacing[font_index];
    			continue;
    		} 
    		int symbol;
    		if ((symbol = ":.-',%#?¿/".indexOf(letter)) != -1) {
    			if (symbol >= 1 && symbol <= 3 && font_index == 0) {
    				symbol -= 11;
    			}
    			cx += glyphWidths[font_index][36 + symbol] + letterSpacing[font_index];
    		} else if (letter == 'Ä') {
    			cx += 13 - (font_index << 2);
    		} else if (letter == 'Ö') {
    			cx += 13 - (font_index << 2);
    		} else if (letter == 'Ü') {
    			cx += 13 - (font_index << 2);
    		} else {
    			cx += spaceWidths[font_index];
    		} 
    	} 
    	return cx;
    }
  
    /**
     * Draws text with a bitmap font, '^' starts a new line.
     * Returns the line count for multi-line text, else the width.
     */
    private static int drawText(Graphics g, String text, int anchorX, int y, int font, int anchor, int style) {
    	textCursor = 0;
    	if (text == null) {
    		return 0;
    	} 
    	int rows = 1;
    	String c;
    	int text_width = measureText(c = text.toUpperCase(), font);
    	int x = anchorX;
    	if (anchor == 17) {
    		x = anchorX - (text_width >> 1);
    	} else if (anchor == 24) {
    		x = anchorX - text_width;
    	} 
    	if (font != -1) {
    		g.setClip(x, y, text_width + 20, fontHeights[font]);
    	} 
    	int line_length = c.length();
    	for (int idx = 0; idx < line_length; idx++) {
    		char letter;
    		if ((letter = c.charAt(idx)) == '^') {
    			if (font == -1) {
    				g.drawString(c.substring(textCursor - text_width, textCursor), anchorX, y, anchor);
    			} 
    			rows++;
    			textCursor++;
    			text_width = measureText(c, font);
    			if (font == -1) {
    				y += 20;
    			} else {
    				y += fontHeights[font] + 3;
    			} 
    			x = anchorX;
    			if (anchor == 17) {
    				x = anchorX - (text_width >> 1);
    			} else if (anchor == 24) {
    				x = anchorX - text_width;
    			} 
    			if (font != -1) {
    				g.setClip(x, y, text_width + 20, fontHeights[font]);
    			} 
    			continue;
    		} 
    		if (font == -1) {
    			if (letter == '|') {
    				text_width = 0;
    				g.drawString((appVersion == null) ? "Debug" : appVersion, anchorX, y, anchor);
    			} 
    		} else {
    			if (letter >= 'A' && letter <= 'Z') {
    				g.drawImage(fontImages[2 * font + style], x, y - (letter - 65) * fontHeights[font], 20);
    				x += glyphWidths[font][letter - 65] + letterSpacing[font];
    				continue;
    			} 
    			if (letter <= '9' && letter >= '0') {
    				g.drawImage(fontImages[2 * font + style], x, y - (letter - 48 + 26) * fontHeights[font], 20);
    				x += glyphWidths[font][letter - 48 + 26] + letterSpacing[font];
    				continue;
    			} 
    			int symbol;
    			if ((symbol = ":.-',%#?¿/".indexOf(letter)) != -1) {
    				if (symbol >= 1 && symbol <= 3 && font == 0) {
    					symbol -= 11;
    				}
    				g.drawImage(fontImages[2 * font + style], x, y - (36 + symbol) * fontHeights[font], 20);
    				x += glyphWidths[font][36 + symbol] + letterSpacing[font];
    			} else if (letter == 'Ä') {
    				g.setClip(x, y + fontHeights[font] - umlautHeights[font], 12, umlautHeights[font]);
    				g.drawImage(fontImagesAlt[2 * font + style], x, y + fontHeights[font] - umlautHeights[font], 20);
    				x += 13 - (font << 2);
    				g.setClip(x, y, text_width + 20, fontHeights[font]);
    			} else if (letter == 'Ö') {
    				g.setClip(x, y + fontHeights[font] - umlautHeights[font], 12, umlautHeights[font]);
    				g.drawImage(fontImagesAlt[2 * font + style], x, y + fontHeights[font] - 2 * umlautHeights[font], 20);
    				x += 13 - (font << 2);
    				g.setClip(x, y, text_width + 20, fontHeights[font]);
    			} else if (letter == 'Ü') {
    				g.setClip(x, y + fontHeights[font] - umlautHeights[font], 12, umlautHeights[font]);
    				g.drawImage(fontImagesAlt[2 * font + style], x, y + fontHeights[font] - 3 * umlautHeights[font], 20);
    				x += 13 - (font << 2);
    				g.setClip(x, y, text_width + 20, fontHeights[font]);
    			} else {
    				x += spaceWidths[font];
    			} 
    		} 
    	} 
    	if (rows > 1) {
    		return rows;
    	}
    	return text_width;
    }
  
    private static int drawDigits(Graphics g, String str, int cx, int cy, int alignment) {
    	if (str == null) {
    		return 0;
    	} 
    	int text_width = str.length() * 10;
    	int left_x = cx;
    	if (alignment == 17) {
    		left_x = cx - (text_width >> 1);
    	} else if (alignment == 24) {
    		left_x = cx - text_width;
    	} 
    	g.setClip(left_x, cy, 176, 12);
    	for (int idx = 0; idx < str.length(); idx++) {
    		char letter;
    		if ((letter = str.charAt(idx)) <= '9' && letter >= '0') {
    			g.drawImage(digitImage, left_x, cy - (letter - 48) * 12, 20);
    			left_x += 12;
    		} 
    	} 
    	return text_width;
    }
  
    public static final void beginFrameRecord() {
    	if (screenState != 4 || (Battle.state != 0 && Battle.phase != 9 && (Battle.state != 1 || Battle.phase != 1 || Battle.timer > 14))) {
    		return;
    	} 
    	frameRecordLength = 3;
    	frameRecord[1] = (short) cameraX;
    	frameRecord[2] = (short) cameraY;
    }
  
    public static final void queueSprite(int spriteId, int x, int y, boolean flipX, boolean flipY, int frame, int palette) {
    	try {
    		if (screenState != 4 || (Battle.state != 0 && Battle.phase != 9 && (Battle.state != 1 || Battle.phase != 1 || Battle.timer > 14))) {
    			return;
    		} 
    		frameRecord[frameRecordLength++] = (short) ((spriteId << 8) + palette);
    		frameRecord[frameRecordLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
    		frameRecord[frameRecordLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
    		frameRecord[frameRecordLength++] = (short) frame;
    	} catch (Exception exception) {
    	}
    }
  
    public static final void endFrameRecord() {
    	if (screenState != 4 || (Battle.state != 0 && Battle.phase != 9 && (Battle.state != 1 || Battle.phase != 1 || Battle.timer > 14))) {
    		return;
    	} 
    	// drop the oldest frames until the new one fits in the ring buffer
    	int freeSpace;
    	if (replayStart >= replayEnd && replayFilled) {
    		freeSpace = replayStart - replayEnd;
    	} else {
    		freeSpace = 2580 - replayEnd + replayStart;
    	} 
    	while (freeSpace < frameRecordLength) {
    		freeSpace += replayBuffer[replayStart];
    		replayStart += replayBuffer[replayStart];
    		if (replayStart >= 2580) {
    			replayStart -= 2580;
    		}
    	} 
    	frameRecord[0] = (short) frameRecordLength;
    	if (replayEnd + frameRecordLength < 2580) {
    		System.arraycopy(frameRecord, 0, replayBuffer, replayEnd, frameRecordLength);
    		replayEnd += frameRecordLength;
    	} else {
    		int firstArrayPortion = 2580 - replayEnd;
    		System.arraycopy(frameRecord, 0, replayBuffer, replayEnd, firstArrayPortion);
    		System.arraycopy(frameRecord, firstArrayPortion, replayBuffer, 0, frameRecordLength - firstArrayPortion);
    		replayEnd = frameRecordLength - firstArrayPortion;
    	} 
    	replayFilled = true;
    }
  
    public static final boolean replayFrame() {
    	if (replayPos == replayEnd) {
    		return true;
    	} 
    	long tm = System.currentTimeMillis() + 80L;
    	while (System.currentTimeMillis() < tm) {
    	}
    	graphics.setColor(0);
    	graphics.fillRect(0, 0, 176, 220);
    	frameRecordLength = replayBuffer[replayPos];
    	if (replayPos + frameRecordLength < 2580) {
    		System.arraycopy(replayBuffer, replayPos, frameRecord, 0, frameRecordLength);
    	} else {
    		int firstArrayPortion = 2580 - replayPos;
    		System.arraycopy(replayBuffer, replayPos, frameRecord, 0, firstArrayPortion);
    		System.arraycopy(replayBuffer, 0, frameRecord, firstArrayPortion, frameRecordLength - firstArrayPortion);
    	} 
    	replayPos += frameRecordLength;
    	if (replayPos >= 2580) {
    		replayPos -= 2580;
    	}
    	cameraStep(frameRecord[1], frameRecord[2]);
    	for (int idx = 3; idx < frameRecordLength; idx += 4) {
    		int spriteId = frameRecord[idx] >> 8;
    		int palette = (frameRecord[idx] & 0xFF);
    		int x = frameRecord[idx + 1] >> 1;
    		int y = frameRecord[idx + 2] >> 1;
    		boolean flipX = ((frameRecord[idx + 1] & 0x1) == 1);
    		boolean flipY = ((frameRecord[idx + 2] & 0x1) == 1);
    		short frame = frameRecord[idx + 3];
    		Sprite.all[spriteId].drawFrame(graphics, x, y, flipX, flipY, frame, palette);
    	} 
    	return false;
    }
  
    private static void updateKeyState() {
    	keysPressed = ~previousKeys & keysDown;
    	keysReleased = previousKeys & ~keysDown;
    	previousKeys = keysDown;
    }
  
    private static void clearKeyEvents() {
    	keysDown &= (pendingReleases ^ 0xFFFFFFFF);
    	pendingReleases = 0;
    }
  
    protected final void keyPressed(int keycode) {
    	int key = keyCodeToMask(keycode);
    	keysDown |= key;
    	if (keycode == -6 || keycode == -7) {
    		keyReleased(keycode);
    	} 
    	if (screenState != 2) {
    		int bitPosition;
    		pressInterval[bitPosition = log2Floor(key)] = frameCounter - lastPressFrame[bitPosition];
    		lastPressFrame[bitPosition] = frameCounter;
    	} 
    }
  
    protected final void keyReleased(int keycode) {
    	if ((previousKeys & keyCodeToMask(keycode)) != 0) {
    		keysDown &= (keyCodeToMask(keycode) ^ 0xFFFFFFFF);
    	} else {
    		pendingReleases |= keyCodeToMask(keycode);
    	} 
    }
  
    public static final boolean isKeyDown(int keyMask) {
    	if ((keysDown & keyMask) != 0) {
    		return true;
    	} 
    	return false;
    }
  
    public static final boolean isKeyHeld(int keyMask) {
    	if ((keysPressed & keyMask) != 0) {
    		return true;
    	} 
    	return false;
    }
  
    public static final boolean isKeyReleased(int keyMask) {
    	if ((keysReleased & keyMask) != 0) {
    		return true;
    	} 
    	return false;
    }
  
    public static final boolean isKeyTapped(int keyMask) {
    	if (!isKeyHeld(keyMask)) {
    		return false;
    	} 
    	int bitPosition = log2Floor(keyMask);
    	if (pressInterval[bitPosition] < 5L) {
    		return true;
    	} 
    	return false;
    }
  
    public static final boolean anyKeyHeld() {
    	return isKeyHeld(4095);
    }
  
    private static int keyCodeToMask(int keyCode) {
    	switch (keyCode) {
    		case -1:
    		case 50:
    			return 1;
    		case -2:
    		case 56:
    			return 16;
    		case -3:
    		case 52:
    			return 64;
    		case -4:
    		case 54:
    			return 4;
    		case -5:
    		case 53:
    			return 256;
    		case -6:
    			return 4096;
    		case -7:
    			return 8192;
    		case 35:
    			return 512;
    		case 48:
    			return 1024;
    		case 42:
    			return 2048;
    		case 49:
    			return 128;
    		case 51:
    			return 2;
    		case 57:
    			return 8;
    		case 55:
    			return 32;
    	} 
    	return 0;
    }
  
    private static void drawAimBar() {
    	showAimBar = ((Battle.state == 0 || Battle.restartActive) && (Unit.holder == null || Unit.holder.side.controlMode == 0) && Unit.selectedUnit != null && Unit.selectedUnit.inShootingRange() && Unit.minY != Unit.maxY);
    	if (showAimBar) {
    		int bar_size = 875520 / (Unit.maxY - Unit.minY);
    		int x = 114 + (-9728 - Unit.minY) * 45 / (Unit.maxY - Unit.minY);
    		if (x + bar_size > 114 + 45) {
    			bar_size = 114 + 45 - x;
    		}
    		if (x < 114) {
    			bar_size = x + bar_size - 114;
    			x = 114;
    		}
    		graphics.setClip(113, 206, 60, 7);
    		graphics.setColor(0);
    		graphics.fillRect(114, 207, 45, 5);
    		graphics.setColor(16777215);
    		graphics.drawRect(113, 206, 46, 6);
    		graphics.setClip(160, 206, 15, 6);
    		graphics.drawImage(interfaceImage, 115, 177, 0);
    		graphics.setClip(0, 0, 176, 220);
    		graphics.setColor(16754250);
    		graphics.fillRect(x, 207, bar_size, 5);
    		if ((Unit.pressMode != 3 && (Unit.selectedUnit == null || Unit.selectedUnit.state != 4)) || (Battle.state != 0 && Battle.phase != 8)) {
    			powerMarker += markerRising ? Unit.selectedUnit.stamina : -Unit.selectedUnit.stamina;
    			if (powerMarker >= 114 + 45) {
    				powerMarker = 114 + 45;
    				markerRising = false;
    			} else if (powerMarker <= 114) {
    				powerMarker = 114;
    				markerRising = true;
    			} 
    		} 
    		graphics.setClip(powerMarker - 3, 206, 7, 7);
    		graphics.drawImage(interfaceImage, powerMarker - 3 - 61, 183, 0);
    	} 
    }
  
    public static final int readInt(byte[] buf, int off) {
    	return (buf[off] & 0xFF) << 24 | (buf[off + 1] & 0xFF) << 16 | (buf[off + 2] & 0xFF) << 8 | buf[off + 3] & 0xFF;
    }
  
    public static final short readShort(byte[] buf, int off) {
    	return (short) ((buf[off] & 0xFF) << 8 | buf[off + 1] & 0xFF);
    }
  
    public static final int readIntLE(byte[] buf, int off) {
    	return (buf[off + 3] & 0xFF) << 24 | (buf[off + 2] & 0xFF) << 16 | (buf[off + 1] & 0xFF) << 8 | buf[off] & 0xFF;
    }
  
    // expands a 12 bit 0x0RGB color to opaque ARGB
    public static final int toRgb(short p) {
    	if (p == 0) {
    		return 0;
    	} 
    	return 0xFF000000 | (p & 0xF00) << 12 | (p & 0xF00) << 8 | (p & 0xF0) << 8 | (p & 0xF0) << 4 | (p & 0xF) << 4 | p & 0xF;
    }
  
    public static final int log2Floor(int p) {
    	int r, val;
    	if (p >= 65536) {
    		r = 16;
    		val = 16777216;
    	} else {
    		r = 0;
    		val = 256;
    	} 
    	if (p >= val) {
    		r += 8;
    		val <<= 4;
    	} else {
    		val >>= 4;
    	} 
    	if (p >= val) {
    		r += 4;
    		val <<= 2;
    	} else {
    		val >>= 2;
    	} 
    	if (p >= val) {
    		r += 2;
    		val <<= 1;
    	} else {
    		val >>= 1;
    	}
    	if (p >= val) {
    		r++;
    	}
    	return r;
    }
  
    public static final int clamp(int n, int l, int h) {
    	if (n > h) {
    		return h;
    	}
    	if (n < l) {
    		return l;
    	}
    	return n;
    }
  
    public static final int randomRange(int n_min, int n_max) {
    	if (n_max == n_min) {
    		return n_min;
    	}
    	if (n_max < n_min) {
    		int temp = n_min;
    		n_min = n_max;
    		n_max = temp;
    	} 
    	return Math.abs(random.nextInt()) % (n_max - n_min + 1) + n_min;
    }
  
    public static final int approxDist(int dx, int dy) {
    	if (dx < 0) {
    		dx = -dx;
    	}
    	if (dy < 0) {
    		dy = -dy;
    	}
    	return dx + dy - ((dx > dy) ? (dy >> 1) : (dx >> 1)) - (((dx > dy) ? dy : dx) >> 2) + (((dx > dy) ? dy : dx) >> 3);
    }
  
    public static final int sqrtApprox2(int dx, int dy) {
    	if (dx < 0) {
    		dx = -dx;
    	}
    	if (dy < 0) {
    		dy = -dy;
    	}
    	return sqrtApprox((dx >> 8) * dx + (dy >> 8) * dy);
    }
  
    public static final int isoDistance(int x, int y) {
    	return approxDist(816 * y / 672 + 1344 * x / 1056, -448 * x / 1056 + 272 * y / 672 << 8 >> 7);
    }
  
    // true if (x, y) lies between the lines through p1 and p2 perpendicular to p1-p2
    public static final boolean isBetween(int x, int y, int p1_x, int p1_y, int p2_x, int p2_y) {
    	int ax = p1_x - p2_x;
    	int ay = p1_y - p2_y;
    	int cxy1 = (p2_x * x + p2_y * y) - (p1_x * x + p1_y * y);
    	return (cxy1 + (p1_x * ax + p1_y * ay) > 0) ^ (cxy1 + (p2_x * ax + p2_y * ay) > 0);
    }
  
    public static final boolean isNearSegment(int x, int y, int p1_x, int p1_y, int p2_x, int p2_y, int w) {
    	int ax = p1_x - p2_x;
    	int ay = p1_y - p2_y;
    	int cxy1 = (p2_x * x + p2_y * y) - (p1_x * x + p1_y * y);
    	if ((cxy1 + (p1_x * ax + p1_y * ay) > 0) ^ (cxy1 + (p2_x * ax + p2_y * ay) > 0)) {
    		return (Math.abs(-ay * x + ax * y + (p2_x * p1_y - p1_x * p2_y)) < w * approxDist(ax, ay));
    	}
    	return false;
    }
  
    public static final int sqrtApprox(int x) {
    	int y = x;
    	while (true) {
    		int y2 = y + (x / y << 8) >> 1;
    		if (((y >= y2) ? (y - y2) : (y2 - y)) < 256) {
    			return y;
    		}
    		y = y2;
    	} 
    }
  
    public static final void loadFormations() {
    	try {
    		DataInputStream in = new DataInputStream("/form.bin".getClass().getResourceAsStream("/form.bin"));
    		formationCount = in.readByte();
    		formations = new byte[formationCount * 67];
    		in.readFully(formations);
    		in.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	} 
    }
  
    public static final void countStat(int teamID, int statID) {
    	matchStats[teamID][statID]++;
    }
  
    public static final void recordResult(int side) {
    	Unit scorer;
    	if (matchPhase == 99) {
    		scorer = Battle.setPieceTaker;
    	} else {
    		scorer = Unit.lastFocus;
    	}
    	
    	int idx;
    	if ((idx = Battle.home.score + Battle.away.score - 1) < 100) {
    		goalLog[idx][0] = (byte) side;
    		goalLog[idx][2] = (byte) scorer.side.playerIndex;
    		if (matchPhase == 3 || matchPhase == 4) {
    			goalLog[idx][3] = (byte) (minutes + 90);
    		} else if (matchPhase == 99) {
    			goalLog[idx][3] = -1;
    		} else {
    			goalLog[idx][3] = (byte) minutes;
    		} 
    		goalLog[idx][4] = (byte) seconds;
    		if (scorer.side.playerIndex == 0) {
    			for (int i = 0; i < 11; i++) {
    				if (homeLineup[scorer.slot] == playerNames[0][i]) {
    					goalLog[idx][1] = (byte) i;
    					return;
    				} 
    			} 
    		} else {
    			goalLog[idx][1] = (byte) scorer.slot;
    		} 
    	} 
    }
  
    static final void loadDatabase() {
    	database = new byte[7083];
    	readResource("/db.bin", database);
    	readTeamCodes();
    }
  
    private static void readTeamCodes() {
    	for (int idx = 0; idx < 49; idx++) {
    		teamCodes[idx] = new String(database, 49 + (idx << 4) + 3, 3);
    	}
    }
  
    /**
     * Reads database team number team into side: name, kit colors, players and ratings. kit 1 selects the
     * second kit.
     */
    static final void loadTeam(int side, int team, int kit) {
    	int ptr = 49 + (team << 4);
    	short o1 = readShort(database, ptr);
    	ptr += 2;
    	byte l1 = database[ptr++];
    	teamNames[side] = readString(o1, l1);
    	if (teamNames[side].equals("sp1")) {
    		teamNames[side] = "TÜRKEI";
    	} else if (teamNames[side].equals("sp2")) {
    		teamNames[side] = "DÄNEMARK";
    	} else if (teamNames[side].equals("sp3")) {
    		teamNames[side] = "MÜNCHEN";
    	} 
    	ptr += 3;
    	byte c1 = database[ptr++];
    	byte l2 = database[ptr++];
    	byte u1 = database[ptr++];
    	byte c2 = database[ptr++];
    	byte l3 = database[ptr++];
    	byte u2 = database[ptr++];
    	if (side == 0) {
    		kitA = database[ptr++];
    		Battle.home.setKit(kitA);
    	} else {
    		kitB = database[ptr++];
    		Battle.away.setKit(kitB);
    	} 
    	if (kit == 0) {
    		kitColors[side] = c1;
    		Sprite.buildTable(side, 13, c1, l2, u1);
    	} else {
    		kitColors[side] = c2;
    		Sprite.buildTable(side, 13, c2, l3, u2);
    	} 
    	short o2 = readShort(database, ptr);
    	ptr += 2;
    	loadPlayers(side, o2);
    	byte format = database[ptr];
    	teamRatings[side][0] = (byte) (format >> 4 & 0x3);
    	teamRatings[side][1] = (byte) (format & 0x3);
    }

    static final void loadPlayers(int side, int offset) {
    	for (int player = 0; player < 11; player++) {
    		int m = side * 77 + player * 7;
    		int ptr = 833 + (offset + player - 1 << 2);
    		short o3 = readShort(database, ptr);
    		ptr += 2;
    		int l1 = (database[ptr++] & 0x7) + 4;
    		playerNames[side][player] = readString(o3, l1);
    		short s1 = database[ptr++];
    		playerAttributes[m + 0] = (byte) (3 - (s1 & 0x3));
    		playerAttributes[m + 1] = (byte) (3 - (s1 >> 2 & 0x3));
    		playerAttributes[m + 2] = (byte) (3 - (s1 >> 4 & 0x3));
    		playerAttributes[m + 3] = (byte) (3 - (s1 >> 6 & 0x3));
    		playerAttributes[m + 4] = (byte) randomRange(0, 4);
    	} 
    }
  
    public static final int readResource(String fileName, byte[] buf) {
    	try {
    		InputStream in;
    		if ((in = fileName.getClass().getResourceAsStream(fileName)) == null) {}
    		// One read may return fewer bytes than asked, so it goes on until buf is full or the
    		// stream ends.
    		int r = 0;
    		for (int n; r < buf.length && (n = in.read(buf, r, buf.length - r)) > 0; r += n) {}
    		in.close();
    		return r;
    	} catch (Exception e) {
    		return -1;
    	} 
    }
  
    static final String readString(int off, int l) {
    	byte[] buf = new byte[l];
    	System.arraycopy(database, 2989 + off, buf, 0, l);
    	return new String(buf);
    }
  
    /**
     * Reads 13 sounds whose sizes come from the differences of a little-endian offset table.
     */
    private static void loadSounds() {
    	releaseSounds();
    	try {
    		DataInputStream in = new DataInputStream("/sound.bin".getClass().getResourceAsStream("/sound.bin"));
    		byte[] idx = new byte[56];
    		in.skip(4L);
    		in.readFully(idx, 0, idx.length);
    		soundData = new byte[13][];
    		for (int m = 0; m < 13; m++) {
    			int size = readIntLE(idx, m + 1 << 2) - readIntLE(idx, m << 2);
    			soundData[m] = new byte[size];
    			in.readFully(soundData[m]);
    		} 
    		in.close();
    	} catch (Exception e) {
    		return;
    	} 
    }
  
    private static void releaseSounds() {
    	currentClip = null;
    	if (soundData != null) {
    		for (int idx = 0; idx < soundData.length; idx++) {
    			soundData[idx] = null;
    		}
    		soundData = (byte[][]) null;
    	} 
    }
  
    public static final void playSound(int id) {
    	if (soundSetting > 0 || id < 0 || id >= soundData.length) {
    		return;
    	} 
    	try {
    		currentClip = null;
    		currentClip = new AudioClip(1, soundData[id], 0, soundData[id].length);
    		currentClip.play(1, 5);
    	} catch (Exception e) {
    		return;
    	} 
    }
  
    public static final int byDifficulty(int easy, int normal, int hard) {
    	if (difficulty == 0) {
    		return easy;
    	}
    	if (difficulty == 2) {
    		return hard;
    	}
    	return normal;
    }
  
    public static final boolean byDifficultyFlag(boolean easy, boolean normal, boolean hard) {
    	if (difficulty == 0) {
    		return easy;
    	}
    	if (difficulty == 2) {
    		return hard;
    	}
    	return normal;
    }
  
    // key sequence on the main menu that unlocks the cheat menu
    private static void updateCheatCode() {
    	if (!cheatsEnabled) {
    		if (animTicks == 1) {
    			cheatStep = 0;
    		}
    		if ((cheatStep == 0 && isKeyHeld(1024)) || (cheatStep == 1 && isKeyHeld(64)) || (cheatStep == 2 && isKeyHeld(128)) || (cheatStep == 3 && isKeyHeld(32))) {
    			cheatStep++;
    		} else if (anyKeyHeld()) {
    			cheatStep = 0;
    		} 
    		if (cheatStep == 4) {
    			cheatsEnabled = true;
    		} 
    	} 
    	if (cheatsEnabled) {
    		graphics.setClip(0, 0, 176, 220);
    		graphics.setColor(16777215);
    		graphics.drawString("Cheat mode enabled", 0, 0, 0);
    	} 
    }
  
    private static void updateCheatMenu() {
    	if (Battle.state != 0 || matchMode == 2) {
    		return;
    	} 
    	if (isKeyHeld(2048)) {
    		cheatMenuVisible = !cheatMenuVisible;
    	}
    	if (cheatMenuVisible) {
    		graphics.setClip(0, 0, 176, 220);
    		graphics.setColor(0);
    		graphics.fillRect(0, 0, 176, 220);
    		graphics.setColor(16777215);
    		graphics.drawString("*: back", 0, 0, 0);
    		graphics.drawString("1: power cut", 0, 15, 0);
    		graphics.drawString("2: forza milan", 0, 30, 0);
    		graphics.drawString("3: qiao inter", 0, 45, 0);
    		if (isKeyHeld(128)) {
    			matchPhase = 4;
    			endPeriod();
    			cheatMenuVisible = false;
    		} else if (isKeyHeld(1)) {
    			Battle.setState(1, 1, 0, 0);
    			Battle.teams[0].score++;
    			updateScoreImage();
    			recordResult(0);
    			Battle.phase = 2;
    			cheatMenuVisible = false;
    		} else if (isKeyHeld(2)) {
    			Battle.setState(1, 0, 0, 0);
    			Battle.teams[1].score++;
    			updateScoreImage();
    			recordResult(1);
    			Battle.phase = 2;
    			cheatMenuVisible = false;
    		} 
    	} 
    }
  
    protected final void hideNotify() {
    	keysDown = 0;
    	if (screenState == 4) {
    		setScreen(2);
    		setMenuState(217);
    		pausedMatch = true;
    	} 
    	resumeScreen = 4;
    	if (currentMenu == 50) {
    		setMenuState(217);
    		pausedMatch = true;
    		resumeScreen = 2;
    	} 
    	if (currentClip != null) {
    		currentClip.pause();
    		resumeSound = true;
    	} 
    }
}
