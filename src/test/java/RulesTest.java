/*
 * Checks game rules by reflection on a live MIDlet that Host starts before each test and stops
 * after it. The call, game and Host.get/set helpers reach private methods and fields, static ones
 * through the Class object, so each test seeds state, calls one routine and reads the fields back.
 * Values in the math and track checks are 16.16 fixed point, built by fixed. The groups cover time
 * and text formatting, fixed-point geometry, season timing and ranking, record-store round trips,
 * keypad name entry and the loaded track's tiles and legs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running MIDlet's own objects while its loop idles on
 * a title screen.
 */
public class RulesTest {

    /**
     * Reassigned when a test restarts the MIDlet, so stop acts on whichever instance is running at
     * the end.
     */
    private Host host;
    /**
     * Cached from host, so it must be refreshed after a restart or calls would still go to the old
     * MIDlet's canvas.
     */
    private Object canvas;

    @Before
    public void start() {
        host = new Host();
        canvas = host.canvas;
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Reads a named field through the host; tests use it for game state such as lap estimates,
     * totals and records, and write back by mutating the arrays it returns.
     */
    private Object game(String name) { return host.game(name); }

    /**
     * target is either an instance or a Class, the latter for static routines such as those of
     * FixedMath.
     */
    private static Object call(Object target, String name, Object... args) { return Host.call(target, name, args); }

    /**
     * Fields such as entryX are handled as plain Objects, so Array.getInt reads element i whether
     * the array holds int, short, byte or char.
     */
    private static int at(Object array, int i) { return java.lang.reflect.Array.getInt(array, i); }

    /**
     * Converts to 16.16 fixed point, rounding to nearest, so fixed(1) is 65536 and fixed(0.5) is
     * 32768.
     */
    private static int fixed(double value) { return (int) Math.round(value * 65536); }

    // ---- time and text ----

    @Test
    public void formatTimeShowsMinutesSecondsAndHundredths() {
        // 125430 ms is 2 min, 5 s and 430 ms, and the last millisecond digit is dropped to give
        // hundredths 43.
        assertEquals("2'05''43", call(canvas, "formatTime", 125430L));
        assertEquals("0'07''05", call(canvas, "formatTime", -7050L));       // the magnitude
        // 3725430 ms is 1 h, 2 min and 5.43 s; once an hour field appears, the minutes take two
        // digits.
        assertEquals("1'02'05''43", call(canvas, "formatTime", 3725430L));  // minutes padded after hours
    }

    @Test
    public void stringTableFormatsSplitsAndWraps() {
        // strings is a static field, so it is read from the canvas class rather than the instance.
        Object strings = Host.get(canvas.getClass(), "strings");
        Object[] level = {"Level"};
        assertEquals("Next Level", call(strings, "formatString", "Next %", level));
        // %% yields one literal percent sign, while the lone % takes the argument and the s after
        // it stays plain text, giving Levels.
        assertEquals("100% of Levels", call(strings, "formatString", "100%% of %s", level));
        // String id 12 holds a pattern that formats to the same text as the literal pattern above.
        assertEquals("Next Level", call(strings, "getFormattedString", 12, level));

        // getLines splits one table entry at its line breaks into separate strings.
        assertArrayEquals(new String[] {"About", "Rally", "Version %", "A top-down rally race."},
                (String[]) call(strings, "getLines", 24));
        // An empty entry yields one empty line rather than an empty array.
        assertArrayEquals(new String[] {""}, (String[]) call(strings, "getLines", 58));

        Object font = Host.get(canvas.getClass(), "smallFont");
        // Wraps entry 21 to at most 118 pixels of smallFont; its heading stays on a line of its
        // own.
        String[] lines = (String[]) call(strings, "wrapText", 21, font, 118);
        assertEquals("Controls", lines[0]);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            // Lines are trimmed before measuring because a break may leave a space at a line's
            // edge, which the width limit does not count.
            assertTrue(line, ((Integer) call(font, "stringWidth", line.trim())).intValue() <= 118);
            joined.append(line);
        }
        // Joining the wrapped lines with nothing between them rebuilds the entry minus its
        // newlines, so wrapping loses no other characters.
        assertEquals(((String) call(strings, "getString", 21)).replace("\n", ""), joined.toString());
    }

    // ---- fixed point ----

