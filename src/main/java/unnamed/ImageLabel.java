/*
 * Label that may draw a menu image behind its text and passes its tag to
 * MenuController.handleAction, either on a key press or when a countdown started by startCountdown
 * runs out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageLabel extends Label {

    private int kind;
    private int x;
    private int y;
    private int anchor2;
    private int countdown;

    ImageLabel(int kind, int x, int y, int anchor, String text, int labelX, int labelY, int labelAnchor) {
        super(text, labelX, labelY, labelAnchor);
        this.x = x;
        this.y = y;
        this.anchor2 = anchor;
        this.kind = kind;
        this.countdown = -1;
    }

    /**
     * The countdown always starts at 20 update calls.
     */
    public final void startCountdown(int time) {
        this.countdown = 20;
    }

    /**
     * With no countdown, any key fires the action. During a countdown, holding key 256 fires it
     * early, and once the countdown is at 0 every update fires it.
     */
    public final void update() {
        if (this.countdown == -1 && GameCanvas.isAnyKeyPressed()) {
            MenuController.instance.handleAction(this.tag);
            GameCanvas.clearKeys();
            return;
        }

        if (this.countdown > 0) {
            if (!GameCanvas.isKeyDown(256)) {
                --this.countdown;
                return;
            }

            MenuController.instance.handleAction(this.tag);
            GameCanvas.clearKeys();
        } else {
            if (this.countdown == 0) {
                MenuController.instance.handleAction(this.tag);
            }

        }
    }

    public final void paint(Graphics g) {
        // Kind 1 draws the brand image and kind 3 the logo. Other kinds draw only the text.
        switch (this.kind) {
            case 1:
                g.drawImage(MenuController.instance.brandImage, this.x, this.y, this.anchor2);
                break;
            case 3:
                g.drawImage(MenuController.instance.logoImage, this.x, this.y, this.anchor2);
        }

        super.paint(g);
    }
}
