/*
 * Plays a timed intro from static state. load reads and wraps the "t1" and "t2" text, loads images
 * t0 to t8 and adjusts imageTimeline to the screen. render then draws each frame against the
 * milliseconds since startTime: images glide between their start and end coordinates inside a
 * clip, text boxes appear per boxTimeline, and from scrollStart to fadeEnd a white screen scrolls
 * text upward. checkFinished clears ready and releases the resources once elapsed passes the last
 * image row's end time.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScene {

    /**
     * This is true only between a successful load and checkFinished; render and checkFinished
     * return at once while it is false.
     */
    public static boolean ready = false;
    /**
     * Once this is set, load never retries, because load only runs while both ready and loadFailed
     * are false.
     */
    static boolean loadFailed = false;
    static int lineCount = -1;
    static int scrollStart = 11000;
    static int endTime = 20000;
    /**
     * This is computed once from endTime's initial value, 20000 - 2000 = 18000, so reassigning
     * endTime later does not move it.
     */
    static int fadeEnd = endTime - 2000;
    static int lineSpacing = 0;
    /**
     * load sets this to (lineCount - 1) * lineSpacing; the scroll moves the text by this plus the
     * screen height.
     */
    static int scrollRange = -1;
    static int boxCount = -1;
    static int imageCount = -1;
    static String[][] boxLines;
    static String[] lines;
    static int textY = 0;
    static long startTime = 0;
    static long elapsed = 0;
    static boolean textDrawn = false;
    static Image[] images = null;

    /**
     * Each row is {start ms, end ms, box style}. Row i draws boxLines[i], so "t1" needs a line
     * for every row whose window is reached.
     */
    static final int[][] boxTimeline = {
        {5000, 7000, 2},
        {7000, 9000, 1},
        {9000, 11000, 2},
        {20000, 22000, 0},
        {22000, 24000, 0},
        {24000, 26000, 0},
        {24000, 26000, 1},
        {26000, 28000, 2},
        {28000, 30000, 1},
        {30000, 32000, 2},
        {32000, 34000, 1},
        {34000, 36000, 2}};

    // { image index, start, end, start coords, end coords, clip coords }
    static int imageTimeline[][] = {
        {0, 0, 4000, -90, 0, 0, 0, 0, 0, 176, 208},
        {1, 0, 4000,  62, -16, 10, -16, 0, 0, 176, 208},
        {2, 0, 2500, 100, -10, 176, -10, 0, 0, 176, 208},
        {3, 0, 4000,   0, 80, -90, 80, 0, 0, 176, 208},
        {4, 0, 4000, -10, 78, 65, 78, 0, 0, 176, 208},
        {0, 4000, 5000,   0, 0, 0, 0, 0, 0, 176, 208},
        {1, 4000, 5000,  10, -16, 10, -16, 0, 0, 176, 208},
        {3, 4000, 5000, -90, 80, -90, 80, 0, 0, 176, 208},
        {4, 4000, 5000,  65, 78, 65, 78, 0, 0, 176, 208},
        {0, 5000, 11000, -80, 0, -80, 0, 0, 35, 176, 100},
        {5, 5000, 11000,  18, 35, 18, 35, 0, 0, 176, 208},
        {7, 24000, 36000, -59, 0, -59, 0, 0, 0, 176, 208},
        {6, 24000, 36000, -232, 68, -232, 68, 0, 0, 176, 208},
        {7, 36000, 38000, -59, 0, 0, 0, 0, 0, 176, 208},
        {8, 36000, 38000, 176, 42, 24, 42, 0, 0, 176, 208},
        {6, 36000, 38000, 0, 68, -232, 68, 0, 0, 176, 208},
        {7, 38000, 40000, 0, 0, 0, 0, 0, 0, 176, 208},
        {8, 38000, 40000, 24, 42, 24, 42, 0, 0, 176, 208},
        {6, 38000, 40000, -232, 68, -232, 68, 0, 0, 176, 208}};

    /**
     * Sets ready only when both text arrays and all nine images are non-null; otherwise it
     * releases whatever was loaded and sets loadFailed.
     */
    public final static void load() {

        if (!ready && !loadFailed) {

            int i, j;

            // try to minimize memory requirements
            System.gc();

            // Each line is wrapped to GameData.textBoxLayout[3], which is 140 pixels.
            String[] s = HighScores.readLines("t1");

            boxLines = new String[s.length][];
            for (i = 0; i < s.length; i++) {
                boxLines[i] = HighScores.wrapText(GameData.textBoxLayout[3], s[i]);
            }

            String text = HighScores.joinLines("t2");

            // The scrolled text wraps to the screen width minus 10 pixels, while box text wraps to
            // a fixed 140.
            lines = HighScores.wrapText(GameCanvas.screenWidth - 10, text);

            images = new Image[9];
            for (j = 0; j < 9; j++) {
                images[j] = Main.loadImage("t"+j);
            }

            if (boxLines != null && lines != null && images != null)
                ready = true;
            else
                ready = false;

            // A single missing image cancels ready, so render never sees a partial image set.
            for (j = 0; j < 9; j++) {
                if (ready == true && images[j] == null) {
                    ready = false;
                    break;
                }
            }

            if (ready) {

                // compute dimensions
                imageCount = imageTimeline.length;
                boxCount = boxTimeline.length;
                lineCount = lines.length;
                // One pixel is added between lines: a 10-pixel font gives 11-pixel spacing and,
                // for 20 lines, a scrollRange of 19 * 11 = 209.
                lineSpacing = BitmapFont.getLineHeight() + 1;
                scrollRange = (lineCount - 1) * lineSpacing;

                // center vertically
                int yExtra = 0;
                // Half of any height above 208 goes above the scene, so a 220-pixel screen gives
                // yExtra 6; shorter screens get no shift.
                if (GameCanvas.screenHeight > 208) yExtra = (GameCanvas.screenHeight-208) >> 1;
                for (j = 0; j < imageTimeline.length; j++) {

                    // stretch full-width clips to the screen width
                    if (imageTimeline[j][9] == 176) imageTimeline[j][9] = GameCanvas.screenWidth;

                    // center vertically
                    if (GameCanvas.screenHeight > 208) {
                        // Entries 4, 6 and 8 are the start y, end y and clip y, so the whole row
                        // moves down by yExtra.
                        imageTimeline[j][4] += yExtra;
                        imageTimeline[j][6] += yExtra;
                        imageTimeline[j][8] += yExtra;
                    }
                }
            }
            else {
                releaseAll();
                loadFailed = true;
            }
        }
    }

    /**
     * Leaves ready unchanged, so callers clear it first (checkFinished) or have left it false
     * (failed load).
     */
    static void releaseAll() {

        boxLines = null;
        lines = null;
        images = null;
        System.gc();
    }

    /**
     * Draws images, then boxes, then the scroll screen, so during the scroll the white fill covers
     * everything drawn earlier in that frame.
     */
    public static final void render(Graphics g, GameCanvas gc) {

        if (ready == false) return;

        int i;

        g.setColor(0);
        g.fillRect(0, 0, gc.getWidth(), gc.getHeight());

        textDrawn = false;

        elapsed = System.currentTimeMillis() - startTime;
        for (i = 0; i < imageCount; i++) {
            // A row is active from its start time until its end, or indefinitely when its end is
            // negative.
            if (elapsed >= imageTimeline[i][1])
                if (elapsed < imageTimeline[i][2] || imageTimeline[i][2] < 0) {

                    g.setClip(imageTimeline[i][7], imageTimeline[i][8],
                            imageTimeline[i][9], imageTimeline[i][10]);

                    // This is linear interpolation done in long arithmetic because elapsed is
                    // long: for row 0 at elapsed 2000, x = -90 + 90 * 2000 / 4000 = -45.
                    g.drawImage(images[imageTimeline[i][0]],
                            (int)(imageTimeline[i][3] + (imageTimeline[i][5] -
                                    imageTimeline[i][3]) * (elapsed -
                                    imageTimeline[i][1]) / (imageTimeline[i][2]
                                            - imageTimeline[i][1])),
                            (int)(imageTimeline[i][4] + (imageTimeline[i][6] -
                                    imageTimeline[i][4]) * (elapsed -
                                    imageTimeline[i][1]) / (imageTimeline[i][2]
                                            - imageTimeline[i][1])),
                            Graphics.TOP | Graphics.LEFT);
                }
        }

        for (i = 0; i < boxCount; i++) {

            if (elapsed >= boxTimeline[i][0]) {
                if (elapsed < boxTimeline[i][1]) {

                    // Rows with overlapping windows, such as rows 5 and 6 (both 24000 to 26000),
                    // draw two boxes in the same frame, in row order.
                    GameScreen.drawTextBox(g, (byte)boxTimeline[i][2],
                        boxLines[i], GameData.textBoxLayout[2], false);
                }
            }
        }

        if (elapsed >= (scrollStart) && elapsed < fadeEnd) {

            // The clip is reset here because the last image row drawn may have left a smaller one,
            // which would cut off the fill and the text.
            g.setClip(0, 0, gc.getWidth(), gc.getHeight());
            g.setColor(0xffffff);
            g.fillRect(0, 0, gc.getWidth(), gc.getHeight());

            // scroll from bottom to top
            textY = gc.getHeight() - (int)((gc.getHeight() + scrollRange) *
                    (elapsed - scrollStart) / (fadeEnd - scrollStart));

            // textY starts at the screen height and falls by height plus scrollRange; halfway
            // through on a 208-pixel screen with scrollRange 209, textY = 208 - 417 * 3500 / 7000
            // = 0.
            for (i = 0; i < lineCount - 1; i++)
                if (lines[i] != null)
                    BitmapFont.drawText(g, lines[i], gc.getWidth() >> 1,
                            textY + i * lineSpacing,
                            Graphics.TOP | Graphics.HCENTER);
            // The last line trails by half a screen, so at fadeEnd, where textY is -scrollRange,
            // it lands exactly at height / 2.
            if (lines[lineCount-1] != null)
                BitmapFont.drawText(g, lines[lineCount-1], gc.getWidth() >> 1,
                        textY + scrollRange + (gc.getHeight() >> 1),
                        Graphics.TOP | Graphics.HCENTER);
        }

        // The last line holds at the centre where the scroll left it, over the black fill, because
        // no image or box row is active between 18000 and 20000.
        if (elapsed >= fadeEnd && elapsed < endTime) {

            if (lines[lineCount-1] != null)
                BitmapFont.drawText(g, lines[lineCount-1], gc.getWidth() >> 1,
                        gc.getHeight() >> 1,
                        Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Uses elapsed as last set by render, not the clock, so the intro ends only after a render
     * past the final row's end, 40000 ms here.
     */
    public static void checkFinished() {

        if (ready == false) return;
        if (imageTimeline[imageCount-1][2] < elapsed) {
            ready = false;
            releaseAll();
        }
    }
}
