/*
 * Runs the in-game screen from shared static state: init loads level-independent images and sprite
 * masks, InitEngineStage loads one level's layers and message text, and handleEvents moves the
 * player and scrolls the view. render draws parallax layers, drifting dots and sprite layers. It
 * then draws either the count strip and score (state 12) or a sliding title bar and text box that
 * pages through a message group. Message groups 0..3 from the level text file drive play, with
 * overlayTransitionStartTime and Main.phase 10, 11 and 12 sequencing slide-in, paging and
 * slide-out.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so every method reads and writes the same shared fields; no instance is
 * created here.
 */
public class GameScreen
{

	/*
	 * Variables: Game Engine
	 */

	//entity/sprite layers
	public static SpriteList			sprites							= null;

	//max view offset
	public static int					maxViewY						= 0;

	/**
	 * Top of the visible window in level coordinates; drawing subtracts it from level y values,
	 * and InitEngineStage starts it at maxViewY, the bottom of the level.
	 */
	public static int					viewY							= 0;

	/**
	 * Start of the current one-second slide of the title bar and text box; 0 means no slide is
	 * running.
	 */
	public static long					overlayTransitionStartTime		= 0;

	//player reference
	public static Alien					player							= null;

	public static Image					playerImage						= null;
	/**
	 * Entry i is loaded from file e(i+1), matching mask id i + 1.
	 */
	public static Image[]				enemyImages						= null;

	public static Image					bubbleImage						= null;

	//pulse and contact flash images
	public static Image					pulseImage						= null;
	public static Image					flashImage						= null;

	/**
	 * Indexed by mask id: 0 is the player and 1..5 the enemies, each holding stride * rows bytes
	 * read by loadSpriteMask.
	 */
	public static byte[][]				spriteMasks						= null;
	/**
	 * Per-mask stride and row count as read from each mask file header.
	 */
	static int[]						spriteMaskStrides				= new int[6];
	static int							spriteMaskRows[]				= new int[6];

	static Image						enemyIconImage					= null;
	/**
	 * Glyph strip cut up with GameData.digitOffsets and digitWidths; glyph 10 is drawn between
	 * each icon and its count.
	 */
	static Image						digitImage						= null;

	/**
	 * Entries 0 and 1 are loaded once in init, entry 2 per level in InitEngineStage; drawTextBox
	 * picks one by message type 1..3.
	 */
	public static Image[]				portraits						= null;
	public static Image					titleBar						= null;
	public static Image					textBoxLeft						= null;
	public static Image					textBoxRight					= null;
	public static Image					titleText						= null;

	//messages data
	public static String[][][]			messageLines					= null;
	/**
	 * Per group and message, the type digit taken from the first character of its text line.
	 */
	public static byte[][]				messageTypes					= null;
	/**
	 * Per group and message, true when the line's third character is C.
	 */
	public static boolean[][]			messageCentered					= null;

	//first visible line of the text box, and whether more lines follow below
	public static byte					textBoxScroll					= 0;
	/**
	 * Set by drawTextBox when lines remain below the three shown; render's DOWN paging reads it.
	 */
	public static boolean				textBoxScroll_Down				= false;

	//message data offsets
	public static byte					messageGroup					= 0;
	/**
	 * Cached copy of messageTypes[messageGroup][messageIndex], refreshed whenever either index
	 * changes.
	 */
	public static byte					currentMessageType				= 0;
	public static byte					messageIndex					= 0;

	//and finally, score text counter
	public static int					score							= 0;

	//stats images
	static Image						scoreLabelImage					= null;
	static Image						scoreDigitImage					= null;

	public static long					lastKeyTime						= 0;
	/**
	 * Together with lastKeyTime, limits a held key to one move per 20 ms.
	 */
	public static int					lastKey							= 0;

	/**
	 * Polls KeyState once per call; a key keeps acting while keyDown stays true, and only vertical
	 * or diagonal moves adjust the view.
	 */
	public static void handleEvents(long gameTime)
	{
		// A released key still in keyCode is cleared here so it produces no further moves.
		if (KeyState.keyCode != 0 && KeyState.keyDown == false)
		{ KeyState.keyCode = 0; }

		if (KeyState.keyCode == 0) return;

		//soft keys pause the game
		if (KeyState.keyCode == -6 || KeyState.keyCode == -7)
		{
			// Clearing keyDown makes the next call clear keyCode, so the pause press is not acted
			// on again after resuming.
			KeyState.keyDown = false;
			Main.flow.pauseGame();
			return;
		}

		//repeat a held key only every 20 ms
		if (lastKeyTime == 0)
		{ lastKeyTime = gameTime; }
		else
		{
			// The same key within 20 ms of the last step is ignored; a different key moves at
			// once.
			if (lastKey == KeyState.keyCode && lastKeyTime + 20 > gameTime) return;

			// Advancing by a fixed 20 keeps a steady pace: with lastKeyTime 100 and gameTime 200
			// the player moves and lastKeyTime becomes 120, so the following calls keep moving
			// until it catches up with gameTime.
			lastKeyTime += 20;
		}

		lastKey = KeyState.keyCode;

		// gameAction covers the arrow directions; keys without one fall to the default branch and
		// are checked by keyCode.
		switch (KeyState.gameAction)
		{
			case Canvas.UP:
			{
				player.moveUp(gameTime, false);

				// Only vertical moves can bring the player near the top or bottom edge, so left
				// and right skip the view update.
				updateViewConstraints();
			}
			break;

			case Canvas.LEFT:
			{
				player.moveLeft(gameTime, false);
			}
			break;

			case Canvas.RIGHT:
			{
				player.moveRight(gameTime, false);
			}
			break;

			case Canvas.DOWN:
			{
				player.moveDown(gameTime, false);

				updateViewConstraints();
			}
			break;

			default:
			{
				//diagonal moves on the number keys
				switch (KeyState.keyCode)
				{
					case Canvas.KEY_NUM1:
						player.moveLeft(gameTime, false);
						player.moveUp(gameTime, false);
						break;

					case Canvas.KEY_NUM3:
						player.moveRight(gameTime, false);
						player.moveUp(gameTime, false);
						break;

					case Canvas.KEY_NUM7:
						player.moveLeft(gameTime, false);
						player.moveDown(gameTime, false);
						break;

					case Canvas.KEY_NUM9:
						player.moveRight(gameTime, false);
						player.moveDown(gameTime, false);
						break;

					// Other keys return without moving or touching the view.
					default:
						return;
				}

				// Every diagonal includes a vertical step, so the view is rechecked.
				updateViewConstraints();
			}
			break;
		}
	}

