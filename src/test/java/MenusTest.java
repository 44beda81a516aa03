/*
 * Checks the title screens and the menus outside a race by pressing phone keys and commands
 * through Host, then reading the menu's screenId, cursorIndex and items and the canvas state.
 * Music and hi-score checks read static fields on the canvas and MIDlet classes. Options and
 * hi-scores are checked against the saveoptions record, either read back or written before a
 * restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The title screens and the menus outside a race, driven with the phone's keys. */
public class MenusTest {

    private static final int STARTED = 400; // javax.microedition.media.Player.STARTED

    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    private String[] items() {
        return (String[]) Host.get(host.menu(), "items");
    }

    /**
     * Options index 0 is the music switch; the same value is the first boolean of the options
     * record.
     */
    private boolean musicOn() {
        return ((boolean[]) Host.get(host.canvas.getClass(), "options"))[0];
    }

    /**
     * Asks the Player held in the MIDlet's static music field for its state.
     */
    private int musicState() {
        return ((Integer) Host.call(Host.get(host.midlet.getClass(), "music"), "getState")).intValue();
    }

    /**
     * The number of help rows, each font height plus 4 pixels, that fit in 98 pixels; with a
     * 12-pixel font that is 98 / 16 = 6.
     */
    private int visibleLines() {
        Object font = Host.get(host.canvas.getClass(), "smallFont");
        return 98 / (((Integer) Host.call(font, "getHeight")).intValue() + 4);
    }

    @Test
    public void startShowsTwoTitleScreensThenTheMainMenu() {
        host = new Host();
        assertEquals(8, host.state());
        host.waitState(9, 4000);          // the first one goes after 3 s
        host.key(Host.FIRE);              // the second one on a key
        assertEquals(0, host.state());
        assertEquals(0, host.screen());
        assertArrayEquals(new String[] {"Play", "Options", "Help", "About", "Hi-scores", "Exit"}, items());
    }

    @Test
    public void mainMenuWrapsOpensEachEntryAndGoesBack() {
        host = new Host().toMenu();
        // With six entries, UP from row 0 wraps to Exit at row 5, and DOWN wraps back to 0.
        host.key(Host.UP);
        assertEquals(5, host.cursor());
        host.key(Host.DOWN);
        assertEquals(0, host.cursor());

        int[] screens = {1, 2, 4, 7, 11};
        // Rows 0 to 4 open their screens; backCommand returns to the main menu with the cursor
        // still on the row that was left.
        for (int row = 0; row < screens.length; row++) {
            host.key(Host.FIRE);
            assertEquals(screens[row], host.screen());
            host.back();
            assertEquals(0, host.screen());
            assertEquals(row, host.cursor());
            host.key(Host.DOWN);
        }
        // After five DOWNs the cursor is on row 5, and okCommand selects it as FIRE would, asking
        // the exit question (state 23).
        host.confirm();                   // Exit
        assertEquals(23, host.state());
        host.back();                      // No
        assertEquals(0, host.state());
        assertEquals(0, host.screen());
    }

    @Test
    public void exitQuestionYesEndsTheMidlet() {
        host = new Host().toMenu();
        host.back();
        assertEquals(23, host.state());
        host.confirm();
        // Yes ends the MIDlet, which clears its static instance.
        Host.until(() -> Host.get(host.midlet.getClass(), "instance") == null, 3000);
    }

    @Test
    public void optionsToggleTheMusicAndKeepItOverARestart() throws Exception {
        host = new Host().toMenu();
        host.choose(1);
        assertEquals(2, host.screen());
        assertTrue(musicOn());
        // RIGHT switches the music off and writes the options record at once; FIRE and LEFT toggle
        // it as well.
        host.key(Host.RIGHT);
        assertFalse(musicOn());
        assertFalse(Host.readStore("saveoptions").readBoolean());
        host.key(Host.FIRE);
        assertTrue(musicOn());
        host.key(Host.LEFT);
        assertFalse(musicOn());

        host = host.restart();
        assertFalse(musicOn());
    }

    @Test
    public void musicPlaysOutsideRacesWhileItIsOn() {
        host = new Host().toMenu();
        assertEquals(STARTED, musicState());
        host.newCareer().race();
        assertNotEquals(STARTED, musicState());
        host.back();                      // pause menu, then quit to the main menu
        // Row 2 of the pause menu quits the race.
        host.choose(2);
        assertEquals(0, host.screen());
        assertEquals(STARTED, musicState());
        host.choose(1);                   // Options: music off
        host.key(Host.FIRE);
        assertNotEquals(STARTED, musicState());
    }

    @Test
    public void helpHasThreePagesScrolledWith2And8() {
        host = new Host().toMenu();
        host.choose(2);
        assertEquals(4, host.screen());
        for (int page = 0; page < 3; page++) {
            // The cursor is back on row 0 here, so choose(page) opens screen 8 + page.
            host.choose(page);
            assertEquals(8 + page, host.screen());
            assertEquals(new String[] {"Controls", "Racing", "Career"}[page], items()[0]);
            // The top row can go no lower than the one that puts the last line at the bottom of
            // the screen; one extra DOWN checks that it stops there.
            int last = items().length - 1 - visibleLines();
            assertTrue(last > 0);
            for (int i = 0; i <= last; i++) host.key(Host.DOWN);
            assertEquals(last, host.cursor());   // stops with the last line on screen
            host.key(Host.UP);
            assertEquals(last - 1, host.cursor());
            host.back();
            assertEquals(4, host.screen());
            assertEquals(page, host.cursor());
            // back leaves the cursor on the page's row, and the UP presses return it to row 0.
            for (int i = 0; i < page; i++) host.key(Host.UP);
        }
    }

    @Test
    public void aboutShowsTheVersionFromTheJar() {
        host = new Host().toMenu();
        host.choose(3);
        assertEquals(7, host.screen());
        assertEquals("1.0.0", Host.call(host.midlet, "getAppProperty", "MIDlet-Version"));
        assertTrue(Arrays.asList(items()).contains("Version 1.0.0"));
    }

    @Test
    public void hiScoresAreListedAndScrolledWith2And8() throws Exception {
        host = new Host();
        Host.writeOptions(false, new String[] {"Ann", "Bob", "Cy", "Di", "Ed", "Flo"},
                new long[] {100000, 200000, 300000, 400000, 500000, 600000}, 0);
        host = host.restart().toMenu();
        host.choose(4);
        assertEquals(11, host.screen());
        assertEquals("Flo", ((String[]) host.game("recordNames"))[5]);
        host.key(Host.DOWN);
        host.key(Host.DOWN);
        host.key(Host.DOWN);
        // Six rows with four on screen allow a top row of at most 6 - 4 = 2, so the third DOWN is
        // ignored.
        assertEquals(2, host.cursor());   // six rows, four on screen
        host.key(Host.UP);
        assertEquals(1, host.cursor());
    }
}
