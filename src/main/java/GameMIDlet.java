import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. It creates the game's canvas, makes it current and turns the MIDlet's life cycle
 * into the events that GameCanvas.onLifecycleEvent reads: 0 once before the first frame, 1 on
 * pause, 2 on resume and 3 on destroy. The canvas itself sends 1 when hidden and 5 when shown again.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp comes again on every resume, so the canvas is made only once.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            // Before setCurrent, so event 0 comes before showNotify starts the loop.
            canvas.onLifecycleEvent(0);
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        // The canvas lock, the one frame and paint hold, so no event lands in the middle of a
        // frame.
        synchronized (canvas) {
            canvas.onLifecycleEvent(2);
        }
    }

    protected void pauseApp() {
        synchronized (canvas) {
            canvas.onLifecycleEvent(1);
        }
    }

    protected void destroyApp(boolean unconditional) {
        // destroyApp can come before any startApp has made the canvas.
        if (canvas != null) {
            synchronized (canvas) {
                canvas.onLifecycleEvent(3);
            }
        }
    }
}