	/**
	 * Moves viewY so the player stays at least GameData.viewMargin px from the top and bottom of
	 * the screen. Example: margin 30, player.y 100, viewY 80 gives 20 < 30, so viewY becomes 70.
	 */
	public static void updateViewConstraints()
	{
		//vertical scroll calculator
		if (player.y - viewY < GameData.viewMargin) //up
		{
			viewY = player.y - GameData.viewMargin;

			if (viewY < 0) viewY = 0;
		}

		// Gap between the player's bottom edge on screen and the screen bottom. Example:
		// screenHeight 200, y 250, height 20, viewY 80 gives 10; with margin 30, viewY becomes 270
		// - 200 + 30 = 100.
		if ((GameCanvas.screenHeight - player.y - player.height + viewY) < GameData.viewMargin) //down
		{
			viewY = (player.y + player.height) - GameCanvas.screenHeight + GameData.viewMargin;

			// Caps viewY one below maxViewY in this branch.
			if (viewY >= maxViewY) viewY = maxViewY - 1;
		}
	}

	/**
	 * One image per layer, loaded as "bg" + level + layer index.
	 */
	public static Image[]	levelLayers				= null;
	public static int		levelBGColour			= 0;
	public static int		levelMaxHeight			= 0;
	public static int		levelLayerCount			= 0;

	//number of layers drawn behind the sprites
	public static int		levelBackLayerCount		= 0;

	/**
	 * Per layer, the {x, y} drawing position in level coordinates before parallax and view
	 * offsets.
	 */
	public static int[][]	levelLayerPositions		= null;
	/**
	 * Per layer, the extra upward shift in px applied as the view moves up from the bottom.
	 */
	public static int[]		levelLayerShifts		= null;

	public static int		scrollLayerWidth		= 0;

	//index of the horizontally scrolling layer
	public static int		scrollLayer				= 0;
	/**
	 * Time of the last one-pixel step of the scrolling layer; 0 until render first draws it.
	 */
	public static long		scrollTime				= 0;

	public static int		levelBgScrollDelay		= 200;
	public static long		levelBgScrollDelayTime	= 0;

	/**
	 * Latest time seen by updateDots or render, used for background scrolling and overlay timing.
	 */
	public static long		currentTime				= 0;

	/**
	 * Horizontal offset of the scrolling layer, 0..scrollLayerWidth.
	 */
	public static int		scrollX					= 0;

