/*
 * Tracks how much of a demo allowance is left for a MIDlet; the constructor picks type 3, a
 * five-minute countdown of wall-clock time. start and updateRemaining subtract the time since the
 * last tick from remainingMillis, and pause folds in the last interval before stopping.
 * hasTimeLeft and getStatusText read that shared value.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class DemoTimer {
   /**
    * Mode used by every switch: 0 never runs out, 1 and 3 run out at zero, 2 still allows zero,
    * and only 3 subtracts elapsed time.
    */
   private int demoType;
   private long remainingMillis;
   private long shownSeconds;
   /**
    * -1 until start first records a time.
    */
   private long lastTickTime;
   private boolean ticking;
   private MIDlet midlet;

   public DemoTimer(MIDlet midlet) {
      this.midlet = midlet;
      this.lastTickTime = -1L;
      this.ticking = false;
      this.getProperty("DemoURL");
      this.demoType = 3;
      this.remainingMillis = 300000L;
   }

   public final void pause() {
      // Folds the time since the last tick into remainingMillis before stopping, so that interval
      // is not lost.
      this.updateRemaining();
      this.ticking = false;
   }

   public final void start() {
      this.lastTickTime = System.currentTimeMillis();
      this.ticking = true;
   }

   public final void updateRemaining() {
      // After a pause, start resets lastTickTime to now, so time spent paused is never subtracted.
      if (!this.ticking) {
         this.start();
      }

      long now = System.currentTimeMillis();
      switch(this.demoType) {
      case 1:
         if (this.lastTickTime == -1L) {
            --this.remainingMillis;
            this.lastTickTime = now;
            if (this.remainingMillis < 0L) {
               this.remainingMillis = 0L;
            }
         }
         break;
      case 3:
         if (this.lastTickTime == -1L) {
            this.lastTickTime = now;
            break;
         }

         if (this.ticking) {
            // Example: 300000 with 1200 ms since the last tick leaves 298800; the value never
            // drops below zero.
            this.remainingMillis -= now - this.lastTickTime;
            this.lastTickTime = now;
            if (this.remainingMillis < 0L) {
               this.remainingMillis = 0L;
            }
         }
      case 0:
      case 2:
      }

   }

   public final int getDemoType() {
      return this.demoType;
   }

   public final boolean hasTimeLeft() {
      boolean timeLeft = false;
      switch(this.demoType) {
      case 0:
         timeLeft = true;
         break;
      case 1:
      case 3:
         timeLeft = this.remainingMillis > 0L;
         break;
      case 2:
         return 0L <= this.remainingMillis;
      default:
         return timeLeft;
      }

      return timeLeft;
   }

   public final String getStatusText() {
      String text = "Demo expired|";
      switch(this.demoType) {
      case 1:
         // Example: remainingMillis 4 shows Demos left|3; at 1 or less it shows Demo expired|.
         if (this.remainingMillis - 1L > 0L) {
            text = "Demos left|" + (this.remainingMillis - 1L);
         } else {
            text = "Demo expired|";
         }
         break;
      case 2:
         text = "Limited demo";
         break;
      case 3:
         // Example: 125000 ms gives 125 seconds, shown as 02:05.
         int totalSeconds = (int)this.remainingMillis / 1000;
         int minutes = totalSeconds / 60;
         int seconds = totalSeconds % 60;
         StringBuffer buffer = new StringBuffer();
         buffer.append(minutes < 10 ? "0" + minutes : "" + minutes);
         buffer.append(":");
         buffer.append(seconds < 10 ? "0" + seconds : "" + seconds);
         text = buffer.toString();
         // shownSeconds changes only when type 3 text is built.
         this.shownSeconds = (long)((int)this.remainingMillis / 1000);
         break;
      default:
         break;
      }

      return text;
   }

   public final long getShownSeconds() {
      return this.shownSeconds;
   }

   public final String getProperty(String name) {
      String value = "";

      // A missing property makes trim throw, so the result is then the empty string.
      try {
         value = this.midlet.getAppProperty(name).trim();
      } catch (Exception e) {
      }

      return value;
   }
}
