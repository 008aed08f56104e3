import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game's MIDlet in MicroEmulator, headless, as the emulator starts it, then stops the
 * canvas's own loop and drives its frames and keys itself, 100 ms a frame.
 */
final class Emulator {
    /**
     * Key codes the emulated device sends. SOFT_LEFT and SOFT_RIGHT are the -6 and -7 that
     * BaseCanvas turns into 27 and 29.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /** GameCanvas's static fields as a fresh VM has them: a phone starts the game once per VM. */
    private static final Map<Field, Object> FRESH = new HashMap<>();

    static {
        try {
            // Taken when this class loads, before any game here has run. Only int arrays are
            // copied; other values are put back as the same object.
            for (Field field : GameCanvas.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    FRESH.put(field, copy(field.get(null)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    final GameMIDlet midlet;
    final GameCanvas canvas;
    final DisplayAccess display;

    private Emulator(GameMIDlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The game started last: the next start ends it, as a phone runs one game at a time. */
    private static Emulator last;

    static Emulator start(String... options) throws Exception {
        // Destroying the previous game delivers its event 3 and ends it.
        if (last != null && last.canvas.running) {
            MIDletBridge.getMIDletAccess(last.midlet).destroyApp(true);
        }
        for (Map.Entry<Field, Object> entry : FRESH.entrySet()) {
            // A fresh copy every time, so one test's changes to an int array never reach the next.
            entry.getKey().set(null, copy(entry.getValue()));
        }
        // "system" loads the game with the test's class loader, so the statics set here are the
        // game's own. count() scans the 240x300 screen given here.
        List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system", "--resizableDevice", "240", "300"));
        args.addAll(Arrays.asList(options));
        args.add("GameMIDlet");
        Headless.main(args.toArray(new String[0]));
        // Waits up to 200 x 50 ms for the canvas and its loop thread.
        for (int wait = 0; wait < 200; wait++) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof GameMIDlet) {
                Object current = Display.getDisplay((GameMIDlet) midlet).getCurrent();
                if (current instanceof GameCanvas && ((GameCanvas) current).loop != null) {
                    GameCanvas canvas = (GameCanvas) current;
                    canvas.running = false;
                    canvas.loop.join();
                    // running goes back to true because frame paints only while it is.
                    canvas.running = true;
                    // Set after the loop has stopped, so no frame of the game's own uses it first.
                    GameCanvas.random = new Random(1); // the same game on every run and machine
                    last = new Emulator((GameMIDlet) midlet, canvas);
                    return last;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not start");
    }

    /** Starts the game and answers the sound prompt: Yes with the left soft key, No with the right. */
    static Emulator toMainMenu(boolean sound) throws Exception {
        Emulator game = start();
        game.until(() -> GameCanvas.gameState == 1, 200);
        game.press(sound ? SOFT_LEFT : SOFT_RIGHT);
        game.press(FIRE);
        assertTrue(GameCanvas.gameState == 3);
        return game;
    }

    /** Waits until the emulator's event thread has handled what came before: keys, paints. */
    void sync() throws InterruptedException {
        if (!canvas.running) {
            return; // the game has exited, and its display with it
        }
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the count falls only once they are
        // handled.
        Display.getDisplay(midlet).callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Run on the test thread, each frame counting as 100 ms.
            canvas.frame(100);
            sync();
        }
    }

    /** Holds the key down for that many frames. */
    void hold(int key, int frames) throws InterruptedException {
        display.keyPressed(key);
        // The key is down before the first frame, so with the default delays it counts in exactly
        // that frame.
        sync();
        frames(frames);
        display.keyReleased(key);
        sync();
    }

    void press(int key) throws InterruptedException {
        hold(key, 1);
    }

    /** Runs frames until the condition holds, at most that many. */
    void until(BooleanSupplier condition, int maxFrames) throws InterruptedException {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            frames(1);
        }
        // A condition that holds after the last frame still passes.
        if (!condition.getAsBoolean()) {
            fail("not reached in " + maxFrames + " frames");
        }
    }

    /** A private field of the game, read as the test needs it. */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object copy(Object value) {
        return value instanceof int[] ? ((int[]) value).clone() : value;
    }

    /** Starts the game without sound with levels up to this one open, and opens it. */
    static Emulator atLevel(int level) throws Exception {
        Emulator game = toMainMenu(false);
        GameCanvas.unlockedLevels = level;
        game.openLevel(level);
        return game;
    }

    /** From the main menu through the story pages and the level list into a level's start prompt. */
    void openLevel(int level) throws InterruptedException {
        press(FIRE);
        press(FIRE);
        press(FIRE);
        for (int i = 1; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        assertTrue("state " + GameCanvas.gameState, GameCanvas.gameState == 14 && canvas.waitingStart);
    }

    /** Moves one step by (dx, dy): sideways first, 8 px being close enough. */
    private void stepToward(int dx, int dy) throws InterruptedException {
        // Sideways first: dx 12, dy 30 steps right; dx 5, dy 30 steps down.
        if (Math.abs(dx) > 8) {
            press(dx > 0 ? RIGHT : LEFT);
        } else if (Math.abs(dy) > 8) {
            press(dy > 0 ? DOWN : UP);
        } else {
            frames(1);
        }
    }

    /**
     * Levels 1 and 2: moves the cursor onto the piece shown and snaps it while the cursor shows
     * its lock (a snap sets it back, so each piece is snapped once), for that many hits.
     */
    void snapPieces(int hits) throws InterruptedException {
        Sprite piece = GameCanvas.gameMode == 0 ? canvas.pieceQ : canvas.pieceA;
        Rect box = new Rect();
        // At most 3000 frames, and it stops once the level is no longer in state 14.
        for (int frame = 0; frame < 3000 && GameCanvas.gameState == 14 && canvas.matchCount < hits; frame++) {
            piece.getBounds(box);
            if (canvas.cursorSprite.state == 1 && !canvas.pieceInFlight && canvas.cooldown == 0
                    && (GameCanvas.gameMode == 0 ? canvas.pieceR : piece).getTimer() > 1000) {
                press(FIRE);
            } else if (box.width > 0 && !canvas.pieceInFlight && !canvas.cursorLocked) {
                stepToward(box.x - canvas.cursorX, box.y - canvas.cursorY);
            } else {
                frames(1);
            }
        }
    }

    /** Levels 3 and 4: one step of the viewfinder's centre (76x50) toward the sprite's (drawn above its point). */
    private void walkToward(Sprite sprite) throws InterruptedException {
        // 38 and 25 are half the 76x50 viewfinder. A 20x30 sprite at (100, 80) is centred at (110,
        // 65), so a player at (40, 30) gets dx 32, dy 10 and steps right.
        stepToward(sprite.x + sprite.getWidth(0) / 2 - canvas.playerX - 38, sprite.y - sprite.getHeight(0) / 2 - canvas.playerY - 25);
    }

    /** Level 3: walks to the target and shoots it once locked on, for that many shots. */
    void shootTargets(int shots) throws InterruptedException {
        for (int frame = 0; frame < 3000 && GameCanvas.gameState == 14 && canvas.attemptCount < shots; frame++) {
            if (canvas.cursorLocked && canvas.playerSpriteA.collidesWith(canvas.targetSprite) && !canvas.attacking && canvas.attackCooldown == 0) {
                press(FIRE);
            } else if (!canvas.attacking) {
                walkToward(canvas.targetSprite);
            } else {
                frames(1);
            }
        }
    }

    /** Level 4: walks to the couple and shoots while on them and off the windows, for that many shots. */
    void shootCouple(int shots) throws InterruptedException {
        for (int frame = 0; frame < 4000 && GameCanvas.gameState == 14 && canvas.attemptCount < shots; frame++) {
            if (!canvas.attacking && canvas.playerSpriteB.collidesWith(canvas.coupleSprite) && !GameCanvas.playerOnWindow) {
                press(FIRE);
            } else if (!canvas.attacking) {
                walkToward(canvas.coupleSprite);
            } else {
                frames(1);
            }
        }
    }

    /** Levels 3 and 4: shoots while off the target until the level ends. */
    void missUntilOver() throws InterruptedException {
        for (int frame = 0; frame < 500 && GameCanvas.gameState == 14; frame++) {
            boolean onTarget = GameCanvas.gameMode == 2 ? canvas.cursorLocked : canvas.playerSpriteB.collidesWith(canvas.coupleSprite);
            if (!onTarget && !canvas.attacking && canvas.attackCooldown == 0) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        // One more frame after the level has ended.
        frames(1);
    }

    /** Lets the hand of the last snap or shot finish. */
    void settle() throws InterruptedException {
        // 25 frames of 100 ms: 2.5 s.
        frames(25);
    }

    /** The sound entry playing once the sound thread has carried out every request, or -1. */
    static int playing() throws Exception {
        Object player = field(null, GameCanvas.class, "soundPlayer");
        // Up to 300 x 50 ms.
        for (int wait = 0; wait < 300; wait++) {
            // The lock that play, stop and the thread's update of handled use, so the two counters
            // are read together.
            synchronized (player) {
                if (field(player, CommandMenu.class, "requests").equals(field(player, CommandMenu.class, "handled"))) {
                    return (Integer) field(player, CommandMenu.class, "playing");
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the sound thread is stuck");
    }

    /** The colour of a pixel of the emulator's screen. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        // & 0xFFFFFF drops the alpha, so callers compare plain RGB.
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** How many pixels of the screen have that colour. */
    static int count(int rgb) {
        int count = 0;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 240; x++) {
                count += pixel(x, y) == rgb ? 1 : 0;
            }
        }
        return count;
    }
}
