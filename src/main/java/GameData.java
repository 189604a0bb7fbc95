/**
 * Holds the game's tables as static fields that other classes read directly; IntroScene, for
 * example, reads textBoxLayout. The tables from spriteSizes to points, scorePosition aside, have
 * eleven entries each, with entry 0 empty or zero. Fields without final can be reassigned, and the
 * elements of final arrays can still be changed.
 */
public class GameData {

    /**
     * The layerCounts entries equal the row lengths of layerPositions and layerShifts: 4, 5, 4, 6
     * and 3.
     */
    static final int[] backLayerCounts = {3, 4, 4, 5, 2};
    /**
     * This is not final, so the reference itself can be replaced at run time; the last height,
     * 263, is the only one that is not 250.
     */
    static int[] levelHeights = {250, 250, 250, 250, 263};
    static final int[] layerCounts = {4, 5, 4, 6, 3};
    static final int[] scrollLayers = {0, 1, -1, 1, -1};
    static final int[][][] layerPositions = {
        { {12,60}, {0,123}, {0,118}, {0,174} },
        { {150,70}, {-1,70}, {0,154}, {106,165}, {0,195} },
        { {15,172}, {0,150}, {0,190}, {10,10} },
        { {70,180}, {0,90}, {0,155}, {0,200}, {30,225}, {5,235} },
        { {1,0}, {0,173}, {0,55} }
    };
    static final int[][] layerShifts = {
        {40, 30, 20, 10 },
        {40, 35, 25, 20, 10 },
        {40, 30, 20, 10 },
        {40, 35, 25, 20, 15, 10 },
        {0, 10, 55} };

    /**
     * Each of the five rows holds three to five inner arrays, and each inner array holds two or
     * three values between 2 and 5.
     */
    static final byte waves[][][] = {
        {{2,2},{3,3},{3,4}},
        {{3,2},{2,3},{3,2,4}},
        {{2,3,3},{3,3},{5,2,4}},
        {{5,3},{3,2},{3,2},{3,5}},
        {{3,2},{3,2},{2,5},{3,5},{4,3,3}},
    };

    /**
     * Row 0 is empty, so indexing any column of it throws ArrayIndexOutOfBoundsException; rows 7
     * to 10 end in 0.
     */
    static final int spriteSizes[][] = {
        {},
        {24, 31, 18},
        {24, 33, 18},
        {20, 29, 18},
        {30, 32, 19},
        {25, 33, 22},
        {10, 18, 13},
        {9, 9, 0},
        {10, 13, 0},
        {0, 0, 0},
        {10, 10, 0}
    };

