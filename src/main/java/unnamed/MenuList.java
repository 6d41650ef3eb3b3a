/*
 * Shows a vertical list of Label rows inside a fixed rectangle, with a window of visibleCount rows
 * starting at scrollOffset. The constructor sizes rows from the font height and decides how many
 * fit. update moves the selection on keys 1 and 2, and setSelected jumps to an index; both adjust
 * scrollOffset so the selected row stays visible. Each selection change copies that item's tag
 * into hud.okCommand, so hud must be assigned before onReset, setSelected or update run. paint
 * draws the visible rows, arrows around the selected one and "more" indicators.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class MenuList extends Label {

    /**
     * Backing array; only the first count slots are filled, and the array can grow past the
     * capacity given to the constructor.
     */
    public Label[] items;

    /**
     * Receives the selected item's tag.
     */
    public Hud hud;
    private int width;
    private int height;
    private int rowHeight;
    private int titlePadding;
    /**
     * Fixed at construction from the starting capacity, not from count.
     */
    private int visibleCount;
    private int count;
    private int selected;
    private int scrollOffset;
    private int startY;

    public MenuList(int x, int y, int width, int height, int capacity) {
        super(null, x, y, 3);
        this.width = width;
        this.height = height;
        items = new Label[capacity];
        selected = 0;
        count = 0;

        // Example: a direction image 8 pixels high gives titlePadding 10.
        titlePadding = MenuController.instance.directionImage.getHeight() + 2;
        rowHeight = Layout.getHeight(0) + 4;                 // +4 for row spacing
        visibleCount = height / rowHeight;

        // Example: height 100, rowHeight 14, capacity 5 gives 7 rows, capped to 5, and startY =
        // posY + (100 - 70) / 2 = posY + 15.
        if (visibleCount >= capacity) {
            visibleCount = capacity;
            startY = posY + (height - (visibleCount * rowHeight)) / 2;
        } else {
            // leave room for the scroll indicators above and below
            visibleCount = (height - (titlePadding << 1)) / rowHeight;
            // With capacity 10 and titlePadding 10: visibleCount = 80 / 14 = 5, and startY = posY
            // + (80 % 14) / 2 + 10 = posY + 15.
            startY = posY + ((height - (titlePadding << 1)) % rowHeight) / 2 + titlePadding;
        }

        selected = 0;
        scrollOffset = 0;
    }

    public final void onReset() {
        selected = 0;
        scrollOffset = 0;
        hud.okCommand = items[selected].tag;
    }

    /**
     * Jumps to index i without range checks, then places the window. Example with count 10 and
     * visibleCount 4: i = 7 exceeds 6, so scrollOffset is 6 (rows 6 to 9); i = 5 gives
     * scrollOffset (5 / 4) * 4 = 4.
     */
    public final void setSelected(int i) {

        selected = i;
        hud.okCommand = items[selected].tag;

        if (count <= visibleCount) {
            scrollOffset = 0;
        } else if (selected > count - visibleCount) {
            scrollOffset = count - visibleCount;
        } else {
            scrollOffset = (selected / visibleCount) * visibleCount;
        }
    }

    /**
     * Keeps the current array length, which may already have been doubled by add.
     */
    public final void clear() {
        int old_size = items.length;
        items = null;
        items = new Label[old_size];
        count = 0;
        selected = 0;
        scrollOffset = 0;
    }

    public final int size() {
        return count;
    }

    /**
     * Replaces the text of the currently selected item.
     */
    public final void setFirstItemText(String newText) {
        items[selected].text = newText;
    }

    /**
     * Doubles the array when it is full, for example 4 slots to 8, copying the old entries first.
     */
    public final void add(Label element) {
        if (count >= items.length) {
            Label[] newArray = new Label[items.length << 1];
            for (int i = 0; i < items.length; i++) {
                newArray[i] = items[i];
            }
            items = newArray;
        }
        items[count] = element;
        count++;
    }

    public final void update() {

        if (GameCanvas.isKeyDown(1)) {
            selected--;
            if (selected < 0) {
                selected = 0;
            }
            // The window moves back one row only when the selection leaves its top.
            if (selected < scrollOffset) {
                --scrollOffset;
            }
            GameCanvas.clearKeys();
            hud.okCommand = items[selected].tag;

        } else if (GameCanvas.isKeyDown(2)) {
            selected++;
            if (selected >= count) {
                selected = count - 1;
            }
            // Scrolls forward one row when the selection passes the bottom of the window, but
            // never beyond the last full page.
            if (selected >= visibleCount + scrollOffset
                    && scrollOffset < count - visibleCount) {
                ++scrollOffset;
            }
            GameCanvas.clearKeys();
            hud.okCommand = items[selected].tag;
        }
    }

    /**
     * Rows are drawn from items[scrollOffset] for at most visibleCount rows; row positions come
     * from startY and rowHeight set in the constructor.
     */
    public final void paint(Graphics g) {
        g.setColor(tintR, tintG, tintB);

        // Starts from the first item's width; only the level panel scans every item for the
        // widest.
        int maxWidth = Layout.getWidth(0, items[0].text);
        if (MenuController.currentPanel != null && MenuController.currentPanel.index == 11) {
            for (int i = 0; i < count; i++) {
                if (maxWidth <= Layout.getWidth(0, items[i].text)) {
                    maxWidth = Layout.getWidth(0, items[i].text);
                }
            }
        }

        for (int row = 0; row < visibleCount; row++) {
            int i = row + scrollOffset;
            if (i >= count) break;

            int textWidth = Layout.getWidth(0, items[i].text);
            int halfWidth = textWidth / 2;
            int centerX = 0;

            if (MenuController.currentPanel != null
                    && MenuController.currentPanel.index == 11) {
                // common left edge based on the widest item, shifted by two spaces
                int spaceW = Layout.getWidth(0, " ");
                // The level menu (panel 11) uses a shared left edge, so its rows align instead of each
                // being centred.
                centerX = GameCanvas.canvasWidth / 2 - maxWidth / 2 - (spaceW << 1);
            } else {
                // Centres each row in the menu rectangle; for width 120, posX 0 and a 40-pixel
                // text, the text starts at x 40.
                int leftX = posX + width / 2;
                centerX = leftX - halfWidth;
            }

            int y = startY + (row * rowHeight);

            // draw item text
            Layout.drawText(0, items[i].text, centerX, y, 20);

            if (selected == i) {
                // left arrow
                g.drawImage(MenuController.instance.cursorImage, centerX - 2, y + 2, 24); 
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                // mirrored arrow on right
                int flip   = 8192; 
                // Anchor 20 is TOP|LEFT and 8192 is DirectGraphics.FLIP_HORIZONTAL; x lands just
                // past the text's right end, computed as twice halfWidth plus 1.
                dg.drawImage(MenuController.instance.cursorImage, centerX + (halfWidth << 1) + 2 - 1, y + 2, 20, flip); 
            }
        }

        // scroll indicators (when applicable)
        if (visibleCount < items.length) {
            // The top indicator is centred and drawn flipped vertically (16384 is
            // DirectGraphics.FLIP_VERTICAL).
            if (scrollOffset > 0) {
                DirectGraphics dg2 = DirectUtils.getDirectGraphics(g);
                // top "more" indicator
                dg2.drawImage(MenuController.instance.directionImage, posX + width / 2, posY + titlePadding / 2, 3, 16384);
            }
            // Shown only while rows remain below the window; anchor 17 is TOP|HCENTER.
            if (scrollOffset + visibleCount < count) {
                // bottom "more" indicator
                g.drawImage(MenuController.instance.directionImage, posX + width / 2, posY + height - titlePadding, 17);
            }
        }
    }

}
