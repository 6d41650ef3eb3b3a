package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Isolated.*;

import org.junit.Test;

/**
 * Job: the fifty-level game (main menu row "Levels", command 7, gameMode 1). The MIDlet runs in the
 * full build: the shipped /lang sets GameCanvas.demoMode while it loads, so the tests clear it.
 */
public class LevelGameTest {
    private static final int FIRE = Host.FIRE, DOWN = Host.DOWN, LSK = Host.LSK, RSK = Host.RSK;
    private static ClassLoader game;

    @Test
    public void playsLevelOneFromItsGoalToTheNextLevel() throws Exception {
        // The shared game starts with no record, so "Levels" (main-menu row 1, reached with DOWN
        // then FIRE) opens level 1 straight away in panel 19.
        ClassLoader run = started();
        press(run, DOWN);
        press(run, FIRE);
        shows(run, 19);
        assertEquals("no level reached: level 1 at once", 0, read(run, "MenuScreen.instance.levelIndex"));
        assertEquals("Goal score 1800", read(run, "MenuController.currentPanel.background.text"));
        // FIRE on the goal splash builds the board, which opens in its intro (state 14, label
        // "START"). The next FIRE starts play.
        press(run, FIRE);
        assertEquals(14, read(run, "GameScreen.instance.state"));
        assertEquals("START", read(run, "GameScreen.instance.levelLabel"));
        assertEquals(49, read(run, "GameScreen.instance.goalIndex"));
        press(run, FIRE);
        // In cheat mode '0' wins the round with 10000 points.
        press(run, '0');
        waitFor(run, "MenuScreen.instance.state", 4);
        assertEquals("Goal reached!", read(run, "MenuScreen.instance.message"));
        assertEquals("Time limit%%Your time%%Speed bonus%%Score%%Total score%%Goal score",
                read(run, "MenuController.currentPanel.foreground.text"));
        String[] values = ((String) read(run, "MenuController.instance.resultLabel.text")).split("%%");
        assertEquals("%00:05:00", values[0]);
        assertTrue(values[1], values[1].matches("00:00:0\\d"));
        // 10000 points times the speed bonus 4 gives the total 40000, well over the goal 1800.
        assertEquals("x 4|10000|40000|1800", String.join("|", values[2], values[3], values[4], values[5]));
        press(run, LSK);
        shows(run, 18);
        assertEquals("New level:%BOX% % ", read(run, "MenuController.currentPanel.foreground.text"));
        // The level list holds one row per level up to one past the highest reached. After level 1
        // it has two rows.
        assertEquals(2, read(run, "MenuController.instance.levelMenu.foreground.count"));
        assertEquals("2. BOX", read(run, "MenuController.instance.levelMenu.foreground.items.1.text"));
        press(run, LSK);
        shows(run, 19);
        assertEquals(1, read(run, "MenuScreen.instance.levelIndex"));
        assertEquals("Goal score 2000", read(run, "MenuController.currentPanel.background.text"));
    }

    @Test
    public void goalIsAHundredPointsPerTileUpToLastDigitTwoAndOneHundredFiftyFromThree() throws Exception {
        started();
        // The goal is 100 points per tile for level 2, and 150 per tile for levels 3 and 9.
        GameScreen two = load(2), three = load(3), nine = load(9);
        assertEquals(two.board.tileTotal * 100, two.getGoalScore());
        assertEquals(three.board.tileTotal * 150, three.getGoalScore());
        assertEquals(nine.board.tileTotal * 150, nine.getGoalScore());
    }

    @Test
    public void aLevelPlaysTheLayoutNamedDpAndItsIndex() throws Exception {
        started();
        int row = GameScreen.findLayoutIndex(1); // not DP10 .. DP19
        assertEquals("DP1", Cleanup.layouts[row][1]);
        assertEquals("BOX", Cleanup.levelName(1));
        assertEquals(Integer.parseInt(Cleanup.layouts[row][0]), load(1).board.tileTotal);
        // Levels run from 0 to 49, so level 50 has neither a layout row nor a name.
        assertEquals(-1, GameScreen.findLayoutIndex(50));
        assertNull(Cleanup.levelName(50));
    }

