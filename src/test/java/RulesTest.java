/*
 * Checks the rules under the player-facing behaviour by calling game methods and setting fields
 * through Host, mostly without keys. Before each test a fresh host with an empty in-memory store
 * is started and left in state 2, and after the test it is stopped, so one test's game loop cannot
 * act in the next. The game loop keeps running while a test works, so engine methods are called
 * with explicit times, and copies of the sprite Vector are walked wherever calls add or remove
 * sprites.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, each run in a game started in MicroEmulator and waiting on its menu. */
public class RulesTest {

    Host h;

    @Before
    public void start() throws Exception {
        h = Host.start();
        h.waitState(2);
    }

    @After
    public void stop() throws Exception {
        h.stop();
    }

    Vector<?> sprites() throws Exception {
        return (Vector<?>) h.get("GameScreen", "sprites");
    }

    @Test
    public void levelTexts_fillTheirSections() throws Exception {
        // Resource "l1" fills four sections with 1, 2, 1 and 1 lines. The two messages of section
        // 1 use portraits 1 and 3 and are not centred, while the one in section 2 is centred.
        h.call("GameScreen", "loadEngineMessages", "l1");
        String[][][] texts = (String[][][]) h.get("GameScreen", "messageLines");
        byte[][] portraits = (byte[][]) h.get("GameScreen", "messageTypes");
        boolean[][] centred = (boolean[][]) h.get("GameScreen", "messageCentered");
        assertEquals(1, texts[0].length);
        assertEquals(2, texts[1].length);
        assertEquals(1, texts[2].length);
        assertEquals(1, texts[3].length);
        assertArrayEquals(new byte[] {1, 3}, portraits[1]);
        assertArrayEquals(new boolean[] {false, false}, centred[1]);
        assertTrue(centred[2][0]);
        assertEquals("Level one. Move", texts[1][0][0]);
        // Loading "l2" replaces every section, and l2 has none for section 0, so that section is
        // null.
        h.call("GameScreen", "loadEngineMessages", "l2");
        assertNull(((String[][][]) h.get("GameScreen", "messageLines"))[0]);
        // startTitle then shows group 1 in state 11.
        h.call("GameScreen", "startTitle");
        assertEquals(11, h.num("Main", "state"));
        assertEquals(1, h.num("GameScreen", "messageGroup"));
        // An unknown name leaves all four sections null instead of failing.
        h.call("GameScreen", "loadEngineMessages", "none");
        assertArrayEquals(new String[4][][], (String[][][]) h.get("GameScreen", "messageLines"));
    }

    @Test
    public void wrapText_breaksAtSpacesAndNewlinesAndKeepsLongWords() throws Exception {
        // The width of "AB CD" is the wrap width, so that pair just fits on one line; EF goes to
        // the next line and the newline puts GH on a third.
        int width = (Integer) h.call("BitmapFont", "getTextWidth", "AB CD");
        assertArrayEquals(new String[] {"AB CD", "EF", "GH"}, (String[]) h.call("HighScores", "wrapText", width, "AB CD EF\nGH"));
        // A word wider than the width is kept whole on its own line.
        assertArrayEquals(new String[] {"ABCDEFGH", "AB"}, (String[]) h.call("HighScores", "wrapText", width, "ABCDEFGH AB"));
        // A trailing newline yields an empty last line.
        assertArrayEquals(new String[] {"AB", ""}, (String[]) h.call("HighScores", "wrapText", width, "AB\n"));
    }

    @Test
    public void records_saveSettingsProgressAndTableAndResetADamagedGame() throws Exception {
        // Saving with -17 or with 4 leaves two records; after savedScore is cleared, loading them
        // back restores level 4 and score 400.
        h.call("HighScores", "saveRecords", (byte) -17);
        assertEquals(2, h.records().getNumRecords());
        h.set("GameScreen", "score", 400);
        h.call("HighScores", "saveRecords", (byte) 4);
        assertEquals(2, h.records().getNumRecords());
        h.set("HighScores", "savedScore", 0);
        h.call("HighScores", "loadRecords");
        assertEquals(4, h.num("HighScores", "savedLevel"));
        assertEquals(400, h.num("HighScores", "savedScore"));
        ((String[]) h.get("HighScores", "scoreNames"))[9] = "LAST";
        ((int[]) h.get("HighScores", "scoreValues"))[9] = 40000;
        // Saving with -1 adds twenty records, 22 in all, and row 9 then comes back after being
        // blanked and loaded again.
        h.call("HighScores", "saveRecords", (byte) -1);
        assertEquals(22, h.records().getNumRecords());
        ((String[]) h.get("HighScores", "scoreNames"))[9] = "";
        ((int[]) h.get("HighScores", "scoreValues"))[9] = 0;
        h.call("HighScores", "loadRecords");
        assertEquals("LAST", ((String[]) h.get("HighScores", "scoreNames"))[9]);
        assertEquals(40000, ((int[]) h.get("HighScores", "scoreValues"))[9]);
        // Record 1 rewritten as {9, 12, 0, 10} is rejected on loading, which resets savedLevel to
        // -1 and savedScore to 0.
        h.records().setRecord(1, new byte[] {9, 12, 0, 10}, 0, 4);
        h.call("HighScores", "loadRecords");
        assertEquals(-1, h.num("HighScores", "savedLevel"));
        assertEquals(0, h.num("HighScores", "savedScore"));
    }

