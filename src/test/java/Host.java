import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import javax.microedition.rms.RecordStore;

/**
 * Test helper: MicroEmulator's J2SE device with the project's 128x128 descriptor, set up in this
 * JVM without a window and with the record stores in memory. Each Host starts the MIDlet afresh
 * from the built jar, through the host's own class loader, and reaches its objects by reflection.
 */
final class Host {

    /**
     * MIDP key codes for the digit keys equal the character codes: 50 is '2', 56 '8', 52 '4', 54
     * '6', 53 '5'.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;

    /**
     * The emulator is set up once per JVM and shared by every Host; later Hosts only wipe the
     * stores or keep them, then start a new MIDlet.
     */
    private static Common common;

    final Object midlet;
    final Object canvas;

    /** A first start: the record stores are empty. */
    Host() {
        this(true);
    }

    private Host(boolean wipe) {
        synchronized (Host.class) {
            if (common == null) {
                common = new Common(new EmulatorContext() {
                    final DisplayComponent display = new NoUiDisplayComponent();
                    final InputMethod input = new J2SEInputMethod();
                    final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                    final FontManager fonts = new J2SEFontManager();

                    public DisplayComponent getDisplayComponent() { return display; }
                    public InputMethod getDeviceInputMethod() { return input; }
                    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                    public FontManager getDeviceFontManager() { return fonts; }
                    public InputStream getResourceAsStream(String name) {
                        // Resources load through the current MIDlet's class, so they come from the
                        // jar on its class loader.
                        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                    }
                    // Platform requests are always refused.
                    public boolean platformRequest(String url) { return false; }
                });
                // "--rms memory" keeps record stores in memory; the jar path comes from the
                // midlet.jar system property.
                common.initParams(new ArrayList(Arrays.asList("--rms", "memory", System.getProperty("midlet.jar"))),
                        new DeviceEntry("Rally 128x128", null, "rally128/device.xml", true, false), J2SEDevice.class);
            }
            // Only a first start wipes the stores; restart passes false to keep them.
            if (wipe) common.getRecordStoreManager().deleteStores();
            common.initMIDlet(true);
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = get(midlet, "canvas");
        }
    }

    /** Ends the game loop, as the exit question does, and waits for the MIDlet to be gone. */
    void stop() {
        set(canvas, "running", Boolean.FALSE);
        // exitApp clears instance, so a null value means the MIDlet has ended.
        until(() -> get(midlet.getClass(), "instance") == null, 5000);
    }

    /** Ends this MIDlet and starts it again; the record stores are kept. */
    Host restart() {
        stop();
        return new Host(false);
    }

    Object game(String name) { return get(canvas, name); }

    Object menu() { return get(canvas, "menu"); }

    Object car() { return get(canvas, "car"); }

    Object map() { return get(canvas.getClass(), "game"); }

    int cursor() { return ((Integer) get(menu(), "cursorIndex")).intValue(); }

    int lap() { return ((Integer) get(canvas.getClass(), "currentLap")).intValue(); }

    int lapResult() { return ((Integer) get(canvas.getClass(), "lapResult")).intValue(); }

    int carInt(String name) { return ((Integer) get(car(), name)).intValue(); }

    /** The car's centre tile, as the race loop reckons it. */
    int carTileX() { return (carInt("screenX") + 10) / 16; }

    int carTileY() { return (carInt("screenY") + 10) / 16; }

    /** From the title screens to the main menu. */
    Host toMenu() {
        key(FIRE);
        key(FIRE);
        waitState(0, 3000);
        return this;
    }

    /** Moves the cursor from the top down to row and selects it. */
    void choose(int row) {
        for (int i = 0; i < row; i++) key(DOWN);
        key(FIRE);
    }

    /** Main menu, Play, New career: the first briefing. */
    Host newCareer() {
        choose(0);
        choose(0);
        waitState(22, 3000);
        return this;
    }

    /** From a briefing through the car setup, loading and countdown into the race. */
    void race() {
        Object before = car();
        key(FIRE);
        // A second FIRE is sent only when the first key left the loop in state 10.
        if (state() == 10) key(FIRE);
        // A new car object marks the new track, since the old one is kept in before.
        loaded(before);
        key(FIRE);
        // State 13 is the race itself, reached after the countdown.
        waitState(13, 8000);
    }

