/*
 * Drives the game end to end through Host. Each test starts its own emulated MIDlet, presses keys
 * or sets a few static fields to skip slow steps, then checks Main.state, game fields read by
 * reflection and colours counted in painted frames. Tests of what persists pass one
 * MemoryRecordStoreManager to two hosts in turn, stopping the first so its loops end before the
 * second starts. Timing comes from Host: a key is held 120 ms and followed by 40 ms, and waits
 * give up after 15 or 30 seconds, so each check after an action assumes the game loop has run
 * within that time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/** One test for each job in JOBS.md, driving the MIDlet in MicroEmulator through its keys. */
public class JobsTest {

    /**
     * Six digit keys entered in order on the menu; the cheat tests show that the full run switches
     * Main.cheatsEnabled and shows state 13, and that a second run switches it back.
     */
    static final int[] CHEAT = {Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM4};

    Host h;

    @After
    public void stop() throws Exception {
        // Null when Host.start threw before the assignment, leaving nothing to stop.
        if (h != null) {
            h.stop();
        }
    }

    /**
     * Reads the live list the game loop also changes, and takes the first sprite with a type from
     * 2 to 6, the range these tests treat as enemies; null while no such sprite has been added.
     */
    Object enemy() throws Exception {
        for (Object s : (Vector<?>) h.get("GameScreen", "sprites")) {
            if (h.num(s, "type") >= 2 && h.num(s, "type") <= 6) {
                return s;
            }
        }
        return null;
    }

    /** Takes the player's last health point, as an enemy landing on it does. */
    void destroyPlayer() throws Exception {
        // Health goes to 1 first, so that the single destroy call takes the last point and the
        // game moves on from play instead of only losing a point.
        Object player = h.get("GameScreen", "player");
        h.set(player, "health", 1);
        h.call(player, "destroy", System.currentTimeMillis());
    }

    @Test
    public void start_showsLogoThenSplashThenAnimatedMenu() throws Exception {
        h = Host.start();
        // State -1 is sampled at x 88, half the screen height, as soon as it is seen.
        h.waitState(-1);
        long logo = System.currentTimeMillis();
        assertEquals(0x3060c0, Host.rgb(h.paint(), 88, h.num("GameCanvas", "screenHeight") / 2));
        h.waitState(1);
        // At least 1300 ms must pass between first seeing state -1 and reaching state 1.
        assertTrue(System.currentTimeMillis() - logo >= 1300);
        h.waitState(2);
        assertTrue((Boolean) h.get(h.midlet(), "initialized"));
        // The city scroll offset and the first bird's x are each read 700 ms apart; a change in
        // both shows that the menu animates while idle.
        int city = h.num("HighScores", "cityScrollX");
        int birdX = ((int[][]) h.get("HighScores", "birdPositions"))[0][0];
        Thread.sleep(700);
        assertNotEquals(city, h.num("HighScores", "cityScrollX"));
        assertNotEquals(birdX, ((int[][]) h.get("HighScores", "birdPositions"))[0][0]);
        Image menu = h.paint();
        assertTrue(Host.count(menu, 0x95daff, 0, 0, 176, 200) > 0);
        assertTrue(Host.count(menu, 0x202040, 0, 60, 176, 100) > 100);
    }

    @Test
    public void menu_arrowsWrapPastContinueAndFireSelects() throws Exception {
        h = Host.start();
        h.waitState(2);
        // On a fresh store the cursor opens on item 1, and UP skips item 0 to wrap to the last
        // item, 6; DOWN from 6 wraps back to 1, again past 0.
        assertEquals(1, h.num("HighScores", "menuCursor"));
        h.action(Canvas.UP);
        assertEquals(6, h.num("HighScores", "menuCursor"));
        h.action(Canvas.DOWN);
        assertEquals(1, h.num("HighScores", "menuCursor"));
        h.action(Canvas.DOWN);
        assertEquals(2, h.num("HighScores", "menuCursor"));
        // Key code -6 selects the item under the cursor, item 2, which leads to state 3.
        h.key(-6);
        h.waitState(3);
    }

