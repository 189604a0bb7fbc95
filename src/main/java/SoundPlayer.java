import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The SoundPlayer class is responsible for managing the loading, playing, and stopping of sound files (MIDI or WAV)
 * within a multithreaded environment. It loads a set of predefined sounds at startup and processes playback requests in a separate thread.
 * 
 * Fields:
 * - players: An array of Player objects for different sound clips (e.g., menu sounds, player death sounds, etc.).
 * - soundCount: The number of sound clips managed by this class (set to 7).
 * - thread: The separate thread responsible for processing sound play and stop requests.
 * - stopRequested: A flag used to manage stop requests for sounds.
 * - pendingPlay: A flag that indicates whether a play request is waiting to be processed.
 * - queuedPlayer: The next player to be played when conditions are right (used in multithreading).
 * - queuedLoop: The loop value of the last play request (-1 for infinite looping).
 * - currentPlayer: The currently active player.
 * - soundEnabled: Static flag to control whether sound is enabled globally in the application.
 *
 * Constructor:
 * - Initializes the player objects, loads sound files, and starts a dedicated thread for handling sound requests.
 *
 * Methods:
 * 
 * - store(Player player, int index):
 *      Stores a Player object in the store at the given index. If the player is non-null, it sets the player in the array.
 *      Returns the index if successful, or -1 if the player is null.
 *
 * - loadSound(String fileName, int index):
 *      Loads a sound file (MIDI or WAV) from the specified resource path and assigns it to a Player at the given index.
 *      The method tries to create a Player with the appropriate MIME type based on the file extension.
 *
 * - shutdown():
 *      Stops the current sound, releases the players and waits for the sound thread to end.
 *      It also sets the players and thread to null for garbage collection.
 *
 * - boolean startPlayer(Player p):
 *      Starts the playback of a specific player object. Returns false if the current player is still playing.
 *      Manages the player's prefetching, resets its state if needed, and starts the player.
 *      Returns false if the player could not be prepared, otherwise true.
 *
 * - void play(int soundIndex, int loopCount):
 *      Queues a sound for playback. The sound is played if the sound is enabled and the player is not null.
 *      Prepares the sound to be processed in the thread's run method with the specified loop count.
 *
 * - void requestStop():
 *      Flags a request to stop any currently playing sound.
 *
 * - boolean isPlaying():
 *      Returns true if a sound is currently being played or looped, or false if no sound is playing.
 *
 * - void run():
 *      Processes sound play and stop requests in a loop. If a play is pending, it starts the sound.
 *      A pending play is dropped while another sound is still playing.
 *      It also handles stop requests if flagged.
 *
 */

public class SoundPlayer implements Runnable {

    private Player currentPlayer;
    /**
     * When this flag is set to true, sound will be stopped
     * before the next queued sound is processed.
     */
    private boolean stopRequested = false;
    private boolean pendingPlay = false;
    private Player queuedPlayer;
    private int queuedLoop = 1;
    private Thread thread;
    public static int soundCount;
    public Player[] players;
    public static boolean soundEnabled;

    /** Creates a new instance of SoundPlayer */
    public SoundPlayer() {
        // Static, so it is reset by every instance. Slots 0 to 6 must match the loadSound calls
        // below.
        soundCount = 7;
        players = new Player[soundCount];
        loadSound("/snd/menu.mid", 0);
        loadSound("/snd/player_die.mid", 3);
        loadSound("/snd/level_end.mid", 4);
        // Slot numbers do not follow load order. Callers of play depend on these fixed indices.
        loadSound("/snd/new_enemy.wav", 1);
        loadSound("/snd/enemy_die.wav", 2);
        loadSound("/snd/boom_0.wav", 5);
        loadSound("/snd/boom_1.wav", 6);
        thread = new Thread(this);
        thread.start();
        // Set after start, so the thread can begin running at the default priority.
        thread.setPriority(Thread.MIN_PRIORITY);
    }

    private int store(Player player, int index) {
        if (player != null) {
            players[index] = player;
            return index;
        }
        return -1;
    }

