/*
 * Drives the menus of one running MIDlet with simulated key presses and checks where each command
 * leads: help and about paging, the pause menu during a classic game, settings for sound, tile set
 * and reset, the text-wrapping helpers, and the exit question. The tests share all of the game's
 * static state and run in name order, so each one starts and ends on the main menu (panel 4). The
 * reset test sorts before the toggle test and leaves sound off and the random tile set chosen,
 * which the toggle test expects. choose finds the cursor as the row whose tag equals the panel's
 * okCommand, steps to the wanted row and presses fire; startClassicGame and quitToMainMenu wrap
 * the usual way into and out of play.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Job (issue 9): the panels MenuController builds open, page and lead where their command ids say.
 * One MIDlet runs the full build for the whole class; each test starts and ends on the main menu,
 * and the exit test, which ends the MIDlet, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * Row positions in the main menu when there is no more-games row; choose steps the cursor to
     * these indices.
     */
    private static final int CLASSIC = 0, SETTINGS = 2, HELP = 3, ABOUT = 4, EXIT = 5;

    @BeforeClass
    public static void startTheFullBuild() {
        // --usesystemclassloader loads the game into the test's own class loader, so the static
        // fields the tests read are the ones the running MIDlet uses.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", Host.JAD, "main.GameMIDlet"});
        // /lang has just set the demo flag; it is turned off before the first panel is built.
        Host.waitFor("/lang to be read", () -> MenuController.instance != null && MenuController.instance.stage != -3);
        GameCanvas.demoMode = false;
        Host.answerFirstPanels(false);
    }

    @Test
    public void helpAndAboutPageWithTheArrowsAndGoBack() throws Exception {
        // The items array can hold null slots past the last row; tag 34 is the command of the
        // more-games row.
        for (Label row : ((MenuList) MenuController.currentPanel.foreground).items)
            assertTrue("no More-Games in the .jad, no more-games row", row == null || row.tag != 34);
        choose(HELP);
        Host.shows(8);
        PagedLabel help = (PagedLabel) MenuController.currentPanel.foreground;
        // Pages count from zero, so the two DOWN presses below reach page 2 only if at least three
        // pages exist.
        assertTrue(help.pageCount > 2);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        assertEquals(2, page(help));
        Host.press(Host.UP);
        assertEquals(1, page(help));
        Host.press(Host.RSK);
        Host.shows(4);
        choose(ABOUT);
        Host.shows(9);
        // '%' marks a line break in panel text, so the version string fills the first line of the
        // about text.
        assertTrue(MenuController.currentPanel.foreground.text.startsWith("1.0.0%Mahjong"));
        Host.press(Host.RSK);
        Host.shows(4);
    }

    @Test
    public void pauseMenuStopsTheClockAndLeadsWhereItsRowsSay() {
        startClassicGame();
        Host.press(Host.RSK);
        Host.shows(12);
        ScoreTimer clock = MenuScreen.instance.scene.scoreTracker;
        // Taken once the pause panel shows; the same value at the end proves that the clock stayed
        // stopped through the sound toggles, help (panel 8) and the quit question (panel 13).
        long stopped = clock.getElapsedMillis();
        MenuList menu = (MenuList) MenuController.currentPanel.foreground;
        choose(1);
        assertTrue(GameCanvas.soundOn);
        // The first toggle reads "Sound on", so sound was off when this test began.
        assertEquals("Sound on", menu.items[1].text);
        choose(1);
        assertEquals("Sound off", menu.items[1].text);
        choose(2);
        Host.shows(8);
        Host.press(Host.RSK);
        Host.shows(12);
        // Row 3 asks whether to quit; RSK answers no and returns to the pause menu.
        choose(3);
        Host.shows(13);
        Host.press(Host.RSK);
        Host.shows(12);
        assertEquals(stopped, clock.getElapsedMillis());
        choose(0);
        // Row 0 resumes play, and the clock moving past the stopped value shows that it runs
        // again.
        Host.waitFor("the clock to run again", () -> MenuScreen.instance.state == 3 && clock.getElapsedMillis() > stopped);
        quitToMainMenu();
    }

    @Test
    public void settingsResetAsksThenClearsTheRecordsMutesAndRebuildsTheLevelList() {
        // A player's records: the tile set Plum unlocked and chosen, level 3 reached.
        Cleanup.lockedThemes[3] = false;
        MenuScreen.selectTheme(3);
        Cleanup.getSlot(1, 0).maxStage = 2;
        MenuList levels = (MenuList) MenuController.instance.levelMenu.foreground;
        // Kept so that assertNotSame below can prove the reset builds new rows and does not just
        // trim the list.
        Label oldRow = levels.items[0];
        choose(SETTINGS);
        Host.shows(5);
        // Sound is turned on first so that the reset's muting can be seen.
        choose(0);
        assertTrue(GameCanvas.soundOn);
        // Row 2 opens the reset question (panel 7); RSK declines, and the chosen tile set 3 must
        // survive.
        choose(2);
        Host.shows(7);
        Host.press(Host.RSK);
        Host.shows(5);
        assertEquals(3, MenuScreen.getSelectedTheme());
        choose(2);
        Host.shows(7);
        Host.press(Host.LSK);
        Host.shows(5);
        assertFalse(GameCanvas.soundOn);
        assertEquals("Sound off", ((MenuList) MenuController.currentPanel.foreground).items[0].text);
        // themeCount, one past the last tile-set index, stands for the random choice.
        assertEquals(LevelTable.themeCount, MenuScreen.getSelectedTheme());
        assertTrue(Cleanup.lockedThemes[3]);
        assertEquals(-1, MenuScreen.getHighestLevel());
        // With no level reached (-1), the level list holds only level 1.
        assertEquals(1, levels.size());
        assertNotSame(oldRow, levels.items[0]);
        Host.press(Host.RSK);
        Host.shows(4);
    }

    @Test
    public void settingsToggleSoundAndPickTheTileSetOfTheNextBoard() {
        Cleanup.lockedThemes[3] = false; // Plum unlocked, as after level 15
        choose(SETTINGS);
        Host.shows(5);
        MenuList settings = (MenuList) MenuController.currentPanel.foreground;
        assertEquals("Sound off", settings.items[0].text);
        choose(0);
        assertEquals("Sound on", settings.items[0].text);
        assertTrue(GameCanvas.soundOn);
        choose(0);
        assertEquals("Sound off", settings.items[0].text);
        assertFalse(GameCanvas.soundOn);

        choose(1);
        Host.shows(6);
        MenuList sets = (MenuList) MenuController.currentPanel.foreground;
        assertEquals(LevelTable.themeCount + 1, sets.size());
        assertEquals("random is the current choice", 110, MenuController.currentPanel.okCommand);
        assertEquals("Ruby", sets.items[1].text);
        assertEquals("Plum", sets.items[4].text);
        // Ruby at row 1 and Plum at row 4 are open; row 2 is still locked and shows "Locked" in
        // place of its name.
        assertEquals("Locked", sets.items[2].text);
        choose(2);
        assertEquals("a locked row does nothing", 6, MenuController.currentPanel.index);
        choose(4);
        Host.shows(5);
        choose(1);
        Host.shows(6);
        // Tile-set rows carry tags of 100 plus the set's index, so Plum at index 3 gives 103.
        assertEquals(103, MenuController.currentPanel.okCommand);
        Host.press(Host.RSK);
        Host.shows(5);
        Host.press(Host.RSK);
        Host.shows(4);
        startClassicGame();
        // Counts pixels of two backdrop colours in a 128 by 128 area until both pass 100.
        Host.waitFor("the Plum backdrop", () -> Host.pixels(128, 128, 0x660D39) > 100 && Host.pixels(128, 128, 0x850E5E) > 100);
        assertNotNull(GameScreen.tileSprites[LevelTable.themeSprites[3]]);
        // Only the chosen set's sprites are loaded; the other set's slot stays null.
        assertNull(GameScreen.tileSprites[LevelTable.themeSprites[0]]);
        quitToMainMenu();

        choose(SETTINGS);
        Host.shows(5);
        choose(1);
        Host.shows(6);
        // Row 0 is the random choice.
        choose(0);
        Host.shows(5);
        Host.press(Host.RSK);
        Host.shows(4);
        startClassicGame();
        // Random takes the next unlocked set after Plum: Ruby.
        Host.waitFor("the Ruby backdrop", () -> Host.pixels(128, 128, 0x2C0707) > 100 && Host.pixels(128, 128, 0x590B0D) > 100);
        assertNotNull(GameScreen.tileSprites[LevelTable.themeSprites[0]]);
        assertNull(GameScreen.tileSprites[LevelTable.themeSprites[3]]);
        quitToMainMenu();
    }

    /**
     * The timeout makes a wrap loop that never ends fail the test instead of stalling the run.
     */
    @Test(timeout = 30000)
    public void textWrapsAroundTooLongWordsAndItsOwnLineMarksAndAMissingTextFileHasNoLines() {
        String word = "Abcdefghijklmnopqrstuvwxyz";
        // A word wider than the line takes a line of its own; a '%' in the text ends a line too.
        assertArrayEquals(new String[] {word, "a", "b"}, GameCanvas.wrapText(word + " a%b", 0, 40));
        assertArrayEquals(new String[] {"a", "b"}, GameCanvas.wrapText("a%b", 0, 100));
        // The font's own wrapText takes only a width and follows the same rule for a word too long
        // for its line.
        assertArrayEquals(new String[] {word, "a"}, Fonts.get(0).wrapText(word + " a", 40));
        // A panel text ending with a line mark paints, its empty last line left out.
        new PagedLabel("a%", 0, 0, 100, 100, 0, 0).paint(Image.createImage(10, 10).getGraphics());
        // A resource that cannot be read yields an empty array rather than null.
        assertEquals(0, ShortArrays.readLines("/no such file").length);
    }

    @Test
    public void yesToTheExitQuestionEndsTheGame() {
        choose(EXIT);
        Host.shows(10);
        Host.press(Host.RSK);
        Host.shows(4);
        // Declining the exit question writes nothing; the record is written only when the MIDlet
        // ends.
        assertNull(GameCanvas.loadRecord("mahjong_s700"));
        choose(EXIT);
        Host.shows(10);
        Host.press(Host.LSK);
        // The MIDlet counts as destroyed once the bridge reports a different current MIDlet.
        Host.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != main.GameMIDlet.instance);
        assertNotNull("the records are written", GameCanvas.loadRecord("mahjong_s700"));
    }

    /** Moves the list cursor to this row and presses fire. */
    private static void choose(int row) {
        MenuList list = (MenuList) MenuController.currentPanel.foreground;
        int at = 0;
        // Precondition: the foreground is a MenuList and one of its rows carries okCommand as its
        // tag; otherwise the scan runs past the rows. The cursor row is read before stepping, for
        // example two DOWN presses to go from row 1 to row 3.
        while (list.items[at].tag != MenuController.currentPanel.okCommand)
            at++;
        for (; at < row; at++)
            Host.press(Host.DOWN);
        for (; at > row; at--)
            Host.press(Host.UP);
        Host.press(Host.FIRE);
    }

    private static void startClassicGame() {
        choose(CLASSIC);
        // Play has begun when the menu screen is in state 3 and its scene in state 0.
        Host.waitFor("play", () -> MenuScreen.instance.state == 3 && MenuScreen.instance.scene.state == 0);
    }

    private static void quitToMainMenu() {
        // Pause (panel 12), row 3 Quit, the quit question (panel 13), LSK for yes, and so back to
        // the main menu.
        Host.press(Host.RSK);
        Host.shows(12);
        choose(3);
        Host.shows(13);
        Host.press(Host.LSK);
        Host.shows(4);
    }

    private static int page(PagedLabel label) throws Exception {
        // pageIndex is private, so it is read by reflection.
        Field f = PagedLabel.class.getDeclaredField("pageIndex");
        f.setAccessible(true);
        return f.getInt(label);
    }
}
