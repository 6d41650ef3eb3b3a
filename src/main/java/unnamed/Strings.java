package unnamed;

/**
 * The text table of the current language, loaded once at the first loading step. The tables are one
 * array under the names its readers use; the ten tile-set names are its entries 14 to 23.
 */
public final class Strings {
    public static String[] text;
    public static String[] labels;
    public static String[] values;
    public static String[] parts;
    public static String[] levelNames;
    public static String[] themeNames;
    public static String statusLabel;

    public static void load() {
        TextLoader loader = new TextLoader();
        loader.startLoading();
        text = labels = values = parts = loader.strings;
        levelNames = themeNames = new String[LevelTable.speedCount];
        System.arraycopy(text, 14, levelNames, 0, LevelTable.speedCount);
        statusLabel = text[43];
    }
}
