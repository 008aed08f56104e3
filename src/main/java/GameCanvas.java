/*
 * Runs a four-level MIDP game as one screen state machine. Each tick, updateFrame scrolls any text
 * box and then calls updateGameState, which reads the keys for the current gameState and moves to
 * other screens through enterState; paintFrame draws whatever screen gameState names. enterState
 * clears the shared soft-key and text fields, stops the music, and then sets the layout, loads
 * resources and starts the track for the new state. gameMode picks one of four play modes: two
 * where a cursor locks onto an animated piece and fire files a block into a HUD row, and two
 * scrolling tile maps where fire is scored against a target or a moving sprite. Map levels arrive
 * through the public callbacks setTileset, setLevelSize, allocateLevelArrays, addLevelObject and
 * placeTile, and unlocked levels and best scores go to record 0 through persistProgress.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state lives in public or static fields shared by the update path and the paint path,
 * so a value set in one method is often read by another on the next tick or frame. Loading,
 * unloading and reset helpers come in matching sets, one set per mode.
 */
public final class GameCanvas extends BaseCanvas {
    /**
     * Holds the nine tracks registered under ids 0 to 8 on lifecycle event 0. stopSound and
     * playSound reach it statically, so neither may run before that event.
     */
    private static CommandMenu soundPlayer;
    private Font fontSmall;
    private Font fontMedium;
    private Font fontLarge;
    public Image levelBox;
    public Image arrowUp;
    public Image arrowDown;
    /**
     * Lays out a string wrapped to a given width and reports its line count, line height and
     * laid-out width. drawScrollingText and drawTextSimple both reconfigure it before each use, so
     * it keeps no text between calls.
     */
    private TextPainter textPainter;
    /**
     * Maps numeric text ids to strings. Every soft-key label, title, list row and level name in
     * this class is one of those ids rather than literal text.
     */
    private TextTable textTable;
    public static Random random;
    /**
     * Set by the state 1 question (confirm turns it on, back turns it off) and flipped by row 30
     * of the option and pause lists. playSound checks it, so turning it off silences only the next
     * track started, not one already playing.
     */
    public static boolean soundOn;
    /**
     * Number of the current screen, read by updateGameState, paintFrame and playSound. 0 is the
     * intro, 2 the title, 3 the main menu, 4 level select, 5 story, 6 best scores, 13 the pause
     * list, 14 play, 15 to 22 results, 24 the final win, 25 a level intro and 27 the text after
     * level three. Assigning it without calling enterState skips that state's setup, and the
     * pause-list resume relies on that.
     */
    public static int gameState = 0;
    /**
     * Counts painted intro frames. drawIntro moves through three 30-frame phases and hands over to
     * state 1 after frame 90.
     */
    public static int introFrame;
    /**
     * Text ids of the two soft-key captions drawn by drawMenuFooter. -1 hides a caption, and
     * enterState sets both to -1 before each state picks its own.
     */
    public static int leftSoftLabel;
    public static int rightSoftLabel;
    /**
     * titleId and titleY place a screen's heading. labelId, labelY, labelWidth and labelHeight
     * place its scrolling body text. enterState resets them to -1 on every transition.
     */
    public static int titleId;
    public static int titleY;
    public static int labelId;
    public static int labelY;
    public static int labelWidth;
    public static int labelHeight;
    /**
     * listFirst and listLast are the first and last text ids shown as list rows, and row r sits at
     * listTop + 30 * r. selectedIndex counts rows from 0, so its largest value is listLast -
     * listFirst.
     */
    public static int listFirst;
    public static int listLast;
    public static int listTop;
    public static int selectedIndex;
    /**
     * Play mode 0 to 3. updateGameState state 4 sets it from the chosen entry of levelIds (ids 25
     * to 28 map to modes 0 to 3), and the win screens advance it one mode at a time.
     */
    public static int gameMode;
    public static int levelCount;
    /**
     * Text ids of the level names in select order. The same ids act as switch keys when a level is
     * started, so the entry at index i decides which mode row i launches.
     */
    public static int[] levelIds;
    public static Image introLogo;
    public static Image titleImage;
    public static Image iconLeft;
    public static Image iconRight;
    public static Image iconScore;
    public static Image introImageB;
    public static Image introImageC;
    public static int storyTitleX;
    public static int storyTitleY;
    public static int storyImageX;
    public static int storyImageY;
    /**
     * Total height the seven main-menu frames are centred in. drawMenuList starts the first item
     * (screen height - 192) / 2 from the top.
     */
    public static int listHeight = 192;
    public static Frame[] menuFrames;
    /**
     * Copy of the base class frameTime taken at the start of each updateFrame. Every Sprite.update
     * call in this class advances animations by it.
     */
    public static int deltaTime;
    public Image background;
    public Image hudBar;
    public Image timerFrame;
    public Image blockEmpty;
    /**
     * Block pictures for mode 0, indexed by the block type values 0 to 5 stored in placedTypes.
     * Mode 1 uses blockImagesB the same way.
     */
    public Image[] blockImages = new Image[6];
    public Image pauseBox;
    public Sprite pieceQ;
    public Sprite pieceR;
    public Sprite pieceS;
    public Sprite effectSprite;
    public Sprite cursorSprite;
    public Sprite pointerSprite;
    /**
     * Seconds left in map modes 2 and 3. resetLevelState sets it to 60 or 90. drawMapTimer counts
     * it down, and drawGameScene raises timeUp once it reaches 0.
     */
    public int timeRemaining = 60;
    public int timeTicks = 0;
    public int timerX = 194;
    public int timerY = 10;
    /**
     * Raised in drawGameScene when the map timer hits zero and read by updatePlayerInput on a
     * later tick to choose the win or lose result. Result screens clear it again before leaving.
     */
    public boolean timeUp;
    /**
     * True while handSprite plays the shot animation in modes 2 and 3. Movement, timer ticks, the
     * map bar, target changes and the mode 3 enemy updates all pause while it is set.
     */
    public boolean attacking;
    /**
     * Ticks since the target last moved in mode 2. A new target row is picked whenever it is a
     * multiple of spawnInterval and no shot is running.
     */
    public static int spawnTimer;
    /**
     * Row of spawnPoints the mode 2 target is drawn on. It comes from randomInRange, so rows are
     * not repeated until the shared pool resets.
     */
    public static int targetIndex = 0;
    /**
     * One entry per attempt in modes 2 and 3: 0 not yet taken, 1 hit, 2 miss. drawGameScene draws
     * a mark for each non-zero entry at markX[i], markY[i].
     */
    public int[] resultMarks;
    /**
     * Mark positions for the ten attempts, two rows of five spaced 30 px apart. Entry i belongs to
     * attempt i, so these arrays must hold at least maxAttempts entries.
     */
    public int[] markX = {87, 117, 147, 177, 207, 87, 117, 147, 177, 207};
    public int[] markY = {260, 260, 260, 260, 260, 278, 278, 278, 278, 278};
    /**
     * Size of the photo window around the player in the map modes. The window is clipped to one
     * pixel less and drawn at (playerX - 10, playerY - 8).
     */
    public int playerWidth = 96;
    public int playerHeight = 66;
    /**
     * attemptCount counts shots fired this level and missCount the shots that missed. Map play
     * ends when misses exceed 2 or attempts reach maxAttempts.
     */
    public int attemptCount = 0;
    public int missCount = 0;
    public int resultCount;
    /**
     * Shot limit for the map modes. It also sizes resultMarks and matches the "/10" drawn in the
     * HUD.
     */
    public int maxAttempts = 10;
    /**
     * Pixels moved per input tick by the camera and by the player sprite in the map modes.
     */
    public int moveStep = 16;
    /**
     * Ticks between target moves in mode 2. After each shot spawnTimer is set to one less than
     * this, so the very next tick picks a new target.
     */
    public int spawnInterval = 50;
    public Frame[] spawnFrames;
    public Frame[] itemFrames;
    public Frame[] pickupFrames;
    public Frame[] hazardFrames;
    public Frame[] coinFrames;
    public Frame[] enemyFrames;
    public Frame[] powerFrames;
    public Frame[] windowFrames;
    public Image hudBarA;
    public Image hudBarB;
    public Image markImageA;
    public Image markImageB;
    public Image markImageC;
    public Image markImageD;
    public Image mapTimerFrame;
    /**
     * Starts the player's left edge half its width left of x 120, here 120 - 48 = 72.
     * resetLevelState later uses 120 rather than 150 for the vertical centre.
     */
    public int playerX = 120 - playerWidth / 2;
    public int playerY = 150 - playerHeight / 2;
    public Sprite playerSpriteA;
    public Sprite playerSpriteB;
    public Sprite targetSprite;
    /**
     * Frame counter that delays the switch to a result screen in modes 0 and 1 once all slots are
     * used or too many misses occur. While it is non-zero, fire is ignored.
     */
    public int penaltyCounter;
    /**
     * Countdown seconds for modes 0 and 1, and the clockTicks frame counter that paces it. Both
     * are reset by resetGameState and resetBlockState.
     */
    public int timeLeft;
    public int clockTicks;
    public int clockX;
    public int clockY;
    public boolean pieceRRunning;
    public boolean pieceSRunning;
    public boolean effectRunning;
    public boolean selecting;
    public boolean effectActive;
    public boolean timedOut;
    /**
     * Choice 3 to 8 drawn in mode 0 for the next pieceQ and pieceR animation pair. A hit stores
     * block type lastChoice - 3.
     */
    public int lastChoice;
    public int cursorX;
    public int cursorY;
    public int hudX;
    public int hudY;
    public int barWidth;
    public int barTick;
    public int barX;
    public int barY;
    public int matchCount;
    public int missTotal;
    public int hudLabelX;
    public int hudLabelY;
    /**
     * Block type per filed slot in modes 0 and 1, with -1 for a miss. Its length (6 or 9) is the
     * number of shots a round allows.
     */
    public int[] placedTypes;
    /**
     * Index of the first placedTypes entry still drawn in the HUD. It grows by one per placement
     * after the third, so only the last three show.
     */
    public int firstSlot;
    public int placedCount;
    public int[] slotX;
    public int slotY;
    /**
     * True while the hand animation runs after a shot in modes 0 and 1. It freezes cursor moves,
     * piece animations, the clock and the cooldown.
     */
    public boolean pieceInFlight;
    public int lockCount;
    /**
     * Frames to wait after a shot's animation before fire works again: 12 after a hit in mode 0
     * and 50 in mode 1. Mode 1 clears it whenever the piece changes.
     */
    public int cooldown = 20;
    /**
     * True until fire is first pressed in play. While set, the start prompt is drawn over the
     * scene and timers and bars do not advance.
     */
    public boolean waitingStart;
    public int pauseX;
    public int pauseY;
    public int titleX;
    public int titleTextY;
    public int pointerX;
    public int pointerY;
    public Image bgImageB;
    public Sprite pieceA;
    public Sprite pieceB;
    public Sprite pieceC;
    public Image[] blockImagesB = new Image[6];
    public Rect selRect;
    public boolean pieceBRunning;
    public boolean pieceARunning;
    public boolean toggleA;
    public boolean toggleB;
    /**
     * Mode 1 draw for pieceA: 5 to 7 from the maskB pool, or 0 to 3 from the maskA pool,
     * alternating between the two.
     */
    public int choice;
    public Image storyImageA;
    public Image storyImageB;
    public boolean busyA;
    public boolean busyB;
    public int imageX;
    public int imageY;
    /**
     * Bit masks of values already drawn and their counts for the two no-repeat pools. Bit k stands
     * for min + k of the range passed in, and a pool empties when its count reaches 32 or the
     * range size.
     */
    public static int maskA;
    public static int maskCountA;
    public static int maskB;
    public static int maskCountB;
    public int matchesDone = 0;
    public int attackCooldown = 0;
    public Rect cursorRect;
    public boolean cursorLocked;
    /**
     * Frame counters for the mode 3 sprite phases. enemyTimer and coinTimer bound how long a walk
     * lasts; hazardTimerA and hazardTimerB stop the same checkpoint from firing again at once;
     * enemyCooldown does the same for enemySpriteC.
     */
    public static int coinTimer;
    public static int enemyTimer;
    public static int hazardTimerA;
    public static int hazardTimerB;
    public static int enemyCooldown;
    public Image offscreenUp;
    public Image offscreenDown;
    public Image offscreenLeft;
    public Image offscreenRight;
    /**
     * Incremented at the end of loadModeSprites and set back to 2 by enterState(14).
     */
    public static int loadPhase = 2;
    public Sprite handSprite;
    public Sprite enemySpriteA;
    public Sprite enemySpriteB;
    public Sprite enemySpriteC;
    public Sprite coupleSprite;
    public Sprite menuSpriteB;
    public Sprite menuSpriteC;
    public Sprite menuSpriteA;
    public boolean inputLockA;
    public int menuIndex = 13;
    public int levelBoxX = 35;
    public int levelBoxY = 135;
    public boolean inputLockB;
    public boolean inputLockC;
    public int mapBarX = 188;
    public int mapBarY = 5;
    public int matchLabelX = 20;
    public int matchLabelY = 273;
    public int mapBarWidth = 0;
    public int mapBarTick = 0;
    public Rect viewRect;
    /**
     * Recomputed in every mode 3 paint from a one-tile box at the player's centre. While true, a
     * shot in mode 3 counts as a miss.
     */
    public static boolean playerOnWindow;
    /**
     * Set when paintFrame sees a screen wider than 240. The next normal paint restarts the current
     * state's music and clears it again.
     */
    public static boolean unsupportedScreen;
    public int iconLeftX;
    public int iconLeftY;
    public int iconRightX;
    public int iconRightY;
    public int scoreIconX;
    public int scoreIconY;
    public int bonusCountX;
    public int bonusCountY;
    public int missCountX;
    public int missCountY;
    public int bonusPtsX;
    public int bonusPtsY;
    public int missPtsX;
    public int missPtsY;
    public int totalPtsX;
    public int totalPtsY;
    public int totalLabelX;
    public int totalLabelY;
    public int multX;
    public int multY;
    public int missValX;
    public int missValY;
    public int netValX;
    public int netValY;
    public boolean finalLock;
    /**
     * Page 1 or 2 of the story screen. Confirm advances from 1 to 2, and confirm on page 2 leaves
     * for level select.
     */
    public int storyPage = 1;
    /**
     * scrollOffset counts lines scrolled down in the current text box. scrollBarY is the box's
     * text top in pixels. Every state change that shows new text sets both to 0, and
     * drawScrollingText then places the text 5 px below the box top.
     */
    public static int scrollOffset;
    public static int scrollBarY;
    public static int textLineCount;
    public static int visibleLines;
    public int boxHeight = 0;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapCols;
    public static int mapRows;
    public TileMap tileMap;
    public int mapImageId;
    public int mapPadY = 0;
    public Frame[] mapFrames;
    /**
     * One row per checkpoint of the mode 3 map, filled by addLevelObject type 7 and read through
     * the column indexes cpX to cpDone.
     */
    public short[][] checkpoints;
    /**
     * Column indexes into each checkpoint row: x, y, type, group and done flag, five shorts per
     * row.
     */
    public int cpSize = 5;
    public int cpX = 0;
    public int cpY = 1;
    public int cpType = 2;
    public int cpGroup = 3;
    public int cpDone = 4;
    public int checkpointCount;
    /**
     * Rows of [x, y] in map pixels, one per object, filled by addLevelObject. spawnPoints hold
     * mode 2 target positions, windowPoints the mode 3 windows, and the others are drawn as single
     * frames.
     */
    public short[][] spawnPoints;
    public int spawnSize = 2;
    public int spawnX = 0;
    public int spawnY = 1;
    public int spawnCount;
    public short[][] bonusPoints;
    public int bonusSize = 2;
    public int bonusX = 0;
    public int bonusY = 1;
    public int bonusCount;
    public short[][] hazardPoints;
    public int hazardSize = 2;
    public int hazardX = 0;
    public int hazardY = 1;
    public int hazardCount;
    public short[][] coinPoints;
    public int coinSize = 2;
    public int coinX = 0;
    public int coinY = 1;
    public int coinCount;
    public short[][] enemyPoints;
    public int enemySize = 2;
    public int enemyX = 0;
    public int enemyY = 1;
    public int enemyCount;
    public short[][] powerPoints;
    public int powerX = 0;
    public int powerY = 1;
    public int powerCount;
    public short[][] windowPoints;
    public int windowSize = 2;
    public int windowX = 0;
    public int windowY = 1;
    public int windowCount;
    public static int enemyAX;
    public static int enemyAY;
    public static int enemyBX;
    public static int enemyBY;
    public static int enemyCX;
    public static int enemyCY;
    public static int coupleX;
    public static int coupleY;
    /**
     * Top-left of the view in map pixels. Objects are drawn at their map position minus these
     * values, and clampCamera keeps them inside the map.
     */
    public int cameraX = 352;
    public int cameraY = 208;
    /**
     * Number of levels the player may start, from 1 to 4. Level select stops at this count and
     * draws a lock box over the rows beyond it.
     */
    public static int unlockedLevels;
    /**
     * Best net score per level, indexed by mode. The results screens raise an entry while they are
     * painted, and persistProgress saves all four.
     */
    public static int[] bestScores;

    static {
        // Four entries, one per level. persistProgress and the reset in state 7 both walk the
        // whole array.
        bestScores = new int[4];
    }

    public GameCanvas(MIDlet midlet) {
        // The MIDlet goes to the base class. No resources load here; they load on lifecycle event
        // 0.
        super(midlet);
    }

