import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound player, despite its name: entry i plays the MIDI sound res/<id>.mid with its
 * loop count. A thread of its own starts and stops the players, so that neither a slow sound
 * system nor a machine without a sound device holds up or stops the game.
 */
public final class CommandMenu implements Runnable {
    private final int[] sounds;
    private final int[] loopCounts;
    private final Player[] players;
    private boolean active;
    /**
     * The entry the next request plays, or -1 to stop.
     */
    private int wanted = -1;
    /** Requests made, and those the thread has carried out. */
    private int requests;
    private int handled;
    /** The entry last started, or -1. */
    int playing = -1;

    /** count entries; the sound needs nothing of the canvas it plays for. */
    public CommandMenu(Canvas canvas, int count) {
        sounds = new int[count];
        loopCounts = new int[count];
        players = new Player[count];
        // The thread lives as long as the program and waits while there is nothing to do.
        new Thread(this).start();
    }

    /** Entry index plays sound resourceId loopCount times, -1 until stopped; callers pass flags 0. */
    public void addSound(int index, int resourceId, int loopCount, int flags) {
        sounds[index] = resourceId;
        loopCounts[index] = loopCount;
    }

    /** Only an active player plays. */
    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    /** Stops what plays and plays entry index. */
    public synchronized void play(int index) {
        // play is ignored while inactive; stop always goes through.
        if (active) {
            wanted = index;
            requests++;
            notify();
        }
    }

    /** Stops what plays. */
    public synchronized void stop() {
        wanted = -1;
        requests++;
        notify();
    }

    public void run() {
        while (true) {
            int entry;
            int request;
            synchronized (this) {
                while (requests == handled) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                request = requests;
                entry = wanted;
            }
            // Player calls are made outside the lock, so play and stop never wait on the sound
            // system.
            try {
                if (playing >= 0) {
                    players[playing].stop();
                }
                playing = -1;
                if (entry >= 0) {
                    if (players[entry] == null) {
                        // Made the first time the entry plays, then kept.
                        players[entry] = Manager.createPlayer(ResourceLoader.open(sounds[entry], ".mid"), "audio/midi");
                    }
                    players[entry].setLoopCount(loopCounts[entry]);
                    // Each play starts from the beginning.
                    players[entry].setMediaTime(0);
                    players[entry].start();
                    playing = entry;
                }
            } catch (Exception e) {
                // No sound here: the game goes on silent.
            }
            synchronized (this) {
                // handled is set to the request read, not to requests, so requests that came in
                // meanwhile run the loop again.
                handled = request;
            }
        }
    }
}