    @Test
    public void addHighScore_ranksTiesAfterOlderEntriesAndDropsTheTenth() throws Exception {
        String[] names = (String[]) h.get("HighScores", "scoreNames");
        int[] values = (int[]) h.get("HighScores", "scoreValues");
        // Fills the table with 1000, 900, … 100. A new 800 goes after the older 800 (N2), and N9
        // with 100 falls off.
        for (int i = 0; i < 10; i++) {
            names[i] = "N" + i;
            values[i] = 1000 - i * 100;
        }
        h.set("HighScores", "playerName", "NEW");
        h.set("HighScores", "playerScore", 800);
        h.call("HighScores", "addHighScore");
        assertArrayEquals(new String[] {"N0", "N1", "N2", "NEW", "N3", "N4", "N5", "N6", "N7", "N8"}, names);
        assertArrayEquals(new int[] {1000, 900, 800, 800, 700, 600, 500, 400, 300, 200}, values);
    }

    @Test
    public void menu_wrapsThroughContinueWhenAGameCanGoOn() throws Exception {
        // With gamePaused set, item 0 joins the cycle: UP goes from 1 to 0, then wraps from 0 to
        // 6, and DOWN wraps from 6 back to 0.
        h.set("Main", "gamePaused", true);
        h.action(Canvas.UP);
        assertEquals(0, h.num("HighScores", "menuCursor"));
        h.action(Canvas.UP);
        assertEquals(6, h.num("HighScores", "menuCursor"));
        h.action(Canvas.DOWN);
        assertEquals(0, h.num("HighScores", "menuCursor"));
        h.set("Main", "gamePaused", false);
        h.set("HighScores", "savedLevel", (byte) 2);
        // From item 0, with nothing paused but a saved level, UP still wraps to 6.
        h.action(Canvas.UP);
        assertEquals(6, h.num("HighScores", "menuCursor"));
    }

    @Test(timeout = 30000)
    public void continue_withoutAStoredGameStartsANewOne() throws Exception {
        // The fresh store holds no game, so continueGame starts a new one at level 1.
        h.call("Main", "continueGame");
        h.pageUntil(12);
        assertEquals(1, h.num("GameController", "level"));
    }

    @Test
    public void nameEntry_keepsOneToNineLetters() throws Exception {
        h.set("GameScreen", "score", 10);
        // Score 10 lets name entry open directly. UP then LEFT on a single letter leaves "A", so
        // the name never drops below one letter.
        h.call(h.midlet(), "showHighscoreEntry");
        h.action(Canvas.UP);
        h.action(Canvas.LEFT);
        assertEquals("A", h.get("HighScores", "playerName"));
        // Ten RIGHTs stop at nine letters; DOWN wraps the last A to 9, LEFT drops it, and UP turns
        // the new last letter into B.
        for (int i = 0; i < 10; i++) {
            h.action(Canvas.RIGHT);
        }
        assertEquals("AAAAAAAAA", h.get("HighScores", "playerName"));
        h.action(Canvas.DOWN);
        assertEquals("AAAAAAAA9", h.get("HighScores", "playerName"));
        h.action(Canvas.LEFT);
        h.action(Canvas.UP);
        assertEquals("AAAAAAAB", h.get("HighScores", "playerName"));
        // An empty name set through the field also comes back as "A" after LEFT.
        h.set("HighScores", "playerName", "");
        h.action(Canvas.LEFT);
        assertEquals("A", h.get("HighScores", "playerName"));
    }

    @Test
    public void cheat_brokenSequenceStartsOver() throws Exception {
        // KEY_NUM0 after 6, 7 and 3 breaks the sequence, and 8, 9, 4 alone do not finish it; the
        // menu stays, cheats stay off and cheatIndex is back at 0.
        for (int k : new int[] {Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM0, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM4}) {
            h.key(k);
        }
        assertEquals(2, h.num("Main", "state"));
        assertFalse((Boolean) h.get("Main", "cheatsEnabled"));
        assertEquals(0, h.num("HighScores", "cheatIndex"));
    }

    /** Starts the level again with the player at (60, 60) and the first enemy, on its last health point, at (60, y). */
    Object[] meet(int y) throws Exception {
        h.call("GameScreen", "ResetGame");
        Object player = h.get("GameScreen", "player");
        Object enemy = sprites().get(1);
        h.set(player, "x", 60);
        h.set(player, "y", 60);
        h.set(enemy, "x", 60);
        h.set(enemy, "y", y);
        // With one health point the enemy is destroyed by a single hit.
        h.set(enemy, "health", 1);
        return new Object[] {player, enemy};
    }

