/*
 * Animates a short text label over several frames: each drawBubble call advances a frame counter
 * and draws once, so it is called once per frame until it returns true. A box or icon slides in
 * from the right and the text from the left; both meet at the centre, hold, and then leave toward
 * opposite edges. reset starts the sequence again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BubbleHint {
   public static BubbleHint current;
   private int stage;
   private int frame = 0;

   BubbleHint(int type) {
   }

   public final void reset() {
      this.frame = 0;
      this.stage = 0;
   }

   /**
    * Returns true when text is null or the animation has ended, and false while it is still
    * showing. Stage 0 eases both parts in by 5 × frame². Example: with a 176 pixel canvas and a 60
    * pixel bubble, both reach the centre (88) at frame 6, since 5 × 36 = 180 covers the 148 pixel
    * gap. Stage 1 holds for 11 frames, and stage 2 eases the parts out.
    */
   protected final boolean drawBubble(Graphics g, String text, Cell icon) {
      if (text == null) {
         return true;
      } else {
         int bubbleWidth = Fonts.get(0).getWidth(text + "  ");
         ++this.frame;
         int splitIndex = text.indexOf(' ');
         int centerY = (GameCanvas.canvasHeight >> 1) - 1;
         int offscreenLeft = -bubbleWidth;
         int offscreenRight = GameCanvas.canvasWidth + bubbleWidth;
         int xLeft;
         int xRight = xLeft = GameCanvas.canvasWidth >> 1;
         switch (this.stage) {
            case 0:
               xLeft = Math.max(offscreenRight - 5 * this.frame * this.frame, GameCanvas.canvasWidth >> 1);
               xRight = Math.min(offscreenLeft + this.frame * this.frame * 5, GameCanvas.canvasWidth >> 1);
               if (xLeft == GameCanvas.canvasWidth >> 1 && xRight == xLeft) {
                  this.stage = 1;
                  this.frame = 0;
               }
               break;
            case 1:
               if (this.frame > 10) {
                  this.stage = 2;
                  this.frame = 0;
               }
               break;
            case 2:
               xLeft -= this.frame * this.frame * 5;
               xRight += this.frame * this.frame * 5;
               // Ends as soon as either part has left the screen; stage 3 then returns true until
               // reset.
               if (xLeft + (bubbleWidth >> 1) < 0 || xRight - bubbleWidth > GameCanvas.canvasWidth) {
                  this.stage = 3;
                  return true;
               }
               break;
            case 3:
               return true;
         }

         if (icon != null) {
            icon.draw(g, xLeft, centerY + 4);
         } else {
            int bubbleHeight = Fonts.get(0).getHeight() << 1;
            int oldColor = g.getColor();
            g.setColor(7419311);
            g.fillRect(xLeft - (bubbleWidth >> 1), centerY - (bubbleHeight >> 1), bubbleWidth, bubbleHeight + 2);
            g.setColor(3344438);
            g.drawRect(xLeft - (bubbleWidth >> 1), centerY - (bubbleHeight >> 1), bubbleWidth, bubbleHeight + 2);
            g.setColor(oldColor);
         }

         // split the text into two lines when its space sits near the middle
         if (splitIndex > 0 && splitIndex < text.length() && splitIndex <= (text.length() >> 1) + 1 && splitIndex >= (text.length() >> 1) - 1) {
            // right keeps the leading space, and both lines are placed from xRight and half the
            // first line's width. Example: "AB CD" has length 5 and its space at 2, so it splits
            // into "AB" and " CD". Anchor 20 is TOP | LEFT in MIDP Graphics.
            String left = text.substring(0, splitIndex);
            String right = text.substring(splitIndex);
            int lineOffset = Fonts.get(0).getHeight() >> 1;
            int rightStartX = xRight;
            int rightBlock = Fonts.get(0).getWidth(right) >> 2;
            Layout.drawText(0, left, rightStartX - rightBlock - Layout.getWidth(0, left) / 2 - 10, centerY - lineOffset - Layout.getHeight(0) / 2, 20);
            Layout.drawText(0, right, rightStartX + rightBlock - Layout.getWidth(0, left) / 2 - 10, centerY + lineOffset - Layout.getHeight(0) / 2, 20);
         } else {
            Fonts.get(0).drawText(g, text, xRight - (Fonts.get(0).getWidth(text) >> 1), centerY - (Fonts.get(0).getHeight() >> 1));
         }

         return false;
      }
   }
}
