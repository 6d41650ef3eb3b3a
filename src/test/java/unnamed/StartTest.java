/*
 * Drives the demo build from launch through its first panels, by key presses, to the main menu,
 * which must list six items with "Classic game" first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: start to the main menu. */
public class StartTest {
    @Test
    public void startsThroughTheFirstPanelsToTheMainMenu() {
        Host.start(Host.JAD);
        assertTrue("the shipped build is the demo", GameCanvas.demoMode);
        Host.shows(22);
        Host.press(Host.LSK);
        Host.shows(1);
        Host.press(Host.RSK);
        Host.shows(2);
        // Panel 2 moves on to panel 3 with no key press between them.
        Host.shows(3);
        Host.sleep(200);
        Host.press(Host.FIRE);
        Host.shows(4);
        MenuList menu = (MenuList) MenuController.currentPanel.foreground;
        assertEquals(6, menu.items.length);
        assertEquals("Classic game", menu.items[0].text);
    }
}
