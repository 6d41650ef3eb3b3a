package unnamed;

/**
 * Ten speeds from 5 to 14, rising by one. Valid indexes run from 0 to speedCount - 1.
 */
public final class LevelTable {

	public static final short[] speeds;

	public static final int speedCount;

	static {
		speeds = new short[] { 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

		speedCount = speeds.length;

	}

}
