import javax.microedition.lcdui.Canvas;

/*
 * Keep track of the key that is currently pressed.
 */
public class KeyState {

	public static int gameAction = 0;
	public static int keyCode = 0;
	public static boolean keyDown = false;

	public static final void onKeyPressed(int keyNum, Canvas screen) {
		gameAction = 0;

		// Soft keys are not mapped to game actions.
		if (keyNum != -6 && keyNum != -7 && keyNum != -5) {
			gameAction = screen.getGameAction(keyNum);
		}

		// Map the numeric keys 2, 8, 4 and 6 to directions
		if (keyNum == Canvas.KEY_NUM2) {
			gameAction = Canvas.UP;
		} else if (keyNum == Canvas.KEY_NUM8) {
			gameAction = Canvas.DOWN;
		} else if (keyNum == Canvas.KEY_NUM4) {
			gameAction = Canvas.LEFT;
		} else if (keyNum == Canvas.KEY_NUM6) {
			gameAction = Canvas.RIGHT;
		}

		keyCode = keyNum;
		keyDown = true;
	}

	public static final void onKeyReleased() {
		gameAction = 0;
		keyCode = 0;
		keyDown = false;
	}

}