    /**
     * Event 0 sets up the sound, fonts, texts, images and saved progress once. Event 1 stops the
     * sound and pauses a running game by dropping back to state 13. Event 5 plays the current
     * state's music again. Event 3 saves progress. The base class always sees the event last.
     */
    public final void onLifecycleEvent(int event) {
        if (event == 0) {
            // These key-repeat settings are the defaults that enterState restores on every
            // transition, except during mode 1 play.
            setRepeatDelay(100);
            setInitialDelay(1000);
            // Slot count 9 matches the nine addSound calls below. Tracks 0 to 5 pass -1 as their
            // third argument and tracks 6 to 8 pass 1.
            soundPlayer = new CommandMenu(this, 9);
            soundPlayer.addSound(0, 13312, -1, 0);
            soundPlayer.addSound(1, 13313, -1, 0);
            soundPlayer.addSound(2, 13314, -1, 0);
            soundPlayer.addSound(3, 13315, -1, 0);
            soundPlayer.addSound(4, 1043, -1, 0);
            soundPlayer.addSound(5, 1044, -1, 0);
            soundPlayer.addSound(6, 1045, 1, 0);
            soundPlayer.addSound(7, 1046, 1, 0);
            soundPlayer.addSound(8, 1047, 1, 0);
            soundPlayer.setActive(true);
            fontSmall = Font.create(ResourceLoader.loadFrames(1026));
            fontMedium = Font.create(ResourceLoader.loadFrames(1027));
            fontLarge = Font.create(ResourceLoader.loadFrames(1025));
            textPainter = new TextPainter(this);
            textTable = new TextTable(2058);
            introLogo = ResourceLoader.loadImage(1036);
            levelBox = ResourceLoader.loadImage(1038);
            arrowDown = ResourceLoader.loadImage(4096);
            arrowUp = ResourceLoader.loadImage(4097);
            introImageB = ResourceLoader.loadImage(1030);
            introImageC = ResourceLoader.loadImage(1031);
            random = new Random();
            // levelCount ends at 4, one per mode. It must be set before levelIds is sized and
            // before persistProgress(0), which reads that many ids from the record.
            levelCount = 0;
            levelCount++;
            levelCount++;
            levelCount++;
            levelCount++;
            levelIds = new int[levelCount];
            // Reads unlockedLevels, the level ids and the best scores if a record exists. The loop
            // below then writes the fixed ids 25 to 28 over whatever ids were read.
            persistProgress(0);
            int index = 0;
            // Each pass writes four entries, so levelCount has to stay a multiple of four for the
            // index to stay inside levelIds.
            while (index < levelCount) {
                levelIds[index++] = 25;
                levelIds[index++] = 26;
                levelIds[index++] = 27;
                levelIds[index++] = 28;
            }
        } else if (event == 1) {
            stopSound();
            // Only a game past its start prompt is dropped into the pause list. Other states just
            // lose their sound, and a pending start prompt stays as it is.
            if (gameState == 14 && !waitingStart) {
                scrollOffset = 0;
                scrollBarY = 0;
                gameState = 13;
                enterState();
            }
        } else if (event != 2) {
            if (event == 5) {
                // Restarts the music that belongs to the current screen. It is the same choice
                // paintFrame makes after the wide-screen notice.
                switch (gameState) {
                    case 2:
                        playSound(0);
                        break;
                    case 14:
                        switch (gameMode) {
                            case 0:
                                playSound(2);
                                break;
                            case 1:
                                playSound(3);
                                break;
                            case 2:
                                playSound(4);
                                break;
                            case 3:
                                playSound(5);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                    case 17:
                    case 19:
                        playSound(6);
                        break;
                    default:
                        break;
                }
            } else if (event == 3) {
                // Event 3 writes the same record that winning a level or leaving through state 12
                // writes.
                persistProgress(1);
            }
        }
        // The base class handles every event after the local work.
        super.onLifecycleEvent(event);
    }

    public final void updateFrame() {
        // Sprites advance by this copy, so all updates within one tick use the same elapsed time.
        deltaTime = frameTime;
        // unsupportedScreen is set by paintFrame when the screen is wider than 240. While it is set,
        // only non-game states ask for a repaint.
        if (!unsupportedScreen) {
            requestPaint();
        } else if (gameState != 14) {
            requestRepaint();
        }
        // On the main menu, held up or down only zeroes scrollOffset. Moving menuIndex is left to
        // updateGameState.
        if (gameState == 3) {
            if (isDownKeyHeld()) {
                scrollOffset = 0;
            } else if (isUpKeyHeld()) {
                scrollOffset = 0;
            } else if (gameState != 3) {
                if (isDownKeyHeld()) {
                    // textLineCount is the text's number of lines and visibleLines the lines that
                    // fit. The text scrolls down only while lines remain below the view. Example:
                    // textLineCount 12 and visibleLines 5 allow up to 7 steps.
                    if (textLineCount > visibleLines + scrollOffset) {
                        scrollOffset++;
                        scrollBarY -= textPainter.getLineHeight();
                    }
                } else if (isUpKeyHeld() && scrollOffset > 0) {
                    scrollOffset--;
                    scrollBarY += textPainter.getLineHeight();
                }
            }
        } else if (isDownKeyHeld()) {
            // scrollBarY is the text's top y, so each step down moves the text up one line height.
            // Example: a line height of 12 and a box top of 100 give 105 after a reset and 93
            // after one step.
            if (textLineCount > visibleLines + scrollOffset) {
                scrollOffset++;
                scrollBarY -= textPainter.getLineHeight();
            }
        } else if (isUpKeyHeld() && scrollOffset > 0) {
            scrollOffset--;
            scrollBarY += textPainter.getLineHeight();
        }
        // State handling runs after scrolling, so a state change this tick still sees the scroll
        // values of this tick.
        updateGameState();
        // Non-game states repaint every tick. State 14 repaints on its own when input or
        // animations change.
        if (gameState != 14) {
            requestRepaint();
        }
    }

    /**
     * Loads the mode 0 images and animation sets. A sprite is created only when its field is null,
     * so calling this again keeps the existing sprites and their animation state, and the freshly
     * loaded sets go unused.
     */
    private void loadLevelSprites() {
        cursorRect = new Rect();
        background = ResourceLoader.loadImage(2057);
        hudBar = ResourceLoader.loadImage(3082);
        timerFrame = ResourceLoader.loadImage(3083);
        blockEmpty = ResourceLoader.loadImage(3086);
        pauseBox = ResourceLoader.loadImage(10269);
        for (int i = 0; i < 6; i++) {
            blockImages[i] = ResourceLoader.loadImage(3076 + i);
        }
        Frame[] pieceQFrames = ResourceLoader.loadFrames(2052);
        FrameSet pieceQSet;
        (pieceQSet = ResourceLoader.loadFrameSet(2049)).frames = pieceQFrames;
        Frame[] pieceSFrames = ResourceLoader.loadFrames(3075);
        FrameSet pieceSSet;
        (pieceSSet = ResourceLoader.loadFrameSet(3073)).frames = pieceSFrames;
        Frame[] pieceRFrames = ResourceLoader.loadFrames(2051);
        FrameSet pieceRSet;
        (pieceRSet = ResourceLoader.loadFrameSet(2048)).frames = pieceRFrames;
        Frame[] effectFrames = ResourceLoader.loadFrames(3074);
        FrameSet effectSet;
        (effectSet = ResourceLoader.loadFrameSet(3072)).frames = effectFrames;
        Frame[] cursorFrames = ResourceLoader.loadFrames(2053);
        FrameSet cursorSet;
        (cursorSet = ResourceLoader.loadFrameSet(2050)).frames = cursorFrames;
        Frame[] pointerFrames = ResourceLoader.loadFrames(10248);
        FrameSet pointerSet;
        (pointerSet = ResourceLoader.loadFrameSet(10243)).frames = pointerFrames;
        // pieceQ starts on animation 1, pieceS on 0 and pieceR on 5. updatePlayerInput changes
        // them as choices are drawn.
        if (pieceQ == null) {
            pieceQ = new Sprite();
            pieceQ.frameSet = pieceQSet;
            pieceQ.setAnimation(1);
        }
        if (pieceS == null) {
            pieceS = new Sprite();
            pieceS.frameSet = pieceSSet;
            pieceS.setAnimation(0);
        }
        if (pieceR == null) {
            pieceR = new Sprite();
            pieceR.frameSet = pieceRSet;
            pieceR.setAnimation(5);
        }
        if (effectSprite == null) {
            effectSprite = new Sprite();
            effectSprite.frameSet = effectSet;
            effectSprite.setAnimation(0);
        }
        // The cursor starts at cursorX, cursorY, which resetGameState sets to 90, 110 before this
        // runs.
        if (cursorSprite == null) {
            cursorSprite = new Sprite();
            cursorSprite.frameSet = cursorSet;
            cursorSprite.setAnimation(0);
            cursorSprite.setX(cursorX);
            cursorSprite.setY(cursorY);
        }
        if (pointerSprite == null) {
            pointerSprite = new Sprite();
            pointerSprite.frameSet = pointerSet;
            pointerSprite.setAnimation(0);
            pointerSprite.setX(pointerX);
            pointerSprite.setY(pointerY);
        }
    }

    /**
     * Drops the mode 0 references so the next loadLevelSprites builds new sprites. hudBar,
     * timerFrame, blockEmpty and pauseBox are the same resources mode 1 loads.
     */
    private void unloadLevelSprites() {
        background = null;
        hudBar = null;
        timerFrame = null;
        blockEmpty = null;
        pauseBox = null;
        for (int i = 0; i < 6; i++) {
            blockImages[i] = null;
        }
        pieceQ = null;
        pieceR = null;
        pieceS = null;
        effectSprite = null;
        cursorSprite = null;
        pointerSprite = null;
    }

    private void drawTimerLabel(Graphics graphics) {
        // Pads single-digit seconds: 7 gives "00:07" and 42 gives "00:42". The leading "00:"
        // assumes less than a minute, and timeLeft starts at 60.
        if (timeLeft < 10) {
            drawTextSimple(graphics, new StringBuffer("00:0").append(timeLeft).toString(), 120, clockX, clockY, 20, 2);
        } else {
            drawTextSimple(graphics, new StringBuffer("00:").append(timeLeft).toString(), 120, clockX, clockY, 20, 2);
        }
        // The clock stops while a piece is in flight. Otherwise one second goes every 10 counted
        // frames once the game has started; clockTicks still advances during the start prompt.
        // Example: 60 seconds last 600 counted frames.
        if (!pieceInFlight) {
            if (!waitingStart && clockTicks % 10 == 0 && timeLeft > 0) {
                timeLeft--;
            }
            clockTicks++;
        }
    }

    /**
     * Mode 1 twin of drawTimerLabel. One second passes every 20 counted frames, so 60 seconds last
     * 1200 frames.
     */
    private void drawTimerLabelAlt(Graphics graphics) {
        if (timeLeft < 10) {
            drawTextSimple(graphics, new StringBuffer("00:0").append(timeLeft).toString(), 120, clockX, clockY, 20, 2);
        } else {
            drawTextSimple(graphics, new StringBuffer("00:").append(timeLeft).toString(), 120, clockX, clockY, 20, 2);
        }
        if (!pieceInFlight) {
            if (!waitingStart && clockTicks % 20 == 0 && timeLeft > 0) {
                timeLeft--;
            }
            clockTicks++;
        }
    }

    private void drawMapTimer(Graphics graphics) {
        // Splits seconds into minutes and seconds: 90 gives "01:30" and 65 gives "01:05". The
        // single leading "0" assumes fewer than ten minutes.
        int minutes = timeRemaining / 60;
        int seconds = timeRemaining % 60;
        drawTextSimple(graphics, new StringBuffer("0").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString(), 120,
                timerX, timerY, 20, 2);
        // The countdown pauses while a shot animation runs. Otherwise it ticks once every 10
        // frames after the start prompt is dismissed.
        if (!attacking) {
            if (!waitingStart && timeTicks % 10 == 0 && timeRemaining > 0) {
                timeRemaining--;
            }
            timeTicks++;
        }
    }

    /**
     * The bar grows 1 px every 18 ticks outside attacks; drawMapTimeBarAlt uses 28.
     */
    private void drawMapTimeBar(Graphics graphics) {
        graphics.drawImage(mapTimerFrame, mapBarX, mapBarY, 20);
        mapBarTick++;
        if (mapBarTick % 18 == 0 && !attacking && !waitingStart) {
            mapBarWidth++;
        }
        // -1 sets white. The fill is inset 4 px inside the frame image, 13 px high and mapBarWidth
        // wide. resetLevelState sets the width back to 0.
        graphics.setColor(-1);
        graphics.fillRect(mapBarX + 4, mapBarY + 4, mapBarWidth, 13);
    }

    private void drawMapTimeBarAlt(Graphics graphics) {
        graphics.drawImage(mapTimerFrame, mapBarX, mapBarY, 20);
        mapBarTick++;
        if (mapBarTick % 28 == 0 && !attacking && !waitingStart) {
            mapBarWidth++;
        }
        graphics.setColor(-1);
        graphics.fillRect(mapBarX + 4, mapBarY + 4, mapBarWidth, 13);
    }

    /**
     * Prepares map modes 2 and 3 for a fresh start or a retry. The object counters it zeroes are
     * the write indexes addLevelObject uses, so it must run before the level data is loaded again.
     */
    private void resetLevelState() {
        cursorLocked = false;
        spawnCount = 0;
        bonusCount = 0;
        hazardCount = 0;
        coinCount = 0;
        enemyCount = 0;
        powerCount = 0;
        windowCount = 0;
        // Mode 2 gets 60 seconds and mode 3 gets 90. Any other mode keeps its current
        // timeRemaining.
        if (gameMode == 2) {
            timeRemaining = 60;
        } else if (gameMode == 3) {
            timeRemaining = 90;
        }
        mapBarWidth = 0;
        mapBarTick = 0;
        attemptCount = 0;
        // With the 96 by 66 window this puts the player at (72, 87).
        playerX = 120 - playerWidth / 2;
        playerY = 120 - playerHeight / 2;
        cameraX = 0;
        cameraY = 0;
        timedOut = false;
        missCount = 0;
        resultCount = 0;
        matchesDone = 0;
        attackCooldown = 0;
        waitingStart = true;
        pauseX = 30;
        pauseY = 50;
        titleX = 120;
        titleTextY = 120;
        pointerX = 75;
        pointerY = 75;
        coinTimer = 0;
        hazardTimerB = 0;
        playerOnWindow = false;
        checkpointCount = 0;
        enemyCooldown = 0;
        hazardTimerA = 10;
        // randomIndex(1, 3) times 25 gives a first walk phase of 25, 50 or 75 ticks.
        enemyTimer = randomIndex(1, 3) * 25;
    }

    /**
     * Paints mode 0 each frame: background, time bar, the three pieces, effect, cursor, clock and
     * HUD. While a shot is in flight, everything outside a white-framed box around the target is
     * painted black and clipped off.
     */
    private void drawPlayField(Graphics graphics) {
        // The box covers the cursor position when the last filed slot is a miss (-1). Otherwise it
        // covers pieceQ's bounds. The range check keeps placedTypes from being read at index -1
        // before any shot.
        if (!waitingStart && pieceInFlight) {
            if (effectActive) {
                effectActive = false;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 300 - hudBar.getHeight());
            graphics.setColor(-1);
            if (placedCount - 1 > -1 && placedCount - 1 < placedTypes.length && placedTypes[placedCount - 1] == -1) {
                graphics.drawRect(cursorX - 1, cursorY - 1, blockImages[0].getWidth(), blockImages[0].getHeight());
                graphics.setClip(cursorX, cursorY, blockImages[0].getWidth() - 1, blockImages[0].getHeight() - 1);
            } else {
                pieceQ.getBounds(cursorRect);
                graphics.drawRect(cursorRect.x - 1, cursorRect.y - 1, cursorRect.width, cursorRect.height);
                graphics.setClip(cursorRect.x, cursorRect.y, cursorRect.width - 1, cursorRect.height - 1);
            }
            cursorSprite.setAnimation(0);
        }
        graphics.drawImage(background, 0, 0, 20);
        drawTimeBar(graphics);
        // For choices 7 and 8 pieceR is painted after pieceQ, so it appears on top. The other
        // choices put pieceQ on top.
        if (lastChoice != 7 && lastChoice != 8) {
            pieceS.paint(graphics);
            pieceR.paint(graphics);
            pieceQ.paint(graphics);
        } else {
            pieceS.paint(graphics);
            pieceQ.paint(graphics);
            pieceR.paint(graphics);
        }
        // effectRunning holds the result of the effect's last update. Once the animation reports
        // it has stopped, effectActive is cleared and the effect is no longer drawn.
        if (effectActive) {
            effectRunning = effectSprite.update(deltaTime);
            effectSprite.paint(graphics);
        }
        if (!effectRunning) {
            effectActive = false;
        }
        if (!waitingStart && !pieceInFlight) {
            if (!cursorLocked) {
                cursorSprite.update(deltaTime);
            }
            cursorSprite.paint(graphics);
        }
        // A timeout reached on the previous frame ends the round here: more than 4 matches wins
        // (state 15), otherwise state 16. The return skips the rest of this frame.
        if (timedOut) {
            if (matchCount > 4) {
                gameState = 15;
                enterState();
                return;
            }
            gameState = 16;
            enterState();
            return;
        }
        drawTimerLabel(graphics);
        // timedOut is raised after the clock is drawn, so the switch to a result screen happens on
        // the next frame.
        if (timeLeft <= 0) {
            timedOut = true;
        }
        if (pieceInFlight) {
            // While the hand animation is on animation 0, the area above the HUD is blacked out
            // again every frame.
            if (handSprite.animation == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 300 - hudBar.getHeight());
            }
            if (placedCount - 1 > -1 && placedCount - 1 < placedTypes.length && placedTypes[placedCount - 1] == -1) {
                // Centres the hand on the box. Example: cursorX 90, block width 40 and hand width
                // 60 give x = 90 + 20 - 30 = 80.
                handSprite.x = (short) (cursorX + blockImages[0].getWidth() / 2 - handSprite.getWidth(0) / 2);
                handSprite.y = (short) (cursorY + blockImages[0].getHeight() / 2 - handSprite.getHeight(0) / 2);
            } else {
                handSprite.x = (short) (cursorRect.x + blockImages[0].getWidth() / 2 - handSprite.getWidth(0) / 2);
                handSprite.y = (short) (cursorRect.y + blockImages[0].getHeight() / 2 - handSprite.getHeight(0) / 2);
            }
            handSprite.paint(graphics);
        }
        drawHud(graphics);
    }

    private void drawStartPrompt(Graphics graphics) {
        // drawHud leaves the clip on the HUD strip, so the full screen is restored before the
        // prompt box is drawn. 20 anchors at TOP|LEFT.
        graphics.setClip(0, 0, 240, 300);
        graphics.drawImage(pauseBox, pauseX, pauseY, 20);
        pointerSprite.update(deltaTime);
        pointerSprite.paint(graphics);
        // The title is one of ids 49 to 52 set by enterState(14). Anchor 17 is TOP|HCENTER, so it
        // is centred on titleX.
        drawTextSimple(graphics, textTable.get(titleId), 160, titleX, titleTextY - 10, 17, 2);
    }

    private void drawHud(Graphics graphics) {
        // The clip is limited to the bottom strip hudBar's height tall, so HUD drawing cannot
        // spill into the play area.
        graphics.setClip(0, 300 - hudBar.getHeight(), hudBar.getWidth(), hudBar.getHeight());
        graphics.drawImage(hudBar, hudX, hudY, 20);
        // "/6" and "/9" equal the slot counts that resetGameState and resetBlockState allocate for
        // modes 0 and 1.
        if (gameMode == 0) {
            drawTextSimple(graphics, new StringBuffer().append(matchCount).append("/6").toString(), 120, hudLabelX, hudLabelY, 20, 1);
        } else if (gameMode == 1) {
            drawTextSimple(graphics, new StringBuffer().append(matchCount).append("/9").toString(), 120, hudLabelX, hudLabelY, 20, 1);
        }
        // Only slots firstSlot up to placedCount - 1 are drawn, at their shifted slotX positions.
        // A -1 slot shows the empty block.
        for (int slot = firstSlot; slot < placedCount; slot++) {
            if (placedTypes[slot] == -1) {
                graphics.drawImage(blockEmpty, slotX[slot], slotY, 20);
            } else if (gameMode == 0) {
                graphics.drawImage(blockImages[placedTypes[slot]], slotX[slot], slotY, 20);
            } else if (gameMode == 1) {
                graphics.drawImage(blockImagesB[placedTypes[slot]], slotX[slot], slotY, 20);
            }
        }
    }

    /**
     * The mode 0 bar grows 1 px every 20 frames after the start. drawTimeBarAlt, used in mode 1,
     * waits 45 frames per pixel. Neither pauses while a piece is in flight.
     */
    private void drawTimeBar(Graphics graphics) {
        graphics.drawImage(timerFrame, barX, barY, 20);
        barTick++;
        if (barTick % 20 == 0 && !waitingStart) {
            barWidth++;
        }
        graphics.setColor(-1);
        graphics.fillRect(barX + 4, barY + 4, barWidth, 13);
    }

    private void drawTimeBarAlt(Graphics graphics) {
        graphics.drawImage(timerFrame, barX, barY, 20);
        barTick++;
        if (barTick % 45 == 0 && !waitingStart) {
            barWidth++;
        }
        graphics.setColor(-1);
        graphics.fillRect(barX + 4, barY + 4, barWidth, 13);
    }

    /**
     * Puts mode 0 back to its starting values. It runs before loadModeSprites when the level is
     * chosen and on retry, since the sprites read cursorX, cursorY, pointerX and pointerY when
     * they are created.
     */
    private void resetGameState() {
        cursorLocked = false;
        waitingStart = true;
        pauseX = 30;
        pauseY = 50;
        titleX = 120;
        titleTextY = 120;
        timeLeft = 60;
        clockTicks = 0;
        clockX = 195;
        clockY = 8;
        pieceRRunning = false;
        pieceSRunning = false;
        effectRunning = false;
        selecting = false;
        effectActive = false;
        timedOut = false;
        pieceInFlight = false;
        lockCount = 0;
        cooldown = 0;
        lastChoice = 0;
        cursorX = 90;
        cursorY = 110;
        hudX = 0;
        hudY = 251;
        barTick = 0;
        barWidth = 0;
        barX = 188;
        barY = 2;
        firstSlot = 0;
        placedCount = 0;
        matchCount = 0;
        missTotal = 0;
        hudLabelX = 27;
        hudLabelY = 272;
        penaltyCounter = 0;
        // Six slots allow six shots. Slot x positions are 70 + 53 * i: 70, 123, 176, 229, 282 and
        // 335.
        placedTypes = new int[6];
        slotX = new int[6];
        for (int i = 0; i < 6; i++) {
            slotX[i] = 70 + 53 * i;
        }
        slotY = 259;
        pointerX = 75;
        pointerY = 75;
    }

    /**
     * Loads mode 1 resources. It shares the HUD, timer frame, empty block, pause box, cursor,
     * pointer and effect with mode 0 but uses its own background, blocks and three pieces.
     * Existing sprites are kept, as in loadLevelSprites.
     */
    private void loadBlockSprites() {
        selRect = new Rect();
        bgImageB = ResourceLoader.loadImage(10258);
        hudBar = ResourceLoader.loadImage(3082);
        timerFrame = ResourceLoader.loadImage(3083);
        blockEmpty = ResourceLoader.loadImage(3086);
        pauseBox = ResourceLoader.loadImage(10269);
        for (int i = 0; i < 6; i++) {
            blockImagesB[i] = ResourceLoader.loadImage(10260 + i);
        }
        Frame[] pieceBFrames = ResourceLoader.loadFrames(10245);
        FrameSet pieceBSet;
        (pieceBSet = ResourceLoader.loadFrameSet(10240)).frames = pieceBFrames;
        Frame[] pieceAFrames = ResourceLoader.loadFrames(10247);
        FrameSet pieceASet;
        (pieceASet = ResourceLoader.loadFrameSet(10242)).frames = pieceAFrames;
        Frame[] pieceCFrames = ResourceLoader.loadFrames(10246);
        FrameSet pieceCSet;
        (pieceCSet = ResourceLoader.loadFrameSet(10241)).frames = pieceCFrames;
        Frame[] cursorFrames = ResourceLoader.loadFrames(2053);
        FrameSet cursorSet;
        (cursorSet = ResourceLoader.loadFrameSet(2050)).frames = cursorFrames;
        Frame[] pointerFrames = ResourceLoader.loadFrames(10248);
        FrameSet pointerSet;
        (pointerSet = ResourceLoader.loadFrameSet(10243)).frames = pointerFrames;
        Frame[] effectFrames = ResourceLoader.loadFrames(3074);
        FrameSet effectSet;
        (effectSet = ResourceLoader.loadFrameSet(3072)).frames = effectFrames;
        // pieceA starts on animation 0, pieceB on 2 and pieceC on 0. The alternation in
        // updatePlayerInput takes over from there.
        if (pieceA == null) {
            pieceA = new Sprite();
            pieceA.frameSet = pieceASet;
            pieceA.setAnimation(0);
        }
        if (pieceB == null) {
            pieceB = new Sprite();
            pieceB.frameSet = pieceBSet;
            pieceB.setAnimation(2);
        }
        if (pieceC == null) {
            pieceC = new Sprite();
            pieceC.frameSet = pieceCSet;
            pieceC.setAnimation(0);
        }
        if (cursorSprite == null) {
            cursorSprite = new Sprite();
            cursorSprite.frameSet = cursorSet;
            cursorSprite.setAnimation(0);
            cursorSprite.setX(cursorX);
            cursorSprite.setY(cursorY);
        }
        if (pointerSprite == null) {
            pointerSprite = new Sprite();
            pointerSprite.frameSet = pointerSet;
            pointerSprite.setAnimation(0);
            pointerSprite.setX(pointerX);
            pointerSprite.setY(pointerY);
        }
        if (effectSprite == null) {
            effectSprite = new Sprite();
            effectSprite.frameSet = effectSet;
            effectSprite.setAnimation(0);
        }
    }

    /**
     * Clears the mode 1 references so the next load builds new sprites.
     */
    private void unloadBlockSprites() {
        bgImageB = null;
        hudBar = null;
        timerFrame = null;
        pauseBox = null;
        blockEmpty = null;
        for (int i = 0; i < 6; i++) {
            blockImagesB[i] = null;
        }
        pieceA = null;
        pieceB = null;
        pieceC = null;
        cursorSprite = null;
        pointerSprite = null;
    }

