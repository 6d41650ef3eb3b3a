package unnamed;

/**
 * The text table of the current language, loaded once at the first loading step; the ten tile-set
 * names are its entries 14 to 23.
 */
public final class Strings {
    public static String[] text;
    public static String[] themeNames;
    public static String statusLabel;

    public static void load() {
        TextLoader loader = new TextLoader();
        loader.startLoading();
        text = loader.strings;
        themeNames = new String[LevelTable.themeCount];
        // Copies themeCount names from index 14, so the table must hold at least 14 + themeCount
        // entries, and an entry 43.
        System.arraycopy(text, 14, themeNames, 0, LevelTable.themeCount);
        statusLabel = text[43];
    }
}