    @Test
    public void fixedMathRootsSinesAndBoxes() throws Exception {
        Class<?> math = host.type("FixedMath");
        java.net.URL jar = new java.io.File(System.getProperty("midlet.jar")).toURI().toURL();
        // A URLClassLoader with a null parent sees only the jar and the platform classes, so
        // FixedMath must work without any host class.
        Class<?> plain = Class.forName("FixedMath", true, new java.net.URLClassLoader(new java.net.URL[] {jar}, null));
        // 700 units of 1/65536 is about 0.011, the accuracy allowed for every sine and cosine
        // here.
        assertEquals(fixed(1), ((Integer) call(plain, "sin", fixed(Math.PI / 2))).intValue(), 700);  // outside the host too
        assertEquals(fixed(2), ((Integer) call(math, "sqrt", fixed(4))).intValue(), 2);
        assertEquals(fixed(Math.sqrt(2)), ((Integer) call(math, "sqrt", fixed(2))).intValue(), 2);
        assertEquals(0, call(math, "sqrt", -fixed(4)));

        // The set covers negative angles and 7, which lies beyond one full turn, so the routines
        // must reduce their argument.
        double[] angles = {0, Math.PI / 6, Math.PI / 2, Math.PI, 1.5 * Math.PI, -Math.PI / 2, 7};
        for (double a : angles) {
            assertEquals(fixed(Math.sin(a)), ((Integer) call(math, "sin", fixed(a))).intValue(), 700);
            assertEquals(fixed(Math.cos(a)), ((Integer) call(math, "cos", fixed(a))).intValue(), 700);
        }

        // A square from (0,0) to (2,2); hit and normal are output arrays the calls overwrite, and
        // each probe is a start point followed by a displacement.
        int[][] box = {{0, 0}, {fixed(2), fixed(2)}};
        int[] hit = new int[2], normal = new int[2];
        // From (-1,1) moving 2 along x, the path reaches the left face x=0 at y=1, whose outward
        // normal is (-1,0).
        assertTrue((Boolean) call(math, "collideBox", box, hit, normal, new int[][] {{-fixed(1), fixed(1)}, {fixed(2), 0}}));
        assertArrayEquals(new int[] {0, fixed(1)}, hit);
        assertArrayEquals(new int[] {-fixed(1), 0}, normal);
        // From (1,-1) moving 2 along y, it meets the face y=0 at x=1, with normal (0,-1).
        assertTrue((Boolean) call(math, "collideBox", box, hit, normal, new int[][] {{fixed(1), -fixed(1)}, {0, fixed(2)}}));
        assertArrayEquals(new int[] {fixed(1), 0}, hit);
        assertArrayEquals(new int[] {0, -fixed(1)}, normal);
        // This path runs along y=3, below the square, so it misses.
        assertFalse((Boolean) call(math, "collideBox", box, hit, normal, new int[][] {{-fixed(1), fixed(3)}, {fixed(2), 0}}));
        // This one stops at x=-2, short of the left face.
        assertFalse((Boolean) call(math, "collideBox", box, hit, normal, new int[][] {{-fixed(3), fixed(1)}, {fixed(1), 0}}));
        // With x=-1+3s and y=-1+2s, the line x=0 is crossed at s=1/3, where y=-1/3 lies off the
        // face, while y=0 is reached at s=1/2, where x=0.5 is on it.
        assertTrue((Boolean) call(math, "collideBox", box, hit, normal, new int[][] {{-fixed(1), -fixed(1)}, {fixed(3), fixed(2)}}));
        assertArrayEquals(new int[] {fixed(0.5), 0}, hit);           // past the left face's line, in at the top
        assertArrayEquals(new int[] {0, -fixed(1)}, normal);

        // For this probe inside the square, collideEdges reports the left face, at (0,1).
        assertTrue((Boolean) call(math, "collideEdges", box, hit, normal,
                new int[][] {{fixed(0.5), fixed(0.5)}, {fixed(0.5), fixed(1.5)}}));
        assertArrayEquals(new int[] {-fixed(1), 0}, normal);
        assertArrayEquals(new int[] {0, fixed(1)}, hit);
        assertFalse((Boolean) call(math, "collideEdges", box, hit, normal,
                new int[][] {{fixed(0.5), fixed(3)}, {fixed(0.5), fixed(4)}}));
    }

    // ---- season ----

