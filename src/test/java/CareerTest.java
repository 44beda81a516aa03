/*
 * Drives career and time-trial flows end to end through Host. Some tests start from empty record
 * stores, and others seed the "saveoptions" and "save" records with Host.writeOptions and
 * Host.writeCareer before a restart. They then race heats, step through the result screens with
 * keys and commands, and read the canvas fields the results land in. Persistence is checked by
 * reading a record back, or by restarting the MIDlet, which keeps the stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** Results, the season and its saves, the hi-score table and the time trial. */
public class CareerTest {

    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Season totals: nine rivals, then the player at index 9, the order Host.writeCareer writes
     * them in.
     */
    private long[] totals() {
        return (long[]) host.game("totalTimes");
    }

    /**
     * Index 4 of a heat's row is its fifth split, the finish, so this is the whole heat's time.
     */
    private long heatTime(int heat) {
        return ((long[][]) host.game("lapRecords"))[heat][4];
    }

    private String[] items() {
        return (String[]) Host.get(host.menu(), "items");
    }

    /** A career saved after the first heat of a level, with the options record that says so. */
    private void savedCareer(int level, long[] totals, long rivalHeat) throws Exception {
        // The wiping constructor empties the stores; the records written next survive because
        // restart keeps them.
        host = new Host();
        // hasSave true puts Continue in the Play menu; the hi-score rows are Amy at 100 s and Zed
        // at 900 s, with unlocked level 0.
        Host.writeOptions(true, new String[] {"Amy", "Zed"}, new long[] {100000, 900000}, 0);
        Host.writeCareer(level, 0, totals, rivalHeat);
        host = host.restart().toMenu();
        // Play's row 1 must read Continue, and choosing it loads the saved level at its second
        // heat (subLevel 1) into the briefing, state 22.
        host.choose(0);
        assertEquals("Continue", items()[1]);
        host.choose(1);
        assertEquals(level, ((Byte) host.game("level")).intValue());
        assertEquals(1, ((Byte) host.game("subLevel")).intValue());
        assertEquals(22, host.state());
    }

    @Test
    public void heatAndLevelResultsAndTheStandingsScrollAndGoOn() throws Exception {
        // The player's 40 s total is the lowest, the rivals run from 90 s to 98 s, and each
        // rival's second heat is the 80 s given to writeCareer.
        long[] totals = {90000, 91000, 92000, 93000, 94000, 95000, 96000, 97000, 98000, 40000};
        savedCareer(1, totals, 80000);
        host.race();
        host.finish();
        // rankOrder holds competitor indices sorted by heat time, and rankTimes holds their times
        // in the same order.
        int[] order = (int[]) host.game("rankOrder");
        long[] times = (long[]) host.game("rankTimes");
        assertEquals(9, order[0]);                       // the player's heat beats 80 s
        assertEquals(heatTime(1), times[0]);
        host.key(Host.DOWN);
        assertEquals(1, host.game("menuScroll"));
        host.key(Host.UP);
        assertEquals(0, host.game("menuScroll"));

        host.key(Host.FIRE);
        assertEquals(18, host.state());                  // level results: both heats
        assertEquals(heatTime(0) + heatTime(1), ((long[]) host.game("rankTimes"))[0]);
        host.confirm();
        assertEquals(19, host.state());                  // season standings
        // Worked: the player's 40000 plus the second heat tops the standings, while the slowest
        // rival, 98000 + 80000 = 178000, ends in row 9.
        assertEquals(totals[9] + heatTime(1), ((long[]) host.game("rankTimes"))[0]);
        assertEquals(totals[8] + 80000, ((long[]) host.game("rankTimes"))[9]);
        host.key(Host.FIRE);
        assertEquals(0, host.state());
        assertEquals(5, host.screen());
        assertEquals(1, ((Byte) host.game("position")).intValue());
    }

