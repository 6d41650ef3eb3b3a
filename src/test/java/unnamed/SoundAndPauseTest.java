package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import main.GameMIDlet;

/**
 * Job: sound (issue 11) and pausing when the host hides the game. Each test starts and ends at the
 * main menu with sound on.
 */
public class SoundAndPauseTest {
    /** Frames of the /s entries for key 0 (menu music) and key 1 (match). */
    static final long MUSIC = 8000, MATCH = 800;

    /**
     * A silent Java Sound device (this machine has none), named in META-INF/services and made the
     * default for clips: MicroEmulator's players open their clips here, and each clip keeps what
     * the player asked of it. It offers no mixer unless this class turns it on.
     */
    public static final class Device extends MixerProvider implements InvocationHandler {
        /**
         * Set only by silentDevice; until then no mixer is offered.
         */
        static volatile boolean on;
        /**
         * Copy-on-write: player threads add clips while the test thread streams them. Clips are
         * never removed.
         */
        static final List<Device> clips = new CopyOnWriteArrayList<>();
        /**
         * Mixer.Info's constructor is protected, hence the subclass.
         */
        static final Mixer.Info INFO = new Mixer.Info("silent", "test", "", "") {};
        /**
         * Written on the thread driving the clip, read by the test thread.
         */
        volatile long frames;
        volatile int loops;
        volatile boolean running;

        public Mixer.Info[] getMixerInfo() {
            return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) line(Mixer.class, new Device());
        }

        /**
         * Serves the mixer proxy and every clip proxy; the state fields matter only on clips.
         */
        public Object invoke(Object self, Method m, Object[] a) {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == Clip.class;
                case "getLine": Device clip = new Device(); clips.add(clip); return line(Clip.class, clip);
                // Only open(AudioInputStream) records a length; other open calls leave frames as
                // it was.
                case "open": if (a != null && a[0] instanceof AudioInputStream) frames = ((AudioInputStream) a[0]).getFrameLength(); break;
                case "loop": loops = (Integer) a[0]; running = true; break;
                case "start": running = true; break;
                case "stop": case "close": running = false; break;
                case "equals": return self == a[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return "silent line";
            }
            // Other calls, void ones included, get a default, so boolean, int, long and float
            // returns never unbox null.
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
        }

