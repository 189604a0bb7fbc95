/**
 * Loads the game beside the game loop, once the canvas knows its real size.
 */
public class AppLauncher extends Thread {

    private static AppLauncher launcher = null;
    private Main game;

    /**
     * Starts the loading thread on the first call only; startApp runs again after every pause.
     */
    public static void launch(Main game) {
        if (launcher == null) {
            launcher = new AppLauncher();
            launcher.game = game;
            launcher.start();
        }
    }

    /**
     * Waits for the first paint to replace the 500 placeholder size, then calls initGame.
     */
    public void run() {
        while (GameCanvas.screenWidth == 500 || GameCanvas.screenHeight == 500) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }
        game.initGame();
    }
}