    static final int spawnOffsets[][] = {
        {},
        {7, 3},
        {7, 3},
        {5, 3},
        {10, 3},
        {12, 3},
        {0, 3},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0}
    };

    /**
     * Each non-empty row has 13 values that never increase from left to right; rows 0 and 7 to 10
     * are empty.
     */
    static final int[][] stepDelays = {
        {},
        {200, 150, 100, 100, 100, 50, 50, 50, 50, 25, 25, 25, 25},
        {300, 200, 150, 100, 100, 100, 100, 100, 75, 75, 75, 75, 75},
        {200, 150, 100, 50, 50, 50, 50, 50, 25, 25, 25, 25, 25},
        {500, 400, 300, 200, 200, 200, 200, 200, 100, 100, 100, 100, 100},
        {500, 400, 300, 200, 200, 200, 200, 200, 100, 100, 100, 100, 100},
        {200, 150, 100, 50, 50, 50, 50, 50, 25, 25, 25, 25, 25},
        {},
        {},
        {},
        {}
    };

    /**
     * Rows 1 to 6 are identical, every innermost array is a pair of ints, and row 7 ends with
     * {-1,0}.
     */
    static final int animations[][][][] = {
        {{}},
        {{{1,0}}, {{3,300},{4,300},{5,0}}, {{2,0}}, {{0,0}}},
        {{{1,0}}, {{3,300},{4,300},{5,0}}, {{2,0}}, {{0,0}}},
        {{{1,0}}, {{3,300},{4,300},{5,0}}, {{2,0}}, {{0,0}}},
        {{{1,0}}, {{3,300},{4,300},{5,0}}, {{2,0}}, {{0,0}}},
        {{{1,0}}, {{3,300},{4,300},{5,0}}, {{2,0}}, {{0,0}}},
        {{{1,0}}, {{3,300},{4,300},{5,0}}, {{2,0}}, {{0,0}}},
        {{{0,200},{1,200},{2,200},{3,200},{4,200},{-1,0}}},
        {{{0,1000},{1,200},{2,200},{3,0}}},
        {{}},
        {{{0,0}}}
    };

    static final int restTimes[] = {0, 0, 5000, 3000, 0, 0, 4000, 0, 0, 0, 0};
    static final int attackHits[] = {0, 0, 2, 1, 0, 0, 1, 0, 0, 0, 0};

    static final int[] startHealth = {0, 12, 8, 6, 15, 6, 1, 0, 0, 0, 0};
    static final int[] behaviorDelays = {0, 0, 1000, 800, 1500, 700, 700, 0, 0, 0, 0};
    static int[] scorePosition = {130, 5};
    static final int[] pulseCounts = {0, 2, 2, 1, 3, 5, 0, 0, 0, 0, 0};
    static final int[] points = {0, 0, 50, 30, 100, 150, 10, 0, 0, 0, 0};
    /**
     * Each pair's first value is the sum of the previous pair, e.g. 7+5=12 and 12+7=19, so the
     * pairs chain from 0 to 68 without gaps or overlaps.
     */
    static final int[][] scoreDigits = {{0,7},{7,5},{12,7},{19,7},{26,7},{33,7},{40,7},{47,7},{54,7},{61,7}};
    /**
     * Six values spaced 100 apart, from 130 to 630.
     */
    static final long[] bubbleDelays = {130, 230, 330, 430, 530, 630};

    static int selectedIndex = 0;
    static int tileSize = 70;
    static final int[][] levelNumerals = {{1},{1,1},{1,1,1},{1,2},{2},{2,1},{2,1,1},{2,1,1,1}};

    static final int enemyIconSize[] = {13,14};
    static final int[] digitWidths = {5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    /**
     * Through entry 9, each value is the previous one plus that entry's digitWidths value minus
     * one, e.g. 0+5-1=4 and 4+3-1=6; entry 10 is 34+5=39 instead.
     */
    static final int[] digitOffsets = {0, 4, 6, 10, 14, 18, 22, 26, 30, 34, 39};

    static int[] countStripLayout = {5, 190, 30};
    static final int[] titleOffset = {35, 7};
    /**
     * These chain like scoreDigits: 0+38=38 and 38+3=41, ending at 55.
     */
    static final int[][] titlePieces = {{0,38},{38,3},{41,14}};
    static final int[] textBoxInset = {54, 10};
    static final int[] repeats = {1, 1};
    static final int[] titleGaps = {2, 4};
    static int[] titleBarLayout = {51, -32, 3};
    static int[] panelTextBounds = {44, 89, 136, 181};
    // Bottom of the high score list, set by HighScores.layoutPanels
    static int listBottom = 0;
    // Least gap between the player and the top or bottom screen edge, set by GameCanvas.layoutScreen
    static int viewMargin = 0;
    /**
     * IntroScene passes entry 3 (140) as a wrap width and entry 2 as the y argument to
     * drawTextBox.
     */
    static int[] textBoxLayout = {2, 208, 160, 140, 0};
    /**
     * Only the last entry is 0.
     */
    static final int[] levelColors = {0xdaf9ff, 0xb7f1ff, 0xcaf7ff, 0xcdf1f5, 0};
}