    @Test
    public void levelResultMenuRetriesTheLevelOnceAndGoesOnToTheNext() {
        host = new Host().toMenu().newCareer();
        host.race();
        host.finish();
        long first = heatTime(0);
        // After the prologue the season total is that one heat alone.
        assertEquals(first, totals()[9]);
        // Two FIREs bring the prologue's results to the level-result menu, screen 5.
        host.keys(Host.FIRE, Host.FIRE);
        assertEquals(5, host.screen());

        host.choose(1);                                  // retry the prologue
        assertEquals(22, host.state());
        // Retrying clears the season totals, so the retried heat replaces the first rather than
        // adding to it.
        assertArrayEquals(new long[10], totals());
        host.race();
        host.finish();
        assertEquals(heatTime(0), totals()[9]);
        host.keys(Host.FIRE, Host.FIRE);

        host.choose(0);                                  // next level
        assertEquals(22, host.state());
        assertEquals(1, ((Byte) host.game("level")).intValue());
        assertEquals(0, ((Byte) host.game("subLevel")).intValue());
    }

    @Test
    public void eachHeatIsSavedAndContinueResumesAfterARestart() throws Exception {
        host = new Host().toMenu().newCareer();
        host.race();
        host.finish();
        // Reads the save record in writeCareer's layout: level and heat bytes, an int left
        // unchecked, nine rival totals, then the player's.
        DataInputStream save = Host.readStore("save");
        assertEquals(0, save.readByte());                // level
        assertEquals(0, save.readByte());                // heat
        save.readInt();
        for (int i = 0; i < 9; i++) save.readLong();
        long total = save.readLong();
        assertEquals(heatTime(0), total);

        // Restarting keeps the stores, so Play now offers Continue between New career and Time
        // trial.
        host = host.restart().toMenu();
        host.choose(0);
        assertArrayEquals(new String[] {"New career", "Continue", "Time trial"}, items());
        host.choose(1);
        assertEquals(22, host.state());
        // Continue resumes after the saved prologue, at level 1's first heat.
        assertEquals(1, ((Byte) host.game("level")).intValue());
        assertEquals(0, ((Byte) host.game("subLevel")).intValue());
        assertEquals(total, totals()[9]);
    }

    @Test
    public void theChampionshipEndsWithNameEntryAndTheMarkedHiScore() throws Exception {
        // Each rival holds 500 s and adds 250 s in the final level's second heat, ending on 750 s,
        // while the player starts from 300 s.
        long[] totals = {500000, 500000, 500000, 500000, 500000, 500000, 500000, 500000, 500000, 300000};
        savedCareer(8, totals, 250000);
        host.race();
        host.finish();
        // Three FIREs pass the heat results, the level results and the standings.
        host.keys(Host.FIRE, Host.FIRE, Host.FIRE);
        assertEquals(20, host.state());                  // season over: champion
        assertEquals(1, ((Byte) host.game("position")).intValue());
        host.key(Host.FIRE);
        assertEquals(21, host.state());

        host.keys(42, 50, 50, 42, 54, 54, 54);           // caps, "2" twice: B, caps off, "6" three times: o
        host.confirm();
        assertEquals(11, host.screen());
        String[] names = (String[]) host.game("recordNames");
        long[] times = (long[]) host.game("recordTimes");
        // The new total sorts between Amy's 100 s and Zed's 900 s, so "Bo" takes row 1, the row
        // newRecordIndex marks.
        assertArrayEquals(new String[] {"Amy", "Bo", "Zed"}, new String[] {names[0], names[1], names[2]});
        assertEquals(totals()[9], times[1]);
        assertEquals(1, host.game("newRecordIndex"));
        assertTrue((Boolean) host.game("recordsChanged"));

        // After the restart the row comes back from the options record, and the finished season
        // has dropped the save flag.
        host = host.restart();
        assertEquals("Bo", ((String[]) host.game("recordNames"))[1]);
        assertFalse((Boolean) host.game("hasSave"));
    }