    @Test
    public void newGame_showsIntroTextsThenPlays() throws Exception {
        h = Host.start();
        h.waitState(2);
        // The cursor is still on item 1, so FIRE starts a new game.
        h.action(Canvas.FIRE);
        h.waitState(10);
        assertEquals(1, h.num("GameController", "level"));
        // The first enemy starts wholly off the right edge: its x is 176 plus its width.
        assertEquals(176 + h.num(enemy(), "width"), h.num(enemy(), "x"));
        // pageUntil pages with DOWN only in phase 11, so the frame is painted once that phase is
        // reached.
        h.waitFor("Main", "phase", 11);
        Image black = h.paint();
        // The pixel at (88, 20) must be black, with the box colour 0x202040 in the band from y
        // 150.
        assertEquals(0, Host.rgb(black, 88, 20));
        assertTrue(Host.count(black, 0x202040, 0, 150, 176, 70) > 50);
        h.pageUntil(11);
        h.waitFor("Main", "phase", 11);
        // Group 1 is also the group that GameScreen.startTitle picks.
        assertEquals(1, h.num("GameScreen", "messageGroup"));
        Image intro = h.paint();
        assertTrue(Host.count(intro, 0x806040, 0, 0, 176, 40) > 0);
        assertTrue(Host.count(intro, 0x4080c0, 0, 100, 176, 120) > 0);
        // DOWN moves to message 1; the next DOWN sets textBoxScroll to 3 and UP sets it back to 0.
        h.action(Canvas.DOWN);
        assertEquals(1, h.num("GameScreen", "messageIndex"));
        h.action(Canvas.DOWN);
        assertEquals(3, h.num("GameScreen", "textBoxScroll"));
        h.action(Canvas.UP);
        assertEquals(0, h.num("GameScreen", "textBoxScroll"));
        h.pageUntil(12);
        // overlayTransitionStartTime reads 0 once play runs, and an enemy must already be in the
        // list.
        assertEquals(0L, h.get("GameScreen", "overlayTransitionStartTime"));
        assertTrue(enemy() != null);
    }

