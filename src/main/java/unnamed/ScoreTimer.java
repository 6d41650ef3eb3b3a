/*
 * Measures elapsed milliseconds from `startTime`. A new timer starts paused, resume and pause move
 * it between running and frozen, and finish fixes `stopTime`. Each getter recomputes the value on
 * every call. When `limitMillis` is positive, a running reading past the limit calls finish and
 * clamps the result to the limit, and getText then shows the remaining time instead.
 */
package unnamed;

/**
 * Millisecond clock. While `paused` is true the elapsed value is frozen at `pauseStart -
 * startTime`; `resume` shifts `startTime` by the frozen span so the gap is not counted.
 */
public final class ScoreTimer {

    private long startTime;

    private long stopTime;

    private long pauseStart;

    /**
     * -1 means no limit, because hasLimit requires a value above 0.
     */
    private long limitMillis = -1;

    private boolean finished;

    private boolean paused;

    private boolean running;

    public ScoreTimer() {
        this.startTime = 0;
        this.stopTime = 0;
        this.finished = false;
        this.paused = false;
        this.running = true;
        this.startTime = System.currentTimeMillis();
        // Starting and then immediately pausing means a new timer reads about 0 until resume is
        // called.
        this.pause();
    }

    public final void pause() {
        if (this.paused || this.finished)
            return;
        this.pauseStart = System.currentTimeMillis();
        this.paused = true;
        this.running = false;
    }

    public final void resume() {
        // Resume is ignored when the timer is finished or not paused.
        if (this.running || this.finished || !this.paused)
            return;
        // A pause at 10000 ms that lasts 3000 ms moves `startTime` forward by 3000, so the gap is
        // not counted.
        this.startTime += System.currentTimeMillis() - this.pauseStart;
        this.paused = false;
        this.running = true;
    }

    public final void finish() {
        // Finishing while paused stops the clock at the moment of the pause.
        if (this.paused) {
            this.stopTime = this.pauseStart;
        } else {
            this.stopTime = System.currentTimeMillis();
        }
        this.finished = true;
    }

    private boolean hasLimit() {
        if (this.limitMillis > 0)
            return true;
        return false;
    }

    public final void add(int n) {
        // Moves `startTime` back, which adds n seconds to every later reading. A negative n
        // subtracts seconds.
        this.startTime -= (n * 1000);
    }

    public final int getElapsedSeconds() {
        long n1 = 0;
        if (this.paused) {
            n1 = this.pauseStart - this.startTime;
        } else if (this.finished) {
            n1 = this.stopTime - this.startTime;
        } else {
            n1 = System.currentTimeMillis() - this.startTime;
            // Once past the limit, `stopTime` is clamped so every later read returns exactly the
            // limit.
            if (this.hasLimit() && n1 > this.limitMillis) {
                this.finish();
                this.stopTime = this.startTime + this.limitMillis;
                n1 = this.limitMillis;
            }
        }
        // Integer division truncates, so 1999 ms reads as 1.
        n1 /= 1000;
        return (int) n1;
    }

    public final long getElapsedMillis() {
        long n1 = 0;
        if (this.paused) {
            n1 = this.pauseStart - this.startTime;
        } else if (this.finished) {
            n1 = this.stopTime - this.startTime;
        } else {
            n1 = System.currentTimeMillis() - this.startTime;
            if (this.hasLimit() && n1 > this.limitMillis) {
                this.finish();
                this.stopTime = this.startTime + this.limitMillis;
                n1 = this.limitMillis;
            }
        }
        return n1;
    }

    public final String getText() {
        long n1 = 0;
        StringBuffer sb;
        // This method checks finished before paused, while the other getters check paused first.
        if (this.finished) {
            n1 = this.stopTime - this.startTime;
        } else if (this.paused) {
            n1 = this.pauseStart - this.startTime;
        } else {
            n1 = System.currentTimeMillis() - this.startTime;
            if (this.hasLimit() && n1 > this.limitMillis) {
                this.finish();
                this.stopTime = this.startTime + this.limitMillis;
                n1 = this.limitMillis;
            }
        }
        int[] n5;
        // with a limit the remaining time is shown instead
        if (this.hasLimit()) {
            // With a 60000 ms limit and 15000 ms elapsed, the text shows 45000 ms as "00:00:45".
            n5 = ScoreTimer.splitToHms(this.limitMillis - n1);
        } else
            n5 = ScoreTimer.splitToHms(n1);
        sb = new StringBuffer();
        // Each field is zero-padded to two digits. Hours above 99 print with more digits.
        if (n5[0] < 10)
            sb.append(0);
        sb.append(n5[0]);
        sb.append(":");
        if (n5[1] < 10)
            sb.append(0);
        sb.append(n5[1]);
        sb.append(":");
        if (n5[2] < 10)
            sb.append(0);
        sb.append(n5[2]);
        return sb.toString();
    }

    private static int[] splitToHms(long n) {
        int[] na = new int[3];
        int n1 = 0;
        int n2 = 0;
        // For 3725000 ms this gives 3725 s, which splits into 1 hour, 2 minutes and 5 seconds, or
        // "01:02:05".
        int n3 = (int) (n / 1000);
        n1 = n3 % 60;
        n2 = n3 % 3600 / 60;
        n3 /= 3600;
        na[2] = n1;
        na[1] = n2;
        na[0] = n3;
        return na;
    }

    /**
     * Uses the same computation as getElapsedSeconds.
     */
    public final int getSecondsCount() {
        long n1 = 0;
        if (this.paused) {
            n1 = this.pauseStart - this.startTime;
        } else if (this.finished) {
            n1 = this.stopTime - this.startTime;
        } else {
            n1 = System.currentTimeMillis() - this.startTime;
            if (this.hasLimit() && n1 > this.limitMillis) {
                this.finish();
                this.stopTime = this.startTime + this.limitMillis;
                n1 = this.limitMillis;
            }
        }
        n1 /= 1000;
        return (int) n1;
    }

}