    @Test
    public void generateLevelScalesTheBaseTimesOfBothHeatsByTheRivalsWeights() {
        // Level 1 fills lapEstimates for its two heats, five laps and nine rivals.
        call(canvas, "generateLevel", (byte) 1);
        long[][][] estimates = (long[][][]) game("lapEstimates");
        int[][] base = (int[][]) game("levelBaseTimes");
        int[] weights = ((int[][]) game("levelWeights"))[1];
        for (int heat = 0; heat < 2; heat++) {
            for (int lap = 0; lap < 5; lap++) {
                for (int rival = 0; rival < 9; rival++) {
                    // A rival's expected time is the base time times its weight over 77; for a
                    // base of 60000, a weight of 77 leaves 60000 and a weight of 88 gives 68571.
                    long scaled = (long) base[1 + heat][lap] * weights[rival] / 77;  // rival 5 is the reference
                    // The tolerance base/200+1 allows about half a percent, 301 for a base of
                    // 60000.
                    assertEquals(scaled, estimates[heat][lap][rival], base[1 + heat][lap] / 200 + 1);
                }
            }
        }
    }

    @Test
    public void rivalsAreSortedAndThePlayerIsRankedAgainstThem() {
        call(canvas, "generateLevel", (byte) 0);
        // currentLap is static and picks which lap's estimates sortLapOrder ranks.
        Host.set(canvas.getClass(), "currentLap", 2);
        call(canvas, "sortLapOrder");
        long[] lap = ((long[][][]) game("lapEstimates"))[0][2];
        byte[] order = (byte[]) game("sortOrder");
        for (int i = 1; i < 9; i++) assertTrue(lap[order[i - 1]] <= lap[order[i]]);
        // rankOf counts from 1, so a time under the fastest rival's is first.
        assertEquals(1, call(canvas, "rankOf", lap[order[0]] - 1));
        assertEquals(3, call(canvas, "rankOf", lap[order[2]]));       // a tie counts as ahead
        // Slower than all nine rivals gives 10.
        assertEquals(10, call(canvas, "rankOf", lap[order[8]] + 1));
    }

    @Test
    public void heatResultsAddToTheSeasonOnceAndARetryTakesTheLevelBackOut() {
        Host.set(canvas, "level", (byte) 1);
        call(canvas, "generateLevel", (byte) 1);
        long[] totals = (long[]) game("totalTimes");
        long[][][] estimates = (long[][][]) game("lapEstimates");
        long[][] records = (long[][]) game("lapRecords");
        // Distinct seed totals 0, 1000 … 9000 let each index's additions be checked separately.
        for (int i = 0; i < 10; i++) totals[i] = 1000 * i;
        long[] before = totals.clone();
        int[] order = (int[]) game("rankOrder");
        long[] times = (long[]) game("rankTimes");

        for (int heat = 0; heat < 2; heat++) {
            Host.set(canvas, "subLevel", (byte) heat);
            // Lap index 4 holds the heat's final time, and the player's record is set 1 ms after
            // rival 4's so its place is known.
            records[heat][4] = estimates[heat][4][4] + 1;                 // just behind rival 4
            // The true flag adds this heat to totalTimes; running it once per heat is what the
            // sums below check.
            call(canvas, "updateRanking", 0, true);
            int player = 0;
            for (int k = 0; k < 10; k++) {
                if (k > 0) assertTrue(times[k - 1] <= times[k]);
                // Index 9 in rankOrder stands for the player, 0 to 8 for the rivals.
                if (order[k] == 9) player = k;
            }
            // The player's entry carries its record and the entry ahead a rival's own estimate,
            // both from lap index 4.
            assertEquals(records[heat][4], times[player]);
            assertEquals(times[player - 1], estimates[heat][4][order[player - 1]]);
            // menuScroll is set to one place above the player, capped at 6.
            assertEquals(Math.min(6, player - 1), game("menuScroll"));
        }
        // Each rival's total grew by both heats' estimates and the player's by both records, so
        // each heat was added exactly once.
        for (int i = 0; i < 9; i++) assertEquals(before[i] + estimates[0][4][i] + estimates[1][4][i], totals[i]);
        assertEquals(before[9] + records[0][4] + records[1][4], totals[9]);

        // Taken before modes 1 and 2, so the comparison below shows that calls with false leave
        // the totals alone.
        long[] added = totals.clone();
        call(canvas, "updateRanking", 1, false);                          // level results: both heats
        for (int k = 0; k < 10; k++) {
            long expected = order[k] == 9 ? records[0][4] + records[1][4]
                    : estimates[0][4][order[k]] + estimates[1][4][order[k]];
            assertEquals(expected, times[k]);
        }
        call(canvas, "updateRanking", 2, false);                          // standings: the totals
        assertArrayEquals(added, totals);
        // In standings mode each place lists that entrant's total.
        for (int k = 0; k < 10; k++) assertEquals(totals[order[k]], times[k]);

        // Subtracting both heats' times of the level restores the seeded totals.
        call(canvas, "subtractLevelTimes");
        assertArrayEquals(before, totals);
    }

