// Drives level progression, pausing and the per-frame game updates
public class GameController {
	long lastUpdate = 0L;
	long firstUpdate = 0L;
	static byte level = 1;
	Main owner = null;
	long startTime = 0L;

	public GameController(Main game) {
		owner = game;
	}

	public void finishLevel() {
		reset();
		Main.phase = 3;
		Main.gamePaused = false;
		// Continue (entry 0) does not apply after a finished game, so the cursor moves to New
		// game.
		if (HighScores.menuCursor == 0) {
			HighScores.menuCursor = 1;
		}
		if (HighScores.hasLowerScore(GameScreen.score)) {
			owner.showHighscoreEntry();
		} else {
			Main.showMenu();
		}
	}

	public void pauseGame() {
		reset();
		Main.phase = 3;
		Main.gamePaused = true;
		Main.soundPlayer.requestStop();
		Main.showMenu();
	}

	public void suspend() {
		start();
	}

	public boolean nextLevel() {
		Main.stopSound();
		// Passing level 5 ends the game on the closing screen.
		level++;

		HighScores.saveRecords(level);
		if (level > 5) {

			Main.playSound(0, -1);
			owner.showTransition();
			return false;

		}

		reset();
		GameScreen.InitEngineStage();
		GameScreen.ResetGame();
		Main.playSound(0, 1);

		return true;
	}

	public void update(long now) {

		// Updates run only while playing (phase 2) or in message state 11.
		if (Main.phase != 2 && Main.state != 11) {
			return;
		}

		// Player keys are not handled in states 10 and 11.
		if (Main.state != 11 && Main.state != 10) {
			GameScreen.handleEvents(now);
		}

		GameScreen.updateDots(now);

		// Shift every active sprite and prune those that have expired or left the screen
		GameScreen.sprites.removeExpired(now);
		GameScreen.updateViewConstraints();

		lastUpdate = now;

		if (firstUpdate == 0) {
			firstUpdate = now;
		}

	}

	public void resume() {
		GameScreen.sprites.update();
	}

	public void reset() {
		GameScreen.sprites.setLastUpdate();
	}

	public void start() {
		GameScreen.sprites.resetStage();
	}
	
}