    /** Waits for the track loading to end: a new car, and the loading screen's key prompt. */
    void loaded(Object before) {
        until(() -> car() != before && get(canvas, "loaded") == Boolean.TRUE, 5000);
    }

    /** Lets the car drive up the road to the finish and waits for the heat results. */
    void finish() {
        waitState(17, 60000);
    }

    int state() { return ((Integer) get(canvas, "state")).intValue(); }

    int screen() { return ((Integer) get(menu(), "screenId")).intValue(); }

    /** A phone key: pressed and released, then the game loop has handled it. */
    void key(int code) {
        call(canvas, "keyPressed", code);
        call(canvas, "keyReleased", code);
        settle();
    }

    /**
     * Waits until the loop has taken the key, handled it, made the screen change it queued and
     * painted once more (a key is ignored while a paint is still to be skipped).
     */
    private void settle() {
        until(() -> ((Integer) get(canvas, "pendingKey")).intValue() == 0, 3000);
        // Two passes are needed because the first may only close a frame that was already under
        // way when the key was taken.
        frameEnd();
        frameEnd();
        until(() -> get(canvas, "skipPaint") == Boolean.FALSE, 3000);
    }

    /**
     * Waits for the loop to pass its key handling once: a repeat of the confirm code, which the
     * loop ignores, is cleared there. An ended loop passes too.
     */
    private void frameEnd() {
        set(canvas, "lastKeyRepeated", -20);
        // The loop resets this value to 0 during its key handling, which proves one pass went by.
        until(() -> ((Integer) get(canvas, "lastKeyRepeated")).intValue() == 0
                || get(canvas, "running") == Boolean.FALSE, 3000);
    }

    void keys(int... codes) { for (int code : codes) key(code); }

    void confirm() { command("okCommand"); }

    void back() { command("backCommand"); }

    private void command(String name) {
        call(canvas, "commandAction", get(canvas, name), canvas);
        settle();
    }

    /** Waits for the game loop to run about n frames. */
    void frames(int n) { sleep(n * 105); }

    void waitState(int state, long millis) {
        until(() -> state() == state, millis);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Check { boolean ok(); }

    static void until(Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            // An AssertionError makes a timeout fail the test as an assert would.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(20);
        }
    }

    // ---- record stores, in the layouts the game writes ----

    static DataInputStream readStore(String name) throws Exception {
        // With false, opening fails when the store does not exist. Only record 1 is read.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            // The record's bytes were already copied into the stream, so closing here is harmless.
            rs.closeRecordStore();
        }
    }

    interface Writer { void write(DataOutputStream out) throws IOException; }

    static void writeStore(String name, Writer writer) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(bytes));
        byte[] data = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // The first write adds record 1 and later writes replace it, so the data always sits at
        // record id 1.
        if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
        else rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Options record: music on, the save flag, hi-score rows, unlocked level, no bests or ghosts. */
    static void writeOptions(boolean hasSave, String[] names, long[] times, int unlocked) throws Exception {
        writeStore("saveoptions", out -> {
            out.writeBoolean(true);
            out.writeBoolean(hasSave);
            out.writeByte(names.length);
            for (int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
                out.writeLong(times[i]);
            }
            out.writeInt(unlocked);
            // The 94 zero longs are 9 best totals and 17 ghosts of 5 longs each (four laps and the
            // total).
            for (int i = 0; i < 9 + 17 * 5; i++) out.writeLong(0);
        });
    }

    /** Career record: a finished heat of a level, with season totals (rivals, then the player). */
    static void writeCareer(int level, int heat, long[] totals, long rivalFinal) throws Exception {
        writeStore("save", out -> {
            out.writeByte(level);
            out.writeByte(heat);
            out.writeInt(0);
            for (long t : totals) out.writeLong(t);
            // The player's total is written a second time after the ten totals.
            out.writeLong(totals[9]);
            out.writeLong(0);
            for (int i = 0; i < 18; i++) out.writeLong(rivalFinal);
            for (int i = 0; i < 3; i++) out.writeInt(0);
        });
    }

    // ---- reflection on the MIDlet's own classes ----

    Class<?> type(String name) {
        try {
            // The MIDlet's classes come from the jar through its own loader, so they must be
            // looked up there.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) {
        // A Class target means a static member, reached with a null instance.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Methods are matched by name and parameter count only; the first match found is
                // invoked.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        // The invoked method's own exception is unwrapped, so the game's error is
                        // the one reported.
                        throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
