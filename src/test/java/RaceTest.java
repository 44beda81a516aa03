/*
 * Plays a career heat through the running game loop. Tests press keys through Host, wait on the
 * canvas state and fields, and steer by holding a key until the car's angle or tile column
 * changes. They cover the screens before the race, the car setup values, the scrolling view and
 * the clock, leg splits and the finish, the key 0 reset and the pause menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A career heat from its briefing to the finish, driven with the phone's keys. */
public class RaceTest {

    private static final int UP_THE_SCREEN = 205887; // the car's angle when it faces up
    private static final int ROAD_HEADING = 205920;  // heading of the track's path tiles

    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The current choice on each car setup row, in row order.
     */
    private int[] selections() {
        return (int[]) Host.get(host.menu(), "selections");
    }

    private int angle() {
        return host.carInt("angle");
    }

    /**
     * Asks the track map whether the car's present world position is on the road.
     */
    private boolean onRoad() {
        return ((Boolean) Host.call(host.map(), "isOnRoadAt", Host.get(host.car(), "position"))).booleanValue();
    }

    @Test
    public void newCareerGoesThroughBriefingSetupLoadingAndCountdownToTheRace() {
        host = new Host().toMenu();
        // Screen 1 is Play; New career gives the briefing (22), then car setup (10), loading (7),
        // and after loading the countdown (16) that ends in the race (13).
        host.choose(0);
        assertEquals(1, host.screen());
        host.choose(0);
        assertEquals(22, host.state());
        host.key(Host.FIRE);
        assertEquals(10, host.state());
        host.key(Host.FIRE);
        assertEquals(7, host.state());
        // Passing null as the old car accepts any car once loading has set loaded.
        host.loaded(null);
        host.key(Host.FIRE);
        assertEquals(16, host.state());
        host.waitState(13, 6000);
    }

    @Test
    public void carSetupRowsCycleAndTheChoicesReachTheCar() {
        host = new Host().toMenu().newCareer();
        host.key(Host.FIRE);
        assertEquals(10, host.state());
        // Row defaults: tyres 1, steering 1, third row 1, springs 0, gears 0.
        assertArrayEquals(new int[] {1, 1, 1, 0, 0}, selections());
        // With five rows, UP wraps from row 0 to row 4.
        host.key(Host.UP);
        assertEquals(4, host.cursor());
        host.key(Host.DOWN);
        assertEquals(0, host.cursor());
        host.keys(Host.RIGHT, Host.RIGHT, Host.RIGHT);   // three tyres: 1, 2, 0, 1
        assertEquals(1, selections()[0]);
        host.keys(Host.LEFT, Host.LEFT);                 // 0, then round to 2
        assertEquals(2, selections()[0]);
        host.keys(Host.DOWN, Host.RIGHT);                // steering 1 -> 0
        host.keys(Host.DOWN, Host.DOWN, Host.LEFT);      // springs 0 -> 1
        host.keys(Host.DOWN, Host.RIGHT);                // gears 0 -> 1
        // The third row was stepped over, so it keeps its 1.
        assertArrayEquals(new int[] {2, 0, 1, 1, 1}, selections());

        host.key(Host.FIRE);
        host.loaded(null);
        Object car = host.car();
        // On loading, each choice reaches the car: tyres 2 as is, steering 0 as the index into
        // steerLimits and turnRates, springs 1 into dampTable, and gears 1 as the gearSpeedsB
        // table.
        assertEquals(2, Host.get(car, "tyreSetting"));
        assertEquals(((int[]) Host.get(car, "steerLimits"))[0], Host.get(car, "maxSteer"));
        assertEquals(((int[]) Host.get(car, "turnRates"))[0], Host.get(car, "steerSpeed"));
        assertEquals(1, Host.get(car, "engineSetting"));
        assertEquals(((int[]) Host.get(car, "dampTable"))[1], Host.get(car, "dampFactor"));
        assertSame(Host.get(car, "gearSpeedsB"), Host.get(car, "gearTable"));
        assertEquals(281804, Host.get(car, "maxSpeed"));
    }

    @Test
    public void carDrivesUpTheRoadTheViewFollowsAndTheClockRuns() {
        host = new Host().toMenu().newCareer();
        host.race();
        int y = host.carInt("screenY");
        int viewY = ((Integer) Host.get(host.map(), "scrollY")).intValue();
        // About 15 frames at 105 ms each; the car must climb more than two 16-pixel tiles and stay
        // in column 5.
        host.frames(15);
        assertTrue(host.carInt("screenY") < y - 32);
        assertEquals(5, host.carTileX());
        assertTrue(host.carInt("speed") > 0);
        // The car's y relative to the scrolled view must stay inside the 128-pixel screen, so the
        // view has followed it.
        int carOnScreen = host.carInt("screenY") - ((Integer) Host.get(host.map(), "scrollY")).intValue();
        assertTrue(((Integer) Host.get(host.map(), "scrollY")).intValue() < viewY - 32);
        assertTrue(carOnScreen > 0 && carOnScreen < 128);
        assertTrue(((Long) host.game("startTime")).longValue() > 1000);
        assertEquals(Host.call(host.canvas, "formatTime", host.game("startTime")), host.game("timeText"));
    }