    @Test
    public void play_keysMoveThePlayerEnemiesComeInAndTheHudShows() throws Exception {
        h = Host.start();
        h.newGame();
        Object player = h.get("GameScreen", "player");
        Object enemy = enemy();
        int y = h.num(player, "y");
        int viewY = h.num("GameScreen", "viewY");
        // Holding UP for 300 ms must lift the player by more than 4 pixels and move viewY up with
        // it.
        h.hold(h.canvas().getKeyCode(Canvas.UP), 300);
        assertTrue(h.num(player, "y") < y - 4);
        assertTrue(h.num("GameScreen", "viewY") < viewY);
        int x = h.num(player, "x");
        h.hold(h.canvas().getKeyCode(Canvas.RIGHT), 300);
        assertTrue(h.num(player, "x") > x + 4);
        x = h.num(player, "x");
        y = h.num(player, "y");
        // KEY_NUM1 moves diagonally: x and y must both fall by more than 4.
        h.hold(Canvas.KEY_NUM1, 300);
        assertTrue(h.num(player, "x") < x - 4);
        assertTrue(h.num(player, "y") < y - 4);
        Image play = h.paint();
        // The HUD is sought in 14 rows starting 18 above the bottom and in a 56x20 corner at the
        // top right.
        int bottom = h.num("GameCanvas", "screenHeight") - 18;
        assertTrue(Host.count(play, 0xe06020, 0, bottom, 176, 14) > 0);
        assertTrue(Host.count(play, 0x203040, 120, 0, 56, 20) > 0);
        // Waits up to 8 s for the first enemy to be wholly inside the 176 pixels, with x below 176
        // minus its width.
        long end = System.currentTimeMillis() + 8000;
        while (h.num(enemy, "x") >= 176 - h.num(enemy, "width") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(h.num(enemy, "x") < 176 - h.num(enemy, "width"));
        // With the player in the right half, the next one enters from the left without wrapping.
        h.set(player, "x", 150);
        Object list = h.get("GameScreen", "sprites");
        // Resetting spawnIndex to 0 and calling spawnNext directly adds a sprite without waiting
        // for the game to spawn one.
        h.set(list, "spawnIndex", 0);
        h.call(list, "spawnNext", System.currentTimeMillis(), true);
        Object left = null;
        // Walks a copy of the Vector because the game loop keeps changing the live list; if
        // several sprites match, the last one wins.
        for (Object s : new Vector<Object>((Vector<?>) list)) {
            left = h.num(s, "noWrap") == 1 && h.num(s, "x") < 0 ? s : left;
        }
        // Entering from the left it starts wholly off screen, so x equals minus its width.
        assertEquals(-h.num(left, "width"), h.num(left, "x"));
        end = System.currentTimeMillis() + 8000;
        // noWrap stays set while the sprite comes in; once it clears, x must lie from 0 up to, but
        // not including, 176 minus the width.
        while (h.num(left, "noWrap") == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(h.num(left, "x") >= 0 && h.num(left, "x") < 176 - h.num(left, "width"));
    }

    @Test
    public void clearLevel_showsWinTextsLoadsNextLevelAndStoresProgress() throws Exception {
        h = Host.start();
        h.waitState(2);
        // The cheat run ends in state 13, which FIRE leaves; with cheats on, '#' during play then
        // ends the level at once.
        for (int k : CHEAT) {
            h.key(k);
        }
        h.waitState(13);
        h.action(Canvas.FIRE);
        h.newGame();
        // Score 150 is set so that the stored progress can be checked afterwards.
        h.set("GameScreen", "score", 150);
        h.key('#');
        h.waitState(11);
        // Group 2 holds the texts shown after a cleared level.
        assertEquals(2, h.num("GameScreen", "messageGroup"));
        h.pageUntil(12);
        assertEquals(2, h.num("GameController", "level"));
        assertEquals(0xb7f1ff, h.num("GameScreen", "levelBGColour"));
        // Record 1 holds progress: byte 0 is the level and bytes 2 and 3 are the score, high byte
        // first, so 150 reads back as (0 << 8) | 150.
        byte[] progress = h.record(1);
        assertEquals(2, progress[0]);
        assertEquals(150, ((progress[2] & 0xff) << 8) | (progress[3] & 0xff));
    }

    @Test
    public void clearLastLevel_playsClosingSceneThenMenu() throws Exception {
        h = Host.start();
        // Setting the field skips the key sequence for turning cheats on.
        h.set("Main", "cheatsEnabled", true);
        h.newGame();
        // From level 5, '#' leads to state 8 instead of another level's texts.
        h.set("GameController", "level", (byte) 5);
        h.key('#');
        h.pageUntil(8);
        // The host's paint loads the scene; painting here before that would load it twice at once.
        h.waitFor("IntroScene", "ready", 1);
        assertTrue(Host.count(h.paint(), 0x304870, 0, 0, 176, 200) > 0);
        // Backdating IntroScene.startTime jumps through the scene: 6 s in shows a text box, 14 s
        // in a mostly white frame (over 10000 of the 176 × 200 = 35200 pixels), and 41 s in ends
        // it and returns to the menu.
        h.set("IntroScene", "startTime", System.currentTimeMillis() - 6000);
        Image box = h.paint();
        assertTrue(Host.count(box, 0x202040, 0, 100, 176, 120) > 0);
        h.set("IntroScene", "startTime", System.currentTimeMillis() - 14000);
        Image credits = h.paint();
        assertTrue(Host.count(credits, 0xffffff, 0, 0, 176, 200) > 10000);
        assertTrue(Host.count(credits, 0x202040, 0, 0, 176, 200) > 0);
        h.set("IntroScene", "startTime", System.currentTimeMillis() - 41000);
        h.waitState(2);
        // The menu is reached in phase 3, as after a lost game.
        assertEquals(3, h.num("Main", "phase"));
    }

    @Test
    public void lose_showsLostTextsThenMenu() throws Exception {
        h = Host.start();
        h.newGame();
        // Group 3 follows a lost game; paging through it returns to the menu with gamePaused false
        // and in phase 3.
        destroyPlayer();
        h.waitState(11);
        assertEquals(3, h.num("GameScreen", "messageGroup"));
        h.pageUntil(2);
        assertFalse((Boolean) h.get("Main", "gamePaused"));
        assertEquals(3, h.num("Main", "phase"));
    }

    @Test
    public void pause_softKeyAndHostPauseGoToMenuAndContinueResumes() throws Exception {
        h = Host.start();
        h.newGame();
        Object player = h.get("GameScreen", "player");
        // Key code -7 during play goes to the menu with gamePaused set.
        h.key(-7);
        h.waitState(2);
        assertTrue((Boolean) h.get("Main", "gamePaused"));
        int x = h.num(player, "x");
        // While paused, UP from item 1 stops on item 0, Continue, and FIRE resumes into state 12.
        h.action(Canvas.UP);
        assertEquals(0, h.num("HighScores", "menuCursor"));
        h.action(Canvas.FIRE);
        h.waitState(12);
        // The same player object, still at the same x, shows that play resumed rather than
        // restarted.
        assertSame(player, h.get("GameScreen", "player"));
        assertEquals(x, h.num(player, "x"));
        // A pauseApp from the emulator has the same effect as the pause key.
        MIDletBridge.getMIDletAccess(h.midlet()).pauseApp();
        h.waitState(2);
        assertTrue((Boolean) h.get("Main", "gamePaused"));
    }

    @Test
    public void continueStoredGame_afterRestartLoadsLevelAndScore() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        h = Host.start(store);
        h.waitState(2);
        h.set("GameController", "level", (byte) 3);
        h.set("GameScreen", "score", 150);
        // saveRecords(3) stores level 3 and score 150 as the progress that the next host must
        // find.
        h.call("HighScores", "saveRecords", (byte) 3);
        // Item 3 is the sound switch, which the sound test shows writing record 2; the stored game
        // must survive this and the restart.
        h.set("HighScores", "menuCursor", (byte) 3);
        h.action(Canvas.FIRE);
        h.stop();
        // The second host shares the store, so its menu finds the stored game and UP from item 1
        // reaches item 0.
        h = Host.start(store);
        h.waitState(2);
        h.action(Canvas.UP);
        assertEquals(0, h.num("HighScores", "menuCursor"));
        h.action(Canvas.FIRE);
        // Continuing a stored game goes straight to state 11, without state 10.
        h.waitState(11);
        h.pageUntil(12);
        assertEquals(3, h.num("GameController", "level"));
        assertEquals(150, h.num("GameScreen", "score"));
    }

    @Test
    public void highScores_showTheTableAndGoBack() throws Exception {
        h = Host.start();
        h.waitState(2);
        h.action(Canvas.DOWN);
        h.action(Canvas.FIRE);
        h.waitState(3);
        Image table = h.paint();
        assertTrue(Host.count(table, 0x202040, 0, 160, 176, 30) > 0);
        // With visibleEnd at 10, DOWN leaves scrollIndex at 0.
        assertEquals(10, h.num("HighScores", "visibleEnd"));
        h.action(Canvas.DOWN);
        assertEquals(0, h.num("HighScores", "scrollIndex"));
        h.key(-6);
        h.waitState(2);
    }

    @Test
    public void nameEntry_editsTheNameAndKeepsTheTableAcrossRestart() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        h = Host.start(store);
        h.newGame();
        // After the lost texts, a score of 12345 leads to state 4, where a name is entered.
        h.set("GameScreen", "score", 12345);
        destroyPlayer();
        h.pageUntil(4);
        assertEquals(2, ((String[]) h.get("HighScores", "infoLines")).length);
        // The name starts as "A". UP steps the last letter forward (A to B), DOWN steps it back,
        // and below A it wraps to 9; RIGHT appends a letter, which UP turns into B, and LEFT
        // removes the last letter.
        assertEquals("A", h.get("HighScores", "playerName"));
        h.action(Canvas.UP);
        assertEquals("B", h.get("HighScores", "playerName"));
        h.action(Canvas.DOWN);
        h.action(Canvas.DOWN);
        assertEquals("9", h.get("HighScores", "playerName"));
        h.action(Canvas.RIGHT);
        h.action(Canvas.UP);
        assertEquals("9B", h.get("HighScores", "playerName"));
        h.action(Canvas.LEFT);
        assertEquals("9", h.get("HighScores", "playerName"));
        // FIRE stores the entry, which ranks first, and shows the table.
        h.action(Canvas.FIRE);
        h.waitState(3);
        assertEquals("9", ((String[]) h.get("HighScores", "scoreNames"))[0]);
        h.stop();
        // A restart on the same store shows that the name and the score were saved.
        h = Host.start(store);
        h.waitState(2);
        assertEquals("9", ((String[]) h.get("HighScores", "scoreNames"))[0]);
        assertEquals(12345, ((int[]) h.get("HighScores", "scoreValues"))[0]);
    }

