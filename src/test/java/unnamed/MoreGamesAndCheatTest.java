/*
 * Checks the cheat key entry and the more-games row in the shipped demo build, started from a .jad
 * that turns both on. A cheat entry starts with '*', ends with '#', and sums the character codes
 * of the digits between them: '1' gives 49, three '0' keys give 3 × 48 = 144, and "993" gives 57 +
 * 57 + 51 = 165. A message listener collects the emulator's log, so the last test can see the
 * platform request. That test, first by name order, ends the MIDlet and so runs last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * Job (issue 13): the more-games row and the cheat entry, in the shipped demo build with a .jad that
 * gives More-Games (a local address: headless MicroEmulator only logs a platform request) and
 * CheatMode: ON. Opening more games ends the MIDlet, so that test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesAndCheatTest {
    /**
     * Safe to add to from the emulator's threads while the test thread checks it.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void toTheMainMenu() {
        // Registered before the MIDlet starts, so that no message is missed.
        Message.addListener((level, title, text, e) -> messages.add(text));
        Host.start("src/test/resources/MoreGamesAndCheat.jad");
        Host.answerFirstPanels(false);
    }

    @Test
    public void cheatEntrySumsItsKeysAndCheatModeWinsTheRoundWithZero() {
        assertTrue("CheatMode: ON in the .jad", GameCanvas.cheatMode);
        Host.press('*');
        Host.press('1');
        // The running sum is painted in green at the top left while the entry is open.
        Host.waitFor("C49 top-left", () -> Host.pixels(40, 16, 0x00FF00) > 0);
        Host.press('#');
        assertFalse("49 turns cheat mode off", GameCanvas.cheatMode);
        Host.waitFor("the sum to go", () -> Host.pixels(40, 16, 0x00FF00) == 0);
        assertEquals("the entry's keys did not reach the menu", 4, MenuController.currentPanel.index);
        for (int key : "*000#".toCharArray())
            Host.press(key);
        assertTrue("144 turns it on", GameCanvas.cheatMode);

        Host.press(Host.FIRE);
        Host.waitFor("play", () -> MenuScreen.instance.state == 3 && MenuScreen.instance.scene.state == 0);
        // With cheat mode on, '0' during play ends the round as a win (panel 16) with at least
        // 10000 points.
        Host.press('0');
        Host.shows(16);
        assertTrue(MenuScreen.instance.scene.getTotalScore() >= 10000);
        assertFalse(MenuScreen.instance.scene.lost);
        Host.press(Host.LSK);
        Host.waitFor("the next game", () -> MenuScreen.instance.state == 3 && MenuScreen.instance.scene.state == 0);
        Host.press(Host.RSK);
        Host.shows(12);
        // Opens pause, goes to row 3 (Quit), then confirms.
        for (int key : new int[] {Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE, Host.LSK})
            Host.press(key);
        Host.shows(4);
    }

    @Test
    public void cheatSum165UnlocksEveryTileSet() {
        for (int key : "*993#".toCharArray())
            Host.press(key);
        // A sum of 165 unlocks the tile sets and turns cheat mode off, as 49 does.
        assertFalse(GameCanvas.cheatMode);
        // Settings sits at row 3 here because the more-games row takes row 2; its row 1 opens the
        // tile sets.
        for (int key : new int[] {Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE, Host.DOWN, Host.FIRE})
            Host.press(key);
        Host.shows(6);
        MenuList sets = (MenuList) MenuController.currentPanel.foreground;
        // Every set now carries its own tag of 100 plus its index, so none is shown as locked.
        for (int i = 0; i < LevelTable.themeCount; i++)
            assertEquals(100 + i, sets.items[i + 1].tag);
        assertEquals("Jade", sets.items[10].text);
        Host.press(Host.RSK);
        Host.shows(5);
        Host.press(Host.RSK);
        Host.shows(4);
    }

    @Test
    public void moreGamesAsksTheHostToOpenItsAddressAndEndsTheGame() {
        MenuList menu = (MenuList) MenuController.currentPanel.foreground;
        assertEquals(7, menu.size());
        assertEquals(34, menu.items[2].tag);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.shows(21);
        // Panel 21 asks first; RSK declines and returns to the main menu.
        Host.press(Host.RSK);
        Host.shows(4);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.shows(21);
        // LSK accepts: the request is logged, then the MIDlet is destroyed.
        Host.press(Host.LSK);
        Host.waitFor("the request", () -> messages.contains("MIDlet requests that the device handle the following URL: http://127.0.0.1/"));
        Host.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != main.GameMIDlet.instance);
    }
}