    @Test
    public void crossingEachLegRecordsItsSplitAndTheFifthIsTheFinish() {
        host = new Host().toMenu().newCareer();
        host.race();
        assertEquals(10, ((Byte) host.game("position")).intValue());   // the prologue starts last
        Host.until(() -> host.lap() == 1, 10000);
        long split = ((long[][]) host.game("lapRecords"))[0][0];
        // The leader is the rival at bestIndex, and its leg-0 estimate is subtracted from the
        // player's split to give the shown difference.
        long leader = ((long[][][]) host.game("lapEstimates"))[0][0][((Byte) host.game("bestIndex")).intValue()];
        assertTrue(split > 0);
        assertEquals(split, ((long[]) host.game("lapTimes"))[0]);
        assertEquals(split - leader, ((long[]) host.game("lapDiffs"))[0]);
        assertEquals(Host.call(host.canvas, "formatTime", split - leader), host.game("lapDiffText"));
        assertEquals(1, ((Byte) host.game("position")).intValue());     // far ahead of every rival

        // State 15 follows the fifth leg; the splits must rise leg by leg, and lapDiffs[5] holds
        // the finish split, the whole heat time.
        host.waitState(15, 30000);
        assertEquals(5, host.lap());
        long[] splits = ((long[][]) host.game("lapRecords"))[0];
        for (int leg = 1; leg < 5; leg++) assertTrue(splits[leg] > splits[leg - 1]);
        assertEquals(splits[4], ((long[]) host.game("lapDiffs"))[5]);
        host.waitState(17, 5000);
    }

    @Test
    public void passingBesideALegWarnsAndKey0PutsTheCarBackAtIt() {
        host = new Host().toMenu().newCareer();
        host.race();
        // Turns right by more than 30000 angle units, drives to column 9, then turns back to
        // within 15000 of facing up, so the car runs up beside the road.
        Host.call(host.canvas, "keyPressed", Host.RIGHT);
        Host.until(() -> angle() > UP_THE_SCREEN + 30000, 3000);
        Host.call(host.canvas, "keyReleased", Host.RIGHT);
        Host.until(() -> host.carTileX() >= 9, 5000);
        Host.call(host.canvas, "keyPressed", Host.LEFT);
        Host.until(() -> angle() < UP_THE_SCREEN + 15000, 3000);
        Host.call(host.canvas, "keyReleased", Host.LEFT);

        Host.until(() -> host.lapResult() == -1, 10000);  // above the first leg, beside its box
        // Passing beside the leg does not count it.
        assertEquals(0, host.lap());
        // Key code 48 is key 0: it puts the car back at the missed leg on tile (5, 48), on the
        // path heading, and from there the car crosses the leg.
        host.key(48);
        host.frames(2);
        assertEquals(5, host.carTileX());
        assertEquals(48, host.carTileY());
        assertEquals(ROAD_HEADING, angle());
        Host.until(() -> host.lap() == 1, 10000);          // and now it crosses it
    }

    @Test
    public void key0PutsTheCarBackOnTheRoadFacingUp() {
        host = new Host().toMenu().newCareer();
        host.race();
        Host.call(host.canvas, "keyPressed", Host.RIGHT);
        // Holding RIGHT until column 7 takes the car off the road.
        Host.until(() -> host.carTileX() >= 7, 5000);
        Host.call(host.canvas, "keyReleased", Host.RIGHT);
        assertTrue(!onRoad());
        host.key(48);
        host.frames(2);
        assertTrue(onRoad());
        assertEquals(5, host.carTileX());
        assertEquals(ROAD_HEADING, angle());
    }

    @Test
    public void pauseMenuContinuesRestartsAndQuits() {
        host = new Host().toMenu().newCareer();
        host.race();
        // backCommand in a race opens the pause menu (state 0, screen 3), and FIRE on row 0
        // continues the race.
        host.back();
        assertEquals(0, host.state());
        assertEquals(3, host.screen());
        host.key(Host.FIRE);                     // continue
        assertEquals(13, host.state());

        host.frames(10);
        host.back();
        // Restart goes straight to the countdown with lap 0, and the car is back at the start:
        // pixel (88, 896) in world units, facing up, with its sprite loaded.
        host.choose(1);                          // restart
        assertEquals(16, host.state());
        assertEquals(0, host.lap());
        Object car = host.car();
        int[] start = {(Integer) Host.call(car, "pixelsToWorld", 5 * 16 + 8), (Integer) Host.call(car, "pixelsToWorld", 56 * 16)};
        assertArrayEquals(start, (int[]) Host.get(car, "position"));
        assertEquals(UP_THE_SCREEN, angle());
        assertNotNull(Host.get(car, "carSprite"));

        Host.call(host.canvas, "hideNotify");    // losing focus pauses too
        assertEquals(3, host.screen());
        Host.call(host.canvas, "showNotify");
        // Quitting returns to the main menu and drops the car.
        host.choose(2);                          // quit
        assertEquals(0, host.state());
        assertEquals(0, host.screen());
        assertEquals(null, host.game("car"));
    }
}