	/**
	 * Loads all level-independent images and masks, creates the player and seeds the three
	 * background dots. levelMaxHeight - 120 must not be 0 when this runs, or the dot height modulo
	 * throws ArithmeticException.
	 */
	public static void init()
	{
		long time = System.currentTimeMillis();

		portraits = new Image[3];
		portraits[0] = Main.loadImage("hb");
		portraits[1] = Main.loadImage("hg");

		sprites = new SpriteList();
		spriteMasks = new byte[6][];

		playerImage = Main.loadImage("pl");
		// Mask 0 must be loaded before the Alien is built, because its stride, rows and bytes are
		// passed to the constructor.
		loadSpriteMask(0, "pl");

		player = new Alien(sprites, Sprite.TYPE_MOON, 20, 70, time, playerImage, spriteMaskStrides[0], spriteMaskRows[0], spriteMasks[0]);
		sprites.addElement(player);

		enemyImages = new Image[5];

		for (int i = 0; i < 5; i++)
		{
			enemyImages[i] = Main.loadImage("e" + (i + 1));
			loadSpriteMask(i + 1, "e" + (i + 1));
		}

		bubbleImage = Main.loadImage("sm");
		pulseImage = Main.loadImage("pp");
		flashImage = Main.loadImage("ex");
		enemyIconImage = Main.loadImage("ms");
		digitImage = Main.loadImage("msf");
		dotImage = Main.loadImage("bs");

		// Each dot holds {x, y, start y, reference y}; render draws them from x and y.
		dotPositions = new int[3][4];
		dotFrames = new byte[3];
		dotFrameTimes = new long[3];
		dotDurations = new long[3];
		dotStartTimes = new long[3];
		dotFromRight = new boolean[3];

		for (int i = 0; i < 3; i++)
		{
			// Start heights fall in 90..levelMaxHeight - 31; with height 400 that is 90..369.
			dotPositions[i][2]				= Math.abs(sprites.random.nextInt() % (levelMaxHeight - 120)) + 90;
			// nextInt() % 30 lies in -29..29, so the reference height is within 29 px of the
			// start.
			dotPositions[i][3]				= dotPositions[i][2] + sprites.random.nextInt() % 30;

			dotFrames[i]					= 0;
			// Staggers the frame timers by 0, 166 and 333 ms so the dots do not animate in step.
			dotFrameTimes[i]				= time - i * 500L / 3L;

			// 100 + nextInt() % 30 is 71..129, so a crossing lasts 21300..38700 ms.
			dotDurations[i]					= 30000L * Math.abs(100 + sprites.random.nextInt() % 30) / 100L;
			// Each dot starts a further third of its crossing along, spreading them across the
			// screen.
			dotStartTimes[i]				= time - i * dotDurations[i] / 3L;

			dotFromRight[i]					= sprites.random.nextInt() % 2 == 0;
		}

		titleBar = Main.loadImage("ttb");
		textBoxLeft = Main.loadImage("tmb_l");
		textBoxRight = Main.loadImage("tmb_r");
		titleText = Main.loadImage("ttf");
		scoreLabelImage = Main.loadImage("ps");
		scoreDigitImage = Main.loadImage("pd");
	}

	public static void InitEngineStage()
	{
		System.gc();

		// GameController.level is the 1-based level number into the GameData tables.
		levelBGColour				= GameData.levelColors[GameController.level - 1];

		levelMaxHeight				= GameData.levelHeights[GameController.level - 1];
		levelLayerCount				= GameData.layerCounts[GameController.level - 1];
		levelBackLayerCount			= GameData.backLayerCounts[GameController.level - 1];

		scrollLayer					= GameData.scrollLayers[GameController.level - 1];

		levelLayerPositions			= GameData.layerPositions[GameController.level - 1];
		levelLayerShifts			= GameData.layerShifts[GameController.level - 1];

		// The view starts at the bottom of the level; render divides by maxViewY, so
		// levelMaxHeight must differ from screenHeight.
		viewY = maxViewY			= levelMaxHeight - GameCanvas.screenHeight;

		// Level 4 loads portrait file he5; every other level loads the file with its own number.
		portraits[2] = Main.loadImage("he" + ((GameController.level == 4)?(5):(GameController.level)));

		//loads the layers for this level
		levelLayers = null;
		System.gc();
		levelLayers = new Image[levelLayerCount];

		for (int i = 0; i < levelLayerCount; i++)
		{
			levelLayers[i] = Main.loadImage("bg" + GameController.level + i);
		}

		// A negative scrollLayer means no scrolling layer; scrollLayerWidth 0 also skips the
		// wrapped copy.
		if (scrollLayer >= 0 && levelLayers[scrollLayer] != null)
		{ scrollLayerWidth = levelLayers[scrollLayer].getWidth(); }
		else
		{ scrollLayerWidth = 0; }

		// Message file name is "l" + level, read from /txt/.
		loadEngineMessages("l" + GameController.level);
	}

	static Image				dotImage					= null;

	public static int[][]		dotPositions				= null;
	public static byte[]		dotFrames					= null;
	public static long[]		dotDurations				= null;
	public static long[]		dotStartTimes				= null;
	public static long[]		dotFrameTimes				= null;
	public static boolean[]		dotFromRight				= null;

	/**
	 * Moves the three dots for gameTime and stores gameTime in currentTime for render. A dot whose
	 * crossing is over restarts at once with a new height, reference, duration and side.
	 */
	public static void updateDots(long gameTime)
	{
		currentTime = gameTime;

		for (int i = 0; i < 3; i++)
		{
			if ((dotStartTimes[i] + dotDurations[i]) < gameTime)
			{
				dotFrameTimes[i]				= gameTime;

				dotStartTimes[i]				= gameTime;

				dotDurations[i]					= 30000L * Math.abs(100 + sprites.random.nextInt() % 30) / 100L;
				dotFrames[i]					= 0;

				dotPositions[i][2]				= Math.abs(sprites.random.nextInt() % (GameScreen.levelMaxHeight - 120)) + 90;
				dotPositions[i][3]				= dotPositions[i][2] + ((sprites.random.nextInt() % 30));

				dotFromRight[i]					= ((sprites.random.nextInt() % 2) == 0);
			}

			// Frames step every 500 ms through 0, 1, 2, -1 and repeat; render takes Math.abs, so
			// the shown frames run 0, 1, 2, 1, 0.
			if ((dotFrameTimes[i] + 500) < gameTime)
			{
				dotFrameTimes[i] = gameTime;

				dotFrames[i]++;

				if (dotFrames[i] >= 3)
				{ dotFrames[i] = -1; }
			}

			// Progress across screenWidth + 6 px; with width 240 and half the duration gone, it is
			// 123.
			dotPositions[i][0] = (int)((6 + GameCanvas.screenWidth) * (gameTime - dotStartTimes[i]) / dotDurations[i]);

			// From the right, x runs from width + 3 down to -3; from the left, from -3 up to width
			// + 3, so each dot enters and leaves 3 px off-screen.
			if (dotFromRight[i] == true)
			{ dotPositions[i][0] = (3 + GameCanvas.screenWidth) - dotPositions[i][0]; }
			else
			{ dotPositions[i][0] = dotPositions[i][0] - 3; }

			// y moves from the start height by (start - reference) over the crossing, so start 200
			// and reference 215 carry the dot from 200 to 185.
			dotPositions[i][1] = (int)(dotPositions[i][2] + ((dotPositions[i][2] - (dotPositions[i][3])) * (gameTime - dotStartTimes[i]) / dotDurations[i]));
		}
	}