    @Test
    public void timeTrialRacesTheGhostAndKeepsTheBestTotal() {
        host = new Host().toMenu();
        host.choose(0);
        // With no save, Play has no Continue, so Time trial is row 1; with unlocked level 0 only
        // the prologue is offered.
        host.choose(1);                                  // Time trial (no save yet)
        assertEquals(12, host.screen());
        assertArrayEquals(new String[] {"Prologue"}, items());
        host.key(Host.FIRE);
        assertEquals(22, host.state());
        host.race();
        host.finish();
        long first = heatTime(0);
        // Cloned so the comparison after the second run uses this run's ghost.
        long[] ghost = ((long[][]) host.game("ghostLaps"))[0].clone();
        assertEquals(first, ((long[]) host.game("bestTotals"))[0]);
        assertEquals(first, ghost[4]);
        assertArrayEquals(new long[10], totals());       // a time trial leaves the season alone
        host.key(Host.FIRE);
        assertEquals(6, host.screen());

        host.choose(0);                                  // again
        host.race();
        // At the first leg the difference is the split minus the ghost's first split.
        Host.until(() -> host.lap() == 1, 10000);
        long split = ((long[][]) host.game("lapRecords"))[0][0];
        assertEquals(split - ghost[0], ((long[]) host.game("lapDiffs"))[0]);
        host.finish();
        assertEquals(Math.min(first, heatTime(0)), ((long[]) host.game("bestTotals"))[0]);
        host.key(Host.FIRE);
        host.choose(1);                                  // choose another level
        assertEquals(12, host.screen());
    }

    @Test
    public void aTimeTrialOfALevelRacesBothHeatsAndAddsThem() throws Exception {
        host = new Host();
        // No save and level 2 unlocked, so the level list offers Level 1 at row 1.
        Host.writeOptions(false, new String[0], new long[0], 2);
        host = host.restart().toMenu();
        host.choose(0);
        host.choose(1);                                  // Time trial
        host.choose(1);                                  // Level 1
        host.race();
        host.finish();
        long first = heatTime(0);
        host.race();                                     // the results key loads heat 2
        assertEquals(1, ((Byte) host.game("subLevel")).intValue());
        host.finish();
        host.key(Host.FIRE);
        assertEquals(18, host.state());
        assertEquals(first + heatTime(1), ((long[]) host.game("rankTimes"))[0]);
        // Best totals are indexed by level and hold both heats added together.
        assertEquals(first + heatTime(1), ((long[]) host.game("bestTotals"))[1]);
    }

    @Test
    public void aLevelFinishedInTheCareerOpensInTheTimeTrialAndStaysOpen() throws Exception {
        savedCareer(1, new long[10], 80000);
        host.race();
        host.finish();
        assertEquals(2, host.game("unlockedLevel"));
        long best = ((long[]) host.game("bestTotals"))[1];
        // The options record holds 9 best totals and 17 ghost rows of five splits: the prologue's
        // heat is row 0, so level 1's second heat is row 2, copied from lapRecords[1].
        long[] ghost = ((long[][]) host.game("ghostLaps"))[2].clone();
        assertEquals(heatTime(0) + heatTime(1), best);
        assertArrayEquals(((long[][]) host.game("lapRecords"))[1], ghost);
        // From the level-result menu, row 3 is the main menu; with a save present, Time trial is
        // row 2 of Play.
        host.keys(Host.FIRE, Host.FIRE, Host.FIRE);
        host.choose(3);                                  // main menu
        host.choose(0);
        host.choose(2);                                  // Time trial
        assertArrayEquals(new String[] {"Prologue", "Level 1"}, items());

        // The restart reloads the unlock, the best total and the ghost from the options record.
        host = host.restart();
        assertEquals(2, host.game("unlockedLevel"));
        assertEquals(best, ((long[]) host.game("bestTotals"))[1]);
        assertArrayEquals(ghost, ((long[][]) host.game("ghostLaps"))[2]);
    }
}
