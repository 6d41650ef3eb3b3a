package unnamed;

/**
 * The Cell ids of the ten themes' backdrops, 5 to 14. Valid indexes run from 0 to themeCount - 1.
 */
public final class LevelTable {

	public static final short[] themeSprites;

	public static final int themeCount;

	static {
		themeSprites = new short[] { 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

		themeCount = themeSprites.length;

	}

}