	/**
	 * Replaces the player with a fresh Alien at 20,70, reusing the image and mask loaded by init.
	 */
	public static void ResetGame()
	{
		long time = System.currentTimeMillis();

		sprites.clearEntities();

		player = new Alien(sprites, Sprite.TYPE_MOON, 20, 70, time, playerImage, spriteMaskStrides[0], spriteMaskRows[0], spriteMasks[0]);
		sprites.addElement(player);

		sprites.resetStage();
		sprites.spawnNext(System.currentTimeMillis(), true);
	}

	/**
	 * Parses a stream of UTF strings into four groups: marker lines B0, B1, W and L switch the
	 * group, and other lines give a type digit at index 0, L or C at index 2 and text from index
	 * 4. Example: "1 C Hi" adds type 1, centred, text "Hi".
	 */
	public static void loadEngineMessages(String levelData)
	{
		// New arrays are made before reading, so groups absent from the file, or a failed load,
		// leave null entries.
		messageLines	= new String[4][][];
		messageTypes	= new byte[4][];
		messageCentered	= new boolean[4][];

		try
		{
			if (levelData == null)
			{ throw new IOException(); }

			levelData = "/txt/" + levelData + ".t";

			InputStream		is	= new Object().getClass().getResourceAsStream(levelData);

			if (is == null)
			{ throw new IOException(); }

			DataInputStream	dis	= new DataInputStream(is);

			if (dis == null)
			{ throw new IOException(); }

			int				subLevel		= 0;

			String			line			= "";

			Vector[]		messageTempDatas	= new Vector[4];
			Vector[]		messageTempTypes	= new Vector[4];
			Vector[]		messageTempText	= new Vector[4];

			try
			{
				// The loop ends when readUTF throws EOFException at end of file, which the empty
				// catch below treats as normal completion.
				while ((line = dis.readUTF()) != null)
				{
					// A marker line also passes the checks below but adds nothing, since its first
					// character is not a digit and it is at most two characters long.
					if (line.equals("B0")) { subLevel = 0; }

					if (line.equals("B1")) { subLevel = 1; }

					if (line.equals("W")) { subLevel = 2; }

					if (line.equals("L")) { subLevel = 3; }

					// Types, alignment flags and texts go into separate Vectors, so they stay
					// aligned only when every message line carries all three parts.
					if (line.charAt(0) == '0')
					{
						if (messageTempTypes[subLevel] == null)
						{ messageTempTypes[subLevel] = new Vector(); }

						messageTempTypes[subLevel].addElement(new Integer(0));
					}
					else if (line.charAt(0) == '1')
					{
						if (messageTempTypes[subLevel] == null)
						{ messageTempTypes[subLevel] = new Vector(); }

						messageTempTypes[subLevel].addElement(new Integer(1));
					}
					else if (line.charAt(0) == '2')
					{
						if (messageTempTypes[subLevel] == null)
						{ messageTempTypes[subLevel] = new Vector(); }

						messageTempTypes[subLevel].addElement(new Integer(2));
					}
					else if (line.charAt(0) == '3')
					{
						if (messageTempTypes[subLevel] == null)
						{ messageTempTypes[subLevel] = new Vector(); }

						messageTempTypes[subLevel].addElement(new Integer(3));
					}

					if (line.length() > 2)
					{
						if (line.charAt(2) == 'L')
						{
							if (messageTempText[subLevel] == null)
							{ messageTempText[subLevel] = new Vector(); }

							messageTempText[subLevel].addElement(new Boolean(false));
						}
						else if (line.charAt(2) == 'C')
						{
							if (messageTempText[subLevel] == null)
							{ messageTempText[subLevel] = new Vector(); }

							messageTempText[subLevel].addElement(new Boolean(true));
						}
					}

					if (line.length() > 4)
					{
						if (messageTempDatas[subLevel] == null)
						{ messageTempDatas[subLevel] = new Vector(); }

						messageTempDatas[subLevel].addElement(line.substring(4));
					}
				}
			}
			catch (EOFException ex)
			{
			}

			// Converts each group's Vectors to arrays; startTitle tests messageLines[0] for null
			// to decide whether group 0 exists.
			for (int i = 0; i < 4; i++)
			{
				if (messageTempDatas[i] != null)
				{
					messageLines[i] = new String[messageTempDatas[i].size()][];

					for (int p = 0; p < messageTempDatas[i].size(); p++)
					{
						// Each message is split into display lines by HighScores.wrapText using
						// textBoxLayout[3].
						messageLines[i][p] = HighScores.wrapText(GameData.textBoxLayout[3], (String)messageTempDatas[i].elementAt(p));
					}
				}

				if (messageTempTypes[i] != null)
				{
					messageTypes[i] = new byte[messageTempTypes[i].size()];

					for (int p = 0; p < messageTempTypes[i].size(); p++)
					{
						messageTypes[i][p] = ((Integer)messageTempTypes[i].elementAt(p)).byteValue();
					}
				}

				if (messageTempText[i] != null)
				{
					messageCentered[i] = new boolean[messageTempText[i].size()];

					for (int p = 0; p < messageTempText[i].size(); p++)
					{
						messageCentered[i][p] = ((Boolean)messageTempText[i].elementAt(p)).booleanValue();
					}
				}
			}

			dis.close();
		}
		catch (Exception ex)
		{
			// Any failure prints once and keeps whatever groups were already converted.
			System.out.println("Exception: loadLevelText");
		}
	}