    @Test
    public void sound_menuItemSwitchesAndStoresTheSetting() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        h = Host.start(store);
        h.waitState(2);
        // Two DOWNs from item 1 reach item 3, which switches sound on and stores 1 in the first
        // byte of record 2.
        h.action(Canvas.DOWN);
        h.action(Canvas.DOWN);
        h.action(Canvas.FIRE);
        assertTrue((Boolean) h.get("SoundPlayer", "soundEnabled"));
        assertEquals(1, h.record(2)[0]);
        // Paints once so the menu redraws before its labels are read.
        h.paint();
        assertEquals("Sound: on", ((String[]) h.get("HighScores", "menuItems"))[3]);
        h.stop();
        h = Host.start(store);
        h.waitState(2);
        assertTrue((Boolean) h.get("SoundPlayer", "soundEnabled"));
        h.set("HighScores", "menuCursor", (byte) 3);
        h.action(Canvas.FIRE);
        assertFalse((Boolean) h.get("SoundPlayer", "soundEnabled"));
        assertEquals(0, h.record(2)[0]);
    }

    @Test
    public void helpAndCredits_scrollAndGoBack() throws Exception {
        h = Host.start();
        h.waitState(2);
        // Item 4 opens state 6, which is painted once before it is scrolled.
        h.set("HighScores", "menuCursor", (byte) 4);
        h.action(Canvas.FIRE);
        h.waitState(6);
        h.paint();
        // DOWN and UP each move listScroll by one line.
        h.action(Canvas.DOWN);
        assertEquals(1, h.num("HighScores", "listScroll"));
        h.action(Canvas.UP);
        assertEquals(0, h.num("HighScores", "listScroll"));
        h.action(Canvas.FIRE);
        h.waitState(2);
        h.action(Canvas.DOWN);
        h.action(Canvas.FIRE);
        h.waitState(7);
        // State 7 must show the colour 0x202040 in the band from y 50, and -6 leads back to the
        // menu.
        assertTrue(Host.count(h.paint(), 0x202040, 0, 50, 176, 40) > 0);
        h.key(-6);
        h.waitState(2);
    }

    @Test
    public void cheat_keySequenceTogglesCheatsAndShowsTheText() throws Exception {
        h = Host.start();
        h.waitState(2);
        for (int k : CHEAT) {
            h.key(k);
        }
        h.waitState(13);
        assertTrue((Boolean) h.get("Main", "cheatsEnabled"));
        assertTrue(Host.count(h.paint(), 0x202040, 0, 50, 176, 40) > 0);
        h.action(Canvas.FIRE);
        h.waitState(2);
        // The same sequence run again turns cheats off, so it works as a switch.
        for (int k : CHEAT) {
            h.key(k);
        }
        h.waitState(13);
        assertFalse((Boolean) h.get("Main", "cheatsEnabled"));
    }

    @Test
    public void exit_endsTheMidlet() throws Exception {
        h = Host.start();
        h.waitState(2);
        Object midlet = h.midlet();
        // UP from item 1 wraps to item 6, Exit.
        h.action(Canvas.UP);
        h.action(Canvas.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for Main.gameThread to clear; after that the emulator's current MIDlet
        // must no longer be this one.
        while (h.get("Main", "gameThread") != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue((Boolean) h.get("Main", "quitting"));
        assertEquals(null, h.get("Main", "gameThread"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void texts_comeFromTheTranslateFileAndMissingKeysShowThemselves() throws Exception {
        h = Host.start();
        h.waitState(2);
        // A fresh store has sound off, so item 3 reads "Sound: off".
        assertArrayEquals(new String[] {"Continue", "New game", "High scores", "Sound: off", "Help", "Credits", "Exit"},
                (String[]) h.get("HighScores", "menuItems"));
        assertEquals("Score: ", h.get("Main", "yourScoreText"));
        // Main.localize falls back to the key itself, while Translator.translate returns null for
        // a key it lacks.
        assertEquals("NO_SUCH_KEY", h.call("Main", "localize", "NO_SUCH_KEY"));
        Object table = h.cls("Translator").newInstance();
        assertEquals("Menu", h.call(table, "translate", "MENU"));
        assertEquals(null, h.call(table, "translate", "NO_SUCH_KEY"));
    }
}
