package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Isolated.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job: the record store "mahjong_s700" that keeps progress across restarts (Cleanup). */
public class RecordsTest {
    private static final int FIRE = Host.FIRE, DOWN = Host.DOWN, LSK = Host.LSK, RSK = Host.RSK;
    private static final String STORE = "mahjong_s700";
    private static ClassLoader game;

    /**
     * Two runs of the full build, each in a class loader of its own (so the game's statics start
     * afresh), over one file record store in a temporary user.home.
     */
    @Test
    public void progressAndTileSetChoiceOutliveARestartUntilReset() throws Exception {
        Path home = Files.createTempDirectory("records");
        String userHome = System.getProperty("user.home");
        // The file record store writes under user.home. A temporary home keeps these records apart
        // and is restored in finally.
        System.setProperty("user.home", home.toString());
        try {
            ClassLoader run = start(freshLoader(), true);
            for (int key : new int[] {DOWN, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, RSK})
                press(run, key); // settings, tile set, "Ruby", back
            shows(run, 4);
            assertEquals(0, read(run, "Cleanup.selectedTheme"));
            for (int key : new int[] {'*', '0', '0', '0', '#', DOWN, FIRE})
                press(run, key); // the cheat, then "Levels": level 1 at once
            shows(run, 19);
            for (int key : new int[] {FIRE, FIRE, '0'})
                press(run, key); // the goal splash, the intro, the cheat's 10000 points
            waitFor(run, "MenuScreen.instance.state", 4);
            // Kept so that the second run can be checked to read back the same best score and
            // time.
            Object best = read(run, "Cleanup.slots.1.maxPoint"), time = read(run, "Cleanup.slots.1.minTime");
            // 10000 cheat points times the speed bonus 4.
            assertEquals(40000, best);
            press(run, LSK);
            shows(run, 18);
            press(run, LSK);
            shows(run, 19);
            for (int key : new int[] {FIRE, RSK, DOWN, DOWN, DOWN, FIRE, LSK})
                press(run, key); // level 2, pause menu, "Quit", yes
            shows(run, 4);
            press(run, RSK);
            shows(run, 10);
            press(run, LSK); // exit: the game loop ends and writes the record
            Class<?> bridge = run.loadClass("org.microemu.MIDletBridge");
            // Each loader has its own MIDletBridge statics, so the bridge is loaded from run's
            // loader.
            Host.waitFor("the game to end", () -> !"main.GameMIDlet".equals(name(bridge)));

            // A fresh loader starts every static anew. What follows can only come from the stored
            // file.
            run = start(freshLoader(), true);
            // Two rows: level 1 was won, so level 2 is open.
            assertEquals(2, read(run, "MenuController.instance.levelMenu.foreground.count"));
            assertEquals(best, read(run, "Cleanup.slots.1.maxPoint"));
            assertEquals(time, read(run, "Cleanup.slots.1.minTime"));
            press(run, DOWN);
            press(run, FIRE);
            shows(run, 11);
            // 200 plus level index 1.
            assertEquals("level 2 selected", 201, read(run, "MenuController.currentPanel.okCommand"));
            for (int key : new int[] {RSK, DOWN, DOWN, FIRE, DOWN, FIRE})
                press(run, key); // back, settings, tile set
            shows(run, 6);
            assertEquals("Ruby selected", 100, read(run, "MenuController.currentPanel.okCommand"));
            for (int key : new int[] {RSK, DOWN, DOWN, FIRE, LSK})
                press(run, key); // back, "Reset progress", yes
            shows(run, 5);
            assertEquals(1, read(run, "MenuController.instance.levelMenu.foreground.count"));
            assertEquals(-1, read(run, "Cleanup.slots.1.maxStage"));
            assertEquals(0, read(run, "Cleanup.slots.1.maxPoint"));
            assertEquals(Cleanup.randomTheme, read(run, "Cleanup.selectedTheme"));
        } finally {
            System.setProperty("user.home", userHome);
            try (Stream<Path> files = Files.walk(home)) {
                // Deepest paths first, so every directory is empty when its turn comes.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @Test
    public void firstStartWithNoRecordBeginsFromNothingAndTheDemoBuildRecordsNoWin() throws Exception {
        ClassLoader run = started();
        // The demo build starts with no record in the store.
        assertNull(GameCanvas.loadRecord(STORE));
        assertEquals(-1, MenuScreen.getHighestLevel());
        assertEquals(1, ((MenuList) MenuController.instance.levelMenu.foreground).size());
        assertEquals(Cleanup.randomTheme, Cleanup.selectedTheme);
        // Only the first tile set and the layouts named QP start unlocked.
        assertArrayEquals(new boolean[] {false, true, true, true, true, true, true, true, true, true}, Cleanup.lockedThemes);
        for (int i = 0; i < Cleanup.layouts.length; i++)
            assertEquals(Cleanup.layouts[i][1], Cleanup.layouts[i][1].startsWith("QP"), Cleanup.unlockedLayouts[i]);

        for (int key : new int[] {'*', '0', '0', '0', '#', DOWN, FIRE})
            press(run, key); // the cheat, level 1
        shows(run, 19);
        for (int key : new int[] {FIRE, FIRE, '0'})
            press(run, key); // its splash and intro, 10000 points
        waitFor(run, "MenuScreen.instance.state", 4);
        // The goal is reached, yet the demo build keeps no level and no score.
        assertTrue(GameScreen.instance.bonusReached);
        assertEquals(-1, MenuScreen.getHighestLevel());
        assertEquals(0, read(run, "Cleanup.slots.1.maxPoint"));
    }

    @Test
    public void theRecordReadsBackEveryValueItWrote() throws Exception {
        started();
        // The earlier bytes and gameMode are kept so that finally can put them back.
        byte[] before = record();
        int mode = GameScreen.gameMode;
        try {
            Cleanup level = Cleanup.getSlot(1, 0);
            level.maxStage = 17; // the highest level reached
            field(level, "maxPoint").set(level, 43210); // the best points and time
            field(level, "minTime").set(level, 95);
            Cleanup.unlockedLayouts[30] = true; // an unlocked layout
            Cleanup.lockedThemes[4] = false; // an unlocked tile set
            Cleanup.selectedTheme = 4; // the tile-set choice
            GameScreen.gameMode = 2; // the endless-mode progress
            Cleanup endless = Cleanup.getInstance();
            field(endless, "isProcess").set(endless, true);
            field(endless, "tempEndStage").set(endless, 6);
            field(endless, "timeCount").set(endless, 83000L);
            endless.setSavedLayout(12);
            byte[] written = record();

            Cleanup.reset(); // all back to the defaults
            assertEquals(-1, MenuScreen.getHighestLevel());
            assertTrue(Cleanup.load());
            // A second save matching the first byte for byte shows that every value survives reset
            // and load.
            assertArrayEquals(written, record());
            assertEquals(17, MenuScreen.getHighestLevel());
            assertFalse(Cleanup.lockedThemes[4]);
            assertEquals(4, Cleanup.selectedTheme);
            assertEquals(12, Cleanup.getInstance().getSavedLayout());
        } finally {
            GameScreen.gameMode = mode;
            GameCanvas.saveRecord(STORE, before);
            // The statics are reloaded from the earlier bytes, and the store is then deleted so no
            // record is left behind.
            Cleanup.load();
            RecordStore.deleteRecordStore(STORE);
        }
    }

    /** Cleanup.save writes the record; this returns what the store then holds. */
    private static byte[] record() {
        // save must run first, or the store may hold older bytes or none.
        Cleanup.save();
        return GameCanvas.loadRecord(STORE);
    }

    /** The shipped demo build in this test's own class loader, started once, with no record. */
    private static ClassLoader started() throws Exception {
        if (game == null)
            game = start(RecordsTest.class.getClassLoader(), false);
        return game;
    }

    /** Starts run's copy of the game, the full build over a file record store or the demo as shipped. */
    private static ClassLoader start(ClassLoader run, boolean full) throws Exception {
        if (full) {
            // A file store persists across class loaders and restarts.
            launch(run, "--rms", "file");
            field(run.loadClass("unnamed.GameCanvas"), "demoMode").set(null, false);
        } else
            launch(run);
        toMainMenu(run);
        return run;
    }

    private static String name(Class<?> bridge) {
        try {
            Object midlet = call(bridge, "getCurrentMIDlet");
            // Gives null when no MIDlet is current.
            return midlet == null ? null : midlet.getClass().getName();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
