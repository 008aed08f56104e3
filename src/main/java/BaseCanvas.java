import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The full-screen canvas under GameCanvas: the game loop of one frame every 100 ms, the keys,
 * the level reader and the saved records.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    /** The bytes openRecord returned, read from readPos on by readInt. */
    public static byte[] loadedRecord;
    /**
     * readInt moves this on by 4 per value; whoever sets loadedRecord sets this too.
     */
    public static int readPos;
    /** The bytes writeInt fills from writePos on, then handed to saveRecord. */
    public static byte[] writeBuffer;
    /**
     * writeInt moves this on by 4 per value, so writeBuffer needs 4 bytes for each int written.
     */
    public static int writePos;
    /** Milliseconds since the last frame. */
    public int frameTime;
    /** Set while the game runs, from its first show until event 3. */
    boolean running;
    Thread loop;
    private final MIDlet midlet;
    private int initialDelay = 1000;
    private int repeatDelay = 100;
    // Per key code: held down, went down since the last frame, held time, next repeat, the answer
    // of this frame.
    private final boolean[] down = new boolean[32];
    private final boolean[] hit = new boolean[32];
    private final int[] heldTime = new int[32];
    private final int[] nextRepeat = new int[32];
    private final boolean[] pressed = new boolean[32];
    private boolean paintWanted;
    private int[] block;
    private int blockPos;

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public abstract void updateFrame();

    public abstract void paintFrame(Graphics graphics);

    public abstract void setTileset(int imageId, int tileWidth, int tileHeight);

    public abstract void setLevelSize(int cols, int rows);

    public abstract void placeTile(int column, int row, int tile);

    public abstract void allocateLevelArrays(int type, int count);

    public abstract void addLevelObject(int type, int x, int y);

    /** Event 3 ends the game loop. */
    public void onLifecycleEvent(int event) {
        if (event == 3) {
            running = false;
        }
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frame((int) (now - last));
            last = now;
            // Tops each frame up to 100 ms: a frame that took 30 ms sleeps 70. One that took over
            // 100 ms is followed at once, and the next frame's elapsed time covers the overrun.
            long rest = 100 - (System.currentTimeMillis() - now);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop without clearing running.
                    return;
                }
            }
        }
    }

    /** One frame: the time, the keys, the game's update, then the paint it asked for, unless it exited. */
    final void frame(int elapsed) {
        // The same lock as paint and the lifecycle events, so no event arrives in the middle of an
        // update.
        synchronized (this) {
            frameTime = elapsed;
            for (int code = 0; code < pressed.length; code++) {
                pressed[code] = false;
                // hit stays set after a release, so a key pressed and released between two frames
                // still counts in one frame.
                if (hit[code]) {
                    hit[code] = false;
                    pressed[code] = true;
                    heldTime[code] = 0;
                    // With 1000 and 100 ms frames, a held key answers in its first frame, then
                    // again 10 frames later, then in every frame after that.
                    nextRepeat[code] = initialDelay;
                } else if (down[code]) {
                    heldTime[code] += elapsed;
                    if (heldTime[code] >= nextRepeat[code]) {
                        pressed[code] = true;
                        // Counted from the held time, so a long frame gives one repeat, not
                        // several catching up.
                        nextRepeat[code] = heldTime[code] + repeatDelay;
                    }
                }
            }
            updateFrame();
        }
        // Outside the lock: serviceRepaints waits for paint, which takes this lock on the event
        // thread. No paint is made once the game has exited.
        if (paintWanted && running) {
            paintWanted = false;
            repaint();
            serviceRepaints();
        }
    }

    public final void paint(Graphics graphics) {
        synchronized (this) {
            paintFrame(graphics);
        }
    }

    /** Asks for a paint after this frame's update; never blocks. */
    public final void requestPaint() {
        paintWanted = true;
    }

    public final void refresh() {
        requestPaint();
    }

    protected void showNotify() {
        // The loop thread is made only once; loop is never cleared, so every later show sends
        // event 5 instead.
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
            return;
        }
        synchronized (this) {
            onLifecycleEvent(5);
        }
    }

    protected void hideNotify() {
        synchronized (this) {
            onLifecycleEvent(1);
        }
    }

    protected void keyPressed(int keyCode) {
        int code = keyCodeOf(keyCode);
        // Code 0, a key with no game action, is ignored.
        if (code > 0) {
            down[code] = true;
            hit[code] = true;
        }
    }

    protected void keyReleased(int keyCode) {
        int code = keyCodeOf(keyCode);
        if (code > 0) {
            down[code] = false;
        }
    }

    /** The game's code of a key: 27 and 29 the soft keys, 16 + d digit d, else its game action. */
    private int keyCodeOf(int keyCode) {
        // -6 and -7 are the left and right soft keys.
        if (keyCode == -6) {
            return 27;
        }
        if (keyCode == -7) {
            return 29;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // KEY_NUM5 (53) gives 16 + 53 - 48 = 21.
            return 16 + keyCode - KEY_NUM0;
        }
        return getGameAction(keyCode);
    }

    /**
     * True in the frame after the key went down, then after the initial delay and every repeat
     * delay while it is held.
     */
    public final boolean isKeyPressed(byte code) {
        // code must be below 32.
        return pressed[code];
    }

    public final void setInitialDelay(int delay) {
        initialDelay = delay;
    }

    public final void setRepeatDelay(int delay) {
        repeatDelay = delay;
    }

    /** Delivers the event, ends the loop and has the MIDlet destroyed. */
    public final void requestExit(int event) {
        // The event is delivered without the lock, before the loop is told to stop.
        onLifecycleEvent(event);
        running = false;
        midlet.notifyDestroyed();
    }

    /**
     * Reads level block id (see README): the tile set and tile size, the level size, every tile
     * row by row, then per object type its count and each object's x and y; readObjectField reads
     * the object's further fields.
     */
    public final void loadBlock(int id) {
        block = ResourceLoader.readInts(id);
        blockPos = 0;
        setTileset(next(), next(), next());
        int cols = next();
        int rows = next();
        setLevelSize(cols, rows);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Tiles come row by row: a 3x2 level reads (0,0), (1,0), (2,0), then row 1.
                placeTile(col, row, next());
            }
        }
        // Object groups run to the end of the block; a block that ends after its tiles has no
        // objects.
        while (blockPos < block.length) {
            int type = next();
            int count = next();
            allocateLevelArrays(type, count);
            for (int i = 0; i < count; i++) {
                // x is read before y; the object's further fields follow, read through
                // readObjectField from inside addLevelObject.
                int x = next();
                addLevelObject(type, x, next());
            }
        }
        // From here a nonzero readObjectField has no block to read.
        block = null;
    }

    /** The next field of the object being added; 0 bits read nothing. */
    public final int readObjectField(int bits) {
        return bits == 0 ? 0 : next();
    }

    private int next() {
        return block[blockPos++];
    }

    /** The bytes saved under that number, or null. */
    public static byte[] openRecord(int id) {
        try {
            // false: a store never saved fails with a RecordStoreException and gives null.
            RecordStore store = RecordStore.openRecordStore("save" + id, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + id, true);
            // The first record added to a new store gets id 1, so every later save overwrites
            // record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // The game goes on unsaved.
        }
    }

    /** Big-endian. */
    public static int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // & 0xFF keeps a byte of 0x80 or more from spreading its sign. The bytes 00 00 01 02
            // give 258.
            value = value << 8 | loadedRecord[readPos++] & 0xFF;
        }
        return value;
    }

    public static void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Writes the high byte first: 258 gives 00 00 01 02.
            writeBuffer[writePos++] = (byte) (value >> shift);
        }
    }
}
