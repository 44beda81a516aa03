import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The car's physics on the shipped track. A career race is started and paused, so the game loop
 * leaves the car alone, and the car is stepped as the loop steps it: updatePhysics(0.125, keys).
 */
public class CarTest {

    /**
     * STEP is 0.125 in 16.16 fixed point (8192 / 65536). The key values are bit flags, so they can
     * be added to press several at once.
     */
    private static final int STEP = 8192, STEER_LEFT = 1, STEER_RIGHT = 2, BRAKE = 4;
    private static final int UP_THE_SCREEN = 205887, ROAD_HEADING = 205920, FACING_RIGHT = 308831;

    private Host host;
    private Object car;

    @Before
    public void raceAndPause() {
        host = new Host().toMenu().newCareer();
        host.race();
        host.back();
        assertEquals(3, host.screen());
        car = host.car();
    }

    @After
    public void stop() {
        host.stop();
    }

    private int world(int pixels) {
        return ((Integer) Host.call(car, "pixelsToWorld", pixels)).intValue();
    }

    /** Puts the car at rest on a tile, as the pause menu's restart puts it on the start. */
    private void place(int tileX, int tileY, int angle) {
        Host.call(car, "reset");
        Host.call(car, "setAngle", angle);
        // Tiles are 16 pixels, and +8 is the tile's centre: tile 5 gives pixel 88.
        Host.call(car, "setPosition", new int[] {world(tileX * 16 + 8), world(tileY * 16 + 8)});
    }

    private void steps(int n, int keys) {
        for (int i = 0; i < n; i++) Host.call(car, "updatePhysics", STEP, keys);
    }

    /**
     * The +10 turns the corner position into the centre, as Host.carTileX reckons it.
     */
    private int x() { return host.carInt("screenX") + 10; }

    private int y() { return host.carInt("screenY") + 10; }

    private int speed() { return host.carInt("speed"); }

    @Test
    public void drivesForwardUpTheRoadAndBrakesToAStop() {
        place(5, 56, UP_THE_SCREEN);
        steps(30, 0);
        assertEquals(5 * 16 + 8, x());
        // Y falls as the car moves up the screen, so this asks for more than 100 pixels of travel.
        assertTrue(y() < 56 * 16 - 100);
        int fast = speed();
        assertTrue(fast > 0);
        steps(10, BRAKE);
        assertTrue(speed() < fast / 2);
        steps(40, BRAKE);
        int y = y();
        steps(10, BRAKE);
        assertEquals(y, y());               // stopped, and braking does not reverse it
        assertTrue(speed() >= 0);
    }

    @Test
    public void brakingWithOneWheelOnTheRoadDoesNotSpinTheCar() {
        place(4, 38, FACING_RIGHT);             // rear wheel on the verge, front wheel reaching the road
        while (x() < 78) steps(1, 0);
        // Braking starts only once the front wheel has reached the road.
        steps(5, BRAKE);
        assertEquals(FACING_RIGHT, host.carInt("angle"), 100);
    }

    @Test
    public void steersRightAndLeft() {
        place(5, 56, UP_THE_SCREEN);
        steps(10, 0);
        steps(5, STEER_RIGHT);
        int right = host.carInt("angle");
        assertTrue(right > UP_THE_SCREEN);
        steps(10, 0);
        assertTrue(x() > 5 * 16 + 8);
        steps(10, STEER_LEFT);
        assertTrue(host.carInt("angle") < right);
    }

    @Test
    public void aWallStopsTheCarAndItBouncesOff() {
        place(2, 40, UP_THE_SCREEN - 172000);   // heading down and left into the wall
        int nearest = 1000;
        boolean bounced = false;
        for (int i = 0; i < 30; i++) {          // the wall contact that starts the bounce is the third
            steps(1, 0);
            nearest = Math.min(nearest, x());
            // A recoveryStep of zero or more marks the bounce.
            bounced |= host.carInt("recoveryStep") >= 0;
        }
        // The centre stays in column 1: it stops short of column 0 but gets within a tile of it.
        assertTrue(nearest >= 16);
        assertTrue(nearest < 32);
        assertTrue(bounced);
    }

    @Test
    public void theVergeIsSlowerThanTheRoad() {
        place(5, 56, UP_THE_SCREEN);
        steps(20, 0);
        // This is the distance travelled up the screen from the starting centre.
        int road = 56 * 16 + 8 - y();
        place(2, 56, UP_THE_SCREEN);
        steps(20, 0);
        int verge = 56 * 16 + 8 - y();
        assertTrue(verge < road * 3 / 4);
    }

    @Test
    public void theRoughPatchSlowsTheRampLaunchesAndTheFordSplashes() {
        place(5, 34, UP_THE_SCREEN);            // rough patch on rows 29 and 30
        while (y() > 31 * 16 + 8) steps(1, 0);
        int before = speed();
        while (y() > 29 * 16 + 8) steps(1, 0);
        assertTrue(speed() < before / 2);

        place(5, 22, UP_THE_SCREEN);            // ramp on row 18
        int height = 0;
        while (y() > 16 * 16) {
            steps(1, 0);
            height = Math.max(height, host.carInt("jumpHeight"));
        }
        assertTrue(height > 0);

        place(5, 45, UP_THE_SCREEN);            // ford on row 42; a splash on about half the steps
        // A fixed seed makes the splash outcome repeat on every run.
        Host.set(host.canvas.getClass(), "random", new java.util.Random(1));
        boolean splash = false;
        while (y() > 41 * 16) {
            steps(1, 0);
            boolean[] crashed = (boolean[]) Host.get(car, "markCrashed");
            // Only the first markCount entries of markCrashed are in use.
            for (int m = 0; m < host.carInt("markCount"); m++) splash |= crashed[m];
        }
        assertTrue(splash);
    }

    @Test
    public void key0PutsTheCarBackOnTheRoadFacingUpAndHoldsIt() {
        place(2, 50, UP_THE_SCREEN + 102944);
        steps(5, 0);
        // This sets the flag the 0 key sets.
        Host.set(car, "needsReset", Boolean.TRUE);
        steps(1, 0);
        assertEquals(5, x() / 16);
        assertEquals(ROAD_HEADING, host.carInt("angle"));
        int y = y();
        // The car is held for these nine steps, and after five more it has moved up again.
        steps(9, 0);
        assertEquals(y, y());
        steps(5, 0);
        assertTrue(y() < y);
    }
}