    public int loadSound(String fileName, int index) {
        Player soundPlayer = null;
        // we aren't using any other kinds of sound in the game currently - just midi and wav.
        String mimeType = "audio/midi";
        // Any other extension is treated as MIDI.
        if (fileName.endsWith("wav")) mimeType = "audio/x-wav";
        else if (fileName.endsWith("amr")) mimeType = "audio/amr";
        // Any exception, including a missing resource, leaves soundPlayer null. The slot then
        // stays empty and play ignores it.
        try {
                        soundPlayer = Manager.createPlayer(getClass().getResourceAsStream(fileName), mimeType);
        } catch (Exception ex) {
        }
        return store(soundPlayer, index);
    }

    /**
     * Main.quitting must already be true, because run loops until it is and join would never
     * return.
     */
    public final void shutdown() {
        stopCurrent();
        for (int i = 0; i < soundCount; i++) {
            if (players[i] != null) players[i].close();
        }
        players = null;
        try {
            thread.join();
        } catch (Exception ex) {
        }
        thread = null;
        System.gc();
    }

    private final boolean startPlayer(Player p) {
        // Refuses to interrupt a sound that is still playing.
        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) return false;
        // A different player is prefetched only after the old one is stopped and deallocated. If
        // prefetch fails, the new player is released through stopCurrent.
        if (p != currentPlayer) {
            stopCurrent();
            try {
                p.prefetch();
            } catch (MediaException ex) {
                currentPlayer = p;
                stopCurrent();
                return false;
            }
        } else {
            if (p.getState() == Player.STARTED) {
                try {
                    p.stop();
                    p.setMediaTime(0);
                } catch (MediaException ex) {
                    currentPlayer = p;
                    stopCurrent();
                    return false;
                }
            }
        }
        try {
            p.setLoopCount(queuedLoop);
            p.start();
            currentPlayer = p;
        } catch (MediaException ex) {
            currentPlayer = p;
            stopCurrent();
        }
        return true;
    }
    
    /**
     * Only records the request. If several calls arrive between polls, the last one wins.
     */
    public final void play(int soundIndex, int loopCount) {
        if (!soundEnabled) return;
        if (players[soundIndex] == null) return;
        // startPlayer sets it as the player's loop count. A value of -1 also makes isPlaying report
        // playing for as long as currentPlayer is set.
        queuedLoop = loopCount;
        queuedPlayer = players[soundIndex];
        pendingPlay = true;
    }

    public final void requestStop() {
        stopRequested = true;
    }

    public boolean isPlaying() {
        Player p = currentPlayer;
        if (p == null) return false;
        if (queuedLoop == -1) return true;
        if ((p.getState() == Player.STARTED)) return true;
        return false;
    }

    /**
     * Polls about every 10 ms. A stop is handled before a play in the same pass, so a stop
     * followed by a play still plays.
     */
    public void run() {
        while (!Main.quitting) {
            if (stopRequested) {
                stopCurrent();
                stopRequested = false;
            }
            if (pendingPlay) {
                pendingPlay = false;
                if ((currentPlayer != null)) {
                    // The request was already cleared, so it is dropped. continue skips the sleep
                    // for this pass.
                    if (currentPlayer.getState() == Player.STARTED) continue;
                }
                // A play call during the previous startPlayer was cleared below and is dropped.
                if (queuedPlayer != null) startPlayer(queuedPlayer);
                queuedPlayer = null;
            }
            Thread.yield();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }
    }

    public final void stopCurrent() {
        if (currentPlayer != null) {
            if ((currentPlayer.getState() == Player.STARTED)) {
                try {
                    currentPlayer.stop();
                } catch (MediaException ex) {
                }
            }
            // After stop() a Player is PREFETCHED, so this frees its resources. Clearing
            // currentPlayer forces startPlayer to prefetch again next time.
            if ((currentPlayer.getState() == Player.PREFETCHED)) {
                currentPlayer.deallocate();
            }
            currentPlayer = null;
            System.gc();
        }
    }
}
