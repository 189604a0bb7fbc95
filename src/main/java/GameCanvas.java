import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

	// Placeholder size until the first paint reports the real one
	public static int screenWidth = 500;
	public static int screenHeight = 500;


	public GameCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * Lay out the HUD positions and scale the level heights and layers to the screen height
	 */
	void layoutScreen() {
		// Minus binds tighter than >>, so this is (screenWidth - width) / 2; for example (240 -
		// 100) >> 1 = 70.
		GameData.titleBarLayout[0] = screenWidth - GameScreen.titleBar.getWidth() >> 1;
		// Place the tabs at the screen edges when they don't fit side by side
		if (GameScreen.textBoxLeft.getWidth() + GameScreen.textBoxRight.getWidth() > screenWidth - 4) {
			GameData.textBoxLayout[0] = 2;
			GameData.textBoxLayout[4] = screenWidth
					- GameScreen.textBoxRight.getWidth() - 2;
			GameData.textBoxLayout[3] = screenWidth - 35;
		} else {
			int centerX = (screenWidth >> 1);
			GameData.textBoxLayout[0] = centerX
					- GameScreen.textBoxLeft.getWidth();
			GameData.textBoxLayout[4] = centerX;
			GameData.textBoxLayout[3] = GameScreen.textBoxLeft.getWidth()
					+ GameScreen.textBoxRight.getWidth() - 35;
		}

		GameData.textBoxLayout[1] = screenHeight + 50;
		GameData.textBoxLayout[2] = screenHeight
				- GameScreen.textBoxLeft.getHeight() - 2;

		GameData.countStripLayout[1] = screenHeight - 18;
		GameData.viewMargin = (screenHeight / 5);

		// Adjust level height and layer position arrays to the current vertical resolution
		// automatically so levels on different devices keep the same layout
		if (GameData.levelHeights[0] < screenHeight) {
			// linear scale
			for (int level = 0; level < 5; level++) {

				GameData.levelHeights[level] = (screenHeight + (GameData.levelHeights[level] - 220));

				for (int layer = 0; layer < GameData.layerPositions[level].length; layer++) {

					// The last layer of the last level is not moved
					if (level != 4
							|| layer != GameData.layerPositions[level].length - 1) {
						GameData.layerPositions[level][layer][1] += screenHeight - 220;
					}
				}
			}
		}
	}

	public void prepare() {
		HighScores.loadResources();
		GameScreen.init();
		Main.phase = 1;
		layoutScreen();
	}

	// Pause gameplay when the surface is hidden (e.g. during overlays or app pause)
	public void hideNotify() {
		if (Main.state == 12) {
			Main.flow.pauseGame();
		}
	}

	/*
	 * Routines for machine input handling
	 */

	protected void keyPressed(int e) {
		KeyState.onKeyPressed(e, Main.canvas);

		// Keys are ignored on the title, splash and closing screens.
		if (Main.state == -1 || Main.state == 1 || Main.state == 8) {
			return;
		} 

		if (Main.state == 2 || Main.state == 6 || Main.state == 3
				|| Main.state == 7 || Main.state == 8 || Main.state == 13
				|| Main.state == 4) { // menu
			HighScores.handleKeys();
			return;
		}

		// Only UP or DOWN sets the advance flag, and only while phase is 11.
		GameScreen.pageKeyPressed = (Main.phase == 11)
				&& (KeyState.gameAction == UP || KeyState.gameAction == DOWN);

		if (Main.cheatsEnabled) {
			if (e == KEY_POUND) {
				GameScreen.startMessageGroup2();
			}
		}
	}

	protected void keyReleased(int keyPrev) {
		KeyState.onKeyReleased();
		// Reset on every release.
		GameScreen.lastKeyTime = 0;
	}

	public void paint(Graphics g) {

		if (screenWidth == 500) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Refresh the dimensions once the surface is attached so the fallback
			// rendering knows the exact real estate before drawing.
			screenWidth = getWidth();
			screenHeight = getHeight();
		}

		if (Main.state == 0) {
			return;
		} else if (Main.state == -1 || Main.state == 1 || Main.state == 8
				|| Main.state == 2 || Main.state == 3 || Main.state == 4
				|| Main.state == 5 || Main.state == 6 || Main.state == 7
				|| Main.state == 13) {
			HighScores.paint(g);
		} else {
			GameScreen.render(g);
		}

	}

}
