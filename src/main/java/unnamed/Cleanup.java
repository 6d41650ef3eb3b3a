/*
 * Keeps the game's saved records and the table of level layouts. Each instance is one record slot
 * holding a best score, a best time, a highest stage, a play counter and, for mode 2, an
 * in-progress snapshot. The static side owns the slot array, the unlock and mute flags and the
 * selected theme. loadLayouts must run before reset or load, since both size unlockedLayouts from
 * layouts. saveWin, saveLoss and saveProgress update the slot that getIndex picks for the current
 * mode, and save and load move all of this state through one byte record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Cleanup implements GameConstants {
  /**
   * Equals themeCount, one past the last index of lockedThemes, so it never names an entry of that
   * array; selectedTheme starts here and returns here on reset.
   */
  public static final int randomTheme = LevelTable.themeCount;
  /**
   * One row per line of /Name.txt, each split on '|'; column 1 decides unlockedLayouts and column
   * 2 gives the display names.
   */
  public static String[][] layouts;
  public static boolean[] unlockedLayouts;
  private static boolean[] soundMute;
  private static boolean[] isDataInitialized;

  public static boolean[] lockedThemes;
  private static boolean huInitialized = false;
  private static int slotsToUse = 0;
  public static int selectedTheme = randomTheme;
  private static int previousStage;
  private static int lastScore;
  /**
   * Null until initSlots runs, then INDEX_MAX fresh instances indexed by the constants numbered in
   * the static block.
   */
  private static Cleanup[] slots = null;
  private static boolean[] flags = null;
  private int tempCount;
  /**
   * For a fresh slot, maxStage and minTime of -1 mean no record yet; saveWin treats any negative
   * minTime as unset.
   */
  private int maxPoint = 0;
  public int maxStage = -1;
  private int minTime = -1;

  private static int nextSlot = 0;
  private static final int POINT_LEVEL;
  private static final int POINT_TIME;
  private static final int INDEX_TIME;
  private static final int INDEX_LEVEL;
  private static final int INDEX_ENDTIME;
  private static final int INDEX_ENDTIME_ENDLESS;
  private static final int INDEX_ENDSTAGE;
  private static final int INDEX_MAX;

  private boolean isProcess = false;
  private int tempEndStage = -1;
  private int startCount = 0;
  private long timeCount = 0;
  private int timeCountTemp = -1;
  private int savedLayout = Integer.MIN_VALUE;

  static {
    // Numbers the slots 0 to 6 in this order and leaves INDEX_MAX at 7, the slot count; save and
    // load treat INDEX_TIME through INDEX_MAX - 1 as the five mode 2 slots.
    POINT_LEVEL = nextSlot++;
    POINT_TIME = nextSlot++;
    INDEX_TIME = nextSlot++;
    INDEX_LEVEL = nextSlot++;
    INDEX_ENDTIME = nextSlot++;
    INDEX_ENDTIME_ENDLESS = nextSlot++;
    INDEX_ENDSTAGE = nextSlot++;
    INDEX_MAX = nextSlot;
  }

  private static void initSlots() {
    // Runs only while slots is null; reset clears slots to force a rebuild.
    if (slots != null) return;
    slots = new Cleanup[INDEX_MAX];
    for (int k = 0; k < INDEX_MAX; k++) {
      slots[k] = new Cleanup();
    }
    huInitialized = true;
    // All 14 entries start true and each rankInfo value minus 100 clears one, so every rankInfo
    // value must lie in 100..113 or this throws.
    soundMute = new boolean[14];
    for (int j = 0; j < 14; j++) {
      soundMute[j] = true;
    }
    for (int i = 0; i < GameConstants.rankInfo.length; i++) {
      int k1 = GameConstants.rankInfo[i] - 100;
      soundMute[k1] = false;
    }

    isDataInitialized = new boolean[9];
    lockedThemes = new boolean[LevelTable.themeCount];
    // Only theme 0 starts unlocked; every other entry is set true.
    for (int l = 0; l < lockedThemes.length; l++) {
      if (l <= 0) continue;
      lockedThemes[l] = true;
    }
  }

  /**
   * Wipes the statistics and builds new slots and flag arrays, since initSlots rebuilds only after
   * slots is set to null.
   */
  public static void reset() {
    slots = null;
    previousStage = 0;
    lastScore = 0;
    slotsToUse = 0;
    selectedTheme = randomTheme;
    initSlots();
    // layouts must already be loaded by loadLayouts, because markClassicLayouts reads its length.
    markClassicLayouts(layouts);
  }

  public static Cleanup getInstance() {
    if (slots == null) return null;
    // Sub-mode 0 means that in mode 2 this always gives the INDEX_TIME slot; a mode outside 0..2
    // makes getIndex return -1 and the array access throw.
    int k = getIndex(GameScreen.gameMode, 0);
    return slots[k];
  }

  public static Cleanup getSlot(int i, int j) {

    if (slots == null) return null;
    int k = getIndex(i, j);
    return slots[k];
  }

  /**
   * Updates the current mode's slot after a win and counts new records. Each call makes a fresh
   * flags array, sets only entries 0, 3, 5 or 6, and adds the number set to slotsToUse; a first
   * mode 0 win that sets both the score and the time records adds 2. Demo mode leaves the slot
   * untouched.
   */
  public static void saveWin() {
    flags = null;
    int k = getIndex(GameScreen.gameMode, 0);
    Cleanup cr = slots[k];
    flags = new boolean[11];
    int time;
    switch (GameScreen.gameMode) {
    case 0:
      if (!GameCanvas.demoMode) {
        if (cr.maxPoint < GameScreen.instance.roundScore) {
          cr.maxPoint = GameScreen.instance.roundScore;
          flags[3] = true;
        }
        // A lower time or a first time wins: with minTime -1 and 95 seconds, 95 < -1 fails but
        // minTime < 0 holds, so 95 is stored.
        if ((time = GameScreen.instance.scoreTracker.getElapsedSeconds()) < cr.minTime || cr.minTime < 0) {
          cr.minTime = time;
          flags[0] = true;
        }
        ++cr.tempCount;
      }
      break;
    case 1:
      System.out.println("save dp begin:");
      if (!GameCanvas.demoMode) {
        // Mode 1 records nothing unless bonusReached is set.
        if (GameScreen.instance.bonusReached) {
          if (GameScreen.levelIndex > cr.maxStage) {
            System.out.println("save stage");
            cr.maxStage = GameScreen.levelIndex;
          }
          if (cr.maxPoint < GameScreen.instance.roundScore) {
            cr.maxPoint = GameScreen.instance.roundScore;
            flags[3] = true;
          }
          if ((time = GameScreen.instance.scoreTracker.getElapsedSeconds()) < cr.minTime || cr.minTime < 0) {
            cr.minTime = time;
            flags[0] = true;
          }
        }
      }
      break;
    case 2:
      {
        int stage = 0;
        if (!GameCanvas.demoMode) {
          stage = GameScreen.levelIndex;
          // Mode 2 takes its time from getSecondsCount instead of getElapsedSeconds and never
          // updates maxPoint.
          if ((time = GameScreen.instance.scoreTracker.getSecondsCount()) < cr.minTime || cr.minTime < 0) {
            cr.minTime = time;
            flags[0] = true;
          }
          if (cr.maxStage < stage) {
            cr.maxStage = stage;
          }
        }
        if (!GameCanvas.demoMode) {
          ++cr.tempCount;
        }
      }
      break;
    default:
      break;
    }
    // previousStage and lastScore are only clamped here when negative; nothing in this method
    // raises them.
    if (0 > previousStage) {
      previousStage = 0;
      flags[5] = true;
    }
    if (0 > lastScore) {
      lastScore = 0;
      flags[6] = true;
    }
    for (int j7 = 0; j7 < flags.length; j7++) {
      if (!flags[j7]) continue;
      ++slotsToUse;
    }

  }

  /**
   * Parses the table only while layouts is null; later calls keep the cached rows.
   */
  public static final void loadLayouts() {

    if (layouts == null) {
      String[] lines;
      String[][] table = new String[(lines = ShortArrays.readLines("/Name.txt")).length][];
      int k = 0;
      for (int j = 0; j < lines.length; j++) {
        String s = lines[j];
        // The column count comes from the first line only: "a|b|c" has two pipes plus a trailing
        // field, giving 3, while "a|b|" gives 2. Every later row is sized to that count.
        if (j == 0) {
          for (int k1 = 0; k1 < s.length(); k1++) {
            char c;
            if ((c = s.charAt(k1)) == '|') {
              ++k;
            }
          }

          if (s.charAt(s.length() - 1) != '|') {
            ++k;
          }
        }
        table[j] = new String[k];
        int i;
        int l = i = 0;
        for (int i1 = 0; i1 < s.length(); i1++) {
          char c;
          // Each '|' closes the field that began at i, and i then moves past the pipe.
          if ((c = s.charAt(i1)) == '|') {
            table[j][l++] = s.substring(i, i1);
            i = i1 + 1;
          }
        }

        // A field after the last pipe is kept; an empty line throws here because charAt(length -
        // 1) becomes charAt(-1).
        if (s.charAt(s.length() - 1) != '|') {
          table[j][l] = s.substring(i);
        }
      }

      layouts = table;
      markClassicLayouts(table);
    }
  }

  /**
   * Maps i through findLayoutIndex, then returns column 2 in upper case without the text after its
   * last '.'. For example, "east.png" gives "EAST". A '.' at position 0 is kept, and an
   * out-of-range index gives null.
   */
  public static final String levelName(int i) {
    int index;
    if ((index = GameScreen.findLayoutIndex(i)) >= 0 && index < layouts.length && layouts[index] != null) {
      String s;
      int j;
      if ((j = (s = layouts[index][2]).lastIndexOf('.')) > 0) {
        s = s.substring(0, j);
      }
      return s.toUpperCase();
    }
    return null;
  }

  /**
   * Same as levelName(int), but uses i directly as the row index.
   */
  public static final String layoutName(int i) {

    if (i >= 0 && i < layouts.length && layouts[i] != null) {
      String s;
      int j;
      if ((j = (s = layouts[i][2]).lastIndexOf('.')) > 0) {
        s = s.substring(0, j);
      }
      return s.toUpperCase();
    }
    return null;
  }

  /**
   * Rebuilds unlockedLayouts with one entry per row, true where column 1 starts with "QP"; column
   * 1 must have at least two characters or substring throws. load depends on this length.
   */
  private static final void markClassicLayouts(String[][] ai) {

    unlockedLayouts = new boolean[ai.length];
    for (int i = 0; i < ai.length; i++) {
      if (ai[i][1].substring(0, 2).equals("QP")) {
        unlockedLayouts[i] = true;
      }
    }

  }

  /**
   * Clears only the mode 2 snapshot fields; best score, time, stage and tempCount stay.
   */
  protected final void startSession() {
    tempEndStage = -1;
    startCount = 0;
    timeCount = 0L;
    timeCountTemp = -1;
    savedLayout = Integer.MIN_VALUE;
  }

  protected final void setSavedLayout(int i) {

    savedLayout = i;
  }

  /**
   * Returns the saved layout; Integer.MIN_VALUE means unset.
   */
  protected final int getSavedLayout() {
    return savedLayout;
  }

  /**
   * In mode 2 only, marks the INDEX_TIME slot as no longer in progress; the other snapshot fields
   * keep their values.
   */
  public static final void saveLoss() {
    if (GameScreen.gameMode != 2) {
      return;
    }
    int i = getIndex(GameScreen.gameMode, 0);
    Cleanup slot;
    (slot = slots[i]).isProcess = false;
  }

  /**
   * In mode 2 only, stores the current stage, bonus total, elapsed milliseconds and remaining time
   * in the INDEX_TIME slot and clears savedLayout.
   */
  public static final void saveProgress() {
    if (GameScreen.gameMode != 2) {
      return;
    }
    int j = getIndex(GameScreen.gameMode, 0);
    Cleanup slot;
    (slot = slots[j]).isProcess = true;
    slot.tempEndStage = GameScreen.levelIndex;
    slot.startCount = GameScreen.instance.bonusTotal;
    slot.timeCount = GameScreen.instance.scoreTracker.getElapsedMillis();
    slot.savedLayout = Integer.MIN_VALUE;
    // elapsed milliseconds rounded up to whole seconds
    int k = (int) (slot.timeCount / 1000L + 1L);
    // For example 1500 ms gives 1 + 1 = 2, while 2000 ms gives 3 and the exact-second case takes
    // it back to 2.
    if (slot.timeCount % 1000L == 0L) {
      --k;
    }
    // The first snapshot, with timeCountTemp still -1, starts from timeLimit; later ones subtract
    // from the last remainder. With timeLimit 300, 1500 ms gives 298, and a later 2000 ms gives
    // 296.
    if (slot.timeCountTemp < 0) {
      slot.timeCountTemp = GameScreen.instance.timeLimit - k;
    } else {
      slot.timeCountTemp -= k;
    }
  }

  /**
   * Returns -1 for a mode outside 0..2 or a mode 2 sub-mode outside 0..4; callers index slots with
   * the result unchecked.
   */
  private static final int getIndex(int i, int j) {

    int k = -1;
    switch (i) {
    case 0:
      k = POINT_LEVEL;
      break;
    case 1:
      k = POINT_TIME;
      break;
    case 2:
      if (j == 2) {
        k = INDEX_ENDTIME;
      } else if (j == 3) {
        k = INDEX_ENDTIME_ENDLESS;
      } else if (j == 4) {
        k = INDEX_ENDSTAGE;
      } else if (j == 0) {
        k = INDEX_TIME;
      } else if (j == 1) {
        k = INDEX_LEVEL;
      }   break;
    default:
      break;
    }
    return k;
  }

  /**
   * Writes the full state in a fixed order that load must read back identically. Booleans take
   * one byte each and ints take four bytes, big-endian. After the flag arrays come 15 ints (60
   * bytes), then 28 bytes for each of the five slots from INDEX_TIME, then seven tempCount ints
   * and the huInitialized int.
   */
  public static final void save() {
    try {
      ByteArrayOutputStream stream;
      (stream = new ByteArrayOutputStream()).write(toBytes(unlockedLayouts));
      stream.write(toBytes(soundMute));
      stream.write(toBytes(isDataInitialized));
      stream.write(toBytes(lockedThemes));
      stream.write(intToBytes(slotsToUse));
      stream.write(intToBytes(selectedTheme));
      stream.write(intToBytes(previousStage));
      stream.write(intToBytes(lastScore));
      Cleanup pointSlot;
      stream.write(intToBytes((pointSlot = slots[POINT_LEVEL]).minTime));
      stream.write(intToBytes(pointSlot.maxPoint));
      Cleanup timeSlot;
      stream.write(intToBytes((timeSlot = slots[POINT_TIME]).minTime));
      stream.write(intToBytes(timeSlot.maxPoint));
      stream.write(intToBytes(timeSlot.maxStage));
      stream.write(intToBytes(slots[INDEX_TIME].minTime));
      Cleanup levelSlot;
      stream.write(intToBytes((levelSlot = slots[INDEX_LEVEL]).maxPoint));
      stream.write(intToBytes(levelSlot.maxStage));
      stream.write(intToBytes(slots[INDEX_ENDTIME].maxStage));
      stream.write(intToBytes(slots[INDEX_ENDTIME_ENDLESS].maxStage));
      stream.write(intToBytes(slots[INDEX_ENDSTAGE].maxStage));
      // Each slot writes isProcess, tempEndStage, startCount, an 8-byte timeCount, timeCountTemp
      // and savedLayout, 28 bytes in all.
      for (int j = INDEX_TIME; j < INDEX_MAX; j++) {
        Cleanup slot = slots[j];
        stream.write(intToBytes(slot.isProcess ? 1 : 0));
        stream.write(intToBytes(slot.tempEndStage));
        stream.write(intToBytes(slot.startCount));
        long l = slot.timeCount;
        byte[] bytes;
        (bytes = new byte[8])[7] = (byte) (255L & l);
        bytes[6] = (byte) ((65280L & l) >> 8);
        bytes[5] = (byte) ((16711680L & l) >> 16);
        bytes[4] = (byte) ((0xff000000L & l) >> 24);
        bytes[3] = (byte) ((0xff00000000L & l) >> 32);
        bytes[2] = (byte) ((0xff0000000000L & l) >> 40);
        bytes[1] = (byte) ((0xff000000000000L & l) >> 48);
        bytes[0] = (byte) ((0xff00000000000000L & l) >> 56);
        stream.write(bytes);
        stream.write(intToBytes(slot.timeCountTemp));
        stream.write(intToBytes(slot.savedLayout));
      }

      // tempCount is written for all seven slots, including the two outside the loop above.
      for (int k = POINT_LEVEL; k < INDEX_MAX; k++) {
        Cleanup slot = slots[k];
        System.out.println(new StringBuffer().append(k).append(":").append(slot.tempCount).toString());
        stream.write(intToBytes(slot.tempCount));
      }

      stream.write(intToBytes((huInitialized) ? 1 : 0));
      // The record name must match the one load reads.
      GameCanvas.saveRecord("mahjong_s700", stream.toByteArray());
      stream.toByteArray();

      stream.close();
    } catch (IOException ioexception) {
      new StringBuffer().append("WriteRMSex: ").append(ioexception.getMessage()).toString();
      ioexception.printStackTrace();
    }
  }

  /**
   * Returns false when no record exists. unlockedLayouts must already be sized by
   * markClassicLayouts, because its length decides how many bytes the first array takes. A record
   * saved with a different number of layout rows is misread.
   */
  public static final boolean load() {
    initSlots();
    byte[] data;
    if ((data = GameCanvas.loadRecord("mahjong_s700")) == null) {
      return false;
    }

    int i = 0;
    // Offsets advance exactly as save wrote them; a shorter record throws.
    unlockedLayouts = toBooleans(copyBytes(data, i, unlockedLayouts.length));
    i += unlockedLayouts.length;
    soundMute = toBooleans(copyBytes(data, i, soundMute.length));
    i += soundMute.length;
    isDataInitialized = toBooleans(copyBytes(data, i, isDataInitialized.length));
    i += isDataInitialized.length;
    lockedThemes = toBooleans(copyBytes(data, i, lockedThemes.length));
    i += lockedThemes.length;
    slotsToUse = bytesToInt(data, i);
    i += 4;
    selectedTheme = bytesToInt(data, i);
    i += 4;
    previousStage = bytesToInt(data, i);
    i += 4;
    lastScore = bytesToInt(data, i);
    i += 4;
    Cleanup pointSlot;
    (pointSlot = slots[POINT_LEVEL]).minTime = bytesToInt(data, i);
    i += 4;
    pointSlot.maxPoint = bytesToInt(data, i);
    i += 4;
    Cleanup timeSlot;
    (timeSlot = slots[POINT_TIME]).minTime = bytesToInt(data, i);
    i += 4;
    timeSlot.maxPoint = bytesToInt(data, i);
    i += 4;
    timeSlot.maxStage = bytesToInt(data, i);
    i += 4;
    slots[INDEX_TIME].minTime = bytesToInt(data, i);
    i += 4;
    Cleanup levelSlot;
    (levelSlot = slots[INDEX_LEVEL]).maxPoint = bytesToInt(data, i);
    i += 4;
    levelSlot.maxStage = bytesToInt(data, i);
    i += 4;
    slots[INDEX_ENDTIME].maxStage = bytesToInt(data, i);
    i += 4;
    slots[INDEX_ENDTIME_ENDLESS].maxStage = bytesToInt(data, i);
    i += 4;
    slots[INDEX_ENDSTAGE].maxStage = bytesToInt(data, i);
    i += 4;
    for (int j = INDEX_TIME; j < INDEX_MAX; j++) {
      Cleanup slot;
      (slot = slots[j]).isProcess = bytesToInt(data, i) == 1;
      i += 4;
      slot.tempEndStage = bytesToInt(data, i);
      i += 4;
      slot.startCount = bytesToInt(data, i);
      i += 4;
      // Rebuilds the long big-endian; masking each byte with 255L stops sign extension from
      // filling the upper bits.
      slot.timeCount = (255L & data[i]) << 56 | (255L & data[i + 1]) << 48 | (255L & data[i + 2]) << 40 | (255L & data[i + 3]) << 32 | (255L & data[i + 4]) << 24 | (255L & data[i + 5]) << 16 | (255L & data[i + 6]) << 8 | 255L & data[i + 7];
      i += 8;
      slot.timeCountTemp = bytesToInt(data, i);
      i += 4;
      slot.savedLayout = bytesToInt(data, i);
      i += 4;
    }

    for (int k = POINT_LEVEL; k < INDEX_MAX; k++) {
      Cleanup slot;
      (slot = slots[k]).tempCount = bytesToInt(data, i);
      System.out.println(new StringBuffer().append(k).append(":").append(slot.tempCount).toString());
      i += 4;
    }

    // A record missing this final int throws instead of returning false.
    huInitialized = bytesToInt(data, i) == 1;
    return true;
  }

  /**
   * Reverses toBytes: 1 gives true and -1 gives false; a 0 byte stays false.
   */
  private static boolean[] toBooleans(byte[] bytes) {
    boolean[] values = new boolean[bytes.length];
    for (int j = 0; j < bytes.length; j++) {
      if (bytes[j] < 0) {
        values[j] = false;
      } else if (bytes[j] > 0) {
        values[j] = true;
      }
    }

    return values;
  }

  /**
   * Writes 1 or -1, never 0, for each value.
   */
  private static byte[] toBytes(boolean[] values) {
    byte[] bytes = new byte[values.length];
    for (int j = 0; j < values.length; j++) {
      if (values[j]) {
        bytes[j] = 1;
      } else {
        bytes[j] = -1;
      }

    }

    return bytes;
  }

  private static byte[] intToBytes(int i) {
    byte[] bytes;
    (bytes = new byte[4])[0] = (byte) ((-16777216 & i) >> 24);
    bytes[1] = (byte) ((16711680 & i) >> 16);
    bytes[2] = (byte) ((65280 & i) >> 8);
    bytes[3] = (byte) (255 & i);
    return bytes;
  }

  private static int bytesToInt(byte[] bytes, int i) {
    // Each byte is masked with 255 before shifting so negative bytes do not spread sign bits; {0,
    // 0, 1, 2} gives back 258.
    return (255 & bytes[i]) << 24 | (255 & bytes[i + 1]) << 16 | (255 & bytes[i + 2]) << 8 | 255 & bytes[i + 3];
  }

  /**
   * Copies j bytes starting at offset i; data shorter than i + j throws.
   */
  private static byte[] copyBytes(byte[] bytes, int i, int j) {
    int k = 0;
    byte[] copy = new byte[j];
    for (int l = i; l < i + j; l++) {
      copy[k++] = bytes[l];
    }

    return copy;
  }
}