    @Test
    public void collision_upperSpriteDestroysTheLowerOne() throws Exception {
        h.call("GameScreen", "InitEngineStage");
        Object[] pair = meet(80);
        int health = h.num(pair[0], "health");
        // With the enemy at y 80, below the player at 60, the player's check destroys it (state
        // 1), costs the player nothing, scores 50 and adds two sprites of type 8.
        h.call(pair[0], "checkCollisions", -1, sprites().elements(), System.currentTimeMillis());
        assertEquals(1, h.num(pair[1], "state"));
        assertEquals(health, h.num(pair[0], "health"));
        assertEquals(50, h.num("GameScreen", "score"));
        int pulses = 0;
        for (Object s : sprites()) {
            pulses += h.num(s, "type") == 8 ? 1 : 0;
        }
        assertEquals(2, pulses);
        // At y 40 the enemy is on top: the player loses a point and the enemy stays in state 0.
        pair = meet(40);
        h.call(pair[1], "checkCollisions", -1, sprites().elements(), System.currentTimeMillis());
        assertEquals(health - 1, h.num(pair[0], "health"));
        assertEquals(0, h.num(pair[1], "state"));
        // Between two sink ticks of the player, its frame still checks contact.
        pair = meet(80);
        long now = System.currentTimeMillis();
        h.set(pair[0], "timer", now);
        h.call(pair[0], "advance", now + 10, 0, sprites().elements());
        assertEquals(1, h.num(pair[1], "state"));
        // Two enemies behind an exploding one still meet.
        h.call("GameScreen", "ResetGame");
        Object list = h.get("GameScreen", "sprites");
        // Spawning twice, with spawnIndex reset each time, gives the sprites at indexes 2 and 3
        // that the test uses next.
        for (int i = 0; i < 2; i++) {
            h.set(list, "spawnIndex", 0);
            h.call(list, "spawnNext", now, true);
        }
        // Sprite 1 is put in state 1, the state a destroyed enemy showed above.
        h.set(sprites().get(1), "state", (byte) 1);
        for (int i = 2; i < 4; i++) {
            // Places the two so that they overlap, at x 65 and 70 and y 60 and 61, with noWrap
            // off.
            h.set(sprites().get(i), "x", 55 + i * 5);
            h.set(sprites().get(i), "y", 58 + i);
            h.set(sprites().get(i), "noWrap", false);
        }
        h.call(sprites().get(2), "checkCollisions", 2, sprites().elements(), now);
        // Sprite 2's check must reach sprite 3 past the exploding sprite 1 and set its bounced
        // flag.
        assertTrue((Boolean) h.get(sprites().get(3), "bounced"));
    }

    @Test
    public void waves_advanceWhileEnemiesRemainAndTheLastOneEndsTheLevel() throws Exception {
        h.call("GameScreen", "InitEngineStage");
        h.call("GameScreen", "ResetGame");
        Object list = h.get("GameScreen", "sprites");
        long now = System.currentTimeMillis();
        // While the first enemy is alive, advanceWave returns true and the stage stays at 0; once
        // that enemy is in state 1, the stage moves to 1.
        assertTrue((Boolean) h.call(list, "advanceWave", now));
        assertEquals(0, h.num(list, "stage"));
        h.set(sprites().get(1), "state", (byte) 1);
        assertTrue((Boolean) h.call(list, "advanceWave", now));
        assertEquals(1, h.num(list, "stage"));
        // From stage 2, destroying every enemy ends the level in state 11 with group 2. A copy of
        // the list is walked because destroy adds sprites, as the type 8 pair in the collision
        // test shows.
        h.set(list, "stage", 2);
        for (Object s : new Vector<Object>(sprites())) {
            if (h.num(s, "type") >= 2 && h.num(s, "type") <= 6) {
                h.set(s, "health", 1);
                h.call(s, "destroy", now);
            }
        }
        assertEquals(11, h.num("Main", "state"));
        assertEquals(2, h.num("GameScreen", "messageGroup"));
    }

    @Test
    public void pauseAndResume_shiftTheSpriteTimersByThePause() throws Exception {
        h.newGame();
        Object player = h.get("GameScreen", "player");
        // Key -6 pauses play. Each Host.action takes about 160 ms, and the pause lasts 500 ms on
        // top of that, so on resume stepTime must move forward by at least 500 ms and by less than
        // 2000 ms.
        h.key(-6);
        h.waitState(2);
        long before = (Long) h.get(player, "stepTime");
        Thread.sleep(500);
        h.action(Canvas.UP);
        h.action(Canvas.FIRE);
        long shift = (Long) h.get(player, "stepTime") - before;
        assertTrue("shift " + shift, shift >= 500 && shift < 2000);
    }
}
