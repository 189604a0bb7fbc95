import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Menu screens, menu background animation and high score storage.
 */
public class HighScores
{

/**
 * First visible item of the paged menu list.
 */
public static int firstVisible;
/**
 * Number of visible items in the menu list.
 */
public static int visibleCount;
/**
 * Time in ms each bird takes to cross the screen.
 */
public static long[] birdDurations;
/**
 * Whether each bird moves from the right side to the left.
 */
public static boolean[] birdFromRight;
/**
 * Current animation frame of each bird.
 */
public static byte[] birdFrames;
/**
 * Time of the last animation frame change of each bird.
 */
public static long[] birdFrameTimes;
/**
 * Time each bird started its current flight.
 */
public static long[] birdStartTimes;
/**
 * Per bird: current x, current y, start y and the y used to compute the vertical drift.
 */
public static int[][] birdPositions;
/**
 * Key codes that must be pressed in order on the main menu to toggle cheats.
 */
public static int[] cheatKeyCodes;
/**
 * X offset for the scrolling city.
 */
public static int cityScrollX;
/**
 * Sway offsets with a 14 second period.
 */
public static int cloudShiftA;
public static int cloudShiftB;
/**
 * Start time of the current 14 second sway cycle.
 */
public static long swayTimeA;
/**
 * Offsets of the first layer image drawn on the left.
 */
public static int bobA;
public static int bobB;
/**
 * Start time of the current 6 second sway cycle.
 */
public static long swayTimeB;
/**
 * Start time of the current 5 second sway cycle.
 */
public static long swayTimeC;
/**
 * Start time of the current 4 second sway cycle.
 */
public static long swayTimeD;
/**
 * Position in {@link #cheatKeyCodes} of the next expected key.
 */
public static int cheatIndex;
public static int pressCount;
/**
 * Index after the last line drawn by {@link #drawLines}.
 */
static int lastDrawnIndex;

/**
 * Lines shown on the info screen.
 */
public static String[] infoLines;
/**
 * Level of the saved game, or -1 when there is no saved game.
 */
public static byte savedLevel = -1;
/**
 * Second byte of the saved game record (player health when the game was saved).
 */
public static byte savedHealth;
/**
 * Index of currently selected menu choice.
 */
public static byte menuCursor;
/**
 * Name being entered for a new high score.
 */
public static String playerName;
/**
 * Score to be entered into the high score table.
 */
public static int playerScore;
/**
 * Array with current high score users' names.
 */
public static String[] scoreNames;
/**
 * Array with current high scores.
 */
public static int[] scoreValues;
/**
 * Random number generator for the bird paths.
 */
public static Random random;
/**
 * Overlay drawn over the top of the menu background.
 */
public static Image skyOverlay;
/**
 * Animation strip of the small flying birds, 6 pixels per frame.
 */
public static Image birdImage;
/**
 * Image of the scrolling city skyline.
 */
public static Image cityImage;
/**
 * Offsets of the second copy of the first layer image.
 */
public static int bobC, bobD;
/**
 * Offsets of the second and third layer images.
 */
public static int bobE, bobF;
/**
 * Background layer images.
 */
public static Image layerImage1;
public static Image layerImage2;
public static Image layerImage3;
/**
 * Publisher logo shown before the splash screen.
 */
public static Image titleImage;
/**
 * Offset from where the splash image should be drawn.
 */
public static int logoX;
/**
 * Offset from where the splash image should be drawn.
 */
public static int logoY;
/**
 * Top of the panel.
 */
public static Image topPanel;
/**
 * Middle of the panel.
 */
public static Image middlePanel;
/**
 * Bottom of the panel.
 */
public static Image bottomPanel;
/**
 * Splash screen image.
 */
public static Image splashImage;
/**
 * Arrow image for the menus.
 */
public static Image arrowImage;

/**
 * Time of the last city scroll step.
 */
public static long cityScrollTime;
/**
 * Texts of the main menu items.
 */
public static String[] menuItems;
/**
 * Index after the last high score drawn.
 */
static int visibleEnd;
/**
 * First line shown by the scrolling text screens.
 */
static int listScroll;
/**
 * Wrapped text shown when cheats are switched off.
 */
public static String[] cheatOffLines;
/**
 * Wrapped text shown when cheats are switched on.
 */
public static String[] cheatOnLines;
/**
 * Index in {@link Main#alphabet} of the character currently being edited.
 */
public static int charIndex;
/**
 * Wrapped credits lines.
 */
public static String[] creditsLines;
/**
 * Wrapped help lines.
 */
public static String[] helpLines;
/**
 * First high score shown on the high scores screen.
 */
static int scrollIndex;
/**
 * Score stored with the saved game.
 */
public static int savedScore = 0;

static
{
  // Same default as used when the saved record is missing or invalid.
  savedHealth = (byte)GameData.startHealth[1];
  splashImage = null;
  cityImage = null;
  cityScrollX = 50;
  cityScrollTime = 0;
  birdImage = null;
  birdPositions = null;
  birdFromRight = null;
  birdFrames = null;
  birdFrameTimes = birdStartTimes = birdDurations = null;
  skyOverlay = null;
  cloudShiftA = cloudShiftB = 0;
  swayTimeA = 0;
  layerImage1 = layerImage2 = layerImage3 = null;
  bobA = bobB = bobC = bobD = bobE = bobF = 0;
  swayTimeB = swayTimeC = swayTimeD = 0;
  topPanel = middlePanel = bottomPanel = null;
  arrowImage = null;
  // The cursor starts at 1 because item 0 is offered only when a game can be continued.
  menuCursor = 1;
  scoreValues = null;
  scrollIndex = visibleEnd = pressCount = charIndex = 0;
  playerName = "";
  playerScore = 0;
  helpLines = creditsLines = cheatOnLines = cheatOffLines = null;
  cheatKeyCodes = new int[] { Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM4 };
  cheatIndex = listScroll = lastDrawnIndex = 0;
  visibleCount = 4;
}

// ............................................................................

static void layoutPanels(Graphics g)
{
int x = GameCanvas.screenWidth >> 1;
int h1 = topPanel.getHeight(), h2 = middlePanel.getHeight(), h3 = bottomPanel.getHeight();
if((h1 + h2 + h3) > GameCanvas.screenHeight)
 {
 // panel does not fit: clip the middle part and pin the bottom to the screen edge
 g.drawImage(topPanel, x, 2, Graphics.TOP | Graphics.HCENTER);
 // The clip ends just under the top edge of the bottom part, which is pinned 2 pixels above the
 // screen edge. No middle part pixels show below it.
 g.setClip(0, 2 + h1, GameCanvas.screenWidth, GameCanvas.screenHeight - 3 - h3 - h1);
 g.drawImage(middlePanel, x, 2 + h1, Graphics.TOP | Graphics.HCENTER);
 g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
 g.drawImage(bottomPanel, x, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
 // When the middle image is shorter than the room below the top part, the menu is centred in that
 // room. Otherwise it starts 4 pixels under the top part.
 Layout.offsetY = (GameCanvas.screenHeight - h1 - (h3 / 2) >
      middlePanel.getHeight() ?
      2 + h1 + ((GameCanvas.screenHeight - h1 - (h3 / 2) -
      middlePanel.getHeight()) >> 1) : 4 + h1);
 GameData.panelTextBounds[1] = 4 + h1;
 GameData.panelTextBounds[3] = GameCanvas.screenHeight - h3 + h3 / 2;
 }
else
 {
 // panel fits: stack the three parts
 int y = (GameCanvas.screenHeight > 200 ? 37 : (GameCanvas.screenHeight - h1 - h2 - h3) >> 1);
 g.drawImage(topPanel, x, y, Graphics.TOP | Graphics.HCENTER);
 g.drawImage(middlePanel, x, y + h1, Graphics.TOP | Graphics.HCENTER);
 g.drawImage(bottomPanel, x, y + h1 + h2, Graphics.TOP | Graphics.HCENTER);
 // h2 is the middle height, so this lands a quarter of the bottom height below the top part. With
 // y 37, h1 20 and h3 16, offsetY is 63.
 Layout.offsetY = 2 + y + h1 + ((h2 + (h3 / 2) - middlePanel.getHeight()) >> 1);
 GameData.panelTextBounds[1] = 2 + y + h1;
 GameData.panelTextBounds[3] = y + h1 + h2 + (h3 / 2);
 }
Layout.offsetX = x;
// The text edges sit 20 pixels inside the middle part. Entries 0 and 2 hold x values, 1 and 3 y
// values. Screen width 176 and a middle width of 150 give 33 and 143.
GameData.panelTextBounds[0] = x - (middlePanel.getWidth() >> 1) + 20;
GameData.panelTextBounds[2] = x + (middlePanel.getWidth() >> 1) - 20;
GameData.listBottom = GameData.panelTextBounds[3];
}
// ............................................................................
/**
 * Loads the images, font, stored records and wrapped texts used by the menu screens and sets up
 * the flying birds.
 */

public static void loadResources(){
splashImage = Main.loadImage("ss");
titleImage = Main.loadImage("herocraft");
Main.state = -1;
// Clamped so a splash larger than the screen starts at the edge.
logoX = (GameCanvas.screenWidth - splashImage.getWidth()) >> 1; if(logoX < 0) logoX = 0;
logoY = (GameCanvas.screenHeight - splashImage.getHeight()) >> 1; if(logoY < 0) logoY = 0;
// load in the bird vars
birdPositions = new int[3][4]; birdFrames = new byte[3];
birdFrameTimes = new long[3]; birdDurations = new long[3];
birdStartTimes = new long[3]; birdFromRight = new boolean[3];
// set the bird vars
long t = System.currentTimeMillis();
// create our random number generator and set its seed value
random = new Random(); random.setSeed(t);
for(int i = 0; i < 3; i++) {
 // Start y lies between 90 and screenHeight - 31, e.g. 90 to 177 for height 208. At a height of
 // exactly 120 the modulo divides by zero.
 birdPositions[i][2] = Math.abs(random.nextInt() %
     (GameCanvas.screenHeight - 120)) + 90;
 birdPositions[i][3] = birdPositions[i][2] + (random.nextInt() % 30);
 birdFrames[i] = 0;
 birdFrameTimes[i] = t - i * 500 / 3;
 // The remainder lies in -99..99, so a flight lasts 200 to 39800 ms. A remainder of -50 gives
 // 10000 ms.
 birdDurations[i] =
     20000 * Math.abs(100 + (random.nextInt() % 100)) / 100;
 // Backdating the start by thirds of the duration, and the frame time by about 166 ms per bird,
 // spreads the birds across the screen and out of step from the first frame.
 birdStartTimes[i] = t - i * birdDurations[i] / 3;
 birdFromRight[i] = (random.nextInt() % 2 == 0);
}
birdImage = Main.loadImage("b");
if(GameCanvas.screenHeight > 128){
cityImage = Main.loadImage("cl");
skyOverlay = Main.loadImage("bl");
layerImage1 = Main.loadImage("r1");
layerImage2 = Main.loadImage("r2");
layerImage3 = Main.loadImage("r3");
}
topPanel = Main.loadImage("mp_top");
middlePanel = Main.loadImage("mp_middle");
bottomPanel = Main.loadImage("mp_bottom");
arrowImage = Main.loadImage("a");
BitmapFont.loadFont(Main.instance, "/fonts/");
// The table is filled with empty slots first, so missing records leave defaults. The arrays must
// exist before loadRecords writes into them.
scoreNames = new String[10];
scoreValues = new int[10];
// initialize all the high score records to 0
for(int i = 0; i < 10; i++)
  {
  scoreNames[i] = Main.emptyText;
  scoreValues[i] = 0;
  }
loadRecords();
// The font is loaded above because wrapping measures text with it.
helpLines = wrapText(middlePanel.getWidth() - 30, Main.helpText);
Main.helpText = null;
creditsLines = wrapText(middlePanel.getWidth() - 30, Main.creditsText);
Main.creditsText = null;
cheatOnLines =  wrapText(middlePanel.getWidth() - 30, Main.cheatOnText);
Main.cheatOnText = null;
cheatOffLines = wrapText(middlePanel.getWidth() - 30, Main.cheatOffText);
Main.cheatOffText = null;
}
// ............................................................................
/**
 * Updates the flying birds and, on screens taller than 128 pixels, the scrolling city and
 * the swaying background layers.
 */
public static void updateAnimations(long t){
// scroll the city
if(GameCanvas.screenHeight > 128)
  {
  if(cityScrollTime == 0) cityScrollTime = t;
  else if(cityScrollTime + 100 < t)
    {
    cityScrollTime = t;
    cityScrollX++;
    // The city moves one pixel per 100 ms and wraps at its own width.
    if(null != cityImage && cityScrollX >= cityImage.getWidth()) cityScrollX = 0;
    }
  }
for(int i = 0; i < 3; ++i){
// start a new random path once the bird has finished crossing
if(birdStartTimes[i] + birdDurations[i] < t){
birdFrameTimes[i] = t;
birdStartTimes[i] = t;
birdDurations[i] =
    20000 * Math.abs(100 + (random.nextInt() % 100)) / 100;
birdFrames[i] = 0;
birdPositions[i][2] =
    Math.abs(random.nextInt() % (GameCanvas.screenHeight - 120)) + 90;
birdPositions[i][3] = birdPositions[i][2] + (random.nextInt() % 30);
birdFromRight[i] = ((random.nextInt() % 2 == 0));
}
if(birdFrameTimes[i] + 500 < t){
birdFrameTimes[i] = t;
birdFrames[i]++;
// Frames run 0, 1, 2, -1 and repeat. Paint uses the absolute value, so the strip plays 0, 1, 2, 1,
// 0, 1, 2, 1 back and forth.
if(birdFrames[i] >= 3) birdFrames[i] = -1;
}
// x runs from 0 to width + 12 over the flight. The shift by 6 makes the 6 pixel sprite start and
// end fully off screen. With width 176 it goes from -6 to 182, or from 182 to -6 when coming from
// the right.
birdPositions[i][0] = (int)((12 + GameCanvas.screenWidth) *
      (t - birdStartTimes[i]) / birdDurations[i]);
if(birdFromRight[i])
  birdPositions[i][0] = (6 + GameCanvas.screenWidth - birdPositions[i][0]);
else
  birdPositions[i][0] -= 6;
// y moves away from entry [3]. Over the flight it drifts by [2] - [3], at most 29 pixels either
// way, since nextInt() % 30 lies in -29..29.
birdPositions[i][1] = (int)(birdPositions[i][2] +
      ((birdPositions[i][2] - birdPositions[i][3]) *
      (t - birdStartTimes[i]) / birdDurations[i]));
}
if(GameCanvas.screenHeight <= 128) return;
// Zero marks a cycle not yet started. Resetting before the offsets are computed keeps t -
// swayTimeA within 0..14000, so neither half goes negative.
if(swayTimeA == 0) swayTimeA = t;
else if(swayTimeA + 14000 < t){
swayTimeA = t;
}
// Triangle wave: the offsets rise over the first half of the 14 s cycle and fall back over the
// second. At 3500 ms in, cloudShiftA is 6 and cloudShiftB is 3.
if(t - swayTimeA < 7000){
cloudShiftA = (int)(12 * (t - swayTimeA) / 7000);
cloudShiftB = (int)(6 * (t - swayTimeA) / 7000);
}
else{
cloudShiftA = (int)(12 * (swayTimeA + 14000 - t) / 7000);
cloudShiftB = (int)(6 * (swayTimeA + 14000 - t) / 7000);
}
if(swayTimeB == 0) swayTimeB = t;
else if(swayTimeB + 6000 < t){
swayTimeB = t;
}
// Same shape with a 6 s cycle: bobA peaks at 4 and bobB at 2 after 3 s.
if(t - swayTimeB < 3000)
{
 bobA = (int)(4 * (t - swayTimeB) / 3000);
 bobB = (int)(2 * (t - swayTimeB) / 3000);
}
else
{
 bobA = (int)(4 * (swayTimeB + 6000 - t) / 3000);
 bobB = (int)(2 * (swayTimeB + 6000 - t) / 3000);
}
if(swayTimeC == 0) swayTimeC = t;
else if(swayTimeC + 5000 < t) swayTimeC = t;
if(t - swayTimeC < 2500)
{
 bobC = (int)(4 * (t - swayTimeC) / 2500);
 bobD = (int)(2 * (t - swayTimeC) / 2500);
}
else
{
 bobC = (int)(4 * (swayTimeC + 5000 - t) / 2500);
 bobD = (int)(2 * (swayTimeC + 5000 - t) / 2500);
}
if(swayTimeD == 0) { swayTimeD = t; }
else if(swayTimeD + 4000 < t)
  {
  swayTimeD = t;
  }
if(t - swayTimeD < 2000)
{
 bobE = (int)(4 * (t - swayTimeD) / 2000);
 bobF = (int)(2 * (t - swayTimeD) / 2000);
}
else
{
 bobE = (int)(4 * (swayTimeD + 4000 - t) / 2000);
 bobF = (int)(2 * (swayTimeD + 4000 - t) / 2000);
}
}

// ............................................................................

/**
 * Inserts {@link #playerName} with {@link #playerScore} into its place in the list and saves the table.
 */
public static void addHighScore(){
int firstLowScore = 0, append = 0, lastIndex = 0;
// This stops at the first entry below playerScore, so a tie ranks after the older entries.
for(firstLowScore = 0; firstLowScore < 10 && scoreValues[firstLowScore] >= playerScore; ++firstLowScore){}
// Shifting from index 8 down drops the old tenth entry. playerScore must beat at least one entry
// so that firstLowScore stays below 10.
for(int i = 8; i >= firstLowScore; i--)
{
scoreNames[i + 1] = scoreNames[i];
scoreValues[i + 1] = scoreValues[i];
}
scoreNames[firstLowScore] = playerName;
scoreValues[firstLowScore] = playerScore;
// -1 is neither a level nor -17, so the whole table is written.
saveRecords((byte)-1);
}

// ............................................................................

/**
 * Checks whether any stored high score is lower than the given score.
 * @param score Score to compare.
 */

public static boolean hasLowerScore(int score){
for(int i = 0; i < 10; i++) if(scoreValues[i] < score) return true;
return false;
}

// ............................................................................

/**
 * Draws the high scores list.
 * @param g <code>Graphics</code> object used to draw the high scores.
 */
static void drawScores(Graphics g){
// Entries start two lines below the title.
int yPos = GameData.panelTextBounds[1] + ((BitmapFont.getLineHeight() + 1) << 1);
for(int i = scrollIndex; i < 10; i++){
if (yPos > GameData.listBottom) { visibleEnd = i; return; }
BitmapFont.drawText(g, (i + 1) + ". " +
      scoreNames[i], GameData.panelTextBounds[0], yPos,
      Graphics.LEFT | Graphics.TOP);
BitmapFont.drawText(g, "" + scoreValues[i],
      GameData.panelTextBounds[2], yPos, Graphics.RIGHT | Graphics.TOP);
yPos += BitmapFont.getLineHeight() + 1;
}
visibleEnd = 10;
}

// ............................................................................

/**
 * Draws the name being entered and the hint text below it.
 * @param g <code>Graphics</code> object to draw the information.
 */
static void drawNameEntry(Graphics g){
int height = GameData.panelTextBounds[1] + ((BitmapFont.getLineHeight() + 1) * 3);
BitmapFont.drawText(g, playerName, GameCanvas.screenWidth >> 1, height, Graphics.TOP | Graphics.HCENTER);
BitmapFont.drawText(g, Main.useArrowText, GameCanvas.screenWidth >> 1,
      height + ((BitmapFont.getLineHeight() + 1) << 1), Graphics.TOP | Graphics.HCENTER);
}

// ............................................................................

/**
 * Draws the info lines centered.
 * @param g <code>Graphics</code> object to draw the information.
 */
static void drawInfo(Graphics g){
// set the list scroll back to 0
listScroll = 0;
drawLines(g, true, infoLines);
}

// ............................................................................

/**
 * Draws all lines of the given array.  The lines are drawn starting from the {@link #listScroll currently selected}
 * index and drawn until the bottom of the panel is reached.
 * @param g <code>Graphics</code> object to draw the information.
 * @param aligned If true, each line will be aligned to the center of the panel; if false, each line will be aligned
 * to the left side of the panel.
 * @param lineArray Array to be drawn.
 */

public static void drawLines(Graphics g, boolean aligned, String[] lineArray){
// set positions for centering/left alignment
int originX = GameData.panelTextBounds[0];
int alignment = Graphics.LEFT | Graphics.TOP;
if(aligned) {
originX = GameData.panelTextBounds[0] + ((GameData.panelTextBounds[2] - GameData.panelTextBounds[0]) >> 1);
alignment = Graphics.HCENTER | Graphics.TOP; }
int drawY = 0;
// starting from where the list is scrolled to, draw all the lines
for(int i = listScroll; i < lineArray.length; i++)
  {
  drawY = GameData.panelTextBounds[1] + ((i - listScroll) *
      (BitmapFont.getLineHeight() + 1));
  // A line whose top is still at or above panelTextBounds[3] is drawn. lastDrawnIndex then marks
  // the first line left out.
  if(drawY > GameData.panelTextBounds[3]) {
  lastDrawnIndex = i;
  return;
  }
  BitmapFont.drawText(g, lineArray[i], originX, drawY, alignment);
  }
lastDrawnIndex = lineArray.length;
}

// ............................................................................

/**
 * Handles keys for the main menu, the text screens, the high scores screen and the name entry screen.
 */
public static void handleKeys(){
if(Main.state == -1 || Main.state == 1 || Main.state == 8) return;
if(Main.state == 2){
// cheats check first
if(cheatKeyCodes[cheatIndex] == KeyState.keyCode){
++cheatIndex;
if(cheatIndex == cheatKeyCodes.length){
cheatIndex = 0;
Main.cheatsEnabled = !Main.cheatsEnabled;
listScroll = 0;
Main.state = 13;
}
}
else
cheatIndex = 0;
// then check the arrows
if(KeyState.gameAction == Canvas.UP){
menuCursor--;
// wrap to the last item; item 0 is only selectable when a game can be continued
if(((Main.gamePaused || savedLevel > 0) && menuCursor < 0) ||
(!Main.gamePaused && savedLevel <= 0 && menuCursor <= 0))
menuCursor = 6;
}
else if(KeyState.gameAction == Canvas.DOWN)
{
menuCursor++;
// Wrapping down goes to item 0 only when a game can be continued, otherwise to item 1.
if(menuCursor >= 7) menuCursor = (byte)((!Main.gamePaused && savedLevel <= 0) ? 1 : 0);
}
else if(KeyState.gameAction == Canvas.FIRE ||
 KeyState.keyCode == -6 ||
 KeyState.keyCode == -7 ||
 KeyState.keyCode == -5)
{
switch(menuCursor){
case 0:
KeyState.onKeyReleased();
Main.stopSound();
Main.continueGame();
break;
case 1:
Main.beginNewGame();
break;
case 2:
scrollIndex = 0;
Main.state = 3;
break;
case 3:
if(SoundPlayer.soundEnabled){
SoundPlayer.soundEnabled = false;
Main.stopSound();
}
else{
SoundPlayer.soundEnabled = true;
Main.playSound(0, -1);
}
// -17 stores only the saved game and sound records
saveRecords((byte)-17);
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
(new CleanupThread()).start();
break;
}
}
}
else if(Main.state == 6){
if(KeyState.gameAction == Canvas.UP){
if(listScroll > 0) listScroll--;
}
else if(KeyState.gameAction == Canvas.DOWN){
// lastDrawnIndex comes from the last paint of this list, so scrolling stops once its last line
// fits.
if(lastDrawnIndex < helpLines.length) listScroll++;
}
else if(KeyState.gameAction == Canvas.FIRE || KeyState.keyCode == -6 ||
     KeyState.keyCode == -7 ||
         KeyState.keyCode == -5)
Main.showMenu();
}
else if(Main.state == 7){
if(KeyState.gameAction == Canvas.UP){
if(listScroll > 0) listScroll--;
}
else if(KeyState.gameAction == Canvas.DOWN){
if(lastDrawnIndex < creditsLines.length) listScroll++;
}
else if(KeyState.gameAction == Canvas.FIRE || KeyState.keyCode == -6 ||
     KeyState.keyCode == -7 ||
         KeyState.keyCode == -5)
Main.showMenu();
}
else if(Main.state == 8 || Main.state == 13){
// if any action key is pressed then we continue
if(KeyState.gameAction == Canvas.FIRE || KeyState.keyCode == -6 ||
     KeyState.keyCode == -7 ||
         KeyState.keyCode == -5)
Main.showMenu();
}
else if(Main.state == 3){
// on the high scores screen, scroll up and down
if(KeyState.gameAction == Canvas.UP){
if(scrollIndex > 0) scrollIndex--;
}
else if(KeyState.gameAction == Canvas.DOWN){
// visibleEnd is 10 once the last entry was drawn, which stops further scrolling.
if(visibleEnd < 10) scrollIndex++;
}
else if(KeyState.gameAction == Canvas.FIRE || KeyState.keyCode == -6 ||
     KeyState.keyCode == -7 ||
         KeyState.keyCode == -5) Main.showMenu();
}
else if(Main.state == 4){
if(KeyState.gameAction == Canvas.UP){
// step to the next alphabet character and wrap
charIndex++;
if(charIndex > Main.alphabet.length() - 1) charIndex = 0;
// replace the character
if(playerName.length() > 0)
{
playerName = playerName.substring(0, playerName.length() - 1) +
   Main.alphabet.charAt(charIndex);
}
else{
playerName = "" + Main.alphabet.charAt(charIndex);
}
}
else if(KeyState.gameAction == Canvas.DOWN){
charIndex--;
if(charIndex < 0) charIndex = Main.alphabet.length() - 1;
// replace the character
if(playerName.length() > 0) playerName = playerName.substring(0, playerName.length() - 1) +
   Main.alphabet.charAt(charIndex);
else playerName = "" + Main.alphabet.charAt(charIndex);
}
else if(KeyState.gameAction == Canvas.LEFT){
// remove the last character
// if its the only character or there is none, reset it instead
if(playerName.length() <= 1){
charIndex = 0;
playerName = "" + Main.alphabet.charAt(0);
}
else{
playerName = playerName.substring(0, playerName.length() - 1);
// Resync charIndex with the new last character so UP and DOWN continue from it. A character
// outside the alphabet falls back to index 0.
charIndex = Main.alphabet.indexOf(playerName.charAt(playerName.length() - 1));
if(charIndex == -1) charIndex = 0;
}
}
else if(KeyState.gameAction == Canvas.RIGHT){
// append a character up to a max of 9 characters
if(playerName.length() < 9) {
charIndex = 0;
// New characters start as the first alphabet character, up to 9 in all.
playerName += Main.alphabet.charAt(0);
}
}
else if(KeyState.gameAction == Canvas.FIRE || KeyState.keyCode == -6 ||
     KeyState.keyCode == -7 ||
         KeyState.keyCode == -5){
addHighScore();
Main.state = 3;
}
}
}

/**
 * Reads a text resource and joins its lines, each followed by a newline.
 * @param text Name of the text resource.
 * @return Joined text.
 */

static String joinLines(String text)
{
String retVal = "";
String[] strs = readLines(text);
// Every line, the last included, gets a trailing newline.
for(int i = 0; i < strs.length; i++) retVal += strs[i] + "\n"; return retVal;
}

/**
 * Reads all UTF strings stored in the resource /txt/&lt;filename&gt;.t.
 */
static String[] readLines(String filename)
{
// read all lines into a string
String s;
Vector v = new Vector();
String text = "/txt/" + filename + ".t";
DataInputStream reader = new DataInputStream(Main.instance.getClass().getResourceAsStream(text));
try{
// readUTF never returns null. The loop ends when it throws at the end of the stream, so the empty
// catch is the normal exit. It also keeps the lines read before a bad entry, and a missing
// resource gives an empty array.
while((s = reader.readUTF()) != null)
  {
  v.addElement(s);
  System.out.println(s);
  }
}
catch(Exception err){ }
try{ reader.close(); } catch(Exception err){ }
String[] retVal = new String[v.size()]; for(int i = 0; i < v.size(); i++)
retVal[i] = (String)v.elementAt(i);
return retVal;
}

/**
 * Draws the logo, splash, intro or the menu screens with their animated background.
 * @param g <code>Graphics</code> object used to paint items into the game.
 */
public static void paint(Graphics g){
g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
if (Main.state == -1)
{
g.setColor(0xffffff);
g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
g.drawImage(titleImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
}
else if (Main.state == 1)
 {
 g.setColor(0x0);
 g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
 g.drawImage(splashImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
 }
else if(Main.state == 8)
  {
  // render the intro scene and check for the end of it
  IntroScene.load();
  IntroScene.render(g, Main.canvas);
  IntroScene.checkFinished();
  // keep the intro running while it is not finished
  if(!IntroScene.ready) Main.flow.finishLevel();
  }
else
  {
  g.setColor(0x95daff);
  g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  if(GameCanvas.screenHeight > 128)
    {
    if(null != cityImage)
      {
      // two copies so the scrolling city wraps seamlessly
      g.drawImage(cityImage, cityScrollX, 30, Graphics.TOP |
          Graphics.LEFT);
      g.drawImage(cityImage, cityScrollX - cityImage.getWidth(), 30,
          Graphics.TOP | Graphics.LEFT);
      }
    }
  for(int i = 0; i < 3; ++i){
  // The 6 by 3 clip shows one frame of the strip. Shifting the image left by frame * 6 brings that
  // frame under the clip.
  g.setClip(birdPositions[i][0], birdPositions[i][1], 6, 3);
  g.drawImage(birdImage,
      birdPositions[i][0] - Math.abs(birdFrames[i]) * 6,
      birdPositions[i][1],
      Graphics.TOP | Graphics.LEFT);
  }
  g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  if(GameCanvas.screenHeight > 128)
    {
    if(null != skyOverlay) g.drawImage(skyOverlay, 0, 0, Graphics.TOP | Graphics.LEFT);
    // swaying background layers
    if(null != layerImage1)
      {
      g.drawImage(layerImage1, 41 - bobA, - bobB, Graphics.TOP | Graphics.LEFT);
      g.drawImage(layerImage1, 117 - bobC, - bobD, Graphics.TOP | Graphics.LEFT);
      }
    if(null != layerImage2)
      {
      g.drawImage(layerImage2, 69 - bobE, - bobF, Graphics.TOP | Graphics.LEFT);
      }
    }
  layoutPanels(g);
  // This layer is drawn after the panels so it overlaps them.
  if(GameCanvas.screenHeight > 128 && null != layerImage3)
    {
    g.drawImage(layerImage3, 115 - bobE, - bobF,
      Graphics.TOP | Graphics.LEFT);
    }
  switch (Main.state)
    {
    case 2:
      // Draw a menu
      if(SoundPlayer.soundEnabled) menuItems[3] = Main.soundOnText;
      else menuItems[3] = Main.soundOffText;
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // keep the selected item near the middle of the visible page
      int offsetY = Layout.offsetY;
      visibleCount = ((GameData.panelTextBounds[3] - offsetY) /
          (BitmapFont.getLineHeight() + 3));
      // This centres the cursor on the page and clamps to the list. For example, with 7 items, 4
      // visible and cursor 6, 6 - 2 = 4 is clamped to 3, so items 3 to 6 show. If more items fit
      // than exist, firstVisible ends at 0.
      firstVisible = menuCursor - (visibleCount >> 1);
      if (firstVisible + visibleCount > menuItems.length)
      {
      	firstVisible = menuItems.length - visibleCount;
      }
      if (firstVisible < 0)
      {
      	firstVisible = 0;
      }
      int drawY = offsetY;
      // draw the menu items
      for(int i = firstVisible; (i - firstVisible) < visibleCount && i < menuItems.length; i++)
        {
        BitmapFont.drawText(g, menuItems[i], GameCanvas.screenWidth >> 1, drawY, Graphics.HCENTER | Graphics.TOP);
        // draw the arrows around the current choice
        if(i == menuCursor)
          {
          // The arrow image holds both arrows side by side. The clips show only its left half,
          // ending 5 pixels before the centred text, and only its right half, starting 5 pixels
          // after it.
          int x = GameCanvas.screenWidth - BitmapFont.getTextWidth(menuItems[i]) - arrowImage.getWidth();
          x >>= 1;
          // 5 is arbitrary for spacing
          x -= 5;
          g.setClip(x, drawY - arrowImage.getHeight(), arrowImage.getWidth() >> 1, arrowImage.getHeight() << 1);
          g.drawImage(arrowImage, x, drawY, Graphics.TOP | Graphics.LEFT);
          x = GameCanvas.screenWidth + BitmapFont.getTextWidth(menuItems[i]) - arrowImage.getWidth();
          x >>= 1;
          // 5 is arbitrary for spacing
          x += 5;
          g.setClip(x + (arrowImage.getWidth() >> 1), drawY - arrowImage.getHeight(),
          arrowImage.getWidth() >> 1, arrowImage.getHeight() << 1);
          g.drawImage(arrowImage, x, drawY, Graphics.TOP | Graphics.LEFT);
          }
        // next menu item
        drawY += BitmapFont.getLineHeight() + 3;
        }
      break;
    case 3:
      BitmapFont.drawText(g, Main.highscoresTitle, GameData.panelTextBounds[0] +
          ((GameData.panelTextBounds[2] - GameData.panelTextBounds[0]) >> 1),
          GameData.panelTextBounds[1], Graphics.TOP | Graphics.HCENTER);
      drawScores(g);
      break;
    case 4:
      drawInfo(g);
      drawNameEntry(g);
      break;
    case 6:
      drawLines(g, false, helpLines);
      break;
    case 7:
      drawLines(g, false, creditsLines);
      break;
    case 13:
      if(Main.cheatsEnabled) drawLines(g, true, cheatOnLines);
      else drawLines(g, true, cheatOffLines);
      break;
    }
  }
}

/**
 * Loads the saved game record, the sound setting and the high score table from the "hs" record store.
 * Invalid saved game data is reset to the defaults.
 */
public static void loadRecords()
{
try{
// see if the records exist
RecordStore rs = RecordStore.openRecordStore("hs", true);
int cnt = rs.getNumRecords();
if(cnt >= 1)
  {
  byte[] data = rs.getRecord(1);
  savedLevel = data[0];
  savedHealth = data[1];
  // A level outside 1 to 5 or a negative score or health counts as no saved game, and the same
  // defaults as an empty store are used.
  savedScore = ((data[2] << 8) & 0xff00) | (data[3] & 0xff);
  // sanity check
  if(savedLevel < 1 || savedLevel > 5 || savedScore < 0 ||
      savedHealth < 0) { savedScore =
      0; savedLevel = -1; savedHealth = (byte)GameData.startHealth[1]; }
  }
else { savedScore = 0; savedLevel = -1; savedHealth = (byte)GameData.startHealth[1]; }
// load the sound setting
if(cnt >= 2)
  {
  byte[] data = rs.getRecord(2); SoundPlayer.soundEnabled = (data[0] != 0);
  }
// if the high score records have been created, then load them
if(cnt >= 22)
  {
  // The table is only read when all 20 score records exist. Otherwise the values already in the
  // arrays stay.
  for(int i = 0; i < 10; i++){
  byte[] data = rs.getRecord(i * 2 + 3);
  DataInputStream is = new DataInputStream(new
      ByteArrayInputStream(data));
  scoreNames[i] = is.readUTF();
  if(null == scoreNames[i] || scoreNames[i].equals("")) scoreNames[i] = Main.emptyText;
  data = rs.getRecord(i * 2 + 4);
  // The masks undo the sign extension of the two bytes, giving 0 to 65535.
  scoreValues[i] = (data == null) ? 0 : ((data[0] << 8) & 0xff00) | (data[1] & 0xff);
  is.close();
  }
  }
rs.closeRecordStore();
}
catch(Exception e){ }
}

// ............................................................................

/**
 * Divides the string into lines of text that are no wider than the given width.
 * @param maxWidth Maximum width of line.
 * @param text <code>String</code> to be processed.
 * @return Processed array of lines.
 */
public static String[] wrapText(int maxWidth, String text)
{
// Lines break at spaces and newlines, which are not kept. Empty text gives one empty line, and a
// trailing newline gives a trailing empty line: "a\n" yields "a" and "".
Vector v = new Vector();
int start = 0, end = -1, save = 0;
do
  {
  // Starting one past the previous end skips the space or newline that ended the last line.
  start = end + 1;
  do
    {
    // find the next space
    int wordEnd = text.indexOf(" ", end + 1);
    wordEnd = (wordEnd == -1) ? text.length() : wordEnd;
    // find the next line break
    save = text.indexOf("\n", end + 1);
    save = (save == -1) ? text.length() : save;
    // a line break before the next space ends the word there
    if(save < wordEnd) wordEnd = save;
    // check if the line will fit in the width
    if(BitmapFont.getTextWidth(text.substring(start, wordEnd)) > maxWidth)
      {
      // a single word wider than the line still gets a line of its own
      if(end < start) end = wordEnd;
      break;
      }
    // otherwise increase the end to include the word
    end = wordEnd;
    }
  while(end != save && end != text.length());
  v.addElement(text.substring(start, end));
  }
while(end < text.length());
String[] result = new String[v.size()]; v.copyInto(result);
return result;
}

// ............................................................................

/**
 * Saves the game record, the sound setting and, unless a level is being saved, the high score table.
 * @param num Level 1 to 5 to store the current game for; -17 to store only the first two records;
 * any other value stores the existing game record and the high scores.
 */
public static void saveRecords(byte num)
{
try{
RecordStore rs = RecordStore.openRecordStore("hs", true);
int cnt = rs.getNumRecords();
// Layout of the "hs" store: record 1 holds the level, the health and the score (high byte first).
// Record 2 holds the sound flag. Records 3 to 22 alternate a UTF name and a two byte score for
// entries 0 to 9. Only the first four bytes of this buffer are ever used.
byte[] data = new byte[24 + 8];
// if a level is specified for saving
if(num >= 1 && num <= 5)
  {
  savedLevel = num;
  data[0] = num;
  // player health and score, kept in memory too for the next save and for Continue
  data[1] = savedHealth = (byte)GameScreen.player.health;
  savedScore = GameScreen.score & 0xffff;
  data[2] = (byte)((GameScreen.score >> 8) & 0xff);
  data[3] = (byte)(GameScreen.score & 0xff);
  }
else
  {
  data[0] = savedLevel;
  data[1] = savedHealth;
  data[2] = (byte)((savedScore >> 8) & 0xff);
  data[3] = (byte)(savedScore & 0xff);
  }
// first save the game record
if(cnt <= 0) rs.addRecord(data, 0, 4);
else rs.setRecord(1, data, 0, 4);
// next save the sound setting
data[0] = (byte)((SoundPlayer.soundEnabled) ? 1 : 0);
if(cnt <= 1) rs.addRecord(data, 0, 1);
else rs.setRecord(2, data, 0, 1);
// no further processing necessary
if(num == -17) { rs.closeRecordStore(); return; }
// high scores are only written when no level is being saved
if(num < 1 || num > 5){
for(int i = 0; i < 10; i++){
ByteArrayOutputStream bio = new ByteArrayOutputStream();
DataOutputStream os = new DataOutputStream(bio);
os.writeUTF(scoreNames[i]); byte[] nameData = bio.toByteArray();
// Missing records are appended and existing ones are overwritten. This relies on the store handing
// out ids in sequence, so that each added record lands on the id loadRecords reads: name at 2i+3,
// score at 2i+4.
if(cnt <= i * 2 + 2) rs.addRecord(nameData, 0, nameData.length);
else rs.setRecord(i * 2 + 3, nameData, 0, nameData.length);
// Scores are kept in 16 bits, so higher scores wrap. For example, 70000 is stored and read back as
// 4464.
data[0] = (byte)((scoreValues[i] >> 8) & 0xff);
data[1] = (byte)(scoreValues[i] & 0xff);
if(cnt <= i * 2 + 3) rs.addRecord(data, 0, 2);
else rs.setRecord(i * 2 + 4, data, 0, 2);
os.close();
}
}
rs.closeRecordStore();
}
catch(Exception e){ }
}
}
