/*
 * Runs a racing game on a MIDP canvas drawn in a 128-pixel square: the constructor starts a worker
 * thread whose run loop does one frame about every 100 ms. Each frame advances the logic of the
 * current screen, repaints synchronously, then dispatches buffered key input and at most one
 * deferred screen command. The integer state field selects both the per-frame logic in run and the
 * drawing in paint, and handleCommand switches it, usually through setPendingCommand paired with
 * menu.setAction so the change lands after a repaint. Key callbacks only record codes and, during
 * a race, set input bits that the car physics reads each frame. Lap crossings fill lapRecords,
 * updateRanking turns those and the rival estimates from generateLevel into heat, level and season
 * tables, and persist keeps the career and the options in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas: all UI screens, modes, input, audio.
 */
public final class RaceCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Track renderer and level data.
     */
    static TileMap game;
    /**
     * The player's car.
     */
    Car car;
    /**
     * Menu screens.
     */
    MenuScreen menu = null;
    /**
     * True when a saved career exists.
     */
    public boolean hasSave = false;
    /**
     * Set when any redraw is needed.
     */
    public boolean needRepaint = false;
    /**
     * Backdrop sprite for the result and entry screens; drawBackdrop loads it lazily and
     * startTrack releases it, so it must be loaded whenever startTrack runs.
     */
    Sprite splash = null;
    /**
     * Records which image splash currently holds; drawBackdrop compares it with each call's flag
     * to decide whether to reload.
     */
    boolean splashVariant = false;
    /**
     * Last key code from keyPressed; run consumes and clears it once per frame, so only the latest
     * press between two frames is handled.
     */
    int pendingKey = 0;
    /**
     * Set by keyReleased; run clears it each frame without acting on it.
     */
    int lastKeyReleased = 0;
    /**
     * Last auto-repeat code; run hands it to handleKeyRepeat unless it is -20, -21 or -5, then
     * clears it.
     */
    int lastKeyRepeated = 0;
    /**
     * Splash image for states 8 and 9, created lazily in paint (image 14 for state 8, 15 for state
     * 9); handleCommand releases it on entering state 9 so paint loads the second image, and again
     * on code 0.
     */
    Sprite titleSprite;
    /**
     * Font for the speed readout and the start countdown.
     */
    public static Font bigFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);
    /**
     * Font for most text.
     */
    public static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    /**
     * Loading-screen progress: 0..100 via setProgress().
     */
    int progress = 0;
    /**
     * True once loading has finished.
     */
    private boolean loaded = false;
    /**
     * Set by startTrack to a randomly chosen wrapped text and cleared when the player leaves the
     * loading screen.
     */
    String[] introLines = null; // Text shown on the loading screen
    // Results screen: scrollable ranked list (up to 10 rows)
    int menuScroll = 0;             // Top visible row
    /**
     * Ranked row indices (0..8 = rivals, 9 = player).
     */
    int[] rankOrder = new int[10];
    /**
     * Times matching rankOrder order.
     */
    long[] rankTimes = new long[10];
    /**
     * Also reused as the finish delay: after the last lap it counts down 20 frames in state 15
     * before results are computed.
     */
    int countdownTicks = 0;               // Frames left to show the lap difference
    // ---- Race state -----------------------------------------------------
    long startTime = 0;                // Elapsed race time, or a timestamp on timed screens
    /**
     * Holds the race clock during a race and is reused for final times on the result and menu
     * screens.
     */
    String timeText = "";                // Formatted elapsed time
    /**
     * Indexed by the lap just completed; a positive value means behind the reference and is drawn
     * in red with a plus sign. The slot at index pathCount receives the finish time.
     */
    long[] lapDiffs = new long[6];        // Difference to the reference time per lap
    /**
     * Holds the cumulative elapsed time at each crossing, not per-lap durations.
     */
    long[] lapTimes = new long[6];        // Player lap times
    /**
     * Current lap counter.
     */
    public static int currentLap = 0;
    // HUD state
    String lapDiffText = "";              // Formatted difference string
    // Result of the last lap check; 1 when a lap line was crossed, -1 shows a warning
    static int lapResult = 0;
    /**
     * drawHud colours a completed gauge segment green only for a positive entry.
     */
    int[] lapTrend = new int[6];        // Positive = faster than reference, negative = slower
    // ---- Season state --------------------------------------------------
    byte position = 10;   // Player rank in current heat
    /**
     * Also selects the row of levelWeights and, with subLevel, the track row; reaching 8 ends the
     * career on the standings screen.
     */
    byte level = 0;   // Current championship level (0-8)
    /**
     * First index of lapEstimates and lapRecords; level 0 has one heat, so it never advances
     * there.
     */
    byte subLevel = 0;   // Heat within level (0-1)
    // Time trial mode
    public boolean timeTrialMode = false;
    // Lap records indexed as [heat][lap]
    long[][] lapRecords = new long[2][5];
    // ---- Screen states --------------------------------------------------
    public int state = 8;
    /**
     * State to return to when the pause menu is closed; set when the pause menu opens from state
     * 13 or 16.
     */
    static int lastState = 8;
    /**
     * Option toggles; index 0 switches music.
     */
    public static boolean[] options = {true, true, true};
    /**
     * Scratch buffer for a serialized record; persist sets it to null after every call.
     */
    byte[] recordBytes;
    /**
     * Language string table.
     */
    public static StringTable strings = null;
    /**
     * Turn direction sign.
     */
    Sprite turnArrow = null;
    /**
     * Position rank badge sprite.
     */
    Sprite positionBadge = null;
    Sprite headerIcon = null; // HUD icon at the top left
    Sprite wheelIcon = null;
    Sprite finishIcon = null; // "Finished" overlay
    Sprite gearIcon = null; // Icon beside the speed readout
    Sprite rankIcon = null; // Icon beside the position number
    // ---- Hi-score state -------------------------------------------------
    int recordCount = 0;              // Stored hi-score entries
    /**
     * True after new record inserted.
     */
    public boolean recordsChanged = false;
    /**
     * Index of the freshly inserted record.
     */
    public int newRecordIndex = 0;
    /**
     * Hi-score names, paired by index with recordTimes and kept sorted by time, fastest first;
     * only the first recordCount entries are meaningful.
     */
    String[] recordNames = {"", "", "", "", "", "", "", "", "", "", ""};
    long[] recordTimes = new long[10];
    // ---- Ranking state --------------------------------------------------
    public String[] rankNames;             // Competitor names (from strings)
    /**
     * Rival slot assignments.
     */
    public int[] rankSlots = new int[10];
    /**
     * Season total [0..8] + player [9].
     */
    public long[] totalTimes = new long[10];
    // ---- Name entry -----------------------------------------------------
    int nameCursor;                                // Current cursor position
    char[] nameChars = new char[10];               // Editable name buffer
    /**
     * Which character of the current key's group the next press writes; reset when a different key
     * is pressed or the cursor advances.
     */
    private static int charIndex = 0;            // 0..keyCharCounts[key]-1
    /**
     * Copied from the player's season total when the record table can accept it.
     */
    long newTime = 0; // Season time to be entered in the records
    /**
     * Advanced every frame in state 21; reaching 20 on a filled slot moves the cursor on, and its
     * bit 1 drives the cursor blink.
     */
    int blinkTicks;                            // Cursor blink counter
    // Key cycling
    int[] keyCharCounts = {2, 10, 4, 4, 4, 4, 4, 5, 4, 5}; // chars per digit key
    /**
     * Read in consecutive groups sized by keyCharCounts, not by the visual rows: key 0 covers ' '
     * and '0', key 1 the ten from '.' to '1', key 2 'a', 'b', 'c', '2', and so on, so each group
     * ends with its own digit.
     */
    char[] keyChars = { // phone-keypad layout
            ' ', '0', '.', ',', '-', '\'', '@', ':', '!', '?', '/',
            '1', 'a', 'b', 'c',
            '2', 'd', 'e', 'f',
            '3', 'g', 'h', 'i',
            '4', 'j', 'k', 'l',
            '5', 'm', 'n', 'o',
            '6', 'p', 'q', 'r', 's',
            '7', 't', 'u', 'v',
            '8', 'w', 'x', 'y', 'z',
            '9'
    };
    /**
     * Caps-lock toggle.
     */
    boolean capsOn = false;
    // ---- Track options --------------------------------------------------
    public int[] levelOptions = {1, 2, 4, 1, 2, 4, 1, 3, -1, 1, 2, 4,
            1, 2, 4, 1, 2, 4, 1, 3, -1, 0, 3, -1, 0, 3, -1};
    /**
     * Four strings from the table used on the level briefing.
     */
    String[] helpText = null;
    /**
     * Loaded by handleCommand for the briefing screen from string entry 90 plus the level; paint
     * shows its first two lines.
     */
    String[] helpLines = null;
    /**
     * Leading rival of the previous lap.
     */
    public byte bestIndex = 0;
    /**
     * Rivals sorted by time for the current lap.
     */
    public byte[] sortOrder = new byte[9];
    // Opponent lap time estimates: [heat][lap][rival]
    public long[][][] lapEstimates = new long[2][5][9];
    // Base track times: 17 configurations x 5 laps
    public int[][] levelBaseTimes = {
            {58000, 108000, 150000, 189000, 232000},
            {49000, 119000, 185000, 239000, 276000},
            {79000, 123000, 160000, 200000, 230000},
            {66000, 119000, 166000, 230000, 270000},
            {64000, 112000, 169000, 205000, 230000},
            {45000, 125000, 175000, 210000, 277000},
            {43000, 88000, 125000, 175000, 203000},
            {74000, 104000, 131000, 190000, 239000},
            {55000, 127000, 184000, 211000, 259000},
            {52000, 137000, 183000, 218000, 246000},
            {38000, 109000, 176000, 230000, 266000},
            {80000, 154000, 205000, 246000, 291000},
            {55000, 106000, 172000, 228000, 298000},
            {52000, 104000, 177000, 226000, 264000},
            {31000, 80000, 138000, 173000, 218000},
            {33000, 82000, 123000, 170000, 190000},
            {58000, 107000, 160000, 210000, 256000}
    };
    // Rival weights per level
    public int[][] levelWeights = {
            {85, 89, 100, 88, 100, 92, 93, 92, 95},
            {80, 76, 100, 76, 95, 77, 79, 80, 85},
            {89, 88, 91, 89, 100, 93, 93, 92, 98},
            {89, 90, 93, 87, 100, 92, 90, 97, 94},
            {86, 86, 89, 84, 98, 94, 100, 95, 95},
            {89, 88, 99, 87, 100, 93, 93, 98, 100},
            {91, 87, 89, 82, 95, 90, 93, 94, 100},
            {88, 91, 93, 88, 100, 92, 93, 98, 96},
            {92, 90, 91, 92, 100, 92, 93, 96, 97}
    };
    /**
     * Rows are 0 for level 0 and 2L-1, 2L for the two heats of level L; a row is overwritten only
     * when its level's best total improves.
     */
    public long[][] ghostLaps = new long[17][5]; // Best split times per track
    /**
     * Zero means no best recorded yet; any finished total then replaces it.
     */
    public long[] bestTotals = new long[9];  // Best overall total per level
    /**
     * Raised only outside time trial, when level 0 or the second heat of a level finishes, to one
     * past that level.
     */
    public int unlockedLevel = 0;            // Highest unlocked level
    static Random random = new Random();
    String suffix = null; // Suffix string for position display ("st", "nd", etc.)
    /**
     * prepareRound sets 4 with startTime 0, so the first state-16 frame drops it to 3 at once; the
     * display then steps 3, 2, 1 and string 107 about a second apart, and the race starts once it
     * falls below zero.
     */
    int countdownValue = 0; // Start countdown value
    /**
     * During name entry the same field instead remembers the last digit key; the key callbacks
     * only touch it in state 13, so the two uses never overlap.
     */
    public static int inputFlags = 0; // 1 = left, 2 = right, 4 = key 5/down
    /**
     * Pause flag.
     */
    public boolean paused = false;
    /**
     * Game loop running flag.
     */
    public boolean running = true;
    /**
     * Skip paint on next frame.
     */
    public boolean skipPaint = false;
    /**
     * Both soft-key commands have blank labels and equal priority; commandAction tells them apart
     * by object identity.
     */
    private Command okCommand;
    private Command backCommand;
    int rowHeight = 0;                             // Height of the header row
    int lineHeight = 0;                             // Height of other rows
    /**
     * Measured across the sleep as well as the work, so adding it to the race clock in state 13
     * tracks wall time.
     */
    long frameTime;                            // Time since last frame
    int displayedSpeed = 0;     // Displayed speed value, animates toward target
    /**
     * Holds two 6-pixel columns of arrows; drawScrollArrows picks a column by shifting the image
     * under a small clip.
     */
    private Image arrowImage;                      // Scroll indicator arrow
    // Apply pending command after repaint
    public int pendingCommand = -1;          // Deferred state machine command
    /**
     * Only compared with -1: any other value makes run open the screen queued earlier by
     * menu.setAction.
     */
    public int pendingArg = -1;          // Argument for pending command

    /**
     * Builds the soft-key commands, font metrics, string table, saved options, track renderer and
     * menus, then queues the first splash state and starts the loop thread. Everything after the
     * commands sits in one try, so a failure there leaves later fields unset while the thread
     * still starts.
     */
    public RaceCanvas() {
        // Soft-key commands with blank labels
        okCommand = new Command(" ", Command.SCREEN, 1);
        backCommand = new Command(" ", Command.SCREEN, 1);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);

        // Initialize rendering metrics before any draw pass.
        try {
            // Rows are the small font height plus 5 pixels and the header row 2 more; a 12-pixel
            // font gives 17 and 19.
            lineHeight = smallFont.getHeight() + 5;
            rowHeight = lineHeight + 2;

            // Zero out player best totals
            for (int i = 0; i < 9; i++) {
                bestTotals[i] = 0;
            }

            // Zero out ghost lap records
            for (int i = 0; i < 17; i++) {
                for (int j = 0; j < 5; j++) {
                    ghostLaps[i][j] = 0;
                }
            }

            // Load string table, then persisted options.
            strings = new StringTable("/en.lng");
            // Loads only the options store; the career branch of persist writes into
            // menu.selections, which does not exist until MenuScreen is built below.
            persist(true, true);
            loaded = false;
            game = new TileMap(this);

            menu = new MenuScreen(this);

            // Load competitor names and help lines from string table.
            rankNames = strings.getStrings(64, 10);
            helpText = strings.getStrings(79, 4);

            // Set directly instead of through setProgress, which would repaint before the canvas
            // is shown.
            progress = 100;
            startTime = System.currentTimeMillis();
            loaded = true;
            // Queues state 8 with no menu argument; run's state-8 timer measures its 3 seconds
            // from the startTime set just above.
            setPendingCommand(8, -1);

            try {
                // On failure arrowImage stays null and the resource path is printed to the
                // console.
                arrowImage = Image.createImage("/updown.png");
            } catch (Exception e) {
                System.out.println("/updown.png");
                arrowImage = null;
            }
        } catch (Exception ex) {
        }
        running = true;
        // Start the main game loop thread
        new Thread(this).start();
    }

    // Starts a new career at the first level and clears the season totals
    public final void newCareer() {
        // hasSave is written to the options store right away, so the previous career no longer
        // counts as saved.
        hasSave = false;
        persist(false, true);
        level = 0;
        subLevel = 0;
        // Resets the steering, suspension and gearing choices, the same three indices persist
        // stores with a career.
        menu.selections[1] = 1;
        menu.selections[3] = 0;
        menu.selections[4] = 0;
        for (int i = 0; i < 10; i++) {
            totalTimes[i] = 0L;
        }
        // Fills lapEstimates for level 0 before the first race; each later level needs its own
        // generateLevel call before its heats.
        generateLevel(level);
    }

    // Drop race resources
    public final void releaseResources() {
        // Drops the HUD sprites, car and map data between races; the repeated System.gc calls give
        // the collector a chance to reclaim each group before the next large allocation.
        turnArrow = null;
        wheelIcon = null;
        positionBadge = null;
        headerIcon = null;
        finishIcon = null;
        rankIcon = null;
        gearIcon = null;
        System.gc();
        if (car != null) {
            car.releaseSprites();
        }
        car = null;
        System.gc();
        System.gc();
        // game is built once in the constructor and reused, so the next startTrack loads new data
        // into the same renderer.
        game.release();
        System.gc();
    }

    // Loads the track for the current level and heat, creates the car,
    // resets laps and places the camera

    public final void startTrack() {
        // Stops music and frees the result backdrop before track data, HUD sprites and the car are
        // created; splash must have been loaded by drawBackdrop beforehand.
        System.gc();
        stopMusic();
        splash.release();
        splash = null;
        System.gc();

        // Create HUD sprites
        turnArrow = new Sprite(13, 22, 22);
        wheelIcon = new Sprite((byte) 9);
        positionBadge = new Sprite((byte) 11);
        headerIcon = new Sprite((byte) 12);
        rankIcon = new Sprite((byte) 16);
        finishIcon = new Sprite((byte) 10);
        gearIcon = new Sprite((byte) 17);
        System.gc();

        displayedSpeed = 0;

        // Pick a random text for the loading screen.
        introLines = strings.wrapText(84 + randomBelow(6), smallFont, 118);
        // The intro text is one of six strings starting at entry 84, wrapped to 118 pixels.
        // Switching to state 7 before loading lets each setProgress call repaint the loading bar
        // while the work continues on this thread.
        state = 7;
        setProgress(0);
        loaded = false;
        System.gc();

        game.loadMeta(4);
        System.gc();
        // Load tile atlas.
        game.loadTileAttrs("/all.atr");
        System.gc();

        // Load the level.
        if (level == 0) {
            game.loadLevel(0);
        } else {
            // Track files are numbered like ghostLaps rows: 0 for level 0, otherwise (level-1)*2 +
            // subLevel + 1, so level 3 heat 2 loads 6.
            game.loadLevel((level - 1) * 2 + (subLevel + 1));
        }
        System.gc();

        game.lastMarkerRow = 0;
        System.gc();

        car = new Car(game);
        System.gc();
        setProgress(60);

        // Reset per-race player input flags.
        inputFlags = 0;

        // Place car at the start marker.
        car.position = FixedMath.makeVector(
                car.pixelsToWorld(game.doorX * 16 + 8),
                car.pixelsToWorld(game.doorY * 16));
        car.setAngle(205887);
        car.setPosition(car.position);
        setProgress(70);

        // Equip the car based on menu selections.
        car.tyreSetting = menu.selections[0];
        // The steering choice indexes both the steering limit and the turn rate tables and the
        // suspension choice the damping table; tyre and engine choices are stored as raw indices.
        car.maxSteer = car.steerLimits[menu.selections[1]];
        car.steerSpeed = car.turnRates[menu.selections[1]];
        car.engineSetting = menu.selections[2];
        car.dampFactor = car.dampTable[menu.selections[3]];
        // Gearing choice
        if (menu.selections[4] == 0) {
            // Gearing choice 0 selects gear table A with the lower top speed, any other choice
            // table B with the higher one.
            car.gearTable = car.gearSpeedsA;
            car.maxSpeed = 268697;
        } else {
            car.gearTable = car.gearSpeedsB;
            car.maxSpeed = 281804;
        }
        setProgress(80);

        // Reset lap counters.
        currentLap = 0;
        // Only the five lap slots are cleared; the finish-time slot is overwritten at the next
        // finish.
        lapResult = 0;
        for (int i = 0; i < 5; i++) {
            lapDiffs[i] = 0;
        }

        // Heading points up the screen: fixed-point vector [0, -65536]
        car.finished = false;
        car.speed = 0;
        displayedSpeed = 0;
        car.driveDirection = FixedMath.makeVector(0, -65536);

        // Center the camera on a point ahead of the car.
        int[] ahead = FixedMath.addVector(car.position, FixedMath.scaleVector(car.driveDirection, car.pixelsToWorld(64)));
        // The camera starts on a point 64 pixels ahead along the heading; subtracting half the
        // screen and dividing by 16 turns it into the tile to centre on.
        int pointX = car.worldToPixels(ahead[0]);
        int pointY = car.worldToPixels(ahead[1]);
        int halfWidth = getWidth() >> 1;
        int halfHeight = getHeight() >> 1;
        game.centerOn((pointX - halfWidth) / 16, (pointY - halfHeight) / 16);
        // Sixteen scrollCamera passes let the incremental follow settle before the first frame,
        // since each pass moves at most 16 steps per axis.
        for (int i = 0; i < 16; i++) {
            scrollCamera();
        }
        // Discards keys pressed while loading, so the loading screen waits for a fresh press
        // before prepareRound.
        pendingKey = 0;
        loaded = true;
        setProgress(100);
    }

    // Sets up the pre-race countdown, the starting position and the rival order

    public final void prepareRound() {
        // startTime is 0 because state 16 treats it as a timestamp, which makes the first
        // countdown step immediate; state 13 resets it to 0 before the clock counts.
        countdownValue = 4;
        countdownTicks = 0;
        startTime = 0;
        currentLap = 0;
        // Compute starting position from season times.
        if (level == 0) {
            position = 10;
        } else {
            // On later levels the grid follows the season totals: 1 plus the rivals strictly
            // ahead, so ties go to the player; two rivals with smaller totals give position 3.
            position = 1;
            for (int i = 0; i < 9; i++) {
                if (totalTimes[i] < totalTimes[9]) {
                    position++;
                }
            }
        }
        lapResult = 0;
        sortLapOrder();
        timeText = formatTime(startTime);
        state = 16;
    }

    public final void sortLapOrder() {
        // Starts from identity, so every call reorders all nine rivals from scratch by their
        // cumulative estimate at currentLap in the current heat; sortOrder[0] is then the leader,
        // and with the strict comparison equal times keep the lower rival index first.
        for (int i = 0; i < 9; i++) {
            sortOrder[i] = (byte) i;
        }
        boolean swapped;
        do {
            swapped = false;
            for (int j = 0; j < 8; j++) {
                if (lapEstimates[subLevel][currentLap][sortOrder[j]] > lapEstimates[subLevel][currentLap][sortOrder[j + 1]]) {
                    byte tmp = sortOrder[j];
                    sortOrder[j] = sortOrder[j + 1];
                    sortOrder[j + 1] = tmp;
                    swapped = true;
                }
            }
        } while (swapped);
    }

    // Subtract this level's final times from season totals
    public final void subtractLevelTimes() {
        // Undoes what updateRanking(0, true) adds: each rival's final estimate and the player's
        // final time for heat 1, and on levels above 0 for heat 2 as well.
        for (int i = 0; i < 9; i++) {
            totalTimes[i] -= lapEstimates[0][4][i];
            if (level != 0) {
                totalTimes[i] -= lapEstimates[1][4][i];
            }
        }

        totalTimes[9] -= lapRecords[0][4];
        if (level != 0) {
            totalTimes[9] -= lapRecords[1][4];
        }
    }

    // Find position by comparing the player time with the sorted rival times
    public final int rankOf(long time) {
        // sortOrder must be current for currentLap. The result is one more than the number of
        // rivals strictly faster, so a tie goes to the player: with sorted times 60000 and 62000,
        // both 61000 and 62000 give 2.
        for (int i = 0; i < 9; i++) {
            if (time <= lapEstimates[subLevel][currentLap][sortOrder[i]]) {
                return i + 1;
            }
        }

        // Slower than all nine rivals.
        return 10;
    }

    // Build the ranking array for the results screen.
    // Bubble sort ascending by time;
    // scroll offset to show the player row (offset by 1 for top header)

    public final void updateRanking(int mode, boolean addToTotals) {
        // Mode 0 ranks one heat, mode 1 the two heats of the level added together, any other mode
        // the season totals. rankOrder holds row ids (9 is the player) and rankTimes their times,
        // sorted together below.
        menuScroll = 0;
        if (mode == 0) {
            // Time trial shows the player alone, so no sorting or scroll is needed.
            if (timeTrialMode) {
                rankTimes[0] = lapRecords[subLevel][4];
                rankOrder[0] = 9;
                return;
            }
            // Before sorting, slot i holds competitor i, so each time is read by index.
            for (int i = 0; i < 10; i++) {
                rankOrder[i] = i;
                if (rankOrder[i] != 9) {
                    rankTimes[i] = lapEstimates[subLevel][4][i];
                } else {
                    rankTimes[i] = lapRecords[subLevel][4];
                }
            }

            // Only a finished career heat passes true; rankSlots is reset to identity so mode 2
            // later reads totalTimes indexed by competitor.
            if (addToTotals) {
                for (int i = 0; i < 10; i++) {
                    rankSlots[i] = i;
                    if (i != 9) {
                        totalTimes[i] += lapEstimates[subLevel][4][i];
                    } else {
                        totalTimes[i] += lapRecords[subLevel][4];
                    }
                }

            }
        } else if (mode == 1) {
            if (timeTrialMode) {
                // Reads heat index subLevel - 1, so this branch expects to run after heat 2 with
                // subLevel 1.
                rankTimes[0] = lapRecords[subLevel][4] + lapRecords[subLevel - 1][4];
                rankOrder[0] = 9;
                return;
            }
            // Takes the ids from the rankOrder left by the preceding mode-0 call; all ten ids are
            // present and only their order changes in the sort.
            for (int i = 0; i < 10; i++) {
                if (rankOrder[i] != 9) {
                    rankTimes[i] = lapEstimates[0][4][rankOrder[i]] + lapEstimates[1][4][rankOrder[i]];
                } else {
                    rankTimes[i] = lapRecords[subLevel][4] + lapRecords[subLevel - 1][4];
                }
            }

        } else {
            // Copies instead of sorting rankSlots and totalTimes in place, so the season arrays
            // keep their per-competitor indexing.
            System.arraycopy(rankSlots, 0, rankOrder, 0, rankSlots.length);
            System.arraycopy(totalTimes, 0, rankTimes, 0, totalTimes.length);
        }
        // Bubble sort moves each id with its time; the strict comparison leaves equal times in
        // their current order.
        boolean swapped;
        do {
            swapped = false;
            for (int j = 0; j < 9; j++) {
                if (rankTimes[j] > rankTimes[j + 1]) {
                    long time = rankTimes[j];
                    rankTimes[j] = rankTimes[j + 1];
                    rankTimes[j + 1] = time;
                    int order = rankOrder[j];
                    rankOrder[j] = rankOrder[j + 1];
                    rankOrder[j + 1] = order;
                    swapped = true;
                }
            }
        } while (swapped);
        for (int k = 0; k < 10; k++) {
            if (rankOrder[k] == 9) {
                menuScroll = k;
                break;
            }
        }
        // Scrolls so one row above the player shows, then caps the top row at 6, the last that
        // still fills four visible lines out of ten. Player 3rd (index 2) gives top row 1; player
        // 10th gives 8, capped to 6.
        if (menuScroll > 0) {
            menuScroll--;
        }
        if (menuScroll > 6) {
            menuScroll = 6;
        }
    }

    /**
     * Thread body: one frame per iteration with state logic, a synchronous repaint, a sleep pacing
     * to about 100 ms, then input and one deferred command. Exceptions inside a frame are
     * swallowed so the loop continues; leaving the loop closes the application through
     * RallyMidlet.exitApp.
     */
    public final void run() {
        int step = 65536;  // 1.0 in fixed-point (physics step size)
        startMusic();
        while (running) {
            // While paused every other step is skipped, including repaint and input; pause and
            // resume flip the flag from the system visibility callbacks.
            System.gc();
            if (paused) {
                continue;
            }
            long frameStart = System.currentTimeMillis();
            try {
                switch (state) {
                    case 8:
                        // The splash screens use startTime as a timestamp: after 3 seconds state 8
                        // queues state 9 and state 9 queues the main menu, restamping each time.
                        if (System.currentTimeMillis() - startTime > 3000L) {
                            startTime = System.currentTimeMillis();
                            setPendingCommand(9, -1);
                        }
                        break;

                    case 9:
                        if (System.currentTimeMillis() - startTime > 3000L) {
                            startTime = System.currentTimeMillis();
                            setPendingCommand(0, 0);
                        }
                        break;

                    // State 11 likewise goes back to the main menu after 3 seconds.
                    case 11:
                        if (System.currentTimeMillis() - startTime > 3000L) {
                            setPendingCommand(0, 0);
                            menu.setAction(0, 0);
                        }
                        break;

                    case 13: // '\r'
                    case 15: // '\017'
                        // In state 13 this only times the lap-difference banner. In state 15 it is
                        // the finish delay: when it reaches zero the results are recorded, saved
                        // and the results screen is queued.
                        if (countdownTicks > 0) {
                            countdownTicks--;
                            if (countdownTicks == 0 && state == 15) {
                                if (level == 0) {
                                    // Finishing level 0 outside time trial unlocks level 1.
                                    if (!timeTrialMode && unlockedLevel == 0) {
                                        unlockedLevel = 1;
                                    }
                                    // A zero best means none recorded; a new best total also
                                    // copies its lap splits into ghost row 0.
                                    if (bestTotals[0] == 0L || bestTotals[0] > lapRecords[0][4]) {
                                        bestTotals[0] = lapRecords[0][4];
                                        System.arraycopy(lapRecords[0], 0, ghostLaps[0], 0, lapRecords[0].length);
                                    }
                                } else if (subLevel == 1) {
                                    // A level counts only after heat 2: it unlocks the next level,
                                    // and the two-heat sum is compared with the stored best,
                                    // copying each heat's splits into ghost rows 2L-1 and 2L.
                                    if (!timeTrialMode && unlockedLevel <= level) {
                                        unlockedLevel = level + 1;
                                    }
                                    if (bestTotals[level] == 0L || bestTotals[level] > lapRecords[0][4] + lapRecords[1][4]) {
                                        bestTotals[level] = lapRecords[0][4] + lapRecords[1][4];
                                        System.arraycopy(lapRecords[0], 0, ghostLaps[level * 2 - 1], 0, lapRecords[0].length);
                                        System.arraycopy(lapRecords[1], 0, ghostLaps[level * 2], 0, lapRecords[1].length);
                                    }
                                }
                                // skipPaint suppresses the next paint and blocks input while the
                                // ranking arrays are rebuilt; paint clears it.
                                skipPaint = true;
                                // Career heats add to the season totals and save the career;
                                // persist(false, false) also sets hasSave, which the options save
                                // right after then records.
                                if (!timeTrialMode) {
                                    updateRanking(0, true);
                                    persist(false, false);
                                } else {
                                    updateRanking(0, false);
                                }
                                persist(false, true);
                                startMusic();
                                setPendingCommand(17, -1);
                                // continue skips physics, repaint and input for this frame; the
                                // next iteration still runs one physics frame in state 15, then
                                // run frees the race resources and applies command 17.
                                continue;
                            }
                        }
                        // The first frame uses a step of 65536, later frames 8192; inputFlags
                        // carries the bits set by the key callbacks.
                        car.updatePhysics(step, inputFlags);
                        if (state == 13) {
                            // The clock adds the measured frame time only in state 13, so it stops
                            // once the finish is reached.
                            startTime = startTime + frameTime;
                            timeText = formatTime(startTime);
                        }
                        scrollCamera();
                        if (state != 15) {
                            // The tile under the car's centre (corner plus half a sprite frame,
                            // divided by the 16-pixel tile size) is checked against the path
                            // section of the current lap; 1 means its line was crossed.
                            lapResult = game.getPathSection(currentLap, (car.screenX + (car.carSprite.frameWidth >> 1)) / 16, (car.screenY + (car.carSprite.frameHeight >> 1)) / 16);
                            if (lapResult == 1) {
                                // Everything stored at a crossing is cumulative elapsed time; the
                                // difference is taken against the leader's cumulative estimate for
                                // this lap, or in time trial the stored best split.
                                position = (byte) rankOf(startTime);
                                lapTimes[currentLap] = startTime;
                                lapRecords[subLevel][currentLap] = startTime;
                                if (!timeTrialMode) {
                                    lapDiffs[currentLap] = startTime - lapEstimates[subLevel][currentLap][sortOrder[0]];
                                } else {
                                    lapDiffs[currentLap] = startTime - ghostLaps[level * 2 + subLevel - (level == 0 ? 0 : 1)][currentLap];
                                }
                                lapDiffText = formatTime(lapDiffs[currentLap]);
                                game.lastMarkerRow = 0;
                                // The lap is marked slower (-1) unless it beats a reference. On
                                // lap 0 the elapsed time is compared with the leading rival in
                                // career and with the best split in time trial; on later laps the
                                // lap's own duration is compared with the best-split duration and
                                // with the leader's lap, this lap's leader minus the previous
                                // leader in bestIndex. A best row still all zero never turns a lap
                                // green.
                                if ((currentLap >= 5 || ((timeTrialMode || currentLap != 0 || lapRecords[subLevel][0] >= lapEstimates[subLevel][0][sortOrder[0]]) && (currentLap == 0 || lapRecords[subLevel][currentLap] - lapRecords[subLevel][currentLap - 1] >= lapEstimates[subLevel][currentLap][sortOrder[0]] - lapEstimates[subLevel][currentLap - 1][bestIndex])))
                                        && (!timeTrialMode || currentLap != 0 || lapRecords[subLevel][0] >= ghostLaps[level * 2 + subLevel - (level == 0 ? 0 : 1)][0])
                                        && (currentLap == 0 || lapRecords[subLevel][currentLap] - lapRecords[subLevel][currentLap - 1] >= ghostLaps[level * 2 + subLevel - (level == 0 ? 0 : 1)][currentLap] - ghostLaps[level * 2 + subLevel - (level == 0 ? 0 : 1)][currentLap - 1])) {
                                    lapTrend[currentLap] = -1;
                                } else {
                                    lapTrend[currentLap] = 1;
                                }
                                currentLap++;
                                // Time trial keeps the lap-0 order; in career the previous leader
                                // is saved in bestIndex before re-sorting for the next lap.
                                if (!timeTrialMode) {
                                    if (currentLap < game.pathCount) {
                                        bestIndex = sortOrder[0];
                                        sortLapOrder();
                                    }
                                }
                                // Shows the lap difference for 20 frames, about two seconds at the
                                // 100 ms pace.
                                countdownTicks = 20;
                                // After the last path section the clock stops, the finish overlay
                                // shows and state 15 begins its delay; the finish time goes into
                                // the spare lapDiffs slot.
                                if (currentLap == game.pathCount) {
                                    lapDiffs[currentLap] = startTime;
                                    state = 15;
                                    car.finished = true;
                                }
                            }
                        }
                        break;

                    case 16: // '\020'
                        // Each second lowers countdownValue; below zero the clock resets to 0 and
                        // the race starts in state 13.
                        if (System.currentTimeMillis() - startTime > 1000L) {
                            countdownValue--;
                            startTime = System.currentTimeMillis();
                            if (countdownValue < 0) {
                                startTime = 0L;
                                state = 13;
                            }
                        }
                        break;

                    case 21: // '\025'
                        blinkTicks++;
                        // Auto-advance: after 20 frames without a key on a filled slot the cursor
                        // moves to the next empty slot, never past slot 8.
                        if (blinkTicks >= 20 && nameChars[nameCursor] != '\uFFFF' && nameCursor < 8) {
                            nameCursor++;
                            charIndex = 0;
                            blinkTicks = 0;
                        }
                        break;
                }
                // serviceRepaints blocks until this frame is painted, so the input and deferred
                // commands below always act after the frame is drawn.
                repaint();
                serviceRepaints();
                int delay;
                // Targets a 100 ms frame but sleeps at least 20 ms: 30 ms of work sleeps 70, 95 ms
                // of work still sleeps 20.
                if ((delay = 100 - (int) (System.currentTimeMillis() - frameStart)) < 20)
                    delay = 20;
                Thread.sleep(delay);
                frameTime = System.currentTimeMillis() - frameStart;
                step = 8192;
                if (pendingKey != 0) {
                    int pressedKey = pendingKey;
                    pendingKey = 0;
                    // -20 (the ok soft key) and -5 act as confirm, -21 (the back soft key) as
                    // back; every other code goes to the state's key handler.
                    if (pressedKey != -20 && pressedKey != -5) {
                        if (pressedKey == -21) {
                            handleAction(0);
                        } else {
                            handleKeyAction(pressedKey);
                        }
                    } else {
                        handleAction(1);
                    }
                }
                if (lastKeyReleased != 0) {
                    lastKeyReleased = 0;
                }
                if (lastKeyRepeated != 0) {
                    int repeatedKey = lastKeyRepeated;
                    lastKeyRepeated = 0;
                    if (repeatedKey != -20 && repeatedKey != -21 && repeatedKey != -5) {
                        handleKeyRepeat(repeatedKey);
                    }
                }
                // A command queued by a key this frame is applied in the same iteration, after the
                // frame was drawn.
                if (pendingCommand != -1) {
                    // Leaving the finished race frees its sprites and map before the next screen
                    // loads.
                    if (state == 15) {
                        releaseResources();
                    }
                    handleCommand(pendingCommand, pendingArg);
                    if (pendingCommand == 10) {
                        menu.cursorIndex = 0;
                    }
                    pendingCommand = -1;
                    // The argument only decides whether the screen queued by menu.setAction is
                    // opened; its value is not passed on.
                    if (pendingArg != -1) {
                        menu.openScreen(menu.actionCode, menu.actionArg);
                    }
                    pendingArg = -1;
                }
            } catch (Exception ex) {
            }
        }
        RallyMidlet.exitApp();
    }

    // Starts background music if enabled

    public final void startMusic() {
        // options[0] is the music toggle; failures from the player are printed and otherwise
        // ignored.
        if (!options[0]) {
            return;
        }
        try {
            RallyMidlet.music.start();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void stopMusic() {
        try {
            RallyMidlet.music.stop();
        } catch (Exception e) {
        } finally {
            System.gc();
        }
    }

    // Main paint dispatcher based on state: menu modes draw menu UI, racing modes
    // draw track + car + HUD, result screens draw scoreboard

    protected final void paint(Graphics g) {
        // Skip paint if paused
        if (paused) {
            return;
        }
        // Skip paint when caller set the flag
        if (skipPaint) {
            // The skipped frame is the one painted while ranking arrays are rebuilt; the flag
            // clears itself so the next frame draws normally.
            skipPaint = false;
            return;
        }
        try {
            switch (state) {
                case 0:
                    menu.paint(g);
                    return;

                // Loading screen: header and intro text, then either the progress bar or, once
                // loaded is true, a red bar with string 43.
                case 7:
                    g.setColor(5723991);
                    g.fillRect(0, 0, 128, 128);
                    if (state == 7) {
                        g.setColor(16254984);
                        g.fillRect(0, 0, 128, 18);
                        drawTitle(g, strings.getString(45), 8, 5, 0xffffff, 20);
                        g.setColor(0xffffff);
                        for (int i = 0; i < introLines.length; i++) {
                            g.drawString(introLines[i], 8, 24 + i * 11, 20);
                        }
                    }
                    if (state == 7 && loaded) {
                        g.setColor(0xc00000);
                        g.fillRect(0, 113, 128, 15);
                        g.setColor(0xffffff);
                        g.drawString(strings.getString(43), 64, 113, 17);
                        return;
                    } else {
                        g.setColor(0xffffff);
                        g.drawRect(8, 107, 111, 7);
                        g.setColor(16254984);
                        // Bar width scales with progress: 108 pixels at 100, 64 at 60.
                        g.fillRect(10, 109, 108 * progress / 100, 4);
                        drawTitle(g, strings.getString(44), 8, 96, 0xffffff, 20);
                    }
                    return;
                case 8:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128, 128);
                    if (titleSprite == null) {
                        titleSprite = new Sprite((byte) 14);
                    }
                    titleSprite.draw(g, 9, 24);
                    return;

                case 9:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128, 128);
                    if (titleSprite == null) {
                        titleSprite = new Sprite((byte) 15);
                    }
                    titleSprite.draw(g, 9, 24);
                    return;

                case 10:
                    menu.drawCarSetup(g);
                    return;

                // Race states draw the map, car, HUD and minimap in that order, so the HUD lies
                // over the car.
                case 13: // '\r'
                case 15: // '\017'
                case 16: // '\020'
                    game.drawWrapped(g);
                    car.paint(g);
                    drawHud(g);
                    game.drawMinimap(g, (car.screenX + (car.carSprite.frameWidth >> 1)) / 16, (car.screenY + (car.carSprite.frameHeight >> 1)) / 16);
                    return;

                case 17: // '\021'
                case 18: // '\022'
                case 19: // '\023'
                    drawBackdrop(g, true);
                    g.setColor(7039851);
                    g.fillRect(0, 0, 128, 18);
                    // State 17 shows only the left label; states 18 and 19 add string 60 on the
                    // right.
                    if (state != 17) {
                        drawFooter(g, strings.getString(46), strings.getString(60), 0xc00000);
                    } else {
                        drawFooter(g, strings.getString(46), "", 0xc00000);
                    }
                    switch (state) {
                        case 17: // '\021'
                            if (this.level == 0) {
                                drawTitle(g, (new StringBuffer()).append(strings.getString(76)).append(" ").append(strings.getString(49)).toString(), 6, 5, 0xffffff, 20);
                            } else {
                                drawTitle(g, (new StringBuffer()).append(strings.getString(51)).append(" ").append(subLevel + 1).append(" ").append(strings.getString(49)).toString(), 6, 5, 0xffffff, 20);
                            }
                            break;
                        case 18: // '\022'
                            drawTitle(g, (new StringBuffer()).append(strings.getString(52)).append(" ").append(level).append(" ").append(strings.getString(49)).toString(), 6, 5, 0xffffff, 20);
                            break;

                        case 19: // '\023'
                            drawTitle(g, strings.getString(48), 6, 5, 0xffffff, 20);
                            break;
                    }
                    drawPanel(g);
                    g.setFont(smallFont);
                    g.setColor(0);
                    // Column headers sit on the middle of the header row, anchored by baseline (68
                    // is BASELINE|LEFT, 72 BASELINE|RIGHT).
                    g.drawString(strings.getString(47), 9, 21 + (rowHeight >> 1) + 2, 68);
                    g.drawString(strings.getString(50), 119, 21 + (rowHeight >> 1) + 2, 72);
                    needRepaint = false;
                    g.setFont(smallFont);
                    g.setColor(0);
                    // Time trial shows a single row for rankNames[9] with the player's time.
                    if (timeTrialMode) {
                        g.drawString((new StringBuffer()).append("1.").append(rankNames[rankOrder[0]]).toString(), 8, 21 + rowHeight + (lineHeight >> 1) + 1, 68);
                        g.drawString(formatTime(rankTimes[0]), 119, 21 + rowHeight + (lineHeight >> 1) + 1, 72);
                        return;
                    }
                    // Four rows from menuScroll; the player's row gets a highlight fill. With
                    // menuScroll capped at 6 the last index drawn is 9.
                    for (int k = menuScroll; k < menuScroll + 4; k++) {
                        if (rankOrder[k] == 9) {
                            g.setColor(12307694);
                            g.fillRect(6, 21 + rowHeight + (k - menuScroll) * lineHeight, 118, lineHeight - 1);
                            g.setColor(0);
                        }
                        g.drawString((new StringBuffer()).append("").append(k + 1).append(".").append(rankNames[rankOrder[k]]).toString(), 8, 21 + rowHeight + (lineHeight >> 1) + 1 + lineHeight * (k - menuScroll), 68);
                        g.drawString(formatTime(rankTimes[k]), 120, 21 + rowHeight + (lineHeight >> 1) + 1 + lineHeight * (k - menuScroll), 72);
                    }
                    drawScrollArrows(g, menuScroll, 6);
                    return;
                // End-of-career screen: a title chosen by final position, then the total time and
                // the position with its suffix.
                case 20: // '\024'
                    drawBackdrop(g, true);
                    drawFooter(g, strings.getString(46), strings.getString(60), 0xc00000);
                    g.setColor(7039851);
                    g.fillRect(0, 0, 128, 18);
                    if (position == 1) {
                        drawTitle(g, strings.getString(103), 4, 5, 15652192, 20);
                    } else {
                        drawTitle(g, strings.getString(78), 4, 5, 15652192, 20);
                    }
                    g.setFont(smallFont);
                    g.setColor(0);
                    g.drawString((new StringBuffer()).append(strings.getString(49)).append(" ").append(timeText).toString(), 64, 60, 17);
                    suffix = "";
                    // Suffixes carry a leading space; every position above 3 gets " th".
                    if (position == 1) {
                        suffix = " st";
                    } else if (position == 2) {
                        suffix = " nd";
                    } else if (position == 3) {
                        suffix = " rd";
                    } else {
                        suffix = " th";
                    }
                    g.drawString((new StringBuffer()).append(strings.getString(53)).append(" ").append(position).append(suffix).toString(), 64, 70, 17);
                    needRepaint = false;
                    return;

                case 21: // '\025'
                    drawBackdrop(g, true);
                    g.setColor(7039851);
                    g.fillRect(0, 0, 128, 18);
                    drawTitle(g, strings.getString(99), 6, 5, 0xffffff, 20);
                    g.setFont(smallFont);
                    g.setColor(0);
                    g.drawString((new StringBuffer()).append(strings.getString(49)).append(" ").append(timeText).toString(), 6, 26, 20);
                    suffix = "";
                    if (position == 1) {
                        suffix = " st";
                    } else if (position == 2) {
                        suffix = " nd";
                    } else if (position == 3) {
                        suffix = " rd";
                    } else {
                        suffix = " th";
                    }
                    g.drawString((new StringBuffer()).append(strings.getString(53)).append(" ").append(position).append(suffix).toString(), 6, 36, 20);
                    g.drawString(strings.getString(55), 64, 60, 17);
                    g.drawString(strings.getString(56), 64, 70, 17);
                    needRepaint = false;
                    // With nothing entered the left label stays blank, since back then returns to
                    // state 20; after the first slot it shows string 46 and the right label string
                    // 102.
                    if (nameCursor == 0) {
                        drawFooter(g, "", strings.getString(60), 0xc00000);
                    } else {
                        drawFooter(g, strings.getString(46), strings.getString(102), 0xc00000);
                    }
                    // The centring width counts nameCursor + 1 characters, including the current
                    // slot even when it holds the empty marker.
                    String s = new String(nameChars, 0, nameCursor + 1);
                    int charX = 64 - g.getFont().stringWidth(s) / 2;
                    int cursorHeight = smallFont.getHeight() + 2;
                    // Filled slots are drawn in black and the current one in white on a red box;
                    // an empty current slot becomes a thin bar that shows for two frames and hides
                    // for two.
                    for (int l = 0; l <= nameCursor; l++) {
                        if (nameChars[l] == '\uFFFF') {
                            if ((blinkTicks >> 1 & 1) == 0) {
                                g.setColor(0xff0000);
                                g.fillRect(charX, 87, 1, 2 + cursorHeight);
                            }
                        } else {
                            if (l == nameCursor) {
                                g.setColor(0xff0000);
                                g.fillRect(charX - 1, 87, smallFont.charWidth(nameChars[l]) + 2, cursorHeight);
                                g.setColor(0xffffff);
                            } else {
                                g.setColor(0);
                            }
                            g.drawChar(nameChars[l], charX, 88, 20);
                            charX += smallFont.charWidth(nameChars[l]);
                        }
                    }

                    return;

                // Track briefing: two help lines, then up to three option rows from levelOptions;
                // a -1 entry leaves its row out, 4 prints helpText[2] and helpText[3] together,
                // and any other value indexes helpText.
                case 22: // '\026'
                    drawBackdrop(g, true);
                    g.setColor(7039851);
                    g.fillRect(0, 0, 128, 18);
                    drawTitle(g, (new StringBuffer()).append(strings.getString(level != 0 ? 52 : 76)).append(level != 0 ? (new StringBuffer()).append(" ").append(level).toString() : "").append(" ").append(strings.getString(54)).toString(), 5, 5, 0xffffff, 20);
                    drawFooter(g, "", "", 0xc00000);
                    g.setFont(smallFont);
                    g.setColor(0xffffff);
                    g.drawString(strings.getString(43), 64, 113, 17);
                    g.setColor(0);
                    g.drawString(helpLines[0], 1, 24, 20);
                    g.drawString(helpLines[1], 1, 35, 20);
                    g.drawString(strings.getString(57), 5, 53, 20);
                    drawTitle(g, strings.getString(104), 5, 70, 0xc00000, 20);
                    drawTitle(g, strings.getString(105), 5, 84, 0xc00000, 20);
                    // The third heading appears only when the level's third option is positive.
                    if (levelOptions[level * 3 + 2] > 0) {
                        drawTitle(g, strings.getString(106), 5, 98, 0xc00000, 20);
                    }
                    g.setFont(smallFont);
                    g.setColor(0);
                    for (int j = 0; j < 3; j++) {
                        if (levelOptions[level * 3 + j] >= 0) {
                            if (levelOptions[level * 3 + j] == 4) {
                                g.drawString((new StringBuffer()).append(helpText[2]).append("/").append(helpText[3]).toString(), 25, 67 + 14 * j, 20);
                            } else {
                                g.drawString(helpText[levelOptions[level * 3 + j]], 25, 67 + 14 * j, 20);
                            }
                        }
                    }

                    needRepaint = false;
                    return;

                // Screen whose confirm ends the loop and whose back returns to the main menu.
                case 23: // '\027'
                    drawBackdrop(g, true);
                    drawFooter(g, strings.getString(109), strings.getString(110), 0xc00000);
                    drawTitle(g, strings.getString(108), 64, 64, 0, 17);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    // Draw results panel background: outer top border + header row + 5 data rows
    // with separator lines; outer rectangle drawn around the entire panel

    public final void drawPanel(Graphics g) {
        // The header fill spans rowHeight below the top border; separators lie under the header
        // and under each of the next four rows, and the outline covers the header plus four rows,
        // matching the four lines paint draws.
        g.setColor(16774704);
        g.fillRect(6, 21, 118, rowHeight);
        g.setColor(0);
        g.fillRect(5, 20, 119, 1);
        for (int i = 0; i < 5; i++) {
            g.fillRect(5, 21 + rowHeight - 1 + i * lineHeight, 119, 1);
        }

        g.drawRect(5, 20, 119, rowHeight + 4 * lineHeight);
    }

    /**
     * Renders milliseconds as hours', minutes', seconds'' and hundredths, with hours only when
     * nonzero and wrapping at 24 hours; minutes are zero-padded only after an hour part. Example:
     * 83456 gives 1'23''45 and 3723456 gives 1'02'03''45.
     */
    public final String formatTime(long l) {
        // Negative values are shown as their magnitude
        if (l < 0L)
            l *= -1L;
        String s = "";

        long l1 = 0L;
        if ((l1 = l % 86400000L / 3600000L) > 0L)
            s = (new StringBuffer()).append(s).append(l1).append("'").toString();
        String s1;
        // s != "" compares references; it holds only when the hour branch built a new string.
        if ((l1 = l % 3600000L / 60000L) < 10L && s != "")
            s1 = (new StringBuffer()).append(s).append("0").append(l1).append("'").toString();
        else
            s1 = (new StringBuffer()).append(s).append(l1).append("'").toString();
        String s2;
        if ((l1 = l % 60000L / 1000L) < 10L)
            s2 = (new StringBuffer()).append(s1).append("0").append(l1).append("''").toString();
        else
            s2 = (new StringBuffer()).append(s1).append(l1).append("''").toString();
        String s3;
        if ((l1 = l % 1000L / 10L) < 10L)
            s3 = (new StringBuffer()).append(s2).append("0").append(l1).toString();
        else
            s3 = (new StringBuffer()).append(s2).append(l1).toString();
        return s3;
    }

    // Draw in-race HUD: speed readout, elapsed time, position,
    // lap indicator bars, lap difference text, turn sign and start countdown

    public final void drawHud(Graphics g) {
        // The readout targets ten times the car speed converted from fixed point, and negative
        // speed shows as 0.
        headerIcon.draw(g, 4, 4);
        int speed = car.speed;
        if (speed < 0) {
            speed = 0;
        }
        // The readout is car.speed*10 in fixed point converted to an integer.
        int targetSpeed = FixedMath.toInt(speed * 10);

        // Animate the readout: half the remaining gap per frame
        if (displayedSpeed < targetSpeed) {
            // Rising halves the remaining gap each frame: 0 toward 100 shows 50, 75, 87, and so
            // on.
            displayedSpeed += (targetSpeed - displayedSpeed) / 2;
        }

        // If overshot, bleed back 10/frame
        if (displayedSpeed > targetSpeed) {
            // Falling drops 10 per frame while the gap is over 10, then 1: 120 toward 100 shows
            // 110, 109, 108, and so on.
            if (displayedSpeed - targetSpeed > 10) {
                displayedSpeed -= 10;
            } else {
                displayedSpeed--;
            }
        }
        // While racing, the readout ends on the target value

        if (state == 13) {
            // The stepped values are replaced by the assignment below, so in state 13 the readout
            // always equals the target; the easing above is what shows in states 15 and 16.
            int step = Math.abs(displayedSpeed - targetSpeed) / 20 + 1;
            if (displayedSpeed < targetSpeed) {
                displayedSpeed += step;
            }
            if (displayedSpeed > targetSpeed) {
                displayedSpeed -= step;
            }
            displayedSpeed = targetSpeed;
            if (displayedSpeed > targetSpeed) {
                displayedSpeed = targetSpeed;
            }
            if (Math.abs(displayedSpeed - targetSpeed) < step + 1) {
                displayedSpeed = targetSpeed;
            }
        }

        // Draw the speed number in the bottom-right corner
        g.setFont(bigFont);
        g.setColor(16777215);
        // Anchor 40 is BOTTOM|RIGHT, so the number ends at x 109 and the gear icon is drawn from
        // there to its right.
        g.drawString(Integer.toString(displayedSpeed), 109, 124, 40);
        gearIcon.draw(g, 109, 124 - gearIcon.frameHeight + 1);
        g.setFont(smallFont);
        g.drawString(timeText, 17, 2, 20);
        // Draw position badge with the rank number
        if (!timeTrialMode) {
            positionBadge.draw(g, 4, 18);
            g.drawString(Integer.toString(position), 16, 16, 20);
            int badgeTextWidth = g.getFont().stringWidth(Integer.toString(position));
            rankIcon.draw(g, 16 + badgeTextWidth, 19);
        }
        g.setColor(0xffffff);
        // Lap progress gauge: a segmented bar on the right edge
        for (int i = 0; i < game.pathCount; i++) {
            g.setColor(0);
            g.drawRect(117, 4 + i * 20, 3, 21); // border outline

            // Segment i stands for lap pathCount-1-i, so lap 0 is the bottom segment and colour
            // fills upward; with five laps and currentLap 2 the two bottom segments are coloured
            // and the top three white.
            if (game.pathCount - 1 - i < currentLap) {
                // Completed laps: green if faster than the reference, red if slower
                if (game.pathCount - 1 - i < game.pathCount) {
                    if (lapTrend[game.pathCount - 1 - i] > 0) {
                        g.setColor(5883904);
                    } else {
                        g.setColor(0xff0000);
                    }
                }
            } else {
                // Future laps: white (not yet driven)
                g.setColor(0xffffff);
            }
            g.fillRect(118, 5 + i * 20, 2, 20); // fill inner bar
        }
        if (currentLap < game.pathCount) {
            game.drawLevelBar(g, currentLap, (car.screenY + (car.carSprite.frameHeight >> 1)) / 16);
        }
        // Turn indicator: check the map cell under the car for a turn marker
        int indicator = game.getObjectGroup((car.screenX + (car.carSprite.frameWidth >> 1)) / 16, (car.screenY + (car.carSprite.frameHeight >> 1)) / 16, car.angle);
        // The sign is looked up from the car's centre tile and angle, and shows only while racing
        // with no warning active.
        if (state == 13 && lapResult != -1 && indicator >= 0) {
            if (indicator == 5) {
                indicator = 4;
            }
            int turnFrame;
            int mirrorFlag;
            // Groups 1 and 3 use mirrored frames (frame + 3), groups 2 and 4 (5 is merged into 4)
            // plain frames 1 and 2, and any other value its own frame number; group 3 therefore
            // draws frame 4.
            switch (indicator) {
                case 1:
                    turnFrame = 0;
                    mirrorFlag = 8192;
                    break;
                case 2:
                    turnFrame = 1;
                    mirrorFlag = 0;
                    break;
                case 3:
                    turnFrame = 1;
                    mirrorFlag = 8192;
                    break;
                case 4:
                    turnFrame = 2;
                    mirrorFlag = 0;
                    break;

                default:
                    mirrorFlag = 0;
                    turnFrame = indicator;
                    break;
            }
            turnArrow.drawFrame(g, 53, 38, mirrorFlag != 8192 ? turnFrame : turnFrame + 3);
        }
        // Blinks string 83 while getPathSection reports -1: hidden whenever the low two bits of
        // the millisecond remainder are zero, about one frame in four.
        if (state == 13 && lapResult == -1 && (System.currentTimeMillis() % 1000L & 3L) != 0L) {
            g.setFont(smallFont);
            g.setColor(0xffffff);
            g.drawString(strings.getString(83), 64, 64, 17);
        }
        // currentLap is at least 1 here because countdownTicks is only set after a crossing.
        // formatTime drops the sign, so it is added here: red "+" when behind, green "-"
        // otherwise; a difference of -1234 prints -0'01''23.
        if (state == 13 && countdownTicks > 0 && currentLap < game.pathCount) {
            g.setFont(smallFont);
            if (lapDiffs[currentLap - 1] > 0L) {
                g.setColor(0xff0000);
                g.drawString((new StringBuffer()).append("+").append(lapDiffText).toString(), 64, 64, 17);
            } else {
                g.setColor(65280);
                g.drawString((new StringBuffer()).append("-").append(lapDiffText).toString(), 64, 64, 17);
            }
        }

        // Draw the start countdown above the car when state==16.
        // Outline effect: black text at four offsets, then white text on top.
        int[] dx = {-1, 1, 1, -1, 0};
        // Four diagonal one-pixel offsets drawn in black, then the last (0, 0) in white, give the
        // outline; anchor 33 is BOTTOM|HCENTER.
        int[] dy = {-1, -1, 1, 1, 0};
        if (state == 16 && countdownValue >= 0) {
            g.setFont(bigFont);
            String label;
            if (countdownValue > 0) {
                label = String.valueOf(countdownValue);
            } else {
                label = strings.getString(107);
            }
            g.setColor(0);
            for (int j = 0; j < dx.length; j++) {
                if (j == dx.length - 1) {
                    g.setColor(0xffffff);
                }
                // Subtracting game.scrollY places the label just above the car in the scrolled
                // view.
                g.drawString(label, 64 + dx[j], car.screenY - 5 - game.scrollY + dy[j], 33);
            }

        }
        // When the car finishes: draw the finish overlay
        if (state == 15) {
            // Only in state 15, after the last lap.
            finishIcon.draw(g, 46, 54);
        }
    }

    // Draw text with the small font, full-screen clip and the given colour and anchor

    public static final void drawTitle(Graphics g, String s, int x, int y, int color, int anchor) {
        // Resets the clip to the full screen, which also undoes the narrow clip drawScrollArrows
        // leaves; the text is drawn 3 pixels above y.
        g.setClip(0, 0, 128, 128);
        g.setFont(smallFont);
        g.setColor(color);
        g.drawString(s, x, y - 3, anchor);
    }

    // Draw the soft-key bar: filled background with left and right labels

    public final void drawFooter(Graphics g, String s, String s1, int color) {
        // Text is black on a white bar and white on any other colour; anchors 36 and 40 put the
        // labels at the bottom left and bottom right.
        g.setColor(color);
        g.fillRect(0, 113, 128, 15);
        g.setFont(smallFont);
        if (color == 0xffffff) {
            g.setColor(0);
        } else {
            g.setColor(0xffffff);
        }
        g.drawString(s, 5, 124, 36);
        g.drawString(s1, 123, 124, 40);
    }

    // Draw up/down scroll arrows in the bottom bar of a scrollable list
    // Top arrow active if scroll > 0; bottom arrow active if scroll < max

    public final void drawScrollArrows(Graphics g, int scroll, int limit) {
        // Each clip exposes a 6×3 window and the image shifts left by 6 when that arrow is active,
        // showing its other column. The up arrow shows image rows 0–2 at y 116; the down arrow
        // shows rows 3–5 at y 121 because the image is placed at 118.
        int upOffset = 0;
        int downOffset = 0;
        g.setClip(60, 116, 6, 3);
        if (scroll > 0) {
            upOffset = 6;
        }
        g.drawImage(arrowImage, 60 - upOffset, 116, 20);
        g.setClip(60, 121, 6, 3);
        if (scroll < limit) {
            downOffset = 6;
        }
        g.drawImage(arrowImage, 60 - downOffset, 118, 20);
    }

    // Queue a command for processing on the next game loop iteration

    public final void setPendingCommand(int code, int state) {
        // Only one command is held: a second call before run applies it replaces the first.
        pendingCommand = code;
        pendingArg = state;
    }

    // Switch to the screen given by a pending command

    public final void handleCommand(int code, int arg) {
        // Most codes set state to the code and request a repaint; arg is not read here.
        switch (code) {
            // Code 0 leaves state unchanged and only frees the splash image; run then opens the
            // queued menu screen.
            case 0:
                if (titleSprite != null) {
                    titleSprite.release();
                    titleSprite = null;
                }
                needRepaint = true;
                return;
            case 8:
                state = 8;
                needRepaint = true;
                return;
            case 9:
                if (titleSprite != null) {
                    titleSprite.release();
                    titleSprite = null;
                }
                state = 9;
                needRepaint = true;
                return;

            case 10: // '\n'
                needRepaint = true;
                state = code;
                // Car setup needs its row pictures and icons; handleAction frees them when setup
                // is left.
                menu.rowPictures = new Sprite(7, 30, 30);
                menu.rowIcons = new Sprite(8, 11, 11);
                break;
            case 17:
                state = code;
                needRepaint = true;
                // Entering the results frees race resources, so these screens must not touch the
                // car or HUD sprites.
                releaseResources();
                return;
            case 18:
                state = code;
                needRepaint = true;
                return;
            case 19:
                state = code;
                needRepaint = true;
                return;

            case 20:
                state = code;
                needRepaint = true;
                return;

            case 21:
                state = code;
                needRepaint = true;
                return;

            case 22:
                state = code;
                needRepaint = true;
                // Briefing lines are string 90 plus the level, so levels 0 to 8 use 90 to 98.
                helpLines = strings.getLines(90 + level);
                return;

            case 23:
                state = 23;
                needRepaint = true;
                return;
        }
    }

    // Draw the background image for the current screen mode
    // (variant A vs variant B). Toggles splashVariant if mode changed.

    public final void drawBackdrop(Graphics g, boolean flag) {
        // Every call here passes true. Loading is lazy, and a variant change frees the old image
        // first; the flag picks image 3 or 19.
        if (splash == null) {
            splash = new Sprite(flag ? (byte) 3 : (byte) 19);
            splashVariant = flag;
        } else if (splashVariant != flag) {
            splash.release();
            splash = new Sprite(flag ? (byte) 3 : (byte) 19);
            splashVariant = !splashVariant;
        }
        splash.draw(g, 0, 0);
        System.gc();
    }

    // Load or save persistent state in the RecordStore.
    // optionsStore true: options, hi-scores, unlocks and best times ("saveoptions");
    // false: the career in progress ("save")

    public final void persist(boolean load, boolean optionsStore) {
        // Reads or writes record 1 of one of two stores. Each write branch must keep the field
        // order of its read branch, since the streams carry no tags.
        RecordStore rs = null;
        if (load) {
            try {
                if (!optionsStore) {
                    // Opened without create, so a missing store throws and the load is skipped,
                    // leaving the defaults.
                    rs = RecordStore.openRecordStore("save", false);
                    recordBytes = rs.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(recordBytes);
                    DataInputStream dis = new DataInputStream(bais);
                    level = dis.readByte();
                    subLevel = dis.readByte();
                    // An int written as 0 and skipped here keeps the layout aligned.
                    dis.readInt();
                    for (int i = 0; i < 10; i++) {
                        totalTimes[i] = dis.readLong();
                    }

                    // Only the final cumulative times (lap index 4) are stored, which is what the
                    // season totals and heat rankings read.
                    lapRecords[0][4] = dis.readLong();
                    lapRecords[1][4] = dis.readLong();
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 9; j++) {
                            lapEstimates[i][4][j] = dis.readLong();
                        }
                    }
                    menu.selections[1] = dis.readInt(); // Selected steering option
                    menu.selections[3] = dis.readInt(); // Selected suspension option
                    menu.selections[4] = dis.readInt(); // Selected gearing option
                } else {
                    rs = RecordStore.openRecordStore("saveoptions", false);
                    recordBytes = rs.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(recordBytes);
                    DataInputStream dis = new DataInputStream(bais);
                    options[0] = dis.readBoolean(); // Music on/off
                    hasSave = dis.readBoolean();   // Save exists
                    // This count decides how many name and time pairs follow.
                    recordCount = dis.readByte();
                    for (int i = 0; i < recordCount; i++) {
                        recordNames[i] = dis.readUTF();  // Hi-score name
                        recordTimes[i] = dis.readLong();   // Hi-score time
                    }

                    unlockedLevel = dis.readInt();

                    for (int i = 0; i < 9; i++) {
                        bestTotals[i] = dis.readLong();
                    }

                    // 85 longs: 17 track rows of 5 splits.
                    for (int i = 0; i < 17; i++) {
                        for (int j = 0; j < 5; j++) {
                            ghostLaps[i][j] = dis.readLong();
                        }
                    }

                }
            } catch (Exception ex) {
            }
        } else
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                if (!optionsStore) {
                    dos.writeByte(level);
                    dos.writeByte(subLevel);
                    // Matches the int skipped on load.
                    dos.writeInt(0);
                    for (int i = 0; i < 10; i++) {
                        dos.writeLong(totalTimes[i]);
                    }
                    dos.writeLong(lapRecords[0][4]);
                    dos.writeLong(lapRecords[1][4]);
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 9; j++) {
                            dos.writeLong(lapEstimates[i][4][j]);
                        }
                    }
                    dos.writeInt(menu.selections[1]);
                    dos.writeInt(menu.selections[3]);
                    dos.writeInt(menu.selections[4]);
                    recordBytes = baos.toByteArray();
                    rs = RecordStore.openRecordStore("save", true);
                    // Set only in memory; a later options save is what persists it.
                    hasSave = true;
                } else {
                    dos.writeBoolean(options[0]);
                    dos.writeBoolean(hasSave);
                    dos.writeByte(recordCount);
                    for (int i = 0; i < recordCount; i++) {
                        dos.writeUTF(recordNames[i]);
                        dos.writeLong(recordTimes[i]);
                    }
                    dos.writeInt(unlockedLevel);
                    for (int i = 0; i < 9; i++) {
                        dos.writeLong(bestTotals[i]);
                    }
                    for (int i = 0; i < 17; i++) {
                        for (int j = 0; j < 5; j++) {
                            dos.writeLong(ghostLaps[i][j]);
                        }
                    }
                    recordBytes = baos.toByteArray();
                    rs = RecordStore.openRecordStore("saveoptions", true);
                }
                // setRecord throws while the store has no record 1; the catch then adds one, and a
                // new store gives its first record id 1.
                rs.setRecord(1, recordBytes, 0, recordBytes.length);
            } catch (Exception ex) {
                // If opening failed, rs is null, so this call and the close below throw into their
                // empty catches.
                try {
                    rs.addRecord(recordBytes, 0, recordBytes.length);
                } catch (Exception ex1) {
                }
            }
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        recordBytes = null;
        System.gc();
    }

    // Handle soft-key actions: 1 = confirm, 0 = back (mode-dependent)

    public final void handleAction(int key) {
        // skipPaint also serves as an input lock while a results frame is being skipped.
        if (skipPaint) {
            return;
        }
        // 1 means confirm (the ok soft key, -5, or the 5 key on some screens) and 0 back; the same
        // 1 passed to handleDigitInput stores the name.
        if (key == 1) {
            switch (state) {
                case 0: // '\0'
                    // 53 is the '5' key code, so confirm on a menu acts like pressing 5.
                    menu.handleKey(53);
                    break;

                case 7: // '\007'
                    // Continuing from loading waits until startTrack has set loaded.
                    if (loaded) {
                        prepareRound();
                        introLines = null;
                    }
                    break;

                case 8: // '\b'
                    setPendingCommand(9, -1);
                    break;

                case 9: // '\t'
                    setPendingCommand(0, 0);
                    menu.setAction(0, 0);
                    break;

                case 10: // '\n'
                    // Frees the setup sprites before startTrack loads the track, so both are never
                    // held at once.
                    if (menu.rowPictures != null) {
                        menu.rowPictures.release();
                        menu.rowPictures = null;
                    }
                    if (menu.rowIcons != null) {
                        menu.rowIcons.release();
                        menu.rowIcons = null;
                    }
                    if (menu.bannerSprite != null) {
                        menu.bannerSprite.release();
                        menu.bannerSprite = null;
                    }
                    System.gc();
                    startTrack();
                    break;

                case 11: // '\013'
                    setPendingCommand(0, 0);
                    menu.setAction(0, 0);
                    break;

                case 17: // '\021'
                    // Career heat 1 goes to the season standings and heat 2 first to the level
                    // total; time trial on level 0 returns to menu screen 6 with the time, on
                    // later levels heat 2 starts directly. handleKeyAction repeats this routing
                    // for the 5 key.
                    if (subLevel == 0) {
                        if (timeTrialMode) {
                            if (level == 0) {
                                timeText = formatTime(lapRecords[0][4]);
                                setPendingCommand(0, 6);
                                menu.setAction(6, 0);
                                menu.cursorIndex = 0;
                            } else {
                                subLevel++;
                                startTrack();
                            }
                        } else {
                            skipPaint = true;
                            updateRanking(2, false);
                            setPendingCommand(19, -1);
                        }
                    } else {
                        skipPaint = true;
                        updateRanking(1, false);
                        setPendingCommand(18, -1);
                    }
                    break;
                case 18: // '\022'
                    if (timeTrialMode) {
                        timeText = formatTime(lapRecords[0][4] + lapRecords[1][4]);
                        setPendingCommand(0, 6);
                        menu.setAction(6, 0);
                        menu.cursorIndex = 0;
                    } else {
                        skipPaint = true;
                        updateRanking(2, false);
                        setPendingCommand(19, -1);
                    }
                    break;

                case 19: // '\023'
                    // After level 0 or heat 2 the season is settled: position is recomputed with
                    // ties to the player and the career ends after level 8. After heat 1 the
                    // second heat starts.
                    if (level == 0 || subLevel != 0) {
                        position = 1;
                        for (int j = 0; j < 9; j++) {
                            if (totalTimes[j] < totalTimes[9]) {
                                position++;
                            }
                        }

                        timeText = formatTime(totalTimes[9]);
                        if (level >= 8) {
                            hasSave = false;
                            persist(false, true);
                            setPendingCommand(20, -1);
                        } else {
                            setPendingCommand(0, 5);
                            menu.setAction(5, 0);
                        }
                    } else {
                        subLevel++;
                        startTrack();
                    }
                    break;
                case 20: // '\024'
                    // A full table is compared with its last entry
                    if (recordCount < 10 || totalTimes[9] < recordTimes[recordCount - 1]) {
                        // With fewer than ten records any time qualifies; with ten, the season
                        // total must be strictly below the tenth time.
                        newTime = totalTimes[9];
                        nameCursor = 0;
                        capsOn = false;
                        for (int k = 0; k < nameChars.length; k++) {
                            nameChars[k] = '\uFFFF';
                        }

                        setPendingCommand(21, -1);
                    } else {
                        setPendingCommand(0, 0);
                        menu.setAction(0, 0);
                    }
                    break;
                case 21: // '\025'
                    handleDigitInput(key);
                    break;
                case 22: // '\026'
                    if (subLevel == 0) {
                        setPendingCommand(10, -1);
                        menu.loadSelections();
                    } else {
                        startTrack();
                    }
                    break;

                case 23: // '\027'
                    running = false;
                    break;
            }
        }
        if (key == 0) {
            switch (state) {
                case 0: // '\0'
                    // Back returns each menu screen to its parent through menu.setAction; screen 0
                    // goes to state 23, and screens 2 and 3 restore lastState.
                    switch (menu.screenId) {
                        case 0: // '\0'
                            setPendingCommand(23, -1);
                            break;

                        case 1: // '\001'
                            setPendingCommand(0, 0);
                            menu.setAction(0, 0);
                            break;

                        case 13: // '\r'
                            setPendingCommand(0, 1);
                            menu.setAction(1, hasSave ? 3 : 2);
                            break;

                        case 12: // '\f'
                            timeTrialMode = false;
                            setPendingCommand(0, 1);
                            menu.setAction(1, hasSave ? 2 : 1);
                            break;

                        case 11: // '\013'
                            setPendingCommand(0, 0);
                            menu.setAction(0, 4);
                            recordsChanged = false;
                            break;

                        case 10: // '\n'
                            setPendingCommand(0, 4);
                            menu.setAction(4, 2);
                            break;

                        case 9: // '\t'
                            setPendingCommand(0, 4);
                            menu.setAction(4, 1);
                            break;

                        case 8: // '\b'
                            setPendingCommand(0, 4);
                            menu.setAction(4, 0);
                            break;

                        case 7: // '\007'
                            setPendingCommand(0, 0);
                            menu.setAction(0, 3);
                            break;

                        case 6: // '\006'
                            setPendingCommand(0, 12);
                            menu.setAction(12, level);
                            break;

                        case 5: // '\005'
                            setPendingCommand(0, 0);
                            menu.setAction(0, 0);
                            break;

                        case 4: // '\004'
                            setPendingCommand(0, 0);
                            menu.setAction(0, 2);
                            break;

                        case 3: // '\003'
                            state = lastState;
                            break;

                        case 2: // '\002'
                            setPendingCommand(0, 0);
                            menu.setAction(0, 1);
                            state = lastState;
                            break;
                    }
                    return;

                case 22: // '\026'
                    setPendingCommand(0, 0);
                    menu.setAction(0, 0);
                    break;

                case 20: // '\024'
                    setPendingCommand(19, -1);
                    break;

                case 19: // '\023'
                    if (subLevel == 0) {
                        skipPaint = true;
                        updateRanking(0, false);
                        setPendingCommand(17, -1);
                    } else {
                        skipPaint = true;
                        updateRanking(1, false);
                        setPendingCommand(18, -1);
                    }
                    break;

                case 18: // '\022'
                    skipPaint = true;
                    updateRanking(0, false);
                    setPendingCommand(17, -1);
                    break;

                // Back during the countdown or the race opens pause menu 3 and remembers the race
                // state to return to.
                case 13: // '\r'
                case 16: // '\020'
                    lastState = state;
                    setPendingCommand(0, 3);
                    menu.setAction(3, 0);
                    menu.cursorIndex = 0;
                    break;

                // Leaving the loading screen discards the loaded track and returns to the main
                // menu with music.
                case 7: // '\007'
                    introLines = null;
                    releaseResources();
                    startMusic();
                    setPendingCommand(0, 0);
                    menu.setAction(0, 0);
                    break;

                case 10: // '\n'
                    menu.rowPictures.release();
                    menu.rowIcons.release();
                    System.gc();
                    setPendingCommand(0, 0);
                    menu.setAction(0, 0);
                    break;

                // Back on a splash screen ends the loop, closing the application.
                case 8: // '\b'
                case 9: // '\t'
                case 11: // '\013'
                    running = false;
                    break;

                case 21: // '\025'
                    // With nothing entered back returns to the end screen; otherwise it deletes
                    // like key -7.
                    if (nameCursor == 0) {
                        setPendingCommand(20, -1);
                    } else {
                        handleDigitInput(-7);
                    }
                    break;

                case 23: // '\027'
                    setPendingCommand(0, 0);
                    menu.setAction(0, 0);
                    break;
            }
        }
    }

    // Handle keypad press event (meaning depends on current state)
    // Menus navigate, result lists scroll (2/8) and continue (5), name entry takes digits

    public final void handleKeyAction(int key) {
        if (skipPaint) {
            return;
        }
        switch (state) {
            case 21: // '\025'
                handleDigitInput(key);
                break;

            case 0: // '\0'
                serviceRepaints();
                menu.handleKey(key);
                return;

            case 10: // '\n'
                serviceRepaints();
                menu.handleSelectionKey(key);
                return;

            case 11: // '\013'
                setPendingCommand(0, 0);
                menu.setAction(0, 0);
                return;

            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
                serviceRepaints();
                // 50 or -1 scroll up and 56 or -2 down within 0..6; 53 confirms like the ok key.
                if ((key == 50 || key == -1) && menuScroll > 0) {
                    menuScroll--;
                }
                if ((key == 56 || key == -2) && menuScroll < 6) {
                    menuScroll++;
                }
                if (key == 53) {
                    switch (state) {
                        case 17:
                            if (subLevel == 0) {
                                if (timeTrialMode) {
                                    if (level == 0) {
                                        timeText = formatTime(lapRecords[0][4]);
                                        setPendingCommand(0, 6);
                                        menu.setAction(6, 0);
                                        menu.cursorIndex = 0;
                                    } else {
                                        subLevel++;
                                        startTrack();
                                    }
                                } else {
                                    skipPaint = true;
                                    updateRanking(2, false);
                                    setPendingCommand(19, -1);
                                }
                            } else {
                                skipPaint = true;
                                updateRanking(1, false);
                                setPendingCommand(18, -1);
                            }
                            break;
                        case 18:
                            if (timeTrialMode) {
                                timeText = formatTime(lapRecords[0][4] + lapRecords[1][4]);
                                setPendingCommand(0, 6);
                                menu.setAction(6, 0);
                                menu.cursorIndex = 0;
                            } else {
                                skipPaint = true;
                                updateRanking(2, false);
                                setPendingCommand(19, -1);
                            }
                            break;
                        case 19:
                            // Same routing as handleAction's state-19 confirm, written with the
                            // condition inverted; both must change together.
                            if (level != 0 && subLevel == 0) {
                                subLevel++;
                                startTrack();
                            } else {
                                position = 1;
                                for (int k = 0; k < 9; k++) {
                                    if (totalTimes[k] < totalTimes[9]) {
                                        position++;
                                    }
                                }
                                timeText = formatTime(totalTimes[9]);
                                if (level >= 8) {
                                    hasSave = false;
                                    persist(false, true);
                                    setPendingCommand(20, -1);
                                } else {
                                    setPendingCommand(0, 5);
                                    menu.setAction(5, 0);
                                }
                            }
                            return;
                    }
                }
                break;

            case 20: // '\024'
                if (key == 53) {
                    handleAction(1);
                }
                break;

            case 22: // '\026'
                if (subLevel == 0) {
                    menu.cursorIndex = 0;
                    setPendingCommand(10, -1);
                    menu.loadSelections();
                } else {
                    startTrack();
                }
                break;

            case 23: // '\027'
                if (key == 53) {
                    handleAction(1);
                }
                break;

            // Race and unknown states ignore keys here; racing input arrives through inputFlags
            // instead.
            case 13: // '\r'
            case 14:
            case 15: // '\017'
            case 16: // '\020'
            default:
                return;

            case 7: // '\007'
                if (loaded) {
                    prepareRound();
                    introLines = null;
                }
                break;

            case 8: // '\b'
                setPendingCommand(9, -1);
                break;

            case 9: // '\t'
                setPendingCommand(0, 0);
                menu.setAction(0, 0);
                break;
        }
    }

    // Handle repeated keys: menu up/down and result list scrolling

    public final void handleKeyRepeat(int key) {
        // Repeats only navigate: up and down in the menu state, and scrolling on the result lists.
        serviceRepaints();
        if (skipPaint) {
            return;
        }

        if (state == 0) {
            if (key == 50 || key == -1 || key == 56 || key == -2) {
                menu.handleKey(key);
                return;
            }
        }
        if (state != 17 && state != 18 && state != 19) {
            return;
        }
        if ((key == 50 || key == -1) && menuScroll > 0) {
            menuScroll--;
        }
        if ((key == 56 || key == -2) && menuScroll < 6) {
            menuScroll++;
        }
    }

    // Key-press on physical keys; stores raw code briefly before main loop consumes

    protected final void keyPressed(int key) {
        pendingKey = key; // Store raw key for main loop to process
        if (state != 13) { // Not in race: just store, don't update input flags
            return;
        }
        // While racing, 4 or -3 set bit 1, 6 or -4 bit 2 and 5 or -2 bit 4; keyReleased clears the
        // same bits.
        if (key == 52 || key == -3) {
            inputFlags |= 1;
        }
        if (key == 54 || key == -4) {
            inputFlags |= 2;
        }
        if (key == 53 || key == -2) {
            inputFlags |= 4;
        }
        // Key 0 asks the car to reset.
        if (key == 48) {
            car.needsReset = true;
        }
    }

    // Key-release on physical keys; clears input flags in race state

    protected final void keyReleased(int key) {
        lastKeyReleased = key;
        if (state != 13) { // Not in race: just store
            return;
        }
        if (key == 52 || key == -3) {
            inputFlags &= ~1;
        }
        if (key == 54 || key == -4) {
            inputFlags &= ~2;
        }
        if (key == 53 || key == -2) {
            inputFlags &= ~4;
        }
    }

    // Key-auto-repeat callback; re-applies same input flags as press

    protected final void keyRepeated(int key) {
        lastKeyRepeated = key;
        if (state != 13) {
            return;
        }
        if (key == 52 || key == -3) {
            inputFlags |= 1;
        }
        if (key == 54 || key == -4) {
            inputFlags |= 2;
        }
        if (key == 53 || key == -2) {
            inputFlags |= 4;
        }
    }

    // Device focus lost; pause game, stop audio

    protected final void hideNotify() {
        // Music stops even outside a race; pause then makes run skip every frame.
        stopMusic();
        pause();
    }

    // Device focus regained; resume game, request repaint

    protected final void showNotify() {
        // resume acts only if pause ran before.
        needRepaint = true;
        resume();
    }

    public final void pause() {
        if (paused) {
            return;
        }
        // In a race the pause menu is opened immediately instead of queued, because run skips
        // everything while paused; pendingCommand is cleared so run does not apply it again.
        if (state == 13 || state == 16) { // Race paused: open the pause menu
            lastState = state;
            setPendingCommand(0, 3);
            handleCommand(pendingCommand, 3);
            menu.setAction(3, 0);
            menu.openScreen(menu.actionCode, menu.actionArg);
            pendingCommand = -1;
        }
        // Clears held input so steering does not stay held after resume.
        inputFlags = 0;
        paused = true;
    }

    // Resume after pause; restart music outside a race

    public final void resume() {
        if (!paused) {
            return;
        }
        // Music restarts outside a race; inside one it stays off and lastState keeps the race
        // state for leaving the pause menu.
        if (state != 13 && state != 16) {
            startMusic();
        } else {
            lastState = state;
        }
        paused = false;
    }

    // Soft-key command handler; forwarded as key codes -20 and -21

    public final void commandAction(Command command, Displayable displayable) {
        // Soft keys are replayed as press and release of -20 and -21, so run handles them like key
        // input on the next frame; outside the race states they set no input bits.
        if (command == okCommand) {
            keyPressed(-20);
            keyReleased(-20);
        }
        if (command == backCommand) {
            keyPressed(-21);
            keyReleased(-21);
        }

    }

    // Name entry: cycle characters per digit key, '*' toggles caps,
    // -7 deletes, fire/1 stores the record

    public final void handleDigitInput(int key) {
        // Digit keys (codes 48 to 57) write a character while the cursor is below 8.
        if (key >= 48 && key <= 57 && nameCursor < 8) { // Digit key: cycle through characters
            int digit = key - 48;
            // In name entry, inputFlags holds the last digit key. A different digit starts at its
            // first character, and on a filled slot moves to the next slot first.
            if (inputFlags != key) {
                // A different key starts at its first character and, if the current slot is
                // filled, moves to the next slot first; reaching slot 8 stops.
                charIndex = 0;
                if (nameChars[nameCursor] != '\uffff') {
                    nameCursor++;
                    if (nameCursor == 8) {
                        return;
                    }
                }
            }
            // charPos is the sum of counts for lower keys plus charIndex. Pressing '2' twice
            // writes 'a' then 'b' in place (indices 12, 13); a third and fourth press give 'c' and
            // '2', a fifth 'a' again. Pressing '3' next moves to a new slot and writes 'd'.
            int charPos = 0;
            for (int j = 0; j < digit; j++) {
                charPos += keyCharCounts[j];
            }

            charPos += charIndex;
            if (capsOn) { // Caps mode
                nameChars[nameCursor] = Character.toUpperCase(keyChars[charPos]);
            } else {
                nameChars[nameCursor] = keyChars[charPos];
            }
            charIndex++;
            if (charIndex >= keyCharCounts[digit]) {
                charIndex = 0;
            }
            blinkTicks = 0;
            // Remembers the key so the next press of the same key cycles in place.
            inputFlags = key;
            return;
        }
        // 42 is the '*' key code.
        if (key == 42) { // Caps toggle
            capsOn = !capsOn;
            return;
        }
        // From a filled slot it clears that slot; from an empty one it steps back first. With 'ab'
        // and 'b' under the cursor, the first press clears 'b', the second moves to 'a' and clears
        // it.
        if (key == -7) { // Backspace
            if (nameCursor > 0 && nameChars[nameCursor] == '\uffff') {
                nameCursor--;
            }
            nameChars[nameCursor] = '\uffff';
            return;
        }
        // Accepts key 1 from handleAction or the FIRE game action (8); a cursor still on slot 0 is
        // refused.
        if (key == 1 || getGameAction(key) == 8) {
            if (nameCursor <= 0) {
                return;
            }
            String s;
            // An empty current slot is left out of the name.
            if (nameChars[nameCursor] == '\uffff') {
                s = new String(nameChars, 0, nameCursor);
            } else {
                s = new String(nameChars, 0, nameCursor + 1);
            }
            // Names are matched exactly, case included.
            for (int j = 0; j < recordCount; j++) {
                if (recordNames[j].equals(s)) { // Duplicate name
                    if (recordTimes[j] < newTime) { // Existing time is better
                        setPendingCommand(0, 11);    // Back to menu
                        menu.setAction(11, 0);
                        return;
                    }
                    for (int i = j; i < recordCount - 1; i++) { // New time is not worse: remove old entry
                        recordNames[i] = recordNames[i + 1];
                        recordTimes[i] = recordTimes[i + 1];
                    }

                    recordCount--;
                    break;
                }
            }

            // A table with room gets a blank last slot with time 0; a full table reuses its last
            // slot, dropping the slowest time.
            if (recordCount < 10) {
                recordTimes[recordCount] = 0L;
                recordNames[recordCount] = "";
                recordCount++;
            }
            int slot = recordCount - 1;
            // Walks up from the end, shifting each slower record down one; slot ends at the
            // highest position holding a slower time. With 100, 200, 300 and a blank, a new 250
            // moves 300 to index 3 and lands at index 2. The blank's 0 is never slower, so a
            // slowest new time overwrites it.
            for (int i = recordCount - 1; i >= 0; i--) {
                if (newTime < recordTimes[i]) {
                    slot = i;
                    if (i < 9) {
                        recordTimes[i + 1] = recordTimes[i];
                        recordNames[i + 1] = recordNames[i];
                    }
                }
            }
            recordTimes[slot] = newTime;
            recordNames[slot] = s;
            recordsChanged = true;
            newRecordIndex = slot;
            System.gc();
            persist(false, true); // Save options and hi-scores
            setPendingCommand(0, 11); // Back to menu
            menu.setAction(11, 0);
            return;
        }
        return;
    }

    // Move the camera toward a point ahead of the car,
    // at most 16 steps per axis per call

    public final void scrollCamera() {
        // Skipped while skipPaint is set, so the view holds still during the skipped frame.
        if (skipPaint) {
            return;
        }
        // Follows a point 32 pixels ahead, half the distance startTrack uses for the first
        // placement.
        int[] ahead = FixedMath.addVector(car.position, FixedMath.scaleVector(car.driveDirection, car.pixelsToWorld(32)));
        int pointX = car.worldToPixels(ahead[0]);
        int pointY = car.worldToPixels(ahead[1]);
        int halfWidth = getWidth() >> 1;
        int halfHeight = getHeight() >> 1;
        int offset;
        // The shift binds after the additions, so the whole error is halved: scrollX 100, point
        // 200 and half width 64 give (100-200+64)>>1 = -18, so 16 scrollRight calls this frame and
        // the rest later.
        if ((offset = game.scrollX - pointX + halfWidth >> 1) < 0) {
            int steps = Math.min(-offset, 16);
            for (int j = 0; j < steps; j++) {
                game.scrollRight();
            }
        } else {
            int steps = Math.min(offset, 16);
            for (int j = 0; j < steps; j++) {
                game.scrollLeft();
            }
        }
        if ((offset = game.scrollY - pointY + halfHeight >> 1) < 0) {
            int steps = Math.min(-offset, 16);
            for (int j = 0; j < steps; j++) {
                game.scrollDown();
            }
        } else {
            int steps = Math.min(offset, 16);
            for (int j = 0; j < steps; j++) {
                game.scrollUp();
            }
        }
    }

    public final void setProgress(int value) {
        // Repaints synchronously so the bar updates while loading continues on the same thread.
        progress = value;
        repaint();
        serviceRepaints();
    }

    // Random integer from 0 to max-1; returns 0 when max is 0

    public static final int randomBelow(int max) {
        int value;
        // A raw value of 17 with max 6 gives 5.
        if ((value = Math.abs(random.nextInt())) == 0 || max == 0) {
            return 0;
        } else {
            return value % max;
        }
    }

    // Fill the rival time estimates for a level: base track time scaled by the
    // rival's weight relative to a reference rival, plus a small random spread.
    // Level 0 has one track, later levels two.

    public final void generateLevel(byte levelIndex) {
        // Level L uses track rows 2L-1 and 2L of levelBaseTimes and level 0 row 0, matching the
        // files startTrack loads.
        int track = 0;
        if (levelIndex > 0) {
            track = levelIndex * 2 - 1;
        }
        // Reference rival: the first whose weight is at least that of exactly two others
        int baseRival = 0;
        for (int rival = 0; rival < 9; rival++) {
            int lighter = 0;
            // Counting stops at three, so only a weight at least that of exactly two others passes
            // the check below.
            for (int other = 0; other < 9 && lighter < 3; other++) {
                if (rival != other && levelWeights[levelIndex][rival] >= levelWeights[levelIndex][other]) {
                    lighter++;
                }
            }
            // Level 0 weights 85, 89, 100, ...: rival 0 is above none, rival 1 (89) is at least 85
            // and 88, so rival 1 becomes the reference.
            if (lighter == 2) {
                baseRival = rival;
                break;
            }
        }

        for (int rival = 0; rival < 9; rival++) {
            for (int lap = 0; lap < 5; lap++) {
                // Scales by weight over the reference weight in int arithmetic: level 0 lap 0 base
                // 58000 for rival 2 (weight 100) gives 58000*100/89 = 65168.
                long scaled = levelBaseTimes[track][lap] * levelWeights[levelIndex][rival] / levelWeights[levelIndex][baseRival];
                // The nested randomBelow gives a spread from 0 to just under 1 % of the base,
                // weighted toward small values, then shifted down by 0.5 %: for 58000 the offset
                // runs from -290 to +288.
                long estimate = (scaled + randomBelow(randomBelow(levelBaseTimes[track][lap] / 100))) - levelBaseTimes[track][lap] / 200;

                // Fills heat 0; levels above 0 fill heat 1 below.
                lapEstimates[0][lap][rival] = estimate;
            }

        }

        if (levelIndex > 0) {
            // Heat 2 uses the next track row with the same reference rival.
            track++;
            for (int rival = 0; rival < 9; rival++) {
                for (int lap = 0; lap < 5; lap++) {
                    long scaled = levelBaseTimes[track][lap] * levelWeights[levelIndex][rival] / levelWeights[levelIndex][baseRival];
                    long estimate = (scaled + randomBelow(randomBelow(levelBaseTimes[track][lap] / 100))) - levelBaseTimes[track][lap] / 200;

                    lapEstimates[1][lap][rival] = estimate;
                }

            }

        }
    }
}