    // ---- record stores ----

    @Test
    public void theCareerAndTheOptionsRecordsAreWrittenAndReadBack() {
        long[] totals = (long[]) game("totalTimes");
        long[][] records = (long[][]) game("lapRecords");
        long[][][] estimates = (long[][][]) game("lapEstimates");
        // Menu selections are saved with the career as well.
        int[] selections = (int[]) Host.get(host.menu(), "selections");
        Host.set(canvas, "level", (byte) 3);
        Host.set(canvas, "subLevel", (byte) 1);
        for (int i = 0; i < 10; i++) totals[i] = 7 + i;
        records[0][4] = 11;
        records[1][4] = 12;
        for (int j = 0; j < 9; j++) estimates[1][4][j] = 20 + j;
        selections[1] = 0;
        selections[3] = 1;
        selections[4] = 1;
        // The first flag reads instead of writing, and the second picks the options record over
        // the career one; saving the career sets hasSave.
        call(canvas, "persist", false, false);
        assertTrue((Boolean) game("hasSave"));
        Host.set(canvas, "level", (byte) 0);
        Host.set(canvas, "subLevel", (byte) 0);
        totals[9] = 0;
        records[1][4] = 0;
        estimates[1][4][8] = 0;
        selections[4] = 0;
        call(canvas, "persist", true, false);
        assertEquals((byte) 3, game("level"));
        assertEquals((byte) 1, game("subLevel"));
        assertEquals(16, totals[9]);
        assertEquals(12, records[1][4]);
        assertEquals(28, estimates[1][4][8]);
        assertArrayEquals(new int[] {0, 1, 1}, new int[] {selections[1], selections[3], selections[4]});

        // options is static; options[0] travels in the options record.
        boolean[] options = (boolean[]) Host.get(canvas.getClass(), "options");
        options[0] = false;
        Host.set(canvas, "recordCount", 1);
        ((String[]) game("recordNames"))[0] = "Di";
        ((long[]) game("recordTimes"))[0] = 99;
        Host.set(canvas, "unlockedLevel", 4);
        ((long[]) game("bestTotals"))[3] = 5;
        ((long[][]) game("ghostLaps"))[16][4] = 6;
        // The options record also carries the record table, unlocked level, best totals, ghost
        // laps and hasSave, as the read-back after clearing them shows.
        call(canvas, "persist", false, true);
        options[0] = true;
        // Cleared even though the career was saved, so reading the options record must set it
        // back.
        Host.set(canvas, "hasSave", false);
        Host.set(canvas, "recordCount", 0);
        ((String[]) game("recordNames"))[0] = "";
        Host.set(canvas, "unlockedLevel", 0);
        ((long[]) game("bestTotals"))[3] = 0;
        ((long[][]) game("ghostLaps"))[16][4] = 0;
        call(canvas, "persist", true, true);
        assertFalse(options[0]);
        assertTrue((Boolean) game("hasSave"));
        assertEquals(1, game("recordCount"));
        assertEquals("Di", ((String[]) game("recordNames"))[0]);
        assertEquals(99, ((long[]) game("recordTimes"))[0]);
        assertEquals(4, game("unlockedLevel"));
        assertEquals(5, ((long[]) game("bestTotals"))[3]);
        assertEquals(6, ((long[][]) game("ghostLaps"))[16][4]);
    }

    // ---- name entry, as the season-over screen starts it ----

    private void nameEntry(long time) {
        Host.set(canvas.getClass(), "charIndex", 0);  // as on a fresh start: each name starts a cycle
        Host.set(canvas, "newTime", time);
        Host.set(canvas, "nameCursor", 0);
        Host.set(canvas, "capsOn", false);
        java.util.Arrays.fill((char[]) game("nameChars"), '\uFFFF');
    }

    private void type(int... keys) {
        // Each value is passed to handleDigitInput one at a time, in order.
        for (int key : keys) call(canvas, "handleDigitInput", key);
    }

