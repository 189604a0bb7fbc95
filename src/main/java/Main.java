import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that owns the game loop thread; the screen is chosen by the static state, and phase
 * sequences loading, play and the end of a game.
 */
public class Main extends MIDlet implements Runnable {

	public long idleSince = 0L;
	public boolean initialized = false;

	// Translator used while the UI strings are loaded
	public static Translator stringTable;

	public static Main instance;

	// Lifecycle phase used to sequence loading, play and the end of a game
	static byte phase = 0;

	// Set when a paused game can be continued
	public static boolean gamePaused = false;

	// Controller for level flow and per-frame updates
	public static GameController flow = null;

	// Music player
	public static SoundPlayer soundPlayer = null;

	// Screen the game draws into
	public static GameCanvas canvas;

	// Enables the cheat key
	public static boolean cheatsEnabled = false;

	/**
	 * Refreshed at the top of every loop pass, so all updates in one frame share one timestamp.
	 */
	public static long frameTime = System.currentTimeMillis();

	// Time the previous frame finished
	public long lastFrameTime = 0;
	public static Thread gameThread = null;

	// Set to load the current level on the game thread
	public static boolean loadPending = false;

	
	// Current screen state
	public static byte state = 0;

	// Ends the game loop
	public static boolean quitting = false;
	
	
	/* -----------------Internationalized strings------------------------*/

	public static String enterNameText;
	public static String cheatOnText;
	public static String cheatOffText;
	public static String helpText;
	public static String creditsText;
	public static String highscoresTitle;
	public static String yourScoreText;
	public static String useArrowText;
	public static String emptyText;
	public static String alphabet;
	public static String helpTitle;
	public static String creditsTitle;
	public static String soundOnText;
	public static String soundOffText;
	public static String menuTitle;

	/* -------------------------------------------------- */

	public Main() {
		idleSince = 0L;
		lastFrameTime = 0L;
		phase = 0;
		instance = this;
		state = 0;
		canvas = new GameCanvas();
	}

	// Load strings and resources, create the controller and music player,
	// then start the menu music
	public void initGame() {

		loadStrings();

		canvas.prepare();

		flow = new GameController(this);

		soundPlayer = new SoundPlayer();

		// The player must exist before this call, because a null soundPlayer fails inside the
		// swallowed try and the menu music would simply not start. A loop count of -1 keeps it playing.
		playSound(0, -1);
		// run() leaves the splash state only once this is set.
		initialized = true;

	}

	// Translation lookup (fall back to the key if no translation is found)
	public static final String localize(String key) {
		// After loadStrings clears stringTable, every call throws here and returns the key itself.
		String s = null;
		try {
			s = stringTable.translate(key);
		} catch (Exception ie) {
			// Translation not available; fall through and return the raw key.
		}
		if (s != null) {
			return s;
		}
		return key;
	}

	// Play music, ignoring player errors
	public static final void playSound(int soundIndex, int loops) {
		try {
			soundPlayer.play(soundIndex, loops);
		} catch (Exception exception) {
			// Audio pipeline temporarily unavailable; let game logic continue.
		}
	}

	// Stop the music, ignoring player errors
	public static final void stopSound() {
		try {
			soundPlayer.requestStop();
		} catch (Exception exception) {
			// Audio pipeline temporarily unavailable; let game logic continue.
		}

	}