    /**
     * Paints mode 1. Unlike mode 0, pieceB and pieceA are updated here, and pieceBRunning and
     * pieceARunning record whether their animations still run; updatePlayerInput reads these to
     * alternate the pieces.
     */
    private void drawPlayFieldAlt(Graphics graphics) {
        if (!waitingStart && pieceInFlight) {
            if (effectActive) {
                effectActive = false;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 300 - hudBar.getHeight());
            graphics.setColor(-1);
            if (placedCount - 1 > -1 && placedCount - 1 < placedTypes.length && placedTypes[placedCount - 1] == -1) {
                graphics.drawRect(cursorX - 1, cursorY - 1, blockImagesB[0].getWidth(), blockImagesB[0].getHeight());
                graphics.setClip(cursorX, cursorY, blockImagesB[0].getWidth() - 1, blockImagesB[0].getHeight() - 1);
            } else {
                pieceA.getBounds(selRect);
                graphics.drawRect(selRect.x - 1, selRect.y - 1, selRect.width, selRect.height);
                graphics.setClip(selRect.x, selRect.y, selRect.width - 1, selRect.height - 1);
            }
            cursorSprite.setAnimation(0);
        }
        graphics.drawImage(bgImageB, 0, 0, 20);
        drawTimeBarAlt(graphics);
        if (!waitingStart && !pieceInFlight) {
            pieceBRunning = pieceB.update(deltaTime);
        }
        pieceB.paint(graphics);
        if (!waitingStart && !pieceInFlight) {
            pieceARunning = pieceA.update(deltaTime);
        }
        pieceA.paint(graphics);
        // pieceC keeps animating even during the start prompt and while a piece is in flight.
        pieceC.update(deltaTime);
        pieceC.paint(graphics);
        if (effectActive) {
            effectRunning = effectSprite.update(deltaTime);
            effectSprite.paint(graphics);
        }
        if (!effectRunning) {
            effectActive = false;
        }
        if (!waitingStart && !pieceInFlight) {
            cursorSprite.update(deltaTime);
            cursorSprite.paint(graphics);
        }
        // Ends the round on timeout: more than 6 matches wins (state 17), otherwise state 18.
        if (timedOut) {
            if (matchCount > 6) {
                gameState = 17;
                enterState();
                return;
            }
            gameState = 18;
            enterState();
            return;
        }
        drawTimerLabelAlt(graphics);
        if (timeLeft <= 0) {
            timedOut = true;
        }
        if (pieceInFlight) {
            if (handSprite.animation == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 300 - hudBar.getHeight());
            }
            if (placedCount - 1 > -1 && placedCount - 1 < placedTypes.length && placedTypes[placedCount - 1] == -1) {
                handSprite.x = (short) (cursorX + blockImagesB[0].getWidth() / 2 - handSprite.getWidth(0) / 2);
                handSprite.y = (short) (cursorY + blockImagesB[0].getHeight() / 2 - handSprite.getHeight(0) / 2);
            } else {
                handSprite.x = (short) (selRect.x + blockImagesB[0].getWidth() / 2 - handSprite.getWidth(0) / 2);
                handSprite.y = (short) (selRect.y + blockImagesB[0].getHeight() / 2 - handSprite.getHeight(0) / 2);
            }
            handSprite.paint(graphics);
        }
        drawHud(graphics);
    }

    /**
     * Puts mode 1 back to its starting values. toggleA true with toggleB false makes the first
     * alternation draw from choices 5 to 7 once pieceA has stopped.
     */
    private void resetBlockState() {
        cursorLocked = false;
        waitingStart = true;
        pauseX = 30;
        pauseY = 50;
        titleX = 120;
        titleTextY = 120;
        pieceBRunning = false;
        pieceARunning = false;
        toggleA = true;
        toggleB = false;
        effectActive = false;
        pieceInFlight = false;
        lockCount = 0;
        cooldown = 0;
        choice = 0;
        cursorX = 90;
        cursorY = 110;
        hudX = 0;
        hudY = 251;
        matchCount = 0;
        missTotal = 0;
        hudLabelX = 27;
        hudLabelY = 272;
        timeLeft = 60;
        clockTicks = 0;
        clockX = 195;
        clockY = 8;
        barTick = 0;
        barWidth = 0;
        barX = 188;
        barY = 2;
        timedOut = false;
        pointerX = 75;
        pointerY = 75;
        slotY = 259;
        firstSlot = 0;
        placedCount = 0;
        // Nine slots allow nine shots, with x positions 70 + 53 * i as in mode 0.
        placedTypes = new int[9];
        slotX = new int[9];
        for (int i = 0; i < 9; i++) {
            slotX[i] = 70 + 53 * i;
        }
        penaltyCounter = 0;
    }

    private void loadStoryImages() {
        storyImageA = ResourceLoader.loadImage(10250);
        storyImageB = ResourceLoader.loadImage(10251);
    }

    private void unloadStoryImages() {
        storyImageA = null;
        storyImageB = null;
    }

    /**
     * Page 1 and page 2 each draw their own picture, heading and text (ids 47 and 48). The
     * soft-key captions are set per page here because enterState sets them only for page 1.
     */
    private void drawStoryPage(Graphics graphics) {
        drawTitleBackground(graphics);
        switch (storyPage) {
            case 1:
                storyTitleX = 80;
                graphics.drawImage(storyImageA, storyImageX, storyImageY, 20);
                drawTextSimple(graphics, "THE HUSBANDS", 200, storyTitleX, storyTitleY, 20, 3);
                leftSoftLabel = 12;
                rightSoftLabel = 10;
                drawScrollingText(graphics, 47, labelY, 150, 70);
                break;
            case 2:
                // The page 2 heading starts further left (65 rather than 80) to fit the longer
                // heading.
                storyTitleX = 65;
                graphics.drawImage(storyImageB, storyImageX, storyImageY, 20);
                drawTextSimple(graphics, "THE BIG BAD WOLF", 200, storyTitleX, storyTitleY, 20, 3);
                leftSoftLabel = 7;
                // -1 hides the right caption on page 2. updateGameState accepts back only while
                // storyPage is 1.
                rightSoftLabel = -1;
                drawScrollingText(graphics, 48, labelY, 150, 70);
                break;
            default:
                break;
        }
        drawMenuFooter(graphics);
    }

    /**
     * Shows a level's picture, centred heading and scrolling description, all chosen per mode by
     * enterState(25).
     */
    private void drawLevelIntro(Graphics graphics) {
        drawTitleBackground(graphics);
        graphics.drawImage(titleImage, imageX, imageY, 20);
        drawTextSimple(graphics, textTable.get(titleId), 240, 120, titleY, 17, 3);
        drawScrollingText(graphics, labelId, labelY, labelWidth, labelHeight);
        drawMenuFooter(graphics);
    }

    /**
     * Same layout as drawLevelIntro with the heading in the medium font. It is used for state 27,
     * whose picture and texts enterState(27) loads.
     */
    private void drawWinText(Graphics graphics) {
        drawTitleBackground(graphics);
        graphics.drawImage(titleImage, imageX, imageY, 20);
        drawTextSimple(graphics, textTable.get(titleId), 240, 120, titleY, 17, 2);
        drawScrollingText(graphics, labelId, labelY, labelWidth, labelHeight);
        drawMenuFooter(graphics);
    }

    private static void resetDrawPool() {
        maskCountA = 0;
        maskA = 0;
    }

    private static int randomIndex(int min, int max) {
        // The absolute value of the remainder lies between 0 and max - min, and adding min shifts
        // it into the range. Example: min 3, max 8 gives a span of 6, a remainder between -5 and
        // 5, an absolute value of 0 to 5, and a result of 3 to 8.
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    // Picks a value in [min, max] not yet drawn since the last reset of maskA.
    private int randomInRange(int min, int max) {
        int value;
        do {
            // The pool empties once it holds 32 draws, which is the number of bits in the mask, or
            // as many draws as the range has values. maskA and maskCountA are shared by every
            // caller whatever its range, so bits left by one range count against another until the
            // next reset.
            if (maskCountA >= 32 || maskCountA >= max - min + 1) {
                resetDrawPool();
            }
            value = randomIndex(min, max);
        } while ((maskA & 1 << value - min) != 0);
        maskA |= 1 << value - min;
        maskCountA++;
        return value;
    }

    private static void resetDrawPoolAlt() {
        maskCountB = 0;
        maskB = 0;
    }

    // Picks a value in [min, max] not yet drawn since the last reset of maskB.
    private int randomInRangeAlt(int min, int max) {
        int value;
        do {
            // Same scheme on maskB. Only the mode 1 draw from 5 to 7 uses this pool, so that range
            // is never mixed with another.
            if (maskCountB >= 32 || maskCountB >= max - min + 1) {
                resetDrawPoolAlt();
            }
            value = randomIndex(min, max);
        } while ((maskB & 1 << value - min) != 0);
        maskB |= 1 << value - min;
        maskCountB++;
        return value;
    }

    /**
     * Runs one play tick for the current mode: piece or sprite animation choices, cursor or camera
     * movement, locking onto the target, firing, and the checks that end a round. It returns early
     * when it switches to a result state.
     */
    private void updatePlayerInput() {
        // Each direction counts as active if either of its two key checks reports it, so movement
        // works from both sets of keys.
        boolean up = isUpKeyHeld() || isUpPressed();
        boolean down = isDownKeyHeld() || isDownPressed();
        boolean left = isLeftKeyHeld() || isLeftPressed();
        boolean right = isRightKeyHeld() || isRightPressed();
        boolean fire = isFireKeyHeld() || isFirePressed();
        // The first fire press only dismisses the start prompt. Clearing fire keeps that same
        // press from also taking a shot.
        if (fire && waitingStart) {
            waitingStart = false;
            requestRepaint();
            fire = false;
        }
        switch (gameMode) {
            case 0:
                if (!waitingStart) {
                    if (!waitingStart && !pieceInFlight) {
                        pieceSRunning = pieceS.update(deltaTime);
                    }
                    if (!waitingStart && !pieceInFlight) {
                        pieceQ.update(deltaTime);
                    }
                    if (!waitingStart && !pieceInFlight) {
                        pieceRRunning = pieceR.update(deltaTime);
                    }
                    // A new pair is drawn only after pieceS has stopped, and only if it stopped on
                    // animation 4. pieceS is then set to animation 1 in either case.
                    if (!pieceSRunning && !selecting) {
                        if (pieceS.getAnimation() == 4) {
                            // Draws 3 to 8 without repeats until all six have come up. Each value
                            // fixes the animations of pieceQ and pieceR, and choice 3 also starts
                            // the effect sprite.
                            lastChoice = randomInRange(3, 8);
                            if (lastChoice == 3) {
                                pieceQ.setAnimation(3);
                                pieceR.setAnimation(0);
                                effectSprite.setAnimation(0);
                                effectActive = true;
                            } else if (lastChoice == 4) {
                                pieceQ.setAnimation(4);
                                pieceR.setAnimation(6);
                            } else if (lastChoice == 5) {
                                pieceQ.setAnimation(5);
                                pieceR.setAnimation(1);
                            } else if (lastChoice == 6) {
                                pieceQ.setAnimation(6);
                                pieceR.setAnimation(2);
                            } else if (lastChoice == 7) {
                                pieceQ.setAnimation(7);
                                pieceR.setAnimation(3);
                            } else if (lastChoice == 8) {
                                pieceQ.setAnimation(8);
                                pieceR.setAnimation(4);
                            }
                            selecting = true;
                        }
                        pieceS.setAnimation(1);
                    } else if (selecting && !pieceRRunning) {
                        pieceS.setAnimation(0);
                        pieceQ.setAnimation(1);
                        selecting = false;
                    }
                    if (!cursorLocked) {
                        if (up) {
                            // Steps are 9 px vertically and 10 px horizontally. The checks keep
                            // the cursor at or above 0 and at least 4 px above the HUD. Example: a
                            // 49 px HUD and a 40 px cursor allow moving down only while cursorY ≤
                            // 207.
                            if (!pieceInFlight && cursorY >= 9) {
                                cursorY -= 9;
                            }
                        } else if (down) {
                            if (!pieceInFlight && cursorY <= 300 - (hudBar.getHeight() + 4) - cursorSprite.getHeight(0)) {
                                cursorY += 9;
                            }
                        } else if (left) {
                            if (!pieceInFlight && cursorX >= 10) {
                                cursorX -= 10;
                            }
                        } else if (right && !pieceInFlight && cursorX <= 235 - cursorSprite.getWidth(0)) {
                            cursorX += 10;
                        }
                        cursorSprite.setX(cursorX);
                        cursorSprite.setY(cursorY);
                    } else if (cursorSprite != null && pieceQ != null && !cursorSprite.collidesWith(pieceQ)) {
                        cursorLocked = false;
                        cursorSprite.setAnimation(0);
                    }
                    // Once all six slots are filed and the hand has finished, this counter rises
                    // each frame, and the sixth such frame moves to the mode 0 win state. A
                    // non-zero counter also blocks further shots.
                    if (placedCount > 5 && handSprite.getTimer() == 0) {
                        penaltyCounter++;
                        if (penaltyCounter > 5) {
                            gameState = 15;
                            enterState();
                        }
                    }
                    // Touching pieceQ snaps the cursor to the piece's top-left and switches it to
                    // animation 1. Fire counts a hit only while the cursor is in this locked
                    // state.
                    if (cursorSprite != null && pieceQ != null && !cursorLocked && cursorSprite.collidesWith(pieceQ)) {
                        requestRepaint();
                        pieceQ.getBounds(cursorRect);
                        cursorLocked = true;
                        cursorX = cursorRect.x;
                        cursorY = cursorRect.y;
                        cursorSprite.setAnimation(1);
                        cursorSprite.setX(cursorX);
                        cursorSprite.setY(cursorY);
                    }
                    if (pieceInFlight) {
                        handSprite.update(deltaTime);
                    }
                    // A shot needs no pending delay of any kind, a free slot (placedCount at most
                    // 5 for six slots), at most one miss so far, and no shot in flight.
                    if (fire && penaltyCounter == 0 && lockCount == 0 && cooldown == 0 && placedCount <= 5 && missTotal <= 1 && !pieceInFlight) {
                        if (cursorSprite != null && cursorLocked && cursorSprite.state == 1) {
                            pieceQ.getBounds(cursorRect);
                            cursorX = cursorRect.x;
                            cursorY = cursorRect.y;
                            cooldown = 12;
                            matchCount++;
                            // Block type is lastChoice - 3, which maps choices 3 to 8 onto
                            // blockImages 0 to 5.
                            switch (lastChoice) {
                                case 3:
                                    placedTypes[placedCount] = 0;
                                    break;
                                case 4:
                                    placedTypes[placedCount] = 1;
                                    break;
                                case 5:
                                    placedTypes[placedCount] = 2;
                                    break;
                                case 6:
                                    placedTypes[placedCount] = 3;
                                    break;
                                case 7:
                                    placedTypes[placedCount] = 4;
                                    break;
                                case 8:
                                    placedTypes[placedCount] = 5;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            missTotal++;
                            placedTypes[placedCount] = -1;
                        }
                        // From the fourth placement on, every slotX moves up one index and
                        // firstSlot advances, so the last three slots show at 70, 123 and 176.
                        // Example: after the fourth shot, slots 1 to 3 sit at 70, 123, 176; after
                        // the fifth, slots 2 to 4 do.
                        if (++placedCount > 3) {
                            for (int slot = slotX.length - 1; slot > 0; slot--) {
                                slotX[slot] = slotX[slot - 1];
                            }
                            firstSlot++;
                        }
                        // Restarting the hand on animation 0 begins the shot animation that
                        // drawPlayField frames with the black mask.
                        handSprite.setAnimation(0);
                        pieceInFlight = true;
                        requestRepaint();
                    }
                    // The flight ends when the hand's timer reads 0. Only after that does the
                    // cooldown start counting down.
                    if (pieceInFlight && handSprite.getTimer() == 0) {
                        pieceInFlight = false;
                        lockCount = 0;
                    }
                    if (!pieceInFlight && cooldown > 0) {
                        cooldown--;
                    }
                    // A second miss starts this counter once the hand has finished. On the fourth
                    // frame after that, the round goes to the mode 0 lose state.
                    if (missTotal > 1 && handSprite.getTimer() == 0) {
                        penaltyCounter++;
                        if (penaltyCounter > 3) {
                            gameState = 16;
                            enterState();
                            return;
                        }
                    }
                }
                break;
            case 1:
                if (!waitingStart) {
                    // Mode 1 alternates two draws. When pieceA stops after a draw from the 0 to 3
                    // set, pieceB switches to animation 1 and pieceA takes a choice from 5 to 7.
                    // The branch below does the reverse once pieceB stops.
                    if (!pieceARunning && !toggleB && toggleA) {
                        pieceB.setAnimation(1);
                        choice = randomInRangeAlt(5, 7);
                        switch (choice) {
                            case 5:
                                // Choice 5 also starts effect animation 2 and pieceC animation 1,
                                // and choice 6 sets pieceC as well.
                                pieceA.setAnimation(5);
                                effectSprite.setAnimation(2);
                                pieceC.setAnimation(1);
                                effectActive = true;
                                break;
                            case 6:
                                pieceC.setAnimation(1);
                                pieceA.setAnimation(6);
                                break;
                            case 7:
                                pieceA.setAnimation(7);
                                break;
                            default:
                                break;
                        }
                        toggleA = false;
                        toggleB = true;
                        // Each new piece clears the post-hit delay unless a shot is still in
                        // flight, so a fresh piece can be shot at once.
                        if (!pieceInFlight) {
                            cooldown = 0;
                        }
                    } else if (!pieceBRunning && !toggleA && toggleB) {
                        pieceB.setAnimation(2);
                        pieceC.setAnimation(0);
                        // The 0 to 3 draw uses the shared maskA pool, the same one mode 0 and the
                        // map modes draw from.
                        choice = randomInRange(0, 3);
                        switch (choice) {
                            case 0:
                                pieceA.setAnimation(0);
                                effectSprite.setAnimation(1);
                                effectActive = true;
                                break;
                            case 1:
                                pieceA.setAnimation(1);
                                break;
                            case 2:
                                pieceA.setAnimation(2);
                                break;
                            case 3:
                                pieceA.setAnimation(3);
                                break;
                            case 4:
                                pieceA.setAnimation(4);
                                break;
                            default:
                                break;
                        }
                        toggleA = true;
                        toggleB = false;
                        if (!pieceInFlight) {
                            cooldown = 0;
                        }
                    }
                    if (!cursorLocked) {
                        if (up) {
                            if (!pieceInFlight && cursorY >= 9) {
                                cursorY -= 9;
                            }
                        } else if (down) {
                            if (!pieceInFlight && cursorY <= 300 - (hudBar.getHeight() + 4) - cursorSprite.getHeight(0)) {
                                cursorY += 9;
                            }
                        } else if (left) {
                            if (!pieceInFlight && cursorX >= 10) {
                                cursorX -= 10;
                            }
                        } else if (right && !pieceInFlight && cursorX <= 235 - cursorSprite.getWidth(0)) {
                            cursorX += 10;
                        }
                        cursorSprite.setX(cursorX);
                        cursorSprite.setY(cursorY);
                    } else if (cursorSprite != null && pieceA != null && !cursorSprite.collidesWith(pieceA)) {
                        cursorLocked = false;
                        cursorSprite.setAnimation(0);
                    }
                    // Same end-of-round rule as mode 0 with nine slots: placedCount above 8
                    // followed by six finished-hand frames leads to state 17.
                    if (placedCount > 8 && handSprite.getTimer() == 0) {
                        penaltyCounter++;
                        if (penaltyCounter > 5) {
                            gameState = 17;
                            enterState();
                        }
                    }
                    if (cursorSprite != null && pieceA != null && !cursorLocked && cursorSprite.collidesWith(pieceA)) {
                        requestRepaint();
                        pieceA.getBounds(selRect);
                        cursorLocked = true;
                        cursorX = selRect.x;
                        cursorY = selRect.y;
                        cursorSprite.setAnimation(1);
                        cursorSprite.setX(cursorX);
                        cursorSprite.setY(cursorY);
                    }
                    if (pieceInFlight) {
                        handSprite.update(deltaTime);
                    }
                    // Same shot rules as mode 0, with room for nine slots and a 50-frame delay
                    // after a hit.
                    if (fire && penaltyCounter == 0 && lockCount == 0 && cooldown == 0 && placedCount <= 8 && missTotal <= 1 && !pieceInFlight) {
                        if (cursorSprite != null && cursorLocked && cursorSprite.state == 1) {
                            pieceA.getBounds(selRect);
                            cursorX = selRect.x;
                            cursorY = selRect.y;
                            matchCount++;
                            cooldown = 50;
                            // Choice to block type for this mode: 0 to 3, 1 to 2, 2 to 0, 3 to 5,
                            // 5 to 4, 6 to 1.
                            switch (choice) {
                                case 0:
                                    placedTypes[placedCount] = 3;
                                    break;
                                case 1:
                                    placedTypes[placedCount] = 2;
                                    break;
                                case 2:
                                    placedTypes[placedCount] = 0;
                                    break;
                                case 3:
                                    placedTypes[placedCount] = 5;
                                    break;
                                case 5:
                                    placedTypes[placedCount] = 4;
                                    break;
                                case 6:
                                    placedTypes[placedCount] = 1;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            missTotal++;
                            placedTypes[placedCount] = -1;
                        }
                        // Same slot shifting as mode 0, so the last three of the nine slots show
                        // at 70, 123 and 176.
                        if (++placedCount > 3) {
                            for (int slot = slotX.length - 1; slot > 0; slot--) {
                                slotX[slot] = slotX[slot - 1];
                            }
                            firstSlot++;
                        }
                        handSprite.setAnimation(0);
                        pieceInFlight = true;
                        requestRepaint();
                    }
                    if (pieceInFlight && handSprite.getTimer() == 0) {
                        pieceInFlight = false;
                        lockCount = 0;
                    }
                    if (!pieceInFlight && cooldown > 0) {
                        cooldown--;
                    }
                    // Two misses followed by four finished-hand frames lead to the mode 1 lose
                    // state 18.
                    if (missTotal > 1 && handSprite.getTimer() == 0) {
                        penaltyCounter++;
                        if (penaltyCounter > 3) {
                            gameState = 18;
                            enterState();
                            return;
                        }
                    }
                }
                break;
            case 2:
                if (!waitingStart) {
                    // timeUp was raised by a paint. More than 7 hits gives the win state 19,
                    // otherwise state 20.
                    if (timeUp) {
                        if (matchesDone > 7) {
                            gameState = 19;
                            enterState();
                            return;
                        }
                        gameState = 20;
                        enterState();
                        return;
                    }
                    spawnTimer++;
                    // A new target row is drawn whenever the tick count is a multiple of
                    // spawnInterval, except during a shot, and rows do not repeat until the pool
                    // resets.
                    if (!attacking && spawnTimer % spawnInterval == 0) {
                        targetIndex = randomInRange(0, spawnPoints.length - 1);
                    }
                    if (!cursorLocked) {
                        if (up && !attacking) {
                            // The map scrolls while it has room. The player also moves while its
                            // centre is past the screen middle in the direction of travel, which
                            // pulls it back toward the middle. Example: height 300, sprite height
                            // 40, playerY 140 gives a centre of 160 > 150, so the player moves to
                            // 124.
                            if (cameraY > 0) {
                                cameraY -= moveStep;
                                if (playerY + playerSpriteA.getHeight(0) / 2 > getHeight() / 2) {
                                    playerY -= moveStep;
                                }
                            } else if (playerY > 10) {
                                playerY -= moveStep;
                            }
                        }
                        if (down && !attacking) {
                            if (cameraY < mapPixelHeight - getHeight()) {
                                cameraY += moveStep;
                                if (playerY + playerSpriteA.getHeight(0) / 2 < getHeight() / 2) {
                                    playerY += moveStep;
                                }
                            } else if (playerY + playerSpriteA.getHeight(0) < getHeight() - hudBarA.getHeight() - 10) {
                                playerY += moveStep;
                            }
                        }
                        if (left && !attacking) {
                            if (cameraX > 0) {
                                cameraX -= moveStep;
                                if (playerX + playerSpriteA.getWidth(0) / 2 > getWidth() / 2) {
                                    playerX -= moveStep;
                                }
                            } else if (playerX > 0) {
                                playerX -= moveStep;
                            }
                        }
                        if (right && !attacking) {
                            if (cameraX < mapPixelWidth - getWidth()) {
                                cameraX += moveStep;
                                if (playerX + playerSpriteA.getWidth(0) / 2 < getWidth() / 2) {
                                    playerX += moveStep;
                                }
                            } else if (playerX + playerSpriteA.getWidth(0) < getWidth() - 5) {
                                playerX += moveStep;
                            }
                        }
                    } else if (playerSpriteA != null && targetSprite != null && !playerSpriteA.collidesWith(targetSprite)) {
                        cursorLocked = false;
                        playerSpriteA.setAnimation(0);
                    }
                    if (playerSpriteA != null && targetSprite != null && !cursorLocked && playerSpriteA.collidesWith(targetSprite)) {
                        cursorLocked = true;
                        // Centres the player horizontally on the target and sets its vertical
                        // centre to target.y minus half the target height. Example: target x 100
                        // and width 30 with a player width of 50 give playerX = -25 + 100 + 15 =
                        // 90.
                        playerX = -playerSpriteA.getWidth(0) / 2 + targetSprite.x + targetSprite.getWidth(0) / 2;
                        playerY = -playerSpriteA.getHeight(0) / 2 + targetSprite.y - targetSprite.getHeight(0) / 2;
                        // Each held direction then pushes the snapped position one step the other
                        // way.
                        if (up) {
                            playerY += moveStep;
                        }
                        if (down) {
                            playerY -= moveStep;
                        }
                        if (left) {
                            playerX += moveStep;
                        }
                        if (right) {
                            playerX -= moveStep;
                        }
                        playerSpriteA.setAnimation(1);
                        playerSpriteA.setX(playerX);
                        playerSpriteA.setY(playerY);
                        requestRepaint();
                    }
                    // Clamping after the moves keeps cameraX and cameraY inside the map before
                    // anything is drawn from them.
                    clampCamera();
                    if (attacking) {
                        handSprite.update(deltaTime);
                    }
                    // attackCooldown only blocks repeat presses. A press during a shot just
                    // repaints, and the counter runs down only while no shot is active.
                    if (fire && attackCooldown == 0) {
                        if (!attacking) {
                            handSprite.setAnimation(0);
                            attackCooldown = 5;
                            attacking = true;
                            attemptCount++;
                            // A hit needs the player locked on the target with its sprite in state
                            // 1. Every shot, hit or miss, writes the next resultMarks entry.
                            if (playerSpriteA != null && cursorLocked && playerSpriteA.state == 1) {
                                playerX = -playerSpriteA.getWidth(0) / 2 + targetSprite.x + targetSprite.getWidth(0) / 2;
                                playerY = -playerSpriteA.getHeight(0) / 2 + targetSprite.y - targetSprite.getHeight(0) / 2;
                                matchesDone++;
                                resultMarks[resultCount++] = 1;
                            } else {
                                missCount++;
                                resultMarks[resultCount++] = 2;
                            }
                        }
                        requestRepaint();
                    }
                    if (!attacking && attackCooldown > 0) {
                        attackCooldown--;
                    }
                    // When the hand finishes, spawnTimer becomes 49 with the default interval, so
                    // the next tick reaches 50 and picks a new target. Three misses then lose, and
                    // ten attempts end the level with the win screen.
                    if (attacking && handSprite.getTimer() == 0) {
                        attacking = false;
                        spawnTimer = spawnInterval - 1;
                        if (missCount > 2) {
                            gameState = 20;
                            enterState();
                            return;
                        }
                        if (attemptCount > maxAttempts - 1) {
                            gameState = 19;
                            enterState();
                            return;
                        }
                    }
                }
                break;
            case 3:
                if (!waitingStart) {
                    // The player sprite is placed from playerX and playerY before the update, so
                    // collisions this tick use the position from the last tick's movement.
                    playerSpriteB.setX(playerX);
                    playerSpriteB.setY(playerY);
                    playerSpriteB.update(deltaTime);
                    if (!attacking) {
                        enemySpriteA.update(deltaTime);
                        enemySpriteB.update(deltaTime);
                        enemySpriteC.update(deltaTime);
                        // States 9 and 10 move enemySpriteC a quarter tile per tick to the left or
                        // right, for example 4 px with 16 px tiles. States 13 and 14 turn it
                        // around when their animation ends and give it 10 ticks before a
                        // checkpoint can change it again.
                        switch (enemySpriteC.state) {
                            case 9:
                                enemyCX -= tileWidth / 4;
                                if (enemyCooldown > 0) {
                                    enemyCooldown--;
                                }
                                break;
                            case 10:
                                enemyCX += tileWidth / 4;
                                if (enemyCooldown > 0) {
                                    enemyCooldown--;
                                }
                                break;
                            case 13:
                                if (enemySpriteC.getTimer() == 0) {
                                    enemyCooldown = 10;
                                    enemySpriteC.setAnimation(10);
                                }
                                break;
                            case 14:
                                if (enemySpriteC.getTimer() == 0) {
                                    enemyCooldown = 10;
                                    enemySpriteC.setAnimation(9);
                                }
                                break;
                            default:
                                break;
                        }
                        coupleSprite.update(deltaTime);
                        // The couple's state machine: state 2 walks by its own dx/dy, states 3 and
                        // 4 walk sideways, 7 and 8 are entry animations, 17 is a second walk, and
                        // 18 and 19 move sideways at half speed. enemyTimer and coinTimer bound how
                        // long each phase lasts.
                        switch (coupleSprite.state) {
                            case 2:
                                // State 2 keeps counting enemyTimer down past zero, so it lasts
                                // until the timer drops below -50, about 51 ticks from 0. A new
                                // sideways walk then gets 50 or 75 ticks.
                                if (enemyTimer < -50) {
                                    enemyTimer = randomIndex(2, 3) * 25;
                                    if (randomIndex(0, 1) == 1) {
                                        coupleSprite.setAnimation(3);
                                        break;
                                    }
                                    coupleSprite.setAnimation(4);
                                    break;
                                }
                                enemyTimer--;
                                coupleX += coupleSprite.getDx();
                                coupleY += coupleSprite.getDy();
                                break;
                            case 3:
                                // Sideways walks move a quarter tile per tick. Reaching zero on
                                // enemyTimer returns to state 2 and clears hazardTimerA so
                                // checkpoints can react at once.
                                coupleX -= tileWidth / 4;
                                if (hazardTimerA > 0) {
                                    hazardTimerA--;
                                }
                                if (enemyTimer <= 0) {
                                    hazardTimerA = 0;
                                    coupleSprite.setAnimation(2);
                                    break;
                                }
                                enemyTimer--;
                                break;
                            case 4:
                                coupleX += tileWidth / 4;
                                if (hazardTimerA > 0) {
                                    hazardTimerA--;
                                }
                                if (enemyTimer <= 0) {
                                    hazardTimerA = 0;
                                    coupleSprite.setAnimation(2);
                                    break;
                                }
                                enemyTimer--;
                                break;
                            case 7:
                                // The entry animations 7 and 8 lead into the left and right walks
                                // 3 and 4, with 10 ticks before checkpoints react.
                                if (coupleSprite.getTimer() == 0) {
                                    hazardTimerA = 10;
                                    coupleSprite.setAnimation(3);
                                }
                                break;
                            case 8:
                                if (coupleSprite.getTimer() == 0) {
                                    hazardTimerA = 10;
                                    coupleSprite.setAnimation(4);
                                }
                                break;
                            case 17:
                                if (coupleSprite.getTimer() == 0) {
                                    // coinTimer gets 30 or 45 ticks for the half-speed walk that
                                    // follows.
                                    coinTimer = randomIndex(2, 3) * 15;
                                    if (randomIndex(0, 1) == 1) {
                                        coupleSprite.setAnimation(18);
                                        break;
                                    }
                                    coupleSprite.setAnimation(19);
                                    break;
                                }
                                coupleX += coupleSprite.getDx();
                                coupleY += coupleSprite.getDy();
                                break;
                            case 18:
                                // States 18 and 19 move an eighth of a tile per tick and go back
                                // to state 17 when coinTimer runs out.
                                coupleX -= tileWidth / 8;
                                if (hazardTimerB > 0) {
                                    hazardTimerB--;
                                }
                                if (coinTimer <= 0) {
                                    hazardTimerB = 0;
                                    coupleSprite.setAnimation(17);
                                    break;
                                }
                                coinTimer--;
                                break;
                            case 19:
                                coupleX += tileWidth / 8;
                                if (hazardTimerB > 0) {
                                    hazardTimerB--;
                                }
                                if (coinTimer <= 0) {
                                    hazardTimerB = 0;
                                    coupleSprite.setAnimation(17);
                                    break;
                                }
                                coinTimer--;
                                break;
                            default:
                                break;
                        }
                        // Respawn the couple at a random checkpoint once it has left every window.
                        for (int window = 0; window < windowPoints.length; window++) {
                            // States 17 and above count as being inside a window. The break leaves
                            // the loop as soon as any window rectangle contains the sprite, so a
                            // respawn happens only after the last window has been tested and none
                            // matched.
                            if (coupleSprite.state >= 17) {
                                if (new Rect(windowPoints[window][windowX] - cameraX, windowPoints[window][windowY] - cameraY, windowFrames[0].width,
                                        windowFrames[0].height, 3).intersects(coupleSprite.x, coupleSprite.y, 3, 3)) {
                                    break;
                                }
                                if (window == windowPoints.length - 1) {
                                    // Rows 0 to 6 are never picked for this respawn. The chosen
                                    // row's type decides the direction: type 0 leads to the
                                    // leftward states 7 or 18, type 1 to the rightward 8 or 19,
                                    // and type 2 to either entry at random.
                                    int spawnIndex = randomInRange(7, checkpoints.length - 1);
                                    // A zero done flag starts the walking phase through entry
                                    // animation 7 with a 50 or 75 tick walk. A non-zero flag
                                    // starts the half-speed phase 18 with a 45 or 60 tick walk and
                                    // a 30-tick checkpoint delay.
                                    if (checkpoints[spawnIndex][cpType] == 0) {
                                        if (checkpoints[spawnIndex][cpDone] == 0) {
                                            coupleSprite.setAnimation(7);
                                            hazardTimerA = 10;
                                            enemyTimer = randomIndex(2, 3) * 25;
                                            coupleX = checkpoints[spawnIndex][cpX];
                                            coupleY = checkpoints[spawnIndex][cpY];
                                        } else {
                                            coinTimer = randomIndex(3, 4) * 15;
                                            hazardTimerB = 30;
                                            coupleSprite.setAnimation(18);
                                            coupleX = checkpoints[spawnIndex][cpX];
                                            coupleY = checkpoints[spawnIndex][cpY];
                                        }
                                    }
                                    if (checkpoints[spawnIndex][cpType] == 1) {
                                        if (checkpoints[spawnIndex][cpDone] == 0) {
                                            coupleSprite.setAnimation(8);
                                            hazardTimerA = 10;
                                            enemyTimer = randomIndex(2, 3) * 25;
                                            coupleX = checkpoints[spawnIndex][cpX];
                                            coupleY = checkpoints[spawnIndex][cpY];
                                        } else {
                                            coinTimer = randomIndex(3, 4) * 15;
                                            hazardTimerB = 30;
                                            coupleSprite.setAnimation(19);
                                            coupleX = checkpoints[spawnIndex][cpX];
                                            coupleY = checkpoints[spawnIndex][cpY];
                                        }
                                    }
                                    if (checkpoints[spawnIndex][cpDone] == 0 && checkpoints[spawnIndex][cpType] == 2) {
                                        if (randomIndex(0, 1) == 0) {
                                            coupleSprite.setAnimation(8);
                                        } else {
                                            coupleSprite.setAnimation(7);
                                        }
                                        hazardTimerA = 10;
                                        enemyTimer = randomIndex(2, 3) * 25;
                                        coupleX = checkpoints[spawnIndex][cpX];
                                        coupleY = checkpoints[spawnIndex][cpY];
                                    }
                                }
                            }
                        }
                        // Every checkpoint is tested each tick against both the couple and
                        // enemySpriteC. The test point is the checkpoint's map position turned
                        // into screen coordinates by subtracting the camera and raised by one
                        // tile.
                        for (int checkpoint = 0; checkpoint < checkpoints.length; checkpoint++) {
                            // Both hazard timers must be zero, so a checkpoint just used by an
                            // entry or a turn cannot fire again for 10 or 30 ticks.
                            if (hazardTimerA == 0 && hazardTimerB == 0
                                    && coupleSprite.containsPoint(checkpoints[checkpoint][cpX] - cameraX, checkpoints[checkpoint][cpY] - cameraY - tileHeight)) {
                                switch (coupleSprite.state) {
                                    case 2:
                                        enemyTimer = randomIndex(2, 3) * 25;
                                        // A walker in state 2 picks its direction from the
                                        // checkpoint: type 1 goes right (4), type 0 goes left (3),
                                        // and type 2 picks at random.
                                        if (checkpoints[checkpoint][cpType] == 1) {
                                            coupleSprite.setAnimation(4);
                                            break;
                                        }
                                        if (checkpoints[checkpoint][cpType] == 0) {
                                            coupleSprite.setAnimation(3);
                                            break;
                                        }
                                        if (randomIndex(0, 1) == 1) {
                                            coupleSprite.setAnimation(3);
                                            break;
                                        }
                                        coupleSprite.setAnimation(4);
                                        break;
                                    case 3:
                                        // A sideways walker on a type 0 or 1 checkpoint, or on a
                                        // type 2 one after a coin flip, starts the exit animation
                                        // 5 or 6. Otherwise the checkpoint is ignored for 10
                                        // ticks.
                                        if (checkpoints[checkpoint][cpType] != 0 && checkpoints[checkpoint][cpType] != 1 && randomIndex(0, 1) != 1) {
                                            hazardTimerA = 10;
                                            break;
                                        }
                                        coupleSprite.setAnimation(5);
                                        break;
                                    case 4:
                                        if (checkpoints[checkpoint][cpType] != 0 && checkpoints[checkpoint][cpType] != 1 && randomIndex(0, 1) != 1) {
                                            hazardTimerA = 10;
                                            break;
                                        }
                                        coupleSprite.setAnimation(6);
                                        break;
                                    case 5:
                                    case 6:
                                        if (coupleSprite.getTimer() == 0) {
                                            // This looks for another checkpoint with a non-zero
                                            // cpDone in the same group, with a 1 in 7 chance per
                                            // check. Setting the index back to -1 at the last entry
                                            // makes the scan wrap to 0 until one is found; if none
                                            // can ever match, the loop never ends.
                                            for (int other = 0; other < checkpoints.length; other++) {
                                                // A matching checkpoint's type sets the half-speed
                                                // direction: 0 gives 18 (left) and 1 gives 19
                                                // (right). The couple is moved to that checkpoint's
                                                // position.
                                                if (checkpoints[other][cpDone] != 0 && checkpoints[checkpoint][cpGroup] == checkpoints[other][cpGroup]
                                                        && randomIndex(0, 6) == 3) {
                                                    if (checkpoints[other][cpType] == 0) {
                                                        hazardTimerB = 30;
                                                        coupleSprite.setAnimation(18);
                                                    } else if (checkpoints[other][cpType] == 1) {
                                                        hazardTimerB = 30;
                                                        coupleSprite.setAnimation(19);
                                                    }
                                                    coupleX = checkpoints[other][cpX];
                                                    coupleY = checkpoints[other][cpY];
                                                    break;
                                                }
                                                if (other == checkpoints.length - 1) {
                                                    other = -1;
                                                }
                                            }
                                        }
                                        break;
                                    case 17:
                                        {
                                            // Starts a 45 or 60 tick half-speed walk whose
                                            // direction follows the checkpoint type, and is random
                                            // for type 2.
                                            coinTimer = randomIndex(3, 4) * 15;
                                            if (checkpoints[checkpoint][cpType] == 1) {
                                                coupleSprite.setAnimation(19);
                                                break;
                                            }
                                            if (checkpoints[checkpoint][cpType] == 0) {
                                                coupleSprite.setAnimation(18);
                                                break;
                                            }
                                            if (randomIndex(0, 1) == 1) {
                                                coupleSprite.setAnimation(18);
                                                break;
                                            }
                                            coupleSprite.setAnimation(19);
                                            break;
                                        }
                                    case 18:
                                    case 19:
                                        for (int other = 0; other < checkpoints.length; other++) {
                                            // From the half-speed phase the couple jumps to a
                                            // checkpoint in the same group with a zero done flag,
                                            // with a 1 in 3 chance per row. It re-enters through
                                            // animation 7 or 8, using the same type-to-direction
                                            // rule as the respawn.
                                            if (checkpoints[other][cpDone] == 0 && checkpoints[checkpoint][cpGroup] == checkpoints[other][cpGroup]
                                                    && randomIndex(0, 2) == 1) {
                                                if (checkpoints[other][cpType] == 2) {
                                                    if (randomInRange(0, 1) == 0) {
                                                        coupleSprite.setAnimation(8);
                                                    } else {
                                                        coupleSprite.setAnimation(7);
                                                    }
                                                } else if (checkpoints[other][cpType] == 0) {
                                                    coupleSprite.setAnimation(7);
                                                } else if (checkpoints[other][cpType] == 1) {
                                                    coupleSprite.setAnimation(8);
                                                }
                                                coupleX = checkpoints[other][cpX];
                                                coupleY = checkpoints[other][cpY];
                                                enemyTimer = randomIndex(2, 3) * 25;
                                                break;
                                            }
                                            if (other == checkpoints.length - 1) {
                                                other = -1;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // enemySpriteC reacts to a checkpoint only when its cooldown is over
                            // and on a coin flip. A walk in state 9 or 10 first turns into
                            // animation 11 or 12.
                            if (enemyCooldown == 0
                                    && enemySpriteC.containsPoint(checkpoints[checkpoint][cpX] - cameraX, checkpoints[checkpoint][cpY] - cameraY - tileHeight)
                                    && randomIndex(0, 1) == 1) {
                                switch (enemySpriteC.state) {
                                    case 9:
                                        enemySpriteC.setAnimation(11);
                                        break;
                                    case 10:
                                        enemySpriteC.setAnimation(12);
                                        break;
                                    case 11:
                                    case 12:
                                        if (enemySpriteC.getTimer() == 0) {
                                            // When that animation ends, type 2 picks 13 for the
                                            // odd results of 0 to 10 (five of eleven) and 14
                                            // otherwise; type 0 gives 14 and type 1 gives 13. The
                                            // switch above turns 13 into state 10 and 14 into
                                            // state 9.
                                            if (checkpoints[checkpoint][cpType] == 2) {
                                                if (randomIndex(0, 10) % 2 == 1) {
                                                    enemySpriteC.setAnimation(13);
                                                    break;
                                                }
                                                enemySpriteC.setAnimation(14);
                                                break;
                                            }
                                            if (checkpoints[checkpoint][cpType] == 0) {
                                                enemySpriteC.setAnimation(14);
                                                break;
                                            }
                                            if (checkpoints[checkpoint][cpType] == 1) {
                                                enemySpriteC.setAnimation(13);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // Time running out in mode 3 gives the win state 21 after more than 7 hits,
                    // otherwise state 22.
                    if (timeUp) {
                        if (matchesDone > 7) {
                            gameState = 21;
                            enterState();
                            return;
                        }
                        gameState = 22;
                        enterState();
                        return;
                    }
                    // Same camera-first movement as mode 2, with a 13 px margin above the HUD.
                    // Mode 3 has no lock step, so the player can always move when no shot is
                    // running.
                    if (up && !attacking) {
                        if (cameraY > 0) {
                            cameraY -= moveStep;
                            if (playerY + playerSpriteB.getHeight(0) / 2 > getHeight() / 2) {
                                playerY -= moveStep;
                            }
                        } else if (playerY > 10) {
                            playerY -= moveStep;
                        }
                    }
                    if (down && !attacking) {
                        if (cameraY < mapPixelHeight - getHeight()) {
                            cameraY += moveStep;
                            if (playerY + playerSpriteB.getHeight(0) / 2 < getHeight() / 2) {
                                playerY += moveStep;
                            }
                        } else if (playerY + playerSpriteB.getHeight(0) < getHeight() - hudBarB.getHeight() - 13) {
                            playerY += moveStep;
                        }
                    }
                    if (left && !attacking) {
                        if (cameraX > 0) {
                            cameraX -= moveStep;
                            if (playerX + playerSpriteB.getWidth(0) / 2 > getWidth() / 2) {
                                playerX -= moveStep;
                            }
                        } else if (playerX > 0) {
                            playerX -= moveStep;
                        }
                    }
                    if (right && !attacking) {
                        if (cameraX < mapPixelWidth - getWidth()) {
                            cameraX += moveStep;
                            if (playerX + playerSpriteB.getWidth(0) / 2 < getWidth() / 2) {
                                playerX += moveStep;
                            }
                        } else if (playerX + playerSpriteB.getWidth(0) < getWidth() - 5) {
                            playerX += moveStep;
                        }
                    }
                    clampCamera();
                    if (attacking) {
                        handSprite.update(deltaTime);
                    }
                    // Unlike mode 2, a shot here needs no lock. It hits when the player overlaps
                    // the couple, the couple is not in state 41, and the player is not touching a
                    // window.
                    if (fire && missCount <= 2 && attemptCount <= maxAttempts - 1 && !attacking) {
                        attacking = true;
                        handSprite.setAnimation(0);
                        attemptCount++;
                        if (!playerOnWindow && coupleSprite.state != 41 && playerSpriteB.collidesWith(coupleSprite)) {
                            attacking = true;
                            playerX = -playerSpriteB.getWidth(0) / 2 + coupleSprite.x + coupleSprite.getWidth(0) / 2;
                            playerY = -playerSpriteB.getHeight(0) / 2 + coupleSprite.y - coupleSprite.getHeight(0) / 2;
                            matchesDone++;
                            resultMarks[resultCount++] = 1;
                        } else {
                            missCount++;
                            resultMarks[resultCount++] = 2;
                        }
                    }
                    // When the hand finishes, the couple is respawned, and then three misses lose
                    // (state 22) and ten attempts end the level (state 21).
                    if (attacking && handSprite.getTimer() == 0) {
                        attacking = false;
                        spawnTimer = spawnInterval - 1;
                        // After every shot, the couple respawns from a random checkpoint, with the
                        // same entry rules as the window respawn above.
                        int spawnIndex = randomInRange(0, checkpoints.length - 1);
                        if (checkpoints[spawnIndex][cpType] == 0) {
                            if (checkpoints[spawnIndex][cpDone] == 0) {
                                coupleSprite.setAnimation(7);
                                hazardTimerA = 10;
                                enemyTimer = randomIndex(2, 3) * 25;
                                coupleX = checkpoints[spawnIndex][cpX];
                                coupleY = checkpoints[spawnIndex][cpY];
                            } else {
                                coinTimer = randomIndex(3, 4) * 15;
                                hazardTimerB = 30;
                                coupleSprite.setAnimation(18);
                                coupleX = checkpoints[spawnIndex][cpX];
                                coupleY = checkpoints[spawnIndex][cpY];
                            }
                        }
                        if (checkpoints[spawnIndex][cpType] == 1) {
                            if (checkpoints[spawnIndex][cpDone] == 0) {
                                coupleSprite.setAnimation(8);
                                hazardTimerA = 10;
                                enemyTimer = randomIndex(2, 3) * 25;
                                coupleX = checkpoints[spawnIndex][cpX];
                                coupleY = checkpoints[spawnIndex][cpY];
                            } else {
                                coinTimer = randomIndex(3, 4) * 15;
                                hazardTimerB = 30;
                                coupleSprite.setAnimation(19);
                                coupleX = checkpoints[spawnIndex][cpX];
                                coupleY = checkpoints[spawnIndex][cpY];
                            }
                        }
                        if (checkpoints[spawnIndex][cpDone] == 0 && checkpoints[spawnIndex][cpType] == 2) {
                            if (randomIndex(0, 1) == 0) {
                                coupleSprite.setAnimation(8);
                            } else {
                                coupleSprite.setAnimation(7);
                            }
                            hazardTimerA = 10;
                            enemyTimer = randomIndex(2, 3) * 25;
                            coupleX = checkpoints[spawnIndex][cpX];
                            coupleY = checkpoints[spawnIndex][cpY];
                        }
                        if (missCount > 2 && handSprite.getTimer() == 0) {
                            gameState = 22;
                            enterState();
                            return;
                        }
                        if (attemptCount > maxAttempts - 1 && handSprite.getTimer() == 0) {
                            gameState = 21;
                            enterState();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads what the current mode needs for play. It is called from enterState(14) and the mode 0
     * and mode 1 retries. handSprite, the shot animation, is shared by all four modes and restarts
     * on animation 0.
     */
    private void loadModeSprites() {
        Frame[] handFrames = ResourceLoader.loadFrames(29697);
        FrameSet handSet;
        (handSet = ResourceLoader.loadFrameSet(29696)).frames = handFrames;
        if (handSprite == null) {
            handSprite = new Sprite();
            handSprite.frameSet = handSet;
        }
        handSprite.setAnimation(0);
        switch (gameMode) {
            case 0:
                loadLevelSprites();
                break;
            case 1:
                loadBlockSprites();
                break;
            case 2:
                {
                    offscreenUp = ResourceLoader.loadImage(29702);
                    offscreenDown = ResourceLoader.loadImage(29698);
                    offscreenLeft = ResourceLoader.loadImage(29699);
                    offscreenRight = ResourceLoader.loadImage(29700);
                    viewRect = new Rect();
                    resultMarks = new int[maxAttempts];
                    resultCount = 0;
                    // resetLevelState zeroes the object counters before loadBlock, so the level
                    // objects delivered for this map fill the arrays from index 0.
                    resetLevelState();
                    pauseBox = ResourceLoader.loadImage(10269);
                    loadBlock(9243);
                    spawnFrames = ResourceLoader.loadFrames(9218);
                    Frame[] pointerFrames = ResourceLoader.loadFrames(10248);
                    FrameSet pointerSet;
                    (pointerSet = ResourceLoader.loadFrameSet(10243)).frames = pointerFrames;
                    if (pointerSprite == null) {
                        pointerSprite = new Sprite();
                        pointerSprite.frameSet = pointerSet;
                        pointerSprite.setAnimation(0);
                        pointerSprite.setX(pointerX);
                        pointerSprite.setY(pointerY);
                    }
                    itemFrames = ResourceLoader.loadFrames(9219);
                    FrameSet targetSet;
                    (targetSet = ResourceLoader.loadFrameSet(9216)).frames = itemFrames;
                    if (targetSprite == null) {
                        targetSprite = new Sprite();
                        targetSprite.frameSet = targetSet;
                        targetSprite.setAnimation(0);
                    }
                    pickupFrames = ResourceLoader.loadFrames(9220);
                    hazardFrames = ResourceLoader.loadFrames(9222);
                    coinFrames = ResourceLoader.loadFrames(9226);
                    hudBarA = ResourceLoader.loadImage(9241);
                    markImageA = ResourceLoader.loadImage(9240);
                    markImageB = ResourceLoader.loadImage(9242);
                    mapTimerFrame = ResourceLoader.loadImage(9228);
                    Frame[] playerFrames = ResourceLoader.loadFrames(9224);
                    FrameSet playerSet = ResourceLoader.loadFrameSet(9217);
                    // The cache is cleared after the player frames and frame set are loaded, and
                    // the frames are attached afterwards from the local references.
                    ResourceLoader.clearCache();
                    playerSet.frames = playerFrames;
                    if (playerSpriteA == null) {
                        playerSpriteA = new Sprite();
                        playerSpriteA.frameSet = playerSet;
                        playerSpriteA.setAnimation(0);
                    }
                    break;
                }
            case 3:
                {
                    offscreenUp = ResourceLoader.loadImage(29702);
                    offscreenDown = ResourceLoader.loadImage(29698);
                    offscreenLeft = ResourceLoader.loadImage(29699);
                    offscreenRight = ResourceLoader.loadImage(29700);
                    viewRect = new Rect();
                    // Mode 3 resets the level state the same way before its own loadBlock.
                    // resultMarks is allocated fresh, so the marks of a previous play are gone.
                    resetLevelState();
                    resultMarks = new int[maxAttempts];
                    loadBlock(30736);
                    hudBarB = ResourceLoader.loadImage(9241);
                    mapTimerFrame = ResourceLoader.loadImage(9228);
                    pauseBox = ResourceLoader.loadImage(10269);
                    enemyFrames = ResourceLoader.loadFrames(30722);
                    powerFrames = ResourceLoader.loadFrames(30724);
                    windowFrames = ResourceLoader.loadFrames(30726);
                    markImageC = ResourceLoader.loadImage(9240);
                    markImageD = ResourceLoader.loadImage(9242);
                    Frame[] pointerFrames = ResourceLoader.loadFrames(10248);
                    FrameSet pointerSet;
                    (pointerSet = ResourceLoader.loadFrameSet(10243)).frames = pointerFrames;
                    if (pointerSprite == null) {
                        pointerSprite = new Sprite();
                        pointerSprite.frameSet = pointerSet;
                    }
                    pointerSprite.setAnimation(0);
                    pointerSprite.setX(pointerX);
                    pointerSprite.setY(pointerY);
                    Frame[] playerFrames = ResourceLoader.loadFrames(9224);
                    FrameSet playerSet = ResourceLoader.loadFrameSet(9217);
                    ResourceLoader.clearCache();
                    playerSet.frames = playerFrames;
                    if (playerSpriteB == null) {
                        playerSpriteB = new Sprite();
                        playerSpriteB.frameSet = playerSet;
                    }
                    playerSpriteB.setAnimation(0);
                    // The three enemies and the couple all share one frame set and differ only by
                    // animation. Their start positions come from the static fields that
                    // addLevelObject types 12 to 15 set.
                    Frame[] enemyFrameList = ResourceLoader.loadFrames(14337);
                    FrameSet enemySet = ResourceLoader.loadFrameSet(14336);
                    ResourceLoader.clearCache();
                    enemySet.frames = enemyFrameList;
                    if (enemySpriteA == null) {
                        enemySpriteA = new Sprite();
                        enemySpriteA.frameSet = enemySet;
                    }
                    enemySpriteA.setAnimation(0);
                    enemySpriteA.setX(enemyAX);
                    enemySpriteA.setY(enemyAY);
                    if (enemySpriteB == null) {
                        enemySpriteB = new Sprite();
                        enemySpriteB.frameSet = enemySet;
                    }
                    enemySpriteB.setAnimation(1);
                    enemySpriteB.setX(enemyBX);
                    enemySpriteB.setY(enemyBY);
                    if (enemySpriteC == null) {
                        enemySpriteC = new Sprite();
                        enemySpriteC.frameSet = enemySet;
                    }
                    enemySpriteC.setAnimation(10);
                    enemySpriteC.setX(enemyCX);
                    enemySpriteC.setY(enemyCY);
                    if (coupleSprite == null) {
                        coupleSprite = new Sprite();
                        coupleSprite.frameSet = enemySet;
                    }
                    coupleSprite.setAnimation(4);
                    coupleSprite.setX(coupleX);
                    coupleSprite.setY(coupleY);
                    break;
                }
            default:
                break;
        }
        // The cache is cleared again so that only the resources held by fields stay loaded.
        loadPhase++;
        ResourceLoader.clearCache();
    }

    /**
     * The three menu sprites share one frame set: A (animation 0) is the title screen, B (1) the
     * background of most menu screens, and C (2) the third intro phase. Each is created only if
     * missing.
     */
    private void loadMenuSprites() {
        menuFrames = ResourceLoader.loadFrames(1028);
        FrameSet menuSet;
        (menuSet = ResourceLoader.loadFrameSet(1024)).frames = menuFrames;
        if (menuSpriteA == null) {
            menuSpriteA = new Sprite();
            menuSpriteA.frameSet = menuSet;
            menuSpriteA.setAnimation(0);
        }
        if (menuSpriteB == null) {
            menuSpriteB = new Sprite();
            menuSpriteB.frameSet = menuSet;
            menuSpriteB.setAnimation(1);
        }
        if (menuSpriteC == null) {
            menuSpriteC = new Sprite();
            menuSpriteC.frameSet = menuSet;
            menuSpriteC.setAnimation(2);
        }
    }

    /**
     * Called when play starts, to free the menu frames. Any state that goes back to a menu screen
     * calls loadMenuSprites first, since drawTitleBackground paints menuSpriteB.
     */
    private void unloadMenuSprites() {
        menuSpriteA = null;
        menuSpriteB = null;
        menuSpriteC = null;
        menuFrames = null;
    }

    /**
     * Loads each result icon only if it is not yet held, so a result screen entered twice does not
     * reload them.
     */
    private static void loadResultIcons() {
        if (iconLeft == null) {
            iconLeft = ResourceLoader.loadImage(1039);
        }
        if (iconRight == null) {
            iconRight = ResourceLoader.loadImage(1042);
        }
        if (iconScore == null) {
            iconScore = ResourceLoader.loadImage(1037);
        }
    }

    private static void unloadResultIcons() {
        iconLeft = null;
        iconRight = null;
        iconScore = null;
    }

    /**
     * Paints a white screen with menuSpriteB at the top-left and advances its animation.
     * menuSpriteB must be loaded, which is why the result screens reload the menu sprites before
     * going to intro or menu states.
     */
    private void drawTitleBackground(Graphics graphics) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, 240, 300);
        menuSpriteB.setX(0);
        menuSpriteB.setY(0);
        menuSpriteB.update(deltaTime);
        menuSpriteB.paint(graphics);
    }

    private void drawIntro(Graphics graphics) {
        // Frame 0 draws the two intro images without clearing the screen first. From frame 1 to 30
        // the screen is whitened before they are drawn.
        if (introFrame > 0 && introFrame <= 30) {
            graphics.setColor(-1);
            graphics.fillRect(0, 0, 240, 300);
        }
        graphics.drawImage(introImageC, 120 - introImageC.getWidth() / 20, 150 - introImageC.getHeight() / 2 - 70, 17);
        graphics.drawImage(introImageB, 120 - introImageB.getWidth() / 20, 150 - introImageB.getHeight() / 2 + 35, 17);
        introFrame++;
        // Frames 31 to 60 show the logo alone on white.
        if (introFrame > 30 && introFrame <= 60) {
            graphics.setColor(-1);
            graphics.fillRect(0, 0, 240, 300);
            graphics.drawImage(introLogo, 120 - introLogo.getWidth() / 20, 150 - introLogo.getHeight() / 2, 17);
        }
        if (introFrame > 60 && introFrame <= 90) {
            graphics.setColor(-1);
            graphics.fillRect(0, 0, 240, 300);
            graphics.setColor(0);
            // The menu sprites are loaded on the first frame of the third phase, just before
            // menuSpriteC is first painted.
            if (introFrame == 61) {
                loadMenuSprites();
            }
            menuSpriteC.paint(graphics);
            menuSpriteC.update(deltaTime);
        }
        // After frame 90 the intro images are dropped and the counter is cleared, so the intro
        // would replay from the start if state 0 were entered again.
        if (introFrame > 90) {
            introLogo = null;
            introImageB = null;
            introImageC = null;
            graphics.setColor(-1);
            graphics.fillRect(0, 0, 240, 300);
            introFrame = 0;
            gameState = 1;
            enterState();
        }
    }

    private void drawTextScreen(Graphics graphics) {
        drawTitleBackground(graphics);
        // States 1, 7 and 12 show only a large heading. States 9 to 11 show a medium heading and
        // their text block, ids 34, 40 and 41, in a 150 by 130 box at y 100.
        if (gameState == 1 || gameState == 7 || gameState == 12) {
            drawTextSimple(graphics, textTable.get(titleId), 240, 120, titleY, 17, 3);
        }
        switch (gameState) {
            case 9:
                labelId = 34;
                drawTextSimple(graphics, textTable.get(titleId), 240, 120, titleY, 17, 2);
                drawScrollingText(graphics, 34, 100, 150, 130);
                break;
            case 10:
                labelId = 40;
                drawTextSimple(graphics, textTable.get(titleId), 240, 120, titleY, 17, 2);
                drawScrollingText(graphics, 40, 100, 150, 130);
                break;
            case 11:
                labelId = 41;
                drawTextSimple(graphics, textTable.get(titleId), 240, 120, titleY, 17, 2);
                drawScrollingText(graphics, 41, 100, 150, 130);
                break;
            default:
                break;
        }
        drawMenuFooter(graphics);
    }

    private void drawPauseList(Graphics graphics) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, 240, 300);
        // Rows are 30 px apart from listTop; in state 13 they are ids 29 and 30 at y 134 and 164.
        // Row id 30 gets the on or off word (id 32 or 33) for soundOn appended. The selected row
        // uses the large font.
        for (int row = 0; row <= listLast - listFirst; row++) {
            if (listFirst + row == 30) {
                if (row == selectedIndex) {
                    drawTextAligned(graphics,
                            new StringBuffer(String.valueOf(textTable.get(listFirst + row))).append(" ").append(textTable.get(soundOn ? 32 : 33))
                            .toString(), 120, listTop + row * 30, 17, 3);
                } else {
                    drawTextAligned(graphics,
                            new StringBuffer(String.valueOf(textTable.get(listFirst + row))).append(" ").append(textTable.get(soundOn ? 32 : 33))
                            .toString(), 120, listTop + row * 30, 17, 2);
                }
            } else if (row == selectedIndex) {
                drawTextAligned(graphics, textTable.get(listFirst + row), 120, listTop + row * 30, 17, 3);
            } else {
                drawTextAligned(graphics, textTable.get(listFirst + row), 120, listTop + row * 30, 17, 2);
            }
        }
        drawMenuFooter(graphics);
    }

    private void drawBlankText(Graphics graphics) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, 240, 300);
        drawTextSimple(graphics, textTable.get(titleId), 240, 120, titleY, 17, 3);
        drawMenuFooter(graphics);
    }

    /**
     * State 3 draws seven menu frames, 6 to 12, replacing the highlighted one with frame menuIndex
     * from 13 to 19. Frame i and its highlighted version i + 7 share a position.
     */
    private void drawMenuList(Graphics graphics) {
        drawTitleBackground(graphics);
        if (gameState == 3) {
            int itemY = (getHeight() - listHeight) / 2;
            int frameIndex = 6;
            int highlightIndex = 13;
            while (frameIndex <= 12) {
                if (highlightIndex == menuIndex) {
                    int itemX = (getWidth() - menuFrames[highlightIndex].width) / 2;
                    // Each item moves down by a thirteenth of the screen height before it is
                    // drawn. Example: a height of 300 starts at 54 and steps by 23, putting the
                    // items from 77 to 215.
                    itemY += getHeight() / 13;
                    menuFrames[menuIndex].draw(graphics, itemX, itemY, 0);
                } else {
                    int itemX = (getWidth() - menuFrames[frameIndex].width) / 2;
                    itemY += getHeight() / 13;
                    menuFrames[frameIndex].draw(graphics, itemX, itemY, 0);
                }
                frameIndex++;
                highlightIndex++;
            }
        } else if (gameState == 8) {
            // State 8 draws its two option rows with the same layout as drawPauseList.
            for (int row = 0; row <= listLast - listFirst; row++) {
                if (listFirst + row == 30) {
                    if (row == selectedIndex) {
                        drawTextAligned(graphics,
                                new StringBuffer(String.valueOf(textTable.get(listFirst + row))).append(" ").append(textTable.get(soundOn ? 32 : 33))
                                .toString(), 120, listTop + row * 30, 17, 3);
                    } else {
                        drawTextAligned(graphics,
                                new StringBuffer(String.valueOf(textTable.get(listFirst + row))).append(" ").append(textTable.get(soundOn ? 32 : 33))
                                .toString(), 120, listTop + row * 30, 17, 2);
                    }
                } else if (row == selectedIndex) {
                    drawTextAligned(graphics, textTable.get(listFirst + row), 120, listTop + row * 30, 17, 3);
                } else {
                    drawTextAligned(graphics, textTable.get(listFirst + row), 120, listTop + row * 30, 17, 2);
                }
            }
        }
        drawMenuFooter(graphics);
    }

    private void drawLevelSelect(Graphics graphics) {
        drawTitleBackground(graphics);
        drawTextSimple(graphics, "LEVELS", 160, 90, 50, 20, 3);
        if (levelCount > 0) {
            // Lock boxes cover the rows from unlockedLevels onward at y 135, 165 and 195. The
            // first level's row, at listTop 109, is never covered. The boxes drawn after the text
            // hide the names of locked levels.
            for (int level = 0; level < levelCount; level++) {
                if (unlockedLevels < 2) {
                    graphics.drawImage(levelBox, levelBoxX, levelBoxY, 20);
                }
                if (unlockedLevels < 3) {
                    graphics.drawImage(levelBox, levelBoxX, levelBoxY + 30, 20);
                }
                if (unlockedLevels < 4) {
                    graphics.drawImage(levelBox, levelBoxX, levelBoxY + 60, 20);
                }
                if (level == selectedIndex) {
                    drawTextAligned(graphics, textTable.get(levelIds[level]), 70, listTop + level * 30, 20, 3);
                } else {
                    drawTextAligned(graphics, textTable.get(levelIds[level]), 70, listTop + level * 30, 20, 2);
                }
                if (unlockedLevels < 2) {
                    graphics.drawImage(levelBox, levelBoxX, levelBoxY, 20);
                }
                if (unlockedLevels < 3) {
                    graphics.drawImage(levelBox, levelBoxX, levelBoxY + 30, 20);
                }
                if (unlockedLevels < 4) {
                    graphics.drawImage(levelBox, levelBoxX, levelBoxY + 60, 20);
                }
            }
        } else {
            drawTextAligned(graphics, "NO GAMES INCLUDED", 120, 150, 17, 1);
        }
        drawMenuFooter(graphics);
    }

    private void drawTitleScreen(Graphics graphics) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, 240, 300);
        menuSpriteA.update(deltaTime);
        menuSpriteA.paint(graphics);
        drawMenuFooter(graphics);
    }

    private void drawHighScores(Graphics graphics) {
        drawTitleBackground(graphics);
        // Each of the four levels shows its name at y 90 + 40 * i with its best score 15 px below.
        // The heading is drawn only when titleId is set.
        for (int level = 0; level < bestScores.length; level++) {
            if (bestScores[level] == 0) {
                drawTextAligned(graphics, new StringBuffer().append(bestScores[level]).toString(), 120, 105 + level * 40, 17, 3);
            } else {
                drawTextAligned(graphics, new StringBuffer().append(bestScores[level]).toString(), 120, 105 + level * 40, 17, 3);
            }
            drawTextAligned(graphics, new StringBuffer().append(textTable.get(levelIds[level])).toString(), 120, 90 + level * 40, 17, 3);
        }
        if (titleId != -1) {
            drawTextAligned(graphics, textTable.get(titleId), 120, titleY, 17, 2);
        }
        drawMenuFooter(graphics);
    }

    /**
     * Paints the play screen for the current mode and finishes with a small green marker in the
     * bottom-right corner.
     */
    private void drawGameScene(Graphics graphics) {
        switch (gameMode) {
            case 0:
                drawPlayField(graphics);
                break;
            case 1:
                drawPlayFieldAlt(graphics);
                break;
            case 2:
                // During a mode 2 shot, the area above the HUD is blacked out and the clip is
                // narrowed to the photo window around the player, so the map shows only inside it.
                // The target timer is held at 0 until the shot ends.
                if (!waitingStart && attacking) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 300 - hudBarA.getHeight() + 2);
                    graphics.setClip(playerX - 10, playerY - 8, playerWidth - 1, playerHeight - 1);
                    spawnTimer = 0;
                    graphics.setColor(-1);
                }
                if (tileMap != null) {
                    tileMap.paint(graphics);
                }
                // Object rows are stored in map pixels, and subtracting the camera gives screen
                // positions. Decorations and markers use only frame 0 of their frame lists.
                for (int i = 0; i < spawnPoints.length; i++) {
                    spawnFrames[0].draw(graphics, spawnPoints[i][spawnX] - cameraX, spawnPoints[i][spawnY] - cameraY, 0);
                }
                // The target is drawn on the current spawn row, so at least one spawn point must
                // have been loaded.
                targetSprite.x = (short) (spawnPoints[targetIndex][spawnX] - cameraX);
                targetSprite.y = (short) (spawnPoints[targetIndex][spawnY] - cameraY);
                if (!attacking) {
                    targetSprite.update(deltaTime);
                }
                targetSprite.paint(graphics);
                for (int i = 0; i < bonusPoints.length; i++) {
                    pickupFrames[0].draw(graphics, bonusPoints[i][bonusX] - cameraX, bonusPoints[i][bonusY] - cameraY, 0);
                }
                for (int i = 0; i < coinPoints.length; i++) {
                    coinFrames[0].draw(graphics, coinPoints[i][coinX] - cameraX, coinPoints[i][coinY] - cameraY, 0);
                }
                for (int i = 0; i < hazardPoints.length; i++) {
                    hazardFrames[0].draw(graphics, hazardPoints[i][hazardX] - cameraX, hazardPoints[i][hazardY] - cameraY, 0);
                }
                // Before the lock the sprite follows playerX and playerY. Once locked it keeps the
                // snapped position set in updatePlayerInput.
                if (!waitingStart && !attacking) {
                    if (!cursorLocked) {
                        playerSpriteA.setX(playerX);
                        playerSpriteA.setY(playerY);
                        playerSpriteA.update(deltaTime);
                    }
                    playerSpriteA.paint(graphics);
                }
                drawMapTimeBar(graphics);
                drawMapTimer(graphics);
                // The HUD strip gets its own clip, and the full-screen clip is restored after the
                // marks and the hit count.
                graphics.setClip(0, 300 - hudBarA.getHeight(), hudBarA.getWidth(), hudBarA.getHeight());
                graphics.drawImage(hudBarA, 0, 300 - hudBarA.getHeight(), 20);
                for (int i = 0; i < maxAttempts; i++) {
                    if (resultMarks[i] == 1) {
                        graphics.drawImage(markImageA, markX[i], markY[i], 20);
                    } else if (resultMarks[i] == 2) {
                        graphics.drawImage(markImageB, markX[i], markY[i], 20);
                    }
                }
                drawTextSimple(graphics, new StringBuffer(String.valueOf(matchesDone)).append("/10").toString(), 120, matchLabelX, matchLabelY, 20, 2);
                if (timeRemaining <= 0) {
                    timeUp = true;
                }
                graphics.setClip(0, 0, 240, 300);
                if (!attacking) {
                    int centerX = playerX + playerSpriteA.getWidth(0) / 2;
                    int centerY = playerY + playerSpriteA.getHeight(0) / 2;
                    // viewRect is 240 by 250 around the player's centre, offset 120 left and 150
                    // up.
                    viewRect.set(centerX - 120, centerY - 150, 240, 250);
                    // Point arrows at the target when it is off screen.
                    if (!targetSprite.overlaps(viewRect)) {
                        // The extra offset switches between 0 and half the arrow width as
                        // timeRemaining changes, so the arrows pulse once per second. Example: a
                        // 20 px arrow moves by 0 or 10 px.
                        int blink = timeRemaining % 2 * offscreenLeft.getWidth() / 2;
                        if (targetSprite.x + targetSprite.getWidth(0) / 2 < centerX) {
                            graphics.drawImage(offscreenLeft, centerX - playerSpriteA.getWidth(0) / 2 - 10 - blink, centerY, 20);
                        }
                        if (targetSprite.x + targetSprite.getWidth(0) / 2 > centerX) {
                            graphics.drawImage(offscreenRight, centerX + playerSpriteA.getWidth(0) / 2 + 10 + blink, centerY, 20);
                        }
                        if (targetSprite.y - targetSprite.getHeight(0) / 2 < centerY) {
                            graphics.drawImage(offscreenUp, centerX, centerY - playerSpriteA.getHeight(0) / 2 - 10 - blink, 20);
                        }
                        if (targetSprite.y - targetSprite.getHeight(0) / 2 > centerY) {
                            graphics.drawImage(offscreenDown, centerX, centerY + playerSpriteA.getHeight(0) / 2 + 10 + blink, 20);
                        }
                    }
                }
                if (attacking) {
                    if (handSprite.animation == 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 300 - hudBarA.getHeight() + 2);
                    }
                    // The hand is drawn at the photo window's corner, and the white rectangle
                    // frames the clip area one pixel outside it.
                    handSprite.x = (short) (playerX - 10);
                    handSprite.y = (short) (playerY - 8);
                    handSprite.paint(graphics);
                    graphics.setColor(-1);
                    graphics.drawRect(playerX - 11, playerY - 9, playerWidth, playerHeight - 1);
                }
                break;
            case 3:
                {
                    // A mode 3 shot uses the same black mask and clip as mode 2, and the player
                    // returns to animation 0.
                    if (attacking) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 300 - hudBarB.getHeight() + 2);
                        graphics.setClip(playerX - 10, playerY - 8, playerWidth - 1, playerHeight - 1);
                        playerSpriteB.setAnimation(0);
                    }
                    if (tileMap != null) {
                        tileMap.paint(graphics);
                    }
                    for (int i = 0; i < enemyPoints.length; i++) {
                        enemyFrames[0].draw(graphics, enemyPoints[i][enemyX] - cameraX, enemyPoints[i][enemyY] - cameraY, 0);
                    }
                    // Enemy and couple positions are kept in map pixels in the static fields and
                    // turned into screen positions for each paint.
                    enemySpriteA.x = (short) (enemyAX - cameraX);
                    enemySpriteA.y = (short) (enemyAY - cameraY);
                    enemySpriteA.paint(graphics);
                    enemySpriteB.x = (short) (enemyBX - cameraX);
                    enemySpriteB.y = (short) (enemyBY - cameraY);
                    enemySpriteB.paint(graphics);
                    enemySpriteC.x = (short) (enemyCX - cameraX);
                    enemySpriteC.y = (short) (enemyCY - cameraY);
                    enemySpriteC.paint(graphics);
                    coupleSprite.x = (short) (coupleX - cameraX);
                    coupleSprite.y = (short) (coupleY - cameraY);
                    coupleSprite.paint(graphics);
                    for (int i = 0; i < powerPoints.length; i++) {
                        powerFrames[0].draw(graphics, powerPoints[i][powerX] - cameraX, powerPoints[i][powerY] - cameraY, 0);
                    }
                    Rect windowRect = new Rect();
                    playerOnWindow = false;
                    // This is a one-tile box at the player's centre; touching any window with it
                    // sets playerOnWindow, which blocks shots in mode 3.
                    Rect playerRect = new Rect(playerSpriteB.x + playerSpriteB.getWidth(0) / 2 - tileWidth / 2,
                            playerSpriteB.y + playerSpriteB.getHeight(0) / 2 - tileHeight / 2, tileWidth, tileHeight, 3);
                    // Every window is drawn. The hit test stops once one window touches the player
                    // box, since the flag is already set.
                    for (int i = 0; i < windowPoints.length; i++) {
                        windowFrames[0].draw(graphics, windowPoints[i][windowX] - cameraX, windowPoints[i][windowY] - cameraY, 0);
                        if (!playerOnWindow) {
                            windowFrames[0].getBounds(windowRect, windowPoints[i][windowX] - cameraX, windowPoints[i][windowY] - cameraY, 0);
                            if (playerRect.intersects(windowRect)) {
                                playerOnWindow = true;
                            }
                        }
                    }
                    if (!waitingStart && !attacking) {
                        playerSpriteB.paint(graphics);
                    }
                    drawMapTimeBarAlt(graphics);
                    drawMapTimer(graphics);
                    graphics.setClip(0, 300 - hudBarB.getHeight(), hudBarB.getWidth(), hudBarB.getHeight());
                    graphics.drawImage(hudBarB, 0, 300 - hudBarB.getHeight(), 20);
                    if (timeRemaining <= 0) {
                        timeUp = true;
                    }
                    for (int i = 0; i < maxAttempts; i++) {
                        if (resultMarks[i] == 1) {
                            graphics.drawImage(markImageC, markX[i], markY[i], 20);
                        } else if (resultMarks[i] == 2) {
                            graphics.drawImage(markImageD, markX[i], markY[i], 20);
                        }
                    }
                    drawTextSimple(graphics, new StringBuffer(String.valueOf(matchesDone)).append("/10").toString(), 120, matchLabelX, matchLabelY, 20, 2);
                    graphics.setClip(0, 0, 240, 300);
                    if (!attacking) {
                        int centerX = playerX + playerSpriteB.getWidth(0) / 2;
                        int centerY = playerY + playerSpriteB.getHeight(0) / 2;
                        viewRect.set(centerX - 120, centerY - 150, 240, 250);
                        if (!coupleSprite.overlaps(viewRect)) {
                            int blink = timeRemaining % 2 * offscreenLeft.getWidth() / 2;
                            if (coupleSprite.x + coupleSprite.getWidth(0) / 2 < centerX) {
                                graphics.drawImage(offscreenLeft, centerX - playerSpriteB.getWidth(0) / 2 - 10 - blink, centerY, 20);
                            }
                            if (coupleSprite.x + coupleSprite.getWidth(0) / 2 > centerX) {
                                graphics.drawImage(offscreenRight, centerX + playerSpriteB.getWidth(0) / 2 + 10 + blink, centerY, 20);
                            }
                            if (coupleSprite.y - coupleSprite.getHeight(0) / 2 < centerY) {
                                graphics.drawImage(offscreenUp, centerX, centerY - playerSpriteB.getHeight(0) / 2 - 10 - blink, 20);
                            }
                            if (coupleSprite.y - coupleSprite.getHeight(0) / 2 > centerY) {
                                graphics.drawImage(offscreenDown, centerX, centerY + playerSpriteB.getHeight(0) / 2 + 10 + blink, 20);
                            }
                        }
                    }
                    if (attacking) {
                        if (handSprite.animation == 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 300 - hudBarB.getHeight() + 2);
                        }
                        handSprite.x = (short) (playerX - 10);
                        handSprite.y = (short) (playerY - 8);
                        handSprite.paint(graphics);
                        graphics.setColor(-1);
                        graphics.drawRect(playerX - 11, playerY - 9, playerWidth, playerHeight - 1);
                    }
                    break;
                }
            default:
                break;
        }
        // 65280 is pure green. Rows 0 to 4 span 11, 9, 7, 5 and 3 px centred on x 235 from y 293
        // down, which gives a downward-pointing triangle.
        graphics.setColor(65280);
        for (int row = 0; row < 5; row++) {
            graphics.drawLine(235 - (5 - row), 293 + row, 235 + (5 - row), 293 + row);
        }
    }

    /**
     * The left caption is anchored TOP|LEFT at x 2, and the right one TOP|RIGHT at x 237. On the
     * title screen the left caption uses the small font 6 px lower.
     */
    private void drawMenuFooter(Graphics graphics) {
        graphics.setColor(0);
        if (leftSoftLabel != -1) {
            if (gameState == 2) {
                drawTextAligned(graphics, textTable.get(leftSoftLabel), 2, 288, 20, 1);
            } else {
                drawTextAligned(graphics, textTable.get(leftSoftLabel), 2, 282, 20, 2);
            }
        }
        if (rightSoftLabel != -1) {
            drawTextAligned(graphics, textTable.get(rightSoftLabel), 237, 282, 24, 2);
        }
    }

    /**
     * A screen wider than 240 gets a notice instead of the game. A running game drops back to
     * state 13, and unsupportedScreen makes the next normal paint play the music of the current
     * state again.
     */
    public final void paintFrame(Graphics graphics) {
        if (getWidth() > 240) {
            unsupportedScreen = true;
            stopSound();
            // A running game is moved to the pause list with its selection reset, so play does not
            // continue unseen behind the notice.
            if (gameState == 14 && !waitingStart) {
                selectedIndex = 0;
                scrollOffset = 0;
                scrollBarY = 0;
                gameState = 13;
                enterState();
            }
            // 0x00FFFFFF is white. The translate moves the notice text 80 px right, and
            // requestRepaint keeps the notice drawn until the screen is narrow enough again.
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, 320, 320);
            graphics.setClip(0, 0, 500, 500);
            graphics.translate(80, 0);
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, 500, 500);
            drawTextAligned(graphics, "The Game Does Not Support", 0, 105, 20, 2);
            drawTextAligned(graphics, "This Mode.", 50, 120, 20, 2);
            requestRepaint();
            return;
        }
        if (unsupportedScreen) {
            // Picks the same track as lifecycle event 5 for the state that was interrupted by the
            // notice.
            switch (gameState) {
                case 2:
                    playSound(0);
                    break;
                case 14:
                    switch (gameMode) {
                        case 0:
                            playSound(2);
                            break;
                        case 1:
                            playSound(3);
                            break;
                        case 2:
                            playSound(4);
                            break;
                        case 3:
                            playSound(5);
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                case 17:
                case 19:
                    playSound(6);
                    break;
                default:
                    break;
            }
            unsupportedScreen = false;
        }
        switch (gameState) {
            case 0:
                drawIntro(graphics);
                return;
            case 1:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 23:
                drawTextScreen(graphics);
                return;
            case 2:
                drawTitleScreen(graphics);
                return;
            case 3:
            case 8:
                drawMenuList(graphics);
                return;
            case 4:
                drawLevelSelect(graphics);
                return;
            case 5:
                drawStoryPage(graphics);
                return;
            case 6:
                drawHighScores(graphics);
                return;
            case 13:
                drawPauseList(graphics);
                return;
            case 14:
                drawGameScene(graphics);
                // During the start prompt the prompt is drawn over the finished scene.
                if (waitingStart) {
                    drawStartPrompt(graphics);
                    return;
                }
                break;
            case 15:
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 240, 300);
                // The score rows are drawn 70 px higher through a translate that is undone before
                // the footer. Example: 5 matches and 1 miss read "X 5 = 500", "X 1 = - 100" and a
                // net of 400.
                drawTextSimple(graphics, "Level Complete", 240, 120, 40, 17, 3);
                graphics.translate(0, -70);
                graphics.drawImage(iconLeft, iconLeftX, iconLeftY, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(iconRight, iconRightX, iconRightY, Graphics.LEFT | Graphics.TOP);
                drawTextAligned(graphics, new StringBuffer("X    ").append(matchCount).toString(),
                        bonusCountX, bonusCountY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, new StringBuffer("  =   ").append(matchCount * 100).toString(),
                        multX, multY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "    pts", bonusPtsX, bonusPtsY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, new StringBuffer("X    ").append(missTotal).toString(),
                        missCountX, missCountY, Graphics.LEFT | Graphics.TOP, 2);
                if (missTotal > 0) {
                    drawTextAligned(graphics, new StringBuffer("  = - ").append(missTotal * 100).toString(),
                            missValX, missValY, Graphics.LEFT | Graphics.TOP, 2);
                } else {
                    drawTextAligned(graphics, new StringBuffer("  =  ").append(missTotal * 100).toString(),
                            missValX, missValY, Graphics.LEFT | Graphics.TOP, 2);
                }
                drawTextAligned(graphics, new StringBuffer("  =   ").append(matchCount * 100 - missTotal * 100).toString(),
                        netValX, netValY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "    pts", missPtsX, missPtsY, Graphics.LEFT | Graphics.TOP, 2);
                graphics.drawImage(iconScore, scoreIconX, scoreIconY, Graphics.LEFT | Graphics.TOP);
                drawTextAligned(graphics, "TOTAL SCORE   ", totalLabelX, totalLabelY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "    pts", totalPtsX, totalPtsY, Graphics.LEFT | Graphics.TOP, 2);
                // The best score for this level is raised while the screen is painted, so it is
                // stored before the player confirms.
                if (bestScores[0] < matchCount * 100 - missTotal * 100) {
                    bestScores[0] = matchCount * 100 - missTotal * 100;
                }
                graphics.translate(0, 70);
                drawMenuFooter(graphics);
                return;
            case 16:
            case 18:
            case 20:
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 240, 300);
                // A loss by misses shows the miss count that ends each mode: 2 for modes 0 and 1
                // (states 16 and 18) and 3 for mode 2 (state 20). A timeout shows the time message
                // instead.
                if (!timeUp && !timedOut) {
                    drawTextSimple(graphics, "Game Over", 240, 120, 40, 17, 3);
                    graphics.translate(0, -70);
                    graphics.drawImage(iconRight, iconRightX, iconRightY, 20);
                    switch (gameState) {
                        case 16:
                            drawTextAligned(graphics, " X   2", multX, multY, 20, 3);
                            break;
                        case 18:
                            drawTextAligned(graphics, " X   2", multX, multY, 20, 3);
                            break;
                        case 20:
                            drawTextAligned(graphics, " X   3", multX, multY, 20, 3);
                            break;
                        default:
                            break;
                    }
                    drawTextAligned(graphics, "Sorry, you lose. ", 120, 225, 17, 2);
                    drawTextAligned(graphics, " Retry?", 120, 245, 17, 2);
                } else {
                    drawTextSimple(graphics, "Time Over", 240, 120, 40, 17, 3);
                    graphics.translate(0, -70);
                    drawTextAligned(graphics, " You couldn't click enough  ", 40, 195, 20, 2);
                    drawTextAligned(graphics, " pictures in time. ", 120, 210, 17, 2);
                    drawTextAligned(graphics, " Sorry, you lose.", 120, 225, 17, 2);
                    drawTextAligned(graphics, " Retry?", 120, 240, 17, 2);
                    graphics.translate(0, 70);
                    drawMenuFooter(graphics);
                }
                graphics.translate(0, 70);
                drawMenuFooter(graphics);
                return;
            case 17:
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 240, 300);
                drawTextSimple(graphics, "Level Complete", 240, 120, 40, 17, 3);
                graphics.translate(0, -70);
                graphics.drawImage(iconLeft, iconLeftX, iconLeftY, 20);
                graphics.drawImage(iconRight, iconRightX, iconRightY, 20);
                drawTextAligned(graphics, new StringBuffer("X    ").append(matchCount).toString(),
                        bonusCountX, bonusCountY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, new StringBuffer("  =   ").append(matchCount * 100).toString(),
                        multX, multY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "    pts", bonusPtsX, bonusPtsY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, new StringBuffer("X    ").append(missTotal).toString(),
                        missCountX, missCountY, Graphics.LEFT | Graphics.TOP, 2);
                if (missTotal > 0) {
                    drawTextAligned(graphics, new StringBuffer("  = - ").append(missTotal * 100).toString(),
                            missValX, missValY, Graphics.LEFT | Graphics.TOP, 2);
                } else {
                    drawTextAligned(graphics, new StringBuffer("  =  ").append(missTotal * 100).toString(),
                            missValX, missValY, Graphics.LEFT | Graphics.TOP, 2);
                }
                drawTextAligned(graphics, new StringBuffer("  =   ").append(matchCount * 100 - missTotal * 100).toString(),
                        netValX, netValY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "     pts", missPtsX, missPtsY, Graphics.LEFT | Graphics.TOP, 2);
                graphics.drawImage(iconScore, scoreIconX, scoreIconY, Graphics.LEFT | Graphics.TOP);
                drawTextAligned(graphics, "TOTAL SCORE   ", totalLabelX, totalLabelY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "    pts", totalPtsX, totalPtsY, Graphics.LEFT | Graphics.TOP, 2);
                // Mode 1 scores are kept in slot 1 of bestScores.
                if (bestScores[1] < matchCount * 100 - missTotal * 100) {
                    bestScores[1] = matchCount * 100 - missTotal * 100;
                }
                graphics.translate(0, 70);
                drawMenuFooter(graphics);
                return;
            case 19:
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 240, 300);
                drawTextSimple(graphics, "Level Complete", 240, 120, 40, 17, 3);
                graphics.translate(0, -70);
                graphics.drawImage(iconLeft, iconLeftX, iconLeftY, 20);
                graphics.drawImage(iconRight, iconRightX, iconRightY, 20);
                // The map modes score hits (matchesDone) and misses (missCount) rather than filed
                // blocks, and mode 2 keeps its best in slot 2.
                drawTextAligned(graphics, new StringBuffer("X    ").append(matchesDone).toString(),
                        bonusCountX, bonusCountY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, new StringBuffer("  =   ").append(matchesDone * 100).toString(),
                        multX, multY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "    pts", bonusPtsX, bonusPtsY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, new StringBuffer("X    ").append(missCount).toString(),
                        missCountX, missCountY, Graphics.LEFT | Graphics.TOP, 2);
                if (missCount > 0) {
                    drawTextAligned(graphics, new StringBuffer("  = - ").append(missCount * 100).toString(),
                            missValX, missValY, Graphics.LEFT | Graphics.TOP, 2);
                } else {
                    drawTextAligned(graphics, new StringBuffer("  =  ").append(missCount * 100).toString(),
                            missValX, missValY, Graphics.LEFT | Graphics.TOP, 2);
                }
                drawTextAligned(graphics, new StringBuffer("  =   ").append(matchesDone * 100 - missCount * 100).toString(),
                        netValX, netValY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "    pts", missPtsX, missPtsY, Graphics.LEFT | Graphics.TOP, 2);
                graphics.drawImage(iconScore, scoreIconX, scoreIconY, Graphics.LEFT | Graphics.TOP);
                drawTextAligned(graphics, "TOTAL SCORE   ", totalLabelX, totalLabelY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "    pts", totalPtsX, totalPtsY, Graphics.LEFT | Graphics.TOP, 2);
                if (bestScores[2] < matchesDone * 100 - missCount * 100) {
                    bestScores[2] = matchesDone * 100 - missCount * 100;
                }
                graphics.translate(0, 70);
                drawMenuFooter(graphics);
                return;
            case 21:
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 240, 300);
                drawTextSimple(graphics, "Level Complete", 240, 120, 40, 17, 3);
                graphics.translate(0, -70);
                graphics.drawImage(iconLeft, iconLeftX, iconLeftY, 20);
                graphics.drawImage(iconRight, iconRightX, iconRightY, 20);
                drawTextAligned(graphics, new StringBuffer("X    ").append(matchesDone).toString(),
                        bonusCountX, bonusCountY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, new StringBuffer("  =   ").append(matchesDone * 100).toString(),
                        multX, multY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "    pts", bonusPtsX, bonusPtsY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, new StringBuffer("X    ").append(missCount).toString(),
                        missCountX, missCountY, Graphics.LEFT | Graphics.TOP, 2);
                if (missCount > 0) {
                    drawTextAligned(graphics, new StringBuffer("  = - ").append(missCount * 100).toString(),
                            missValX, missValY, Graphics.LEFT | Graphics.TOP, 2);
                } else {
                    drawTextAligned(graphics, new StringBuffer("  =  ").append(missCount * 100).toString(),
                            missValX, missValY, Graphics.LEFT | Graphics.TOP, 2);
                }
                drawTextAligned(graphics, new StringBuffer("  =   ").append(matchesDone * 100 - missCount * 100).toString(),
                        netValX, netValY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "     pts", missPtsX, missPtsY, Graphics.LEFT | Graphics.TOP, 2);
                graphics.drawImage(iconScore, scoreIconX, scoreIconY, Graphics.LEFT | Graphics.TOP);
                drawTextAligned(graphics, "TOTAL SCORE   ", totalLabelX, totalLabelY, Graphics.LEFT | Graphics.TOP, 2);
                drawTextAligned(graphics, "    pts", totalPtsX, totalPtsY, Graphics.LEFT | Graphics.TOP, 2);
                // Mode 3 keeps its best in slot 3.
                if (bestScores[3] < matchesDone * 100 - missCount * 100) {
                    bestScores[3] = matchesDone * 100 - missCount * 100;
                }
                graphics.translate(0, 70);
                drawMenuFooter(graphics);
                return;
            case 22:
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 240, 300);
                if (!timeUp && !timedOut) {
                    drawTextSimple(graphics, "Game Over", 240, 120, 40, 17, 3);
                    graphics.translate(0, -70);
                    graphics.drawImage(iconRight, iconRightX, iconRightY, 20);
                    switch (gameState) {
                        case 16:
                            drawTextAligned(graphics, " X   2", multX, multY, 20, 3);
                            break;
                        case 18:
                            drawTextAligned(graphics, " X   2", multX, multY, 20, 3);
                            break;
                        case 20:
                            drawTextAligned(graphics, " X   3", multX, multY, 20, 3);
                            break;
                        case 22:
                            drawTextAligned(graphics, " X   3", multX, multY, 20, 3);
                            break;
                        default:
                            break;
                    }
                    drawTextAligned(graphics, "Sorry, you lose. ", 120, 225, 17, 2);
                    drawTextAligned(graphics, " Retry?", 120, 245, 17, 2);
                } else {
                    drawTextSimple(graphics, "Time Over", 240, 120, 40, 17, 3);
                    graphics.translate(0, -70);
                    drawTextAligned(graphics, " You couldn't click enough  ", 40, 195, 20, 2);
                    drawTextAligned(graphics, " pictures in time. ", 120, 210, 17, 2);
                    drawTextAligned(graphics, " Sorry, you lose.", 120, 225, 17, 2);
                    drawTextAligned(graphics, " Retry?", 120, 240, 17, 2);
                    graphics.translate(0, 70);
                    drawMenuFooter(graphics);
                }
                graphics.translate(0, 70);
                drawMenuFooter(graphics);
                return;
            case 24:
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 240, 300);
                // The final screen shown after the last level is confirmed. Confirm leads to the
                // best-score table.
                drawTextSimple(graphics, "YOU WIN", 240, 120, 150, 17, 3);
                drawMenuFooter(graphics);
                drawMenuFooter(graphics);
                break;
            case 25:
                drawLevelIntro(graphics);
                return;
            case 26:
                drawBlankText(graphics);
                return;
            case 27:
                drawWinText(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Drops the play resources of the current gameMode, and always the shared hand sprite. The map
     * modes also shrink and drop the tile map, so the next setLevelSize builds a new one.
     */
    private void releaseMode() {
        handSprite = null;
        switch (gameMode) {
            case 0:
                unloadLevelSprites();
                return;
            case 1:
                unloadBlockSprites();
                return;
            case 2:
                offscreenUp = null;
                offscreenDown = null;
                offscreenLeft = null;
                offscreenRight = null;
                viewRect = null;
                playerSpriteA = null;
                pickupFrames = null;
                hazardFrames = null;
                coinFrames = null;
                hudBarA = null;
                markImageA = null;
                markImageB = null;
                mapTimerFrame = null;
                targetSprite = null;
                itemFrames = null;
                spawnFrames = null;
                // setLimit(0) reverses the setLimit(300) that setLevelSize applied before the map
                // is dropped.
                tileMap.setLimit(0);
                tileMap = null;
                pauseBox = null;
                pointerSprite = null;
                return;
            case 3:
                offscreenUp = null;
                offscreenDown = null;
                offscreenLeft = null;
                offscreenRight = null;
                viewRect = null;
                resultMarks = null;
                tileMap.setLimit(0);
                tileMap = null;
                hudBarB = null;
                mapTimerFrame = null;
                pauseBox = null;
                enemyFrames = null;
                powerFrames = null;
                windowFrames = null;
                markImageC = null;
                markImageD = null;
                pointerSprite = null;
                playerSpriteB = null;
                enemySpriteA = null;
                enemySpriteB = null;
                enemySpriteC = null;
                coupleSprite = null;
                break;
            default:
                break;
        }
    }

    private void updateGameState() {
        // Soft-left or fire counts as confirm and soft-right as back. Up and down here are the
        // held checks only.
        boolean confirm = isSoftLeftHeld() || isFireKeyHeld();
        boolean back = isSoftRightHeld();
        boolean upKey = isUpKeyHeld();
        boolean downKey = isDownKeyHeld();
        switch (gameState) {
            case 1:
                if (confirm) {
                    soundOn = true;
                    gameState = 2;
                    enterState();
                    return;
                }
                if (back) {
                    soundOn = false;
                    gameState = 2;
                    enterState();
                    return;
                }
                break;
            case 2:
                if (confirm && !inputLockC) {
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 3:
                // The main menu index wraps between 13 and 19. Going up from 13 gives 19 and going
                // down from 19 gives 13.
                if (upKey && !inputLockA) {
                    if (menuIndex > 13) {
                        menuIndex--;
                        return;
                    }
                    menuIndex = 19;
                    return;
                }
                if (downKey) {
                    if (menuIndex < 19) {
                        menuIndex++;
                        return;
                    }
                    menuIndex = 13;
                    return;
                }
                if (confirm && !inputLockA) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    // menuIndex 13 to 19 maps to cases 15 to 21: story (5), text page 9, options
                    // (8), best scores (6), text pages 10 and 11, and the exit question (12).
                    switch (menuIndex - 13 + 15) {
                        case 15:
                            gameState = 5;
                            enterState();
                            return;
                        case 16:
                            gameState = 9;
                            enterState();
                            return;
                        case 17:
                            gameState = 8;
                            enterState();
                            return;
                        case 18:
                            gameState = 6;
                            enterState();
                            return;
                        case 19:
                            gameState = 10;
                            enterState();
                            return;
                        case 20:
                            gameState = 11;
                            enterState();
                            return;
                        case 21:
                            gameState = 12;
                            enterState();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 4:
                // Selection wraps within the unlocked levels only. Example: with two unlocked
                // levels, up from row 0 goes to row 1.
                if (upKey && !inputLockB) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        return;
                    }
                    selectedIndex = unlockedLevels - 1;
                    return;
                }
                if (downKey && !inputLockB) {
                    if (selectedIndex < unlockedLevels - 1) {
                        selectedIndex++;
                        return;
                    }
                    selectedIndex = 0;
                    return;
                }
                if (confirm && !inputLockB) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    if (levelCount <= 0) {
                        return;
                    }
                    if (selectedIndex > unlockedLevels - 1) {
                        return;
                    }
                    // The level id decides the mode and its reset. Modes 0 and 1 reset their
                    // counters and slots; modes 2 and 3 run resetLevelState, which loadModeSprites
                    // repeats when play starts.
                    switch (levelIds[selectedIndex]) {
                        case 25:
                            gameMode = 0;
                            resetGameState();
                            break;
                        case 26:
                            gameMode = 1;
                            resetBlockState();
                            break;
                        case 27:
                            gameMode = 2;
                            resetLevelState();
                            break;
                        case 28:
                            gameMode = 3;
                            resetLevelState();
                            break;
                        default:
                            break;
                    }
                    gameState = 25;
                    enterState();
                    return;
                }
                if (back) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 5:
                if (!upKey && !downKey) {
                    // Back works only on page 1. On page 2, confirm leaves for level select and
                    // stops the story music.
                    if (back && storyPage <= 1) {
                        scrollOffset = 0;
                        scrollBarY = 0;
                        unloadStoryImages();
                        gameState = 4;
                        enterState();
                        return;
                    }
                    if (confirm) {
                        scrollOffset = 0;
                        scrollBarY = 0;
                        if (storyPage >= 2) {
                            stopSound();
                            unloadStoryImages();
                            gameState = 4;
                            enterState();
                            storyPage = 2;
                            return;
                        }
                        storyPage++;
                        return;
                    }
                }
                break;
            case 6:
                if (back) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 7:
                if (confirm) {
                    // Confirm on the reset question clears all four best scores and shows the
                    // emptied table. The save happens only at the next persistProgress(1).
                    for (int level = 0; level < bestScores.length; level++) {
                        bestScores[level] = 0;
                    }
                    gameState = 6;
                    enterState();
                    return;
                }
                if (back) {
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 8:
                if (upKey && !inputLockA) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        return;
                    }
                    selectedIndex = listLast - listFirst;
                    return;
                }
                if (downKey && !inputLockA) {
                    if (selectedIndex < listLast - listFirst) {
                        selectedIndex++;
                        return;
                    }
                    selectedIndex = 0;
                    return;
                }
                if (confirm && !inputLockA) {
                    // Row 0 toggles sound in place and row 1 opens the score-reset question.
                    switch (selectedIndex + 30) {
                        case 30:
                            soundOn = !soundOn;
                            return;
                        case 31:
                            gameState = 7;
                            enterState();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (back) {
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 9:
                if (!upKey && !downKey && back) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 10:
                if (!upKey && !downKey && back) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 11:
                if (!upKey && !downKey && back) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 12:
                // The exit question saves progress and then asks the base class to exit.
                if (confirm) {
                    persistProgress(1);
                    requestExit(3);
                    return;
                }
                if (back) {
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 13:
                if (upKey && !inputLockA) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        return;
                    }
                    selectedIndex = listLast - listFirst;
                    return;
                }
                if (downKey && !inputLockA) {
                    if (selectedIndex < listLast - listFirst) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                    return;
                }
                if (confirm && !inputLockA) {
                    // Resuming sets gameState to 14 without enterState, so the loaded level and
                    // its progress are kept. The captions, key-repeat settings for modes 1 and 2
                    // and the mode's music are restored by hand.
                    switch (selectedIndex + 29) {
                        case 29:
                            gameState = 14;
                            leftSoftLabel = -1;
                            rightSoftLabel = 6;
                            if (gameMode == 1) {
                                setRepeatDelay(40);
                                setInitialDelay(100);
                            }
                            if (gameMode == 2) {
                                setRepeatDelay(50);
                                setInitialDelay(500);
                            }
                            switch (gameMode) {
                                case 0:
                                    playSound(2);
                                    break;
                                case 1:
                                    playSound(3);
                                    break;
                                case 2:
                                    playSound(4);
                                    break;
                                case 3:
                                    playSound(5);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            soundOn = !soundOn;
                            break;
                        default:
                            break;
                    }
                    requestRepaint();
                    return;
                }
                // Back from the pause list asks whether to quit (state 26) and restores the
                // default key repeat.
                if (back) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    setRepeatDelay(100);
                    setInitialDelay(1000);
                    gameState = 26;
                    enterState();
                    return;
                }
                break;
            case 14:
                // Play input runs first, and it may already have switched to a result state. Back
                // is honoured only after the start prompt has been dismissed.
                updatePlayerInput();
                if (back && !waitingStart) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    gameState = 13;
                    setRepeatDelay(100);
                    setInitialDelay(1000);
                    enterState();
                    return;
                }
                break;
            case 15:
                if (confirm) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    // A win unlocks level 2 if it is still locked, saves, and sets up the next
                    // mode's intro.
                    if (unlockedLevels < 2) {
                        unlockedLevels++;
                    }
                    persistProgress(1);
                    gameMode = 1;
                    resetBlockState();
                    unloadResultIcons();
                    loadMenuSprites();
                    gameState = 25;
                    enterState();
                    return;
                }
                break;
            case 16:
                if (confirm) {
                    // Retrying reloads mode 0 from scratch. The enterState(14) that follows
                    // unloads the menu sprites and loads the mode once more.
                    unloadMenuSprites();
                    unloadResultIcons();
                    resetGameState();
                    releaseMode();
                    loadModeSprites();
                    gameState = 14;
                    enterState();
                    return;
                }
                if (back) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    releaseMode();
                    unloadResultIcons();
                    loadMenuSprites();
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 17:
                if (confirm) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    // Winning level 2 unlocks level 3, saves, and arms the start prompt for mode 2
                    // before its intro.
                    if (unlockedLevels < 3) {
                        unlockedLevels++;
                    }
                    persistProgress(1);
                    waitingStart = true;
                    pauseX = 30;
                    pauseY = 50;
                    titleX = 120;
                    titleTextY = 120;
                    gameMode = 2;
                    unloadResultIcons();
                    loadMenuSprites();
                    gameState = 25;
                    enterState();
                    return;
                }
                break;
            case 18:
                if (confirm) {
                    unloadMenuSprites();
                    unloadResultIcons();
                    resetBlockState();
                    releaseMode();
                    loadModeSprites();
                    gameState = 14;
                    enterState();
                    return;
                }
                if (back) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    releaseMode();
                    unloadResultIcons();
                    loadMenuSprites();
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 19:
                if (confirm) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    // Winning level 3 leads to the text screen 27, whose confirm unlocks level 4.
                    timeUp = false;
                    unloadResultIcons();
                    loadMenuSprites();
                    gameState = 27;
                    enterState();
                    return;
                }
                break;
            case 20:
                if (confirm) {
                    // A mode 2 retry reloads the mode through enterState(14). enterState(20) has
                    // already reset the level state.
                    timeUp = false;
                    unloadResultIcons();
                    unloadMenuSprites();
                    gameState = 14;
                    enterState();
                    return;
                }
                if (back) {
                    timeUp = false;
                    scrollOffset = 0;
                    scrollBarY = 0;
                    releaseMode();
                    unloadResultIcons();
                    loadMenuSprites();
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 21:
                // Winning level 4 saves and shows the final win screen.
                if (confirm) {
                    timeUp = false;
                    scrollOffset = 0;
                    scrollBarY = 0;
                    unloadResultIcons();
                    persistProgress(1);
                    gameState = 24;
                    enterState();
                    return;
                }
                break;
            case 22:
                if (confirm) {
                    timeUp = false;
                    unloadMenuSprites();
                    unloadResultIcons();
                    gameState = 14;
                    enterState();
                    return;
                }
                if (back) {
                    timeUp = false;
                    scrollOffset = 0;
                    scrollBarY = 0;
                    releaseMode();
                    unloadResultIcons();
                    loadMenuSprites();
                    gameState = 3;
                    enterState();
                    return;
                }
                break;
            case 24:
                if (confirm && !finalLock) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    loadMenuSprites();
                    gameState = 6;
                    enterState();
                    return;
                }
                break;
            case 25:
                // Confirm starts play and frees the intro picture; back returns to level select.
                if (confirm && !busyB && !busyA) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    titleImage = null;
                    gameState = 14;
                    enterState();
                    return;
                }
                if (back && !busyB && !busyA) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    gameState = 4;
                    enterState();
                    return;
                }
                break;
            case 26:
                if (confirm) {
                    // Quitting a paused game frees the mode's resources and reloads the menu
                    // sprites before the main menu.
                    releaseMode();
                    loadMenuSprites();
                    gameState = 3;
                    enterState();
                    return;
                }
                if (back) {
                    gameState = 13;
                    enterState();
                }
                break;
            case 27:
                if (confirm) {
                    scrollOffset = 0;
                    scrollBarY = 0;
                    titleImage = null;
                    // This is where level 4 is unlocked; the game then moves on to mode 3's intro.
                    if (unlockedLevels < 4) {
                        unlockedLevels++;
                    }
                    persistProgress(1);
                    timeUp = false;
                    waitingStart = true;
                    pauseX = 30;
                    pauseY = 50;
                    titleX = 120;
                    titleTextY = 120;
                    gameMode = 3;
                    gameState = 25;
                    enterState();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the state now in gameState: key repeat, captions, texts and resources, and the
     * music. The common fields go back to -1 first, so each case sets only what it uses.
     */
    private void enterState() {
        setRepeatDelay(100);
        setInitialDelay(1000);
        if (gameState == 14 && gameMode == 1) {
            setRepeatDelay(40);
            setInitialDelay(100);
        }
        leftSoftLabel = -1;
        rightSoftLabel = -1;
        titleId = -1;
        titleY = -1;
        labelId = -1;
        labelY = -1;
        listFirst = -1;
        listLast = -1;
        listTop = -1;
        // Music stops on every transition, and each state that has a track starts it again below.
        stopSound();
        switch (gameState) {
            case 1:
                leftSoftLabel = 13;
                rightSoftLabel = 14;
                titleId = 0;
                titleY = 140;
                menuSpriteB.setAnimation(1);
                return;
            case 2:
                menuSpriteA.setAnimation(0);
                leftSoftLabel = 7;
                rightSoftLabel = -1;
                playSound(0);
                return;
            case 3:
                leftSoftLabel = 4;
                rightSoftLabel = -1;
                listFirst = 15;
                listLast = 21;
                listTop = 64;
                menuIndex = 13;
                selectedIndex = 0;
                return;
            case 4:
                leftSoftLabel = 4;
                rightSoftLabel = 5;
                listFirst = 0;
                // listLast equals levelCount here, one more than the last level row.
                listLast = levelCount;
                listTop = 109;
                selectedIndex = 0;
                titleY = 70;
                return;
            case 5:
                storyPage = 1;
                leftSoftLabel = 12;
                rightSoftLabel = 10;
                titleId = 16;
                storyTitleX = 80;
                storyTitleY = 20;
                storyImageX = 49;
                storyImageY = 52;
                labelY = 165;
                // The story pictures load when the story screen opens and are dropped when it is
                // left toward level select.
                loadStoryImages();
                playSound(1);
                titleY = 75;
                selectedIndex = 0;
                return;
            case 6:
                leftSoftLabel = -1;
                rightSoftLabel = 11;
                titleId = 18;
                titleY = 55;
                selectedIndex = 0;
                return;
            case 7:
                leftSoftLabel = 13;
                rightSoftLabel = 14;
                titleId = 2;
                titleY = 140;
                return;
            case 8:
                leftSoftLabel = 4;
                rightSoftLabel = 11;
                listFirst = 30;
                listLast = 31;
                listTop = 134;
                selectedIndex = 0;
                return;
            case 9:
                leftSoftLabel = -1;
                rightSoftLabel = 11;
                titleId = 16;
                titleY = 55;
                selectedIndex = 0;
                return;
            case 10:
                leftSoftLabel = -1;
                rightSoftLabel = 11;
                titleId = 19;
                titleY = 55;
                selectedIndex = 0;
                return;
            case 11:
                leftSoftLabel = -1;
                rightSoftLabel = 11;
                titleId = 20;
                titleY = 55;
                selectedIndex = 0;
                return;
            case 12:
                leftSoftLabel = 13;
                rightSoftLabel = 14;
                titleId = 1;
                titleY = 140;
                return;
            case 13:
                leftSoftLabel = 4;
                rightSoftLabel = 5;
                listFirst = 29;
                listLast = 30;
                listTop = 134;
                selectedIndex = 0;
                return;
            case 14:
                // Play loads the mode and then sets the start-prompt heading (ids 49 to 52) and
                // the mode's track (2 to 5).
                unloadMenuSprites();
                loadModeSprites();
                loadPhase = 2;
                switch (gameMode) {
                    case 0:
                        titleId = 49;
                        playSound(2);
                        return;
                    case 1:
                        titleId = 50;
                        playSound(3);
                        return;
                    case 2:
                        titleId = 51;
                        playSound(4);
                        return;
                    case 3:
                        titleId = 52;
                        playSound(5);
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                // The win screens of all modes share this layout: two icons, count and value
                // columns at x 100 and 150, "pts" labels at x 190, and the total row at y 240.
                iconLeftX = 35;
                iconLeftY = 145;
                iconRightX = 35;
                iconRightY = 190;
                scoreIconX = 26;
                scoreIconY = 232;
                bonusCountX = 100;
                bonusCountY = 152;
                missCountX = 100;
                missCountY = 200;
                bonusPtsX = 190;
                bonusPtsY = 150;
                missPtsX = 190;
                missPtsY = 200;
                totalLabelX = 40;
                totalLabelY = 240;
                totalPtsX = 190;
                totalPtsY = 240;
                multX = 150;
                multY = 152;
                missValX = 150;
                missValY = 200;
                netValX = 150;
                netValY = 240;
                leftSoftLabel = 7;
                rightSoftLabel = -1;
                titleY = 150;
                // Mode 0's play resources are freed once the score is up, and the next mode loads
                // its own when it starts.
                loadResultIcons();
                releaseMode();
                playSound(6);
                return;
            case 16:
                // The lose screens place one icon and the miss count next to it. The mode's
                // resources stay loaded for a retry.
                iconRightX = 74;
                iconRightY = 185;
                multX = 129;
                multY = 197;
                loadResultIcons();
                leftSoftLabel = 13;
                rightSoftLabel = 14;
                titleY = 150;
                playSound(7);
                return;
            case 17:
                iconLeftX = 35;
                iconLeftY = 145;
                iconRightX = 35;
                iconRightY = 190;
                scoreIconX = 26;
                scoreIconY = 232;
                bonusCountX = 100;
                bonusCountY = 152;
                missCountX = 100;
                missCountY = 200;
                bonusPtsX = 190;
                bonusPtsY = 150;
                missPtsX = 190;
                missPtsY = 200;
                totalLabelX = 40;
                totalLabelY = 240;
                totalPtsX = 190;
                totalPtsY = 240;
                multX = 150;
                multY = 152;
                missValX = 150;
                missValY = 200;
                netValX = 150;
                netValY = 240;
                leftSoftLabel = 7;
                rightSoftLabel = -1;
                titleY = 150;
                loadResultIcons();
                releaseMode();
                playSound(6);
                return;
            case 18:
                iconRightX = 74;
                iconRightY = 185;
                multX = 129;
                multY = 197;
                leftSoftLabel = 13;
                rightSoftLabel = 14;
                titleY = 150;
                loadResultIcons();
                playSound(7);
                return;
            case 19:
                iconLeftX = 35;
                iconLeftY = 145;
                iconRightX = 35;
                iconRightY = 190;
                scoreIconX = 26;
                scoreIconY = 232;
                bonusCountX = 100;
                bonusCountY = 152;
                missCountX = 100;
                missCountY = 200;
                bonusPtsX = 190;
                bonusPtsY = 150;
                missPtsX = 190;
                missPtsY = 200;
                totalLabelX = 40;
                totalLabelY = 240;
                totalPtsX = 190;
                totalPtsY = 240;
                multX = 150;
                multY = 152;
                missValX = 150;
                missValY = 200;
                netValX = 150;
                netValY = 240;
                leftSoftLabel = 7;
                rightSoftLabel = -1;
                titleY = 150;
                releaseMode();
                loadResultIcons();
                playSound(6);
                return;
            case 20:
                iconRightX = 74;
                iconRightY = 185;
                multX = 129;
                multY = 197;
                leftSoftLabel = 13;
                rightSoftLabel = 14;
                titleY = 150;
                // Modes 2 and 3 reset their level state as soon as they are lost, so the retry
                // starts with full time and no marks.
                resetLevelState();
                loadResultIcons();
                playSound(7);
                return;
            case 21:
                iconLeftX = 35;
                iconLeftY = 145;
                iconRightX = 35;
                iconRightY = 190;
                scoreIconX = 26;
                scoreIconY = 232;
                bonusCountX = 100;
                bonusCountY = 152;
                missCountX = 100;
                missCountY = 200;
                bonusPtsX = 190;
                bonusPtsY = 150;
                missPtsX = 190;
                missPtsY = 200;
                totalLabelX = 40;
                totalLabelY = 240;
                totalPtsX = 190;
                totalPtsY = 240;
                multX = 150;
                multY = 152;
                missValX = 150;
                missValY = 200;
                netValX = 150;
                netValY = 240;
                leftSoftLabel = 7;
                rightSoftLabel = -1;
                titleY = 150;
                // Clears the shot flag before the mode 3 resources go, since the win was declared
                // while the shot animation was ending.
                attacking = false;
                releaseMode();
                loadResultIcons();
                playSound(6);
                return;
            case 22:
                iconRightX = 74;
                iconRightY = 185;
                multX = 129;
                multY = 197;
                loadResultIcons();
                resetLevelState();
                leftSoftLabel = 13;
                rightSoftLabel = 14;
                titleY = 150;
                playSound(7);
                return;
            case 24:
                titleY = 252;
                leftSoftLabel = 7;
                rightSoftLabel = -1;
                titleY = 150;
                playSound(8);
                return;
            case 25:
                leftSoftLabel = 7;
                rightSoftLabel = 11;
                titleY = 20;
                labelY = 150;
                labelWidth = 150;
                labelHeight = 70;
                imageX = 49;
                imageY = 38;
                // Each mode has its own heading, description and picture for its intro (ids 35 to
                // 38 and 42 to 45).
                switch (gameMode) {
                    case 0:
                        titleId = 35;
                        labelId = 42;
                        titleImage = ResourceLoader.loadImage(10252);
                        break;
                    case 1:
                        titleId = 36;
                        labelId = 43;
                        titleImage = ResourceLoader.loadImage(10253);
                        break;
                    case 2:
                        titleId = 37;
                        labelId = 44;
                        titleImage = ResourceLoader.loadImage(10254);
                        break;
                    case 3:
                        titleId = 38;
                        labelId = 45;
                        titleImage = ResourceLoader.loadImage(10257);
                        break;
                    default:
                        break;
                }
                titleY = 20;
                selectedIndex = 0;
                playSound(1);
                return;
            case 26:
                leftSoftLabel = 13;
                rightSoftLabel = 14;
                titleId = 3;
                titleY = 140;
                break;
            case 27:
                leftSoftLabel = 7;
                rightSoftLabel = -1;
                titleId = 39;
                labelId = 46;
                titleY = 20;
                labelY = 150;
                labelWidth = 150;
                labelHeight = 70;
                imageX = 49;
                imageY = 38;
                titleImage = ResourceLoader.loadImage(10255);
                return;
            default:
                break;
        }
    }

    /**
     * All repaint requests in this class go through here to the base class refresh.
     */
    private void requestRepaint() {
        refresh();
    }

    /**
     * Each direction accepts either of two key codes: a numeric code or the matching MIDP
     * game-action constant.
     */
    private boolean isUpPressed() {
        return isKeyPressed((byte) 18) || isKeyPressed((byte) UP);
    }

    private boolean isLeftPressed() {
        return isKeyPressed((byte) 20) || isKeyPressed((byte) LEFT);
    }

    private boolean isFirePressed() {
        return isKeyPressed((byte) 21) || isKeyPressed((byte) FIRE);
    }

    private boolean isRightPressed() {
        return isKeyPressed((byte) 22) || isKeyPressed((byte) RIGHT);
    }

    private boolean isDownPressed() {
        return isKeyPressed((byte) 24) || isKeyPressed((byte) DOWN);
    }

    /**
     * The held checks test the game-action code alone. updateGameState uses these; play input also
     * accepts the other code.
     */
    private boolean isUpKeyHeld() {
        return isKeyPressed((byte) UP);
    }

    private boolean isDownKeyHeld() {
        return isKeyPressed((byte) DOWN);
    }

    private boolean isLeftKeyHeld() {
        return isKeyPressed((byte) LEFT);
    }

    private boolean isRightKeyHeld() {
        return isKeyPressed((byte) RIGHT);
    }

    private boolean isSoftLeftHeld() {
        return isKeyPressed((byte) 27);
    }

    private boolean isSoftRightHeld() {
        return isKeyPressed((byte) 29);
    }

    private boolean isFireKeyHeld() {
        return isKeyPressed((byte) FIRE);
    }

    // Draws a scrollable block of wrapped text with up/down markers.
    private void drawScrollingText(Graphics graphics, int textId, int top, int width, int boxHeight) {
        // The body text is laid out in the large font, wrapped to the given width.
        if (gameState != 5 && gameState != 10 && gameState != 11 && gameState != 4) {
            textPainter.setFont(fontLarge, textTable.get(textId), width);
        } else {
            textPainter.setFont(fontLarge, textTable.get(textId), width);
        }
        // With no scroll, the text starts 5 px below the box top. It is drawn 3 px above
        // scrollBarY, so the first line sits 2 px below the top.
        if (scrollOffset == 0) {
            scrollBarY = top + 5;
        }
        // The clip height is rounded down to whole lines, so no half line shows. Example: a 70 px
        // box with 12 px lines gives 5 lines in a 60 px clip.
        int clipHeight = boxHeight / textPainter.getLineHeight() * textPainter.getLineHeight();
        requestPaint();
        this.boxHeight = boxHeight;
        graphics.setClip(0, top, 240, clipHeight);
        textPainter.draw(graphics, 120 - textPainter.width / 2, scrollBarY - 3, 17);
        graphics.setClip(0, 0, 240, 300);
        // The line counts are stored for updateFrame, which uses them to decide whether scrolling
        // down is allowed.
        textLineCount = textPainter.getLineCount();
        visibleLines = boxHeight / textPainter.getLineHeight();
        // The arrows are anchored TOP|RIGHT 7 px below the box: the down arrow ends at x 118 and
        // the up arrow at x 128.
        if (textLineCount > visibleLines + scrollOffset) {
            if (gameState != 5 && gameState != 25) {
                graphics.drawImage(arrowDown, 118, top + boxHeight + 7, 24);
            } else {
                graphics.drawImage(arrowDown, 118, top + boxHeight + 7, 24);
            }
        }
        if (scrollOffset > 0) {
            if (gameState == 5 || gameState == 25) {
                graphics.drawImage(arrowUp, 128, top + boxHeight + 7, 24);
                return;
            }
            graphics.drawImage(arrowUp, 128, top + boxHeight + 7, 24);
        }
    }

    private void drawTextSimple(Graphics graphics, String text, int width, int x, int y, int anchor, int fontSize) {
        // Sizes 1 to 3 choose the small, medium or large font, and the text wraps to width. For
        // anchor 17 the left edge is moved back by half the laid-out width, since the painter
        // centres nothing itself.
        switch (fontSize) {
            case 1:
                textPainter.setFont(fontSmall, text, width);
                break;
            case 2:
                textPainter.setFont(fontMedium, text, width);
                break;
            case 3:
                textPainter.setFont(fontLarge, text, width);
                break;
            default:
                break;
        }
        textPainter.draw(graphics, anchor == 17 ? x - textPainter.width / 2 : x, y, anchor);
    }

    /**
     * Draws a single unwrapped string straight through the chosen font, with the anchor passed on
     * unchanged. Any other size draws nothing.
     */
    private void drawTextAligned(Graphics graphics, String text, int x, int y, int anchor, int fontSize) {
        switch (fontSize) {
            case 1:
                fontSmall.drawString(graphics, text, x, y, anchor);
                return;
            case 2:
                fontMedium.drawString(graphics, text, x, y, anchor);
                return;
            case 3:
                fontLarge.drawString(graphics, text, x, y, anchor);
                break;
            default:
                break;
        }
    }

    /**
     * The tile size is stored statically, and setLevelSize multiplies by it. The image id is kept
     * until setLevelSize loads the tileset.
     */
    public final void setTileset(int imageId, int tileWidth, int tileHeight) {
        this.mapImageId = imageId;
        GameCanvas.tileWidth = tileWidth;
        GameCanvas.tileHeight = tileHeight;
    }

    public final void setLevelSize(int cols, int rows) {
        mapCols = cols;
        mapRows = rows;
        // Pixel sizes depend on tileWidth and tileHeight, so setTileset must run before this.
        mapPixelWidth = cols * tileWidth;
        mapPixelHeight = rows * tileHeight;
        // The map view is 240 wide and at most 300 - mapPadY tall. Example: 20 rows of 16 px give
        // 320, so the view is 300 tall.
        tileMap = TileMap.create(240, Math.min(mapPixelHeight, 300 - mapPadY));
        tileMap.load(cols, rows, ResourceLoader.loadImage(mapImageId), tileWidth, tileHeight);
        tileMap.setLimit(300);
    }

    public final void placeTile(int column, int row, int tile) {
        // Needs the tile map built by setLevelSize.
        tileMap.setTile(column, row, tile);
    }

    /**
     * Types that keep positions get an array of count rows here, and addLevelObject must then add
     * at most that many objects. Decoration types load the frame list addLevelObject draws from,
     * and types 12 to 15 need nothing.
     */
    public final void allocateLevelArrays(int type, int count) {
        switch (type) {
            case 0:
                spawnPoints = new short[count][];
                return;
            case 1:
                bonusPoints = new short[count][];
                return;
            case 2:
                mapFrames = ResourceLoader.loadFrames(9221);
                return;
            case 3:
                hazardPoints = new short[count][];
                return;
            case 4:
                mapFrames = ResourceLoader.loadFrames(9225);
                return;
            case 5:
                coinPoints = new short[count][];
                return;
            case 6:
                mapFrames = ResourceLoader.loadFrames(9227);
                return;
            case 7:
                checkpoints = new short[count][];
                break;
            case 8:
                mapFrames = ResourceLoader.loadFrames(30720);
                return;
            case 9:
                mapFrames = ResourceLoader.loadFrames(30721);
                return;
            case 10:
                enemyPoints = new short[count][];
                return;
            case 11:
                mapFrames = ResourceLoader.loadFrames(30723);
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                return;
            case 15:
                return;
            case 16:
                mapFrames = ResourceLoader.loadFrames(14337);
                return;
            case 17:
                mapFrames = ResourceLoader.loadFrames(14337);
                return;
            case 18:
                powerPoints = new short[count][];
                return;
            case 19:
                windowPoints = new short[count][];
                return;
            default:
                break;
        }
    }

    public final void addLevelObject(int type, int x, int y) {
        switch (type) {
            case 0:
                // Each point row is [x, y] stored as shorts, which keep only the low 16 bits, so
                // coordinates must fit -32768 to 32767. The per-type counter picks the row and was
                // zeroed by resetLevelState.
                spawnPoints[spawnCount] = new short[spawnSize];
                spawnPoints[spawnCount][spawnX] = (short) x;
                spawnPoints[spawnCount][spawnY] = (short) y;
                spawnCount++;
                return;
            case 1:
                bonusPoints[bonusCount] = new short[bonusSize];
                bonusPoints[bonusCount][bonusX] = (short) x;
                bonusPoints[bonusCount][bonusY] = (short) y;
                bonusCount++;
                return;
            case 2:
                {
                    // Decoration objects read their frame index from readObjectField(0) and are
                    // drawn into the tile map rather than kept as points.
                    Frame frame = mapFrames[readObjectField(0)];
                    tileMap.addFrame(frame, x, y, 0);
                    return;
                }
            case 3:
                hazardPoints[hazardCount] = new short[hazardSize];
                hazardPoints[hazardCount][hazardX] = (short) x;
                hazardPoints[hazardCount][hazardY] = (short) y;
                hazardCount++;
                return;
            case 4:
                {
                    Frame frame = mapFrames[readObjectField(0)];
                    tileMap.addFrame(frame, x, y, 0);
                    return;
                }
            case 5:
                coinPoints[coinCount] = new short[coinSize];
                coinPoints[coinCount][coinX] = (short) x;
                coinPoints[coinCount][coinY] = (short) y;
                coinCount++;
                return;
            case 6:
                {
                    Frame frame = mapFrames[readObjectField(0)];
                    tileMap.addFrame(frame, x, y, 0);
                    return;
                }
            case 7:
                // checkpointCount is zeroed by resetLevelState, so the checkpoints fill from row 0
                // for each load.
                checkpoints[checkpointCount] = new short[cpSize];
                checkpoints[checkpointCount][cpX] = (short) x;
                checkpoints[checkpointCount][cpY] = (short) y;
                // Checkpoint type, group and done flag are the object's further fields, of 2, 16 and 2
                // bits.
                checkpoints[checkpointCount][cpType] = (short) readObjectField(2);
                checkpoints[checkpointCount][cpGroup] = (short) readObjectField(16);
                checkpoints[checkpointCount][cpDone] = (short) readObjectField(2);
                checkpointCount++;
                break;
            case 8:
                {
                    Frame frame = mapFrames[readObjectField(0)];
                    tileMap.addFrame(frame, x, y, 0);
                    return;
                }
            case 9:
                {
                    Frame frame = mapFrames[readObjectField(0)];
                    tileMap.addFrame(frame, x, y, 0);
                    return;
                }
            case 10:
                enemyPoints[enemyCount] = new short[enemySize];
                enemyPoints[enemyCount][enemyX] = (short) x;
                enemyPoints[enemyCount][enemyY] = (short) y;
                enemyCount++;
                return;
            case 11:
                {
                    Frame frame = mapFrames[readObjectField(0)];
                    tileMap.addFrame(frame, x, y, 0);
                    return;
                }
            case 12:
                // Types 12 to 15 are single start positions for the three enemies and the couple.
                // loadModeSprites places the sprites from them.
                enemyAX = x;
                enemyAY = y;
                return;
            case 13:
                enemyBX = x;
                enemyBY = y;
                return;
            case 14:
                enemyCX = x;
                enemyCY = y;
                return;
            case 15:
                coupleX = x;
                coupleY = y;
                return;
            case 16:
                {
                    // A field is read and discarded, and fixed frames 21 and 16 are used for types
                    // 16 and 17.
                    readObjectField(0);
                    Frame frame = mapFrames[21];
                    tileMap.addFrame(frame, x, y, 0);
                    return;
                }
            case 17:
                {
                    readObjectField(0);
                    Frame frame = mapFrames[16];
                    tileMap.addFrame(frame, x, y, 0);
                    return;
                }
            case 18:
                // Power points use a row length of enemySize, which is also 2.
                powerPoints[powerCount] = new short[enemySize];
                powerPoints[powerCount][powerX] = (short) x;
                powerPoints[powerCount][powerY] = (short) y;
                powerCount++;
                return;
            case 19:
                windowPoints[windowCount] = new short[windowSize];
                windowPoints[windowCount][windowX] = (short) x;
                windowPoints[windowCount][windowY] = (short) y;
                windowCount++;
                return;
            default:
                break;
        }
    }

    private void clampCamera() {
        // The clamp keeps the view inside the map: 0 up to the map width minus the 240 px screen.
        // Example: 40 columns of 16 px tiles allow 0..400. cameraX and cameraY take the clamped
        // view too, so the objects drawn from them stay on their tiles.
        cameraX = Math.max(0, Math.min(cameraX, tileWidth * mapCols - 240));
        // The vertical limit is the map height minus the 300 px screen plus mapPadY. scrollTo then
        // moves the tile map view to the clamped position.
        cameraY = Math.max(0, Math.min(cameraY, tileHeight * mapRows - 300 + mapPadY));
        tileMap.scrollTo(cameraX, cameraY);
    }

    private static void stopSound() {
        // soundPlayer is created on lifecycle event 0, so this must not run before it.
        soundPlayer.stop();
    }

    /**
     * No music plays in state 13 (the pause list), and none while sound is off.
     */
    private void playSound(int id) {
        if (gameState == 13) {
            return;
        }
        if (soundOn) {
            // Stopping first keeps a single track playing, and the player is reactivated before
            // each play.
            stopSound();
            soundPlayer.setActive(true);
            soundPlayer.play(id);
        }
    }

    /**
     * Mode 0 loads and mode 1 saves record 0. The layout is unlockedLevels, then levelCount level
     * ids, then the four best scores, and the write order must match the read order.
     */
    private void persistProgress(int mode) {
        if (mode == 0) {
            BaseCanvas.loadedRecord = BaseCanvas.openRecord(0);
            BaseCanvas.readPos = 0;
            if (BaseCanvas.loadedRecord != null) {
                unlockedLevels = BaseCanvas.readInt();
                int index = 0;
                while (index < levelCount) {
                    levelIds[index++] = BaseCanvas.readInt();
                }
                for (int level = 0; level < bestScores.length; level++) {
                    bestScores[level] = BaseCanvas.readInt();
                }
            } else {
                // With no saved record, only the first level is open.
                unlockedLevels = 1;
            }
            BaseCanvas.loadedRecord = null;
            return;
        }
        if (mode == 1) {
            // All nine values are written into a 256-byte buffer that is released after saving.
            BaseCanvas.writeBuffer = new byte[256];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeInt(unlockedLevels);
            int index = 0;
            while (index < levelCount) {
                BaseCanvas.writeInt(levelIds[index++]);
            }
            for (int level = 0; level < bestScores.length; level++) {
                BaseCanvas.writeInt(bestScores[level]);
            }
            BaseCanvas.saveRecord(0, BaseCanvas.writeBuffer);
            BaseCanvas.writeBuffer = null;
        }
    }
}
