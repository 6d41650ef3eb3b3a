package unnamed;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real main.GameMIDlet in MicroEmulator with no display, its classes loaded by the test's
 * own class loader, and drives it with the key codes the canvas receives.
 */
final class Host {
    /**
     * The negative key codes the canvas receives for the joystick and the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    static final String JAD = "Mahjong.jad";

    static void start(String jad) {
        // With the system class loader the game's statics are the ones this test reads.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "main.GameMIDlet"});
        // Loading is over when the menu state reaches 2.
        waitFor("the loading to end", () -> MenuScreen.instance != null && MenuScreen.instance.state == 2);
    }

    /** Starts the shipped demo build and answers its first panels up to the main menu. */
    static void toMainMenu(boolean sound) {
        start(JAD);
        answerFirstPanels(sound);
    }

    /** Answers the first panels (the demo panel where it shows, the sound prompt, the title) up to the main menu. */
    static void answerFirstPanels(boolean sound) {
        // The demo build shows its panel first; the left key goes on.
        if (GameCanvas.demoMode)
            press(LSK);
        shows(1);
        // Left soft key turns sound on, right turns it off.
        press(sound ? LSK : RSK);
        shows(3);
        sleep(200); // a key during the frame that opens the title panel goes to its empty ok command
        press(FIRE);
        shows(4);
    }

    /** One key press, then two frames for the game loop to act on it. */
    static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        sleep(250);
    }

    /** Waits for the panel with this id (Hud.index) to be the one shown. */
    static void shows(int id) {
        waitFor("panel " + id, () -> MenuController.currentPanel != null && MenuController.currentPanel.index == id);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 30 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** How many pixels of this colour the top-left width x height corner of the emulated screen holds. */
    static int pixels(int width, int height, int rgb) {
        try {
            Field f = Common.class.getDeclaredField("emulatorContext");
            f.setAccessible(true);
            EmulatorContext c = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
            // The screen image is reached through a private emulator field.
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getImage();
            int n = 0;
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb)
                        n++;
            return n;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