    private String name() {
        char[] chars = (char[]) game("nameChars");
        int end = 0;
        while (end < chars.length && chars[end] != '\uFFFF') end++;
        return new String(chars, 0, end);
    }

    @Test
    public void nameEntryCyclesKeypadLettersTogglesCapitalsAndDeletes() {
        nameEntry(1000);
        // Key 50 cycles a, b, c, then the digit 2, so one press gives a and four give 2.
        type(50);
        assertEquals("a", name());
        type(50, 50, 50);
        assertEquals("2", name());
        type(50);
        assertEquals("a", name());                   // round to the first letter again
        // A different key commits the current slot and starts the next one.
        type(51);
        assertEquals("ad", name());                  // another key moves on
        assertEquals(1, game("nameCursor"));
        // 42 toggles capitals, and the repeated 51 advances that slot from d to e, shown as E.
        type(42, 51);
        assertEquals("aE", name());
        // -7 deletes: on a filled slot it clears the letter and leaves the cursor.
        type(-7);
        assertEquals("a", name());                   // a filled slot is cleared
        assertEquals(1, game("nameCursor"));
        type(-7);
        assertEquals("", name());                    // an empty one steps back first
        assertEquals(0, game("nameCursor"));
    }

    @Test
    public void aNameAlreadyInTheTableKeepsItsBetterTime() throws Exception {
        // Seeds the options record with two names and times; the restart makes the new MIDlet read
        // them in.
        Host.writeOptions(false, new String[] {"Amy", "Bob"}, new long[] {200000, 300000}, 0);
        host = host.restart();
        canvas = host.canvas;
        String[] names = (String[]) game("recordNames");
        long[] times = (long[]) game("recordTimes");

        nameEntry(250000);                           // Amy again, slower
        // This sequence spells Amy, as the names checked below confirm, and the final 1 completes
        // the entry.
        type(42, 50, 42, 54, 57, 57, 57, 1);
        assertEquals(2, game("recordCount"));
        // A slower time for a name already listed leaves its entry and time unchanged.
        assertEquals(200000, times[0]);

        nameEntry(150000);                           // Amy again, faster
        type(42, 50, 42, 54, 57, 57, 57, 1);
        assertEquals(2, game("recordCount"));
        assertArrayEquals(new String[] {"Amy", "Bob"}, new String[] {names[0], names[1]});
        // A faster one replaces the time in place, without adding a row.
        assertEquals(150000, times[0]);

        nameEntry(250000);                           // a new name between them
        // Three presses each of 50 and 54 give co.
        type(50, 50, 50, 54, 54, 54, 1);
        assertEquals(3, game("recordCount"));
        // 250000 lies between 200000 and 300000, so co goes in at index 1 and Bob moves down.
        assertArrayEquals(new String[] {"Amy", "co", "Bob"}, new String[] {names[0], names[1], names[2]});
        assertEquals(1, game("newRecordIndex"));
        // The count in the store shows the table is written as soon as the entry completes.
        assertEquals(3, readCount());
    }

    private static int readCount() throws Exception {
        // The options record opens with two booleans, then the record count as a byte.
        java.io.DataInputStream in = Host.readStore("saveoptions");
        in.readBoolean();
        in.readBoolean();
        return in.readByte();
    }

    // ---- the track ----

    private Object loadTrack() {
        // Each track test loads in this order: metadata, then tile attributes, then level 0, which
        // reports 0.
        Object map = host.map();
        call(map, "loadMeta", 4);
        call(map, "loadTileAttrs", "/all.atr");
        assertEquals(0, call(map, "loadLevel", 0));
        return map;
    }

