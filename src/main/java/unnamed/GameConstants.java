/*
 * Holds fixed lookup tables as interface fields, which Java makes implicitly public, static and
 * final, so every class that implements or names the interface reads the same arrays. Two fields
 * are filled by calling static helper methods instead of literals; those initializers run once, in
 * declaration order, when the interface is first initialized.
 */
package unnamed;

/**
 * Numeric constant tables shared across the game.
 */
public interface GameConstants
{
 
    /**
     * Four entries: -1 first, then 3, 4 and 5. The final modifier fixes only the array reference,
     * so elements can still be reassigned at run time.
     */
    static final int[] codes = new int[] {
        -1, 3, 4, 5  
    };

    /**
     * Filled by initIds, which builds a new six-element array on each call; here it is called
     * once, so rankInfo holds 101, 109, 110, 111, 112 and 113.
     */
    static final int[] rankInfo = initIds();

    /**
     * sprites, defaults, delays, limits and timeouts each hold six entries.
     */
    static final short[] sprites = new short[] {
        -1, -1, 3, -1, -1, -1 
    };

    static final short[] defaults = new short[] {
        600, -1, -1, -1, -1, 1 
    };

    static final short[] delays = new short[] {
        300, 5000, -1, -1, -1, -1 
    };

    static final short[] limits = new short[] {
        180, -1, -1, 3, 1, -1 
    };

    static final short[] timeouts = new short[] {
        600, -1, -1, -1, -1, -1 
    };

    /**
     * Set from initFlags during interface initialization, so it reads true once any field here has
     * been accessed.
     */
    static final boolean flagsReady = initFlags();

    /** Builds the ID table; the other local tables are unused. */
    static int[] initIds()
    {
        int[] pair = new int[] {
            7, 6
        };
        int[] order = new int[] {
            1, 0, 8, 2, 3
        };
        int[] longOrder = new int[] {
            5, 6, 1, 0, 8, 2, 3, 9
        };
        int[][] groups = new int[][] {
            new int[] {
                0, 3, 5, 6
            }, new int[] {
                4, 5, 6
            }, new int[] {
                7, 4
            }, new int[] {
                7, 5, 6, 4
            }, new int[] {
                7, 5, 6, 4
            }
        };
        int[] steps = new int[] {
            5, 10, 15, 20, 25, 30, 35, 40, 45
        };
        int[][] codeGroups = new int[][] {
            {
                3, 100
            }, {
                8, 102
            }, {
                12, 108
            }, {
                17, 103, 104, 105, 106, 107
            }
        };
        
        // Only this array leaves the method, so editing these values is what changes rankInfo.
        int[] result = new int[] {
            101, 109, 110, 111, 112, 113
        };
        return result;
    }

    /** Always returns true; the local tables are unused. */
    static boolean initFlags()
    {
        int[][] firstPairs = new int[][] {
            {
                1049856, 8987393
            }, {
                1049856, 8397569
            }, {
                1049856, 90021
            }, {
                1049856, 8726784
            }, {
                1579796, 10071166
            }, {
                1579796, 90025
            }, {
                1579796, 12881765
            }, {
                1579796, 12139173
            }, {
                1579796, 10568962
            }, {
                1579796, 43400
            }
        };
        int[][] secondPairs = new int[][] {
            {
                6295306, 11023385
            }, {
                9515287, 14579504
            }, {
                25223, 45309
            }, {
                4718638, 10027093
            }, {
                478232, 6523915
            }, {
                469857, 4766650
            }, {
                7815953, 13602340
            }, {
                4719891, 12788037
            }, {
                9324800, 13678876
            }, {
                12847, 4766859
            }
        };
        int[] values = new int[] {
            1969155, 328448, 202025, 1180932, 593929, 202025, 985860, 984585, 1051648, 593929
        };
        return true;
    }
}