	/**
	 * Reads mask file /img/<name>.m: 2 skipped bytes, a short stride, a short row count, then
	 * stride * rows mask bytes into slot id.
	 */
	public static void loadSpriteMask(int id, String fileName)
	{
		DataInputStream dis = null;

		try
		{
			if (fileName == null)
			{ throw new IOException(); }

			fileName = "/img/" + fileName + ".m";

			InputStream is = new Object().getClass().getResourceAsStream(fileName);

			if (is == null)
			{ throw new IOException(); }

			//header
			dis = new DataInputStream(is);

			if (dis == null)
			{ throw new IOException(); }

			// The first two header bytes are not used.
			dis.skip(2);

			spriteMaskStrides[id] = dis.readShort();
			spriteMaskRows[id] = dis.readShort();

			//now to read the actual data part of the sprite map
			spriteMasks[id] = new byte[spriteMaskStrides[id] * spriteMaskRows[id]];

			if (spriteMasks[id] == null)
			{ throw new IOException(); }

			// Failures are swallowed, so a missing or short file can leave spriteMasks[id] null or
			// partly filled.
			dis.readFully(spriteMasks[id], 0, spriteMaskStrides[id] * spriteMaskRows[id]);

			dis.close();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Draws one frame: black fill, then the level scene unless Main.state is 10, then either the
	 * count strip and score (state 12) or the message overlay.
	 */
	public static void render(Graphics g)
	{
		/*
		 * Game Engine
		 */

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		g.setColor(0);

		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// While a load is pending only the black fill is shown.
		if (Main.loadPending) return;

		// State 10 shows group 0 over black, so the level scene is skipped.
		if (Main.state != 10)
		{
			g.setColor(levelBGColour);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			int i = 0; //The layer pointer

			//layers behind the sprites
			for (; i < levelBackLayerCount && i < levelLayerCount; i++)
			{
				// Only a back layer can scroll; front layers below are drawn without scrollX.
				if (i == scrollLayer)
				{
					// The first drawn frame sets the baseline, so scrolling starts one delay
					// later.
					if (scrollTime == 0) scrollTime = currentTime;

					// Scrolls 1 px every levelBgScrollDelay ms and wraps past scrollLayerWidth.
					if (scrollTime + levelBgScrollDelay < currentTime)
					{
						scrollTime = currentTime;

						scrollX++;

						if (scrollX > scrollLayerWidth) scrollX = 0;
					}

					if (levelLayers[i] != null)
					{
						// Parallax: a layer shifts up by up to levelLayerShifts[i] px as the view
						// leaves the bottom; with maxViewY 400, viewY 100 and shift 60 it is 60 * 300
						// / 400 = 45. maxViewY must not be 0, so levelMaxHeight must differ from
						// screenHeight.
						g.drawImage(levelLayers[i], levelLayerPositions[i][0] - scrollX,
										levelLayerPositions[i][1] - ((maxViewY - viewY) * levelLayerShifts[i] / maxViewY) - viewY, Graphics.TOP | Graphics.LEFT);

						// A second copy one image width to the right fills the gap as the first
						// scrolls off; with width 240 and scroll 50 the copies start 50 px left of
						// and 190 px right of levelLayerPositions.
						if (scrollLayerWidth > 0)
							g.drawImage(levelLayers[i], levelLayerPositions[i][0] - scrollX + scrollLayerWidth,
											levelLayerPositions[i][1] - ((maxViewY - viewY) * levelLayerShifts[i] / maxViewY) - viewY, Graphics.TOP | Graphics.LEFT);
					}
				}
				else if (levelLayers[i] != null)
				{
					// Non-scrolling back layers use the same parallax offset, without scrollX.
					g.drawImage(levelLayers[i], levelLayerPositions[i][0],
									levelLayerPositions[i][1] - ((maxViewY - viewY) * levelLayerShifts[i] / maxViewY) - viewY, Graphics.TOP | Graphics.LEFT);
				}
			}

			for (int l = 0; l < 3; l++)
			{
				// Each dot is clipped to 3x3 px and the strip shifted left by 3 px per frame to
				// show that frame.
				setClipRect(g, dotPositions[l][0], dotPositions[l][1] - viewY, 3, 3);
				g.drawImage(dotImage, dotPositions[l][0] - ((Math.abs(dotFrames[l]) * 3)), dotPositions[l][1] - viewY,
								Graphics.TOP | Graphics.LEFT);
			}

			// Restores the full clip the dot drawing narrowed before the sprites draw.
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			sprites.drawLayer(g, 0);
			sprites.drawLayer(g, 1);

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			//top layer drawing. this should overlap everything colliaided with the player
			sprites.drawLayer(g, 2);

			//layers in front of the sprites
			for (; i < levelLayerCount; i++)
			{
				// A failing front layer is skipped without stopping the others.
				try
				{
					if (levelLayers[i] != null)
					{
						g.drawImage(levelLayers[i], levelLayerPositions[i][0],
										levelLayerPositions[i][1] - ((maxViewY - viewY) * levelLayerShifts[i] / maxViewY) - viewY, Graphics.TOP | Graphics.LEFT);
					}
				}
				catch (Exception ex)
				{
				}
			}
		}

		// For each of four sprite kinds with a nonzero count: icon frame i of enemyIconImage,
		// glyph 10 of digitImage, then the glyph for typeCounts[i] % 10; each shown entry
		// takes countStripLayout[2] px.
		if (Main.state == 12)
		{
			int i = 0;
			int p = 0;
			int x = 0;

			while(i < 4)
			{
				if (sprites.typeCounts[i] != 0)
				{
					setClipRect(g, GameData.countStripLayout[0] + x, GameData.countStripLayout[1], GameData.enemyIconSize[0], GameData.enemyIconSize[1]);
					g.drawImage(enemyIconImage, GameData.countStripLayout[0] + x - (i * GameData.enemyIconSize[0]), GameData.countStripLayout[1], Graphics.TOP | Graphics.LEFT);

					// Clip for the separator glyph, index 10, placed just after the icon.
					setClipRect(g, GameData.countStripLayout[0] + x + GameData.enemyIconSize[0], GameData.countStripLayout[1] + 5, GameData.digitWidths[10], 7);

					g.drawImage(digitImage, GameData.countStripLayout[0] + x + GameData.enemyIconSize[0] - GameData.digitOffsets[10], GameData.countStripLayout[1] + 5, Graphics.TOP | Graphics.LEFT);

					// Only typeCounts[i] % 10 is drawn, so a count of 12 shows 2.
					setClipRect(g, GameData.countStripLayout[0] + x + GameData.enemyIconSize[0] + GameData.digitWidths[10] + p, GameData.countStripLayout[1] + 5, GameData.digitWidths[sprites.typeCounts[i] % 10], 7);
					g.drawImage(digitImage, GameData.countStripLayout[0] + x + GameData.enemyIconSize[0] + GameData.digitWidths[10] + p - GameData.digitOffsets[sprites.typeCounts[i] % 10], GameData.countStripLayout[1] + 5, Graphics.TOP | Graphics.LEFT);

					x += GameData.countStripLayout[2];
				}

				i++;
				p = 0;
			}

			// h ends at 1000, so the four digits show score mod 10000; 12345 shows 2, 3, 4, 5.
			int h = 1;
			p = scoreLabelImage.getWidth() + 1;

			for (i = 1; i < 4; i++)
			{
				h *= 10;
			}

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			// The score is pinned 50 px from the right edge on every frame.
			GameData.scorePosition[0] = GameCanvas.screenWidth - 50;

			g.drawImage(scoreLabelImage, GameData.scorePosition[0], GameData.scorePosition[1], Graphics.TOP | Graphics.LEFT);

			//four score digits
			for (i = 0; i < 4; i++, h /= 10)
			{
				x = (score / h) % 10;

				setClipRect(g, GameData.scorePosition[0] + p, GameData.scorePosition[1], GameData.scoreDigits[x][1], 8);
				g.drawImage(scoreDigitImage, GameData.scorePosition[0] + p - GameData.scoreDigits[x][0], GameData.scorePosition[1], Graphics.TOP | Graphics.LEFT);

				// Each digit advances by its width minus 1, so neighbours overlap by one pixel.
				p += (GameData.scoreDigits[x][1] - 1);
			}

			g.setColor(0);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// In play state no message overlay is drawn.
			return;
		}

		currentTime = System.currentTimeMillis();

		// Paging acts only in phase 11 and once per pageKeyPressed: UP goes back three lines, DOWN
		// goes forward three lines, then to the next message, then starts the slide-out after the
		// last one.
		if (Main.phase == 11 && pageKeyPressed)
		{
			if (KeyState.gameAction == Canvas.UP && textBoxScroll >= 3)
			{
				textBoxScroll -= 3;
			}
			else if (KeyState.gameAction == Canvas.DOWN && textBoxScroll_Down)
			{
				textBoxScroll += 3;
			}
			else if (KeyState.gameAction == Canvas.DOWN && messageIndex + 1 >= messageLines[messageGroup].length)
			{
				Main.phase					= 12;
				overlayTransitionStartTime	= currentTime;
				textBoxScroll_Down			= false;
			}
			else if (KeyState.gameAction == Canvas.DOWN)
			{
				textBoxScroll		= 0;
				textBoxScroll_Down	= false;
				messageIndex++;

				// messageTypes for the group must have an entry for each message in messageLines.
				currentMessageType = messageTypes[messageGroup][messageIndex];
			}

			pageKeyPressed = false;
			// Consumes the key so one press pages once.
			KeyState.onKeyReleased();
		}

		// After 1000 ms the slide has finished and the phase advances.
		if (overlayTransitionStartTime != 0 && currentTime > overlayTransitionStartTime + 1000)
		{
			if (Main.phase == 10)
			{
				// Slide-in done: paging begins and the box rests at its final position since the
				// transition time is cleared.
				Main.phase						= 11;

				pageKeyPressed					= false;
				overlayTransitionStartTime		= 0;

				textBoxScroll					= 0;

				textBoxScroll_Down				= false;
			}
			else if (Main.phase == 12)
			{
				// Slide-out done: group 0 leads into group 1, group 1 starts play, group 2 asks
				// nextLevel and shows the title if it returns true, group 3 calls finishLevel.
				switch (messageGroup)
				{
					case 0:
					{
						overlayTransitionStartTime	= System.currentTimeMillis();
						Main.phase					= 10;
						Main.state					= 11;
						messageGroup				= 1;

						messageIndex				= 0;

						currentMessageType			= messageTypes[messageGroup][messageIndex];
					}
					break;

					case 1: //level intro is over, start the level
					{
						Main.phase = 2;
						Main.state = 12;

						Main.stopSound();

						overlayTransitionStartTime = 0;
					}
					break;

					case 2:
					{
						if (Main.flow.nextLevel())
						{
							startTitle();
						}
					}
					break;

					case 3:
					{
						Main.flow.finishLevel();
					}
					break;

					default:
						break;
				}

				// No overlay is drawn on the frame a slide-out finishes.
				return;
			}
		}

		// Index 2 holds the resting positions used while paging.
		int timeY = GameData.titleBarLayout[2];
		int textY = GameData.textBoxLayout[2];

		long ratio = 0;

		if (currentTime != 0 && overlayTransitionStartTime != 0)
		{
			//transition progress in 1/1024 steps over one second
			ratio = ((currentTime - overlayTransitionStartTime) << 10) / 1000;
		}

		if (Main.phase == 10)
		{
			// Slide-in moves from index 1 to index 2; with title positions -20 and 0 and ratio
			// 512, timeY is -20 + (20 * 512 >> 10) = -10.
			timeY = (int)(GameData.titleBarLayout[1] + (((GameData.titleBarLayout[2] - GameData.titleBarLayout[1]) * ratio) >> 10));
			textY = (int)(GameData.textBoxLayout[1] + (((GameData.textBoxLayout[2] - GameData.textBoxLayout[1]) * ratio) >> 10));
		}
		else if (Main.phase == 12)
		{
			// Slide-out runs the same path in reverse, from index 2 back to index 1.
			timeY = (int)(GameData.titleBarLayout[2] - (((GameData.titleBarLayout[2] - GameData.titleBarLayout[1]) * ratio) >> 10));
			textY = (int)(GameData.textBoxLayout[2] - (((GameData.textBoxLayout[2] - GameData.textBoxLayout[1]) * ratio) >> 10));
		}

		// Holds the bar at titleBarLayout[2] and the text at textBoxLayout[2] once the slide-in
		// reaches them.
		if (timeY > GameData.titleBarLayout[2]) timeY = GameData.titleBarLayout[2];

		if (textY < GameData.textBoxLayout[2]) textY = GameData.textBoxLayout[2];

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Group 0 shows only the text box; groups 1..3 add the title bar.
		if (messageGroup >= 1)
		{
			//the border
			g.drawImage(titleBar, GameData.titleBarLayout[0], timeY, Graphics.TOP | Graphics.LEFT);

			// The title is piece 0, then this level's pattern pieces, with titleGaps[1] before
			// the first and titleGaps[0] between; xs is the total width so the row centres on
			// titleOffset[0]. Each titlePieces entry is {offset in the strip, width}.
			int length	= GameData.levelNumerals[GameController.level - 1].length;

			int xs		= GameData.titlePieces[0][1];
			int x		= 0;

			//total width of the title pieces, to center them
			for (int i = 0; i < length; i++)
			{
				xs += (i > 0)?(GameData.titleGaps[0]):(GameData.titleGaps[1]);

				xs += GameData.titlePieces[GameData.levelNumerals[GameController.level - 1][i]][1];
			}

			setClipRect(g, GameData.titleBarLayout[0] + GameData.titleOffset[0] - (xs >> 1), timeY + GameData.titleOffset[1], GameData.titlePieces[0][1], 14);
			g.drawImage(titleText, GameData.titleBarLayout[0] + GameData.titleOffset[0] - (xs >> 1), timeY + GameData.titleOffset[1], Graphics.TOP | Graphics.LEFT);

			// x restarts after piece 0 and grows exactly as xs was summed, so the last piece ends
			// xs px from the row's left edge.
			x = GameData.titlePieces[0][1];

			for (int i = 0; i < length; i++)
			{
				x += (i > 0)?(GameData.titleGaps[0]):(GameData.titleGaps[1]);

				setClipRect(g, GameData.titleBarLayout[0] + GameData.titleOffset[0] - (xs >> 1) + x, timeY + GameData.titleOffset[1], GameData.titlePieces[GameData.levelNumerals[GameController.level - 1][i]][1], 14);
				g.drawImage(titleText, GameData.titleBarLayout[0] + GameData.titleOffset[0] - (xs >> 1) + x - GameData.titlePieces[GameData.levelNumerals[GameController.level - 1][i]][0], timeY + GameData.titleOffset[1],
								Graphics.TOP | Graphics.LEFT);

				x += GameData.titlePieces[GameData.levelNumerals[GameController.level - 1][i]][1];
			}
		}

		// messageCentered must have an entry for each message, like messageTypes.
		drawTextBox(g, currentMessageType, messageLines[messageGroup][messageIndex], textY, messageCentered[messageGroup][messageIndex]);
	}

	/**
	 * Draws the box halves, an optional portrait, and up to three wrapped lines from
	 * textBoxScroll, then records whether more lines remain.
	 */
	public static void drawTextBox(Graphics g, byte type, String[] lines, int y, boolean centered)
	{
		// The left half is clipped at textBoxLayout[4], where the right half begins, so the two
		// halves do not overlap.
		g.setClip(0, 0, GameData.textBoxLayout[4], GameCanvas.screenHeight);
		g.drawImage(textBoxLeft, GameData.textBoxLayout[0], y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawImage(textBoxRight, GameData.textBoxLayout[4], y, Graphics.TOP | Graphics.LEFT);

		// Type 0 draws no bar; 1..3 select portraits[type - 1], whose third image is loaded per
		// level.
		if (type >= 1 && type <= 3)
		{
			// The portrait's bottom edge sits 10 px below the box top, or 20 px for type 3 on
			// level 1.
			g.drawImage(portraits[type - 1], GameData.textBoxLayout[0], y + ((type == 3 && GameController.level == 1)?(20):(10)), Graphics.BOTTOM | Graphics.LEFT);
		}

		// Left-aligned text starts 30 px into the box; centred text is anchored at the middle of
		// the screen.
		int x		= GameData.textBoxLayout[0] + 30;
		int top		= y + GameData.textBoxInset[1];
		int anchor	= Graphics.LEFT | Graphics.TOP;

		if (centered)
		{
			anchor	= Graphics.HCENTER | Graphics.TOP;
			x		= GameCanvas.screenWidth >> 1;
		}

		//up to three lines from the current scroll position
		int line;

		for (line = textBoxScroll; line < lines.length && line < 3 + textBoxScroll; line++)
		{
			BitmapFont.drawText(g, lines[line], x, top + (BitmapFont.getLineHeight() + 1) * (line - textBoxScroll), anchor);
		}

		textBoxScroll_Down = line < lines.length;
	}

	/**
	 * Slides in message group 3 over the level view (state 11); when it slides out, render calls
	 * finishLevel.
	 */
	public static void startMessageGroup3()
	{
		updateViewConstraints();

		overlayTransitionStartTime	= System.currentTimeMillis();
		Main.phase = 10;
		Main.state = 11;
		textBoxScroll = 0;
		textBoxScroll_Down = false;

		messageGroup		= 3;

		messageIndex = 0;
		currentMessageType	= messageTypes[messageGroup][0];
	}

	/**
	 * Shows group 2; when it slides out, render waits on nextLevel before the title.
	 */
	public static void startMessageGroup2()
	{
		// Same set-up as startMessageGroup3, for group 2.
		updateViewConstraints();

		overlayTransitionStartTime	= System.currentTimeMillis();
		Main.phase = 10;
		Main.state = 11;
		textBoxScroll = 0;
		textBoxScroll_Down = false;

		messageGroup		= 2;

		messageIndex = 0;
		currentMessageType	= messageTypes[messageGroup][0];
	}

	/**
	 * Starts the level's message sequence with a slide-in: group 0 over black when the file has a
	 * B0 section, otherwise group 1 over the level view.
	 */
	public static void startTitle()
	{
		updateViewConstraints();

		long time = System.currentTimeMillis();

		overlayTransitionStartTime	= time;
		Main.phase = 10;
		textBoxScroll = 0;
		textBoxScroll_Down = false;

		if (messageLines[0] != null)
		{
			Main.state = 10;
			messageGroup = 0;
		}
		else
		{
			Main.state = 11;
			messageGroup = 1;
		}

		messageIndex = 0;

		try
		{
			// A group without types leaves currentMessageType unchanged and prints the group
			// number.
			currentMessageType = messageTypes[messageGroup][0];
		}
		catch (Exception exc)
		{
			System.out.println("Error: msgType = " + messageGroup);
		}
	}

	/**
	 * Read and cleared by render; each true value pages the text box once in phase 11.
	 */
	public static boolean pageKeyPressed	= false;

	/**
	 * Sets a clip whose width and height are cut at the right and bottom screen edges; x 230 and w
	 * 20 on a 240 px screen give width 10.
	 */
	static void setClipRect(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, (x + w > GameCanvas.screenWidth)?(GameCanvas.screenWidth - x):(w), (y + h > GameCanvas.screenHeight)?(GameCanvas.screenHeight - y):(h));
	}
}
