/*
 * Runs a MIDP game's title, splash, main menu, text, high-score and name-entry screens.
 * loadGameAssets loads images, the font, wrapped texts and saved records once. updateAnimation
 * advances the scenery and three flying sprites from a millisecond clock. handleKeys turns
 * KeyState input into menu moves and Main.state changes, and paint draws whichever screen
 * Main.state selects. All state lives in static fields shared by these methods, so loadGameAssets
 * must run before updateAnimation or paint. Progress, the sound setting and a ten-entry score
 * table persist in record store "hs" through loadRecords and saveRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 {
    /**
     * First menu row drawn; paint recomputes it with visibleRows on every main-menu frame, so a
     * value set elsewhere lasts only until the next paint.
     */
    public static int scrollTop;
    public static int visibleRows = 4;
    static final long cycleMs = 0x4E20L;
    static final int pulsePeriodMs = 0x1B58;
    static final int pulseHighMax = 12;
    static final int pulseLowMax = 6;
    public static int pulseHigh;
    public static int pulseLow;
    static final int spriteWidth = 6;
    static final int spriteHeight = 3;
    /**
     * Per-sprite flight time in ms, rolled as 20000 * |100 + r % 100| / 100, so it lies in
     * 200..39800.
     */
    public static long[] cycleDurations;
    public static boolean[] movingLeft;
    /**
     * Cycles 0, 1, 2, -1; paint draws frame abs(value), giving the ping-pong order 0, 1, 2, 1.
     */
    public static byte[] frameIndex;
    static final long frameIntervalMs = 500L;
    static final byte frameCount = 3;
    public static long[] frameTimes;
    static final int sectionGap = 30;
    public static long[] startTimes;
    /**
     * Per sprite: [0] x and [1] y are computed each tick, [2] is the y at flight start and [3] is
     * a second y within 29 pixels of it that sets the vertical drift.
     */
    public static int[][] spritePos;
    static final int spriteCount = 3;
    // Key codes of the cheat sequence entered on the main menu.
    public static int[] secretCode = new int[]{54, 55, 51, 56, 57, 52};
    static final int defaultWaitMs = 100;
    public static int cloudOffset = 50;
    static final int menuGap = 30;
    /**
     * Position in Main.alphabetText of the character being edited at the end of playerName.
     */
    public static int charIndex;
    public static int selectedSlot;
    /**
     * Number of secretCode keys matched in a row so far.
     */
    public static int codeIndex;
    /**
     * First score row shown; highScoreEnd is the first row that did not fit on the last paint.
     */
    static int highScoreTop;
    /**
     * First line shown by drawTextList; it is paired with textListEnd, the first line that did not
     * fit.
     */
    static int listScroll;
    public static String[] helpText;
    public static String[] highScoreNames;
    static final int highScoreCount = 10;
    public static int[] highScores;
    public static Image backdropImage;
    public static Image spriteImage;
    public static Image cloudImage;
    public static BitmapFont font;
    public static Image titleImage;
    public static Image cursorImage;
    public static Image bottomImage;
    public static Image middleImage;
    public static Image topImage;
    public static Image treeImage;
    public static Image hillImage;
    public static Image fenceImage;
    public static Image splashImage;
    public static long pulseStartMs;
    public static long lastTickMs;
    static int highScoreEnd;
    static int textListEnd;
    public static long flashStartMs;
    public static long sparkStartMs;
    public static long blinkStartMs;
    /**
     * -1 means no saved progress. loadRecords keeps a stored value only when it is 1..5, and the
     * main menu offers item 0 only when this is positive or Main.continuing is set.
     */
    public static byte level = -1;
    public static byte optionFlag = (byte) GameConfig.defaults[1];
    public static int bestScore = 0;
    static final int menuSpacing = 44;
    static final int levelCount = 5;
    static final int skyColor = 0x95DAFF;
    /**
     * Index into menuItems of the highlighted main-menu row, 0..6.
     */
    public static byte menuSelection = 1;
    static final byte menuItemCount = 7;
    public static String playerName = "";
    public static int score;
    public static Random random;
    static final int flashPeriodMs = 3000;
    public static int flashLevel;
    public static int flashLevelAlt;
    static final int treeBaseX1 = 41;
    static final int sparkPeriodMs = 2500;
    public static int sparkLevel;
    public static int sparkLevelAlt;
    static final int treeBaseX2 = 117;
    static final int sparkGap = 4;
    static final int lineGap = 2;
    static final int blinkPeriodMs = 2000;
    static final int blinkMaxA = 4;
    static final int blinkMaxB = 3;
    public static int blinkLevel;
    public static int blinkLevelAlt;
    static final int hillBaseX = 69;
    static final int fenceBaseX = 115;
    public static String[] menuItems;
    public static int splashX;
    public static int splashY;
    public static String[] menuLinesB;
    public static String[] menuLinesA;
    public static String[] helpLinesB;
    public static String[] helpLinesA;

    /**
     * Draws the three-piece menu frame centred horizontally and, as a side effect, stores where
     * text goes. Constants.COUNT_A and COUNT_B get the centre x and first menu row y,
     * GameConfig.bounds gets the left, top, right and bottom of the text box, and listBottom
     * copies the bottom. paint calls it before any screen text, so the lists always use the
     * current layout. Anchor 17 is HCENTER|TOP and 33 is HCENTER|BOTTOM.
     */
    static void layoutMenuImages(Graphics graphics) {
        int centerX = GameCanvas.screenWidth >> 1;
        int topHeight = topImage.getHeight();
        int middleHeight = middleImage.getHeight();
        int bottomHeight = bottomImage.getHeight();

        // The stack is taller than the screen: the top piece is pinned 2 pixels below the top edge
        // and the bottom piece 2 above the bottom edge, and the middle piece is clipped to the gap
        // between them.
        if (topHeight + middleHeight + bottomHeight > GameCanvas.screenHeight) {
            graphics.drawImage(topImage, centerX, 2, 17);
            graphics.setClip(0, 2 + topHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - 3 - bottomHeight - topHeight);
            graphics.drawImage(middleImage, centerX, 2 + topHeight, 17);
            // The clip is restored before the bottom piece is drawn, so that piece is not cut by
            // the middle piece's clip.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(bottomImage, centerX, GameCanvas.screenHeight - 2, 33);
            if (GameCanvas.screenHeight - topHeight - bottomHeight / 2 > middleImage.getHeight()) {
                // The shift binds after the subtractions, so the whole leftover height is halved
                // to centre the menu rows.
                Constants.COUNT_B = 2 + topHeight + (GameCanvas.screenHeight - topHeight - bottomHeight / 2 - middleImage.getHeight() >> 1);
            } else {
                Constants.COUNT_B = 4 + topHeight;
            }
            GameConfig.bounds[1] = 4 + topHeight;
            GameConfig.bounds[3] = GameCanvas.screenHeight - bottomHeight + bottomHeight / 2;
        } else {
            int y;
            // The stack fits: screens taller than 200 use a fixed top of 37, and smaller ones
            // centre the stack vertically.
            if (GameCanvas.screenHeight > 200) {
                y = 37;
            } else {
                y = GameCanvas.screenHeight - topHeight - middleHeight - bottomHeight >> 1;
            }
            graphics.drawImage(topImage, centerX, y, 17);
            graphics.drawImage(middleImage, centerX, y + topHeight, 17);
            graphics.drawImage(bottomImage, centerX, y + topHeight + middleHeight, 17);
            // Example: pieces 40, 100 and 30 high on a 208-high screen give y = 37, COUNT_B =
            // 2+37+40+((100+15-100)>>1) = 86, bounds[1] = 79 and bounds[3] = 37+40+100+15 = 192.
            Constants.COUNT_B = 2 + y + topHeight + (middleHeight + bottomHeight / 2 - middleImage.getHeight() >> 1);
            GameConfig.bounds[1] = 2 + y + topHeight;
            GameConfig.bounds[3] = y + topHeight + middleHeight + bottomHeight / 2;
        }

        Constants.COUNT_A = centerX;
        // The text box is inset 20 pixels from each side of the middle piece.
        GameConfig.bounds[0] = centerX - (middleImage.getWidth() >> 1) + 20;
        GameConfig.bounds[2] = centerX + (middleImage.getWidth() >> 1) - 20;
        GameConfig.listBottom = GameConfig.bounds[3];
    }

    /**
     * Loads every image, the font and the records, and sets up the sprite state that
     * updateAnimation and paint index into. Setting Main.state to -1 makes paint show the title
     * image first.
     */
    public static void loadGameAssets() {
        splashImage = Main.loadImage("ss");
        titleImage = Main.loadImage("herocraft");
        Main.state = -1;
        // Centres the splash; the shift applies to the whole difference. A splash wider or taller
        // than the screen is pinned to 0 instead of getting a negative offset.
        splashX = GameCanvas.screenWidth - splashImage.getWidth() >> 1;
        if (splashX < 0) {
            splashX = 0;
        }
        splashY = GameCanvas.screenHeight - splashImage.getHeight() >> 1;
        if (splashY < 0) {
            splashY = 0;
        }


        spritePos = new int[3][4];
        frameIndex = new byte[3];
        frameTimes = new long[3];
        cycleDurations = new long[3];
        startTimes = new long[3];
        movingLeft = new boolean[3];

        long currentTimeMillis = System.currentTimeMillis();
        random = new Random();
        random.setSeed(currentTimeMillis);

        // Each sprite gets a start y of 90..screenHeight-31, a second y within 29 pixels of it and
        // a random direction. Its clocks are back-dated by index times a third of the frame
        // interval and of its flight time, so the three sprites are out of step from the first
        // frame.
        for (int i = 0; i < 3; i++) {
            spritePos[i][2] = Math.abs(random.nextInt() % (GameCanvas.screenHeight - 120)) + 90;
            spritePos[i][3] = spritePos[i][2] + random.nextInt() % 30;

            frameIndex[i] = 0;
            frameTimes[i] = currentTimeMillis - (long) i * 500L / 3L;
            cycleDurations[i] = 20000L * (long) Math.abs(100 + random.nextInt() % 100) / 100L;
            startTimes[i] = currentTimeMillis - (long) i * cycleDurations[i] / 3L;
            movingLeft[i] = (random.nextInt() % 2 == 0);
        }

        spriteImage = Main.loadImage("b");

        // Scenery is loaded only on screens taller than 128; otherwise these fields stay null and
        // both paint and updateAnimation skip them.
        if (GameCanvas.screenHeight > 128) {
            cloudImage = Main.loadImage("cl");
            backdropImage = Main.loadImage("bl");
            treeImage = Main.loadImage("r1");
            hillImage = Main.loadImage("r2");
            fenceImage = Main.loadImage("r3");
        }

        topImage = Main.loadImage("mp_top");
        middleImage = Main.loadImage("mp_middle");
        bottomImage = Main.loadImage("mp_bottom");
        cursorImage = Main.loadImage("a") ;

        font.load(Main.instance, "/fonts/");


        // Placeholder entries are set before loadRecords, so a missing or short record store still
        // leaves ten complete rows.
        highScoreNames = new String[10];
        highScores = new int[10];
        for (int i = 0; i < 10; ++i) {
            highScoreNames[i] = Main.emptyText;
            highScores[i] = 0;
        }

        loadRecords();
        // Wraps the four texts to 30 pixels less than the middle frame piece's width, then drops
        // the source strings. wrapText cannot take the nulled strings, so this method is meant to
        // run once.
        helpLinesA = wrapText(middleImage.getWidth() - 30, Main.helpText);
        Main.helpText = null;
        helpLinesB = wrapText(middleImage.getWidth() - 30, Main.creditsText);
        Main.creditsText = null;
        menuLinesA = wrapText(middleImage.getWidth() - 30, Main.cheatOnText);
        Main.cheatOnText = null;
        menuLinesB = wrapText(middleImage.getWidth() - 30, Main.cheatOffText);
        Main.cheatOffText = null;
    }

    /**
     * Advances all time-based animation from now, in milliseconds; paint only reads the results.
     * Each periodic value keeps a start time that restarts once a full period has passed, so after
     * a long pause an effect starts again from zero rather than catching up.
     */
    public static void updateAnimation(long now) {
        if (GameCanvas.screenHeight > 128) {
            if (lastTickMs == 0L) {
                lastTickMs = now;
            } else if (lastTickMs + 100L < now) {
                lastTickMs = now;
                ++cloudOffset;
                if (cloudImage != null && cloudOffset >= cloudImage.getWidth()) {
                    cloudOffset = 0;
                }
            }
        }

        for (int i = 0; i < 3; ++i) {
            // Flight finished: the sprite restarts at once with a new flight time, start y, drift,
            // direction and frame 0.
            if (startTimes[i] + cycleDurations[i] < now) {
                frameTimes[i] = now;
                startTimes[i] = now;
                cycleDurations[i] = 20000L * (long) Math.abs(100 + random.nextInt() % 100) / 100L;
                frameIndex[i] = 0;
                spritePos[i][2] = Math.abs(random.nextInt() % (GameCanvas.screenHeight - 120)) + 90;
                spritePos[i][3] = spritePos[i][2] + random.nextInt() % 30;
                movingLeft[i] = (random.nextInt() % 2 == 0);
            }

            // Every 500 ms the frame steps 0, 1, 2, -1, 0 and so on; paint uses the absolute
            // value, so the frames show as 0, 1, 2, 1.
            if (frameTimes[i] + 500L < now) {
                frameTimes[i] = now;
                ++frameIndex[i];
                if (frameIndex[i] >= 3) {
                    frameIndex[i] = -1;
                }
            }

            // x runs from 0 to screenWidth+12 over the flight, then is shifted so the 6-pixel
            // sprite starts and ends fully off screen: -6 to w+6 going right, w+6 to -6 going
            // left. Example: w = 176 at the midpoint of a 10000 ms flight gives 188*5000/10000 =
            // 94, drawn at 88 when moving right.
            spritePos[i][0] = (int) ((long) (12 + GameCanvas.screenWidth) * (now - startTimes[i]) / cycleDurations[i]);
            if (movingLeft[i]) {
                spritePos[i][0] = 6 + GameCanvas.screenWidth - spritePos[i][0];
            } else {
                spritePos[i][0] -= 6;
            }

            // y moves linearly from [2] by ([2]-[3]) over the flight and ends at 2*[2]-[3]; with
            // [2] = 100 and [3] = 110 it ends at 90.
            spritePos[i][1] = (int) ((long) spritePos[i][2] + (long) (spritePos[i][2] - spritePos[i][3]) * (now - startTimes[i]) / cycleDurations[i]);
        }

        // Small screens have no scenery, so the sway values keep their last values, which start at
        // zero.
        if (GameCanvas.screenHeight <= 128) {
            return;
        }

        // Four triangle waves follow, each rising for half its period and falling for the other
        // half. This one has a 14000 ms period: pulseHigh goes 0..12 and pulseLow 0..6, for
        // example 6 and 3 at 3500 ms.
        if (pulseStartMs == 0L) {
            pulseStartMs = now;
        } else if (pulseStartMs + 14000L < now) {
            pulseStartMs = now;
        }

        if (now - pulseStartMs < 7000L) {
            pulseHigh = (int) (12L * (now - pulseStartMs) / 7000L);
            pulseLow = (int) (6L * (now - pulseStartMs) / 7000L);
        } else {
            pulseHigh = (int) (12L * (pulseStartMs + 14000L - now) / 7000L);
            pulseLow = (int) (6L * (pulseStartMs + 14000L - now) / 7000L);
        }

        // A 6000 ms wave: flashLevel goes 0..4 and flashLevelAlt 0..2. At 4500 ms flashLevel is
        // 4*(6000-4500)/3000 = 2.
        if (flashStartMs == 0L) {
            flashStartMs = now;
        } else if (flashStartMs + 6000L < now) {
            flashStartMs = now;
        }

        if (now - flashStartMs < 3000L) {
            flashLevel = (int) (4L * (now - flashStartMs) / 3000L);
            flashLevelAlt = (int) (2L * (now - flashStartMs) / 3000L);
        } else {
            flashLevel = (int) (4L * (flashStartMs + 6000L - now) / 3000L);
            flashLevelAlt = (int) (2L * (flashStartMs + 6000L - now) / 3000L);
        }

        // Same shape with a 5000 ms period, driving the second tree's offsets.
        if (sparkStartMs == 0L) {
            sparkStartMs = now;
        } else if (sparkStartMs + 5000L < now) {
            sparkStartMs = now;
        }

        if (now - sparkStartMs < 2500L) {
            sparkLevel = (int) (4L * (now - sparkStartMs) / 2500L);
            sparkLevelAlt = (int) (2L * (now - sparkStartMs) / 2500L);
        } else {
            sparkLevel = (int) (4L * (sparkStartMs + 5000L - now) / 2500L);
            sparkLevelAlt = (int) (2L * (sparkStartMs + 5000L - now) / 2500L);
        }

        // Same shape with a 4000 ms period; paint uses these values for both the hill and the
        // fence.
        if (blinkStartMs == 0L) {
            blinkStartMs = now;
        } else if (blinkStartMs + 4000L < now) {
            blinkStartMs = now;
        }

        if (now - blinkStartMs < 2000L) {
            blinkLevel = (int) (4L * (now - blinkStartMs) / 2000L);
            blinkLevelAlt = (int) (2L * (now - blinkStartMs) / 2000L);
        } else {
            blinkLevel = (int) (4L * (blinkStartMs + 4000L - now) / 2000L);
            blinkLevelAlt = (int) (2L * (blinkStartMs + 4000L - now) / 2000L);
        }

    }

    /**
     * Puts playerName and score into the descending table, then saves with -1, which rewrites
     * record 1 from memory and all twenty score records. The search passes over equal scores, so a
     * tie lands below the existing entry: with 500, 300, 100, ... a score of 300 goes to slot 2.
     */
    public static void insertHighScore() {

        int slot;
        for (slot = 0; slot < 10 && highScores[slot] >= score; ++slot) {
        }

        // Shifts slots slot..8 down one place; the old entry 9 is overwritten and lost.
        for (int k = 8; k >= slot; --k) {
            highScoreNames[k + 1] = highScoreNames[k];
            highScores[k + 1] = highScores[k];
        }

        highScoreNames[slot] = playerName;
        highScores[slot] = score;
        saveRecords((byte) -1);
    }

    /**
     * A value qualifies only when it is strictly greater than some stored score, so matching the
     * lowest entry is not enough; with an all-zero table any positive value qualifies.
     */
    public static boolean isHighScore(int value) {
        for (int i = 0; i < 10; ++i) {
            if (highScores[i] < value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws ranked rows from highScoreTop, starting two rows below the box top, where paint puts
     * the heading. It stops at the first row whose top is past listBottom and stores that index in
     * highScoreEnd. handleKeys allows scrolling down only while rows are hidden.
     */
    static void drawHighScores(Graphics graphics) {
        int y = GameConfig.bounds[1] + (font.getHeight() + 1) * 2;

        for (int idx = highScoreTop; idx < 10; ++idx) {
            if (y > GameConfig.listBottom) {
                highScoreEnd = idx;
                return;
            }

            // Ranks are shown 1-based. Names are anchored LEFT|TOP at the box's left edge and
            // scores RIGHT|TOP at its right edge.
            font.drawString(graphics, idx + 1 + ". " + highScoreNames[idx], GameConfig.bounds[0], y, 4 | 0x10);
            font.drawString(graphics, "" + highScores[idx], GameConfig.bounds[2], y, 8 | 0x10);
            y += font.getHeight() + 1;
        }

        highScoreEnd = 10;
    }

    /**
     * The name being typed goes three rows below the box top and the prompt two rows further down,
     * both centred on the screen.
     */
    static void drawNameEntry(Graphics graphics) {
        int y = GameConfig.bounds[1] + (font.getHeight() + 1) * 3;
        font.drawString(graphics, playerName, GameCanvas.screenWidth >> 1, y, 0x10 | 1);
        font.drawString(graphics, Main.useArrowText, GameCanvas.screenWidth >> 1, y + (font.getHeight() + 1 << 1), 0x10 | 1);
    }

    /**
     * Resets listScroll on every call, so this text is always shown from its first line.
     */
    static void drawHelp(Graphics graphics) {
        listScroll = 0;
        drawTextList(graphics, true, helpText);
    }

    /**
     * Draws lines from listScroll with a pitch of font height plus 1, either left-aligned or
     * centred in the text box. It stops at the first line whose top falls below bounds[3] and
     * records that index in textListEnd, or lines.length when everything fits; handleKeys uses
     * this to end scrolling. Example: bounds 79..192 and an 11-pixel font give rows at 79, 91,
     * ..., 187, so ten lines show.
     */
    public static void drawTextList(Graphics graphics, boolean centered, String[] lines) {
        int x = GameConfig.bounds[0];
        int anchor = 4 | 0x10;
        if (centered) {
            x = GameConfig.bounds[0] + (GameConfig.bounds[2] - GameConfig.bounds[0] >> 1);
            anchor = 1 | 0x10;
        }

        int unused = 0;

        for (int k = listScroll; k < lines.length; ++k) {
            int y = GameConfig.bounds[1] + (k - listScroll) * (font.getHeight() + 1);
            if (y > GameConfig.bounds[3]) {
                textListEnd = k;
                return;
            }

            font.drawString(graphics, lines[k], x, y, anchor);
        }

        textListEnd = lines.length;
    }

    /**
     * Applies the current KeyState to the screen chosen by Main.state. Action 1 moves up, action 6
     * moves down, and action 8 or key codes -6, -7 and -5 confirm. The title, splash and state 8
     * screens take no input here.
     */
    public static void handleKeys() {
        if (Main.state != -1 && Main.state != 1 && Main.state != 8) {
            if (Main.state == 2) {
                // Tracks the secretCode sequence on the main menu. A matching key advances; any
                // other key resets progress to 0 without being checked as a new first key. A full
                // match toggles Main.cheatOn and opens state 13, which shows one of the two
                // wrapped texts.
                if (secretCode[codeIndex] == KeyState.lastKey) {
                    ++codeIndex;
                    if (codeIndex == secretCode.length) {
                        codeIndex = 0;
                        Main.cheatOn = !Main.cheatOn;
                        listScroll = 0;
                        Main.state = 13;
                    }
                } else {
                    codeIndex = 0;
                }

                if (KeyState.action == 1) {
                    --menuSelection;
                    // Item 0 is reachable only when Main.continuing is set or level is positive;
                    // otherwise the range is 1..6, so moving up from 1 wraps to 6.
                    if ((Main.continuing || level > 0) && menuSelection < 0 || !Main.continuing && level <= 0 && menuSelection <= 0) {
                        menuSelection = 6;
                    }
                } else if (KeyState.action == 6) {
                    ++menuSelection;
                    if (menuSelection >= 7) {
                        // Moving down past 6 wraps to 0, or to 1 when item 0 is unavailable.
                        menuSelection = (byte) (!Main.continuing && level <= 0 ? 1 : 0);
                    }
                } else if (KeyState.action == 8 || KeyState.lastKey == -6 || KeyState.lastKey == -7 || KeyState.lastKey == -5) {
                    switch (menuSelection) {
                        case 0:
                            KeyState.keyUp();
                            Main.clearStage();
                            Main.beginGame();
                            break;
                        case 1:
                            Main.showMenu();
                            break;
                        case 2:
                            highScoreTop = 0;
                            Main.state = 3;
                            break;
                        case 3:
                            // Toggling sound saves with -17, which writes only the progress and
                            // sound records.
                            if (SceneManager.soundOn) {
                                SceneManager.soundOn = false;
                                Main.clearStage();
                            } else {
                                SceneManager.soundOn = true;
                                Main.switchState(0, -1);
                            }

                            saveRecords((byte) -17);
                            break;
                        case 4:
                            listScroll = 0;
                            Main.state = 6;
                            break;
                        case 5:
                            listScroll = 0;
                            Main.state = 7;
                            break;
                        case 6:
                            Main.instance.quit();
                    }
                }
            } else if (Main.state == 6) {
                if (KeyState.action == 1) {
                    if (listScroll > 0) {
                        --listScroll;
                    }
                } else if (KeyState.action == 6) {
                    // Scrolling down stops once the last line was drawn on the previous paint.
                    if (textListEnd < helpLinesA.length) {
                        ++listScroll;
                    }
                } else if (KeyState.action == 8 || KeyState.lastKey == -6 || KeyState.lastKey == -7 || KeyState.lastKey == -5) {
                    Main.resumeGame();
                }
            } else if (Main.state == 7) {
                if (KeyState.action == 1) {
                    if (listScroll > 0) {
                        --listScroll;
                    }
                } else if (KeyState.action == 6) {
                    if (textListEnd < helpLinesB.length) {
                        ++listScroll;
                    }
                } else if (KeyState.action == 8 || KeyState.lastKey == -6 || KeyState.lastKey == -7 || KeyState.lastKey == -5) {
                    Main.resumeGame();
                }
            } else if (Main.state == 8 || Main.state == 13) {
                if (KeyState.action == 8 || KeyState.lastKey == -6 || KeyState.lastKey == -7 || KeyState.lastKey == -5) {
                    Main.resumeGame();
                }
            } else if (Main.state == 3) {
                if (KeyState.action == 1) {
                    // Same scroll rule as the text screens, using highScoreEnd.
                    if (highScoreTop > 0) {
                        --highScoreTop;
                    }
                } else if (KeyState.action == 6) {
                    if (highScoreEnd < 10) {
                        ++highScoreTop;
                    }
                } else if (KeyState.action == 8 || KeyState.lastKey == -6 || KeyState.lastKey == -7 || KeyState.lastKey == -5) {
                    Main.resumeGame();
                }
            } else if (Main.state == 4) {
                // Name entry edits the last character of playerName: up and down step charIndex
                // through Main.alphabetText with wrap-around and replace that character.
                if (KeyState.action == 1) {
                    ++charIndex;
                    if (charIndex > Main.alphabetText.length() - 1) {
                        charIndex = 0;
                    }

                    if (playerName.length() > 0) {
                        playerName = playerName.substring(0, playerName.length() - 1) + Main.alphabetText.charAt(charIndex);
                    } else {
                        playerName = "" + Main.alphabetText.charAt(charIndex);
                    }
                } else if (KeyState.action == 6) {
                    --charIndex;
                    if (charIndex < 0) {
                        charIndex = Main.alphabetText.length() - 1;
                    }

                    if (playerName.length() > 0) {
                        playerName = playerName.substring(0, playerName.length() - 1) + Main.alphabetText.charAt(charIndex);
                    } else {
                        playerName = "" + Main.alphabetText.charAt(charIndex);
                    }
                } else if (KeyState.action == 2) {
                    if (playerName.length() == 1) {
                        charIndex = 0;
                        playerName = "" + Main.alphabetText.charAt(0);
                    } else {
                        playerName = playerName.substring(0, playerName.length() - 1);
                        charIndex = Main.alphabetText.indexOf(playerName.charAt(playerName.length() - 1));
                        if (charIndex == -1) {
                            charIndex = 0;
                        }
                    }
                } else if (KeyState.action == 5) {
                    // Action 5 appends the first alphabet character, up to 9 characters in total.
                    if (playerName.length() < 9) {
                        charIndex = 0;
                        playerName += Main.alphabetText.charAt(0);
                    }
                } else if (KeyState.action == 8 || KeyState.lastKey == -6 || KeyState.lastKey == -7 || KeyState.lastKey == -5) {
                    // Confirm stores the entry, which also saves the records, and then shows the
                    // score table.
                    insertHighScore();
                    Main.state = 3;
                }
            }

        }
    }

    /**
     * Joins the lines from readTextLines, each followed by a newline, so the result ends with a
     * newline whenever any line was read.
     */
    static String loadTextAsString(String name) {
        String result = "";

        String[] lines = readTextLines(name);
        for (int i = 0; i < lines.length; ++i) {
            result = result + lines[i] + "\n";
        }

        return result;
    }

    /**
     * Reads /txt/<name>.t as a run of DataInput UTF strings, each with a 2-byte length prefix.
     * readUTF throws at the end of the stream and the caught exception ends the loop, so any
     * failure returns the lines read so far. Each line is also printed to standard output.
     */
    static String[] readTextLines(String name) {
        String unused = "";
        Vector lines = new Vector();

        String path = "/txt/" + name + ".t";
        DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream(path));

        try {
            String line;
            while ((line = stream.readUTF()) != null) {
                lines.addElement(line);
                System.out.println(line);
            }
        } catch (Exception e) {
        }
        try {
            stream.close();
        } catch (Exception e) {
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i) {
            result[i] = (String) lines.elementAt(i);
        }

        return result;
    }

    /**
     * Draws the screen for Main.state: the centred title on white for -1, the splash on black for
     * 1, and the Clock screen for 8. Any other state gets the animated sky scene, the menu frame
     * and that state's own text. paint reads the values updateAnimation computes and never
     * advances them itself.
     */
    public static void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (Main.state == -1) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Anchor 3 is HCENTER|VCENTER.
            graphics.drawImage(titleImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
        } else if (Main.state == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(splashImage, splashX, splashY, 20);
        } else if (Main.state == 8) {
            Clock.update();
            Clock.draw(graphics, Main.canvas);
            Clock.tick();
            // While the clock has not finished, the game is continued through Main.controller.
            if (!Clock.done) {
                Main.controller.continueGame();
            }
        } else {
            // 9820927 equals skyColor, 0x95DAFF.
            graphics.setColor(9820927);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (GameCanvas.screenHeight > 128 && cloudImage != null) {
                // Two copies one cloud width apart keep the strip seamless as cloudOffset wraps
                // from the width back to 0.
                graphics.drawImage(cloudImage, cloudOffset, 30, 20);
                graphics.drawImage(cloudImage, cloudOffset - cloudImage.getWidth(), 30, 20);
            }

            for (int idx = 0; idx < 3; ++idx) {
                // The sprite image holds its frames side by side, 6 pixels apart; clipping to a
                // 6x3 box and shifting the image left by frame*6 shows a single frame.
                graphics.setClip(spritePos[idx][0], spritePos[idx][1], 6, 3);
                graphics.drawImage(spriteImage, spritePos[idx][0] - Math.abs(frameIndex[idx]) * 6, spritePos[idx][1], 20);
            }

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (GameCanvas.screenHeight > 128) {
                if (backdropImage != null) {
                    graphics.drawImage(backdropImage, 0, 0, 20);
                }

                if (treeImage != null) {
                    // Scenery sways with the wave values from updateAnimation: each image moves
                    // left by one level and up by the other.
                    graphics.drawImage(treeImage, 41 - flashLevel, -flashLevelAlt, 20);
                    graphics.drawImage(treeImage, 117 - sparkLevel, -sparkLevelAlt, 20);
                }

                if (hillImage != null) {
                    graphics.drawImage(hillImage, 69 - blinkLevel, -blinkLevelAlt, 20);
                }
            }

            // The frame layout is redone on every paint before any text, since it fills in the
            // bounds used below. The fence is drawn after it, so the fence overlaps the frame.
            layoutMenuImages(graphics);
            if (GameCanvas.screenHeight > 128 && fenceImage != null) {
                graphics.drawImage(fenceImage, 115 - blinkLevel, -blinkLevelAlt, 20);
            }

            switch (Main.state) {
                case 2:
                    // The sound row's label is refreshed on each paint from the current setting.
                    if (SceneManager.soundOn) {
                        menuItems[3] = Main.soundOnLabel;
                    } else {
                        menuItems[3] = Main.soundOffLabel;
                    }

                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    int y = Constants.COUNT_B;
                    // Rows fit in the box at a pitch of font height plus 3. scrollTop centres the
                    // selection, is pulled back so the last page stays full, and is clamped at 0.
                    // With 7 items and 4 rows, selection 5 gives 3, and selection 6 gives 4,
                    // pulled back to 3.
                    visibleRows = (GameConfig.bounds[3] - y) / (font.getHeight() + 3);
                    scrollTop = menuSelection - (visibleRows >> 1);
                    if (scrollTop + visibleRows > menuItems.length) {
                        scrollTop = menuItems.length - visibleRows;
                    }

                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }

                    int unused = 0;

                    for (int row = scrollTop; row - scrollTop < visibleRows && row < menuItems.length; ++row) {
                        font.drawString(graphics, menuItems[row], GameCanvas.screenWidth >> 1, y, 1 | 0x10);
                        if (row == menuSelection) {
                            // The cursor image is split: its left half is clipped in 5 pixels left
                            // of the text and its right half 5 pixels right of it, framing the
                            // selected item.
                            int left = (GameCanvas.screenWidth - font.stringWidth(menuItems[row]) - cursorImage.getWidth() >> 1) - 5;
                            graphics.setClip(left, y - cursorImage.getHeight(), cursorImage.getWidth() >> 1, cursorImage.getHeight() << 1);
                            graphics.drawImage(cursorImage, left, y, 0x10 | 4);
                            int right = (GameCanvas.screenWidth + font.stringWidth(menuItems[row]) - cursorImage.getWidth() >> 1) + 5;
                            graphics.setClip(right + (cursorImage.getWidth() >> 1), y - cursorImage.getHeight(), cursorImage.getWidth() >> 1, cursorImage.getHeight() << 1);
                            graphics.drawImage(cursorImage, right, y, 0x10 | 4);
                        }

                        y += font.getHeight() + 3;
                    }
                    break;
                case 3:
                    font.drawString(graphics, Main.highScoresLabel, GameConfig.bounds[0] + (GameConfig.bounds[2] - GameConfig.bounds[0] >> 1), GameConfig.bounds[1], 1 | 0x10);
                    drawHighScores(graphics);
                    break;
                case 4:
                    drawHelp(graphics);
                    drawNameEntry(graphics);
                    break;
                case 5:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                default:
                    break;
                case 6:
                    drawTextList(graphics, false, helpLinesA);
                    break;
                case 7:
                    drawTextList(graphics, false, helpLinesB);
                    break;
                case 13:
                    if (Main.cheatOn) {
                        drawTextList(graphics, true, menuLinesA);
                    } else {
                        drawTextList(graphics, true, menuLinesB);
                    }
            }

        }
    }

    /**
     * Reads store "hs": record 1 holds level, optionFlag and a 16-bit big-endian bestScore, record
     * 2 holds the sound flag, and records 3..22 hold ten name/score pairs. Any exception is
     * swallowed, leaving whatever was already loaded or set as defaults.
     */
    public static void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("hs", true);
            int numRecords = store.getNumRecords();
            if (numRecords >= 1) {
                byte[] record = store.getRecord(1);
                level = record[0];
                optionFlag = record[1];
                bestScore = ((record[2] & 255) << 8) + (record[3] & 255);
                // bestScore is built from two masked bytes, so it is 0..65535. A level outside
                // 1..5 or a negative optionFlag resets all three values to the defaults.
                if (level < 1 || level > 5 || bestScore < 0 || optionFlag < 0) {
                    bestScore = 0;
                    level = -1;
                    optionFlag = (byte) GameConfig.defaults[1];
                }
            } else {
                bestScore = 0;
                level = -1;
                optionFlag = (byte) GameConfig.defaults[1];
            }

            if (numRecords >= 2) {
                SceneManager.soundOn = store.getRecord(2)[0] != 0;
            }

            // Score entries are read only when all 22 records exist (2 settings records plus 10
            // pairs); names are at odd ids from 3 and scores at even ids from 4.
            if (numRecords >= 22) {
                for (int i = 0; i < 10; ++i) {
                    byte[] record = store.getRecord(i * 2 + 3);
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));

                    highScoreNames[i] = stream.readUTF();

                    if (highScoreNames[i] == null || highScoreNames[i].equals("")) {
                        highScoreNames[i] = Main.emptyText;
                    }

                    byte[] valueRecord = store.getRecord(i * 2 + 4);
                    // Scores are two big-endian bytes, so bytes 0x01, 0x2C read back as 300.
                    highScores[i] = valueRecord == null ? 0 : valueRecord[0] << 8 & '\uff00' | valueRecord[1] & 255;
                    stream.close();
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Splits text into lines no wider than maxWidth font pixels, breaking at spaces and forcing
     * breaks at newlines; the separator character itself is dropped. cursor marks the last
     * consumed position, starts at -1, and each line starts just after it. Example: when "ab cd"
     * fits but "ab cd ef" does not, "ab cd ef" becomes "ab cd" and "ef".
     */
    public static String[] wrapText(int maxWidth, String text) {
        Vector lines = new Vector();
        String[] result = null;

        int unused2 = 0;
        int cursor = -1;

        int lineCount = 0;
        do {
            int lineStart = cursor + 1;
            int lineEnd;

            do {
                // The next word ends at the nearest of the next space, the next newline or the end
                // of the text; lineEnd is where the current line must stop.
                int spaceIdx = text.indexOf(" ", cursor + 1);
                int wordEnd = spaceIdx != -1 ? spaceIdx : text.length();
                int newlineIdx = text.indexOf("\n", cursor + 1);
                lineEnd = newlineIdx != -1 ? newlineIdx : text.length();
                if (lineEnd < wordEnd) {
                    wordEnd = lineEnd;
                }

                if (font.stringWidth(text.substring(lineStart, wordEnd)) > maxWidth) {
                    // A single word wider than the line still takes a line of its own.
                    if (cursor < lineStart) {
                        cursor = wordEnd;
                    }
                    break;
                }

                // The word fits, so it is taken. The inner loop ends at a newline or at the end of
                // the text, leaving cursor on that newline so the next line starts after it.
                cursor = wordEnd;
            } while (cursor != lineEnd && cursor != text.length());

            if (lines != null) {
                lines.addElement(text.substring(lineStart, cursor));
            }

            ++lineCount;
        } while (cursor < text.length());

        result = new String[lines.size()];
        lines.copyInto(result);

        return result;
    }

    // A level of 1..5 stores the current progress; -17 stores only the settings records.
    public static void saveRecords(byte newLevel) {
        // newLevel 1..5 writes that level together with Hud.stats.lives and Hud.timeLeft. -17
        // writes record 1 from memory plus the sound flag and then stops. Any other value also
        // rewrites all twenty score records.
        byte tmpLevel = newLevel;

        try {
            RecordStore store = RecordStore.openRecordStore("hs", true);
            int numRecords = store.getNumRecords();

            byte[] buffer = new byte[32];
            if (tmpLevel >= 1 && tmpLevel <= 5) {
                level = tmpLevel;
                buffer[0] = tmpLevel;
                // Kept in memory too, so that a later save writes the same values back.
                buffer[1] = optionFlag = (byte) Hud.stats.lives;
                // Only the low 16 bits are stored: a timeLeft of 70000 is saved, and kept in
                // bestScore, as 4464.
                bestScore = Hud.timeLeft & 65535;
                buffer[2] = (byte) (Hud.timeLeft >> 8 & 255);
                buffer[3] = (byte) (Hud.timeLeft & 255);
            } else {
                buffer[0] = level;
                buffer[1] = optionFlag;
                buffer[2] = (byte) (bestScore >> 8 & 255);
                buffer[3] = (byte) (bestScore & 255);
            }

            // An empty store gets the record through addRecord. In a store without deletions, RMS
            // gives the first record id 1 and each later one the next id, which keeps ids matching
            // the positions loadRecords reads.
            if (numRecords <= 0) {
                store.addRecord(buffer, 0, 4);
            } else {
                store.setRecord(1, buffer, 0, 4);
            }

            buffer[0] = (byte) (SceneManager.soundOn ? 1 : 0);
            if (numRecords <= 1) {
                store.addRecord(buffer, 0, 1);
            } else {
                store.setRecord(2, buffer, 0, 1);
            }

            if (tmpLevel == -17) {
                store.closeRecordStore();
                return;
            }

            if (tmpLevel < 1 || tmpLevel > 5) {
                // Each pair is added while the store is still too short to hold it, and otherwise
                // overwritten in place at ids i*2+3 and i*2+4.
                for (int i = 0; i < 10; ++i) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream dataStream = new DataOutputStream(stream);
                    dataStream.writeUTF(highScoreNames[i]);
                    byte[] nameBytes = stream.toByteArray();
                    if (numRecords <= i * 2 + 2) {
                        store.addRecord(nameBytes, 0, nameBytes.length);
                    } else {
                        store.setRecord(i * 2 + 3, nameBytes, 0, nameBytes.length);
                    }

                    // Scores are written as two big-endian bytes, so only values 0..65535 survive
                    // a save and reload unchanged.
                    buffer[0] = (byte) (highScores[i] >> 8 & 255);
                    buffer[1] = (byte) (highScores[i] & 255);
                    if (numRecords <= i * 2 + 3) {
                        store.addRecord(buffer, 0, 2);
                    } else {
                        store.setRecord(i * 2 + 4, buffer, 0, 2);
                    }

                    dataStream.close();
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

    }
}