	// Clear the display and reset the screen state
	protected void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		state = 0;
	}

	// Start playing: continue a paused game or start the saved level
	public static void continueGame() {
		// update() only advances the game while phase is 2, and run() drives the controller in
		// state 12.
		Main.phase = 2;
		Main.state = 12;
		if (gamePaused) {

			flow.resume();

			GameScreen.overlayTransitionStartTime = 0L;

		} else {

			// Without a valid saved level a new game is started, from the menu's phase and state
			// as beginNewGame expects (it waits for phase 1 or 3)
			if (HighScores.savedLevel < 1 || HighScores.savedLevel > 5) {
				Main.phase = 3;
				Main.state = 2;
				Main.beginNewGame();
				return;
			}

			// Resume the saved level and score
			GameController.level = HighScores.savedLevel;
			GameScreen.score = HighScores.savedScore;

			// Let the game thread load the level
			loadPending = true;
		}
		canvas.repaint();
	}

	// Shut the app down cleanly when the menu selects this option
	void shutdown() {
		// Set first so the loop in run() stops before the display and player are torn down.
		Main.quitting = true;
		destroyApp(false);
		soundPlayer.shutdown();
		gameThread = null;
		notifyDestroyed();
	}

	// Return to the menu, restarting the music if sound is on and it has stopped
	public static void showMenu() {
		if (SoundPlayer.soundEnabled) {
			if (!soundPlayer.isPlaying()) {
				playSound(0, -1);
			}
		}

		state = 2;
		canvas.repaint();
	}

	// Start a new game from the first level
	public static void beginNewGame() {
		// Wait until loading has finished or the previous game has ended
		while (phase != 1 && phase != 3) {
		}

		GameController.level = 1;
		GameScreen.score = 0;

		// Let the game thread load the level
		loadPending = true;

		canvas.repaint();
	}


	// Highscore input handling methods 

	// Show the name entry for a new high score
	void showHighscoreEntry() {
		state = 4;
		HighScores.pressCount = 0;
		HighScores.playerScore = GameScreen.score;

		// Leaves a 30 pixel margin inside the middle panel.
		int maxWidth = HighScores.middlePanel.getWidth() - 30;
		String sText = yourScoreText + HighScores.playerScore + '\n' + enterNameText;

		// Wrap the entry prompt to the middle panel width so dialog text stays readable
		HighScores.infoLines = HighScores.wrapText(maxWidth, sText);

		// Name entry starts with the first letter of the alphabet string so the name is never
		// empty.
		if (HighScores.playerName.equals("")) {
			HighScores.playerName = "" + alphabet.charAt(0);
		}

		canvas.repaint();
		
	}

	// Show the closing screen after the last level
	void showTransition() {
		state = 8;
		IntroScene.startTime = System.currentTimeMillis();
		canvas.repaint();
	}

	// Load all UI strings and build the menu entries
	public static void loadStrings() {

		stringTable = new Translator();

		enterNameText = localize("ENTER_YOUR_NAME");
		
		cheatOnText = localize("CHEAT_TEXT_ON");
		cheatOffText = localize("CHEAT_TEXT_OFF");
		helpText = localize("HELP_TEXT");
		creditsText = localize("CREDITS_TEXT");
		highscoresTitle = localize("HIGHSCORES");
		yourScoreText = localize("YOUR_SCORE");
		useArrowText = localize("USE_ARROW");
		emptyText = localize("EMPTY");
		alphabet = localize("ABC");
		helpTitle = localize("HELP");
		creditsTitle = localize("CREDITS");
		soundOnText = localize("SOUND_ON");
		soundOffText = localize("SOUND_OFF");
		
		// Menu positions are fixed: 0 is Continue and 3 is the sound toggle, which starts with the
		// sound-off text.
		String[] savedMenuItems = new String[7];
		savedMenuItems[0] = localize("CONTINUE");
		savedMenuItems[1] = localize("NEW_GAME");
		savedMenuItems[2] = localize("HIGHSCORES");
		savedMenuItems[3] = soundOffText;
		savedMenuItems[4] = helpTitle;
		savedMenuItems[5] = creditsTitle;
		savedMenuItems[6] = localize("EXIT");
		HighScores.menuItems = savedMenuItems;
		menuTitle = localize("MENU");
		
		
		// The translator is only needed while loading
		stringTable = null;
		// From here on, localize returns keys unchanged.
		System.gc();
		
	}

	/*
	 * Load an image from the MIDlet package, trying .png first and then .jpg;
	 * if neither exists the issue is logged and {@code null} is returned.
	 */

	static final Image loadImage(String imgName) {
		// Returns null when neither file loads, so callers must handle a missing image.
		Image pImag = null;

		try {
			pImag = Image.createImage("/img/" + imgName + ".png");
		} catch (Exception err1) {
			try {
				pImag = Image.createImage("/img/" + imgName + ".jpg");
			} catch (Exception err2) {
				System.err.println("Can't open file " + imgName);
				System.err.flush();
			}
		}
		return pImag;
	}

	// Pause the game when the MIDlet is paused
	protected void pauseApp() {
		canvas.hideNotify();
	}

	/**
	 * Game loop: runs pending loads, times the title and splash screens, then repaints the menu or
	 * updates the game about every 30 ms.
	 */
	public void run() {
		// Thread regularly update frameTime
		while (!quitting) {

			frameTime = System.currentTimeMillis();

			// perform pending actions
			if (Main.loadPending) {

				// Music is stopped during the load and replayed once (loop count 1) afterwards.
				Main.stopSound();

				GameScreen.InitEngineStage();
				GameScreen.ResetGame();
				GameScreen.startTitle();

				loadPending = false;

				Main.playSound(0, 1);

			}

			// Title screen shown at startup
			if (state == -1) {

				// Keep the title visible briefly, then switch states and redraw
				if (idleSince == 0L) {
					idleSince = System.currentTimeMillis();
					canvas.repaint();
					canvas.serviceRepaints();
				}

				Thread.yield();
				if (System.currentTimeMillis() - idleSince > 1500L) {
					idleSince = 0L;
					state = 1;

					// Drop the image reference so GC can reclaim its heap chunk
					HighScores.titleImage = null;

					System.gc();
				}

			} else if (state == 1) {

				if (idleSince == 0L) {
					idleSince = System.currentTimeMillis();
					canvas.repaint();
					canvas.serviceRepaints();
				}

				Thread.yield();
				// The splash also waits for initGame, so a slow load keeps it on screen past 1000
				// ms.
				if (System.currentTimeMillis() - idleSince > 1000L
						&& initialized) {
					// Release the splash image before showing the menu
					HighScores.splashImage = null;
					System.gc();

					idleSince = 0L;
					state = 2;
					flow.suspend();
					canvas.repaint();
					canvas.serviceRepaints();
				}

			} else if ((state >= 2 && state <= 8) || state == 13) {

				HighScores.updateAnimations(frameTime); 

				canvas.repaint();
				canvas.serviceRepaints();

			} else if (state == 12 || state == 11 || state == 10) {

				// An exception skips the rest of that frame's update; the loop carries on.
				try {
					flow.update(frameTime);
				} catch (Exception err) {
					// Errors during a frame update are ignored so the loop keeps running
				}

				if (canvas.isShown()) {
					canvas.repaint();
					canvas.serviceRepaints();
				}

			}

			// Keep frames at least 30 ms apart
			long waitTime = 30 - (System.currentTimeMillis() - this.lastFrameTime);
			if (waitTime > 0) {
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException ex) {
				}
			}
			this.lastFrameTime = System.currentTimeMillis();
		}

	}

	// Show the canvas and, on first start, launch the game loop and helper thread
	protected void startApp() {

		AppLauncher.launch(this);

		Display.getDisplay(instance).setCurrent(canvas);
		
		// startApp runs again after every pause, so this guard keeps a single game loop; shutdown
		// clears gameThread.
		if (gameThread == null) {
			quitting = false;
			gameThread = new Thread(this);
			frameTime = System.currentTimeMillis();
			lastFrameTime = System.currentTimeMillis();
			gameThread.start();
		}
	}
}