    /** Runs in a class loader of its own, as a player whose record holds level 44 as the highest. */
    @Test
    public void onlyAReachedGoalUnlocksTheNextLevelAndEveryFifthATileSet() throws Exception {
        // A record maxStage of 43 is shown to the player as level 44. The level list then has 43 +
        // 2 = 45 rows.
        ClassLoader run = start(freshLoader(), 43);
        press(run, DOWN);
        press(run, FIRE);
        shows(run, 11);
        // The selection panel's command is 200 plus the level index, so 244 is index 44, one past
        // the record.
        assertEquals("next level selected", 244, read(run, "MenuController.currentPanel.okCommand"));
        press(run, LSK);
        shows(run, 19);
        assertEquals("Goal score 12900", read(run, "MenuController.currentPanel.background.text"));
        press(run, FIRE);
        // Over five minutes: the speed bonus drops to x1 and 10000 points miss the goal.
        call(read(run, "GameScreen.instance.scoreTracker"), "add", 301);
        press(run, FIRE);
        press(run, '0');
        waitFor(run, "MenuScreen.instance.state", 4);
        assertEquals("Goal missed", read(run, "MenuScreen.instance.message"));
        press(run, LSK);
        shows(run, 20);
        assertEquals(45, read(run, "MenuController.instance.levelMenu.foreground.count"));
        // A missed goal leaves the record at 43 and the list at 45 rows.
        assertEquals(43, read(run, "Cleanup.slots.1.maxStage"));
        press(run, LSK);
        shows(run, 19);
        assertEquals("the same level again", 44, read(run, "MenuScreen.instance.levelIndex"));

        press(run, FIRE);
        press(run, FIRE);
        press(run, '0');
        waitFor(run, "MenuScreen.instance.state", 4);
        assertEquals("Goal reached!", read(run, "MenuScreen.instance.message"));
        press(run, LSK);
        shows(run, 18);
        // Reaching index 44 unlocks the next level and, being a fifth level, the tile set at index
        // 1.
        assertEquals("New level:%TOWERS%New tile set:%Amber", read(run, "MenuController.currentPanel.foreground.text"));
        assertEquals(46, read(run, "MenuController.instance.levelMenu.foreground.count"));
        assertEquals(44, read(run, "Cleanup.slots.1.maxStage"));
        assertFalse(((boolean[]) read(run, "Cleanup.lockedThemes"))[1]);
        press(run, LSK);
        shows(run, 19);
        assertEquals(45, read(run, "MenuScreen.instance.levelIndex"));

        press(run, FIRE);
        press(run, FIRE);
        // A round ended with no pairs left leads to panel 20, as a miss does, and unlocks nothing.
        // RSK from there returns to the main menu.
        call(read(run, "GameScreen.instance"), "forceEnd"); // no pairs left
        shows(run, 20);
        assertEquals(46, read(run, "MenuController.instance.levelMenu.foreground.count"));
        assertEquals(44, read(run, "Cleanup.slots.1.maxStage"));
        press(run, RSK);
        shows(run, 4);
    }

    /** The game in this test's own class loader, started once, in the full build with no record. */
    private static ClassLoader started() throws Exception {
        // Started on first use and shared by every test that calls this, so those tests play on
        // one MIDlet one after another.
        if (game == null)
            game = start(LevelGameTest.class.getClassLoader(), -1);
        return game;
    }

    /** Builds level i as state 1 does (Ui.advance), on the test thread while the game waits in a menu. */
    private static GameScreen load(int level) {
        // gameMode must be 1 before the screen is built, as it is when the menu opens a level.
        GameScreen.gameMode = 1;
        GameScreen screen = new GameScreen(false);
        // Ui.advance builds in steps and returns true when the board is done. Resetting Ui.step
        // makes it begin from the first step.
        Ui.step = 0;
        while (!Ui.advance(screen, level))
            ;
        return screen;
    }

    /**
     * Starts the full build from run's copy of the game, with a record holding `reached` as the
     * highest level (-1: none), goes to the main menu and enters the cheat ('*', 3 x '0', '#').
     */
    private static ClassLoader start(ClassLoader run, int reached) throws Exception {
        launch(run);
        // Cleared after launch, because the shipped /lang sets the flag while it loads.
        field(run.loadClass("unnamed.GameCanvas"), "demoMode").set(null, false);
        Object level = call(run.loadClass("unnamed.Cleanup"), "getSlot", 1, 0);
        // The record is changed before the main menu is reached.
        field(level, "maxStage").set(level, reached);
        toMainMenu(run);
        // The entry sums the key codes: three '0' keys at 48 each give 144, which turns cheat mode
        // on.
        for (int key : new int[] {'*', '0', '0', '0', '#'})
            press(run, key);
        assertEquals(true, read(run, "GameCanvas.cheatMode"));
        return run;
    }
}
