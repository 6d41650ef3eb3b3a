/*
 * Wraps a DemoTimer built from GameCanvas.instance.midlet and reads the "More-Games" name and URL
 * properties when "EnableMoreGames" is "ON". The game calls the timer methods to check the demo
 * type, read shown seconds, pause or start the timer, refresh the remaining time once per frame,
 * and draw the status text in demo mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameStorage {

    private DemoTimer settings;

    /**
     * Left null unless the "EnableMoreGames" property equals "ON".
     */
    private String moreGamesUrl = null;

    private String moreGamesName = null;

    GameStorage(MIDlet m) {
        this.settings = new DemoTimer(GameCanvas.instance.midlet);
        DemoTimer h = this.settings;
        GameStorage sp = this;
        sp.moreGamesUrl = null;
        sp.moreGamesName = null;
        String s = h.getProperty("EnableMoreGames");
        if (s.equals("ON")) {
            sp.moreGamesName = h.getProperty("More-Games-Name");
            sp.moreGamesUrl = h.getProperty("More-Games");
            if (sp.moreGamesName.length() > 0 && sp.moreGamesUrl.length() > 0) {
            }
        }
    }

    /**
     * True only when the demo type reported by the timer is 3.
     */
    public final boolean isActive() {
        if (this.settings.getDemoType() == 3)
            return true;
        return false;
    }

    public final long getElapsedTime() {
        return this.settings.getShownSeconds();
    }

    /**
     * Forwards to DemoTimer.pause, so the demo clock stops when this is called.
     */
    public final void startTimer() {
        if (this.settings != null)
            this.settings.pause();
    }

    /**
     * Forwards to DemoTimer.start, which is the reverse of startTimer.
     */
    public final void pauseTimer() {
        if (this.settings != null)
            this.settings.start();
    }

    /**
     * Refreshes the remaining time only while time is left, and always returns false.
     */
    public final boolean update() {
        if (this.settings == null)
            return false;
        if (this.settings.hasTimeLeft())
            this.settings.updateRemaining();
        return false;
    }

    public final void drawTimer(Graphics g) {
        if (this.settings != null && GameCanvas.demoMode)
            try {
                String st = this.settings.getStatusText();
                int n1 = Fonts.get(0).getWidth(st);
                // The text is right-aligned to the canvas edge, and its baseline sits one and a
                // half line heights above the bottom. With a 16 px font that is 24 px up. Any
                // exception is dropped so the rest of the frame still draws.
                Fonts.get(0).drawText(g, st, GameCanvas.canvasWidth - n1, GameCanvas.canvasHeight -
                        Fonts.get(0).getHeight() * 3 / 2);
            } catch (Exception e) {
            }
    }

}
