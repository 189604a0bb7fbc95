/**
 * Thread that, once started, calls Main.instance.shutdown() and then ends.
 */
public class CleanupThread extends Thread {

    public void run() {
        Main.instance.shutdown();
    }
}