        static Object line(Class<?> type, Device state) {
            return Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {type}, state);
        }
    }

    @BeforeClass
    public static void silentDevice() {
        // Makes this class the default clip provider; it must be set before the first clip is
        // requested.
        System.setProperty("javax.sound.sampled.Clip", Device.class.getName());
        Device.on = true;
    }

    @Test
    public void bootstrapReadsSampledAndToneEntriesIntoItsSoundKeys() throws Exception {
        // 3 entries: sampled data (2 bytes, MIME 1) for keys 0 and 7, a tone for key 1, then an
        // unknown type, which stops reading.
        byte[] s = {0, 3, 4, 0, 2, 9, 9, 1, 0, 2, 0, 7, 0, 0, 5, 60, 0, (byte) 200, 80, 0, 1, 1, 0, 0, 3, 0, 0};
        Bootstrap.load(new DataInputStream(new ByteArrayInputStream(s)));
        // Keys 0 and 7 share entry 0, unused keys stay -1, and slot 2 stays null because reading
        // stopped.
        assertArrayEquals(new int[] {0, 1, -1, -1, -1, -1, -1, 0}, (int[]) get(Bootstrap.class, "soundIndex"));
        Object[] sounds = (Object[]) get(Bootstrap.class, "sounds");
        assertArrayEquals(new byte[] {9, 9, 1}, (byte[]) sounds[0]);
        assertArrayEquals(new short[] {60, 200, 80}, (short[]) sounds[1]);
        assertEquals(null, sounds[2]);

        // The shipped /s gives each of the 8 keys its own entry, x-wav data.
        Bootstrap.load(new DataInputStream(getClass().getResourceAsStream("/s")));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, (int[]) get(Bootstrap.class, "soundIndex"));
        byte[] music = (byte[]) ((Object[]) get(Bootstrap.class, "sounds"))[0];
        // Sampled data ends with its MIME code, as {9, 9, 1} above ends with 1.
        assertEquals(1, music[music.length - 1]);
    }

    @Test
    public void soundRowsTurnMusicAndEffectsOnAndOff() throws Exception {
        mainMenu();
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.shows(5);
        Host.press(Host.FIRE);
        assertFalse(GameCanvas.soundOn);
        assertEquals("Sound off", ((MenuList) MenuController.currentPanel.foreground).items[0].text);
        assertPlaying(-1, 0, 0);

        // As if /s could not be read at start: turning sound on reads it then.
        set(GameCanvas.class, "soundsLoaded", false);
        set(Bootstrap.class, "soundIndex", null);
        Host.press(Host.FIRE);
        assertTrue(GameCanvas.soundOn);
        Host.press(Host.RSK);
        Host.shows(4);
        assertPlaying(0, MUSIC, -1);

        Host.press(Host.FIRE);
        Host.waitFor("play", () -> MenuScreen.instance.state == 3 && GameScreen.instance.state == 0);
        assertPlaying(-1, 0, 0);
        // A match plays key 1 once; the cursor is put on each tile of an open pair.
        for (int t : openPair(GameScreen.instance.board.getTiles())) {
            GameScreen.instance.selectedIndex = (short) t;
            Host.press(Host.FIRE);
        }
        assertPlaying(1, MATCH, 1);

        // RSK opens the pause menu, panel 12; DOWN selects its second row for quitToMainMenu.
        Host.press(Host.RSK);
        Host.shows(12);
        Host.press(Host.DOWN);
        quitToMainMenu();
    }

    @Test
    public void hostPauseStopsSoundAndCountdownAndResumeRestartsTheMusic() throws Exception {
        mainMenu();
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMIDlet.instance);
        host.pauseApp();
        assertEquals("the playing key is stored", 0, GameCanvas.savedSound);
        assertPlaying(-1, 0, 0);
        assertFalse("countdown stopped", (Boolean) get(countdown(), "ticking"));
        host.startApp();
        resumeWith(Host.UP);
        assertPlaying(0, MUSIC, -1);

        Host.press(Host.FIRE);
        Host.waitFor("the countdown in play", () -> MenuScreen.instance.state == 3 && (Boolean) get(countdown(), "ticking"));
        // Pausing in play also brings up the pause menu.
        host.pauseApp();
        Host.shows(12);
        assertFalse((Boolean) get(countdown(), "ticking"));
        host.startApp();
        resumeWith(Host.DOWN);
        // Nothing played in play, so resuming starts no key.
        assertPlaying(-1, 0, 0);
        quitToMainMenu();
    }

    /** The first key after the host shows the game again; it also acts in the menu. */
    private static void resumeWith(int key) {
        // pending stays set while the resumed loop waits for a key.
        Host.waitFor("the game loop to resume", () -> Bootstrap.pending);
        Host.press(key);
        Host.waitFor("the key to be taken", () -> !Bootstrap.pending);
        Host.sleep(150);
    }

    /** Starts the MIDlet, sound on, the first time; the title gets a frame after its music before its key. */
    private static void mainMenu() {
        // Static state outlives a test, so only the first test to run starts the MIDlet.
        if (GameCanvas.instance == null) {
            Host.start(Host.JAD);
            Host.press(Host.LSK);
            Host.shows(1);
            Host.press(Host.LSK);
            Host.shows(3);
            assertPlaying(0, MUSIC, -1);
            Host.sleep(150);
            Host.press(Host.FIRE);
        }
        Host.shows(4);
        assertPlaying(0, MUSIC, -1);
    }

    /** From the pause menu, its second row selected. */
    private static void quitToMainMenu() {
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.shows(13);
        Host.press(Host.LSK);
        Host.shows(4);
        assertPlaying(0, MUSIC, -1);
    }

    /** Waits for the key Bootstrap plays, then checks that only its clip (or none) runs. */
    private static void assertPlaying(int key, long frames, int loops) {
        // Sound changes follow the key press, so wait for the key before reading clips.
        Host.waitFor("sound key " + key, () -> Bootstrap.currentIndex == key);
        long running = Device.clips.stream().filter(c -> c.running).count();
        assertEquals("running clips", key < 0 ? 0 : 1, running);
        if (key >= 0) {
            // The newest clip is the last one.
            Device clip = Device.clips.get(Device.clips.size() - 1);
            assertTrue(clip.running);
            assertEquals(frames, clip.frames);
            assertEquals(loops, clip.loops);
        }
    }

    /**
     * First two movable tiles of one unitType, lower index first; a board with none fails the
     * test.
     */
    private static int[] openPair(Tile[] tiles) {
        for (int i = 0; i < tiles.length; i++)
            for (int j = i + 1; j < tiles.length; j++)
                if (tiles[i].canMove() && tiles[j].canMove() && tiles[i].unitType == tiles[j].unitType)
                    return new int[] {i, j};
        throw new AssertionError("no open pair");
    }

    private static Object countdown() {
        return get(GameCanvas.gameStorage, "settings");
    }

    /**
     * Takes a Class for a static field, else an object; inherited fields are not found. Failures
     * become AssertionError, which is unchecked, so callers, lambdas included, declare nothing.
     */
    private static Object get(Object o, String name) {
        try {
            Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Static fields only.
        f.set(null, value);
    }
}
