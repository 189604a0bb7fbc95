/*
 * Runs the playing field and its text overlay from static state that other game classes also read
 * and write. initGame loads the shared images and builds the hero and three drifting lane sprites.
 * loadLevel then swaps in one level's backgrounds, scroll limits and text, and restartGame refills
 * the sprite list. updateLanes and updatePlayer advance lanes and hero from a timestamp, and
 * clampScroll keeps the camera on the hero. drawFrame paints layers, lanes and sprites, then
 * either the score bar or a sliding title and text box, timed through phases 10, 11 and 12 that
 * the begin methods start.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hud {
    /**
     * Base crossing time for a lane; each crossing is scaled to between 71% and 129% of it, so
     * 21300 to 38700 ms.
     */
    static final long cycleMillis = 30000L;
    public static int bgColor = 0;
    static final int LANE_COUNT = 3;
    static final int SLOT_COUNT = 3;
    public static long[] cycleLengths;
    public static boolean[] reversed;
    /**
     * Per-lane frame counter stepped every stepMillis through 0, 1, 2, -1 and back to 0; drawing
     * uses its absolute value, so the frames shown run 0, 1, 2, 1.
     */
    public static byte[] hitCounts;
    static final long stepMillis = 500L;
    static final byte laneOffset = 3;
    public static long[] lastStepTimes;
    public static long[] cycleStarts;
    /**
     * Per lane: [0] current x, [1] current y, [2] starting y, [3] starting y plus a random offset
     * that sets the vertical drift.
     */
    public static int[][] laneRects;
    public static byte messageId;
    static Image laneImage;
    public static Image[] effectImages;
    public static Image exitImage;
    public static Image[] backgroundImages = null;
    static Image muteImage;
    static Image muteFlashImage;
    public static Image pauseImage;
    public static Image playerImage;
    static Image scoreDigits;
    static Image scorePanel;
    public static Image smokeImage;
    public static Image[] heartImages;
    public static Image tabLeftImage;
    public static Image tabRightImage;
    public static Image titleBar;
    public static Image titleFrame;
    public static int visibleLayers;
    public static int trackLength = 0;
    public static int backgroundCount = 0;
    /**
     * Per-layer vertical parallax amounts for the current level; see drawFrame for how they scale
     * the camera offset.
     */
    public static int[] parallaxFactors;
    public static int[][] spritePositions = null;
    public static int wrapWidth = 0;
    public static int flashInterval = 200;
    public static int scrollIndex = 0;
    /**
     * Horizontal shift of the scrolling layer, counted up one pixel per flashInterval and wrapped
     * back to 0 once it passes wrapWidth.
     */
    public static int scrollOffset = 0;
    public static long lastScrollTime = 0L;
    /**
     * Timestamp shared by the lane animation and the background scroll; set by updateLanes and
     * again inside drawFrame.
     */
    public static long nowMillis = 0L;
    public static long frameTime = 0L;
    public static long lastTickTime = 0L;
    public static byte[][] imageData = null;
    /**
     * Frame sizes read by loadFrames; slot 0 is the player and slots 1 to 5 the effects, matching
     * imageData.
     */
    static int[] frameHeights = new int[6];
    /**
     * Index of the message shown within the current text section msgType.
     */
    public static byte textIndex;
    public static byte msgType;
    static int[] frameWidths = new int[6];
    /**
     * Key code last accepted by updatePlayer, used to throttle repeats of the same key.
     */
    public static int lastMode;
    public static SpriteList elementList = null;
    public static int score;
    public static int maxScroll;
    public static int cameraY = 0;
    /**
     * Start of the current one-second slide; 0 stops the phase timer in drawFrame.
     */
    public static long phaseStart = 0L;
    public static Invader hero = null;
    public static boolean[][] centerFlags;
    /**
     * First wrapped line shown in the text box; moves in steps of 3 because the box holds three
     * lines.
     */
    public static byte textOffset;
    public static byte[][] messageIds;
    public static boolean hasMoreLines;
    /**
     * Wrapped text per section (0 to 3) and message, with messageIds and centerFlags giving each
     * message's speaker code and alignment at the same indexes.
     */
    public static String[][][] texts;
    public static boolean advanceRequested;

 /**
  * Moves each of the three lanes along a straight path across the screen, rerolling its timing,
  * height, drift and direction whenever its crossing time has passed.
  */
 public static void updateLanes(long now) {
        nowMillis = now;
        for (int lane = 0; lane < 3; lane = (lane + 1)) {
            // start a new crossing once the current one has run its course
            if ((cycleStarts[lane] + cycleLengths[lane]) < now) {
                cycleStarts[lane] = (lastStepTimes[lane] = now);
                // Example: a random remainder of -10 gives 30000 * 90 / 100 = 27000 ms for this
                // crossing.
                cycleLengths[lane] = cycleMillis * Math.abs(
                    100 + (elementList.random.nextInt() % 30)) / 100L;
                hitCounts[lane] = 0;
                // The start height lands between 90 and trackLength - 31; with trackLength 400 the
                // remainder is taken modulo 280.
                laneRects[lane][2] = (Math.abs(
                        elementList.random.nextInt() % (trackLength - 120)) + 90);
                laneRects[lane][3] = (laneRects[lane][2]
                    + (elementList.random.nextInt() % 30));
                // The remainder of a signed int modulo 2 can be -1, 0 or 1, so only a zero
                // remainder reverses the lane.
                reversed[lane] = ((elementList.random.nextInt() % 2) == 0);
            }
            if ((lastStepTimes[lane] + stepMillis) < now) {
                lastStepTimes[lane] = now;
                hitCounts[lane] = (byte) (hitCounts[lane] + 1);
                // Reaching 3 wraps to -1 rather than 0, so the absolute value used for drawing
                // steps back through frame 1 before frame 0.
                if (hitCounts[lane] >= 3) {
                    hitCounts[lane] = -1;
                }
            }
            // x covers screenWidth + 6 pixels over the cycle so the 3-pixel sprite starts and ends
            // just off screen; with screenWidth 176 it runs from -3 to 179, or from 179 down to -3
            // when reversed.
            laneRects[lane][0] = ((int) (((6 + GameCanvas.screenWidth) * (now - cycleStarts[lane]))/cycleLengths[lane]));
            if (reversed[lane]) {
                laneRects[lane][0] = (3 + GameCanvas.screenWidth - laneRects[lane][0]);
            } else {
                laneRects[lane][0] -= 3;
            }
            // y starts at laneRects[2] and moves by laneRects[2] - laneRects[3] over the full
            // cycle, so it drifts opposite to the stored offset.
            laneRects[lane][1] = ((int) (laneRects[lane][2]
                + ((laneRects[lane][2] - laneRects[lane][3])
                * (now - cycleStarts[lane]))/cycleLengths[lane]));
        }
    }

 /**
  * Loads every image that does not depend on the level, creates the sprite list and hero, and
  * seeds the lanes; loadLevel and restartGame rely on the images and frame data set here.
  */
 public static void initGame() {
        long now = System.currentTimeMillis();
        // Three portrait slots: the first two are filled here, and slot 2 is replaced per level by
        // loadLevel.
        heartImages = new Image[4 - 1];
        heartImages[0] = Main.loadImage("hb");
        heartImages[1] = Main.loadImage("hg");
        elementList = new SpriteList();
        imageData = new byte[6][];
        playerImage = Main.loadImage("pl");
        loadFrames(0, "pl");
        hero = new Invader(elementList, (byte) 1, 20, 70, now, playerImage, frameWidths[0], frameHeights[0], imageData[0]);
        elementList.addElement(hero);
        byte effect = 0;
        effectImages = new Image[5];
        // Effect n is loaded into frame slot n, after the player's slot 0.
        while (effect < 5) {
            effectImages[effect] = Main.loadImage("e" + (effect + 1));
            loadFrames(effect + 1, "e" + (effect + 1));
            effect = (byte) (effect + 1);
        }
        smokeImage = Main.loadImage("sm");
        pauseImage = Main.loadImage("pp");
        exitImage = Main.loadImage("ex");
        muteImage = Main.loadImage("ms");
        muteFlashImage = Main.loadImage("msf");
        laneImage = Main.loadImage("bs");
        laneRects = new int[3][4];
        hitCounts = new byte[3];
        lastStepTimes = new long[3];
        cycleLengths = new long[3];
        cycleStarts = new long[3];
        reversed = new boolean[3];
        byte lane = 0;
        while (lane < 3) {
            // Uses whatever trackLength holds at this point, since loadLevel sets it only later.
            laneRects[lane][2] = (Math.abs(
                    (elementList.random.nextInt()) % (trackLength - 120)) + 90);
            laneRects[lane][3] = (laneRects[lane][2]
                + ((elementList.random.nextInt()) % 30));
            hitCounts[lane] = 0;
            // Example: for lane 2, stepping is set 333 ms back and the crossing two thirds of its
            // length back, so the lanes start out of phase.
            lastStepTimes[lane] = now - ((stepMillis * lane)/3);
            cycleLengths[lane] = cycleMillis * Math.abs(
                100 + ((elementList.random.nextInt()) % 30)) / 100L;
            // stagger the lanes so they do not all start together
            cycleStarts[lane] = now - ((cycleLengths[lane] * lane)/3);
            reversed[lane] = (((elementList.random.nextInt()) % 2) == 0);
            lane = (byte) (lane + 1);
        }
        titleBar = Main.loadImage("ttb");
        tabLeftImage = Main.loadImage("tmb_l");
        tabRightImage = Main.loadImage("tmb_r");
        titleFrame = Main.loadImage("ttf");
        scorePanel = Main.loadImage("ps");
        scoreDigits = Main.loadImage("pd");
    }

 /**
  * Turns the current key into hero moves: soft quit codes leave the game, repeats of the same key
  * are throttled, the decoded action is tried first, and the digit keys 1, 3, 7 and 9 each combine
  * two moves.
  */
 public static void updatePlayer(long now) {
        // A key that is no longer held is dropped here, so a press only acts while it stays down.
        if ((KeyState.lastKey != 0) && !KeyState.keyHeld) {
            KeyState.lastKey = 0;
        }
        if (KeyState.lastKey == 0) {
            return;
        }
        // These two codes stop the hold and hand control back through quitToMenu before any
        // movement is made.
        if ((KeyState.lastKey == -6) || (KeyState.lastKey == -7)) {
            KeyState.keyHeld = false;
            Main.controller.quitToMenu();
            return;
        }
        // repeat a held key at most every 20 ms
        if (lastTickTime == 0L) {
            lastTickTime = now;
        }
        else if ((lastMode == KeyState.lastKey) && ((lastTickTime + 20L) > now)) {
            return;
        }
        else {
            // The tick advances by a fixed 20 ms instead of jumping to now, so after a long gap
            // several calls in a row pass until it catches up.
            lastTickTime += 20L;
        }
        lastMode = KeyState.lastKey;
        // Forward and backward moves can scroll the view, so they are followed by clampScroll; the
        // return skips the digit-key switch.
        switch (KeyState.action) {
        case 1: {
            hero.startMoveBackward(now, false);
            clampScroll();
            return;
        }
        case 6: {
            hero.startMoveForward(now, false);
            clampScroll();
            return;
        }
        case 2: {
            hero.startRetreat(now, false);
            return;
        }
        case 5: {
            hero.startAdvance(now, false);
            return;
        }
        }
        // Reached only when the action is none of 1, 6, 2 or 5; the codes are the characters '1',
        // '3', '7' and '9'.
        switch (KeyState.lastKey) {
        case 49: {
            hero.startMoveBackward(now, false);
            hero.startRetreat(now, false);
            clampScroll();
            break;
        }
        case 51: {
            hero.startMoveBackward(now, false);
            hero.startAdvance(now, false);
            clampScroll();
            break;
        }
        case 55: {
            hero.startMoveForward(now, false);
            hero.startRetreat(now, false);
            clampScroll();
            break;
        }
        case 57: {
            hero.startMoveForward(now, false);
            hero.startAdvance(now, false);
            clampScroll();
            break;
        }
        }
    }

 /**
  * Moves cameraY so the hero stays at least cameraMargin pixels from the top and bottom edges,
  * keeping it within 0 to maxScroll - 1.
  */
 public static void clampScroll() {
        // Example: with margin 40, posY 120 and cameraY 100, the gap is 20, so cameraY becomes 80.
        if ((hero.posY - cameraY) < GameConfig.cameraMargin) {
            cameraY = hero.posY - GameConfig.cameraMargin;
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
        // Example: screenHeight 208, margin 40, posY 300, height 20 and cameraY 100 leave a gap of
        // -12, so cameraY becomes 320 - 208 + 40 = 152. This check runs second, so it wins when
        // both edges are too close.
        if ((((GameCanvas.screenHeight - hero.posY) - hero.height) + cameraY) < GameConfig.cameraMargin) {
            cameraY = ((hero.posY + hero.height) - GameCanvas.screenHeight) + GameConfig.cameraMargin;
            if (cameraY >= maxScroll) {
                cameraY = maxScroll - 1;
            }
        }
    }

 /**
  * Draws the text box at height top: two frame halves, an optional speaker portrait, and up to
  * three wrapped lines starting at textOffset; it also records whether more lines follow.
  */
 public static void drawDialog(Graphics graphics, byte speaker, String[] lines, int top, boolean centered) {
        int firstLine = 0;
        // The left half is clipped at dialogLayout[4], where the right half begins, so the two do
        // not overlap.
        graphics.setClip(0, 0, GameConfig.dialogLayout[4], GameCanvas.screenHeight);
        graphics.drawImage(tabLeftImage, GameConfig.dialogLayout[0], top, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(tabRightImage, GameConfig.dialogLayout[4], top, Graphics.TOP | Graphics.LEFT);
        // Only speaker codes 1 to 3 have a portrait, taken from heartImages[speaker - 1] and
        // bottom-anchored so it rises above the box.
        if ((speaker >= 1) && (speaker <= 3)) {
            int portraitOffset = ((speaker == 3) && (GameController.retryCount == 1)) ? 20 : 10;
            graphics.drawImage(heartImages[speaker - 1], GameConfig.dialogLayout[0], top + portraitOffset, Graphics.BOTTOM | Graphics.LEFT);
        }
        int textX = GameConfig.dialogLayout[0] + 30;
        int textY = top + GameConfig.lineOffsets[1];
        int anchor = Graphics.LEFT | Graphics.TOP;
        if (centered) {
            anchor = Graphics.HCENTER | Graphics.TOP;
            textX = GameCanvas.screenWidth >> 1;
        }
        // at most three lines are shown, starting at the current scroll offset
        int line;
        for (line = textOffset; (line < lines.length) && (line < (3 + textOffset)); line = (line + 1)) {
            TextRenderer.drawText(graphics, lines[line], textX, textY + ((TextRenderer.lineHeight() + 1) * (line - textOffset)), anchor);
        }
        hasMoreLines = line < lines.length;
    }

 /**
  * Loads the level chosen by GameController.retryCount, where 1 is the first level and the tables
  * are indexed from 0, then loads that level's text.
  */
 public static void loadLevel() {
        System.gc();
        bgColor = GameConfig.bgColors[GameController.retryCount - 1];
        trackLength = GameConfig.trackLengths[GameController.retryCount - 1];
        backgroundCount = GameConfig.backgroundCounts[GameController.retryCount - 1];
        visibleLayers = GameConfig.visibleLayerCounts[GameController.retryCount - 1];
        scrollIndex = GameConfig.scrollIndexes[GameController.retryCount - 1];
        spritePositions = GameConfig.spritePositionsByLevel[GameController.retryCount - 1];
        parallaxFactors = GameConfig.parallaxFactorsByLevel[GameController.retryCount - 1];
        // The camera starts at maxScroll, the bottom of the track, and clampScroll later keeps it
        // below that.
        cameraY = maxScroll = trackLength - GameCanvas.screenHeight;
        // Level 4 uses portrait file 5; the others use their own number.
        heartImages[2] = Main.loadImage("he" + ((GameController.retryCount == 4) ? 5 : GameController.retryCount));
        // The old backgrounds are dropped and collected before the new ones are allocated, so both
        // sets are never held at once.
        backgroundImages = null;
        System.gc();
        backgroundImages = new Image[backgroundCount];
        for (int layer = 0; layer < backgroundCount; layer++) {
            backgroundImages[layer] = Main.loadImage("bg" + GameController.retryCount + layer);
        }
        // wrapWidth is 0 when the level has no scrolling layer or its image failed to load, which
        // turns off the second wrapped copy in drawFrame.
        wrapWidth = (scrollIndex < 0) ? 0 : ((backgroundImages[scrollIndex] != null) ? backgroundImages[scrollIndex].getWidth() : 0);
        loadLevelText("l" + GameController.retryCount);
    }

 /**
  * Rebuilds the sprite list around a new hero at the same start position as initGame, reusing the
  * player image and frame data loaded there.
  */
 public static void restartGame() {
        long now = System.currentTimeMillis();
        elementList.clearSprites();
        hero = new Invader(elementList, (byte) 1, 20, 70, now, playerImage, frameWidths[0], frameHeights[0], imageData[0]);
        elementList.addElement(hero);
        elementList.resetLevel();
        elementList.spawnSprite(System.currentTimeMillis(), true);
    }

 /**
  * Reads /txt/<levelName>.t as UTF strings until end of file, sorting entries into four sections,
  * then wraps each text to the box width.
  */
 public static void loadLevelText(String levelName) {
        // These are allocated before reading, so after a failed read they exist with null
        // sections; beginMenu relies on texts[0] being null in that case.
        texts = new String[4][][];
        messageIds = new byte[4][];
        centerFlags = new boolean[4][];
        try {
            if (levelName == null) {
                throw (new IOException());
            }
            String path = "/txt/" + levelName + ".t";
            InputStream resourceStream = new Object().getClass().getResourceAsStream(path);
            if (resourceStream == null) {
                throw (new IOException());
            }
            DataInputStream stream = new DataInputStream(resourceStream);
            if (stream == null) {
                throw (new IOException());
            }
            int section = 0;
            String line = "";
            Vector[] textVectors = new Vector[4];
            Vector[] typeVectors = new Vector[4];
            Vector[] alignVectors = new Vector[4];
            try {
                // each line: message type digit, alignment flag at index 2, text from index 4
                while (((line = stream.readUTF()) != null) && (line != null)) {
                    // Marker lines B0, B1, W and L select sections 0 to 3; they fall through the
                    // checks below without adding entries because none starts with a digit or is
                    // longer than 2.
                    if (line.equals("B0")) {
                        section = 0;
                    }
                    if (line.equals("B1")) {
                        section = 1;
                    }
                    if (line.equals("W")) {
                        section = 2;
                    }
                    if (line.equals("L")) {
                        section = 3;
                    }
                    // The speaker code, alignment and text go into separate lists, so entries at
                    // one index match only while every entry line carries all three fields.
                    if (line.charAt(0) == '0') {
                        if (typeVectors[section] == null) {
                            typeVectors[section] = new Vector();
                        }
                        typeVectors[section].addElement(new Integer(0));
                    }
                    else if (line.charAt(0) == '1') {
                        if (typeVectors[section] == null) {
                            typeVectors[section] = new Vector();
                        }
                        typeVectors[section].addElement(new Integer(1));
                    }
                    else if (line.charAt(0) == '2') {
                        if (typeVectors[section] == null) {
                            typeVectors[section] = new Vector();
                        }
                        typeVectors[section].addElement(new Integer(2));
                    }
                    else if (line.charAt(0) == '3') {
                        if (typeVectors[section] == null) {
                            typeVectors[section] = new Vector();
                        }
                        typeVectors[section].addElement(new Integer(3));
                    }
                    if (line.length() > 2) {
                        if (line.charAt(2) == 'L') {
                            if (alignVectors[section] == null) {
                                alignVectors[section] = new Vector();
                            }
                            alignVectors[section].addElement(new Boolean(false));
                        }
                        else if (line.charAt(2) == 'C') {
                            if (alignVectors[section] == null) {
                                alignVectors[section] = new Vector();
                            }
                            alignVectors[section].addElement(new Boolean(true));
                        }
                    }
                    if (line.length() > 4) {
                        if (textVectors[section] == null) {
                            textVectors[section] = new Vector();
                        }
                        textVectors[section].addElement(line.substring(4));
                    }
                }
            }
            catch (EOFException endOfFile) {
            }
            // Copies each section's lists into arrays, leaving a section null when it had no
            // entries of that kind.
            int idx = 0;
            while (idx < 4) {
                if (textVectors[idx] != null) {
                    texts[idx] = new String[textVectors[idx].size()][];
                    for (int entry = 0; entry < textVectors[idx].size(); entry++) {
                        // Each text becomes an array of lines wrapped to dialogLayout[3], which
                        // drawDialog shows three at a time.
                        texts[idx][entry] = GameCanvas2.wrapText(GameConfig.dialogLayout[3],
                            (String) textVectors[idx].elementAt(entry));
                    }
                }
                if (typeVectors[idx] != null) {
                    messageIds[idx] = new byte[typeVectors[idx].size()];
                    for (int entry = 0; entry < typeVectors[idx].size(); entry++) {
                        messageIds[idx][entry] = ((Integer) typeVectors[idx].elementAt(entry)).byteValue();
                    }
                }
                if (alignVectors[idx] != null) {
                    centerFlags[idx] = new boolean[alignVectors[idx].size()];
                    for (int entry = 0; entry < alignVectors[idx].size(); entry++) {
                        centerFlags[idx][entry] = ((Boolean) alignVectors[idx].elementAt(entry)).booleanValue();
                    }
                }
                idx++;
            }
            stream.close();
        }
        catch (Exception e) {
            System.out.println("Exception: " + "loadLevelText");
        }
    }

 /**
  * Reads /img/<name>.m: two skipped bytes, a width and height as shorts, then width * height bytes
  * into imageData[index]; any failure leaves that slot as it was.
  */
 public static void loadFrames(int index, String name) {
        try {
            if (name == null) {
                throw (new IOException());
            }
            String path = "/img/" + name + ".m";
            InputStream resourceStream = new Object().getClass().getResourceAsStream(path);
            if (resourceStream == null) {
                throw (new IOException());
            }
            DataInputStream stream = new DataInputStream(resourceStream);
            if (stream == null) {
                throw (new IOException());
            }
            stream.skip(2L);
            frameWidths[index] = stream.readShort();
            frameHeights[index] = stream.readShort();
            // Example: a 16 by 20 frame reads 320 bytes.
            imageData[index] = new byte[frameWidths[index] * frameHeights[index]];
            if (imageData[index] == null) {
                throw (new IOException());
            }
            stream.readFully(imageData[index], 0, frameWidths[index] * frameHeights[index]);
            stream.close();
        }
        catch (Exception e) {
        }
    }

 /**
  * Paints one frame: black, then unless state is 10 the level layers, lanes and sprites; in state
  * 12 it adds the score bar and stops, otherwise it runs the text phases and draws the title and
  * text box.
  */
 public static void drawFrame(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // With a restart pending only the black fill is shown.
        if (Main.restartPending) {
            return;
        }
        if (Main.state != 10) {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int layer = 0;
            // Layers below visibleLayers are drawn behind the sprites; the loop leaves layer at
            // the first layer still to draw in front.
            while ((layer < visibleLayers) && (layer < backgroundCount)) {
                if (layer == scrollIndex) {
                    if (lastScrollTime == 0L) {
                        lastScrollTime = nowMillis;
                    }
                    // The offset moves one pixel per flashInterval, 200 ms by default, and
                    // restarts at 0 once it passes wrapWidth.
                    if ((lastScrollTime + flashInterval) < nowMillis) {
                        lastScrollTime = nowMillis;
                        scrollOffset++;
                        if (scrollOffset > wrapWidth) {
                            scrollOffset = 0;
                        }
                    }
                    if (backgroundImages[layer] != null) {
                        // The y formula gives spritePositions[layer][1] - cameraY - factor *
                        // (maxScroll - cameraY) / maxScroll. Example: with maxScroll 400 and
                        // factor 300, the layer moves 100 pixels over the full climb instead of
                        // 400.
                        graphics.drawImage(backgroundImages[layer], spritePositions[layer][0] - scrollOffset,
                            (spritePositions[layer][1] - cameraY) -
                            ((((maxScroll - cameraY) * parallaxFactors[layer])/maxScroll)), (Graphics.TOP | Graphics.LEFT));
                        if (wrapWidth > 0) {
                            // A second copy wrapWidth to the right fills the gap left as the first
                            // copy shifts left.
                            graphics.drawImage(backgroundImages[layer], (spritePositions[layer][0] - scrollOffset) + wrapWidth,
                                (spritePositions[layer][1] - cameraY) -
                                ((((maxScroll - cameraY) * parallaxFactors[layer])/maxScroll)), (Graphics.TOP | Graphics.LEFT));
                        }
                    }
                }
                else if (backgroundImages[layer] != null) {
                    graphics.drawImage(backgroundImages[layer], spritePositions[layer][0],
                        (spritePositions[layer][1] - cameraY) - ((((maxScroll - cameraY) * parallaxFactors[layer])/maxScroll)),
                        (Graphics.TOP | Graphics.LEFT));
                }
                layer++;
            }
            for (int lane = 0; lane < 3; lane++) {
                // The 3 by 3 clip shows one frame of the lane strip, picked by shifting the image
                // left by 3 pixels per frame.
                setClipRect(graphics, laneRects[lane][0], laneRects[lane][1] - cameraY, 3, 3);
                graphics.drawImage(laneImage, laneRects[lane][0] - (Math.abs(hitCounts[lane]) * 3), laneRects[lane][1] - cameraY, (Graphics.TOP | Graphics.LEFT));
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Sprites are painted in three passes 0, 1 and 2, with the full-screen clip restored
            // before the first and third.
            elementList.paint(graphics, 0);
            elementList.paint(graphics, 1);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            elementList.paint(graphics, 2);
            // remaining layers are drawn in front of the sprites
            while (layer < backgroundCount) {
                try {
                    if (backgroundImages[layer] != null) {
                        graphics.drawImage(backgroundImages[layer], spritePositions[layer][0],
                            (spritePositions[layer][1] - cameraY) - ((((maxScroll - cameraY) * parallaxFactors[layer])/maxScroll)),
                            (Graphics.TOP | Graphics.LEFT));
                    }
                }
                catch (Exception e) {
                }
                layer++;
            }
        }
        // State 12 overlays the count bar and score, then returns without drawing any text.
        if (Main.state == 12) {
            int type = 0;
            int digitShift = 0;
            int slotX = 0;
            while (type < 4) {
                // Only types with a nonzero count take a slot, and slotX advances only then, so
                // the shown slots pack to the left.
                if (elementList.typeCounts[type] != 0) {
                    setClipRect(graphics, GameConfig.scoreLayout[0] + slotX,
                        GameConfig.scoreLayout[1], GameConfig.heartSize[0], GameConfig.heartSize[1]);
                    // The icon strip holds one heartSize[0]-wide cell per type, and shifting by
                    // type * heartSize[0] brings that type's cell under the clip.
                    graphics.drawImage(muteImage, (GameConfig.scoreLayout[0] + slotX) - (type * GameConfig.heartSize[0]),
                        GameConfig.scoreLayout[1], (Graphics.TOP | Graphics.LEFT));
                    // Glyph 10 of the digit strip is drawn between the icon and the count.
                    setClipRect(graphics, (GameConfig.scoreLayout[0] + slotX) + GameConfig.heartSize[0],
                        (GameConfig.scoreLayout[1] + 5), GameConfig.digitWidths[10], 7);
                    graphics.drawImage(muteFlashImage, ((GameConfig.scoreLayout[0] + slotX) + GameConfig.heartSize[0]) - GameConfig.digitOffsets[10],
                        (GameConfig.scoreLayout[1] + 5), (Graphics.TOP | Graphics.LEFT));
                    if (elementList.typeCounts[type] > 10) {
                    }
                    // Only the last digit of the count is drawn, since digitShift stays 0; a count
                    // of 12 shows as 2.
                    setClipRect(graphics, (((GameConfig.scoreLayout[0] + slotX) + GameConfig.heartSize[0]) + GameConfig.digitWidths[10]) + digitShift,
                        (GameConfig.scoreLayout[1] + 5), GameConfig.digitWidths[elementList.typeCounts[type] % 10], 7);
                    graphics.drawImage(muteFlashImage,
                        ((((GameConfig.scoreLayout[0] + slotX) + GameConfig.heartSize[0]) + GameConfig.digitWidths[10]) + digitShift) - GameConfig.digitOffsets[elementList.typeCounts[type] % 10],
                        (GameConfig.scoreLayout[1] + 5), (Graphics.TOP | Graphics.LEFT));
                    slotX += GameConfig.scoreLayout[2];
                }
                type++;
                digitShift = 0;
            }
            int divisor = 1;
            int digitX = scorePanel.getWidth() + 1;
            // The divisor becomes 1000, the place value of the first of four digits.
            for (int pos = 1; pos < 4; pos = (pos + 1)) {
                divisor *= 10;
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The score panel is pinned 50 pixels from the right edge on every frame.
            GameConfig.scorePos[0] = GameCanvas.screenWidth - 50;
            graphics.drawImage(scorePanel, GameConfig.scorePos[0], GameConfig.scorePos[1], (Graphics.TOP | Graphics.LEFT));
            // four score digits, most significant first
            for (int pos = 0; pos < 4; pos = (pos + 1)) {
                // Example: a score of 257 draws 0, 2, 5, 7; a score of 12345 draws only its last
                // four digits, 2, 3, 4, 5.
                int digit = ((score / divisor) % 10);
                setClipRect(graphics, GameConfig.scorePos[0] + digitX, GameConfig.scorePos[1], GameConfig.scoreDigitRects[digit][1], 8);
                graphics.drawImage(scoreDigits, (GameConfig.scorePos[0] + digitX) - GameConfig.scoreDigitRects[digit][0],
                    GameConfig.scorePos[1], (Graphics.TOP | Graphics.LEFT));
                // Digits advance by their width minus 1, so neighbours overlap by one pixel.
                digitX += GameConfig.scoreDigitRects[digit][1] - 1;
                divisor /= 10;
            }
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return;
        }
        // Text phases: 10 slides the title and box in, 11 shows text and takes page and advance
        // requests, and 12 slides them out.
        nowMillis = System.currentTimeMillis();
        // Action 1 pages back and action 6 pages forward within a message; with no page left, the
        // last message of the section starts the slide-out, and any earlier one moves to the next
        // message only on action 6.
        if ((Main.phase == 11) && advanceRequested) {
            if ((KeyState.action == 1) && (textOffset >= 3)) {
                textOffset -= 3;
            }
            else if ((KeyState.action == 6) && hasMoreLines) {
                textOffset += 3;
            }
            else if ((textIndex + 1) >= texts[msgType].length) {
                Main.phase = 12;
                phaseStart = nowMillis;
                hasMoreLines = false;
            }
            else if (KeyState.action == 6) {
                textOffset = 0;
                hasMoreLines = false;
                messageId = messageIds[msgType][++textIndex];
            }
            advanceRequested = false;
            KeyState.keyUp();
        }
        // One second after phaseStart, slide-in becomes reading with the timer stopped, and
        // slide-out ends in a step chosen by section.
        if ((phaseStart != 0L) && (nowMillis > (phaseStart + 1000L))) {
            if (Main.phase == 10) {
                Main.phase = 11;
                advanceRequested = false;
                phaseStart = 0L;
                textOffset = 0;
                hasMoreLines = false;
            }
            else if (Main.phase == 12) {
                // Section 3 continues the game, section 0 slides in section 1, section 1 clears
                // the stage into state 12, and section 2 restarts from beginMenu when retry()
                // returns true.
                switch (msgType) {
                case 3: {
                    Main.controller.continueGame();
                    break;
                }
                case 0: {
                    Main.phase = 10;
                    Main.state = 11;
                    phaseStart = System.currentTimeMillis();
                    msgType = 1;
                    messageId = messageIds[msgType][textIndex = 0];
                    break;
                }
                case 1: {
                    Main.phase = 2;
                    Main.state = 12;
                    Main.clearStage();
                    phaseStart = 0L;
                    break;
                }
                case 2: {
                    if (Main.controller.retry()) {
                        beginMenu();
                    }
                    break;
                }
                }
                // Nothing else is drawn on the frame where a slide-out ends.
                return;
            }
        }
        int titleY = GameConfig.titleLayout[2];
        int dialogY = GameConfig.dialogLayout[2];
        // slide progress in 1/1024 units over one second
        long progress = ((nowMillis != 0L) && (phaseStart != 0L)) ? ((((nowMillis - phaseStart) << 10)/1000L)) : 0L;
        if (Main.phase == 10) {
            titleY = (int) (GameConfig.titleLayout[1] + (((GameConfig.titleLayout[2] - GameConfig.titleLayout[1]) * progress) >> 10));
            dialogY = (int) (GameConfig.dialogLayout[1] + (((GameConfig.dialogLayout[2] - GameConfig.dialogLayout[1]) * progress) >> 10));
        }
        else if (Main.phase == 12) {
            titleY = (int) (GameConfig.titleLayout[2] - (((GameConfig.titleLayout[2] - GameConfig.titleLayout[1]) * progress) >> 10));
            dialogY = (int) (GameConfig.dialogLayout[2] - (((GameConfig.dialogLayout[2] - GameConfig.dialogLayout[1]) * progress) >> 10));
        }
        // These clamps stop either element from passing its resting position, titleLayout[2] and
        // dialogLayout[2].
        if (titleY > GameConfig.titleLayout[2]) {
            titleY = GameConfig.titleLayout[2];
        }
        if (dialogY < GameConfig.dialogLayout[2]) {
            dialogY = GameConfig.dialogLayout[2];
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Section 0 shows only the text box; every other section also gets the title bar built
        // from pieces of titleFrame.
        if (msgType >= 1) {
            graphics.drawImage(titleBar, GameConfig.titleLayout[0], titleY, (Graphics.TOP | Graphics.LEFT));
            int level = GameController.retryCount - 1;
            // The total width is piece 0, then pieceGaps[1] before the level's first piece and
            // pieceGaps[0] before each later one. Example: widths 20, 10 and 12 with gaps 4 and 2
            // give 48, so the title starts 24 pixels left of its center.
            int totalWidth = GameConfig.pieceRects[0][1];
            for (int piece = 0; piece < GameConfig.pieceOrders[level].length; piece++) {
                totalWidth += (piece > 0) ? GameConfig.pieceGaps[0] : GameConfig.pieceGaps[1];
                totalWidth += GameConfig.pieceRects[GameConfig.pieceOrders[level][piece]][1];
            }
            int halfWidth = totalWidth >> 1;
            // The first piece is read from the left edge of the titleFrame strip.
            setClipRect(graphics, (GameConfig.titleLayout[0] + GameConfig.titleOffset[0]) - halfWidth,
                titleY + GameConfig.titleOffset[1], GameConfig.pieceRects[0][1], 14);
            graphics.drawImage(titleFrame, (GameConfig.titleLayout[0] + GameConfig.titleOffset[0]) - halfWidth,
                titleY + GameConfig.titleOffset[1], (Graphics.TOP | Graphics.LEFT));
            int pieceX = GameConfig.pieceRects[0][1];
            // Each later piece is clipped to its width and the strip is shifted left by its x,
            // pieceRects[i][0], so only that piece shows.
            for (int piece = 0; piece < GameConfig.pieceOrders[level].length; piece++) {
                pieceX += (piece > 0) ? GameConfig.pieceGaps[0] : GameConfig.pieceGaps[1];
                setClipRect(graphics, ((GameConfig.titleLayout[0] + GameConfig.titleOffset[0]) - halfWidth) + pieceX,
                    titleY + GameConfig.titleOffset[1], GameConfig.pieceRects[GameConfig.pieceOrders[level][piece]][1], 14);
                graphics.drawImage(titleFrame,
                    (((GameConfig.titleLayout[0] + GameConfig.titleOffset[0]) - halfWidth) + pieceX) - GameConfig.pieceRects[GameConfig.pieceOrders[level][piece]][0],
                    titleY + GameConfig.titleOffset[1], (Graphics.TOP | Graphics.LEFT));
                pieceX += GameConfig.pieceRects[GameConfig.pieceOrders[level][piece]][1];
            }
        }
        // The message's speaker code picks the portrait and its alignment flag picks centered or
        // left text.
        drawDialog(graphics, messageId, texts[msgType][textIndex], dialogY, centerFlags[msgType][textIndex]);
    }

    /**
     * Sets a clip whose width and height are cut at the right and bottom screen edges. Example: x
     * 170 and w 10 on a 176-pixel screen give width 6.
     */
    static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, (x + w) > GameCanvas.screenWidth ? (GameCanvas.screenWidth - x) : w, (y + h) > GameCanvas.screenHeight ? (GameCanvas.screenHeight - y) : h);
    }

 /**
  * Starts the slide-in of the first message in section 3, after bringing the camera onto the hero.
  */
 public static void beginFinalMessage() {
        clampScroll();
        phaseStart = System.currentTimeMillis();
        Main.phase = 10;
        Main.state = 11;
        textOffset = 0;
        hasMoreLines = false;
        messageId = messageIds[msgType = 3][textIndex = 0];
    }

 /**
  * Starts the slide-in of the first message in section 2, after bringing the camera onto the hero.
  */
 public static void beginPrelude() {
        clampScroll();
        phaseStart = System.currentTimeMillis();
        Main.phase = 10;
        Main.state = 11;
        textOffset = 0;
        hasMoreLines = false;
        messageId = messageIds[msgType = 2][textIndex = 0];
    }

 /**
  * Starts the slide-in of section 0 in state 10 when that section has text, otherwise section 1 in
  * state 11.
  */
 public static void beginMenu() {
        clampScroll();
        phaseStart = System.currentTimeMillis();
        Main.phase = 10;
        textOffset = 0;
        hasMoreLines = false;
        if (texts[0] != null) {
            Main.state = 10;
            msgType = 0;
        }
        else {
            Main.state = 11;
            msgType = 1;
        }
        textIndex = 0;
        // messageIds for the chosen section can be null after a failed text load, so the lookup is
        // guarded and messageId keeps its old value.
        try {
            messageId = messageIds[msgType][0];
        }
        catch (Exception e) {
            System.out.println("Error: msgType = " + msgType);
        }
    }
}
