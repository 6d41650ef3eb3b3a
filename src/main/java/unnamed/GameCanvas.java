/*
 * Runs a full-screen game canvas for a MIDlet: the constructor reads application properties,
 * creates the menu and storage and starts a thread whose run loop loads languages, layout and
 * sounds, then updates and repaints the menu once per frame delay until requestExit ends it. Key
 * presses are folded into the static keyState bitmask, read through isKeyDown and related checks.
 * hideNotify and showNotify hand off to the loop through static flags, so sound stops and play
 * pauses while hidden and resumes only after a repaint once shown. Static helpers cover images,
 * resources, record stores and word wrapping.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import main.GameMIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static String appVersion;
    public static boolean cheatMode;
    public static boolean moreGamesEnabled;
    public static String moreGamesUrl;
    public static int savedSound;
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Target milliseconds per frame for the run loop; frames that finish early sleep off the rest.
     */
    private static int frameDelay;
    public static int frameMillis;
    public static GameCanvas instance;
    public MIDlet midlet;
    private boolean paused;
    private boolean finished;
    public static int lastKey;
    /**
     * Bitmask of pressed keys: directions set 1, 2, 4 and 8 and fire sets 256, which can combine,
     * while soft, star, pound and number keys replace the whole value with one of 1024 to 262144.
     */
    public static int keyState;
    private MenuScreen menu;
    public static String[] languages;
    public static int spareCounter;
    /**
     * Number of entries at the front of languages that have a text file, after
     * readLanguageDefinition compacts the array.
     */
    private int validLanguageCount;
    private Image[] languageImages;
    /**
     * Copies of languageImages with opaque white pixels recoloured, built only when more than one
     * language is listed.
     */
    private Image[] languageImagesRgb;
    /**
     * Set from the demoURL__ entry for the first language in /lang; stays null when there is none.
     */
    public String demoUrl;
    /**
     * True when /lang contains a demo key.
     */
    public static boolean demoMode;
    public static boolean ready;
    public static GameStorage gameStorage;
    public static boolean loaded;
    public static int pendingAction;
    public static int spareTicks;
    public static boolean menuCreated;
    public static boolean cheatEntry;
    private static int frameCount;
    private long frameStartTime;
    private static Class gameClass;
    private static int idleFrames;
    public static boolean hideComplete;
    /**
     * Hide and show state shared by the event callbacks and the run loop: hidden suppresses
     * painting, showing makes the loop wait for a repaint, repainting keeps the resume from
     * running twice, and repaintBlocked holds off that wait until showNotify.
     */
    private static boolean repaintBlocked;
    private static boolean hidden;
    private static boolean hiding;
    private static boolean showing;
    private static boolean repainting;
    private static String resourcePrefix;
    public static boolean soundOn;
    private static boolean soundsLoaded;

    /**
     * instance is set before the thread starts because loadSounds and the other static helpers
     * reach the canvas through it.
     */
    public GameCanvas(MIDlet midlet) {
        canvasWidth = 128;
        canvasHeight = 128;
        this.paused = false;
        this.finished = false;
        this.languageImages = null;
        this.languageImagesRgb = null;
        String[] eventNames = new String[]{"Menu", "RemoveNormal", "RemoveST", "STAppear", "Unlock", "SuitKiller", "StageClear", "GameOver"};
        this.setFullScreenMode(true);
        this.midlet = midlet;
        ready = false;
        instance = this;
        appVersion = this.midlet.getAppProperty("MIDlet-Version");

        String property = this.midlet.getAppProperty("CheatMode");
        // A missing property counts as off; ON in any letter case turns it on.
        cheatMode = property == null ? false : property.toUpperCase().equals("ON");
        property = this.midlet.getAppProperty("EnableMoreGames");
        moreGamesEnabled = property == null ? false : property.toUpperCase().equals("ON");
        this.midlet.getAppProperty("More-Games-Name");
        moreGamesUrl = this.midlet.getAppProperty("More-Games");
        this.menu = new MenuScreen();
        menuCreated = true;
        gameStorage = new GameStorage(midlet);
        loaded = false;
        // The thread starts last, after menu and gameStorage exist, since the loop and hideNotify
        // use them.
        new Thread(this).start();
    }

    public final void paint(Graphics g) {
        // Nothing is drawn while hidden, from hideNotify until the resume in run.
        if (g != null && !hidden) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(178412);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            // Layout gets this paint's Graphics before the menu renders.
            Layout.graphics = g;
            this.menu.render(g);

            System.currentTimeMillis();
        }

    }

    public final void run() {
        gameClass = this.getClass();
        this.readLanguageDefinition();
        Layout.init(gameClass);
        // Uses the text file of the first language left after readLanguageDefinition compacts the
        // array.
        TextLoader.resourcePath = "/text__" + languages[0] + ".txt";

        loadSounds();

        while (!this.finished) {
            this.frameStartTime = System.currentTimeMillis();

            // after showNotify, let the screen repaint once before resuming
            while (showing && !repaintBlocked) {
                // repainting is checked before and after serviceRepaints so the resume runs once;
                // afterwards the flags clear and hidden becomes false, so paint draws again.
                if (!repainting) {
                    this.serviceRepaints();
                    if (!repainting) {
                        repainting = true;
                        this.resumeGame();
                        System.gc();
                        Thread.yield();
                        repainting = false;
                        showing = false;
                        hidden = false;
                    }
                }

                try {
                    // The loop polls every 30 ms until the resume clears showing.
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                }
            }

            System.currentTimeMillis();
            // resumeGame sets Bootstrap.pending, so the first key press after a resume, other than
            // code -7, waits 300 ms, restarts sound 0 when the menu plays music, and clears the
            // flag.
            if (isAnyKeyPressed() && Bootstrap.pending) {
                Bootstrap.currentIndex = -1;

                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                    e.getMessage();
                }

                if (this.menu.playsMenuMusic()) {
                    Bootstrap.play(0);
                }

                this.paused = false;
                this.resumeGame();
                Bootstrap.pending = false;
            }

            if (this.paused) {
                // While paused only a keyState of exactly 1024 resumes; other keys leave the game
                // paused and the menu is not updated.
                if (keyState == 1024) {
                    this.resumeGame();
                    keyState = 0;
                }
            } else {
                // idleFrames counts unpaused frames since the last hide or show event.
                ++idleFrames;
                this.menu.update();
            }

            System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            // Wraps to zero instead of overflowing.
            if (++frameCount >= Integer.MAX_VALUE) {
                frameCount = 0;
            }

            long elapsed;
            // Example: with frameDelay 100 and a 30 ms frame the thread sleeps 70 ms; a frame
            // longer than the delay runs the next one at once.
            if ((elapsed = System.currentTimeMillis() - this.frameStartTime) < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after requestExit sets finished; data is saved before the MIDlet is
        // destroyed.
        Cleanup.save();
        this.midlet.notifyDestroyed();
    }

    public final void keyPressed(int key) {
        // Code 0 is ignored. Codes -6 or 1024, -7 or 2048, star, pound and keys 0, 1, 3, 7 and 9
        // each overwrite keyState and return, so they never combine with directions.
        if (key != 0) {
            lastKey = key;
            if (key == -6 || key == 1024) {
                keyState = 1024;
                return;
            }

            if (key == -7 || key == 2048) {
                keyState = 2048;
                return;
            }

            if (key == KEY_STAR) {
                keyState = 4096;
                return;
            }

            if (key == KEY_POUND) {
                keyState = 8192;
                return;
            }

            if (key == KEY_NUM0) {
                keyState = 16384;
                return;
            }

            if (key == KEY_NUM1) {
                keyState = 32768;
                return;
            }

            if (key == KEY_NUM3) {
                keyState = 65536;
                return;
            }

            if (key == KEY_NUM7) {
                keyState = 131072;
                return;
            }

            if (key == KEY_NUM9) {
                keyState = 262144;
                return;
            }

            // Direction and fire bits are ORed in, matched by game action or by raw codes -1 to -5
            // as a fallback, so several can build up in keyState at once.
            int action = instance.getGameAction(key);
            if (action == UP || key == -1) {
                keyState |= 1;
            }

            if (action == DOWN || key == -2) {
                keyState |= 2;
            }

            if (action == LEFT || key == -3) {
                keyState |= 4;
            }

            if (action == RIGHT || key == -4) {
                keyState |= 8;
            }

            if (action == FIRE || key == -5) {
                keyState |= 256;
            }
        }

    }

    /**
     * keyState is not cleared on release; it stays until clearKeys, hideNotify or the paused
     * resume branch resets it.
     */
    public final void keyReleased(int key) {
    }

    public static boolean isKeyDown(int mask) {
        if ((keyState & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for any pressed state unless the most recent key code was -7.
     */
    public static boolean isAnyKeyPressed() {
        if (keyState == 0) {
            return false;
        } else {
            return lastKey != -7;
        }
    }

    /**
     * Fire and the 1024 soft key both count as action.
     */
    public static boolean isActionPressed() {
        if ((keyState & 256) != 0) {
            return true;
        } else {
            return (keyState & 1024) != 0;
        }
    }

    public static void clearKeys() {
        keyState = 0;
    }

    public final void hideNotify() {
        try {
            idleFrames = 0;
            // Repeated calls return at once while a hide is in progress, a show is pending or the
            // canvas is already hidden.
            if (hiding || showing || hidden) {
                return;
            }

            hiding = true;
            hidden = true;
            // Keeps the run loop out of its resume wait until showNotify clears it.
            repaintBlocked = true;
            hideComplete = false;
            keyState = 0;
            // The playing sound key is stored before stopping, so toggleSound can restore it later
            // through Bootstrap.play.
            savedSound = Bootstrap.currentIndex;
            Bootstrap.stopAll();
            hideComplete = true;
            // paused stops menu updates in run until a resume.
            this.paused = true;
            gameStorage.startTimer();
            if (this.menu.isInGame()) {
                this.menu.showPauseMenu();
            }

            hiding = false;
        } catch (Exception e) {
        }

    }

    public final void showNotify() {
        try {
            idleFrames = 0;
            // Acts only after hideNotify set hidden; setting showing makes run wait for one
            // repaint and then resume.
            if (!hidden) {
                return;
            }

            if (!showing) {
                showing = true;
                repainting = false;
                repaintBlocked = false;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Besides unpausing, sets Bootstrap.pending so the next key press in run restarts the menu
     * music.
     */
    private void resumeGame() {
        this.paused = false;
        Bootstrap.pending = true;
    }

    public final void requestExit() {
        this.finished = true;
    }

    public static void shutdownResources() {
        Cleanup.save();
    }

    public static Image loadImage(String path) {
        Image image = null;

        try {
            // On IOException the result stays null.
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    public static DataInputStream openResource(String name) {
        // resourcePrefix is prepended, so a name of x opens /x.
        return new DataInputStream(instance.getClass().getResourceAsStream(resourcePrefix + name));
    }

    public static void clipToCanvas(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public final void playSound(int sound, int unused) {
        Bootstrap.play(sound);
    }

    /**
     * Failures are swallowed and soundsLoaded stays false, so toggleSound tries to load again next
     * time.
     */
    private static void loadSounds() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/s"));
            Bootstrap.load(stream);
            // soundsLoaded is set before close, so a failing close still leaves sounds marked as
            // loaded.
            soundsLoaded = true;
            stream.close();
        } catch (Exception e) {
        }

    }

    public static void stopSound() {
        Bootstrap.stopAll();
    }

    public final void toggleSound() {
        // Flips soundOn; turning it on loads sounds if earlier loading failed and replays the
        // sound saved by hideNotify when the menu plays music, while turning it off stops all
        // playback.
        if((soundOn = !soundOn)) {
            if (!soundsLoaded) {
               loadSounds();
            }

            if (this.menu.playsMenuMusic()) {
               Bootstrap.play(savedSound);
            }
        } else {
            Bootstrap.stopAll();
        }
    }

    public static void saveRecord(String storeName, byte[] data) {
        // Null data leaves the existing store untouched.
        if (data == null) {
            return;
        }

        try {
            // Deleting first makes the new record the only one, with record ID 1, which loadRecord
            // reads; a missing store only prints the exception.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        System.out.println("Saved length: " + data.length + " Byte");

        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore(storeName, true)).addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }

    }

    public static byte[] loadRecord(String storeName) {
        byte[] data = null;
        RecordStore store = null;

        try {
            // Reads record ID 1 as written by saveRecord; a missing store or record leaves the
            // result null.
            data = (store = RecordStore.openRecordStore(storeName, false)).getRecord(1);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }

        return data;
    }

    public static void openMoreGames() {
        GameMIDlet.openUrl(moreGamesUrl);
    }

    public final void openDemoUrl() {
        GameMIDlet.openUrl(this.demoUrl);
    }

    public static final void setFrameRate(int delay) {
        // delay must be nonzero because it divides 1000; for example 50 gives frameMillis 20.
        frameDelay = delay;
        frameMillis = 1000 / delay;
    }

    private boolean readLanguageDefinition() {
        System.out.println("Game.readLanguageDefinition");
        // /lang starts with a string array of language codes read by TextLoader, followed by key
        // and value strings read further down; the method yields false on every path.
        DataInputStream langStream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));

        try {
            languages = TextLoader.readStringArray(langStream);
            this.validLanguageCount = 0;
            DataInputStream stream = null;
            int index;
            // Flag images are built only when there is a choice of languages; a language whose
            // image fails to load is skipped and leaves null entries.
            if (languages.length > 1) {
                this.languageImages = new Image[languages.length];
                this.languageImagesRgb = new Image[languages.length];

                for (index = 0; index < languages.length; ++index) {
                    try {
                        stream = new DataInputStream(this.getClass().getResourceAsStream("/lp__" + languages[index] + ".png"));
                        // available() is taken as the whole resource size and read in one call.
                        byte[] bytes = new byte[stream.available()];
                        stream.read(bytes, 0, bytes.length);
                        this.languageImages[index] = Image.createImage(bytes, 0, bytes.length);

                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }

                        stream.close();
                        int[] pixels = new int[this.languageImages[index].getHeight() * this.languageImages[index].getWidth()];
                        this.languageImages[index].getRGB(pixels, 0, this.languageImages[index].getWidth(), 0, 0, this.languageImages[index].getWidth(), this.languageImages[index].getHeight());

                        // recolour pure white pixels
                        for (int p = 0; p < pixels.length; ++p) {
                            if (pixels[p] == -1) {
                                pixels[p] = 16709533;
                            }
                        }

                        // With processAlpha false the recoloured copy is fully opaque.
                        this.languageImagesRgb[index] = Image.createRGBImage(pixels, this.languageImages[index].getWidth(), this.languageImages[index].getHeight(), false);
                    } catch (Exception e) {
                    }
                }
            }

            try {
                // Any failure here is swallowed and does not stop language loading.
                stream = new DataInputStream(this.getClass().getResourceAsStream("/lpok"));
                byte[] bytes = new byte[stream.available()];
                stream.read(bytes, 0, bytes.length);
                Image.createImage(bytes, 0, bytes.length);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }

                stream.close();
                stream = new DataInputStream(this.getClass().getResourceAsStream("/ar"));
                bytes = new byte[stream.available()];
                stream.read(bytes, 0, bytes.length);
                Image.createImage(bytes, 0, bytes.length);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }

                stream.close();
            } catch (Exception e) {
            }

            // keep only languages that have a text file
            for (index = 0; index < languages.length; ++index) {
                try {
                    // getResourceAsStream gives null for a missing file, so close throws, the
                    // catch nulls the entry and it is not copied forward.
                    stream = new DataInputStream(this.getClass().getResourceAsStream("/text__" + languages[index] + ".txt"));
                    stream.close();
                    System.gc();
                } catch (Exception e) {
                    languages[index] = null;
                    continue;
                }

                // Example: {en, xx, de} with no xx text becomes {en, de, de} with
                // validLanguageCount 2; the array keeps its length.
                languages[this.validLanguageCount++] = languages[index];
            }

            try {
                this.demoUrl = null;

                while (true) {
                    // Pairs are read until readUTF throws at end of stream; the demo key carries
                    // no value, so no second string is read for it.
                    String key = langStream.readUTF();
                    String value = key.equals("demo") ? "" : langStream.readUTF();
                    if ("portalURL".equals(key)) {
                        moreGamesUrl = GameMIDlet.instance.resolveProperty(value);
                    }

                    // Only the demo URL for the first remaining language is kept, matched against
                    // its lowercase code.
                    if (("demoURL__" + languages[0].toLowerCase()).equals(key)) {
                        this.demoUrl = GameMIDlet.instance.resolveProperty(value);
                    }

                    ("demoMsg__" + languages[0].toLowerCase()).equals(key);
                    if ("demo".equals(key)) {
                        demoMode = true;
                    }
                }
            } catch (Exception e) {
                // Reached whenever reading ends, so moreGamesEnabled is reset from whether
                // moreGamesUrl is non-null, overriding the EnableMoreGames property.
                moreGamesEnabled = moreGamesUrl != null;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    // '%' in the result marks a line break
    public static String[] wrapText(String text, int font, int maxWidth) {
        int lineWidth = 0;
        // -1: no space on the current line yet
        int lastSpace = -1;
        int breakCount = 0;
        String marker = "%";

        int pos;
        for (pos = 0; pos < text.length(); ++pos) {
            // A '%' already in the text starts a new line, resets the width and counts as a break.
            if ('%' != text.charAt(pos)) {
                if (text.charAt(pos) == ' ') {
                    lastSpace = pos;
                }

                // A line with no space yet is not broken: its word runs on to the next space.
                if ((lineWidth += Layout.getCharWidth(0, text.charAt(pos))) > maxWidth && lastSpace >= 0) {
                    // The last space becomes '%'; pos goes back to it so the next line is measured
                    // from there.
                    text = text.substring(0, lastSpace) + marker + text.substring(lastSpace + 1);
                    pos = lastSpace;
                    lineWidth = 0;
                    lastSpace = -1;
                    ++breakCount;
                }
            } else {
                lineWidth = 0;
                lastSpace = -1;
                ++breakCount;
            }
        }

        // Example with unit-width characters and maxWidth 4: "ab cd ef" becomes "ab%cd%ef" with
        // breakCount 2, giving the lines ab, cd and ef.
        String[] lines = new String[breakCount + 1];

        int line;
        // Each '%' ends one line and the remainder becomes the last line.
        for (line = 0; text.indexOf('%') != -1; ++line) {
            lines[line] = text.substring(0, text.indexOf('%'));
            text = text.substring(text.indexOf('%') + 1);
        }

        lines[line] = text;
        return lines;
    }

    static {
        // Defaults for the statics; the constructor then replaces appVersion and moreGamesUrl with
        // application properties, which are null when absent.
        appVersion = "1.0";
        cheatMode = false;
        moreGamesEnabled = false;
        moreGamesUrl = "about:blank";
        savedSound = 0;
        canvasWidth = 128;
        canvasHeight = 128;
        frameDelay = 100;
        frameMillis = 1000 / frameDelay;
        keyState = 0;
        spareCounter = 0;
        demoMode = false;
        pendingAction = 0;
        spareTicks = 0;
        menuCreated = false;
        cheatEntry = false;
        gameClass = null;
        idleFrames = 0;
        hideComplete = false;
        repaintBlocked = false;
        hidden = false;
        hiding = false;
        showing = false;
        repainting = false;
        resourcePrefix = "/";
        soundOn = false;
        soundsLoaded = false;
    }
}