    @Test
    public void theTrackLoadsItsLegsStartRoadWallsAndFeatures() {
        Object map = loadTrack();
        // Five legs, all at column 4, starting ten rows apart from 46 up to 6.
        assertEquals(5, Host.get(map, "pathCount"));
        assertArrayEquals(new int[] {4, 4, 4, 4, 4}, (int[]) Host.get(map, "pathX"));
        assertArrayEquals(new int[] {46, 36, 26, 16, 6}, (int[]) Host.get(map, "pathStartY"));
        assertEquals(5, Host.get(map, "doorX"));
        assertEquals(56, Host.get(map, "doorY"));
        assertEquals(12, Host.get(map, "widthInTiles"));
        assertEquals(60, Host.get(map, "heightInTiles"));
        assertEquals(5, at(Host.get(map, "entryX"), 0));
        assertEquals(0, at(Host.get(map, "entryY"), 0));
        assertEquals(11, at(Host.get(map, "exitY"), 0));

        for (int y = 0; y < 59; y++) {
            assertEquals(205920, call(map, "getHeading", 5, y));          // the road heads up
            assertTrue((Boolean) call(map, "isOnRoad", 5, y));           // and is the only road
            assertFalse((Boolean) call(map, "isOnRoad", 4, y));
            assertEquals(0, call(map, "getHeading", 3, y));
            assertEquals(1, call(map, "getTileClass", 0, y));             // walls on both sides
            assertEquals(1, call(map, "getTileClass", 11, y));
        }
        // A column outside the map reads as wall.
        assertEquals(1, call(map, "getTileClass", -1, 30));               // and off the map
        Host.set(map, "scrollX", 0);                                      // a whole tile above the map,
        Host.set(map, "scrollY", 0);                                      // with the view at the top
        int[][] corners = new int[2][2];
        // Arguments -1 then 0 select the tile above the top-left one, spanning x 0 to 16 pixels
        // and y -16 to 0 in world units.
        call(map, "getTileCorners", corners, -1, 0);
        assertArrayEquals(new int[] {0, -(Integer) call(map, "pixelsToWorld", 16)}, corners[0]);
        assertArrayEquals(new int[] {(Integer) call(map, "pixelsToWorld", 16), 0}, corners[1]);
        // Tiles are 16 pixels, so adding 8 reaches a tile's center: column 5 is road, column 2
        // verge, row 30 midway down.
        int road = (Integer) call(map, "pixelsToWorld", 5 * 16 + 8);
        int verge = (Integer) call(map, "pixelsToWorld", 2 * 16 + 8);
        int row = (Integer) call(map, "pixelsToWorld", 30 * 16 + 8);
        // Surface 0 is road and 1 the verge.
        assertEquals(0, call(map, "getSurfaceAt", new int[] {road, row}));
        assertEquals(1, call(map, "getSurfaceAt", new int[] {verge, row}));

        assertEquals(1, call(map, "getTileType", 4, 47));                 // posts beside the road
        assertEquals(1, call(map, "getTileType", 6, 47));
        assertEquals(61, call(map, "getTileType", 5, 55));                // start line
        assertEquals(61, call(map, "getTileType", 5, 9));                 // finish line, where it is drawn
        assertEquals(61, call(map, "getTileFlags", 5, 9));
        assertEquals(3, call(map, "getTileClass", 5, 29));                // rough patch
        assertEquals(2, call(map, "getTileKind", 5, 18));                 // ramp
        assertEquals(1, call(map, "getStairDirection", 4, 42));           // ford
        assertEquals(0, call(map, "getStairDirection", 5, 42));
        assertEquals(2, call(map, "getStairDirection", 6, 42));
        // The sign's group is returned only for its tile with the matching heading, else -1.
        assertEquals(1, call(map, "getObjectGroup", 5, 51, 205887));      // turn sign, facing up
        assertEquals(-1, call(map, "getObjectGroup", 5, 51, 0));
        assertEquals(-1, call(map, "getObjectGroup", 9, 51, 205887));
    }

    @Test
    public void aLegIsCrossedInsideItsBoxAndMissedAboveIt() {
        Object map = loadTrack();
        // getPathSection takes a leg and a tile; leg 0 starts at (4,46), and row 48 lies before
        // it.
        assertEquals(0, call(map, "getPathSection", 0, 5, 48));            // not there yet
        // Rows 47 and 46 across columns 4 to 7 count as crossing the leg.
        assertEquals(1, call(map, "getPathSection", 0, 5, 47));
        assertEquals(1, call(map, "getPathSection", 0, 4, 46));
        assertEquals(1, call(map, "getPathSection", 0, 7, 47));
        assertEquals(0, call(map, "getPathSection", 0, 8, 47));            // beside the box
        // Column 9 at row 45 is beyond the leg's rows without having entered its box, giving -1.
        assertEquals(-1, call(map, "getPathSection", 0, 9, 45));           // past it, not through it
        // Leg 4 at row 7 is the last leg, and reaching it from column 5 counts as crossing.
        assertEquals(1, call(map, "getPathSection", 4, 5, 7));             // the finish
    }
}
