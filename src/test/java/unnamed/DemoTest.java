package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job: the demo build's limits (issue 12). The tests share one MIDlet start and run in name order:
 * the last one ends the demo and quits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

    @Test
    public void countdownArithmeticAndExpiryAcrossAJump() {
        mainMenu();
        GameStorage storage = new GameStorage(null);
        // The countdown is a private field, so it is read by reflection.
        DemoTimer timer = (DemoTimer) get(storage, "settings");
        assertEquals("05:00", timer.getStatusText());
        // This first update only sets the tick time; the next one counts the 1.5 s set just below.
        storage.update();
        set(timer, "lastTickTime", System.currentTimeMillis() - 1500);
        storage.update();
        // 300 s minus 1.5 s is 298.5 s, shown rounded down as 04:58.
        assertEquals("1.5 s of play", "04:58", timer.getStatusText());

        // Stopped (the pause menu), a minute passes, started again: the minute is not counted.
        storage.startTimer();
        set(timer, "lastTickTime", System.currentTimeMillis() - 60000);
        storage.pauseTimer();
        storage.update();
        assertEquals("04:58", timer.getStatusText());

        // 1.5 s left is shown as 00:01; a minute outside play is then taken in one tick.
        Graphics g = Image.createImage(128, 128).getGraphics();
        set(timer, "remainingMillis", 1500L);
        storage.drawTimer(g);
        assertEquals(1L, storage.getElapsedTime());
        set(timer, "lastTickTime", System.currentTimeMillis() - 60000);
        storage.update();
        storage.drawTimer(g);
        assertEquals("00:00 ends the demo", 0L, storage.getElapsedTime());
    }

    @Test
    public void exitNoLeadsToTheDemoPanelAndOnToTheMainMenu() {
        mainMenu();
        select(4);
        Host.shows(9);
        String about = ((Label) MenuController.currentPanel.foreground).text;
        assertTrue(about, about.startsWith("DEMO " + GameCanvas.appVersion + "%"));
        Host.press(Host.RSK);
        Host.shows(4);

        // Exit, "No": the demo panel; its right key asks again, its left key goes on to the main
        // menu, as the sound prompt it first led to is gone.
        select(5);
        Host.shows(10);
        Host.press(Host.RSK);
        Host.shows(22);
        Host.press(Host.RSK);
        Host.shows(10);
        Host.press(Host.RSK);
        Host.shows(22);
        Host.press(Host.LSK);
        Host.shows(4);
    }

    @Test
    public void timeRunningOutInPlayLeavesOnlyQuit() {
        mainMenu();
        Object countdown = get(GameCanvas.gameStorage, "settings");
        // 300000 ms is 5 minutes, not yet running in the menus.
        assertEquals("no countdown in the menus", 300000L, get(countdown, "remainingMillis"));
        assertEquals("drawn from the main menu on", 300L, GameCanvas.gameStorage.getElapsedTime());
        set(countdown, "remainingMillis", 1500L);
        Host.press(Host.FIRE); // classic game
        Host.waitFor("the countdown in play", () -> (Long) get(countdown, "remainingMillis") < 1500L);
        Host.press(Host.RSK);
        Host.shows(12);
        set(countdown, "lastTickTime", System.currentTimeMillis() - 60000);
        Host.press(Host.FIRE);
        // Play resumes with the 1.5 s left, which then run out in play and bring panel 23.
        assertTrue("a minute in the pause menu is not counted", (Long) get(countdown, "remainingMillis") > 0);

        Host.shows(23);
        assertEquals("play stopped", 2, MenuScreen.instance.state);
        assertEquals("00:00", ((DemoTimer) countdown).getStatusText());
        Host.press(Host.LSK);
        // The left key leaves panel 23 shown.
        assertEquals("no buy URL: the left key does nothing", 23, MenuController.currentPanel.index);
        Host.press(Host.RSK);
        Host.waitFor("the game to quit", () -> (Boolean) get(GameCanvas.instance, "finished"));
    }

    private static void mainMenu() {
        // The tests share one start, so only the first one starts the MIDlet.
        if (GameCanvas.instance == null)
            Host.toMainMenu(false);
        Host.shows(4);
    }

    /** Picks a main menu row; the menu shows with row 0 selected. */
    private static void select(int row) {
        // Counts down from row 0, so the menu must have just opened.
        for (int i = 0; i < row; i++)
            Host.press(Host.DOWN);
        Host.press(Host.FIRE);
    }

    private static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
